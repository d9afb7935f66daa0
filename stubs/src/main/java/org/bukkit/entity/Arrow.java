// Stand-in for Bukkit's Arrow: a projectile with its shooter (the host makes one for a shot).
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.projectiles.ProjectileSource;

public class Arrow extends Entity implements Projectile {

    private final ProjectileSource shooter;

    public Arrow(Location location, ProjectileSource shooter) {
        super(EntityType.ARROW, UUID.randomUUID(), location);
        this.shooter = shooter;
    }

    @Override
    public ProjectileSource getShooter() {
        return shooter;
    }
}
