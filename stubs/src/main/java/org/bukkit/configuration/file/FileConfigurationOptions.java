// Stand-in for Bukkit's configuration options: the header written above a file's keys.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.List;

public class FileConfigurationOptions {

    private List<String> header = new ArrayList<>();

    public List<String> getHeader() {
        return header;
    }

    public FileConfigurationOptions setHeader(List<String> header) {
        this.header = header == null ? new ArrayList<>() : new ArrayList<>(header);
        return this;
    }
}
