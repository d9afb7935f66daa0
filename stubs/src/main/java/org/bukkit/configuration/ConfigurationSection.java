// Stand-in for Bukkit's ConfigurationSection (in memory): values by dotted path, in key order;
// nested sections; the root's defaults answer paths the section lacks.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String path;
    protected ConfigurationSection defaults;

    protected ConfigurationSection() {
        this.root = this;
        this.path = "";
    }

    private ConfigurationSection(ConfigurationSection root, String path) {
        this.root = root;
        this.path = path;
    }

    /** Sets the section that answers paths this configuration lacks. */
    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection s) {
                for (String k : s.getKeys(true)) keys.add(e.getKey() + "." + k);
            }
        }
        return keys;
    }

    public Object get(String path) {
        return get(path, null);
    }

    /**
     * Unlike Bukkit, where get(path, def) returns def as soon as the section lacks the path and
     * only get(path) falls back to the defaults, here the root's defaults are tried before def, so
     * a default answers even when the caller passes its own def.
     */
    public Object get(String path, Object def) {
        Object value = own(path);
        if (value != null) return value;
        if (root.defaults != null) {
            Object d = root.defaults.get(this.path.isEmpty() ? path : this.path + "." + path);
            if (d != null) return d;
        }
        return def;
    }

    private Object own(String path) {
        ConfigurationSection section = this;
        int dot;
        while ((dot = path.indexOf('.')) >= 0) {
            if (!(section.map.get(path.substring(0, dot)) instanceof ConfigurationSection next)) return null;
            section = next;
            path = path.substring(dot + 1);
        }
        return path.isEmpty() ? section : section.map.get(path);
    }

    public void set(String path, Object value) {
        ConfigurationSection section = this;
        int dot;
        while ((dot = path.indexOf('.')) >= 0) {
            String key = path.substring(0, dot);
            Object next = section.map.get(key);
            if (!(next instanceof ConfigurationSection)) {
                if (value == null) return;
                next = new ConfigurationSection(root, section.child(key));
                section.map.put(key, next);
            }
            section = (ConfigurationSection) next;
            path = path.substring(dot + 1);
        }
        if (value == null) {
            section.map.remove(path);
        } else if (value instanceof ConfigurationSection source) {
            ConfigurationSection copy = section.createSection(path);
            for (Map.Entry<String, Object> e : source.map.entrySet()) copy.set(e.getKey(), e.getValue());
        } else {
            section.map.put(path, value);
        }
    }

    private String child(String key) {
        return path.isEmpty() ? key : path + "." + key;
    }

    public ConfigurationSection createSection(String path) {
        int dot = path.lastIndexOf('.');
        ConfigurationSection parent = this;
        if (dot >= 0) {
            parent = getConfigurationSection(path.substring(0, dot));
            if (parent == null) parent = createSection(path.substring(0, dot));
            path = path.substring(dot + 1);
        }
        ConfigurationSection section = new ConfigurationSection(root, parent.child(path));
        parent.map.put(path, section);
        return section;
    }

    /** Builds a section from a map (nested maps become sections), as a YAML load does. */
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> m) section.createSection(key, m);
            else section.set(key, e.getValue());
        }
        return section;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    /**
     * getInt, getDouble and getBoolean with a def read through get(path), so the root's defaults
     * answer before def; in Bukkit these read through get(path, def), and a given def wins over
     * the defaults.
     */
    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public double getDouble(String path) {
        return getDouble(path, 0.0);
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    /** Strings, numbers, booleans and characters of the list, as text; empty when absent. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    out.add(String.valueOf(o));
                }
            }
        }
        return out;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) if (o instanceof Map<?, ?> m) out.add(m);
        }
        return out;
    }
}
