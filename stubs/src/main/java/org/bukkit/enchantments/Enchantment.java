// Stand-in for Bukkit's Enchantment: the vanilla enchantments, each with its minecraft key.
package org.bukkit.enchantments;

import java.util.Locale;

import org.bukkit.NamespacedKey;

/**
 * An enum keyed by lowercased constant name; Bukkit's Enchantment is not an enum.
 */
public enum Enchantment {
    PROTECTION, FIRE_PROTECTION, FEATHER_FALLING, BLAST_PROTECTION, PROJECTILE_PROTECTION, THORNS, RESPIRATION,
    AQUA_AFFINITY, DEPTH_STRIDER, FROST_WALKER, SOUL_SPEED, SWIFT_SNEAK, SHARPNESS, SMITE, BANE_OF_ARTHROPODS,
    KNOCKBACK, FIRE_ASPECT, LOOTING, SWEEPING_EDGE, EFFICIENCY, SILK_TOUCH, UNBREAKING, FORTUNE, POWER, PUNCH,
    FLAME, INFINITY, LUCK_OF_THE_SEA, LURE, LOYALTY, IMPALING, RIPTIDE, CHANNELING, MULTISHOT, QUICK_CHARGE,
    PIERCING, DENSITY, BREACH, WIND_BURST, MENDING, BINDING_CURSE, VANISHING_CURSE;

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
