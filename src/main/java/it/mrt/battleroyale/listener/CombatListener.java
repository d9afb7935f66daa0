package it.mrt.battleroyale.listener;

import it.mrt.battleroyale.BattleRoyalePlugin;
import it.mrt.battleroyale.game.Game;
import it.mrt.battleroyale.game.GameState;
import it.mrt.battleroyale.game.Participant;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

/**
 * Handles PvP/damage gating and death -> elimination (with kill attribution
 * via a combat-tag window).
 */
public class CombatListener implements Listener {

    private final BattleRoyalePlugin plugin;
    /** victim -> last attacker, with the time of the last hit (for the combat tag). */
    private final Map<UUID, UUID> lastDamager = new HashMap<>();
    /**
     * Keyed by victim and always written or removed together with lastDamager through
     * tagDamage/clearDamage. An entry stays until death, knockdown, gulag defeat or quit.
     */
    private final Map<UUID, Long> lastDamageTime = new HashMap<>();

    public CombatListener(BattleRoyalePlugin plugin) {
        this.plugin = plugin;
    }

    private void tagDamage(UUID victim, UUID attacker) {
        // Overwrites the previous entry: only the most recent attacker is ever credited.
        lastDamager.put(victim, attacker);
        lastDamageTime.put(victim, System.currentTimeMillis());
    }

    private void clearDamage(UUID victim) {
        lastDamager.remove(victim);
        lastDamageTime.remove(victim);
    }

    private Game gameOf(Player player) {
        return plugin.gameManager().gameOf(player.getUniqueId());
    }

    /** Generic damage gating (blocks all damage outside the combat phases). */
    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        Game game = gameOf(player);
        if (game == null) return;
        GameState s = game.getState();
        // Cancels all damage to a player in a game, from any source, in every state other than
        // ACTIVE and DEATHMATCH.
        if (s != GameState.ACTIVE && s != GameState.DEATHMATCH) {
            event.setCancelled(true);
        }
    }

    /** PvP gating and damage dealt accounting. */
    @EventHandler(ignoreCancelled = true)
    public void onPvp(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) return;
        // Only direct hits or projectiles shot by a player count. Any other damager sets no tag
        // and records no damage.
        Player attacker = resolveAttacker(event);
        if (attacker == null) return;
        Game game = gameOf(victim);
        // The victim's game decides. An attacker outside it leaves the event untouched: no tag, no
        // accounting.
        if (game == null || !game.isInGame(attacker.getUniqueId())) return;

        // Spectators can never deal damage
        if (game.isSpectating(attacker.getUniqueId())) {
            event.setCancelled(true);
            return;
        }

        // ===== GULAG =====
        if (game.isInGulag(victim.getUniqueId()) || game.isInGulag(attacker.getUniqueId())) {
            // Damage involving the gulag only passes between opponents of an active fight.
            if (!game.isGulagFightActive()
                    || !game.areGulagOpponents(victim.getUniqueId(), attacker.getUniqueId())) {
                plugin.debug("GULAG PvP blocked: " + attacker.getName() + " -> " + victim.getName()
                        + " (fightActive=" + game.isGulagFightActive()
                        + ", opponents=" + game.areGulagOpponents(victim.getUniqueId(), attacker.getUniqueId()) + ")");
                event.setCancelled(true);
                return;
            }
            plugin.debug("GULAG PvP allowed: " + attacker.getName() + " -> " + victim.getName());
            tagDamage(victim.getUniqueId(), attacker.getUniqueId());
            Participant ap = game.getParticipant(attacker.getUniqueId());
            if (ap != null) ap.addDamageDealt(event.getFinalDamage());
            return; // duelist damage allowed while the fight is active
        }

        // ===== standard real game =====
        if (game.isKnocked(attacker.getUniqueId())) { event.setCancelled(true); return; } // knocked cannot attack
        // Friendly fire is blocked only in team modes.
        if (game.getMode().isTeam() && game.sameTeam(victim.getUniqueId(), attacker.getUniqueId())) {
            event.setCancelled(true);
            return;
        }
        tagDamage(victim.getUniqueId(), attacker.getUniqueId());
        Participant ap = game.getParticipant(attacker.getUniqueId());
        // Recorded at NORMAL priority, before onLethal may cancel at HIGHEST. A hit that becomes a
        // knockdown or a gulag defeat still counts as damage dealt.
        if (ap != null) ap.addDamageDealt(event.getFinalDamage());
    }

    /**
     * Before death: a lethal hit on a gulag fighter ends their duel; otherwise the
     * game may convert it into a knockdown (cancelling the event). Players already
     * knocked take no further damage here.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onLethal(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        Game game = gameOf(player);
        if (game == null) return;
        GameState s = game.getState();
        if (s != GameState.ACTIVE && s != GameState.DEATHMATCH) return;
        if (game.isKnocked(player.getUniqueId())) { event.setCancelled(true); return; } // already down > no repeated knockdown
        if (game.isSkydiving(player.getUniqueId())) return; // protected on the plane (DeployListener cancels the damage)

        // The final damage is what absorption leaves over. Example: 4 health + 4 absorption against
        // 8 damage gives 4 final damage, so the hit is lethal; against 7.5 the player survives.
        double health = player.getHealth();
        if (health - event.getFinalDamage() > 0.0) return; // not lethal

        // GULAG fighter: a lethal hit ends the duel instead of killing.
        if (game.isGulagFighter(player.getUniqueId())) {
            // Cancelled before gulagFighterDefeated, so the fighter never dies and never reaches
            // onDeath.
            event.setCancelled(true);
            clearDamage(player.getUniqueId());
            game.gulagFighterDefeated(player.getUniqueId());
            return;
        }

        Player killer = resolveKiller(player, game);
        // If no knockdown happens, the event passes, the player dies and onDeath handles the
        // elimination.
        if (game.tryKnockdown(player, killer)) {
            event.setCancelled(true);
            // The tag was used for this knockdown, so a later death cannot credit it again.
            clearDamage(player.getUniqueId());
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        clearDamage(event.getPlayer().getUniqueId());
    }

    private long combatTagMs(Game game) {
        // Multiplied as long. Example: the default 15 gives 15000 ms.
        return game.cfgInt("game.combat-tag-seconds", 15) * 1000L;
    }

    private Player resolveKiller(Player victim, Game game) {
        Long t = lastDamageTime.get(victim.getUniqueId());
        // Hits older than the window credit nobody. Example: a hit 16 s before death with the 15 s
        // default gives no killer.
        if (t == null || System.currentTimeMillis() - t > combatTagMs(game)) return null;
        UUID id = lastDamager.get(victim.getUniqueId());
        // getPlayer returns null when the attacker is offline, so no killer is credited.
        return id == null ? null : plugin.getServer().getPlayer(id);
    }

    private Player resolveAttacker(EntityDamageByEntityEvent event) {
        if (event.getDamager() instanceof Player p) return p;
        if (event.getDamager() instanceof Projectile proj && proj.getShooter() instanceof Player p) return p;
        return null;
    }

    /** We announce eliminations ourselves: suppress the vanilla death message. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeathMessage(PlayerDeathEvent event) {
        // Runs at MONITOR, after the other handlers, so the null message is what remains.
        if (gameOf(event.getEntity()) != null) event.deathMessage(null);
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        Game game = gameOf(victim);
        if (game == null) return;
        // Death outside in-progress games: ignore.
        if (!game.getState().inProgress()) return;

        // Loot drops by default. Clearing getDrops removes only the dropped items.
        if (!game.cfgBool("game.drop-loot-on-death", true)) {
            event.getDrops().clear();
        }

        Player killer = victim.getKiller();
        // The vanilla killer is preferred. The combat tag covers deaths with no vanilla killer
        // that happen within the window.
        if (killer == null) killer = resolveKiller(victim, game);

        // Cleared before handleDeath so the tag cannot credit a later death.
        clearDamage(victim.getUniqueId());
        game.handleDeath(victim, killer);

        // Auto-respawn after a tick: otherwise the player would stay on the
        // death screen.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // Rechecked a tick later, since the player may have quit or respawned in the meantime.
            if (victim.isOnline() && victim.isDead()) {
                victim.spigot().respawn();
            }
        });
    }

    /**
     * On respawn the eliminated player either waits in the gulag or becomes a
     * spectator above the arena center.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        Game game = gameOf(player);
        // Without a world no respawn location can be built, so the default respawn applies.
        if (game == null || game.getWorld() == null) return;
        Participant part = game.getParticipant(player.getUniqueId());
        // Players without a participant record, or still alive, keep the default respawn location.
        if (part == null || part.isAlive()) return; // only eliminated players

        // ===== gulag: hold until the duel =====
        if (part.isInGulag()) {
            Location hold = game.gulagRespawnLocation(player.getUniqueId());
            // A null hold location leaves the default respawn location.
            if (hold != null) event.setRespawnLocation(hold);
            game.clearZoneBorder(player);
            // Deferred one tick until the respawn completes. Membership is rechecked because the
            // player may have left the gulag or entered a duel meanwhile.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (player.isOnline() && game.isInGulag(player.getUniqueId())
                        && !game.isInGulagDuel(player.getUniqueId())) {
                    game.setupGulagHold(player);
                }
            });
            return;
        }

        // ===== standard elimination: spectator =====
        Location spect = new Location(game.getWorld(),
                game.getArena().getCenterX(),
                game.getArena().getCenterY() + 30,
                game.getArena().getCenterZ());
        // 30 blocks above the arena center. Example: center Y 64 puts the spectator at Y 94.
        event.setRespawnLocation(spect);
        // Spectator setup runs after the respawn has placed the player.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (player.isOnline()) {
                plugin.playerManager().makeSpectator(player);
                // Zone barrier also applies while spectating.
                game.applyZoneBorder(player);
                plugin.messages().send(player, "death.spectator");
            }
        });
    }
}
