// Stand-in for Bukkit's InventoryClickEvent: a click on a raw slot of the open view; the host moves
// the items (cursor, slot, other inventory, hotbar) unless cancelled.
package org.bukkit.event.inventory;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends InventoryInteractEvent {

    private final ClickType click;
    private final int rawSlot;
    private final int hotbarButton;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, int hotbarButton) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
        this.hotbarButton = hotbarButton;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public boolean isRightClick() {
        return click.isRightClick();
    }

    public boolean isShiftClick() {
        return click.isShiftClick();
    }

    /** The number key pressed (0-8), or -1. */
    public int getHotbarButton() {
        return hotbarButton;
    }

    public ItemStack getCurrentItem() {
        return view.getItem(rawSlot);
    }

    public ItemStack getCursor() {
        return getWhoClicked().getItemOnCursor();
    }
}
