/*
 * Checks how the plugin migrates and merges its YAML configuration across restarts. restartWith
 * stops the host, empties the data folder, writes only the given files, starts a new host and
 * loads the plugin. file then reads a saved file back from disk, so the assertions check what the
 * plugin wrote and not only what it holds in memory. The tests cover moving legacy sections out of
 * config.yml, a split that cannot save, a leftover migrated file, the default top-up and which
 * file wins for the same key.
 */
package it.mrt.battleroyale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Out;

/** Config migration into the topic files, the default top-up and precedence. */
class ConfigRulesTest extends RulesBase {

    /** Stops the server, leaves only the given files (name, text, ...) in the data folder and starts again. */
    private void restartWith(String... namesAndTexts) throws IOException {
        host.stop();
        Path data = plugin.getDataFolder().toPath();
        // Walking in reverse order deletes files before the folders that hold them, because
        // File.delete fails on a directory that is not empty.
        try (Stream<Path> all = Files.walk(data)) {
            all.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
        Files.createDirectories(data);
        // The varargs come in pairs, name then text, so the index steps by 2 and any subfolder in
        // the name is created first.
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            Path file = data.resolve(namesAndTexts[i]);
            Files.createDirectories(file.getParent());
            Files.writeString(file, namesAndTexts[i + 1]);
        }
        host = Host.start(dir.toFile());
        // The plugin is loaded with this class's loader into the same data folder, so its first
        // load sees exactly the files just written.
        plugin = (BattleRoyalePlugin) host.loadPlugin(getClass().getClassLoader(), data.toFile());
        Out.take();
    }

    private YamlConfiguration file(String name) {
        return YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), name));
    }

    @Test
    void legacySectionsMoveOnIntoTheirTopicFiles() throws IOException {
        restartWith("config.yml", """
                game:
                  min-players: 7
                progression:
                  coins-per-win: 77
                rewards:
                  winner-commands: [say hi]
                supply-drop:
                  max-drops: 5
                sounds:
                  master-volume: 0.5
                stats:
                  enabled: false
                """);
        assertEquals(77, file("economy.yml").getInt("progression.coins-per-win"));
        // xp-per-kill was not in the legacy file, so 10 can only come from the defaults added next
        // to the moved section.
        assertEquals(10, file("economy.yml").getInt("progression.xp-per-kill"));
        assertEquals("[say hi]", file("economy.yml").getStringList("rewards.winner-commands").toString());
        assertEquals(5, file("effects.yml").getInt("supply-drop.max-drops"));
        assertEquals(0.5, file("effects.yml").getDouble("sounds.master-volume"));
        assertFalse(file("stats.yml").getBoolean("stats.enabled"));
        // Each moved section must be gone from both config.yml and game.yml, so nothing is left
        // behind or kept in two places.
        for (String moved : new String[] {"progression", "rewards", "supply-drop", "sounds", "stats"}) {
            assertFalse(file("config.yml").contains(moved) || file("game.yml").contains(moved), moved);
        }
        // min-players from the legacy game section is still read as 7 through the merged config.
        assertEquals(7, plugin.configManager().config().getInt("game.min-players"));
        assertFalse(plugin.statsManager().isEnabled());
    }

    @Test
    void aFailedLegacySplitKeepsTheSectionsInConfigYml() throws IOException {
        // lobby.yml is a folder, so saving it fails.
        restartWith("config.yml", "zone:\n  damage-per-second: 4.0\nlobby:\n  x: 7.5\nstats:\n  enabled: false\n",
                "lobby.yml/unwritable", "");
        // lobby.yml cannot be saved, so lobby and zone both remain readable from config.yml, yet
        // the stats section still reaches stats.yml with enabled false.
        assertEquals(7.5, file("config.yml").getDouble("lobby.x"));
        assertEquals(4.0, file("config.yml").getDouble("zone.damage-per-second"));
        assertFalse(file("stats.yml").getBoolean("stats.enabled"));
    }

    @Test
    void aLeftoverEffectsFileIsMovedIn() throws IOException {
        // The leftover file supplies victory-fireworks false, zone-particles gets its default
        // true, and the leftover must not keep the effects section afterwards.
        restartWith("effects.yml.migrated", "effects:\n  victory-fireworks: false\n");
        assertFalse(file("effects.yml").getBoolean("effects.victory-fireworks"));
        assertTrue(file("effects.yml").getBoolean("effects.zone-particles"));
        assertFalse(file("effects.yml.migrated").contains("effects"));
    }

    @Test
    void theTopUpKeepsUserValuesAndNeverTurnsAScalarIntoASection() throws IOException {
        // compass is a plain false here: the top-up must keep it a scalar rather than put a
        // default section in its place, while absent keys such as hub-items and y get their
        // defaults, true and 100.
        restartWith("lobby.yml", "lobby:\n  world: world\n  spawn-on-join: true\n  compass: false\n");
        FileConfiguration lobby = file("lobby.yml");
        assertTrue(lobby.getBoolean("lobby.spawn-on-join"));
        assertFalse(lobby.isConfigurationSection("lobby.compass"));
        assertFalse(lobby.getBoolean("lobby.compass"));
        assertTrue(lobby.getBoolean("lobby.hub-items"));
        assertEquals(100, lobby.getInt("lobby.y"));
    }

    @Test
    void configYmlKeysWinOverTheTopicFiles() throws IOException {
        // The key set in config.yml wins in the merged config (9), while gulag.yml keeps its own 3
        // and config.yml still holds the 9, so neither file is rewritten to settle the clash.
        restartWith("config.yml", "gulag:\n  min-players: 9\n");
        assertEquals(9, plugin.configManager().config().getInt("gulag.min-players"));
        assertEquals(3, file("gulag.yml").getInt("gulag.min-players"));
        assertEquals(9, file("config.yml").getInt("gulag.min-players"));
    }
}
