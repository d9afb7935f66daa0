// Stand-in for Bukkit's PotionEffect: type, duration in ticks, amplifier, ambient and particles flags.
package org.bukkit.potion;

public final class PotionEffect {

    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean particles;

    /**
     * Here the short form makes the effect ambient with particles; Bukkit's three-argument
     * constructor makes it not ambient, with particles.
     */
    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this(type, duration, amplifier, true, true);
    }

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
    }

    public PotionEffectType getType() {
        return type;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public boolean isAmbient() {
        return ambient;
    }

    public boolean hasParticles() {
        return particles;
    }

    public PotionEffect withDuration(int duration) {
        return new PotionEffect(type, duration, amplifier, ambient, particles);
    }

    @Override
    public String toString() {
        return type + " " + (amplifier + 1) + " (" + (duration == Integer.MAX_VALUE ? "infinite" : duration + " ticks") + ")";
    }
}
