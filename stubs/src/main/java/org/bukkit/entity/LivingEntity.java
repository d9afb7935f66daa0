// Stand-in for Bukkit's LivingEntity (API + in-memory server side): health, absorption, attributes, potion effects,
// gliding, collision and the last player who hit it, forgotten 100 ticks after that hit. damage() goes through the
// host's damage rules.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public class LivingEntity extends Entity implements ProjectileSource {

    private double health = 20;
    private double absorption;
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private boolean gliding;
    private boolean collidable = true;
    private Player killer;
    private int killerTicks;

    public LivingEntity(EntityType type, UUID uuid, Location location) {
        super(type, uuid, location);
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        double max = getAttribute(Attribute.MAX_HEALTH).getValue();
        if (health < 0 || health > max) throw new IllegalArgumentException("Health must be between 0 and " + max);
        this.health = health;
    }

    public double getAbsorptionAmount() {
        return absorption;
    }

    public void setAbsorptionAmount(double amount) {
        this.absorption = amount;
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    /** Replaces any effect of the same type. */
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    public boolean isGliding() {
        return gliding;
    }

    public void setGliding(boolean gliding) {
        this.gliding = gliding;
    }

    public boolean isCollidable() {
        return collidable;
    }

    public void setCollidable(boolean collidable) {
        this.collidable = collidable;
    }

    public Player getKiller() {
        return killer;
    }

    /** Host side: the player credited with the kill, for the next 100 ticks. */
    public void setKiller(Player killer) {
        this.killer = killer;
        killerTicks = 100;
    }

    /** Shoots from the eyes along the line of sight; the stand-in shoots arrows only. */
    public <T extends Projectile> T launchProjectile(Class<? extends T> projectile) {
        if (projectile != Arrow.class) throw new UnsupportedOperationException("stand-in launches only arrows");
        Location eye = getLocation().add(0, 1.62, 0);
        @SuppressWarnings("unchecked")
        T arrow = (T) new Arrow(eye, this);
        return arrow;
    }

    /** Damage from no entity (cause CUSTOM), through the host's damage events. */
    public void damage(double amount) {
        standin.Host.get().damage(this, null, DamageCause.CUSTOM, amount);
    }

    public void damage(double amount, Entity source) {
        standin.Host.get().damage(this, source, DamageCause.ENTITY_ATTACK, amount);
    }

    /** Host side, once per server tick: effects count down and expire, fire burns out, the killer is forgotten. */
    public void tick() {
        effects.replaceAll((type, e) -> e.getDuration() == Integer.MAX_VALUE ? e : e.withDuration(e.getDuration() - 1));
        effects.values().removeIf(e -> e.getDuration() <= 0);
        if (getFireTicks() > 0) setFireTicks(getFireTicks() - 1);
        if (killer != null && --killerTicks <= 0) killer = null;
    }
}
