// Stand-in for Bukkit's FireworkMeta: the effects and flight power of a rocket.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.FireworkEffect;

public class FireworkMeta extends ItemMeta {

    private List<FireworkEffect> effects = new ArrayList<>();
    private int power;

    public void addEffect(FireworkEffect effect) {
        effects.add(effect);
    }

    public void setPower(int power) {
        this.power = power;
    }

    @Override
    public FireworkMeta clone() {
        FireworkMeta copy = (FireworkMeta) super.clone();
        copy.effects = new ArrayList<>(effects);
        return copy;
    }

    /** The power is read back from YAML; the effects are written for show only. */
    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = super.serialize();
        if (power != 0) map.put("power", power);
        if (!effects.isEmpty()) map.put("firework-effects", effects.stream().map(String::valueOf).toList());
        return map;
    }

    @Override
    public boolean read(Map<String, ?> map) {
        if (map.get("power") instanceof Number n) power = n.intValue();
        return super.read(map);
    }

    @Override
    public String toString() {
        return "power " + power + " effects " + effects;
    }
}
