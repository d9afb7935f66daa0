// Stand-in for Bukkit's FileConfiguration: a configuration root that is loaded from and saved to
// text, with a header and comments above its top-level keys.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {

    private final FileConfigurationOptions options = new FileConfigurationOptions();
    /** Comment lines above each top-level key. */
    protected final Map<String, List<String>> comments = new HashMap<>();

    public FileConfigurationOptions options() {
        return options;
    }

    public List<String> getComments(String path) {
        return comments.getOrDefault(path, new ArrayList<>());
    }

    public void setComments(String path, List<String> lines) {
        if (lines == null) comments.remove(path);
        else comments.put(path, new ArrayList<>(lines));
    }

    public abstract String saveToString();

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
