package it.mrt.battleroyale.config;

import it.mrt.battleroyale.BattleRoyalePlugin;

import java.io.IOException;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Loads the plugin configuration as a set of topic files, a loot file, a lobby location file,
 * and a per-arena settings directory.
 *
 * <p>The settings are split into {@code lobby.yml} (location), {@code game.yml}, {@code gulag.yml},
 * {@code effects.yml}, {@code economy.yml}, {@code stats.yml}. Values from all of them and from the
 * core {@code config.yml} are merged into one settings tree so features keep reading paths like
 * {@code game.min-players} unchanged.
 *
 * <p>A legacy {@code config.yml} holding the whole tree is migrated automatically: the game sections
 * are moved into {@code game.yml} and the {@code lobby} block into {@code lobby.yml}; afterwards
 * specific sections are moved on into their own topic files.
 */
public class ConfigManager {

    private static final String[] DEFAULT_ARENAS = {
            "Tribioma", "Vortice", "Mushroom", "VorticeDuo", "VorticeSquad"};

    /** Editable topic files (the merged settings tree is built from these + the core config.yml). */
    private static final String[] TOPIC_FILES =
            {"lobby.yml", "game.yml", "gulag.yml", "effects.yml", "economy.yml", "stats.yml"};
    /** Former top-level sections in the legacy config.yml, moved into game.yml on migration. */
    private static final String[] GAME_SECTIONS = {
            "game", "zone", "loot", "progression", "supply-drop", "knockdown", "gulag",
            "geyser", "deploy", "effects", "sounds", "rewards", "map-selection"};

    private final BattleRoyalePlugin plugin;
    private final java.io.File arenasFolder;

    private FileConfiguration config;
    private FileConfiguration loot;
    private FileConfiguration lobby;

    /**
     * Order matters: bundled files are written first so the migrations have targets, migrations
     * run before the default top-up so new keys land in the files where sections now live, and
     * reload comes last to read the final state.
     */
    public ConfigManager(BattleRoyalePlugin plugin) {
        this.plugin = plugin;
        plugin.saveDefaultConfig();
        for (String f : TOPIC_FILES) saveResourceIfMissing(f);
        saveResourceIfMissing("messages.yml");
        saveResourceIfMissing("loot.yml");
        // The legacy split must come before the topic moves, since sections such as gulag or
        // rewards only reach game.yml through it.
        migrateLegacyConfig();
        migrateSectionsToTopicFiles();
        // Add any keys introduced by a newer plugin release to the user's existing files
        // (without overriding their values) — otherwise upgrades silently lose new options.
        mergeDefaults("config.yml");
        for (String f : TOPIC_FILES) mergeDefaults(f);
        mergeDefaults("messages.yml");
        mergeDefaults("loot.yml");
        arenasFolder = new java.io.File(plugin.getDataFolder(), "arenas");
        if (!arenasFolder.exists() && !arenasFolder.mkdirs()) {
            plugin.getLogger().warning("Could not create arenas folder.");
        }
        // Arena files are copied only when absent, so edits to them survive restarts; deleting one
        // of these brings the bundled copy back on the next start.
        for (String a : DEFAULT_ARENAS) {
            saveResourceIfMissing("arenas/" + a + ".yml");
        }
        reload();
    }

    private java.io.File file(String name) {
        return new java.io.File(plugin.getDataFolder(), name);
    }

    private void saveResourceIfMissing(String name) {
        if (!file(name).exists()) plugin.saveResource(name, false);
    }

    /**
     * Data-preserving migration: an existing pre-split config.yml carries the whole tree
     * (lobby + game + zone + …), which we split into lobby.yml and game.yml. Only runs when a legacy
     * section is present in the core config.
     */
    private void migrateLegacyConfig() {
        FileConfiguration core = plugin.getConfig();
        // Only these three sections mark a legacy file; a config.yml holding only other legacy
        // sections is not migrated here.
        boolean legacy = core.isConfigurationSection("game")
                || core.isConfigurationSection("zone")
                || core.isConfigurationSection("lobby");
        if (!legacy) return;
        try {
            YamlConfiguration gameYml = YamlConfiguration.loadConfiguration(file("game.yml"));
            YamlConfiguration lobYml = YamlConfiguration.loadConfiguration(file("lobby.yml"));
            for (String sec : GAME_SECTIONS) {
                if (core.contains(sec)) {
                    // Replaces the whole section already in game.yml, so legacy values win over
                    // the bundled defaults; gaps are filled later by mergeDefaults.
                    gameYml.set(sec, core.get(sec));
                    core.set(sec, null);
                }
            }
            if (core.contains("lobby")) {
                lobYml.set("lobby", core.get("lobby"));
                core.set("lobby", null);
            }
            // Target files are saved before the core: if one save throws, config.yml keeps its
            // sections on disk and the migration runs again on the next start.
            gameYml.save(file("game.yml"));
            lobYml.save(file("lobby.yml"));
            plugin.saveConfig();
            plugin.getLogger().info("Migrated legacy config into lobby.yml / game.yml.");
        } catch (IOException ex) {
            plugin.getLogger().warning("Config migration failed: " + ex.getMessage());
            // The in-memory core already lost the sections; reread it so a later save of it
            // keeps them on disk.
            plugin.reloadConfig();
        }
    }

    /**
     * Routes settings from their old file into the topic file they belong to. For every section listed,
     * the first source file that has it gives it up: the section replaces the topic file's copy (the
     * bundled defaults written just before) and is removed from the source. Runs after
     * migrateLegacyConfig so legacy users are bridged in one pass. effects.yml also takes sections
     * from a leftover effects.yml.migrated file.
     */
    private void migrateSectionsToTopicFiles() {
        // stats is looked for only in config.yml; the other sections come from game.yml, where
        // migrateLegacyConfig put them.
        moveSections("stats.yml", new String[]{"stats"}, "config.yml");
        moveSections("economy.yml", new String[]{"progression", "rewards"}, "game.yml");
        moveSections("gulag.yml", new String[]{"gulag"}, "game.yml");
        moveSections("effects.yml", new String[]{"effects", "supply-drop", "sounds"}, "game.yml", "effects.yml.migrated");
    }

    /**
     * Each section is taken from the first source that holds it, and later sources keep their
     * copy. The moved section wins over the destination's; gaps are filled later by mergeDefaults.
     */
    private void moveSections(String destName, String[] sections, String... sources) {
        java.io.File destFile = file(destName);
        YamlConfiguration dest = YamlConfiguration.loadConfiguration(destFile);
        boolean destChanged = false;
        for (String sec : sections) {
            for (String srcName : sources) {
                // The core config.yml stays the runtime plugin config (plugin.getConfig()); topic files are
                // loaded fresh from disk — so delete via the right in-memory instance and save it.
                boolean isCore = srcName.equals("config.yml");
                java.io.File srcFile = file(srcName);
                // config.yml is always available through plugin.getConfig(); a missing topic
                // source is skipped.
                if (!isCore && !srcFile.exists()) continue;
                FileConfiguration src = isCore ? plugin.getConfig() : YamlConfiguration.loadConfiguration(srcFile);
                if (!src.contains(sec)) continue;
                dest.set(sec, src.get(sec));
                destChanged = true;
                src.set(sec, null);
                // Saved per section; the next section reloads the source from disk, so it sees
                // this removal.
                try {
                    if (isCore) plugin.saveConfig();
                    else src.save(srcFile);
                } catch (IOException ex) {
                    plugin.getLogger().warning("Could not update " + srcName + " during config migration: " + ex.getMessage());
                }
                break;
            }
        }
        if (destChanged) {
            try {
                dest.save(destFile);
                plugin.getLogger().info("Config migration: populated " + destName + ".");
            } catch (IOException ex) {
                plugin.getLogger().warning("Could not save " + destName + ": " + ex.getMessage());
            }
        }
    }

    /**
     * Top-up: if the file exists on disk, saveResource() is a no-op, so a brand-new key added in a later
     * release never reaches the user. Compare the on-disk file to the bundled default and append only the
     * keys that are missing, preserving every existing value. Comments aren't preserved, but nothing is lost.
     */
    private void mergeDefaults(String name) {
        java.io.File f = file(name);
        // No file yet: the bundled copy is the full default, so there is nothing to merge.
        if (!f.exists()) { plugin.saveResource(name, false); return; }
        java.io.InputStream in = plugin.getResource(name);
        // A file with no bundled resource has nothing to compare against.
        if (in == null) return;
        YamlConfiguration defaults;
        try (java.io.InputStreamReader r = new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)) {
            defaults = YamlConfiguration.loadConfiguration(r);
        } catch (IOException ex) { return; }
        FileConfiguration existing = YamlConfiguration.loadConfiguration(f);
        boolean changed = false;
        // Deep keys. Sections are skipped because setting a leaf creates its parents. A list
        // counts as one leaf, so an existing list is never extended.
        for (String key : defaults.getKeys(true)) {
            if (defaults.isConfigurationSection(key) || existing.contains(key)) continue;
            // A scalar ancestor (e.g. `sidebar: true`) blocks set() on `sidebar.enabled`; skip rather
            // than overwrite the user's scalar with a section.
            if (hasScalarAncestor(existing, key)) continue;
            existing.set(key, defaults.get(key));
            changed = true;
        }
        if (changed) {
            try {
                existing.save(f);
                plugin.getLogger().info("Updated " + name + " with new default keys.");
            } catch (IOException ex) {
                plugin.getLogger().warning("Could not update " + name + ": " + ex.getMessage());
            }
        }
    }

    private boolean hasScalarAncestor(FileConfiguration existing, String key) {
        // Checks every proper prefix: for a.b.c it tests a, then a.b.
        for (int dot = key.indexOf('.'); dot >= 0; dot = key.indexOf('.', dot + 1)) {
            String parent = key.substring(0, dot);
            if (existing.contains(parent) && !existing.isConfigurationSection(parent)) return true;
        }
        return false;
    }

    /** Copies every leaf value of {@code src} into {@code target} (overriding existing keys). */
    private void copyInto(YamlConfiguration target, FileConfiguration src) {
        // Leaves only, so a section spread across several files is merged key by key instead of
        // the last file replacing it.
        for (String key : src.getKeys(true)) {
            if (!src.isConfigurationSection(key)) target.set(key, src.get(key));
        }
    }

    public void reload() {
        plugin.reloadConfig();
        FileConfiguration core = plugin.getConfig();
        lobby = YamlConfiguration.loadConfiguration(file("lobby.yml"));
        // Merged settings tree: the topic files (lobby.yml included), then the core config.yml, whose
        // keys win since they are copied last.
        YamlConfiguration merged = new YamlConfiguration();
        // Order sets precedence per leaf: a key in stats.yml overrides the same key in lobby.yml,
        // and config.yml overrides them all.
        for (String f : TOPIC_FILES) copyInto(merged, YamlConfiguration.loadConfiguration(file(f)));
        copyInto(merged, core);
        this.config = merged;
        // loot.yml stays outside the merged tree and is read only through loot().
        loot = YamlConfiguration.loadConfiguration(file("loot.yml"));
    }

    /**
     * A snapshot rebuilt on every reload; values set on it are never saved and vanish at the next
     * reload.
     */
    public FileConfiguration config() {
        return config;
    }

    public FileConfiguration loot() {
        return loot;
    }

    public FileConfiguration lobbyConfig() {
        return lobby;
    }

    /** Persists the lobby location to lobby.yml and refreshes the merged view. */
    public void saveLobby() {
        try {
            lobby.save(file("lobby.yml"));
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not save lobby.yml: " + ex.getMessage());
        }
        // Runs even when the save failed; lobby is then re-read from disk and unsaved changes to
        // it are lost.
        reload();
    }

    public java.io.File arenasFolder() {
        return arenasFolder;
    }

    /** Sections of the merged config that make up a per-arena settings block. */
    private static final String[] PER_ARENA_SECTIONS = {
            "game", "zone", "loot", "knockdown", "geyser", "deploy",
            "gulag", "effects", "supply-drop", "sounds", "rewards"};

    /**
     * The plugin-wide defaults for a per-arena settings file, flattened from the merged config: every leaf
     * value under the per-arena sections (nested sections themselves are skipped), so a freshly-created
     * arena file can list every setting as an editable key.
     */
    public org.bukkit.configuration.ConfigurationSection defaultArenaSettings() {
        YamlConfiguration out = new YamlConfiguration();
        for (String section : PER_ARENA_SECTIONS) {
            // Sections absent from the merged tree add nothing; progression and map-selection are
            // not per-arena.
            if (config.isConfigurationSection(section)) {
                // getKeys(true) also yields nested sections, hence the instanceof filter below;
                // output paths keep the section prefix.
                for (String key : config.getConfigurationSection(section).getKeys(true)) {
                    Object value = config.get(section + "." + key);
                    if (!(value instanceof org.bukkit.configuration.ConfigurationSection)) {
                        out.set(section + "." + key, value);
                    }
                }
            }
        }
        return out;
    }
}
