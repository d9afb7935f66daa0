// Stand-in for Bukkit's Projectile: an entity that knows who shot it.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile {

    ProjectileSource getShooter();
}
