// Stand-in for Paper's AsyncChatEvent: a player's chat message and who will see it (every online
// player and the console); after the handlers the host sends "<name> message" to each viewer left,
// unless cancelled.
package io.papermc.paper.event.player;

import java.util.Set;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public class AsyncChatEvent extends PlayerEvent implements Cancellable {

    private final Set<Audience> viewers;
    private final Component message;
    private boolean cancelled;

    public AsyncChatEvent(Player player, Set<Audience> viewers, Component message) {
        super(player);
        this.viewers = viewers;
        this.message = message;
    }

    public Set<Audience> viewers() {
        return viewers;
    }

    public Component message() {
        return message;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
