/*
 * Checks that player stats are saved and read back correctly. Coins and matches are changed
 * through commands or the stats manager, and ticks let pending saves run. Quitting and joining
 * again reloads a profile from storage. Values are then read through a placeholder or the top
 * command.
 */
package it.mrt.battleroyale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Stats storage: updates of one row, leaderboard order and the coins floor. */
class StatsRulesTest extends RulesBase {

    @Test
    void laterSavesUpdateThePlayersRow() {
        // Twelve after a rejoin, 5 + 7, shows the second save updated the stored coins rather than
        // losing the first.
        run("join A", "tick 2", "console: br coins A 5", "tick 2", "console: br coins A 7", "tick 2",
                "quit A", "join A", "tick 2");
        assertEquals("12", run("papi A %brbattle_coins%").trim());
    }

    @Test
    void coinsNeverGoBelowZero() {
        // Adding -50 to 5 leaves 0, not -45.
        run("join A", "tick 2", "console: br coins A 5", "console: br coins A -50", "tick 2", "quit A", "join A", "tick 2");
        assertEquals("0", run("papi A %brbattle_coins%").trim());
    }

    @Test
    void savesOfACachedProfileLandInTheirOrder() {
        run("join A", "tick 2");
        // Twenty direct adds with no tick between them must all be stored, giving 20.
        for (int i = 0; i < 20; i++) plugin.statsManager().addCoins(id("A"), "A", 1);
        run("tick 2", "quit A", "join A", "tick 2");
        assertEquals("20", run("papi A %brbattle_coins%").trim());
    }

    @Test
    void adjustmentsOfAStoredProfileAtOnceAllCount() {
        UUID id = UUID.randomUUID();
        // This id never joined, so no profile is cached. Each of the twenty records adds one kill,
        // and the top list shows 20.
        for (int i = 0; i < 20; i++) plugin.statsManager().recordMatch(id, "Off", false, 1, true, 0, 0, false, 2, 0);
        assertTrue(run("tick 2", "console: br top kills", "tick 2").contains("#1 Off - 20"));
    }

    @Test
    void theLeaderboardRanksHighestFirst() {
        plugin.statsManager().recordMatch(UUID.randomUUID(), "Low", false, 1, true, 15, 5, false, 3, 0);
        plugin.statsManager().recordMatch(UUID.randomUUID(), "High", false, 5, true, 55, 25, false, 2, 0);
        plugin.statsManager().recordMatch(UUID.randomUUID(), "Mid", true, 3, false, 135, 65, false, 1, 0);
        // Kills of 5, 3 and 1 must come out in that order.
        String out = run("tick 2", "console: br top kills", "tick 2");
        assertTrue(out.contains("#1 High - 5") && out.contains("#2 Mid - 3") && out.contains("#3 Low - 1"), out);
        // An unknown column ranks by wins.
        assertTrue(run("console: br top nope", "tick 2").contains("#1 Mid - 1"));
    }
}
