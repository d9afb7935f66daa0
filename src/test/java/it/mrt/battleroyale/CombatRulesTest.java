/*
 * Checks the combat rules through scripted matches. Each test sets up an arena lobby, chooses team
 * slots, starts the match, then drives attacks, falls, sleeps and teleports, and reads back health
 * values or the printed chat and action-bar lines. duoMatch builds the shared two-team case, and
 * configure calls come before the lobby is built so the changed setting is in force for the match.
 */
package it.mrt.battleroyale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** PvP gating, the combat tag and the knockdown rules. */
class CombatRulesTest extends RulesBase {

    /** VorticeDuo with A and B together and C alone, released. */
    private void duoMatch() {
        // A and B both choose slot 0 and so share a team, while C makes no choice and ends up
        // alone.
        lobby("VorticeDuo", "A", "B", "C");
        choose("A", 0);
        choose("B", 0);
        start("VorticeDuo");
    }

    @Test
    void teammatesCannotHurtEachOther() {
        duoMatch();
        // The hit on the teammate must leave B at the full 20; the hit on C lands in full, 20 - 5
        // = 15.
        run("attack A B 5", "attack A C 5");
        assertEquals(20.0, player("B").getHealth());
        assertEquals(15.0, player("C").getHealth());
    }

    @Test
    void knockedPlayersTakeNoFurtherDamage() {
        duoMatch();
        // With B still standing, the 100-point fall knocks A down to 2 health instead of killing
        // it, and C's later hit must not lower that.
        run("hurt A FALL 100", "attack C A 1");
        assertEquals(2.0, player("A").getHealth());
    }

    @Test
    void aHitThatAbsorptionCannotCoverKnocksDown() {
        duoMatch();
        // 4 health plus 4 absorption is 8 points, so the 8-point hit uses up both and knocks A
        // down.
        player("A").setHealth(4);
        player("A").setAbsorptionAmount(4);
        assertTrue(run("attack C A 8").contains("[B] [BR] A è stato atterrato da C."));
    }

    @Test
    void withoutAStandingMateALethalHitKills() {
        configure("gulag.yml", "gulag.enabled", false);
        duoMatch();
        run("hurt B FALL 100");
        String out = run("attack C A 100") + seconds(1);
        assertFalse(out.contains("A è stato atterrato"));
        assertTrue(out.contains("[A] [BR] A è stato eliminato da C."), out);
    }

    @Test
    void theCombatTagCreditsOnlyRecentHits() {
        configure("game.yml", "game.combat-tag-seconds", 1);
        lobby("VorticeDuo", "A", "C", "D");
        choose("A", 0);
        choose("C", 1);
        choose("D", 2);
        run("console: br bots add 3 VorticeDuo");
        start("VorticeDuo");
        // The tag lasts 1 second, so the 1100 ms sleep lets A's hit on C expire: C's fall is
        // credited to "?", while the fresh hit on D credits A.
        String out = run("attack A C 1", "sleep 1100", "attack A D 1", "hurt C FALL 100", "hurt D FALL 100");
        assertTrue(out.contains("[A] [BR] C è stato atterrato da ?."), out);
        assertTrue(out.contains("[A] [BR] D è stato atterrato da A."));
    }

    @Test
    void aDeathWithNoVanillaKillerIsCreditedByTheCombatTag() {
        lobby("Vortice", "A", "B", "C");
        start("Vortice");
        String out = run("attack A B 1", "tick 100", "hurt B FALL 100");
        assertTrue(out.contains("[C] [BR] B è stato ucciso da A"), out);
    }

    @Test
    void reviveProgressNeedsAMateInRangeAndRestartsOutsideIt() {
        duoMatch();
        tp("VorticeDuo", "B", 0.5, 0.5);
        run("hurt B FALL 100");
        tp("VorticeDuo", "A", 3.5, 0.5);
        assertTrue(seconds(2).contains("[B] action bar: Ti stanno rianimando: 40%"));
        tp("VorticeDuo", "A", 3.6, 0.5);
        assertTrue(seconds(1).contains("[B] action bar: Stai sanguinando"));
        tp("VorticeDuo", "A", 3.5, 0.5);
        assertTrue(seconds(1).contains("[B] action bar: Ti stanno rianimando: 20%"));
    }
}
