// Stand-in for Bukkit's PlayerInventory: slots 0-35 main (0-8 hotbar), 36-39 armour boots..helmet, 40 off hand,
// and the held hotbar slot.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;

public class PlayerInventory extends Inventory {

    private int heldSlot;

    public PlayerInventory(HumanEntity owner) {
        super(owner, 41, Component.text("Inventory"));
    }

    @Override
    protected int storageSize() {
        return 36;
    }

    public int getHeldItemSlot() {
        return heldSlot;
    }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        heldSlot = slot;
    }

    /** An AIR stack when the hand is empty. */
    public ItemStack getItemInMainHand() {
        return orAir(getItem(heldSlot));
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(heldSlot, item);
    }

    public ItemStack getItemInOffHand() {
        return orAir(getItem(40));
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(40, item);
    }

    public ItemStack getBoots() {
        return getItem(36);
    }

    public void setBoots(ItemStack item) {
        setItem(36, item);
    }

    public ItemStack getLeggings() {
        return getItem(37);
    }

    public void setLeggings(ItemStack item) {
        setItem(37, item);
    }

    public ItemStack getChestplate() {
        return getItem(38);
    }

    public void setChestplate(ItemStack item) {
        setItem(38, item);
    }

    public ItemStack getHelmet() {
        return getItem(39);
    }

    public void setHelmet(ItemStack item) {
        setItem(39, item);
    }

    /** Null empties every armour slot. */
    public void setArmorContents(ItemStack[] items) {
        // Items past the fourth are ignored here, while CraftBukkit throws
        // IllegalArgumentException for an array longer than four.
        for (int i = 0; i < 4; i++) setItem(36 + i, items == null || i >= items.length ? null : items[i]);
    }

    private static ItemStack orAir(ItemStack item) {
        return item != null ? item : new ItemStack(Material.AIR, 0);
    }
}
