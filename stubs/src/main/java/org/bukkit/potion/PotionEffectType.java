// Stand-in for Bukkit's PotionEffectType: the vanilla effects, each with its minecraft key.
package org.bukkit.potion;

import java.util.Locale;

import org.bukkit.NamespacedKey;

/**
 * An enum here; Bukkit's PotionEffectType is a class, not an enum.
 */
public enum PotionEffectType {
    SPEED, SLOWNESS, HASTE, MINING_FATIGUE, STRENGTH, INSTANT_HEALTH, INSTANT_DAMAGE, JUMP_BOOST, NAUSEA,
    REGENERATION, RESISTANCE, FIRE_RESISTANCE, WATER_BREATHING, INVISIBILITY, BLINDNESS, NIGHT_VISION, HUNGER,
    WEAKNESS, POISON, WITHER, HEALTH_BOOST, ABSORPTION, SATURATION, GLOWING, LEVITATION, LUCK, UNLUCK,
    SLOW_FALLING, DARKNESS;

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
