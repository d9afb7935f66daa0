// Stand-in for Bukkit's Color: an RGB colour with the named constants the plugin uses.
package org.bukkit;

public final class Color {
    /**
     * Unlike Bukkit's Color, this stub has no GREEN constant and no getters for the red, green and
     * blue parts, so a colour can't be read back.
     */
    public static final Color WHITE = fromRGB(255, 255, 255);
    public static final Color SILVER = fromRGB(192, 192, 192);
    public static final Color GRAY = fromRGB(128, 128, 128);
    public static final Color BLACK = fromRGB(0, 0, 0);
    public static final Color RED = fromRGB(255, 0, 0);
    public static final Color MAROON = fromRGB(128, 0, 0);
    public static final Color YELLOW = fromRGB(255, 255, 0);
    public static final Color OLIVE = fromRGB(128, 128, 0);
    public static final Color LIME = fromRGB(0, 255, 0);
    public static final Color AQUA = fromRGB(0, 255, 255);
    public static final Color TEAL = fromRGB(0, 128, 128);
    public static final Color BLUE = fromRGB(0, 0, 255);
    public static final Color NAVY = fromRGB(0, 0, 128);
    public static final Color FUCHSIA = fromRGB(255, 0, 255);
    public static final Color PURPLE = fromRGB(128, 0, 128);
    public static final Color ORANGE = fromRGB(255, 165, 0);

    private final int red;
    private final int green;
    private final int blue;

    private Color(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public static Color fromRGB(int red, int green, int blue) {
        if ((red | green | blue) < 0 || red > 255 || green > 255 || blue > 255) {
            throw new IllegalArgumentException("RGB out of range: " + red + "," + green + "," + blue);
        }
        return new Color(red, green, blue);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color c && c.red == red && c.green == green && c.blue == blue;
    }

    @Override
    public int hashCode() {
        return (red << 16) | (green << 8) | blue;
    }

    @Override
    public String toString() {
        return "rgb(" + red + "," + green + "," + blue + ")";
    }
}
