// Stand-in for Bukkit's PlayerSwapHandItemsEvent: the items each hand will hold after the swap;
// the host applies them unless cancelled.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

public class PlayerSwapHandItemsEvent extends PlayerEvent implements Cancellable {

    private ItemStack mainHand;
    private ItemStack offHand;
    private boolean cancelled;

    public PlayerSwapHandItemsEvent(Player player, ItemStack mainHand, ItemStack offHand) {
        super(player);
        this.mainHand = mainHand;
        this.offHand = offHand;
    }

    public ItemStack getMainHandItem() {
        return mainHand;
    }

    public ItemStack getOffHandItem() {
        return offHand;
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
