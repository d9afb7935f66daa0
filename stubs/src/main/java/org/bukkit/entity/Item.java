// Stand-in for Bukkit's Item: a dropped item stack lying in a world until removed.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {

    private final ItemStack stack;

    public Item(Location location, ItemStack stack) {
        super(EntityType.ITEM, UUID.randomUUID(), location);
        this.stack = stack;
    }

    public ItemStack getItemStack() {
        return stack;
    }

    public void remove() {
        getWorld().removeItem(this);
    }
}
