// Stand-in server (not Paper): the in-memory server behind org.bukkit.Bukkit. It loads plugins
// through their plugin.yml, lets players join and quit, moves time one tick at a time, deals damage,
// deaths and respawns through their events, and sends glow changes as entity metadata packets
// through the ProtocolLib stand-in. Citizens, PlaceholderAPI and ProtocolLib show as enabled plugins;
// the Citizens NPCs are saved to plugins/Citizens/saves.yml at stop and come back at start.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.WrappedDataValue;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.citizensnpcs.api.npc.NPCRegistry;
import net.citizensnpcs.api.npc.NPCSelector;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.GameMode;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class Host extends Server {

    private static volatile Host current;

    /** Citizens stand-in: NPCs and who selected which. */
    public final NPCRegistry npcs = new NPCRegistry();
    public final NPCSelector npcSelector = new NPCSelector();
    /** ProtocolLib stand-in: packet listeners. */
    public final ProtocolManager protocol = new ProtocolManager();
    /** PlaceholderAPI stand-in: registered expansions by identifier. */
    public final Map<String, PlaceholderExpansion> expansions = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();

    private Host(File serverDir) {
        super(serverDir);
    }

    /** The running server. */
    public static Host get() {
        if (current == null) throw new IllegalStateException("No stand-in server started (standin.Host.start)");
        return current;
    }

    /**
     * Starts a server in that folder: the flat world "world", the Citizens, PlaceholderAPI and
     * ProtocolLib stand-ins, then every plugins/*.jar (in name order), each enabled; then the NPCs
     * saved at the last stop come back.
     */
    public static Host start(File serverDir) {
        Host host = new Host(serverDir.getAbsoluteFile());
        host.worldContainer.mkdirs();
        current = host;
        host.world("world");
        try {
            for (String name : List.of("Citizens", "PlaceholderAPI", "ProtocolLib")) {
                host.enable(JavaPlugin.create(JavaPlugin.class, new PluginDescriptionFile(name, "1.0-standin", null), null, null));
            }
            File[] jars = new File(host.worldContainer, "plugins").listFiles((d, n) -> n.endsWith(".jar"));
            if (jars != null) {
                Arrays.sort(jars);
                for (File jar : jars) host.loadPlugin(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Host.class.getClassLoader()), null);
            }
            host.npcs.load(host.npcFile());
        } catch (IOException | ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
        return host;
    }

    /**
     * Loads the plugin whose plugin.yml the loader has (a plugin jar's loader, or a test's class
     * loader): its main class, version, commands with aliases and permissions; then enables it.
     * Its data folder is the one given, or plugins/&lt;name&gt;/ when null.
     */
    public Plugin loadPlugin(ClassLoader loader, File dataFolder) {
        Map<?, ?> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("No plugin.yml in " + loader);
            yml = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        String name = String.valueOf(yml.get("name"));
        PluginDescriptionFile description = new PluginDescriptionFile(name, String.valueOf(yml.get("version")), String.valueOf(yml.get("main")));
        File folder = dataFolder != null ? dataFolder : new File(worldContainer, "plugins/" + name);
        JavaPlugin plugin;
        try {
            plugin = JavaPlugin.create(loader.loadClass(description.getMain()).asSubclass(JavaPlugin.class), description, folder, loader);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("Cannot load main class of " + name, ex);
        }
        if (yml.get("commands") instanceof Map<?, ?> commandMap) {
            for (Map.Entry<?, ?> e : commandMap.entrySet()) {
                Map<?, ?> c = e.getValue() instanceof Map<?, ?> m ? m : Map.of();
                List<String> aliases = new ArrayList<>();
                if (c.get("aliases") instanceof List<?> list) for (Object a : list) aliases.add(String.valueOf(a));
                else if (c.get("aliases") != null) aliases.add(String.valueOf(c.get("aliases")));
                String command = String.valueOf(e.getKey()).toLowerCase();
                PluginCommand pc = new PluginCommand(command, c.get("usage") == null ? "" : String.valueOf(c.get("usage")), plugin);
                synchronized (this) {
                    commands.putIfAbsent(command, pc);
                    for (String a : aliases) commands.putIfAbsent(a.toLowerCase(), pc);
                }
            }
        }
        if (yml.get("permissions") instanceof Map<?, ?> permissionMap) {
            for (Map.Entry<?, ?> e : permissionMap.entrySet()) {
                Object def = e.getValue() instanceof Map<?, ?> m ? m.get("default") : null;
                getPluginManager().addPermission(new Permission(String.valueOf(e.getKey()),
                        PermissionDefault.getByName(def == null ? null : String.valueOf(def))));
            }
        }
        enable(plugin);
        getScheduler().joinAsync();
        return plugin;
    }

    private void enable(JavaPlugin plugin) {
        plugins.add(plugin);
        getPluginManager().addPlugin(plugin);
        Out.line("[INFO] [" + plugin.getName() + "] Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            plugin.setEnabled(true);
        } catch (Throwable ex) {
            Out.line("[SEVERE] Error occurred while enabling " + plugin.getName() + ": " + ex);
            ex.printStackTrace();
            disable(plugin);
        }
    }

    private void disable(JavaPlugin plugin) {
        try {
            plugin.setEnabled(false);
        } catch (Throwable ex) {
            Out.line("[SEVERE] Error occurred while disabling " + plugin.getName() + ": " + ex);
            ex.printStackTrace();
        }
        getScheduler().cancelTasks(plugin);
        getPluginManager().unregister(plugin);
    }

    /** Disables every plugin (onDisable), last loaded first, then saves the NPCs. */
    public void stop() {
        List<JavaPlugin> reversed = new ArrayList<>(plugins);
        Collections.reverse(reversed);
        for (JavaPlugin p : reversed) {
            if (!p.isEnabled()) continue;
            Out.line("[INFO] [" + p.getName() + "] Disabling " + p.getName() + " v" + p.getDescription().getVersion());
            disable(p);
        }
        getScheduler().joinAsync();
        try {
            npcs.save(npcFile());
        } catch (IOException ex) {
            Out.line("[SEVERE] Could not save the NPCs: " + ex);
        }
    }

    /** Where the Citizens stand-in keeps its NPCs. */
    private File npcFile() {
        return new File(worldContainer, "plugins/Citizens/saves.yml");
    }

    /** The loaded world of that name, or a new flat one with its folder here (kept blocks come back). */
    public synchronized World world(String name) {
        World world = getWorld(name);
        if (world == null) {
            world = new World(name, new File(worldContainer, name));
            worlds.put(name.toLowerCase(), world);
        }
        return world;
    }

    public List<Player> players() {
        return new ArrayList<>(getOnlinePlayers());
    }

    /**
     * A player comes online (the same Player as last time for a known name, its state kept like
     * saved player data; at the main spawn when its world is gone), then PlayerJoinEvent; then it is
     * sent the metadata of each glowing player it can see in its world.
     */
    public Player join(String name) {
        Player player;
        synchronized (this) {
            String key = name.toLowerCase();
            if (online.containsKey(key)) return online.get(key);
            player = known.get(key);
            if (player == null) {
                player = new Player(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
                known.put(key, player);
            }
            online.put(key, player);
        }
        if (player.getWorld() == null || getWorld(player.getWorld().getName()) != player.getWorld()) {
            player.teleport(getWorlds().get(0).getSpawnLocation());
        }
        Out.line("[INFO] " + name + " joined the game");
        getPluginManager().callEvent(new PlayerJoinEvent(player));
        for (Player other : player.getWorld().getPlayers()) {
            if (other.isGlowing() && sees(player, other)) sendMetadata(other, player);
        }
        return player;
    }

    /** PlayerQuitEvent, then the player goes offline and forgets whom it saw glowing. */
    public void quit(String name) {
        Player player = getPlayerExact(name);
        if (player == null) return;
        getPluginManager().callEvent(new PlayerQuitEvent(player));
        player.closeInventory();
        for (Entity seen : player.seenGlowing()) player.setSeesGlowing(seen, false);
        synchronized (this) {
            online.remove(name.toLowerCase());
        }
        Out.line("[INFO] " + player.getName() + " left the game");
    }

    /** n server ticks: each runs the tasks due, ticks the online players, then waits for async tasks. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            getScheduler().tick();
            for (Player p : players()) p.tick();
            getScheduler().joinAsync();
        }
    }

    /** One console line, as standin.Console reads it. */
    public void run(String consoleLine) {
        Console.run(this, consoleLine);
        getScheduler().joinAsync();
    }

    /**
     * Damage to a player (other entities take none): EntityDamageEvent, or EntityDamageByEntityEvent
     * with a damager; unless cancelled the damage comes off absorption and the final damage off
     * health, the attacking player (or the shooter of the projectile) is remembered as killer for 100
     * ticks, and at 0 the player dies. Creative, spectator and invulnerable players only take void damage.
     */
    public void damage(Entity victim, Entity damager, DamageCause cause, double amount) {
        if (!(victim instanceof Player player) || player.isDeadState()) return;
        boolean immune = player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR
                || player.isInvulnerable();
        if (immune && cause != DamageCause.VOID) return;
        EntityDamageEvent event = damager == null ? new EntityDamageEvent(victim, cause, amount)
                : new EntityDamageByEntityEvent(damager, victim, cause, amount);
        getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        if (damager instanceof Player attacker) player.setKiller(attacker);
        else if (damager instanceof Projectile p && p.getShooter() instanceof Player shooter) player.setKiller(shooter);
        if (player.applyDamage(amount) <= 0) die(player);
    }

    /**
     * The player dies: PlayerDeathEvent with the inventory as drops and a vanilla-style death
     * message; then the inventory empties, the drops left fall in the world, effects go, and the
     * message left is broadcast. The
     * player stays dead until respawn.
     */
    public void die(Player victim) {
        if (victim.isDeadState()) return;
        victim.setDeadState(true);
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : victim.getInventory().getContents()) {
            if (item != null && !item.getType().isAir()) drops.add(item);
        }
        Player killer = victim.getKiller();
        PlayerDeathEvent event = new PlayerDeathEvent(victim, drops, Component.text(killer != null
                ? victim.getName() + " was slain by " + killer.getName() : victim.getName() + " died"));
        getPluginManager().callEvent(event);
        victim.getInventory().clear();
        for (ItemStack item : event.getDrops()) victim.getWorld().dropItem(victim.getLocation(), item);
        for (PotionEffect effect : new ArrayList<>(victim.getActivePotionEffects())) victim.removePotionEffect(effect.getType());
        victim.closeInventory();
        victim.setFireTicks(0);
        if (event.deathMessage() != null) {
            Out.line("[INFO] " + PlainTextComponentSerializer.plainText().serialize(event.deathMessage()));
            for (Player p : players()) p.sendMessage(event.deathMessage());
        }
    }

    /**
     * A dead player comes back: health, food and fire reset, PlayerRespawnEvent (at the main world's
     * spawn unless a handler changes it), then a teleport there.
     */
    public void respawn(Player player) {
        if (!player.isDeadState()) return;
        player.setDeadState(false);
        player.setHealth(player.getAttribute(Attribute.MAX_HEALTH).getValue());
        player.setFoodLevel(20);
        player.setSaturation(5f);
        player.setFireTicks(0);
        player.setFallDistance(0);
        player.setKiller(null);
        PlayerRespawnEvent event = new PlayerRespawnEvent(player, getWorlds().get(0).getSpawnLocation());
        getPluginManager().callEvent(event);
        player.teleport(event.getRespawnLocation());
    }

    /**
     * An entity's glowing flag changed: its metadata goes to every other player in its world who
     * can see it.
     */
    public void glowChanged(Entity entity) {
        for (Player receiver : players()) if (sees(receiver, entity)) sendMetadata(entity, receiver);
    }

    /** Whether the receiver's client has the entity: another entity in its world, not hidden from it. */
    public static boolean sees(Player receiver, Entity entity) {
        return receiver != entity && receiver.getWorld() == entity.getWorld()
                && !(entity instanceof Player p && !receiver.canSee(p));
    }

    /**
     * One ENTITY_METADATA packet (flags byte, 0x40 = glowing) for the entity goes through the packet
     * listeners to the receiver, who remembers whether what reached it shows the entity glowing.
     */
    public void sendMetadata(Entity entity, Player receiver) {
        byte flags = (byte) (entity.isGlowing() ? 0x40 : 0);
        PacketContainer sent = protocol.sending(receiver, new PacketContainer(PacketType.Play.Server.ENTITY_METADATA,
                entity.getEntityId(), List.of(new WrappedDataValue(0, Byte.class, flags))));
        if (sent == null) return;
        for (WrappedDataValue v : sent.getDataValueCollectionModifier().read(0)) {
            if (v.getIndex() == 0 && v.getValue() instanceof Byte b) {
                receiver.setSeesGlowing(entity, (b & 0x40) != 0);
                break;
            }
        }
    }

    /** A known player (online or not) by name, or null. */
    public synchronized Player known(String name) {
        return known.get(name.toLowerCase());
    }
}
