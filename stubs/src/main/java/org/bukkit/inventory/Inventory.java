// Stand-in for Bukkit's Inventory (API + in-memory server side): numbered slots holding item stacks, a holder and
// a title. setItem stores a copy; getItem returns the stack kept in the slot (null when empty).
package org.bukkit.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

public class Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final Component title;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public int getSize() {
        return slots.length;
    }

    /** Host side: the title shown when it is opened. */
    public Component title() {
        return title;
    }

    public ItemStack getItem(int index) {
        return slots[index];
    }

    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    public ItemStack[] getContents() {
        return slots.clone();
    }

    public void setContents(ItemStack[] items) {
        for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null);
    }

    public void clear() {
        for (int i = 0; i < slots.length; i++) slots[i] = null;
    }

    /** Slots addItem may fill, from the first. */
    protected int storageSize() {
        return slots.length;
    }

    /** Tops up similar stacks first, then fills empty slots; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            int amount = item.getAmount();
            int max = item.getMaxStackSize();
            for (int s = 0; s < storageSize() && amount > 0; s++) {
                if (slots[s] != null && slots[s].isSimilar(item) && slots[s].getAmount() < max) {
                    int moved = Math.min(amount, max - slots[s].getAmount());
                    slots[s].setAmount(slots[s].getAmount() + moved);
                    amount -= moved;
                }
            }
            for (int s = 0; s < storageSize() && amount > 0; s++) {
                if (slots[s] == null) {
                    int moved = Math.min(amount, max);
                    slots[s] = item.clone();
                    slots[s].setAmount(moved);
                    amount -= moved;
                }
            }
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }
}
