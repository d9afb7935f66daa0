// Stand-in for Bukkit's Firework: a rocket entity carrying its firework meta.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Keeps a copied meta; unlike Bukkit's Firework, not a Projectile.
 */
public class Firework extends Entity {

    private FireworkMeta meta = (FireworkMeta) ItemMeta.of(Material.FIREWORK_ROCKET);

    public Firework(Location location) {
        super(EntityType.FIREWORK_ROCKET, UUID.randomUUID(), location);
    }

    public FireworkMeta getFireworkMeta() {
        return (FireworkMeta) meta.clone();
    }

    public void setFireworkMeta(FireworkMeta meta) {
        this.meta = (FireworkMeta) meta.clone();
    }
}
