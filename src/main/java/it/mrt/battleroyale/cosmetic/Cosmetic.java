package it.mrt.battleroyale.cosmetic;

import org.bukkit.Material;
import org.bukkit.Particle;

/**
 * A single cosmetic: a particle effect in a category, with a price. {@code particle} is
 * {@code null} for the lightning effect, which is flagged by {@code lightning}.
 */
public record Cosmetic(String key, CosmeticType type, String name, Material icon, int price,
                       Particle particle, boolean lightning) {

    public static Cosmetic particle(String key, CosmeticType type, String name, Material icon, int price, Particle particle) {
        return new Cosmetic(key, type, name, icon, price, particle, false);
    }

    /**
     * Lightning cosmetics carry no particle; playback must check lightning() before particle(),
     * and particle-only effects skip them.
     */
    public static Cosmetic lightning(String key, CosmeticType type, String name, Material icon, int price) {
        return new Cosmetic(key, type, name, icon, price, null, true);
    }
}
