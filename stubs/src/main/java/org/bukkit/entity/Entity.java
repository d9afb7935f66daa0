// Stand-in for Bukkit's Entity (API + in-memory server side): id, location, velocity, glow, fire, fall distance,
// invulnerability and pose. A glow change is reported to the host, which sends it to the players who see it.
package org.bukkit.entity;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

public class Entity {

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int entityId = NEXT_ID.getAndIncrement();
    private final EntityType type;
    private final UUID uuid;
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private boolean glowing;
    private boolean invulnerable;
    private float fallDistance;
    private int fireTicks;
    private Pose pose = Pose.STANDING;

    public Entity(EntityType type, UUID uuid, Location location) {
        this.type = type;
        this.uuid = uuid;
        this.location = location == null ? null : location.clone();
    }

    public int getEntityId() {
        return entityId;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public EntityType getType() {
        return type;
    }

    public String getName() {
        return type.name().charAt(0) + type.name().substring(1).toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    public Location getLocation() {
        return location == null ? null : location.clone();
    }

    public World getWorld() {
        return location == null ? null : location.getWorld();
    }

    public boolean teleport(Location to) {
        location = to.clone();
        return true;
    }

    public Vector getVelocity() {
        return velocity;
    }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity;
    }

    /** On the ground when the block under the feet is solid. */
    public boolean isOnGround() {
        return location != null && location.getWorld() != null && location.getWorld()
                .typeAt(location.getBlockX(), location.getBlockY() - 1, location.getBlockZ()).isSolid();
    }

    public boolean isGlowing() {
        return glowing;
    }

    public void setGlowing(boolean glowing) {
        if (this.glowing == glowing) return;
        this.glowing = glowing;
        standin.Host.get().glowChanged(this);
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public float getFallDistance() {
        return fallDistance;
    }

    public void setFallDistance(float fallDistance) {
        this.fallDistance = fallDistance;
    }

    public int getFireTicks() {
        return fireTicks;
    }

    public void setFireTicks(int fireTicks) {
        this.fireTicks = fireTicks;
    }

    public Pose getPose() {
        return pose;
    }

    /** fixPose keeps the pose until changed again; the stand-in never changes poses by itself. */
    public void setPose(Pose pose, boolean fixPose) {
        this.pose = pose;
    }
}
