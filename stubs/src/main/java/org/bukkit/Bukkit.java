// Stand-in for Bukkit's static facade: every call goes to the running stand-in server (standin.Host).
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

import standin.Host;

public final class Bukkit {

    private Bukkit() {
    }

    public static Server getServer() {
        return Host.get();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return Host.get().getOnlinePlayers();
    }

    public static Player getPlayer(UUID id) {
        return Host.get().getPlayer(id);
    }

    public static Player getPlayerExact(String name) {
        return Host.get().getPlayerExact(name);
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return Host.get().getOfflinePlayer(id);
    }

    public static PluginManager getPluginManager() {
        return Host.get().getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return Host.get().getScheduler();
    }

    public static ScoreboardManager getScoreboardManager() {
        return Host.get().getScoreboardManager();
    }

    public static ConsoleCommandSender getConsoleSender() {
        return Host.get().getConsoleSender();
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return Host.get().dispatchCommand(sender, commandLine);
    }

    public static File getWorldContainer() {
        return Host.get().getWorldContainer();
    }

    public static World getWorld(String name) {
        return Host.get().getWorld(name);
    }

    public static List<World> getWorlds() {
        return Host.get().getWorlds();
    }

    /** Loads the world of that folder (made flat when new), or gives the one already loaded. */
    public static World createWorld(WorldCreator creator) {
        // Only the creator's name is read here, while Bukkit also applies the creator's
        // environment, world type, generator and seed.
        return Host.get().world(creator.name());
    }

    public static boolean unloadWorld(World world, boolean save) {
        return Host.get().unloadWorld(world, save);
    }

    public static Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return Host.get().createInventory(holder, size, title);
    }

    public static WorldBorder createWorldBorder() {
        return Host.get().createWorldBorder();
    }
}
