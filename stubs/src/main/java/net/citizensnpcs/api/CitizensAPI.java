// Stand-in for Citizens' CitizensAPI: the NPC registry and selector of the running stand-in server.
package net.citizensnpcs.api;

import net.citizensnpcs.api.npc.NPCRegistry;
import net.citizensnpcs.api.npc.NPCSelector;

import standin.Host;

public final class CitizensAPI {

    private CitizensAPI() {
    }

    public static NPCRegistry getNPCRegistry() {
        return Host.get().npcs;
    }

    public static NPCSelector getDefaultNPCSelector() {
        return Host.get().npcSelector;
    }
}
