package it.mrt.battleroyale.listener;

import it.mrt.battleroyale.BattleRoyalePlugin;
import it.mrt.battleroyale.game.Game;
import it.mrt.battleroyale.game.GameState;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.player.PlayerMoveEvent;

/** Protezioni attive durante una partita: building limitato, deploy congelato e fame bloccata fuori dal combattimento. */
public class ProtectionListener implements Listener {

    private final BattleRoyalePlugin plugin;

    public ProtectionListener(BattleRoyalePlugin plugin) {
        this.plugin = plugin;
    }

    private Game gameOf(Player p) {
        return plugin.gameManager().gameOf(p.getUniqueId());
    }

    private boolean buildingAllowed(Game game) {
        return game.cfgBool("game.allow-building", false);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        if (shouldBlockBuilding(e.getPlayer()))
            e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        if (shouldBlockBuilding(e.getPlayer()))
            e.setCancelled(true);
    }

    /** Costruzione bloccata fuori da ACTIVE/DEATHMATCH; in queste fasi solo se il building non è abilitato. */
    private boolean shouldBlockBuilding(Player p) {
        Game game = gameOf(p);
        if (game == null) return false;
        GameState state = game.getState();
        // Only in these two states can building be allowed by config. In every other game phase it
        // is always blocked.
        if (state == GameState.ACTIVE || state == GameState.DEATHMATCH) {
            return !buildingAllowed(game);
        }
        // Nelle altre fasi della partita --> blocca.
        return true;
    }

    /** Deploy congelato: blocca lo spostamento orizzontale e verso l'alto (solo rotazione) --> player rimane fermo fino al via. */
    @EventHandler
    public void onMove(PlayerMoveEvent e) {
        Game game = gameOf(e.getPlayer());
        // Only players inside a game whose deploy is frozen are held in place.
        if (game == null || !game.isFrozenDeploy()) return;
        Location from = e.getFrom();
        Location to = e.getTo();
        if (to == null) return;
        // Falling is still allowed so a player can settle onto the ground. Any X/Z change or
        // upward step is undone.
        if (from.getX() != to.getX() || from.getZ() != to.getZ() || to.getY() > from.getY()) {
            // The copy is edited, not "from" itself. Yaw and pitch come from "to", so the player
            // can still look around.
            Location clamped = from.clone();
            clamped.setYaw(to.getYaw());
            clamped.setPitch(to.getPitch());
            e.setTo(clamped);
        }
    }

    /** Blocca il calo della fame fuori dalle fasi di combattimento; fuori partita non interviene. */
    @EventHandler(ignoreCancelled = true)
    public void onHunger(FoodLevelChangeEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        Game game = gameOf(p);
        if (game == null) return;
        GameState state = game.getState();
        boolean fightingPhase = state == GameState.ACTIVE || state == GameState.DEATHMATCH;
        // Only drops in food level are cancelled, so eating still raises it.
        if (!fightingPhase && e.getFoodLevel() < p.getFoodLevel())
            e.setCancelled(true);
    }
}
