// Stand-in for Bukkit's ItemStack: a material, an amount and an item meta; saved to YAML through serialize() and
// deserialize() (type, amount and the meta's name, lore, enchantments, persistent data...).
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable, ConfigurationSerializable {

    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** A copy of the meta (of the subclass the material needs); null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta != null ? meta.clone() : ItemMeta.of(type);
    }

    /**
     * Any meta is stored and true is returned here, unlike Bukkit, which returns false and keeps
     * no meta when the meta's kind does not suit the material.
     */
    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    /** Same material and meta, whatever the amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && Objects.equals(metaMap(), other.metaMap());
    }

    private Map<String, Object> metaMap() {
        return meta == null ? Map.of() : meta.serialize();
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack i && i.amount == amount && isSimilar(i);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, metaMap());
    }

    @Override
    public String toString() {
        return amount + "x " + type + (meta == null ? "" : " " + meta.serialize());
    }

    /**
     * Meta entries sit at the top level and the amount is always written here, while Bukkit nests
     * the meta under a "meta" key and leaves out an amount of one.
     */
    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        map.put("amount", amount);
        map.putAll(metaMap());
        return map;
    }

    public static ItemStack deserialize(Map<String, Object> map) {
        Material type = Material.valueOf(String.valueOf(map.get("type")));
        ItemStack item = new ItemStack(type, map.get("amount") instanceof Number n ? n.intValue() : 1);
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.read(map)) item.meta = meta;
        return item;
    }
}
