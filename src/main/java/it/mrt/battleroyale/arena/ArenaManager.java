/*
 * Keeps every arena in memory, keyed by lower-cased name, and mirrors each one to a YAML file in
 * the configured arenas folder. The constructor loads at once: it reads each .yml file, back-fills
 * missing settings keys from the global defaults and registers the arena. save, delete and the
 * lookups all lower-case the name, so names match case-insensitively.
 */
package it.mrt.battleroyale.arena;

import it.mrt.battleroyale.BattleRoyalePlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Loads and stores arenas, one YAML file per arena in the arenas folder.
 */
public class ArenaManager {

    private final BattleRoyalePlugin plugin;
    /**
     * Insertion-ordered, so names(), all() and playable() follow the order in which arenas were
     * first loaded or saved.
     */
    private final Map<String, Arena> arenas = new LinkedHashMap<>();

    public ArenaManager(BattleRoyalePlugin plugin) {
        this.plugin = plugin;
        // Because loading runs in the constructor, the plugin's config manager must already be
        // usable when this object is built.
        load();
    }

    public void load() {
        // Clearing first makes this a full reload: arenas whose files are gone drop out of memory.
        arenas.clear();
        File folder = plugin.configManager().arenasFolder();
        File[] files = folder.listFiles((dir, n) -> n.toLowerCase().endsWith(".yml"));
        // listFiles returns null when the folder is missing or unreadable, which leaves the
        // manager empty.
        if (files == null) return;

        for (File file : files) {
            // Each file has its own try block, so a bad file is logged and skipped without
            // stopping the rest; two files whose names differ only in case map to one key, and the
            // later one wins.
            try {
                Arena arena = Arena.load(file);
                backfillArenaSettings(arena, file);
                arenas.put(arena.getName().toLowerCase(), arena);
                plugin.getLogger().info("Arena '" + arena.getName() + "': " + arena.getSpawns().size()
                        + " spawns, " + arena.getChests().size() + " chests, "
                        + arena.getAirdrops().size() + " airdrops, " + arena.getGeysers().size()
                        + " geysers, mode=" + arena.getMode()
                        + ", deploy=" + arena.getDeployMode());
            } catch (Exception ex) {
                plugin.getLogger().warning("Failed to load arena " + file.getName() + ": " + ex.getMessage());
            }
        }
        plugin.getLogger().info("Loaded " + arenas.size() + " arena(s).");
    }

    /**
     * Merge any leaf keys present in the global defaults but missing from the
     * arena's own settings block, then persist. Existing per-arena values are
     * NEVER overwritten — only missing keys are back-filled. Logs one summary
     * line per arena that changed.
     */
    private void backfillArenaSettings(Arena arena, File file) {
        // Arenas without a settings block are left as they are; only existing blocks are topped
        // up.
        if (arena.getSettings() == null) return;
        ConfigurationSection settings = arena.getSettings();
        ConfigurationSection defaults = plugin.configManager().defaultArenaSettings();
        int added = 0;
        for (String key : defaults.getKeys(true)) {
            // Sections are skipped because their leaves are visited on their own. If the defaults
            // hold zone.speed and zone.damage and the arena holds zone.speed, only zone.damage is
            // added, giving added = 1.
            if (defaults.isConfigurationSection(key) || settings.contains(key)) continue;
            settings.set(key, defaults.get(key));
            added++;
        }
        // The file is rewritten only when a key was added, so unchanged arenas keep their files as
        // they are.
        if (added > 0) {
            try {
                arena.save(file);
                plugin.getLogger().info("Arena '" + arena.getName() + "': aggiunte " + added
                        + " nuove chiavi settings mancanti (valori esistenti invariati).");
            } catch (IOException ex) {
                plugin.getLogger().warning("Could not backfill settings for arena "
                        + arena.getName() + ": " + ex.getMessage());
            }
        }
    }

    public void save(Arena arena) {
        // The arena is registered before writing, so it stays available in memory even if the file
        // write fails.
        arenas.put(arena.getName().toLowerCase(), arena);
        // An arena without settings gets the global defaults, so its file always has a settings
        // block.
        if (arena.getSettings() == null) {
            arena.setSettings(plugin.configManager().defaultArenaSettings());
        }
        // The file name keeps the arena's own case, while the map key is lower-cased.
        File file = new File(plugin.configManager().arenasFolder(), arena.getName() + ".yml");
        try {
            arena.save(file);
        } catch (IOException ex) {
            plugin.getLogger().warning("Failed to save arena " + arena.getName() + ": " + ex.getMessage());
        }
    }

    /** Removes the arena from memory and deletes its config file. */
    public void delete(String name) {
        if (name == null) return;
        arenas.remove(name.toLowerCase());
        File file = new File(plugin.configManager().arenasFolder(), name + ".yml");
        if (file.exists() && !file.delete()) {
            plugin.getLogger().warning("Could not delete arena file " + file.getName());
        }
    }

    public Arena get(String name) {
        return name == null ? null : arenas.get(name.toLowerCase());
    }

    public boolean exists(String name) {
        return name != null && arenas.containsKey(name.toLowerCase());
    }

    public List<Arena> playable() {
        List<Arena> list = new ArrayList<>();
        for (Arena arena : arenas.values()) if (arena.isPlayable()) list.add(arena);
        return list;
    }

    public List<String> names() {
        return new ArrayList<>(arenas.keySet());
    }

    /** Every registered arena (playable or not). */
    public Collection<Arena> all() {
        // Returns the live view of the map rather than a copy.
        return arenas.values();
    }

    /** A playable arena picked at random, or null if there is none. */
    public Arena random() {
        List<Arena> list = playable();
        if (list.isEmpty()) return null;
        // Picks uniformly among playable arenas only.
        return list.get(ThreadLocalRandom.current().nextInt(list.size()));
    }
}
