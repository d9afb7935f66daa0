/*
 * Drives an arena through the test server and checks the rules before and around a match start:
 * the countdown and its cancellation, forced starts, the auto-start switch, per-arena overrides of
 * global settings, and command blocking inside a match. Each test builds a lobby with the
 * inherited helpers and advances time in whole seconds of 20 ticks. It then asserts on the
 * captured text output or on the game state. The announced helper turns that output into the
 * ordered list of countdown numbers shown to A, so a whole sequence can be compared at once.
 */
package it.mrt.battleroyale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.mrt.battleroyale.game.GameState;

import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

/** Countdown, per-arena settings and command blocking. */
class GameRulesTest extends RulesBase {

    /**
     * Keeps only countdown lines addressed to A and returns their numbers in output order. Other
     * players' lines and other messages are ignored, so an empty list means A was told no
     * countdown; two lines announcing 5 then 4 give [5, 4].
     */
    private static List<Integer> announced(String out) {
        Matcher m = Pattern.compile("\\[A\\] \\[BR\\] La partita inizia tra (\\d+) secondi").matcher(out);
        return m.results().map(r -> Integer.parseInt(r.group(1))).toList();
    }

    @Test
    void countdownFallsBackToWaitingWhenPlayersLeave() {
        lobby("Vortice", "A", "B");
        seconds(3);
        // The leave drops the lobby to one player, below the minimum of 2 that the cancel message
        // reports.
        run("B: /br leave");
        assertTrue(seconds(1).contains("[A] [BR] Servono altri giocatori: 1/2. Conto alla rovescia annullato."));
        // Forty seconds with no announcement show that the countdown does not restart while the
        // lobby stays below the minimum.
        assertEquals(List.of(), announced(seconds(40)));
        assertEquals(GameState.WAITING, game("Vortice").getState());
    }

    @Test
    void forcedStartIgnoresTheMinimum() {
        lobby("Vortice", "A");
        String out = run("console: br start Vortice") + seconds(20);
        // A forced start counts 5 down to 1 even with a single player, whereas the arena override
        // below starts from 10 before the same 5 to 1 run.
        assertEquals(List.of(5, 4, 3, 2, 1), announced(out));
        // A single team in the match wins at release.
        assertTrue(out.contains("[A] [BR] A ha vinto la partita con 0 uccisioni!"));
    }

    @Test
    void aGameStoppedWhileTheMapIsCopiedLeavesNoWorld() {
        lobby("Vortice", "A", "B");
        run("console: br start Vortice");
        // Ticks one at a time, up to 200, until the game reaches DEPLOYING, so the stop is issued
        // at the first tick of that state; the bound ends the loop if the state never comes.
        for (int t = 0; t < 200 && game("Vortice").getState() != GameState.DEPLOYING; t++) run("tick 1");
        run("console: br stop Vortice", "tick 5");
        // Both the loaded match world and its folder under the server directory must be gone after
        // the stop.
        assertNull(Bukkit.getWorld("br_vortice_1"));
        assertFalse(Files.exists(dir.resolve("br_vortice_1")));
    }

    @Test
    void noCountdownWhenAutoStartIsOff() {
        // configure saves the file and runs /br reload, so the lobby below is built under
        // auto-start off.
        configure("game.yml", "game.auto-start", false);
        lobby("Vortice", "A", "B");
        assertEquals(List.of(), announced(seconds(40)));
        assertEquals(GameState.WAITING, game("Vortice").getState());
    }

    @Test
    void arenaSettingsOverrideTheGlobalOnes() {
        // Set under settings.game in the arena file, the value replaces the global one for this
        // arena: the first announcement is 10, then one each second from 5.
        configure("arenas/Vortice.yml", "settings.game.countdown-seconds", 10);
        lobby("Vortice", "A", "B");
        assertEquals(List.of(10, 5, 4, 3, 2, 1), announced(seconds(10)));
    }

    @Test
    void blockedCommandsMatchWithoutNamespaceOrCase() {
        configure("config.yml", "command-block.commands", List.of("spawn"));
        lobby("Vortice", "A");
        // Typed with a namespace prefix, upper case and an extra argument, the command still
        // matches the configured entry spawn.
        String out = run("A: /Essentials:SPAWN home");
        assertTrue(out.contains("[A] [BR] Non puoi usare questo comando in partita."));
        // No issued-command log line shows the command was cancelled before it ran.
        assertFalse(out.contains("issued server command"));
    }

    @Test
    void adminsBypassCommandBlocking() {
        configure("config.yml", "command-block.commands", List.of("spawn"));
        lobby("Vortice", "A");
        run("op A");
        // After op, the same command is no longer blocked and reaches the server log.
        assertTrue(run("A: /spawn").contains("A issued server command: /spawn"));
    }
}
