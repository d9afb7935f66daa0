/*
 * Plays matches in which a dead player goes to the gulag, a one-on-one duel to get back into the
 * match. The tests check pairing, duels against bots, a tie at the time limit, leaving mid-duel,
 * the shorter timer when the queue grows, and the closing of the gulag. Players are taken out with
 * 100 VOID damage, console bot kills or attacks, time advances in whole seconds, and each test
 * asserts on titles, action bars and chat lines from the captured output.
 */
package it.mrt.battleroyale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.mrt.battleroyale.game.GameState;

import org.junit.jupiter.api.Test;

/** Gulag pairing, bot duels, draw, fast mode and the closing window. */
class GulagRulesTest extends RulesBase {

    @Test
    void teammatesAreNeverPaired() {
        // With knockdown off, the VOID hits below put A and B straight into the gulag queue, where
        // the waiting action bar is shown.
        configure("game.yml", "knockdown.enabled", false);
        lobby("VorticeDuo", "A", "B", "C");
        // A and B pick team slot 0 together and C picks slot 1, so only C's side can give A an
        // opponent.
        choose("A", 0);
        choose("B", 0);
        choose("C", 1);
        run("console: br bots add 3 VorticeDuo");
        start("VorticeDuo");
        // A and B are teammates, so with both queued five seconds pass without any duel title.
        String waiting = run("hurt A VOID 100", "hurt B VOID 100") + seconds(5);
        assertTrue(waiting.contains("[A] action bar: In attesa di un avversario..."));
        assertFalse(waiting.contains("title: DUELLO"));
        // Bot-1 joined C's team, so it is a valid opponent for A; B keeps waiting.
        String out = run("console: br bots kill 1 VorticeDuo") + seconds(3);
        // The dead Bot-1 joins the queue and is paired with A at once; B is still left waiting.
        assertTrue(out.contains("[A] title: DUELLO | Contro Bot-1"));
        assertFalse(out.contains("[B] title: DUELLO"));
    }

    @Test
    void aHumanAlwaysBeatsABot() {
        lobby("Vortice", "A", "B");
        run("console: br bots add 2 Vortice");
        start("Vortice");
        // A enters the queue first and Bot-1 a second later, so they are paired. No damage is
        // dealt in the duel, yet A is announced as the winner within eight seconds.
        String out = run("hurt A VOID 100") + seconds(1) + run("console: br bots kill 1 Vortice") + seconds(8);
        assertTrue(out.contains("[A] [BR] A ha vinto il gulag e torna in partita!"));
    }

    @Test
    void equalHealthAtTheTimeLimitEliminatesBoth() {
        lobby("Vortice", "A", "B", "C", "D");
        start("Vortice");
        // C and D are paired and nobody hits anyone, so forty seconds run the duel out to the time
        // limit with equal health.
        String out = run("hurt C VOID 100", "hurt D VOID 100") + seconds(40);
        assertTrue(out.contains("[A] [BR] Pareggio nel gulag: entrambi eliminati."));
        // Both are eliminated: C takes place #4 and D #3.
        assertTrue(out.contains("[C] [BR] Sei stato eliminato! Posizione: #4"));
        assertTrue(out.contains("[D] [BR] Sei stato eliminato! Posizione: #3"));
        // A and B are still alive, so the match stays ACTIVE after the double elimination.
        assertEquals(GameState.ACTIVE, game("Vortice").getState());
    }

    @Test
    void leavingMidDuelLosesTheDuel() {
        lobby("Vortice", "A", "B", "C", "D");
        start("Vortice");
        // Six seconds after the deaths the duel has begun, as the COMBATTI title to C shows.
        assertTrue((run("hurt C VOID 100", "hurt D VOID 100") + seconds(6)).contains("[C] title: COMBATTI!"));
        // C leaving during the fight makes D the winner, announced in the output of the leave
        // itself.
        assertTrue(run("C: /br leave").contains("[A] [BR] D ha vinto il gulag e torna in partita!"));
    }

    @Test
    void aQueueGrowingMidDuelCutsTheFightShort() {
        lobby("Vortice", "A", "B", "C", "D");
        // Two bots bring the match to six, so a bot can still be killed into the queue while C and
        // D fight.
        run("console: br bots add 2 Vortice");
        start("Vortice");
        assertTrue((run("hurt C VOID 100", "hurt D VOID 100") + seconds(6)).contains("[C] title: COMBATTI!"));
        // A new arrival in the queue mid-duel sends C the Sbrigati title, and one second later the
        // duel timer reads 24 seconds.
        String out = run("console: br bots kill 2 Vortice") + seconds(1);
        assertTrue(out.contains("[C] title: Sbrigati!"));
        assertTrue(out.contains("[C] action bar: Tempo: 24s"), out);
    }

    @Test
    void aClosedGulagEliminatesTheQueueAndLaterDeaths() {
        // The gulag closes three seconds after the start of the match.
        configure("gulag.yml", "gulag.close-seconds", 3);
        lobby("Vortice", "A", "B", "C", "D");
        start("Vortice");
        // D is queued alone with no opponent; once the gulag closes, D is eliminated at #4.
        String out = run("hurt D VOID 100") + seconds(6);
        assertTrue(out.contains("[A] [BR] Il gulag è chiuso."));
        assertTrue(out.contains("[D] [BR] Sei stato eliminato! Posizione: #4"));
        // After closing, a death no longer leads to the queue: C is eliminated by A at once, with
        // two players left.
        String later = run("attack A C 100") + seconds(1);
        assertTrue(later.contains("[A] [BR] C è stato eliminato da A. 2 rimasti."), later);
    }
}
