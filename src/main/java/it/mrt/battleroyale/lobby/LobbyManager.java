/*
 * Runs the player-facing lobby. It reads the lobby spawn point from configuration and teleports
 * players there, and setLobby writes that point back. It also gives out the tagged hotbar items
 * used in the hub, in a pre-game arena lobby and while spectating. A persistent per-player byte
 * flag marks admin mode, and each item-giving method except the spectator one returns early while
 * the flag is set.
 */
package it.mrt.battleroyale.lobby;

import it.mrt.battleroyale.BattleRoyalePlugin;
import it.mrt.battleroyale.game.Game;
import it.mrt.battleroyale.util.Items;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public class LobbyManager {

    private final BattleRoyalePlugin plugin;
    /**
     * Key of the admin-mode flag in each player's persistent data. Only its presence is checked;
     * the stored byte is never read.
     */
    private final NamespacedKey noHubItemsKey;

    public LobbyManager(BattleRoyalePlugin plugin) {
        this.plugin = plugin;
        this.noHubItemsKey = new NamespacedKey(plugin, "no_hub_items");
    }

    public boolean isAdminMode(Player player) {
        return player.getPersistentDataContainer().has(noHubItemsKey, PersistentDataType.BYTE);
    }

    /**
     * Flips admin mode and returns the new state, where true means admin mode is now on. The flag
     * is removed before giveHubItems runs because that method does nothing while the flag is
     * present. In the other branch the flag is set first and the items are then cleared.
     */
    public boolean toggleAdminMode(Player player) {
        if (isAdminMode(player)) {
            player.getPersistentDataContainer().remove(noHubItemsKey);
            giveHubItems(player);
            return false;
        } else {
            player.getPersistentDataContainer().set(noHubItemsKey, PersistentDataType.BYTE, (byte) 1);
            clearHubItems(player);
            return true;
        }
    }

    public void clearHubItems(Player player) {
        // Walks the inventory by slot index and empties every slot holding the lobby compass or an
        // item with a hub action. All other items are left untouched.
        for (int i = 0; i < player.getInventory().getContents().length; i++) {
            ItemStack item = player.getInventory().getContents()[i];
            if (Items.isLobbyCompass(item, plugin.lobbyCompassKey()) || Items.hubAction(item, plugin.hubItemKey()) != null) {
                player.getInventory().setItem(i, null);
            }
        }
    }

    public Location lobbyLocation() {
        FileConfiguration c = plugin.configManager().config();
        // An unknown or missing world name falls back to the server's first world. Coordinates
        // default to 0.5, 100, 0.5 with zero yaw and pitch.
        World world = Bukkit.getWorld(c.getString("lobby.world", "world"));
        if (world == null) {
            world = Bukkit.getWorlds().get(0);
        }
        return new Location(world, c.getDouble("lobby.x", 0.5), c.getDouble("lobby.y", 100),
                c.getDouble("lobby.z", 0.5), (float) c.getDouble("lobby.yaw", 0.0),
                (float) c.getDouble("lobby.pitch", 0.0));
    }

    public void sendToLobby(Player player) {
        player.teleport(lobbyLocation());
    }

    public boolean compassEnabled() {
        return plugin.configManager().config().getBoolean("lobby.compass.enabled", true);
    }

    public boolean giveCompassOnJoin() {
        return plugin.configManager().config().getBoolean("lobby.compass.give-on-join", true);
    }

    public void giveHubItems(Player player) {
        if (isAdminMode(player)) return;
        FileConfiguration c = plugin.configManager().config();
        if (compassEnabled()) {
            // The configured slot is clamped to the hotbar range 0..8, so 12 becomes 8 and -3
            // becomes 0. The held slot is then moved to it.
            int slot = Math.max(0, Math.min(8, c.getInt("lobby.compass.slot", 4)));
            ItemStack compass = Items.lobbyCompass(plugin.lobbyCompassKey(), plugin.messages().raw("lobby.compass-name"),
                    List.of(plugin.messages().raw("lobby.compass-lore")));
            player.getInventory().setItem(slot, compass);
            player.getInventory().setHeldItemSlot(slot);
        }
        // These items are placed after the compass, so a compass slot of 0, 7 or 8 ends up holding
        // the party, stats or shop item.
        if (c.getBoolean("lobby.hub-items", true)) {
            player.getInventory().setItem(0, Items.hubItem(plugin.hubItemKey(), "party", Material.PLAYER_HEAD, "<aqua><bold>Party</bold>", "<gray>Gestisci il tuo party"));
            player.getInventory().setItem(7, Items.hubItem(plugin.hubItemKey(), "stats", Material.BOOK, "<green><bold>Statistiche</bold>", "<gray>Le tue statistiche"));
            player.getInventory().setItem(8, Items.hubItem(plugin.hubItemKey(), "shop", Material.ENDER_CHEST, "<gold><bold>Cosmetici</bold>", "<gray>Apri lo shop"));
        }
    }

    public void giveCompass(Player player) {
        // Gives the whole hub set, not only the compass, and does nothing in admin mode.
        giveHubItems(player);
    }

    public void giveArenaLobbyItems(Player player, Game game) {
        if (isAdminMode(player)) return;
        if (plugin.configManager().config().getBoolean("lobby.hub-items", true)) {
            player.getInventory().setItem(7, Items.hubItem(plugin.hubItemKey(), "stats", Material.BOOK, "<green><bold>Statistiche</bold>", "<gray>Le tue statistiche"));
            player.getInventory().setItem(8, Items.hubItem(plugin.hubItemKey(), "shop", Material.ENDER_CHEST, "<gold><bold>Cosmetici</bold>", "<gray>Apri lo shop"));
            // Slot 0 gets a leave item here instead of the hub's party item. The team selector in
            // slot 4 is added only when a game is given and its mode is a team mode.
            player.getInventory().setItem(0, Items.hubItem(plugin.hubItemKey(), "leave", Material.RED_BED, "<red><bold>Esci</bold>", "<gray>Lascia la coda"));
            
            if (game != null && game.mode().isTeam()) {
                player.getInventory().setItem(4, Items.hubItem(plugin.hubItemKey(), "teamselect", Material.WHITE_BANNER, "<aqua><bold>Scegli Squadra</bold>", "<gray>Seleziona il colore della tua squadra"));
            }
        }
    }

    public void giveSpectatorItems(Player player) {
        // Unlike the other item-giving methods, this one does not check admin mode. It overwrites
        // slots 0 and 8, then selects slot 0.
        player.getInventory().setItem(0, Items.hubItem(plugin.hubItemKey(), "spectate", Material.COMPASS, "<aqua><bold>Spettatore</bold>", "<gray>Vai a un giocatore vivo"));
        player.getInventory().setItem(8, Items.hubItem(plugin.hubItemKey(), "leave", Material.RED_BED, "<red><bold>Esci</bold>", "<gray>Lascia la partita"));
        player.getInventory().setHeldItemSlot(0);
    }

    public void setLobby(Location loc) {
        // Stores the position in lobbyConfig() and saves that file on every call. Yaw and pitch
        // are widened to double before storing.
        FileConfiguration c = plugin.configManager().lobbyConfig();
        c.set("lobby.world", loc.getWorld().getName());
        c.set("lobby.x", loc.getX());
        c.set("lobby.y", loc.getY());
        c.set("lobby.z", loc.getZ());
        c.set("lobby.yaw", (double) loc.getYaw());
        c.set("lobby.pitch", (double) loc.getPitch());
        plugin.configManager().saveLobby();
    }
}
