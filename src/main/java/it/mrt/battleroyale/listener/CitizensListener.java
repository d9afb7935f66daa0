/*
 * Forwards both right and left clicks on Citizens NPCs to the plugin's NPC manager, passing the
 * clicking player and the NPC's numeric id, so either button triggers the same handling.
 */
package it.mrt.battleroyale.listener;

import it.mrt.battleroyale.BattleRoyalePlugin;

import net.citizensnpcs.api.event.NPCLeftClickEvent;
import net.citizensnpcs.api.event.NPCRightClickEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/** Citizens integration: NPC click dispatch. No-ops without an NPC manager. */
public class CitizensListener implements Listener {

    private final BattleRoyalePlugin plugin;

    public CitizensListener(BattleRoyalePlugin plugin) { this.plugin = plugin; }

    @EventHandler
    public void onRightClick(NPCRightClickEvent event) {
        if (plugin.npcManager() != null) plugin.npcManager().handleClick(event.getClicker(), event.getNPC().getId());
    }

    @EventHandler
    public void onLeftClick(NPCLeftClickEvent event) {
        // Each handler checks for a null NPC manager first, so clicks are ignored when none is
        // present.
        if (plugin.npcManager() != null) plugin.npcManager().handleClick(event.getClicker(), event.getNPC().getId());
    }
}
