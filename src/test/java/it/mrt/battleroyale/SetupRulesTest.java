/*
 * Checks that arena setup survives a save and reload, and how arena names are guarded between
 * admins. An operator builds an arena step by step with setup commands, then it is saved and the
 * plugin reloaded. Every readable value of the built arena is compared with the loaded one. A
 * second test checks that cloning onto a name held by another admin's open session is refused.
 */
package it.mrt.battleroyale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.mrt.battleroyale.arena.Arena;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/** Arena files: what is saved loads back. */
class SetupRulesTest extends RulesBase {

    /**
     * Collects every getter of the arena into one list, so a single equality check covers all of
     * them.
     */
    private static List<Object> fields(Arena a) {
        Map<String, Object> settings = new TreeMap<>();
        for (String k : a.getSettings().getKeys(true)) {
            // Only leaf values are kept, keyed by full path in a sorted map, so nested settings
            // compare value by value whatever their key order.
            if (!a.getSettings().isConfigurationSection(k)) settings.put(k, a.getSettings().get(k));
        }
        // Extra gulag pairs are turned into lists because arrays compare by identity, which would
        // make two equal arenas differ.
        return Arrays.asList(a.getName(), a.getWorldTemplate(), a.getMode(), a.getDeployMode(), a.getMinPlayers(),
                a.getMaxPlayers(), a.getCenterX(), a.getCenterY(), a.getCenterZ(), a.getRadius(), a.getSpawns(),
                a.getSkydive(), a.getGulagA(), a.getGulagB(), a.getGulagExtraPairs().stream().map(Arrays::asList).toList(),
                a.getGulagWaits(), a.getChests(), a.getAirdrops(), a.getGeysers(), a.getLobbyWorld(), a.getLobby(), settings);
    }

    @Test
    void aSavedArenaLoadsBackAsItWasBuilt() {
        // The second spawn has fractional coordinates, a yaw and a pitch, and two extra gulag
        // pairs are added at different spots, so saving must keep all of these.
        run("world Forge", "join A", "op A", "tp A Forge 10.5 64 10.5 90 0", "A: /br setup create Forge",
                "A: /br setup center 40", "A: /br setup spawn", "tp A Forge 20.25 64 -5.5 45.5 10",
                "A: /br setup spawn", "A: /br setup mode DUO", "A: /br setup deploy SKYDIVE", "A: /br setup min 3",
                "A: /br setup max 9", "tp A Forge 0.5 150 0.5", "A: /br setup skydive",
                "tp A Forge 200.5 64 0.5", "A: /br setup gulag a", "tp A Forge 210.5 64 0.5", "A: /br setup gulag b",
                "A: /br setup gulag pair", "tp A Forge 220.5 64 0.5", "A: /br setup gulag pair",
                "A: /br setup gulag wait", "tp A Forge 5.5 64 5.5", "A: /br setup chest", "A: /br setup airdrop",
                "A: /br setup geyser", "A: /br setup lobby");
        // Taken from A's open session before saving, while it is still the arena as built.
        Arena built = plugin.setupManager().sessionArena(player("A"));
        run("A: /br setup save", "console: br reload");
        Arena loaded = plugin.arenaManager().get("Forge");
        // A distinct object proves the reload really read the file instead of handing back the
        // session's arena.
        assertNotSame(built, loaded);
        assertEquals(fields(built), fields(loaded));
    }

    @Test
    void aCloneCannotTakeTheNameOfAnotherAdminsOpenSession() {
        run("world Forge", "join A", "join B", "op A", "op B", "tp A Forge 10.5 64 10.5",
                "A: /br setup create Forge2", "A: /br setup center 40");
        assertTrue(run("B: /br setup clone Vortice Forge2").contains("[B] [BR] L'arena Forge2 esiste già."));
        // Radius 40 still set shows the refused clone left A's session untouched.
        assertEquals(40.0, plugin.setupManager().sessionArena(player("A")).getRadius());
    }
}
