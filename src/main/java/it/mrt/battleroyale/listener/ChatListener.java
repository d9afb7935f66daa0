package it.mrt.battleroyale.listener;

import io.papermc.paper.event.player.AsyncChatEvent;

import it.mrt.battleroyale.BattleRoyalePlugin;
import it.mrt.battleroyale.game.Game;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** Per-game chat: removes other-game / lobby players from the recipient list. */
public class ChatListener implements Listener {

    private final BattleRoyalePlugin plugin;

    public ChatListener(BattleRoyalePlugin plugin) { this.plugin = plugin; }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        // With per-game chat off, the recipient list is left untouched. The setting defaults to
        // true when absent.
        if (!plugin.configManager().config().getBoolean("chat.per-game", true)) return;
        // Viewers are compared by Game reference, so only players mapped to the same Game instance
        // stay. Non-player audiences such as the console are never removed.
        Game channel = plugin.gameManager().gameOf(event.getPlayer().getUniqueId());
        // channel == null -> only players that are also outside any game keep receiving
        event.viewers().removeIf(a -> a instanceof Player p
                && plugin.gameManager().gameOf(p.getUniqueId()) != channel);
    }
}
