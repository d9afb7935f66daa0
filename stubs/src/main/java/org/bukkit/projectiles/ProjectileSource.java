// Stand-in for Bukkit's ProjectileSource: whatever can shoot a projectile (living entities).
package org.bukkit.projectiles;

public interface ProjectileSource {
}
