package it.mrt.battleroyale.player;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Everything PlayerManager's lobby, match and spectator resets change, plus the location, taken
 * before a player enters a game and put back when they leave it. It can be written to a YAML file
 * so it survives a restart.
 */
public class PlayerSnapshot {

    private Location location;
    /** Every inventory slot (storage, armour, off hand), null for empty slots. */
    private ItemStack[] contents;
    private int heldSlot;
    private GameMode gameMode;
    private Pose pose;
    private double health;
    private int foodLevel;
    private float saturation;
    private float exp;
    private int level;
    private int fireTicks;
    private float fallDistance;
    private boolean allowFlight;
    private boolean flying;
    private boolean collidable;
    private boolean invulnerable;
    private final List<PotionEffect> effects = new ArrayList<>();

    private PlayerSnapshot() {}

    public static PlayerSnapshot capture(Player player) {
        PlayerSnapshot s = new PlayerSnapshot();
        s.location = player.getLocation().clone();
        ItemStack[] items = player.getInventory().getContents();
        s.contents = new ItemStack[items.length];
        // Copies, so later changes to the live stacks cannot alter the snapshot.
        for (int i = 0; i < items.length; i++) s.contents[i] = items[i] == null ? null : items[i].clone();
        s.heldSlot = player.getInventory().getHeldItemSlot();
        s.gameMode = player.getGameMode();
        s.pose = player.getPose();
        s.health = player.getHealth();
        s.foodLevel = player.getFoodLevel();
        s.saturation = player.getSaturation();
        s.exp = player.getExp();
        s.level = player.getLevel();
        s.fireTicks = player.getFireTicks();
        s.fallDistance = player.getFallDistance();
        s.allowFlight = player.getAllowFlight();
        s.flying = player.isFlying();
        s.collidable = player.isCollidable();
        s.invulnerable = player.isInvulnerable();
        s.effects.addAll(player.getActivePotionEffects());
        return s;
    }

    /** Puts everything back. The per-player world border is cleared, as only games set one. */
    public void restore(Player player) {
        player.teleport(location);
        // The game mode goes first: switching it can reset the flight flags set below.
        player.setGameMode(gameMode);
        player.setPose(pose, false);
        PlayerInventory inv = player.getInventory();
        inv.setContents(contents);
        inv.setHeldItemSlot(heldSlot);
        for (PotionEffect effect : player.getActivePotionEffects()) {
            player.removePotionEffect(effect.getType());
        }
        for (PotionEffect effect : effects) player.addPotionEffect(effect);
        AttributeInstance maxHealth = player.getAttribute(Attribute.MAX_HEALTH);
        // Capped at the current maximum, which may be lower than when the snapshot was taken.
        player.setHealth(Math.min(health, maxHealth != null ? maxHealth.getValue() : 20.0d));
        player.setFoodLevel(foodLevel);
        player.setSaturation(saturation);
        player.setExp(exp);
        player.setLevel(level);
        player.setFireTicks(fireTicks);
        player.setFallDistance(fallDistance);
        player.setAllowFlight(allowFlight);
        // Flying needs allowFlight, so it is only set together with it.
        player.setFlying(allowFlight && flying);
        player.setCollidable(collidable);
        player.setInvulnerable(invulnerable);
        player.setWorldBorder(null);
        player.updateInventory();
    }

    public void saveTo(File file) throws IOException {
        YamlConfiguration yml = new YamlConfiguration();
        yml.set("location", location);
        // Only filled slots are written, keyed by slot number; "size" restores the array length.
        yml.set("inventory.size", contents.length);
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] != null) yml.set("inventory.slots." + i, contents[i]);
        }
        yml.set("inventory.held-slot", heldSlot);
        yml.set("game-mode", gameMode.name());
        yml.set("pose", pose.name());
        yml.set("health", health);
        yml.set("food-level", foodLevel);
        yml.set("saturation", (double) saturation);
        yml.set("exp", (double) exp);
        yml.set("level", level);
        yml.set("fire-ticks", fireTicks);
        yml.set("fall-distance", (double) fallDistance);
        yml.set("allow-flight", allowFlight);
        yml.set("flying", flying);
        yml.set("collidable", collidable);
        yml.set("invulnerable", invulnerable);
        // One line per effect: "type,duration,amplifier,ambient,particles".
        List<String> lines = new ArrayList<>();
        for (PotionEffect e : effects) {
            lines.add(e.getType().getKey() + "," + e.getDuration() + "," + e.getAmplifier()
                    + "," + e.isAmbient() + "," + e.hasParticles());
        }
        yml.set("effects", lines);
        yml.save(file);
    }

    /**
     * Reads a snapshot written by {@link #saveTo(File)}; null when the file is missing or cannot
     * be read (no location, e.g. its world is gone, or bad values).
     */
    public static PlayerSnapshot loadFrom(File file) {
        if (!file.exists()) return null;
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        if (!(yml.get("location") instanceof Location location)) return null;
        try {
            PlayerSnapshot s = new PlayerSnapshot();
            s.location = location;
            s.contents = new ItemStack[yml.getInt("inventory.size")];
            ConfigurationSection slots = yml.getConfigurationSection("inventory.slots");
            if (slots != null) {
                for (String key : slots.getKeys(false)) {
                    if (slots.get(key) instanceof ItemStack item) s.contents[Integer.parseInt(key)] = item;
                }
            }
            s.heldSlot = yml.getInt("inventory.held-slot");
            s.gameMode = GameMode.valueOf(yml.getString("game-mode", "SURVIVAL"));
            s.pose = Pose.valueOf(yml.getString("pose", "STANDING"));
            s.health = yml.getDouble("health", 20.0);
            s.foodLevel = yml.getInt("food-level", 20);
            s.saturation = (float) yml.getDouble("saturation", 5.0);
            s.exp = (float) yml.getDouble("exp");
            s.level = yml.getInt("level");
            s.fireTicks = yml.getInt("fire-ticks");
            s.fallDistance = (float) yml.getDouble("fall-distance");
            s.allowFlight = yml.getBoolean("allow-flight");
            s.flying = yml.getBoolean("flying");
            s.collidable = yml.getBoolean("collidable", true);
            s.invulnerable = yml.getBoolean("invulnerable");
            for (String line : yml.getStringList("effects")) {
                String[] p = line.split(",");
                PotionEffectType type = Registry.EFFECT.get(NamespacedKey.fromString(p[0]));
                if (type == null) continue;
                s.effects.add(new PotionEffect(type, Integer.parseInt(p[1]), Integer.parseInt(p[2]),
                        Boolean.parseBoolean(p[3]), Boolean.parseBoolean(p[4])));
            }
            return s;
        } catch (RuntimeException e) {
            // Bad numbers, unknown enum names, slots out of range: the file is unreadable.
            return null;
        }
    }
}
