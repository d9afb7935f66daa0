// Stand-in for Citizens' NPCLeftClickEvent: a player left-clicked an NPC (console `npc click`).
package net.citizensnpcs.api.event;

import net.citizensnpcs.api.npc.NPC;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class NPCLeftClickEvent extends Event {

    private final NPC npc;
    private final Player clicker;

    public NPCLeftClickEvent(NPC npc, Player clicker) {
        this.npc = npc;
        this.clicker = clicker;
    }

    public NPC getNPC() {
        return npc;
    }

    public Player getClicker() {
        return clicker;
    }
}
