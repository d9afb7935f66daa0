// Stand-in for Bukkit's World (API + in-memory server side): a flat world (solid up to y = 63, air above) plus the
// blocks set in it, container inventories and sign lines per position, game rules, and a record of the particles,
// lightning and fireworks shown since the last look. save() writes the blocks set to <folder>/blocks.yml and the
// constructor reads it back, so a copied template keeps its blocks; an auto-saving world saves on every change.
package org.bukkit;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.Yaml;

public class World {

    private static final int MIN_Y = -64;

    private record Pos(int x, int y, int z) {
        @Override
        public String toString() {
            return x + "," + y + "," + z;
        }
    }

    private final String name;
    private final File folder;
    private final Map<Pos, Material> blocks = new LinkedHashMap<>();
    private final Map<Pos, Inventory> containers = new HashMap<>();
    private final Map<Pos, String[]> signs = new HashMap<>();
    private final Map<String, String> gameRules = new HashMap<>();
    private final WorldBorder border = new WorldBorder();
    private boolean pvp = true;
    private boolean storm;
    private boolean autoSave = true;
    private long time;
    private Difficulty difficulty = Difficulty.NORMAL;

    private final Map<String, Integer> particles = new LinkedHashMap<>();
    private final Map<String, Location> lastParticle = new HashMap<>();
    private final List<String> effects = new ArrayList<>();
    private final List<Firework> fireworks = new ArrayList<>();
    private final List<Item> items = new ArrayList<>();

    public World(String name, File folder) {
        this.name = name;
        this.folder = folder;
        folder.mkdirs();
        File file = new File(folder, "blocks.yml");
        if (file.isFile()) {
            try (Reader in = new FileReader(file)) {
                Map<String, Object> saved = new Yaml().load(in);
                if (saved != null) {
                    saved.forEach((k, v) -> {
                        String[] p = k.split(",");
                        blocks.put(new Pos(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])),
                                Material.valueOf(String.valueOf(v)));
                    });
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public String getName() {
        return name;
    }

    public File getWorldFolder() {
        return folder;
    }

    public List<Player> getPlayers() {
        List<Player> list = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) if (p.getWorld() == this) list.add(p);
        return list;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public int getMaxHeight() {
        return 320;
    }


    /** y of the highest non-air block in that column. */
    public int getHighestBlockYAt(int x, int z) {
        for (int y = getMaxHeight() - 1; y > MIN_Y; y--) {
            if (!typeAt(x, y, z).isAir()) return y;
        }
        return MIN_Y;
    }

    public Location getSpawnLocation() {
        return new Location(this, 0.5, getHighestBlockYAt(0, 0) + 1, 0.5);
    }

    public WorldBorder getWorldBorder() {
        return border;
    }

    public void setPVP(boolean pvp) {
        this.pvp = pvp;
    }

    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    public boolean setGameRuleValue(String rule, String value) {
        gameRules.put(rule, value);
        return true;
    }

    public void setStorm(boolean storm) {
        this.storm = storm;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    public void spawnParticle(Particle particle, Location loc, int count, double dx, double dy, double dz, double extra) {
        recordParticle(particle, null, loc.getX(), loc.getY(), loc.getZ(), count);
    }

    public <T> void spawnParticle(Particle particle, Location loc, int count, double dx, double dy, double dz, T data) {
        recordParticle(particle, data, loc.getX(), loc.getY(), loc.getZ(), count);
    }

    public void spawnParticle(Particle particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double extra) {
        recordParticle(particle, null, x, y, z, count);
    }

    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count, T data) {
        recordParticle(particle, data, x, y, z, count);
    }

    private synchronized void recordParticle(Particle particle, Object data, double x, double y, double z, int count) {
        String key = particle + (data == null ? "" : " (" + data + ")");
        particles.merge(key, count, Integer::sum);
        lastParticle.put(key, new Location(this, x, y, z));
    }

    /** Lightning that only shows: no damage, no fire. */
    public synchronized void strikeLightningEffect(Location loc) {
        effects.add("lightning at " + fmt(loc));
    }

    public <T extends Entity> T spawn(Location loc, Class<T> type) {
        if (type != Firework.class) throw new UnsupportedOperationException("stand-in spawns only fireworks");
        Firework firework = new Firework(loc.clone());
        synchronized (this) {
            fireworks.add(firework);
        }
        return type.cast(firework);
    }

    /** A copy of the stack lies at that spot until picked up or removed. */
    public synchronized Item dropItem(Location loc, ItemStack stack) {
        Item item = new Item(loc, stack.clone());
        items.add(item);
        return item;
    }

    /** Host side. */
    public synchronized void removeItem(Item item) {
        items.remove(item);
    }

    /** Host side, for look: the items lying in the world. */
    public synchronized List<Item> items() {
        return new ArrayList<>(items);
    }

    /** Writes the blocks set into blocks.yml. */
    public synchronized void save() {
        Map<String, String> out = new LinkedHashMap<>();
        blocks.forEach((p, m) -> out.put(p.toString(), m.name()));
        try (Writer w = new FileWriter(new File(folder, "blocks.yml"))) {
            new Yaml().dump(out, w);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- server side, used by Block, Look and the host ----

    /** Flat ground: bedrock at the bottom, stone, three dirt and grass at y = 63; air above; blocks set win. */
    public synchronized Material typeAt(int x, int y, int z) {
        Material set = blocks.get(new Pos(x, y, z));
        if (set != null) return set;
        if (y > 63 || y < MIN_Y) return Material.AIR;
        if (y == 63) return Material.GRASS_BLOCK;
        if (y >= 60) return Material.DIRT;
        return y == MIN_Y ? Material.BEDROCK : Material.STONE;
    }

    public synchronized void setTypeAt(int x, int y, int z, Material type) {
        Pos p = new Pos(x, y, z);
        blocks.put(p, type);
        if (!isContainer(type)) containers.remove(p);
        if (!type.name().endsWith("_SIGN")) signs.remove(p);
        if (autoSave) save();
    }

    /** Chests, trapped chests and barrels hold items (an ender chest opens its viewer's own). */
    public static boolean isContainer(Material type) {
        return type == Material.CHEST || type == Material.TRAPPED_CHEST || type == Material.BARREL;
    }

    /** The inventory kept for the container at that position, made on first use. */
    public synchronized Inventory containerAt(int x, int y, int z, InventoryHolder holder) {
        Material type = typeAt(x, y, z);
        String title = type.name().charAt(0) + type.name().substring(1).toLowerCase().replace('_', ' ');
        return containers.computeIfAbsent(new Pos(x, y, z), p -> new Inventory(holder, 27, Component.text(title)));
    }

    /** The four lines of the sign at that position (a live array). */
    public synchronized String[] signAt(int x, int y, int z) {
        return signs.computeIfAbsent(new Pos(x, y, z), p -> new String[] {"", "", "", ""});
    }

    /** Blocks set in this world, with their containers' items, one line each. */
    public synchronized List<String> describeBlocks() {
        List<String> lines = new ArrayList<>();
        blocks.forEach((p, m) -> {
            StringBuilder line = new StringBuilder(m + " at " + p.x() + ", " + p.y() + ", " + p.z());
            String[] sign = signs.get(p);
            if (sign != null) line.append(" lines ").append(String.join(" | ", sign));
            lines.add(line.toString());
            Inventory inv = containers.get(p);
            if (inv != null) {
                for (int i = 0; i < inv.getSize(); i++) {
                    if (inv.getItem(i) != null) lines.add("  [" + i + "] " + standin.Look.item(inv.getItem(i)));
                }
            }
        });
        return lines;
    }

    /** Particles, lightning and fireworks since the last call, one line each; the record is cleared. */
    public synchronized List<String> takeEffects() {
        List<String> lines = new ArrayList<>();
        particles.forEach((k, n) -> lines.add("particle " + k + " x" + n + " (last at " + fmt(lastParticle.get(k)) + ")"));
        lines.addAll(effects);
        for (Firework f : fireworks) lines.add("firework at " + fmt(f.getLocation()) + " " + f.getFireworkMeta());
        particles.clear();
        lastParticle.clear();
        effects.clear();
        fireworks.clear();
        return lines;
    }

    private static String fmt(Location l) {
        return String.format(java.util.Locale.ROOT, "%.1f, %.1f, %.1f", l.getX(), l.getY(), l.getZ());
    }

    @Override
    public String toString() {
        return name + " (pvp " + pvp + ", " + difficulty + ", time " + time + ", storm " + storm + ", rules " + gameRules + ")";
    }
}
