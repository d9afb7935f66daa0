// Stand-in for Citizens' NPC selector: the NPC each player last selected (console `npc select`).
package net.citizensnpcs.api.npc;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.command.CommandSender;

public class NPCSelector {

    private final Map<String, NPC> selected = new HashMap<>();

    public NPC getSelected(CommandSender sender) {
        NPC npc = selected.get(sender.getName());
        return npc != null && npc.isSpawned() ? npc : null;
    }

    /** Host side. */
    public void select(CommandSender sender, NPC npc) {
        selected.put(sender.getName(), npc);
    }
}
