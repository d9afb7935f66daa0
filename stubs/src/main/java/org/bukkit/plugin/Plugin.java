// Stand-in for Bukkit's Plugin: what the host and the API know of a loaded plugin.
package org.bukkit.plugin;

public interface Plugin {

    String getName();

    boolean isEnabled();
}
