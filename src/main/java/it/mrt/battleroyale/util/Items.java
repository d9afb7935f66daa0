package it.mrt.battleroyale.util;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * The plugin's special items, recognised by a key in their persistent data rather than by name
 * or material: the locked deploy elytra, the lobby compass and the hub items, whose key holds the
 * action string. Null and empty items never match.
 */
public final class Items {

    private Items() {}

    /** An elytra marked as locked; DeployListener keeps it from being moved or dropped. */
    public static ItemStack lockedElytra(NamespacedKey key) {
        return mark(new ItemStack(Material.ELYTRA), key, PersistentDataType.BYTE, (byte) 1);
    }

    public static boolean isLocked(ItemStack item, NamespacedKey key) {
        PersistentDataContainer data = data(item);
        return data != null && data.has(key, PersistentDataType.BYTE);
    }

    public static ItemStack lobbyCompass(NamespacedKey key, String name, List<String> lore) {
        ItemStack compass = new ItemBuilder(Material.COMPASS).name(name).lore(lore.toArray(new String[0])).build();
        return mark(compass, key, PersistentDataType.BYTE, (byte) 1);
    }

    public static boolean isLobbyCompass(ItemStack item, NamespacedKey key) {
        PersistentDataContainer data = data(item);
        return data != null && data.has(key, PersistentDataType.BYTE);
    }

    /** A hub item whose key holds {@code action} (e.g. "leave", "shop"); name and lore are MiniMessage. */
    public static ItemStack hubItem(NamespacedKey key, String action, Material material, String name, String lore) {
        ItemStack item = new ItemBuilder(material).name(name).lore(lore).build();
        return mark(item, key, PersistentDataType.STRING, action);
    }

    /** The hub action stored on the item, or null when it is not a hub item. */
    public static String hubAction(ItemStack item, NamespacedKey key) {
        PersistentDataContainer data = data(item);
        return data == null ? null : data.get(key, PersistentDataType.STRING);
    }

    private static <P, C> ItemStack mark(ItemStack item, NamespacedKey key, PersistentDataType<P, C> type, C value) {
        ItemMeta meta = item.getItemMeta();
        meta.getPersistentDataContainer().set(key, type, value);
        item.setItemMeta(meta);
        return item;
    }

    /** The item's persistent data, or null for null and empty items (which have no meta). */
    private static PersistentDataContainer data(ItemStack item) {
        ItemMeta meta = item == null ? null : item.getItemMeta();
        return meta == null ? null : meta.getPersistentDataContainer();
    }
}
