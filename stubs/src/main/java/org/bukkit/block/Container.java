// Stand-in for Bukkit's Container (chest, barrel): its inventory is kept by the world per position.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class Container extends BlockState implements InventoryHolder {

    public Container(Block block) {
        super(block);
    }

    @Override
    public Inventory getInventory() {
        Block b = getBlock();
        return b.getWorld().containerAt(b.getX(), b.getY(), b.getZ(), this);
    }
}
