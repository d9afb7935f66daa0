// Stand-in for Bukkit's YamlConfiguration over SnakeYAML: loads and saves real YAML, keeping the
// key order, the header (the first comment block, followed by a blank line) and the comments above
// top-level keys; ConfigurationSerializable values are written as maps with a "==" class key and
// read back through the class's static deserialize(Map).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

    private static final String TYPE_KEY = "==";

    private static Yaml yaml() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        dump.setWidth(Integer.MAX_VALUE);
        dump.setAllowUnicode(true);
        LoaderOptions load = new LoaderOptions();
        return new Yaml(new SafeConstructor(load), new Representer(dump), dump, load);
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.exists()) return config;
        try {
            config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (Exception ex) {
            standin.Out.line("[SEVERE] Cannot load " + file + ": " + ex.getMessage());
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            StringBuilder text = new StringBuilder();
            char[] buf = new char[4096];
            for (int n; (n = reader.read(buf)) > 0; ) text.append(buf, 0, n);
            config.loadFromString(text.toString());
        } catch (Exception ex) {
            standin.Out.line("[SEVERE] Cannot load configuration from stream: " + ex.getMessage());
        }
        return config;
    }

    private void loadFromString(String text) {
        map.clear();
        comments.clear();
        Object data = yaml().load(text);
        if (data instanceof Map<?, ?> m) {
            for (Map.Entry<?, ?> e : m.entrySet()) {
                Object value = revive(e.getValue());
                String key = String.valueOf(e.getKey());
                if (value instanceof Map<?, ?> sub) createSection(key, sub);
                else set(key, value);
            }
        } else if (data != null) {
            throw new IllegalArgumentException("Top level is not a map.");
        }
        readComments(text);
    }

    /** Header (first comment block followed by a blank line) and comments above top-level keys. */
    private void readComments(String text) {
        // Only comments above top-level keys are kept here; comments above nested keys and inline
        // comments are dropped, while Bukkit's YamlConfiguration also keeps those when it parses
        // comments.
        List<String> pending = new ArrayList<>();
        boolean seenKey = false;
        for (String line : text.split("\r?\n", -1)) {
            if (line.startsWith("#")) {
                pending.add(line.startsWith("# ") ? line.substring(2) : line.substring(1));
            } else if (line.isBlank()) {
                if (!seenKey && !pending.isEmpty() && options().getHeader().isEmpty()) {
                    options().setHeader(pending);
                    pending = new ArrayList<>();
                }
            } else if (!Character.isWhitespace(line.charAt(0)) && line.charAt(0) != '-' && !line.startsWith("---")) {
                seenKey = true;
                String key = keyOf(line);
                if (!pending.isEmpty() && key != null) setComments(key, pending);
                pending = new ArrayList<>();
            } else {
                pending = new ArrayList<>();
            }
        }
    }

    private static String keyOf(String line) {
        char q = line.charAt(0);
        if (q == '\'' || q == '"') {
            int end = line.indexOf(q, 1);
            return end > 0 ? line.substring(1, end) : null;
        }
        int colon = line.indexOf(':');
        return colon > 0 ? line.substring(0, colon).trim() : null;
    }

    /** Maps with a "==" key become the objects they describe (inner ones first). */
    private static Object revive(Object value) {
        // Only a fully qualified class name with a static deserialize(Map) is accepted, and any
        // failure aborts the whole load; Bukkit's ConfigurationSerialization also resolves
        // registered aliases and tries valueOf(Map) or a Map constructor.
        if (value instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) out.put(String.valueOf(e.getKey()), revive(e.getValue()));
            if (out.get(TYPE_KEY) instanceof String type) {
                try {
                    Class<?> c = Class.forName(type, true, YamlConfiguration.class.getClassLoader());
                    return c.getMethod("deserialize", Map.class).invoke(null, out);
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalArgumentException("Cannot deserialize " + type + ": " + ex, ex);
                }
            }
            return out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object o : list) out.add(revive(o));
            return out;
        }
        return value;
    }

    /** Sections and serializable objects as plain maps, for the YAML dumper. */
    private static Object plain(Object value) {
        if (value instanceof ConfigurationSection s) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (String k : s.getKeys(false)) out.put(k, plain(s.get(k)));
            return out;
        }
        if (value instanceof ConfigurationSerializable cs) {
            Map<String, Object> out = new LinkedHashMap<>();
            // The class name is always written here, where Bukkit writes the class's registered
            // alias when it has one.
            out.put(TYPE_KEY, cs.getClass().getName());
            for (Map.Entry<String, Object> e : cs.serialize().entrySet()) out.put(e.getKey(), plain(e.getValue()));
            return out;
        }
        if (value instanceof Map<?, ?> m) {
            Map<Object, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) out.put(e.getKey(), plain(e.getValue()));
            return out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object o : list) out.add(plain(o));
            return out;
        }
        return value;
    }

    @Override
    public String saveToString() {
        StringBuilder out = new StringBuilder();
        for (String h : options().getHeader()) out.append(h.isEmpty() ? "#" : "# " + h).append('\n');
        if (!options().getHeader().isEmpty()) out.append('\n');
        Map<?, ?> data = (Map<?, ?>) plain(this);
        if (data.isEmpty()) return out.toString();
        List<String> keys = new ArrayList<>(getKeys(false));
        int next = 0;
        for (String line : yaml().dump(data).split("\n")) {
            if (!line.isEmpty() && !Character.isWhitespace(line.charAt(0)) && line.charAt(0) != '-' && next < keys.size()) {
                for (String c : getComments(keys.get(next++))) out.append(c.isEmpty() ? "#" : "# " + c).append('\n');
            }
            out.append(line).append('\n');
        }
        return out.toString();
    }
}
