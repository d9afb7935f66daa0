/*
 * Routes clicks in the plugin's own menus by checking which menu class holds the clicked
 * inventory. Arena, spectator and team menus act on the player directly: join a game, teleport to
 * a player, or pick a team and redraw. The stats menu is view-only. Setup menu buttons are turned
 * into action strings and passed to the setup manager, and the same setup screen is then reopened
 * to show the change. Each recognised menu cancels the click first, so its items can never be
 * taken or moved.
 */
package it.mrt.battleroyale.listener;

import it.mrt.battleroyale.BattleRoyalePlugin;
import it.mrt.battleroyale.arena.Arena;
import it.mrt.battleroyale.game.Game;
import it.mrt.battleroyale.menu.ArenaMenu;
import it.mrt.battleroyale.menu.SetupMenu;
import it.mrt.battleroyale.menu.SpectatorMenu;
import it.mrt.battleroyale.menu.StatsMenu;
import it.mrt.battleroyale.menu.TeamSelectMenu;
import it.mrt.battleroyale.setup.SetupManager;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;

/** Gestisce i click nei menu propri (arene, spectator, team, stats, setup). */
public class MenuListener implements Listener {

    private final BattleRoyalePlugin plugin;

    public MenuListener(BattleRoyalePlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        // Only players can act on a menu; other clickers are ignored and their click is left
        // uncancelled.
        if (!(e.getWhoClicked() instanceof Player p)) return;
        Object holder = e.getInventory().getHolder();

        if (holder instanceof ArenaMenu menu) {
            // The click is cancelled before the slot lookup, so even empty or unmapped slots
            // cannot be used to move items.
            e.setCancelled(true);
            String arena = menu.arenaAt(e.getRawSlot());
            if (arena != null) {
                // The menu is closed before joining, so the player is not left inside it when the
                // join takes effect.
                p.closeInventory();
                // The arena name can outlive its game; if no game is found, the click only closes
                // the menu.
                Game g = plugin.gameManager().get(arena);
                if (g != null) plugin.gameManager().joinGame(p, g);
            }
        } else if (holder instanceof SpectatorMenu sm) {
            e.setCancelled(true);
            UUID target = sm.playerAt(e.getRawSlot());
            if (target != null) {
                // The target may have logged out since the menu was drawn, so a missing or offline
                // player is skipped.
                Player t = plugin.getServer().getPlayer(target);
                if (t != null && t.isOnline()) {
                    p.closeInventory();
                    p.teleport(t.getLocation());
                }
            }
        } else if (holder instanceof TeamSelectMenu tm) {
            e.setCancelled(true);
            Integer team = tm.teamAt(e.getRawSlot());
            // The team menu is reopened only when the team choice succeeds, which redraws it with
            // the new assignment.
            if (team != null && tm.game().chooseTeam(p, team)) tm.open(p);
        } else if (holder instanceof StatsMenu) {
            e.setCancelled(true);
        } else if (holder instanceof SetupMenu sm) {
            e.setCancelled(true);
            String action = sm.actionAt(e.getRawSlot());
            if (action != null)
                handleSetupAction(p, sm, action, e.isRightClick(), e.isShiftClick());
        }
    }

    /** Esegue l'azione di un bottone del setup-menù. */
    private void handleSetupAction(Player p, SetupMenu menu, String action, boolean right, boolean shift) {
        SetupManager sm = plugin.setupManager();
        // Most actions reopen the current screen to show the updated state; save, cancel and
        // unknown actions turn this off.
        boolean reopen = true;

        // ── Apri categoria ──────────────────────────────────────────────────
        if (action.startsWith("cat:")) {
            try {
                // The text after "cat:" must exactly match a Screen constant name; any other name
                // throws and is ignored, so the click does nothing.
                SetupMenu.Screen s = SetupMenu.Screen.valueOf(action.substring(4));
                new SetupMenu(plugin, s).open(p);
            } catch (IllegalArgumentException ignored) {}
            // A category click opens its own screen, so it returns early and skips the reopen at
            // the end.
            return;
        }
        if (action.equals("back")) { new SetupMenu(plugin, SetupMenu.Screen.HUB).open(p); return; }

        // ── Azioni ──────────────────────────────────────────────────────────
        switch (action) {
            case "info"        -> sm.info(p);
            case "mode"        -> sm.cycleMode(p);
            case "deploymode"  -> sm.cycleDeployMode(p);
            // Right-click changes the maximum and left-click the minimum; shift makes the step -1
            // instead of +1.
            case "players"     -> { if (right) sm.adjustMaxPlayers(p, shift ? -1 : 1); else sm.adjustMinPlayers(p, shift ? -1 : 1); }
            case "center"      -> sm.setCenter(p, currentRadius(p));
            case "spawn"       -> sm.addSpawn(p);
            case "clearspawns" -> sm.clearSpawns(p);
            case "skydive"     -> sm.setSkydive(p);
            case "chest"       -> sm.addChest(p);
            case "removechest" -> sm.removeNearbyChests(p);
            case "airdrop"     -> sm.addAirdrop(p);
            case "geyser"      -> sm.addGeyser(p);
            case "gulag_a"     -> sm.setGulag(p, "a");
            case "gulag_b"     -> sm.setGulag(p, "b");
            // Shift-click clears the gulag pairs; a plain click sets a pair.
            case "gulag_pair"  -> sm.setGulag(p, shift ? "clearpairs" : "pair");
            case "gulag_wait"  -> sm.setGulag(p, "wait");
            case "lobby"       -> sm.setLobby(p);
            // Save and cancel end the session, so the menu closes and is not reopened.
            case "save"        -> { sm.save(p); p.closeInventory(); reopen = false; }
            case "cancel"      -> { sm.cancel(p); p.closeInventory(); reopen = false; }
            default            -> reopen = false;
        }
        // Reopened on the same screen the click came from, so the player stays on the current
        // category.
        if (reopen) new SetupMenu(plugin, menu.screen()).open(p);
    }

    private double currentRadius(Player p) {
        Arena a = plugin.setupManager().sessionArena(p);
        double r = a != null ? a.getRadius() : 0;
        // Falls back to 100 when there is no session arena or its radius is not positive; for
        // example, a radius of 250 stays 250, while 0 becomes 100.
        return r > 0 ? r : 100;
    }
}
