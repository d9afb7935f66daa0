package it.mrt.battleroyale.listener;

import it.mrt.battleroyale.BattleRoyalePlugin;
import it.mrt.battleroyale.cosmetic.CosmeticType;
import it.mrt.battleroyale.game.Game;
import it.mrt.battleroyale.menu.ArenaMenu;
import it.mrt.battleroyale.menu.ShopMenu;
import it.mrt.battleroyale.menu.SpectatorMenu;
import it.mrt.battleroyale.menu.StatsMenu;
import it.mrt.battleroyale.menu.TeamSelectMenu;
import it.mrt.battleroyale.util.Items;
import it.mrt.battleroyale.util.Text;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Gestisce gli item della lobby (bussola e item hub): join player, click per aprire
 * i menu e blocco drop/spostamento degli item.
 */
public class LobbyListener implements Listener {

    private final BattleRoyalePlugin plugin;

    public LobbyListener(BattleRoyalePlugin plugin) {
        this.plugin = plugin;
    }

    /** True se il player è attualmente impegnato in una partita. */
    private boolean inGame(Player p) {
        return plugin.gameManager().gameOf(p.getUniqueId()) != null;
    }

    // ---- Join nella lobby ----

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // Returns early only when both the compass and hub items are disabled. If either one is
        // enabled, the delayed give below is still scheduled.
        if (!plugin.lobbyManager().compassEnabled()
                && !plugin.configManager().config().getBoolean("lobby.hub-items", true)) return;

        // Piccolo ritardo → lascia che lobby e inventario siano pronti
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // The player may quit or join a game during the 5-tick delay, so both are checked
            // again when the task runs.
            if (!p.isOnline() || inGame(p)) return;
            if (plugin.configManager().config().getBoolean("lobby.spawn-on-join", false))
                plugin.lobbyManager().sendToLobby(p);
            plugin.lobbyManager().giveHubItems(p);
        }, 5L);
    }

    // ---- Click → apri il menù arene / quick menu hub ----

    @EventHandler
    public void onInteract(PlayerInteractEvent e) {
        Action act = e.getAction();
        if (act != Action.RIGHT_CLICK_AIR && act != Action.RIGHT_CLICK_BLOCK
                && act != Action.LEFT_CLICK_AIR && act != Action.LEFT_CLICK_BLOCK) return;
        Player p = e.getPlayer();
        ItemStack item = e.getItem();

        // Bussola hub → apre il menù arene.
        if (Items.isLobbyCompass(item, plugin.lobbyCompassKey())) {
            e.setCancelled(true);
            openArenaMenu(p);
            return;
        }

        String hub = Items.hubAction(item, plugin.hubItemKey());
        if (hub == null) return;
        e.setCancelled(true);
        switch (hub) {
            case "leave"    -> p.performCommand("br leave");
            case "spectate" -> {
                // Left click cycles straight to the next living player. Any right click opens the
                // spectator menu instead.
                if (act == Action.LEFT_CLICK_AIR || act == Action.LEFT_CLICK_BLOCK)
                    cycleSpectate(p);     // click sinistro → teleport rapido al prossimo vivo
                else new SpectatorMenu(plugin).open(p);   // click destro → menù spectator
            }
            default -> {
                // I menu hub non si aprono durante una partita in corso
                Game pg = plugin.gameManager().gameOf(p.getUniqueId());
                // Only "leave" and "spectate" stay usable while the player's game is in progress.
                // Players who are not in any game (pg null) can still open these menus.
                if (pg != null && pg.getState().inProgress()) return;
                switch (hub) {
                    case "shop"       -> new ShopMenu(plugin).open(p, CosmeticType.TRAIL);
                    case "stats"      -> new StatsMenu(plugin).open(p);
                    case "party"      -> p.performCommand("br party info");
                    case "teamselect" -> {
                        // Team selection needs a game in team mode. Otherwise the click is
                        // cancelled and nothing opens.
                        if (pg != null && pg.mode().isTeam()) new TeamSelectMenu(plugin, pg).open(p);
                    }
                    default -> { /* azione sconosciuta --> ignora */ }
                }
            }
        }
    }

    /** Indice di rotazione dello spectator sui giocatori vivi. */
    private final Map<UUID, Integer> spectateIndex = new HashMap<>();

    private void cycleSpectate(Player p) {
        Game g = plugin.gameManager().gameOf(p.getUniqueId());
        if (g == null) return;
        List<Player> targets = g.alivePlayers();
        // The spectator is removed from the targets so a click never teleports them onto
        // themselves.
        targets.remove(p);
        if (targets.isEmpty()) { plugin.messages().send(p, "spectate.no-alive"); return; }
        // The counter grows by one per click and wraps by the current target count. The first
        // click stores 1, so with 3 targets the picks go 1, 2, 0, 1. If the target count changes,
        // the wrap can skip or repeat someone.
        int idx = spectateIndex.merge(p.getUniqueId(), 1, Integer::sum) % targets.size();
        Player target = targets.get(idx);
        p.teleport(target.getLocation());
        Text.actionBar(p, plugin.messages().raw("spectate.cycle"),
                Text.ph("player", target.getName()));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Drops the rotation counter so the map does not keep entries for players who have left.
        spectateIndex.remove(e.getPlayer().getUniqueId());
    }

    /** Apre il menù arene (guard contro in-game + niente arene). */
    private void openArenaMenu(Player p) {
        if (inGame(p)) return;
        if (plugin.gameManager().games().isEmpty()) {
            plugin.messages().send(p, "game.no-arenas");
            return;
        }
        new ArenaMenu(plugin).open(p);
    }

    // ---- Blocca drop / spostamento degli item hub ----

    @EventHandler
    public void onDrop(PlayerDropItemEvent e) {
        ItemStack dropped = e.getItemDrop().getItemStack();
        if (Items.isLobbyCompass(dropped, plugin.lobbyCompassKey())
                || Items.hubAction(dropped, plugin.hubItemKey()) != null)
            e.setCancelled(true);
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        // Checks the clicked slot, the cursor and the hotbar slot of a pressed number key, so a hub
        // item can be neither picked up, placed nor swapped.
        int hotbar = e.getHotbarButton();
        if (isHubItem(e.getCurrentItem()) || isHubItem(e.getCursor())
                || hotbar >= 0 && isHubItem(e.getView().getBottomInventory().getItem(hotbar)))
            e.setCancelled(true);
    }

    private boolean isHubItem(ItemStack item) {
        return Items.isLobbyCompass(item, plugin.lobbyCompassKey())
                || Items.hubAction(item, plugin.hubItemKey()) != null;
    }
}
