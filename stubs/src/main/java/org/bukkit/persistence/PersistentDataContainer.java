// Stand-in for Bukkit's PersistentDataContainer: values by key, each with its data type; written to YAML as
// "namespace:key" -> "TYPE:value".
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {

    private record Value(PersistentDataType<?, ?> type, Object value) {}

    private final Map<NamespacedKey, Value> values = new LinkedHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // A null value is stored here, while Bukkit rejects it with IllegalArgumentException.
        values.put(key, new Value(type, value));
    }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Value v = values.get(key);
        return v != null && v.type() == type;
    }

    /** Null when absent or stored with another type. */
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        // Types match by identity here, while Bukkit compares the stored primitive type and throws
        // IllegalArgumentException on a mismatch instead of returning null.
        Value v = values.get(key);
        return v != null && v.type() == type ? type.getComplexType().cast(v.value()) : null;
    }

    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    /** Host side. */
    public PersistentDataContainer copy() {
        PersistentDataContainer copy = new PersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    /** Host side. */
    public Map<String, String> serialize() {
        Map<String, String> out = new LinkedHashMap<>();
        values.forEach((k, v) -> out.put(k.toString(), v.type().name() + ":" + v.value()));
        return out;
    }

    /** Host side: reads back what serialize() wrote. */
    public void read(Map<?, ?> saved) {
        saved.forEach((k, v) -> {
            String text = String.valueOf(v);
            int colon = text.indexOf(':');
            PersistentDataType<?, ?> type = PersistentDataType.named(text.substring(0, colon));
            values.put(NamespacedKey.fromString(String.valueOf(k)), new Value(type, type.parse(text.substring(colon + 1))));
        });
    }
}
