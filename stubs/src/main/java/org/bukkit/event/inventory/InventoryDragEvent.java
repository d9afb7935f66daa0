// Stand-in for Bukkit's InventoryDragEvent: the cursor stack spread over raw slots; the host spreads
// it unless cancelled.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {

    private final ItemStack oldCursor;

    public InventoryDragEvent(InventoryView view, ItemStack oldCursor) {
        super(view);
        this.oldCursor = oldCursor;
    }

    public ItemStack getOldCursor() {
        return oldCursor;
    }
}
