// Stand-in for Bukkit's HumanEntity: a named living entity with a player inventory, a game mode and an open
// inventory view (none open means its own inventory with the crafting grid on top).
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class HumanEntity extends LivingEntity implements InventoryHolder {

    private final String name;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Inventory crafting = new Inventory(this, 5, Component.text("Crafting"));
    private GameMode gameMode = GameMode.SURVIVAL;
    private InventoryView open;
    private ItemStack cursor;

    public HumanEntity(EntityType type, String name, UUID uuid, Location location) {
        super(type, uuid, location);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public InventoryView openInventory(Inventory top) {
        open = new InventoryView(this, top);
        return open;
    }

    public void closeInventory() {
        open = null;
    }

    public InventoryView getOpenInventory() {
        return open != null ? open : new InventoryView(this, crafting);
    }

    /** The stack held on the mouse cursor in an open inventory (an AIR stack when none). */
    public ItemStack getItemOnCursor() {
        return cursor != null ? cursor : new ItemStack(org.bukkit.Material.AIR, 0);
    }

    public void setItemOnCursor(ItemStack item) {
        cursor = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item;
    }

    /** Host side: the inventory view opened on top of its own, or null. */
    public InventoryView openView() {
        return open;
    }
}
