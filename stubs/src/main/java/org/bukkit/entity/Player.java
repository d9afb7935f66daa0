// Stand-in for Paper's Player (API + in-memory server side): food, saturation, exp, flight, op, death state,
// hidden players, boss bars shown, per-player world border, persistent data and the entities it sees
// glowing. Everything the player receives (messages, action bars, titles, sounds, boss bars, opened inventories)
// is printed at once through standin.Out as "[<name>] ...", in plain text.
package org.bukkit.entity;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.permissions.Permission;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

public class Player extends HumanEntity implements Audience, CommandSender, OfflinePlayer {

    private int food = 20;
    private float saturation = 5f;
    private float exp;
    private int level;
    private boolean allowFlight;
    private boolean flying;
    private boolean op;
    private boolean dead;
    private WorldBorder worldBorder;
    private final Set<UUID> hidden = new LinkedHashSet<>();
    private final Set<BossBar> bossBars = new LinkedHashSet<>();
    private final Set<Entity> seesGlowing = new LinkedHashSet<>();
    private final PersistentDataContainer data = new PersistentDataContainer();
    private final Spigot spigot = new Spigot();

    /** A new player stands at the spawn of the first world. */
    public Player(String name, UUID uuid) {
        super(EntityType.PLAYER, name, uuid, Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0).getSpawnLocation());
    }

    // ---- what the player receives ----

    private void print(String text) {
        standin.Out.line("[" + getName() + "] " + text);
    }

    private static String plain(Component component) {
        return ChatColor.stripColor(PlainTextComponentSerializer.plainText().serialize(component));
    }

    @Override
    public void sendMessage(String message) {
        print(ChatColor.stripColor(message));
    }

    @Override
    public void sendMessage(Component message) {
        print(plain(message));
    }

    @Override
    public void sendActionBar(Component message) {
        print("action bar: " + plain(message));
    }

    @Override
    public void showTitle(Title title) {
        print("title: " + plain(title.title()) + " | " + plain(title.subtitle()));
    }

    @Override
    public void showBossBar(BossBar bar) {
        if (bossBars.add(bar)) print("boss bar: " + plain(bar.name()));
    }

    @Override
    public void hideBossBar(BossBar bar) {
        if (bossBars.remove(bar)) print("boss bar removed: " + plain(bar.name()));
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        print("sound: " + sound + " volume " + volume + " pitch " + pitch);
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        InventoryView view = super.openInventory(inventory);
        print("opened inventory: " + plain(inventory.title()));
        return view;
    }

    /** The client is told nothing more here: the inventory is already the server's. */
    public void updateInventory() {
    }

    // ---- commands and permissions ----

    public boolean performCommand(String command) {
        return Bukkit.dispatchCommand(this, command);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    /** Host side. */
    public void setOp(boolean op) {
        this.op = op;
    }

    /** An op has every permission; others what the permission's default gives (op-only when undeclared). */
    @Override
    public boolean hasPermission(String name) {
        Permission perm = Bukkit.getPluginManager().getPermission(name);
        return perm == null ? op : perm.getDefault().getValue(op);
    }

    // ---- state ----

    public boolean isOnline() {
        return Bukkit.getPlayer(getUniqueId()) == this;
    }

    @Override
    public void setHealth(double health) {
        super.setHealth(health);
        if (health <= 0 && !dead) standin.Host.get().die(this);
    }

    /**
     * Host side: the damage comes off absorption, what is left (the final damage) off health; no
     * events. Returns the health left.
     */
    public double applyDamage(double damage) {
        double fromAbsorption = Math.min(getAbsorptionAmount(), damage);
        setAbsorptionAmount(getAbsorptionAmount() - fromAbsorption);
        double left = Math.max(0, getHealth() - (damage - fromAbsorption));
        super.setHealth(left);
        return left;
    }

    public boolean isDead() {
        return dead;
    }

    /** Host side. */
    public boolean isDeadState() {
        return dead;
    }

    /** Host side. */
    public void setDeadState(boolean dead) {
        this.dead = dead;
    }

    public Spigot spigot() {
        return spigot;
    }

    public int getFoodLevel() {
        return food;
    }

    public void setFoodLevel(int food) {
        this.food = food;
    }

    public float getSaturation() {
        return saturation;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public float getExp() {
        return exp;
    }

    public void setExp(float exp) {
        this.exp = exp;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean getAllowFlight() {
        return allowFlight;
    }

    /** Taking flight away also stops flying. */
    public void setAllowFlight(boolean allowFlight) {
        this.allowFlight = allowFlight;
        if (!allowFlight) flying = false;
    }

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean flying) {
        this.flying = flying;
    }

    public void hidePlayer(Plugin plugin, Player other) {
        hidden.add(other.getUniqueId());
    }

    /** A player shown again is sent the other's metadata when it is glowing in the same world. */
    public void showPlayer(Plugin plugin, Player other) {
        if (hidden.remove(other.getUniqueId()) && other.isGlowing() && standin.Host.sees(this, other)) {
            standin.Host.get().sendMetadata(other, this);
        }
    }

    public boolean canSee(Player other) {
        return !hidden.contains(other.getUniqueId());
    }

    /** Per-player border, or null for the world's own. */
    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public void setWorldBorder(WorldBorder border) {
        this.worldBorder = border;
    }


    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /** First non-air block along the line of sight from the eyes, within maxDistance blocks. */
    public Block getTargetBlockExact(int maxDistance) {
        Location eye = getLocation().add(0, 1.62, 0);
        Vector dir = eye.getDirection();
        World world = eye.getWorld();
        for (double d = 0; d <= maxDistance; d += 0.05) {
            Block block = world.getBlockAt((int) Math.floor(eye.getX() + dir.getX() * d),
                    (int) Math.floor(eye.getY() + dir.getY() * d), (int) Math.floor(eye.getZ() + dir.getZ() * d));
            if (!block.getType().isAir()) return block;
        }
        return null;
    }

    /** Host side: whether it now sees that entity glowing (set as glow packets reach it). */
    public void setSeesGlowing(Entity entity, boolean glowing) {
        if (glowing) seesGlowing.add(entity);
        else seesGlowing.remove(entity);
    }

    /** Host side, for look. */
    public List<Entity> seenGlowing() {
        return List.copyOf(seesGlowing);
    }

    /** Host side, for look. */
    public List<BossBar> bossBars() {
        return List.copyOf(bossBars);
    }

    /** Host side, for look. */
    public List<UUID> hiddenPlayers() {
        return List.copyOf(hidden);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Player p && p.getUniqueId().equals(getUniqueId());
    }

    @Override
    public int hashCode() {
        return getUniqueId().hashCode();
    }

    @Override
    public String toString() {
        return "Player{" + getName() + "}";
    }

    /** Paper's player.spigot(): respawning from the death screen. */
    public class Spigot {
        public void respawn() {
            standin.Host.get().respawn(Player.this);
        }
    }
}
