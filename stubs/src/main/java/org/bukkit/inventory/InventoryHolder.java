// Stand-in for Bukkit's InventoryHolder: whatever owns an inventory (a menu, a chest, a player).
package org.bukkit.inventory;

public interface InventoryHolder {

    Inventory getInventory();
}
