// Stand-in for Bukkit's PotionMeta: the custom effects a potion carries.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.potion.PotionEffect;

public class PotionMeta extends ItemMeta {

    private List<PotionEffect> effects = new ArrayList<>();

    /** An effect of a type already there is replaced only with overwrite. */
    public boolean addCustomEffect(PotionEffect effect, boolean overwrite) {
        for (int i = 0; i < effects.size(); i++) {
            if (effects.get(i).getType() == effect.getType()) {
                if (!overwrite) return false;
                // Overwriting returns true here even when the new effect has the old one's
                // amplifier, duration and ambient flag, while Bukkit returns false and keeps the
                // old effect then.
                effects.set(i, effect);
                return true;
            }
        }
        return effects.add(effect);
    }

    @Override
    public PotionMeta clone() {
        PotionMeta copy = (PotionMeta) super.clone();
        copy.effects = new ArrayList<>(effects);
        return copy;
    }

    /** Effects as "key duration amplifier ambient particles". */
    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = super.serialize();
        if (!effects.isEmpty()) {
            map.put("potion-effects", effects.stream().map(e -> e.getType().getKey() + " " + e.getDuration() + " "
                    + e.getAmplifier() + " " + e.isAmbient() + " " + e.hasParticles()).toList());
        }
        return map;
    }

    @Override
    public boolean read(Map<String, ?> map) {
        if (map.get("potion-effects") instanceof List<?> saved) {
            for (Object line : saved) {
                String[] p = String.valueOf(line).split(" ");
                effects.add(new PotionEffect(Registry.EFFECT.get(NamespacedKey.fromString(p[0])), Integer.parseInt(p[1]),
                        Integer.parseInt(p[2]), Boolean.parseBoolean(p[3]), Boolean.parseBoolean(p[4])));
            }
        }
        return super.read(map);
    }
}
