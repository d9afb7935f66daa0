// Stand-in for Citizens' NPCRegistry: the NPCs in memory, by id (from 0). The host saves them (id,
// name, location, hologram lines) when the server stops and creates them again when it starts.
package net.citizensnpcs.api.npc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.citizensnpcs.trait.HologramTrait;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;

public class NPCRegistry {

    private final Map<Integer, NPC> npcs = new LinkedHashMap<>();
    /** Saved NPCs whose world was not loaded at start: kept as read, and saved again. */
    private final Map<String, ConfigurationSection> unloaded = new LinkedHashMap<>();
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

    /** Host side, at stop: every NPC to the file. */
    public void save(File file) throws IOException {
        YamlConfiguration yml = new YamlConfiguration();
        unloaded.forEach(yml::set);
        for (NPC npc : npcs.values()) {
            String key = String.valueOf(npc.getId());
            yml.set(key + ".name", npc.getName());
            npc.getStoredLocation().serialize().forEach((k, v) -> yml.set(key + "." + k, v));
            for (Object trait : npc.traits()) {
                if (trait instanceof HologramTrait hologram) yml.set(key + ".hologram", hologram.getLines());
            }
        }
        yml.save(file);
    }

    /** Host side, at start: the saved NPCs again, with their ids, spawned where they stood. */
    public void load(File file) {
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        for (String key : yml.getKeys(false)) {
            ConfigurationSection c = yml.getConfigurationSection(key);
            int id = Integer.parseInt(key);
            nextId = Math.max(nextId, id + 1);
            World world = Bukkit.getWorld(c.getString("world"));
            if (world == null) {
                unloaded.put(key, c);
                continue;
            }
            NPC npc = new NPC(this, id, c.getString("name"), new Location(world, c.getDouble("x"), c.getDouble("y"),
                    c.getDouble("z"), (float) c.getDouble("yaw"), (float) c.getDouble("pitch")));
            npcs.put(id, npc);
            for (String line : c.getStringList("hologram")) npc.getOrAddTrait(HologramTrait.class).addLine(line);
        }
    }
}
