// Stand-in for Bukkit's Particle: the particles the plugin spawns, and the dust colour option.
package org.bukkit;

public enum Particle {
    CLOUD, CRIT, DUST, END_ROD, FLAME, HAPPY_VILLAGER, HEART, SOUL_FIRE_FLAME, TOTEM_OF_UNDYING;

    /** Colour and size of a DUST particle. */
    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }

        @Override
        public String toString() {
            return "dust " + color + " x" + size;
        }
    }
}
