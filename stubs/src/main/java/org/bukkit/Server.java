// Stand-in for Bukkit's Server (API side of the in-memory server; standin.Host is the rest): the
// online players, loaded worlds, plugins, scheduler, scoreboards, console and plugin commands.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

import standin.Out;

public class Server {

    protected final File worldContainer;
    /** Online players by lower-case name, in joining order. */
    protected final Map<String, Player> online = new LinkedHashMap<>();
    /** Every player seen, online or not, by lower-case name (kept like saved player data). */
    protected final Map<String, Player> known = new LinkedHashMap<>();
    protected final Map<String, World> worlds = new LinkedHashMap<>();
    /** Plugin commands by lower-case name and alias. */
    protected final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();

    protected Server(File worldContainer) {
        this.worldContainer = worldContainer;
    }

    public synchronized Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    public synchronized Player getPlayer(UUID id) {
        for (Player p : online.values()) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    public synchronized Player getPlayerExact(String name) {
        return online.get(name.toLowerCase());
    }

    /** The player seen with that id (online or not), or one with no name. */
    public synchronized OfflinePlayer getOfflinePlayer(UUID id) {
        for (Player p : known.values()) if (p.getUniqueId().equals(id)) return p;
        return new OfflinePlayer() {
            @Override
            public UUID getUniqueId() {
                return id;
            }

            @Override
            public String getName() {
                return null;
            }
        };
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public File getWorldContainer() {
        return worldContainer;
    }

    public synchronized World getWorld(String name) {
        return worlds.get(name.toLowerCase());
    }

    public synchronized List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    /** Refused while players are in it, and for the first (main) world. */
    public boolean unloadWorld(World world, boolean save) {
        // No WorldUnloadEvent is fired here, so no listener can cancel the unload as it can on
        // Bukkit.
        synchronized (this) {
            if (!world.getPlayers().isEmpty() || worlds.values().iterator().next() == world
                    || worlds.remove(world.getName().toLowerCase()) == null) return false;
        }
        if (save) world.save();
        return true;
    }

    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new Inventory(holder, size, title);
    }

    public WorldBorder createWorldBorder() {
        return new WorldBorder();
    }

    public synchronized PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    /** Runs a command line (no leading '/'): a plugin command, or "Unknown command". */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        // Only plugin commands run here, while Bukkit also dispatches the server's built-in
        // commands, which this stub answers as unknown.
        String[] words = commandLine.trim().split(" ", -1);
        String label = words[0].toLowerCase();
        // Any text before ':' is dropped without checking that it names the command's plugin.
        PluginCommand command = getPluginCommand(label.substring(label.indexOf(':') + 1));
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return false;
        }
        String[] args = new String[words.length - 1];
        System.arraycopy(words, 1, args, 0, args.length);
        try {
            return command.execute(sender, label, args);
        } catch (Throwable ex) {
            Out.line("[SEVERE] Unhandled exception executing command '" + label + "' in plugin "
                    + command.getPlugin().getName() + ": " + ex);
            ex.printStackTrace();
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
            return false;
        }
    }
}
