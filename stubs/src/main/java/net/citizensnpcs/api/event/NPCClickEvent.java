// Stand-in for Citizens' NPCClickEvent: a player clicked an NPC (console `npc click`); the left and
// right click events extend it.
package net.citizensnpcs.api.event;

import net.citizensnpcs.api.npc.NPC;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public abstract class NPCClickEvent extends Event {

    private final NPC npc;
    private final Player clicker;

    protected NPCClickEvent(NPC npc, Player clicker) {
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
