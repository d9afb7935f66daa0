// Stand-in for Bukkit's AttributeInstance: an entity's value of one attribute (its default; no modifiers in the stand-in).
package org.bukkit.attribute;

public class AttributeInstance {

    private final double value;

    public AttributeInstance(Attribute attribute) {
        this.value = attribute.defaultValue();
    }

    public double getValue() {
        return value;
    }
}
