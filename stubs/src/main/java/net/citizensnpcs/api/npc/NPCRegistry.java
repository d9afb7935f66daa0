// Stand-in for Citizens' NPCRegistry: the NPCs in memory, by id (from 0).
package net.citizensnpcs.api.npc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;

public class NPCRegistry {

    private final Map<Integer, NPC> npcs = new LinkedHashMap<>();
    private int nextId;

    /** A new NPC, spawned at the location. */
    public NPC createNPC(EntityType type, String name, Location location) {
        NPC npc = new NPC(this, nextId++, name, location);
        npcs.put(npc.getId(), npc);
        return npc;
    }

    public NPC getById(int id) {
        return npcs.get(id);
    }

    /** Host side: every NPC, for look and clicks. */
    public List<NPC> all() {
        return new ArrayList<>(npcs.values());
    }

    void remove(NPC npc) {
        npcs.remove(npc.getId());
    }
}
