package it.mrt.battleroyale.arena;

import it.mrt.battleroyale.BattleRoyalePlugin;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.entity.Player;

/**
 * Manages the per-round USA-E-GETTA BR worlds. Each game copies the arena's
 * template world folder to a temp folder (br_&lt;arena&gt;_&lt;n&gt;) and loads it.
 * The template itself is never loaded nor modified, so the map stays clean.
 */
public class WorldManager {

    /**
     * Matched by file name at any depth. These per-world identity and lock files are not copied,
     * so each copy gets its own.
     */
    private static final Set<String> SKIP = Set.of("uid.dat", "session.lock");

    private final BattleRoyalePlugin plugin;
    /**
     * Counts from 1 per instance and gives each copy a distinct folder during this run.
     */
    private final AtomicInteger counter = new AtomicInteger();

    public WorldManager(BattleRoyalePlugin plugin) {
        this.plugin = plugin;
    }

    /** Deletes leftover br_arena_n folders that are no template and whose world isn't loaded. */
    public void cleanupLeftovers() {
        File root = Bukkit.getWorldContainer();
        File[] children = root.listFiles();
        if (children == null) return;
        Set<String> templates = new HashSet<>();
        for (Arena arena : plugin.arenaManager().all()) {
            if (arena.getWorldTemplate() != null) templates.add(arena.getWorldTemplate());
        }
        for (File child : children) {
            if (child.isDirectory()) {
                String name = child.getName();
                // Matches names like "br_desert_3". Template folders and worlds that are still
                // loaded are never deleted.
                if (name.matches("br_.+_\\d+") && !templates.contains(name) && Bukkit.getWorld(name) == null) {
                    // Deleted before returning: the counter starts again at 1, so a new match may
                    // copy its template to this very name.
                    deleteRecursive(child.toPath());
                }
            }
        }
    }

    /**
     * Copies the arena template to a unique temp folder and returns its world name.
     * The world itself isn't loaded yet: call createWorld() on the main thread.
     * Throws an IOException if the template is missing or the copy fails.
     */
    public String copyTemplate(Arena arena) throws IOException {
        File root = Bukkit.getWorldContainer();
        File template = new File(root, arena.getWorldTemplate());
        if (!template.isDirectory()) {
            throw new IOException("Template world folder not found: " + template.getPath());
        }

        // Example: arena "Desert" with a counter of 3 gives "br_desert_3".
        String tempName = "br_" + arena.getName().toLowerCase() + "_" + counter.incrementAndGet();
        File dest = new File(root, tempName);
        copyDirectory(template.toPath(), dest.toPath());
        return tempName;
    }

    /** Loads a freshly-copied world. Must be called on the main thread. */
    public World createWorld(String tempName) {
        World world = new WorldCreator(tempName).createWorld();
        if (world != null) {
            // Never save changes back to folders that get deleted afterwards.
            world.setAutoSave(false);
        }
        return world;
    }

    /** Moves remaining players to the main world spawn, unloads the world and deletes its temp folder. */
    public void unloadAndDelete(World world) {
        if (world == null) return;

        // The first loaded world is the fallback destination for players still inside.
        World safe = Bukkit.getWorlds().get(0);
        for (Player player : world.getPlayers()) {
            player.teleport(safe.getSpawnLocation());
        }

        // The folder is read before unloading; the world is unloaded without saving before its
        // files are deleted. A world that stays loaded keeps its folder.
        File folder = world.getWorldFolder();
        if (!Bukkit.unloadWorld(world, false)) return;

        // A disabled plugin cannot schedule tasks, so during shutdown the folder is deleted on the
        // calling thread.
        if (plugin.isEnabled()) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> deleteRecursive(folder.toPath()));
        } else {
            deleteRecursive(folder.toPath());
        }
    }

    // ---- filesystem ----

    private void copyDirectory(Path source, Path target) throws IOException {
        try (Stream<Path> stream = Files.walk(source)) {
            stream.forEach(path -> {
                String name = path.getFileName().toString();
                if (SKIP.contains(name)) return;
                try {
                    Path dest = target.resolve(source.relativize(path).toString());
                    if (Files.isDirectory(path)) {
                        Files.createDirectories(dest);
                    } else {
                        Files.createDirectories(dest.getParent());
                        Files.copy(path, dest, StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (IOException ex) {
                    // Wrapped because the lambda cannot throw IOException, then unwrapped below so
                    // callers see the declared type. Files already copied stay on disk.
                    throw new UncheckedIOException(ex);
                }
            });
        } catch (UncheckedIOException ex) {
            throw ex.getCause();
        }
    }

    private void deleteRecursive(Path path) {
        if (!Files.exists(path)) return;
        try (Stream<Path> walk = Files.walk(path)) {
            // Reverse order puts children before their parents, so each directory is empty by the
            // time it is deleted.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                // Single failures are ignored; the folder may be left partly deleted.
                try { Files.deleteIfExists(p); } catch (IOException ignored) {}
            });
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not fully delete temp world " + path + ": " + ex.getMessage());
        }
    }
}
