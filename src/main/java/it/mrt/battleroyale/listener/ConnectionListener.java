package it.mrt.battleroyale.listener;

import it.mrt.battleroyale.BattleRoyalePlugin;
import it.mrt.battleroyale.game.Game;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Handles join/quit: rejoin during games, state restore, leave policy. */
public class ConnectionListener implements Listener {

    private final BattleRoyalePlugin plugin;

    public ConnectionListener(BattleRoyalePlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        Game game = plugin.gameManager().gameOf(player.getUniqueId());
        if (game != null) {
            // The game handles the rejoin. Stored player state is restored here only when no game
            // holds the player.
            game.handleRejoin(player);
        } else if (plugin.playerManager().has(player.getUniqueId())) {
            // Orphan state without an active game: restore as soon as possible
            plugin.playerManager().restore(player);
        }
        // Stats load on every join, in or out of a game. The matching unload happens on quit.
        plugin.statsManager().loadAsync(player.getUniqueId(), player.getName());
        // Refresh which players this player can see
        plugin.visibilityManager().refresh(player);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        Game game = plugin.gameManager().gameOf(player.getUniqueId());
        if (game != null) {
            // The game processes the quit before the party is left and stats are unloaded.
            game.handleQuit(player);
        }
        // Leave the party on disconnect
        plugin.partyManager().leaveInternal(player.getUniqueId(), true);
        plugin.statsManager().unload(player.getUniqueId());
    }
}
