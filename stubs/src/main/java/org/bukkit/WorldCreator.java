// Stand-in for Bukkit's WorldCreator: names a world folder and asks the server to load it.
package org.bukkit;

public class WorldCreator {

    private final String name;

    public WorldCreator(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    /** Loads (or creates) the world through the server. */
    public World createWorld() {
        return Bukkit.createWorld(this);
    }
}
