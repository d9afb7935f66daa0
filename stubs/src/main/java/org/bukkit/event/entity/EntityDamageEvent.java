// Stand-in for Bukkit's EntityDamageEvent: damage about to be dealt; unless cancelled the host takes
// it off absorption, then the final damage off health (no armour: final damage = damage less what
// absorption takes).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityDamageEvent extends Event implements Cancellable {

    public enum DamageCause {
        ENTITY_ATTACK, PROJECTILE, FALL, FLY_INTO_WALL, VOID, FIRE, LAVA, DROWNING, CUSTOM
    }

    private final Entity entity;
    private final DamageCause cause;
    private final double damage;
    private boolean cancelled;

    public EntityDamageEvent(Entity entity, DamageCause cause, double damage) {
        this.entity = entity;
        this.cause = cause;
        this.damage = damage;
    }

    public Entity getEntity() {
        return entity;
    }

    public DamageCause getCause() {
        return cause;
    }

    public double getFinalDamage() {
        return entity instanceof LivingEntity living ? damage - Math.min(living.getAbsorptionAmount(), damage) : damage;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
