// Stand-in for Bukkit's PlayerInteractEvent: a left or right click with the held item, in the air
// or on a block; an uncancelled right click on a container opens it.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {

    private final Action action;
    private final ItemStack item;
    private final Block clicked;
    private boolean cancelled;

    public PlayerInteractEvent(Player player, Action action, ItemStack item, Block clicked) {
        super(player);
        this.action = action;
        this.item = item;
        this.clicked = clicked;
    }

    public Action getAction() {
        return action;
    }

    /** The held item, null for an empty hand. */
    public ItemStack getItem() {
        return item;
    }

    public Block getClickedBlock() {
        return clicked;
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
