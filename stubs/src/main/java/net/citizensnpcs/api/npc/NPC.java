// Stand-in for Citizens' NPC: an id, a name, where it stands, and its traits.
package net.citizensnpcs.api.npc;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Location;

public class NPC {

    private final NPCRegistry registry;
    private final int id;
    private final String name;
    private Location location;
    private final Map<Class<?>, Object> traits = new LinkedHashMap<>();

    NPC(NPCRegistry registry, int id, String name, Location location) {
        this.registry = registry;
        this.id = id;
        this.name = name;
        this.location = location == null ? null : location.clone();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSpawned() {
        return location != null;
    }

    public Location getStoredLocation() {
        return location == null ? null : location.clone();
    }

    /** The trait of that class, made with its no-argument constructor on first use. */
    public <T> T getOrAddTrait(Class<T> trait) {
        return trait.cast(traits.computeIfAbsent(trait, c -> {
            try {
                return c.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException ex) {
                throw new IllegalArgumentException(ex);
            }
        }));
    }

    /** Host side: the traits added, for look. */
    public Iterable<Object> traits() {
        return traits.values();
    }

    /** Despawns it and removes it from the registry. */
    public void destroy() {
        location = null;
        registry.remove(this);
    }
}
