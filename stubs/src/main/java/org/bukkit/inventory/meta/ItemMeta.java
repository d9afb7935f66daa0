// Stand-in for Bukkit's ItemMeta (Paper style): display name and lore as Components, enchantments and persistent
// data. Items hand out copies; serialize()/read() carry it through YAML (names and lore as MiniMessage).
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta implements Cloneable {

    private Component displayName;
    private List<Component> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private PersistentDataContainer data = new PersistentDataContainer();

    protected ItemMeta() {
    }

    /** Host side: an empty meta of the kind the material carries. */
    public static ItemMeta of(Material type) {
        // Other materials get a plain ItemMeta here, where Bukkit has further kinds, such as book,
        // banner or leather armour meta.
        return switch (type) {
            case PLAYER_HEAD -> new SkullMeta();
            case POTION, SPLASH_POTION, LINGERING_POTION, TIPPED_ARROW -> new PotionMeta();
            case FIREWORK_ROCKET -> new FireworkMeta();
            default -> new ItemMeta();
        };
    }

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component name) {
        this.displayName = name;
    }

    public boolean hasDisplayName() {
        return displayName != null;
    }

    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    public void lore(List<? extends Component> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    /** No level caps are checked in the stand-in. */
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        return !Integer.valueOf(level).equals(enchants.put(enchantment, level));
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** Host side: the entries set, as plain YAML values (also what equal metas compare). */
    public Map<String, Object> serialize() {
        // Keys here are name, lore, enchants and data, with no meta-type entry, unlike Bukkit's
        // display-name, meta-type and PublicBukkitValues keys.
        Map<String, Object> map = new LinkedHashMap<>();
        MiniMessage mm = MiniMessage.miniMessage();
        if (displayName != null) map.put("name", mm.serialize(displayName));
        if (lore != null) map.put("lore", lore.stream().map(mm::serialize).toList());
        if (!enchants.isEmpty()) {
            Map<String, Integer> ench = new LinkedHashMap<>();
            enchants.forEach((e, level) -> ench.put(e.getKey().toString(), level));
            map.put("enchants", ench);
        }
        if (!data.isEmpty()) map.put("data", data.serialize());
        return map;
    }

    /** Host side: reads back what serialize() wrote; true when anything was there. */
    public boolean read(Map<String, ?> map) {
        MiniMessage mm = MiniMessage.miniMessage();
        if (map.get("name") != null) displayName = mm.deserialize(String.valueOf(map.get("name")));
        if (map.get("lore") instanceof List<?> lines) {
            lore = new ArrayList<>();
            for (Object line : lines) lore.add(mm.deserialize(String.valueOf(line)));
        }
        if (map.get("enchants") instanceof Map<?, ?> ench) {
            ench.forEach((k, v) -> enchants.put(Registry.ENCHANTMENT.get(NamespacedKey.fromString(String.valueOf(k))),
                    ((Number) v).intValue()));
        }
        if (map.get("data") instanceof Map<?, ?> saved) data.read(saved);
        return !serialize().isEmpty();
    }
}
