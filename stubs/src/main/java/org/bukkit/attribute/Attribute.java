// Stand-in for Bukkit's Attribute: the attributes the plugin reads, with their default values.
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH(20.0);

    private final double defaultValue;

    Attribute(double defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** Host side. */
    public double defaultValue() {
        return defaultValue;
    }
}
