// Stand-in for Bukkit's FireworkEffect: type, colours, fade colours and flicker, built with builder().
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

public final class FireworkEffect {

    public enum Type { BALL, BALL_LARGE, STAR, BURST, CREEPER }

    private final Type type;
    private final List<Color> colors;
    private final List<Color> fades;
    private final boolean flicker;

    private FireworkEffect(Type type, List<Color> colors, List<Color> fades, boolean flicker) {
        this.type = type;
        this.colors = colors;
        this.fades = fades;
        this.flicker = flicker;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return type + " colors=" + colors + " fade=" + fades + (flicker ? " flicker" : "");
    }

    /**
     * Unlike Bukkit's builder, this one has no trail option, and the built effect has no getters,
     * so only toString shows its fields.
     */
    public static final class Builder {
        private Type type = Type.BALL;
        private final List<Color> colors = new ArrayList<>();
        private final List<Color> fades = new ArrayList<>();
        private boolean flicker;

        public Builder with(Type type) {
            this.type = type;
            return this;
        }

        public Builder withColor(Color color) {
            colors.add(color);
            return this;
        }

        public Builder withFade(Color color) {
            fades.add(color);
            return this;
        }

        public Builder flicker(boolean flicker) {
            this.flicker = flicker;
            return this;
        }

        public FireworkEffect build() {
            if (colors.isEmpty()) throw new IllegalStateException("a firework effect needs a colour");
            return new FireworkEffect(type, List.copyOf(colors), List.copyOf(fades), flicker);
        }
    }
}
