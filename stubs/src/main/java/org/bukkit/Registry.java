// Stand-in for Bukkit's Registry: lookup of enchantments and potion effect types by their minecraft key.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.potion.PotionEffectType;

public final class Registry<T> {

    public static final Registry<Enchantment> ENCHANTMENT = new Registry<>(Enchantment.values(), Enchantment::getKey);
    public static final Registry<PotionEffectType> EFFECT = new Registry<>(PotionEffectType.values(), PotionEffectType::getKey);

    private final Map<NamespacedKey, T> byKey = new HashMap<>();

    private Registry(T[] values, Function<T, NamespacedKey> key) {
        for (T value : values) byKey.put(key.apply(value), value);
    }

    /** The entry with that key, or null. */
    public T get(NamespacedKey key) {
        return byKey.get(key);
    }
}
