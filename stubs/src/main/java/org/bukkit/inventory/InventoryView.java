// Stand-in for Bukkit's InventoryView: a top inventory over the player's own, with the raw slot numbering clicks
// use (top slots first, then main 9-35, then hotbar 0-8; over the crafting grid: 5-8 armour, 45 off hand).
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;

public class InventoryView {

    private final HumanEntity player;
    private final Inventory top;

    public InventoryView(HumanEntity player, Inventory top) {
        this.player = player;
        this.top = top;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return player.getInventory();
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public Component title() {
        return top.title();
    }

    private boolean crafting() {
        return top.getHolder() == player;
    }

    /** The inventory a raw slot falls in (the top for the crafting grid and its result). */
    public Inventory getInventory(int rawSlot) {
        return rawSlot < top.getSize() ? top : getBottomInventory();
    }

    public ItemStack getItem(int rawSlot) {
        return getInventory(rawSlot).getItem(convertSlot(rawSlot));
    }

    /** The slot index inside getInventory(rawSlot). */
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) return rawSlot;
        if (crafting()) {
            if (rawSlot <= 8) return 39 - (rawSlot - 5);
            if (rawSlot == 45) return 40;
            return rawSlot <= 35 ? rawSlot : rawSlot - 36;
        }
        int index = rawSlot - top.getSize();
        return index < 27 ? index + 9 : index - 27;
    }
}
