/*
 * Runs one arena's battle-royale match as a state machine driven by tick(): players join a waiting
 * lobby, a countdown starts once enough are present (or an admin forces it), the arena template is
 * copied off the main thread and loaded back on it, and players are deployed at spawn points or by
 * skydive. After release, each combat tick applies zone damage, knockdown bleeding and revives,
 * disconnect grace, the gulag duel queue and supply drops, then calls checkWin, which moves to
 * ENDING and later to reset. All per-match state is keyed by player UUID in the participants map,
 * which is kept in step with the game manager's UUID index. Counters named in seconds drop once
 * per tick(), so tick() is expected to run once a second.
 */
package it.mrt.battleroyale.game;

import it.mrt.battleroyale.BattleRoyalePlugin;
import it.mrt.battleroyale.api.event.GameEndEvent;
import it.mrt.battleroyale.api.event.GameStartEvent;
import it.mrt.battleroyale.api.event.PlayerEliminatedEvent;
import it.mrt.battleroyale.arena.Arena;
import it.mrt.battleroyale.arena.BlockPos;
import it.mrt.battleroyale.arena.DeployMode;
import it.mrt.battleroyale.arena.Pos;
import it.mrt.battleroyale.team.GameTeam;
import it.mrt.battleroyale.team.Party;
import it.mrt.battleroyale.team.TeamMode;
import it.mrt.battleroyale.util.Items;
import it.mrt.battleroyale.util.Text;
import it.mrt.battleroyale.zone.ZoneController;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Difficulty;
import org.bukkit.FireworkEffect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Istanza di partita per una singola arena. Gestisce il ciclo di vita completo:
 * attesa → countdown → deploy → attivo/deathmatch → fine → reset.
 * Include skydive, disconnessioni, gulag, knockdown di squadra e stats.
 */
public class Game {

    /** Duello di gulag a coppie, giocato in background dalla coda mentre la partita continua. */
    private static final class GulagDuel {
        /**
         * The spawn pair is fixed per duel arena; a and b hold the two fighters, and both are null
         * when the slot is free.
         */
        final Pos spawnA, spawnB;
        UUID a, b;
        /**
         * fighting stays false during the pre-fight countdown; botDuel marks a duel with at least
         * one bot, which is settled by its countdown alone, without PvP.
         */
        boolean fighting, botDuel;
        /**
         * countdown holds the pre-fight seconds (for a bot duel, the whole duel length); timer
         * holds the fight seconds left once fighting starts.
         */
        int countdown, timer;

        GulagDuel(Pos spawnA, Pos spawnB) { this.spawnA = spawnA; this.spawnB = spawnB; }

        /**
         * Both fighters are cleared together by reset(), so a slot counts as free only when
         * neither side is occupied.
         */
        boolean isFree() { return a == null && b == null; }

        /**
         * Calling equals on the given id keeps this false for a free slot, because equals(null) is
         * false.
         */
        boolean involves(UUID id) { return id.equals(a) || id.equals(b); }

        /**
         * Clears the fighters and counters but keeps the spawns, so the same duel arena is reused
         * by the next pairing.
         */
        void reset() { a = null; b = null; fighting = false; botDuel = false; countdown = 0; timer = 0; }
    }

    private final BattleRoyalePlugin plugin;
    private final Arena arena;

    /**
     * Insertion order is join order, which fixes the order of spawn assignment in deployPlayers
     * and of team filling in assignTeams. Entries are added and removed through
     * registerParticipant and unregisterParticipant so the game manager's index stays consistent
     * (clearBots does the same by hand).
     */
    private final Map<UUID, Participant> participants = new LinkedHashMap<>();
    private final List<GameTeam> teams = new ArrayList<>();
    /**
     * Pre-match team picks (player to team index) recorded by chooseTeam and consumed by
     * assignTeams; a pick is only honoured while that team still has room.
     */
    private final Map<UUID, Integer> teamChoices = new HashMap<>();
    /**
     * FIFO of players waiting for a duel. Entries can go stale (left the game, offline, no longer
     * in gulag); the polling methods discard those as they reach them.
     */
    private final ArrayDeque<UUID> gulagQueue = new ArrayDeque<>();
    private final List<GulagDuel> duels = new ArrayList<>();
    /**
     * Wait-point index per queued player, kept stable while the player waits and released when a
     * duel begins or the player leaves.
     */
    private final Map<UUID, Integer> gulagWaitSlot = new HashMap<>();

    /**
     * Seconds left before the next round of pairings; reloaded from config whenever fewer than two
     * players are ready.
     */
    private int gulagStartDelay;
    /**
     * Numbers bot names (Bot-1, Bot-2, ...); reset with the rest of the match state.
     */
    private int botCounter;
    /**
     * Latched by gulagTick the first time the window is found closed, so the gulag stays shut for
     * the rest of the match even if the window conditions would hold again.
     */
    private boolean gulagPermanentlyClosed;

    private final ZoneController zone;

    private GameState state = GameState.WAITING;
    private TeamMode mode;
    private World world;

    private int countdown;
    /**
     * -1 means the deploy countdown is not armed; finishDeploy sets it to the grace period once
     * the world exists.
     */
    private int deployTimer = -1;
    private int endTimer;
    /**
     * Keeps the DEPLOYING tick from counting down while the template copy is still running
     * asynchronously.
     */
    private boolean worldReady;
    /**
     * Set by forceStart so handleCountdown skips the minimum-player check; cleared on cleanup.
     */
    private boolean forced;
    /**
     * Placement handed to the next eliminated participant, counting down to a floor of 1. Example:
     * 10 alive at release, so the first eliminated gets 10, the next 9, and so on.
     */
    private int nextPlacement;
    /**
     * Alive count captured at release; the gulag only opens when this reaches gulag.min-players.
     */
    private int matchPlayers;
    private int activeSeconds;
    private int deathmatchSeconds;

    /**
     * activeSeconds value at which the next supply drop spawns; Integer.MAX_VALUE disables further
     * drops.
     */
    private int nextDropAt = Integer.MAX_VALUE;
    private int dropsDone;
    /**
     * Epoch-millisecond time of each player's last geyser launch, used for the 3-second cooldown.
     */
    private final Map<UUID, Long> geyserCooldown = new HashMap<>();
    /**
     * Epoch-millisecond expiry of fall-damage immunity; Long.MAX_VALUE means immune until
     * handleLanding replaces it with a short window.
     */
    private final Map<UUID, Long> fallImmunity = new HashMap<>();
    /**
     * Epoch-millisecond time of the last zone damage per player; diedToZone treats a death within
     * 1.5 s of it as a zone death.
     */
    private final Map<UUID, Long> zoneDamageTime = new HashMap<>();
    /**
     * Shared crate inventories keyed by the ender chest's block location, so lookups must pass
     * that exact block location.
     */
    private final Map<Location, Inventory> airdropCrates = new HashMap<>();

    /**
     * The mode is a snapshot of the arena's mode and is read again in beginMatch, so arena edits
     * made before the match starts take effect.
     */
    public Game(BattleRoyalePlugin plugin, Arena arena) {
        this.plugin = plugin;
        this.arena = arena;
        this.mode = arena.getMode();
        this.zone = new ZoneController(plugin);
    }

    public GameState getState() { return state; }
    public TeamMode getMode() { return mode; }
    public Arena getArena() { return arena; }
    public List<GameTeam> getTeams() { return teams; }
    public World getWorld() { return world; }
    public int getCountdown() { return countdown; }
    public int getElapsedSeconds() { return activeSeconds; }
    public boolean isZoneShrinking() { return zone.isShrinking(); }
    public boolean isZoneFinished() { return zone.isFinished(); }
    public int getZoneTimer() { return zone.getTimer(); }
    public int getZonePhase() { return zone.getPhaseIndex(); }

    public int gulagQueueSize() { return gulagQueue.size(); }
    public boolean isGulagOpen() { return gulagWindowOpen(); }

    /** Team ancora vivi (chi è in gulag tiene in vita la propria squadra). */
    public int aliveTeamCount() {
        int n = 0;
        for (GameTeam team : teams) {
            if (!isTeamDead(team)) n++;
        }
        return n;
    }

    /**
     * Team con almeno un membro fisicamente presente in arena (vivo, non spettatore).
     * A differenza di {@link #aliveTeamCount()}, NON conta chi è in gulag.
     */
    private int arenaAliveTeamCount() {
        int n = 0;
        for (GameTeam team : teams) {
            for (UUID member : team.getMembers()) {
                Participant p = participants.get(member);
                // The break counts each team once, however many members are still in the arena.
                if (p != null && p.isAlive() && !p.isSpectator()) { n++; break; }
            }
        }
        return n;
    }

    /** Compagni vivi (esclusi sé stessi). */
    public int teammatesAlive(UUID uuid) {
        Participant p = participants.get(uuid);
        if (p == null || p.getTeam() == null) return 0;
        int n = 0;
        for (UUID member : p.getTeam().getMembers()) {
            if (member.equals(uuid)) continue;
            Participant mp = participants.get(member);
            if (mp != null && mp.isAlive()) n++;
        }
        return n;
    }

    /** Dimensione della squadra del giocatore. */
    public int teamSize(UUID uuid) {
        Participant p = participants.get(uuid);
        // Returns 0 for unknown players and for players not yet placed in a team (teams are built
        // only in beginMatch).
        return p == null || p.getTeam() == null ? 0 : p.getTeam().size();
    }

    public boolean isInGame(UUID uuid) { return participants.containsKey(uuid); }
    public Participant getParticipant(UUID uuid) { return participants.get(uuid); }
    public Collection<Participant> participants() { return participants.values(); }
    public boolean isDeploying() { return state == GameState.DEPLOYING; }

    /** Vivi fisicamente in arena in questo istante (bot inclusi, spettatori esclusi). */
    public int aliveCount() {
        int n = 0;
        for (Participant p : participants.values()) {
            if (p.isAlive() && !p.isSpectator()) n++;
        }
        return n;
    }

    /** Giocatori ancora in gara: vivi in arena OPPURE in gulag. */
    public int playersInContention() {
        int n = 0;
        for (Participant p : participants.values()) {
            if (p.isSpectator()) continue;
            if (p.isAlive() || p.isInGulag()) n++;
        }
        return n;
    }

    /** Giocatori NON spettatori (include i morti in attesa del gulag). */
    public int playerCount() {
        int n = 0;
        for (Participant p : participants.values()) {
            if (!p.isSpectator()) n++;
        }
        return n;
    }

    public int minPlayers() {
        // An arena value above 0 overrides the config; 0 or a negative value falls back to
        // game.min-players (default 2).
        int arenaMin = arena.getMinPlayers();
        return arenaMin > 0 ? arenaMin : cfgInt("game.min-players", 2);
    }

    /** Limite = max-players dell'arena (o della config), limitato al numero di spawn in deploy spawns. */
    public int maxPlayers() {
        int arenaMax = arena.getMaxPlayers();
        int base = arenaMax > 0 ? arenaMax : cfgInt("game.max-players", 24);
        // In spawn-point mode each player needs a spawn: with a base of 24 and 10 spawns the limit
        // is 10; with no spawns defined the base is kept.
        if (arena.getDeployMode() == DeployMode.SPAWNS) {
            int spawns = arena.getSpawns().size();
            if (spawns > 0) return Math.min(base, spawns);
        }
        return base;
    }

    // ------------------------------------------------------------------
    // Impostazioni per-arena (config.yml fa da default globale)
    // ------------------------------------------------------------------
    public int cfgInt(String path, int def) {
        ConfigurationSection s = arena.getSettings();
        return s != null && s.contains(path) ? s.getInt(path) : plugin.configManager().config().getInt(path, def);
    }

    public double cfgDouble(String path, double def) {
        ConfigurationSection s = arena.getSettings();
        return s != null && s.contains(path) ? s.getDouble(path) : plugin.configManager().config().getDouble(path, def);
    }

    public boolean cfgBool(String path, boolean def) {
        ConfigurationSection s = arena.getSettings();
        return s != null && s.contains(path) ? s.getBoolean(path) : plugin.configManager().config().getBoolean(path, def);
    }

    public String cfgString(String path, String def) {
        ConfigurationSection s = arena.getSettings();
        return s != null && s.contains(path) ? s.getString(path) : plugin.configManager().config().getString(path, def);
    }

    public List<String> cfgStringList(String path) {
        ConfigurationSection s = arena.getSettings();
        return s != null && s.contains(path) ? s.getStringList(path) : plugin.configManager().config().getStringList(path);
    }

    public List<Map<?, ?>> cfgMapList(String path) {
        ConfigurationSection s = arena.getSettings();
        return s != null && s.contains(path) ? s.getMapList(path) : plugin.configManager().config().getMapList(path);
    }

    /**
     * The arena's own lobby is used only when both its point and its world are set and that world
     * is loaded; otherwise the plugin-wide lobby is used.
     */
    private Location lobbyLocation() {
        if (arena.getLobby() != null && arena.getLobbyWorld() != null) {
            World w = Bukkit.getWorld(arena.getLobbyWorld());
            if (w != null) return arena.getLobby().toLocation(w);
        }
        return plugin.lobbyManager().lobbyLocation();
    }

    private void sendToLobby(Player player) {
        player.teleport(lobbyLocation());
    }

    // ==================================================================
    // Ingressi / uscite
    // ==================================================================
    public void join(Player player) {
        UUID id = player.getUniqueId();
        // The game manager's index spans all arenas, so a player already in any game is refused
        // here.
        if (plugin.gameManager().isInGame(id)) { plugin.messages().send(player, "game.already-in"); return; }

        // Joinable states put the player in the lobby; any other state turns the player into an
        // observer of the running match. Capacity uses playerCount, so observers do not take
        // slots.
        if (state.acceptsPlayers()) {
            if (playerCount() >= maxPlayers()) { plugin.messages().send(player, "game.full"); return; }
            addParticipant(player, false);
            plugin.messages().send(player, "game.joined",
                    Text.ph("alive", playerCount()), Text.ph("max", maxPlayers()),
                    Text.ph("arena", arena.getName()), Text.ph("mode", mode.name()));
            broadcast("game.player-joined-broadcast", Text.ph("player", player.getName()),
                    Text.ph("alive", playerCount()), Text.ph("max", maxPlayers()));
            // Only WAITING can start a countdown; during COUNTDOWN the timer is already running
            // and only needs the new player counted.
            if (state == GameState.WAITING) maybeStartCountdown();
        } else {
            // Osservatore: partita già in corso in questa arena.
            addParticipant(player, true);
            plugin.messages().send(player, "game.already-running");
        }
    }

    /**
     * Every add goes through here so the manager can find this game by UUID.
     */
    private void registerParticipant(UUID uuid, Participant participant) {
        participants.put(uuid, participant);
        plugin.gameManager().indexAdd(uuid, this);
    }

    private Participant unregisterParticipant(UUID uuid) {
        Participant removed = participants.remove(uuid);
        if (removed != null) plugin.gameManager().indexRemove(uuid);
        return removed;
    }

    /**
     * Index entries are removed before the map is cleared, since the keys are needed to do it.
     */
    private void clearParticipants() {
        for (UUID id : participants.keySet()) plugin.gameManager().indexRemove(id);
        participants.clear();
    }

    private void addParticipant(Player player, boolean spectator) {
        // The player's state is saved before anything changes so removeAndRestore and reset can
        // bring it back.
        plugin.playerManager().save(player);
        Participant participant = new Participant(player.getUniqueId(), player.getName());
        participant.setSpectator(spectator);
        registerParticipant(player.getUniqueId(), participant);
        // Observers are marked not alive so they never count as players, then placed 30 blocks
        // above the arena centre if the match world already exists (it is null until
        // finishDeploy).
        if (spectator) {
            participant.setAlive(false);
            plugin.playerManager().makeSpectator(player);
            if (world != null) {
                player.teleport(new Location(world, arena.getCenterX(), arena.getCenterY() + 30, arena.getCenterZ()));
            }
            zone.addViewer(player);
            zone.applyBorderTo(player);
        } else {
            plugin.playerManager().prepareLobby(player);
            sendToLobby(player);
            plugin.lobbyManager().giveArenaLobbyItems(player, this);
        }
        plugin.visibilityManager().refresh(player);
    }

    public void leave(Player player) {
        Participant participant = participants.get(player.getUniqueId());
        if (participant == null) { plugin.messages().send(player, "game.not-in-game"); return; }

        // Only a live, non-spectator player in a running match counts as a death, which produces
        // the death broadcast and a win check below.
        boolean wasPlaying = state.inProgress() && participant.isAlive() && !participant.isSpectator();
        removeAndRestore(player);
        // As on a quit: the wait slot is freed and a running duel is lost.
        if (participant.isInGulag()) gulagPlayerLeft(player.getUniqueId());
        plugin.messages().send(player, "game.left");

        // checkWin runs after removal, and isTeamDead counts a missing participant as dead, so the
        // leaver's team can be eliminated by this call.
        if (wasPlaying) {
            broadcast("death.died", Text.ph("victim", player.getName()), Text.ph("alive", aliveCount()));
            checkWin();
        } else if (state.acceptsPlayers()) {
            broadcast("game.player-left-broadcast", Text.ph("player", player.getName()),
                    Text.ph("alive", playerCount()), Text.ph("max", maxPlayers()));
        }
    }

    private void removeAndRestore(Player player) {
        unregisterParticipant(player.getUniqueId());
        teamChoices.remove(player.getUniqueId());
        zone.removeViewer(player);
        plugin.playerManager().restore(player);
        plugin.visibilityManager().refresh(player);
    }

    // ==================================================================
    // Disconnessioni (grace period di rientro)
    // ==================================================================
    /**
     * Gestisce l'uscita di un giocatore mentre la partita è avviata.
     * Se la grace è attiva il giocatore resta nel gioco e viene eliminato solo allo
     * scadere; altrimenti eliminazione immediata. Chi esce dal gulag perde il proprio
     * duello per non lasciare nessuno bloccato.
     */
    public void handleQuit(Player player) {
        UUID id = player.getUniqueId();
        Participant participant = participants.get(id);
        if (participant == null) return;

        // A grace of 0 or less disables rejoining. Knocked and gulag players are excluded from
        // grace and fall through to immediate removal.
        int grace = cfgInt("game.rejoin-grace-seconds", 60);
        if (grace > 0 && state.inProgress() && participant.isAlive()
                && !participant.isSpectator() && !participant.isKnocked()
                && !participant.isInGulag()) {
            // The tick counter is decremented once per combat tick by tickDisconnected; the
            // participant stays in the map and keeps its team alive meanwhile.
            participant.setDisconnected(true);
            participant.setDisconnectTicks(grace);
            // The zone viewer is dropped for the offline player and added back in handleRejoin.
            zone.removeViewer(player);
            dbg("DISCONNECT (grace " + grace + "s): " + participant.getName());
            broadcast("game.player-disconnected", Text.ph("player", participant.getName()), Text.ph("seconds", grace));
            return;
        }

        // Eliminazione immediata
        unregisterParticipant(id);
        teamChoices.remove(id);
        // Frees the gulag wait slot and forfeits any duel in progress, so the opponent is not left
        // waiting.
        if (participant.isInGulag()) gulagPlayerLeft(id);
        zone.removeViewer(player);
        // The alive flag is cleared on the removed object only for the broadcast and event logic;
        // the live count has already dropped because the participant is gone from the map.
        if (state.inProgress() && participant.isAlive() && !participant.isSpectator()) {
            participant.setAlive(false);
            broadcast("death.died", Text.ph("victim", participant.getName()), Text.ph("alive", aliveCount()));
            checkWin();
        }
    }

    /** Reintegra (o finalizza) un participant che era assente. */
    public void handleRejoin(Player player) {
        // Players not in this game's map (already eliminated and removed) are ignored.
        Participant participant = participants.get(player.getUniqueId());
        if (participant == null) return;

        // Caso principale: grace attiva con partita ancora viva
        if (participant.isDisconnected()) {
            participant.setDisconnected(false);
            participant.setDisconnectTicks(0);
            dbg("REJOIN: " + player.getName());
            // With no world or no running match the disconnect outlasted the match, and the code
            // below restores and unregisters the player instead.
            if (world != null && state.inProgress()) {
                // Riporta il giocatore nel mondo della partita se ne è fuori
                player.setGameMode(GameMode.SURVIVAL);
                if (player.getWorld() != world) {
                    // A player who came back outside the match world is put one block above the
                    // highest block at the arena centre.
                    Location back = new Location(world, arena.getCenterX(),
                            world.getHighestBlockYAt((int) arena.getCenterX(), (int) arena.getCenterZ()) + 1,
                            arena.getCenterZ());
                    player.teleport(back);
                }
                zone.addViewer(player);
                zone.applyBorderTo(player);
                // Team glow is reapplied in team modes after the rejoin.
                if (mode().isTeam()) plugin.teamVisualManager().enableGlow(this, player);
                // Se era in skydive/planata ripristina il volo, altrimenti il giocatore cade
                // morto da quota.
                if (participant.isSkydiving()) {
                    // Airborne means the skydive had actually started, so gliding is re-enabled
                    // after 3 ticks with indefinite fall immunity until landing.
                    if (participant.isAirborne()) {
                        fallImmunity.put(player.getUniqueId(), Long.MAX_VALUE);
                        Bukkit.getScheduler().runTaskLater(plugin, () -> {
                            if (player.isOnline() && participant.isSkydiving()) player.setGliding(true);
                        }, 3L);
                    } else {
                        // Skydive non ancora partito: chiude lo skydive e toglie l'elytra bloccata.
                        participant.setSkydiving(false);
                        // The skydive had not started yet: it is ended here with a 2-second fall
                        // immunity and the locked elytra is swapped back for the saved chestplate.
                        fallImmunity.put(player.getUniqueId(), System.currentTimeMillis() + 2_000L);
                        player.setGliding(false);
                        ItemStack chest = player.getInventory().getChestplate();
                        if (Items.isLocked(chest, plugin.lockedElytraKey())) {
                            player.getInventory().setChestplate(participant.getSavedChestplate());
                        }
                        participant.setSavedChestplate(null);
                    }
                }
                broadcast("game.player-rejoined", Text.ph("player", player.getName()));
                plugin.messages().send(player, "game.rejoined");
                plugin.visibilityManager().refresh(player);
                return;
            }
            // La partita è finita mentre era offline: chiudiamo qui
            plugin.playerManager().restore(player);
            unregisterParticipant(player.getUniqueId());
            return;
        }

        // Caso secondario: il giocatore era già morto, torna spettatore sopra l'arena
        if (!participant.isAlive() && !participant.isSpectator() && !participant.isInGulag()
                && state.inProgress() && world != null) {
            player.teleport(new Location(world, arena.getCenterX(), arena.getCenterY() + 30, arena.getCenterZ()));
            plugin.playerManager().makeSpectator(player);
            zone.addViewer(player);
            zone.applyBorderTo(player);
            plugin.messages().send(player, "death.spectator");
        }
    }

    /** Decrementa i conti alla rovescia dei disconnessi; elimina chi non rientra. */
    private void tickDisconnected() {
        // Iterates over a copy so participant changes caused by eliminations or the win check do
        // not disturb the loop.
        for (Participant p : new ArrayList<>(participants.values())) {
            if (!p.isDisconnected()) continue;
            // A player flagged disconnected but found online has the flag cleared without waiting
            // for handleRejoin.
            if (Bukkit.getPlayer(p.getUuid()) != null) {
                // Sicurezza: se è marcato disconnesso ma è di nuovo online, lo riaggancio
                p.setDisconnected(false);
                continue;
            }
            // Example: a grace of 60 reaches 0 on the 60th combat tick after the quit, and only
            // then is the player eliminated.
            p.setDisconnectTicks(p.getDisconnectTicks() - 1);
            if (p.getDisconnectTicks() > 0) continue;
            p.setDisconnected(false);
            dbg("DISCONNECT grace expired: " + p.getName());
            // Only a participant still alive and playing is eliminated; the placement and win
            // check come from finalizeAbsentElimination.
            if (p.isAlive() && !p.isSpectator()) {
                finalizeAbsentElimination(p, false);
            }
        }
    }

    // ==================================================================
    // Avvio partita
    // ==================================================================
    private void maybeStartCountdown() {
        // Guard shared by tick() and join(): auto-start must be enabled and the arena playable
        // besides reaching the minimum.
        if (state != GameState.WAITING) return;
        if (!cfgBool("game.auto-start", true)) return;
        if (playerCount() >= minPlayers() && arena.isPlayable()) startCountdown();
    }

    public void startCountdown() {
        // Public entry point with no player-count check; handleCountdown falls back to WAITING on
        // the next tick if the minimum is not met and the start was not forced.
        if (state != GameState.WAITING || !arena.isPlayable()) return;
        state = GameState.COUNTDOWN;
        countdown = cfgInt("game.countdown-seconds", 30);
    }

    /** Avvio manuale (admin/host) anche sotto il minimo giocatori; minimo 1 giocatore. */
    public boolean forceStart() {
        // A forced start may also cut an already running countdown down to 5 seconds.
        if ((state != GameState.WAITING && state != GameState.COUNTDOWN)
                || playerCount() < 1 || !arena.isPlayable()) return false;
        state = GameState.COUNTDOWN;
        countdown = 5;
        forced = true;
        return true;
    }

    private void handleCountdown() {
        // An unforced countdown returns to WAITING as soon as the count drops below the minimum; a
        // new countdown starts from the configured length.
        if (!forced && playerCount() < minPlayers()) {
            state = GameState.WAITING;
            broadcast("game.need-more-players", Text.ph("alive", playerCount()), Text.ph("min", minPlayers()));
            return;
        }
        // Even a forced start needs at least one player; otherwise it is dropped and the forced
        // flag cleared.
        if (playerCount() < 1) {
            state = GameState.WAITING;
            forced = false;
            return;
        }
        // Announces on multiples of 30, at 15 and 10, and on each of the last five seconds.
        // Example with 30: announcements at 30, 15, 10, 5, 4, 3, 2, 1.
        if (countdown > 0 && countdown % 30 == 0 || countdown == 15 || countdown == 10 || countdown <= 5 && countdown > 0) {
            broadcast("game.countdown", Text.ph("seconds", countdown));
            for (Player p : onlinePlayers()) {
                Text.title(p, plugin.messages().raw("game.countdown-title"),
                        plugin.messages().raw("game.countdown-subtitle"),
                        Duration.ZERO, Duration.ofMillis(1100), Duration.ofMillis(200), Text.ph("seconds", countdown));
                playSound(p, Sound.BLOCK_NOTE_BLOCK_PLING, 1f, "countdown");
            }
        }
        // The match begins on the tick that brings the counter to 0, so a 30-second countdown
        // starts the match on its 30th tick.
        countdown--;
        if (countdown <= 0) beginMatch();
    }

    private void beginMatch() {
        if (!arena.isPlayable()) {
            broadcast("game.no-arenas");
            state = GameState.WAITING;
            return;
        }
        // The mode is re-read here so team sizing and assignment use the arena's current mode.
        mode = arena.getMode();
        state = GameState.DEPLOYING;
        // Clearing worldReady and the deploy timer keeps the DEPLOYING tick idle until
        // finishDeploy runs.
        worldReady = false;
        deployTimer = -1;
        broadcast("game.deploying");

        // Squadre assegnate subito
        assignTeams();

        // The template copy runs off the main thread; the result and any failure are handed back
        // with runTask because world creation and player changes go through the Bukkit main
        // thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String tempName;
            try {
                tempName = plugin.worldManager().copyTemplate(arena);
            } catch (Exception ex) {
                plugin.getLogger().warning("Arena copy failed: " + ex.getMessage());
                Bukkit.getScheduler().runTask(plugin, this::abortToLobby);
                return;
            }
            Bukkit.getScheduler().runTask(plugin, () -> finishDeploy(tempName));
        });
    }

    /** Crea il mondo sul main thread e schiera tutti i giocatori. */
    private void finishDeploy(String tempName) {
        // Stopped while the template was being copied: the copy is loaded only to be deleted.
        if (state != GameState.DEPLOYING) {
            plugin.worldManager().unloadAndDelete(plugin.worldManager().createWorld(tempName));
            return;
        }
        // A null world means loading failed; abortToLobby returns everyone and resets the game.
        world = plugin.worldManager().createWorld(tempName);
        if (world == null) {
            abortToLobby();
            return;
        }
        // Rules for a fresh match world: PvP on, no mob spawning, frozen midday time, no weather,
        // fall damage on and vanilla death messages hidden (this class broadcasts its own).
        world.setPVP(true);
        world.setDifficulty(Difficulty.NORMAL);
        world.setGameRuleValue("doMobSpawning", "false");
        world.setGameRuleValue("doDaylightCycle", "false");
        world.setGameRuleValue("doWeatherCycle", "false");
        world.setGameRuleValue("fallDamage", "true");
        world.setGameRuleValue("showDeathMessages", "false");
        world.setStorm(false);
        world.setTime(6000);

        int filled = plugin.chestManager().fillAll(this, world);
        plugin.getLogger().info("Arena " + arena.getName() + " loaded, " + filled + " chests filled.");

        // Players are deployed before team visuals are applied, so visuals are set on players
        // already in the match world.
        deployPlayers();
        plugin.teamVisualManager().apply(this);

        // The grace period counts down in tick() only after worldReady is set, then release()
        // starts the match.
        deployTimer = cfgInt("game.grace-period-seconds", 10);
        worldReady = true;
    }

    /**
     * Only online participants are deployed; offline ones are skipped and do not use up a spawn.
     */
    private void deployPlayers() {
        boolean skydive = arena.getDeployMode() == DeployMode.SKYDIVE;
        List<Pos> spawns = arena.getSpawns();
        Location launch = skydive ? skydiveLaunchLocation() : null;
        int index = 0;

        for (Participant participant : participants.values()) {
            Player player = Bukkit.getPlayer(participant.getUuid());
            if (player == null) continue;

            // Observers are parked 30 blocks above the arena centre instead of being deployed.
            if (participant.isSpectator()) {
                player.teleport(new Location(world, arena.getCenterX(), arena.getCenterY() + 30, arena.getCenterZ()));
                continue;
            }

            plugin.playerManager().prepareMatch(player);
            if (skydive) {
                deploySkydive(player, participant, launch);
            } else {
                // Spawns are assigned round robin in join order. Example: 3 spawns and 5 players
                // get spawns 0, 1, 2, 0, 1.
                player.teleport(spawns.get(index % spawns.size()).toLocation(world));
                index++;
            }

            Text.title(player, plugin.messages().raw(skydive ? "game.skydive-title" : "game.deploy-title"),
                    plugin.messages().raw(skydive ? "game.skydive-subtitle" : "game.deploy-subtitle"),
                    Duration.ZERO, Duration.ofSeconds(2), Duration.ofMillis(500));
        }
    }

    private void deploySkydive(Player player, Participant participant, Location launch) {
        // Airborne stays false until markAirborne is called, so handleLanding ignores ground
        // contact before the player has left the launch point.
        participant.setSkydiving(true);
        participant.setAirborne(false);
        fallImmunity.put(player.getUniqueId(), Long.MAX_VALUE); // no danno fino all'atterraggio
        player.teleport(launch);
        // Elytra bloccata durante la discesa: si toglie all'atterraggio.
        player.getInventory().setChestplate(Items.lockedElytra(plugin.lockedElytraKey()));
        // Planata attivata dopo qualche tick, con una spinta iniziale verso il basso.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline() && participant.isSkydiving()) {
                player.setGliding(true);
                player.setVelocity(player.getLocation().getDirection().multiply(0.4).setY(-0.2));
            }
        }, 3L);
    }

    /** Quota di lancio: spawn-point dedicato oppure centro arena ad altezza configurata. */
    private Location skydiveLaunchLocation() {
        // A dedicated skydive point wins; otherwise the launch is above the arena centre.
        if (arena.getSkydive() != null) {
            return arena.getSkydive().toLocation(world);
        }
        int configHeight = cfgInt("deploy.skydive-default-height", 180);
        int ground = world.getHighestBlockYAt((int) arena.getCenterX(), (int) arena.getCenterZ());
        // At least 60 blocks above the ground and at least the configured height, capped 2 below
        // the world top. Example: config 180, ground 150 gives max(180, 210) = 210.
        int height = Math.min((world.getMaxHeight() - 2), Math.max(configHeight, ground + 60));
        return new Location(world, arena.getCenterX(), height, arena.getCenterZ(),
                world.getSpawnLocation().getYaw(), 0f);
    }

    /** True se i giocatori vanno bloccati nei propri spawn (deploy via spawn-point). */
    public boolean isFrozenDeploy() {
        // Only spawn-point deploys freeze players during DEPLOYING; skydivers move freely.
        return state == GameState.DEPLOYING && arena.getDeployMode() == DeployMode.SPAWNS;
    }

    public boolean isSkydiving(UUID uuid) {
        Participant p = participants.get(uuid);
        return p != null && p.isSkydiving();
    }

    /** True finché il giocatore è in skydive o nella finestra di immunità post-atterraggio. */
    public boolean hasFallImmunity(UUID uuid) {
        // With Long.MAX_VALUE stored the comparison always holds, giving immunity until landing
        // replaces it.
        Long until = fallImmunity.get(uuid);
        return until != null && System.currentTimeMillis() < until;
    }

    /** Segna il giocatore come in volo: solo da qui l'atterraggio conclude lo skydive. */
    public void markAirborne(UUID uuid) {
        Participant p = participants.get(uuid);
        if (p != null) p.setAirborne(true);
    }

    /** Atterraggio a terra: ferma la planata, toglie l'elytra bloccata e ripristina il pettorale salvato. */
    public void handleLanding(Player player) {
        // Ground contact ends the skydive only for a participant both skydiving and marked
        // airborne.
        Participant participant = participants.get(player.getUniqueId());
        if (participant == null || !participant.isSkydiving()) return;
        if (!participant.isAirborne()) return; // skydive non ancora partito
        participant.setSkydiving(false);
        player.setGliding(false);

        // With the option off the locked elytra is left on, but the saved chestplate reference is
        // dropped either way.
        if (cfgBool("deploy.remove-elytra-on-land", true)) {
            ItemStack chest = player.getInventory().getChestplate();
            if (Items.isLocked(chest, plugin.lockedElytraKey())) {
                player.getInventory().setChestplate(participant.getSavedChestplate());
            }
        }
        participant.setSavedChestplate(null);
        player.setFallDistance(0f);
        // Breve immunità al danno da caduta dopo l'atterraggio
        fallImmunity.put(player.getUniqueId(), System.currentTimeMillis() + 2_000L);
        playSound(player, Sound.ENTITY_PLAYER_LEVELUP, 1.4f, "land");
        Text.actionBar(player, plugin.messages().raw("game.landed"));
    }

    // ------------------------------------------------------------------
    // Geyser: lancio in aria e planata con elytra bloccata
    // ------------------------------------------------------------------
    public void checkGeyser(Player player, Location to) {
        // Geysers work only with a loaded world, configured geyser blocks and the feature enabled.
        if (world == null || arena.getGeysers().isEmpty() || !cfgBool("geyser.enabled", true)) return;
        Participant participant = participants.get(player.getUniqueId());
        if (participant == null || !participant.isAlive() || participant.isSpectator()
                || participant.isKnocked() || participant.isSkydiving()) return;

        Long last = geyserCooldown.get(player.getUniqueId());
        long now = System.currentTimeMillis();
        // A 3-second cooldown per player stops repeated launches while standing on the geyser.
        if (last != null && now - last < 3000) return;

        int bx = to.getBlockX();
        int by = to.getBlockY();
        int bz = to.getBlockZ();
        for (BlockPos g : arena.getGeysers()) {
            // Triggers when the player's block column matches and the geyser is at feet level or
            // one below. Example: geyser at y=64, feet in block 65, so the launch fires.
            if (g.x() == bx && g.z() == bz && (g.y() == by || g.y() == by - 1)) {
                launchGeyser(player, participant);
                geyserCooldown.put(player.getUniqueId(), now);
                return;
            }
        }
    }

    private void launchGeyser(Player player, Participant participant) {
        // Reuses the skydive flags so landing, fall immunity and trail rendering work as after a
        // deploy skydive.
        participant.setSkydiving(true);
        participant.setAirborne(false);
        fallImmunity.put(player.getUniqueId(), Long.MAX_VALUE);
        // The current chestplate is saved so handleLanding can put it back in place of the locked
        // elytra.
        participant.setSavedChestplate(player.getInventory().getChestplate());
        player.getInventory().setChestplate(Items.lockedElytra(plugin.lockedElytraKey()));
        double power = cfgDouble("geyser.power", 2.5);
        // Straight-up launch with the configured power (default 2.5); the fall distance is zeroed
        // so the launch itself does no fall damage.
        player.setVelocity(new Vector(0, power, 0));
        player.setFallDistance(0f);
        playSound(player, Sound.ENTITY_GENERIC_EXPLODE, 1.2f, "geyser");
        if (player.getWorld() != null) {
            player.getWorld().spawnParticle(Particle.CLOUD, player.getLocation(), 40, 0.3, 0.5, 0.3, 0.1);
        }
        Text.actionBar(player, plugin.messages().raw("geyser.launched"));
        int delay = cfgInt("geyser.glide-delay-ticks", 8);
        // Gliding starts after the configured delay (at least 1 tick), pushing along the look
        // direction scaled by 0.6 with a slight upward Y of 0.1.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline() && participant.isSkydiving()) {
                player.setGliding(true);
                player.setVelocity(player.getLocation().getDirection().multiply(0.6).setY(0.1));
            }
        }, Math.max(1, delay));
    }

    private void release() {
        state = GameState.ACTIVE;
        // Placements and the gulag size gate come from the alive count at release, bots included.
        nextPlacement = aliveCount();
        matchPlayers = aliveCount();
        duels.clear();
        // One duel slot per configured gulag spawn pair, so several duels can run in parallel.
        for (Pos[] pair : arena.getGulagPairs()) duels.add(new GulagDuel(pair[0], pair[1]));
        dbg("MATCH ACTIVE: " + matchPlayers + " players, " + teams.size() + " teams, gulag="
                + (arena.hasGulag() ? (matchPlayers >= cfgInt("gulag.min-players", 3)
                        ? "ON (" + duels.size() + " parallel arena" + (duels.size() > 1 ? "s" : "") + ")" : "OFF (too few players)")
                        : "OFF (no spawns)"));
        activeSeconds = 0;
        dropsDone = 0;
        // With drops enabled the first drop is due after first-delay-seconds of active play;
        // otherwise drops are off.
        nextDropAt = cfgBool("supply-drop.enabled", true)
                ? cfgInt("supply-drop.first-delay-seconds", 90) : Integer.MAX_VALUE;
        zone.start(world, arena.getCenterX(), arena.getCenterZ(), arena.getRadius(), cfgMapList("zone.phases"));
        zone.configureDrift(cfgBool("zone.move.enabled", false),
                cfgInt("zone.move.from-phase", 3), cfgDouble("zone.move.max-drift", 0.6));
        for (Player player : onlinePlayers()) {
            zone.addViewer(player);
            zone.applyBorderTo(player);
            Text.title(player, plugin.messages().raw("game.released-title"),
                    plugin.messages().raw("game.released-subtitle"),
                    Duration.ZERO, Duration.ofSeconds(2), Duration.ofMillis(500));
            playSound(player, Sound.ENTITY_ENDER_DRAGON_GROWL, 0.6f, "deploy");
        }
        broadcast("game.started", Text.ph("alive", aliveCount()));
        Bukkit.getPluginManager().callEvent(new GameStartEvent(this));
        // A match with a single team in contention ends at once through checkWin.
        checkWin(); // una sola squadra in gara: la partita termina subito
    }

    private void abortToLobby() {
        broadcast("admin.cannot-start");
        // Online players are restored; participants who are offline are dropped by
        // cleanupAfterMatch without restoration.
        for (Player player : onlinePlayers()) removeAndRestore(player);
        cleanupAfterMatch();
        state = GameState.WAITING;
    }

    // ==================================================================
    // Squadre
    // ==================================================================
    public int teamSize() {
        // Solo teams always have the mode's default size; duo and squad sizes can be overridden in
        // config.
        return switch (mode != null ? mode : arena.getMode()) {
            case SOLO -> TeamMode.SOLO.defaultSize();
            case DUO -> cfgInt("game.duo-size", TeamMode.DUO.defaultSize());
            case SQUAD -> cfgInt("game.squad-size", TeamMode.SQUAD.defaultSize());
        };
    }

    public int maxTeams() {
        int size = Math.max(1, teamSize());
        // Ceiling division then clamped: 24 players with size 4 give 6 teams, and the result stays
        // between 2 and the palette size.
        int teams = (maxPlayers() + size - 1) / size;
        return Math.max(2, Math.min(teams, GameTeam.paletteSize()));
    }

    private void assignTeams() {
        teams.clear();
        int size = teamSize();
        List<UUID> order = new ArrayList<>();
        // Spectators are left out; the order is join order from the participants map.
        for (Participant p : participants.values()) if (!p.isSpectator()) order.add(p.getUuid());

        // Solo mode gives each player a one-member team with ids 0, 1, 2, ... in join order.
        if (!mode.isTeam()) {
            int soloId = 0;
            for (UUID id : order) {
                GameTeam team = new GameTeam(soloId++);
                team.add(id);
                participants.get(id).setTeam(team);
                teams.add(team);
            }
            return;
        }

        // Teams are keyed by team index so manual picks, parties and fill-ins share the same
        // objects.
        Map<Integer, GameTeam> byId = new HashMap<>();
        Set<UUID> done = new HashSet<>();

        // 1) Scelte manuali della squadra, finché c'è posto
        for (UUID id : order) {
            Integer choice = teamChoices.get(id);
            if (choice == null) continue;
            GameTeam team = byId.computeIfAbsent(choice, GameTeam::new);
            if (team.size() < size) {
                team.add(id);
                participants.get(id).setTeam(team);
                done.add(id);
            }
        }

        // 2) Party tenute insieme nella stessa squadra
        for (UUID id : order) {
            if (done.contains(id)) continue;
            Party party = plugin.partyManager().getParty(id);
            if (party == null) continue;
            // A team with room for the whole party, so a half-filled team does not split it.
            GameTeam team = teamWithRoom(byId, size - Math.min(size, party.size()) + 1);
            for (UUID member : party.getMembers()) {
                // Members already placed or not active in this game (absent or spectators) are
                // skipped.
                if (done.contains(member) || !isActivePlayer(member)) continue;
                // A party that outgrows its team continues into the next team with room.
                if (team.size() >= size) team = teamWithRoom(byId, size);
                team.add(member);
                participants.get(member).setTeam(team);
                done.add(member);
            }
        }

        // 3) Riempimento delle squadre con posto libero
        for (UUID id : order) {
            if (done.contains(id)) continue;
            GameTeam team = teamWithRoom(byId, size);
            team.add(id);
            participants.get(id).setTeam(team);
            done.add(id);
        }
        // Empty teams are dropped and the rest are stored in ascending id order.
        byId.values().stream().filter(t -> t.size() > 0)
                .sorted(Comparator.comparingInt(GameTeam::getId)).forEach(teams::add);
    }

    /**
     * Returns the lowest-id team with fewer than size members; otherwise creates a team with the
     * smallest unused id. Example: ids 0 and 2 both full, so team 1 is created.
     */
    private GameTeam teamWithRoom(Map<Integer, GameTeam> byId, int size) {
        GameTeam best = null;
        for (GameTeam t : byId.values()) {
            if (t.size() < size && (best == null || t.getId() < best.getId())) best = t;
        }
        if (best != null) return best;
        int id = 0;
        while (byId.containsKey(id)) id++;
        GameTeam team = new GameTeam(id);
        byId.put(id, team);
        return team;
    }

    public boolean chooseTeam(Player player, int index) {
        if (!mode().isTeam()) { plugin.messages().send(player, "teamselect.solo"); return false; }
        if (!state.acceptsPlayers()) { plugin.messages().send(player, "teamselect.too-late"); return false; }
        // Valid indexes run from 0 to maxTeams - 1; re-picking the current team is refused without
        // a message.
        if (index < 0 || index >= maxTeams()) return false;
        Integer current = teamChoices.get(player.getUniqueId());
        if (current != null && current == index) return false;
        // Fullness counts recorded picks, not assigned members, since teams are only built at
        // match start.
        if (teamChoiceCount(index) >= teamSize()) {
            plugin.messages().send(player, "teamselect.full");
            return false;
        }
        teamChoices.put(player.getUniqueId(), index);
        plugin.messages().send(player, "teamselect.joined", Text.ph("team", index + 1));
        return true;
    }

    public int teamChoiceCount(int index) {
        int n = 0;
        for (Integer v : teamChoices.values()) if (v != null && v == index) n++;
        return n;
    }

    public Integer getTeamChoice(UUID uuid) { return teamChoices.get(uuid); }

    public TeamMode mode() { return mode != null ? mode : arena.getMode(); }

    // ==================================================================
    // Gulag
    // ==================================================================
    private boolean gulagWindowOpen() {
        // The latch set by gulagTick wins over every other condition.
        if (gulagPermanentlyClosed) return false;
        int minPlayers = cfgInt("gulag.min-players", 3);
        // Open only in ACTIVE (not in DEATHMATCH), with the feature on, gulag spawns set, enough
        // players at release and still alive, and within close-seconds of active play.
        return cfgBool("gulag.enabled", true) && arena.hasGulag()
                && matchPlayers >= minPlayers
                && aliveCount() >= minPlayers
                && state == GameState.ACTIVE
                && activeSeconds <= cfgInt("gulag.close-seconds", 240);
    }

    private boolean tryEnterGulag(Player victim, Participant participant, Player killer) {
        // The gulag can be entered once per match per participant.
        if (!gulagWindowOpen() || participant.isGulagUsed()) return false;

        participant.setGulagUsed(true);
        // Alive false plus inGulag true keeps the team in contention (isTeamDead) while removing
        // the player from the arena counts.
        participant.setAlive(false);
        participant.setInGulag(true);
        plugin.teamVisualManager().disableGlow(victim);

        dbg("GULAG enter: " + victim.getName() + " (dead=" + victim.isDead() + ", zone=" + diedToZone(victim.getUniqueId()) + ")");
        // The zone death message is broadcast only when zone damage hit the victim within the last
        // 1.5 seconds.
        if (diedToZone(victim.getUniqueId()))
            broadcast("death.zone", Text.ph("victim", victim.getName()), Text.ph("alive", aliveCount()));
        if (killer != null && !killer.equals(victim) && participants.containsKey(killer.getUniqueId()))
            broadcast("gulag.sent", Text.ph("victim", victim.getName()), Text.ph("killer", killer.getName()));
        else
            broadcast("gulag.sent-nokiller", Text.ph("victim", victim.getName()));
        // The zone timestamp is cleared so a later death is not taken as a zone death.
        zoneDamageTime.remove(victim.getUniqueId());

        Text.title(victim, plugin.messages().raw("gulag.sent-title"),
                plugin.messages().raw("gulag.sent-subtitle"),
                Duration.ZERO, Duration.ofSeconds(3), Duration.ofMillis(500));
        playSound(victim, Sound.BLOCK_PORTAL_TRIGGER, 0.7f, "gulag-enter");

        // A dead player entity cannot be moved or re-kitted, so the hold and the queue entry are
        // set up here only when the victim is not dead; setupGulagHold is public for the later
        // case.
        if (!victim.isDead()) setupGulagHold(victim);
        return true;
    }

    // ------------------------------------------------------------------
    // Gulag a duelli multipli: arene parallele + coda di attesa
    // ------------------------------------------------------------------
    private void gulagTick() {
        // Nothing to run without gulag spawns or duel slots.
        if (!arena.hasGulag() || duels.isEmpty()) return;

        // Alla chiusura della finestra il gulag resta chiuso per il resto della partita.
        boolean windowOpen = gulagWindowOpen();
        // The first tick the window is closed latches the gulag shut and announces it if anyone
        // was still waiting.
        if (!windowOpen && !gulagPermanentlyClosed) {
            gulagPermanentlyClosed = true;
            if (!gulagQueue.isEmpty()) broadcast("gulag.closed", Text.ph("alive", aliveCount()));
        }

        // Nessuno in arena, nessun duello e un solo giocatore pronto in coda: rientra in partita
        boolean anyDuelRunning = duels.stream().anyMatch(d -> !d.isFree());
        // When nobody is left in the arena, no duel runs and exactly one player is ready, that
        // player returns to the match so the round is not stuck waiting on the gulag.
        if (!anyDuelRunning && readyQueueCount() == 1 && arenaAliveTeamCount() == 0) {
            UUID last = pollGulagQueue();
            if (last != null) {
                Participant p = participants.get(last);
                Player pl = Bukkit.getPlayer(last);
                // An online human is redeployed with gulagWin; a bot (or an offline human) is only
                // flagged alive again.
                if (p != null && !p.isBot() && pl != null && pl.isOnline()) gulagWin(pl, p);
                else if (p != null) { p.setInGulag(false); p.setAlive(true); }
            }
            checkWin();
            return;
        }
        // Gulag chiuso e nessun duello possibile: chi resta in coda viene eliminato.
        if (gulagPermanentlyClosed && !anyDuelRunning && readyQueueCount() < 2) {
            List<UUID> remaining = new ArrayList<>(gulagQueue);
            gulagQueue.clear();
            for (UUID id : remaining) {
                Participant p = participants.get(id);
                if (p != null && p.isInGulag()) eliminateGulagFighter(id);
            }
            return;
        }

        // Avvio automatico dei duelli liberi: piccolo respiro tra abbinamenti, breve se la coda è piena
        if (readyQueueCount() < 2) {
            gulagStartDelay = cfgInt("gulag.start-delay-seconds", 2);
        } else {
            // Fast mode caps the delay at 1 so pairings come almost every tick.
            if (fastGulag()) gulagStartDelay = Math.min(gulagStartDelay, 1);
            if (gulagStartDelay <= 0) {
                for (GulagDuel duel : duels) {
                    // Stops filling slots as soon as a pairing fails, such as when only teammates
                    // are left in the queue.
                    if (duel.isFree() && readyQueueCount() >= 2 && !tryStartDuel(duel)) break;
                }
                gulagStartDelay = fastGulag() ? 1 : cfgInt("gulag.start-delay-seconds", 2);
            } else gulagStartDelay--;
        }

        // Tick di ogni duello in corso (snapshot: un duello può terminare e modificare la coda)
        for (GulagDuel duel : new ArrayList<>(duels)) {
            if (state != GameState.ACTIVE && state != GameState.DEATHMATCH) return;
            if (!duel.isFree()) tickDuel(duel);
        }
    }

    /** Tick di un duello gulag (PvP 1v1 o duello virtuale con bot). */
    private void tickDuel(GulagDuel duel) {
        // Bot duels only count down; when the counter hits 0 the winner is picked and the duel
        // resolved.
        if (duel.botDuel) {
            duel.countdown--;
            if (duel.countdown <= 0) {
                UUID winner = pickBotDuelWinner(duel.a, duel.b);
                UUID loser = winner.equals(duel.a) ? duel.b : duel.a;
                resolveDuel(duel, winner, loser);
            }
            return;
        }

        Player pa = Bukkit.getPlayer(duel.a);
        Player pb = Bukkit.getPlayer(duel.b);

        // Chi si è disconnesso perde il duello in automatico
        if (pa == null || !pa.isOnline()) { resolveDuel(duel, duel.b, duel.a); return; }
        if (pb == null || !pb.isOnline()) { resolveDuel(duel, duel.a, duel.b); return; }

        // Pre-fight phase: one title and sound per second, and the fight opens on the tick that
        // reaches 0.
        if (!duel.fighting) {
            duel.countdown--;
            if (duel.countdown <= 0) {
                startFight(duel, pa, pb);
            } else {
                String t = plugin.messages().raw("gulag.countdown-title").replace("<n>", String.valueOf(duel.countdown));
                Text.title(pa, t, "", Duration.ZERO, Duration.ofSeconds(1), Duration.ZERO);
                Text.title(pb, t, "", Duration.ZERO, Duration.ofSeconds(1), Duration.ZERO);
                playSound(pa, Sound.BLOCK_NOTE_BLOCK_HAT, 1.2f, "gulag-countdown");
                playSound(pb, Sound.BLOCK_NOTE_BLOCK_HAT, 1.2f, "gulag-countdown");
            }
            return;
        }

        // Modalità coda veloce: se la coda cresce MENTRE si duella, accorcia SUBITO
        // la durata restante di questo combattimento.
        if (fastGulag()) {
            int fast = Math.max(5, cfgInt("gulag.fast-duel-seconds", 25));
            if (duel.timer > fast) {
                duel.timer = fast;
                dbg("GULAG fast mode: queue grew mid-duel -> timer cut to " + fast + "s");
                String hurry = plugin.messages().raw("gulag.hurry");
                Text.title(pa, hurry, "", Duration.ZERO, Duration.ofSeconds(1), Duration.ofMillis(300));
                Text.title(pb, hurry, "", Duration.ZERO, Duration.ofSeconds(1), Duration.ofMillis(300));
            }
        }
        duel.timer--;
        Text.actionBar(pa, plugin.messages().raw("gulag.timer"), Text.ph("seconds", Math.max(0, duel.timer)));
        Text.actionBar(pb, plugin.messages().raw("gulag.timer"), Text.ph("seconds", Math.max(0, duel.timer)));
        // At time-out the higher health wins; equal health is a draw in which both fighters are
        // eliminated.
        if (duel.timer <= 0) {
            double ha = pa.getHealth();
            double hb = pb.getHealth();
            if (hb > ha) resolveDuel(duel, duel.b, duel.a);
            else if (ha > hb) resolveDuel(duel, duel.a, duel.b);
            else resolveGulagDraw(duel);
        }
    }

    /** Tempo scaduto con HP uguali: entrambi eliminati. */
    private void resolveGulagDraw(GulagDuel duel) {
        UUID a = duel.a;
        UUID b = duel.b;
        // The slot is freed before the eliminations so duelOf no longer finds either fighter
        // during them.
        duel.reset();
        dbg("GULAG draw (equal HP): both eliminated " + nameOf(a) + " & " + nameOf(b));
        broadcast("gulag.draw");
        eliminateGulagFighter(a);
        eliminateGulagFighter(b);
    }

    /** Elimina un giocatore in gulag (reale o bot), es. dopo un pareggio. */
    private void eliminateGulagFighter(UUID id) {
        Participant p = participants.get(id);
        if (p == null) return;
        Player pl = Bukkit.getPlayer(id);
        // Online humans become spectators through doEliminate; bots and offline players are
        // finalized without messages to them.
        if (!p.isBot() && pl != null && pl.isOnline()) doEliminate(pl, p, null, true);
        else finalizeAbsentElimination(p, true);
    }

    /** Avvia un duello libero se ci sono almeno 2 giocatori in coda con un abbinamento valido. */
    private boolean tryStartDuel(GulagDuel duel) {
        // Pairings only happen while the match is in ACTIVE or DEATHMATCH.
        if (state != GameState.ACTIVE && state != GameState.DEATHMATCH) return false;
        if (!duel.isFree()) return false;
        UUID a = pollGulagQueue();
        if (a == null) return false;
        UUID b = pollGulagOpponent(a);
        if (b == null) {
            // Nessun avversario valido (es. in coda solo compagni di squadra): aspetto.
            gulagQueue.addFirst(a);
            Player pa = Bukkit.getPlayer(a);
            if (pa != null) Text.actionBar(pa, plugin.messages().raw("gulag.waiting"));
            return false;
        }
        beginDuel(duel, a, b);
        return true;
    }

    /** Cerca in coda il prossimo avversario valido per {@code a}. */
    private UUID pollGulagOpponent(UUID a) {
        // Discards entries that left the gulag or are offline; teammates of a are set aside and
        // put back at the front in their original order. Example: queue [M (a's mate), X] finds X
        // and leaves [M].
        List<UUID> skipped = new ArrayList<>();
        UUID found = null;
        while (!gulagQueue.isEmpty()) {
            UUID id = gulagQueue.poll();
            Participant p = participants.get(id);
            if (p == null || !p.isInGulag()) continue; // usciti: scartati
            boolean ready = p.isBot() || (Bukkit.getPlayer(id) != null && Bukkit.getPlayer(id).isOnline());
            if (!ready) continue; // offline: scartato
            // Niente duelli tra compagni di squadra: rimesso in coda.
            if (mode.isTeam() && sameTeam(a, id)) { skipped.add(id); continue; }
            found = id;
            break;
        }
        for (int i = skipped.size() - 1; i >= 0; i--) gulagQueue.addFirst(skipped.get(i));
        return found;
    }

    /** Giocatori in coda pronti a combattere (bot o giocatori online). */
    private int readyQueueCount() {
        int n = 0;
        for (UUID id : gulagQueue) {
            Participant p = participants.get(id);
            if (p == null || !p.isInGulag()) continue;
            // Bukkit.getPlayer returns only online players, so a non-null result counts as ready.
            if (p.isBot() || Bukkit.getPlayer(id) != null) n++;
        }
        return n;
    }

    /** Prossimo giocatore pronto della coda (usciti/offline vengono scartati). */
    private UUID pollGulagQueue() {
        // Stale or offline entries are dropped from the queue as they are reached; null means
        // nobody is ready.
        while (!gulagQueue.isEmpty()) {
            UUID id = gulagQueue.poll();
            Participant p = participants.get(id);
            if (p == null || !p.isInGulag()) continue;
            if (p.isBot() || (Bukkit.getPlayer(id) != null && Bukkit.getPlayer(id).isOnline())) return id;
        }
        return null;
    }

    /** Coda sopra soglia → modalità veloce: countdown e duelli più brevi. */
    private boolean fastGulag() {
        int threshold = cfgInt("gulag.fast-queue-threshold", 2);
        // A threshold of 0 or less turns fast mode off. With the default of 2, any two ready
        // players already trigger it.
        return threshold > 0 && readyQueueCount() >= threshold;
    }

    private void beginDuel(GulagDuel duel, UUID a, UUID b) {
        duel.a = a;
        duel.b = b;
        // The wait slots are released so new arrivals can take those places in the room.
        freeWaitSlot(a);
        freeWaitSlot(b);
        duel.fighting = false;
        duel.countdown = cfgInt("gulag.countdown-seconds", 3);
        duel.timer = cfgInt("gulag.duel-seconds", 30);
        // Fast mode shortens both phases. Example: countdown 3 with fast countdown 1 gives 1; duel
        // 30 with fast duel 25 gives 25. Floors of 1 and 5 seconds apply.
        if (fastGulag()) {
            duel.countdown = Math.min(duel.countdown, Math.max(1, cfgInt("gulag.fast-countdown-seconds", 1)));
            duel.timer = Math.min(duel.timer, Math.max(5, cfgInt("gulag.fast-duel-seconds", 25)));
            dbg("GULAG fast mode: queue=" + readyQueueCount() + " -> duel capped at " + duel.timer + "s");
        }
        duel.botDuel = isBot(a) || isBot(b);

        Player pa = Bukkit.getPlayer(a);
        Player pb = Bukkit.getPlayer(b);
        // Bots have no player entity, so only humans are teleported and kitted.
        if (!isBot(a)) setupFighter(pa, duel.spawnA);
        if (!isBot(b)) setupFighter(pb, duel.spawnB);

        if (!isBot(a) && pa != null)
            Text.title(pa, plugin.messages().raw("gulag.duel-title"), plugin.messages().raw("gulag.duel-subtitle"),
                    Duration.ZERO, Duration.ofSeconds(2), Duration.ofMillis(500), Text.ph("opponent", nameOf(b)));
        if (!isBot(b) && pb != null)
            Text.title(pb, plugin.messages().raw("gulag.duel-title"), plugin.messages().raw("gulag.duel-subtitle"),
                    Duration.ZERO, Duration.ofSeconds(2), Duration.ofMillis(500), Text.ph("opponent", nameOf(a)));

        dbg("GULAG duel begin: " + nameOf(a) + " vs " + nameOf(b) + (duel.botDuel ? " (virtual/bot)" : " (real)"));
    }

    /** Prepara un fighter gulag: reset condizioni, kit, invulnerabilità fino al via. */
    private void setupFighter(Player player, Pos spawn) {
        // Nothing happens without the player, the spawn or the match world.
        if (player == null || spawn == null || world == null) return;
        player.teleport(spawn.toLocation(world));
        player.setGameMode(GameMode.SURVIVAL);
        player.getInventory().clear();
        player.getInventory().setArmorContents(null);
        // Via tutti gli effetti attivi
        for (PotionEffect e : player.getActivePotionEffects()) player.removePotionEffect(e.getType());
        giveGulagKit(player);
        player.setHealth(maxHealth(player));
        player.setFoodLevel(20);
        player.setSaturation(20f);
        player.setFireTicks(0);
        player.setFallDistance(0f);
        player.setAllowFlight(false);
        player.setFlying(false);
        player.setCollidable(true);
        // Invulnerability and near-total slowness (amplifier 250 for 200 ticks) hold both fighters
        // still and unharmed until startFight removes them.
        player.setInvulnerable(true); // nessun danno prima del via
        // Immobilità durante il countdown
        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 200, 250, false, false));
        // Il bordo della zona non serve nel gulag
        zone.removeViewer(player);
        if (plugin.visibilityManager() != null) plugin.visibilityManager().refresh(player);
    }

    private void startFight(GulagDuel duel, Player pa, Player pb) {
        duel.fighting = true;
        dbg("GULAG FIGHT! " + pa.getName() + " vs " + pb.getName() + " (PvP now enabled)");
        // Both fighters are released at the same moment so neither can strike first.
        for (Player p : new Player[] {pa, pb}) {
            p.setInvulnerable(false);
            p.removePotionEffect(PotionEffectType.SLOWNESS);
            Text.title(p, plugin.messages().raw("gulag.fight-title"), "",
                    Duration.ZERO, Duration.ofSeconds(1), Duration.ofMillis(300));
            playSound(p, Sound.ENTITY_ENDER_DRAGON_GROWL, 0.7f, "gulag-fight");
        }
    }

    private UUID pickBotDuelWinner(UUID a, UUID b) {
        boolean aBot = isBot(a);
        boolean bBot = isBot(b);
        // A human always beats a bot; two bots get a coin flip.
        if (aBot && !bBot) return b;          // contro un bot vince sempre l'umano
        if (bBot && !aBot) return a;
        return ThreadLocalRandom.current().nextBoolean() ? a : b;
    }

    private void resolveDuel(GulagDuel duel, UUID winnerId, UUID loserId) {
        dbg("GULAG duel resolved: winner=" + nameOf(winnerId) + " loser=" + nameOf(loserId));
        // The slot is reset first so duelOf returns null during the winner and loser callbacks
        // that follow.
        duel.reset();

        Participant wp = winnerId != null ? participants.get(winnerId) : null;
        if (wp != null) {
            Player winner = Bukkit.getPlayer(winnerId);
            // A winning bot simply returns to play; a winning human is redeployed only when
            // online.
            if (wp.isBot()) {
                // Il bot vince: torna in partita
                wp.setInGulag(false);
                wp.setAlive(true);
                broadcast("gulag.won", Text.ph("victim", wp.getName()), Text.ph("alive", aliveCount()));
            } else if (winner != null && winner.isOnline()) {
                gulagWin(winner, wp);
            }
        }

        Participant lp = loserId != null ? participants.get(loserId) : null;
        if (lp != null) {
            Player loser = Bukkit.getPlayer(loserId);
            // An online human loser becomes a spectator through doEliminate; bots and offline
            // players go through finalizeAbsentElimination.
            if (!lp.isBot() && loser != null && loser.isOnline()) {
                doEliminate(loser, lp, null, true);
            } else {
                finalizeAbsentElimination(lp, true);
            }
        }
    }

    /** L'umano vince il gulag: rientra in partita (skydive o a terra nella zona attuale). */
    private void gulagWin(Player winner, Participant participant) {
        dbg("GULAG win: " + winner.getName() + " redeploys into the match");
        // The gulag-won flag is later written to stats by recordStats.
        participant.setInGulag(false);
        participant.setAlive(true);
        participant.setGulagWon(true);
        winner.setInvulnerable(false);
        winner.setCollidable(true);
        // Via tutti gli effetti attivi
        for (PotionEffect e : winner.getActivePotionEffects()) winner.removePotionEffect(e.getType());
        winner.setGameMode(GameMode.SURVIVAL);
        winner.getInventory().clear();
        winner.getInventory().setArmorContents(null);
        winner.setHealth(maxHealth(winner));
        winner.setFoodLevel(20);
        winner.setFireTicks(0);
        winner.setFallDistance(0f);
        winner.setAllowFlight(false);
        winner.setFlying(false);
        giveGulagRespawnKit(winner);

        zone.addViewer(winner);
        zone.applyBorderTo(winner);

        // With skydive redeploy the winner drops in from above; otherwise they are placed on the
        // ground at a random spot in the zone, or stay put if none was found.
        Location launch = cfgBool("gulag.redeploy-skydive", true) ? gulagRedeployLaunch() : null;
        if (launch != null) {
            deploySkydive(winner, participant, launch);             // elytra + immunità alla caduta
        } else {
            Location spot = randomZoneGroundLocation();             // a terra in un punto a caso nella zona
            if (spot != null) winner.teleport(spot);
        }
        // Breve resistenza dopo il rientro
        winner.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE,
                20 * cfgInt("gulag.respawn-protection-seconds", 3), 4, false, false));

        Text.title(winner, plugin.messages().raw("gulag.won-title"),
                plugin.messages().raw("gulag.won-subtitle"), Duration.ZERO, Duration.ofSeconds(3), Duration.ofMillis(500));
        playSound(winner, Sound.ENTITY_PLAYER_LEVELUP, 1.2f, "gulag-win");
        broadcast("gulag.won", Text.ph("victim", winner.getName()), Text.ph("alive", aliveCount()));

        if (plugin.teamVisualManager() != null) plugin.teamVisualManager().enableGlow(this, winner);
        if (plugin.visibilityManager() != null) plugin.visibilityManager().refresh(winner);
    }

    /** Duello del giocatore (se ne ha uno in corso), oppure null. */
    private GulagDuel duelOf(UUID uuid) {
        // Only busy slots are searched, so a free slot's stale fields cannot match.
        for (GulagDuel d : duels) {
            if (!d.isFree() && d.involves(uuid)) return d;
        }
        return null;
    }

    /** Un giocatore in gulag è uscito: libera lo slot e, se duellava, perde il duello. */
    private void gulagPlayerLeft(UUID uuid) {
        // The wait slot is released first, then a running duel is forfeited to the other fighter.
        freeWaitSlot(uuid);
        GulagDuel duel = duelOf(uuid);
        if (duel != null) {
            UUID other = uuid.equals(duel.a) ? duel.b : duel.a;
            resolveDuel(duel, other, uuid);
        }
    }

    /** Giocatore in attesa nella stanza del gulag. */
    public void setupGulagHold(Player player) {
        player.getInventory().clear();
        player.getInventory().setArmorContents(null);
        // Adventure mode plus invulnerability keeps waiting players from breaking blocks or
        // hurting each other in the room.
        player.setGameMode(GameMode.ADVENTURE);
        player.setHealth(maxHealth(player));
        player.setFoodLevel(20);
        player.setFireTicks(0);
        player.setFallDistance(0f);
        player.setAllowFlight(false);
        player.setFlying(false);
        player.setInvulnerable(true);
        player.setCollidable(true);
        for (PotionEffect e : player.getActivePotionEffects()) player.removePotionEffect(e.getType());

        Location hold = gulagHoldLocation(player.getUniqueId());
        if (hold != null) player.teleport(hold);
        // Nella stanza il bordo della zona non serve
        zone.removeViewer(player);
        // contains avoids adding the same player to the queue twice.
        if (!gulagQueue.contains(player.getUniqueId())) gulagQueue.add(player.getUniqueId());
        dbg("GULAG ready in hold: " + player.getName() + " (ready in queue=" + readyQueueCount() + ")");
    }

    /** Posizione di attesa nella stanza gulag: slot stabile del giocatore, altrimenti il punto medio tra i due spawn. */
    private Location gulagHoldLocation(UUID uuid) {
        if (world == null || !arena.hasGulag()) return null;
        List<Pos> waits = arena.getGulagWaits();
        if (!waits.isEmpty()) {
            // A stable slot per player keeps waiting players apart in the room.
            int slot = assignWaitSlot(uuid, waits.size());
            return waits.get(slot).toLocation(world);
        }
        // Nessun punto di attesa: centro tra i due spawn del gulag, un blocco più in alto
        Location first = arena.getGulagA().toLocation(world);
        Location second = arena.getGulagB().toLocation(world);
        // Midpoint of the two duel spawns, one block above the higher. Example: A (0,64,0) and B
        // (10,66,20) give (5,67,10).
        return new Location(world,
                (first.getX() + second.getX()) / 2.0,
                Math.max(first.getY(), second.getY()) + 1,
                (first.getZ() + second.getZ()) / 2.0);
    }

    private int assignWaitSlot(UUID uuid, int size) {
        Integer existing = gulagWaitSlot.get(uuid);
        // A kept slot is reused while it fits the current number of wait points.
        if (existing != null && existing < size) return existing;
        Set<Integer> used = new HashSet<>(gulagWaitSlot.values());
        // The lowest free slot is taken. Example: 3 points with 0 and 1 in use gives 2.
        for (int i = 0; i < size; i++) {
            if (!used.contains(i)) { gulagWaitSlot.put(uuid, i); return i; }
        }
        // Stanza piena: tutti sull'ultimo slot
        int slot = size - 1;
        gulagWaitSlot.put(uuid, slot);
        return slot;
    }

    private void freeWaitSlot(UUID uuid) { gulagWaitSlot.remove(uuid); }

    /** Toglie il bordo zona al giocatore. */
    public void clearZoneBorder(Player player) { zone.clearBorderFrom(player); }

    /** Riapplica il bordo zona al giocatore. */
    public void applyZoneBorder(Player player) { zone.applyBorderTo(player); }

    /** Dove respawna il giocatore dopo una morte da gulag. */
    public Location gulagRespawnLocation(UUID uuid) {
        // Falls back to 30 blocks above the arena centre when no hold location exists; null
        // without a world.
        Location hold = gulagHoldLocation(uuid);
        if (hold != null) return hold;
        return world != null
                ? new Location(world, arena.getCenterX(), arena.getCenterY() + 30, arena.getCenterZ()) : null;
    }

    /** Kit da combattimento del gulag (da config). */
    private void giveGulagKit(Player player) {
        // An unknown material name in config falls back to a stone sword.
        Material sword = material(cfgString("gulag.kit.sword", "STONE_SWORD"), Material.STONE_SWORD);
        player.getInventory().addItem(new ItemStack(sword));
        if (cfgBool("gulag.kit.armor", true)) {
            // Armatura di cuoio
            player.getInventory().setHelmet(new ItemStack(Material.LEATHER_HELMET));
            player.getInventory().setChestplate(new ItemStack(Material.LEATHER_CHESTPLATE));
            player.getInventory().setLeggings(new ItemStack(Material.LEATHER_LEGGINGS));
            player.getInventory().setBoots(new ItemStack(Material.LEATHER_BOOTS));
        }
        // Golden apples are added only for a count above 0.
        int apples = cfgInt("gulag.kit.golden-apples", 0);
        if (apples > 0) player.getInventory().addItem(new ItemStack(Material.GOLDEN_APPLE, apples));
        player.updateInventory();
    }

    /** Kit leggero del rientro dal gulag: solo arma + pane (niente armatura). */
    private void giveGulagRespawnKit(Player player) {
        // With the kit disabled the inventory is only resynced and left empty.
        if (!cfgBool("gulag.respawn-kit.enabled", true)) { player.updateInventory(); return; }
        Material sword = material(cfgString("gulag.respawn-kit.sword", "WOODEN_SWORD"), Material.WOODEN_SWORD);
        player.getInventory().addItem(new ItemStack(sword));
        int bread = cfgInt("gulag.respawn-kit.bread", 4);
        if (bread > 0) player.getInventory().addItem(new ItemStack(Material.BREAD, bread));
        player.updateInventory();
    }

    /**
     * Punto di redeploy skydive per il vincitore del gulag: spawn-point dedicato
     * (con spostamento casuale) oppure dentro la zona attuale, a quota configurata.
     */
    private Location gulagRedeployLaunch() {
        if (world == null) return null;
        // A negative spread is treated as 0.
        double spread = cfgDouble("gulag.redeploy-spread", 20.0);
        if (arena.getSkydive() != null) {
            Location base = arena.getSkydive().toLocation(world);
            double ang = ThreadLocalRandom.current().nextDouble() * Math.PI * 2;
            // The square root of a uniform value spreads points evenly over the disk. Example:
            // spread 20 and a random 0.25 give distance 10.
            double dist = Math.sqrt(ThreadLocalRandom.current().nextDouble()) * Math.max(0, spread);
            double x = base.getX() + Math.cos(ang) * dist;
            double z = base.getZ() + Math.sin(ang) * dist;
            return new Location(world, x, base.getY(), z, base.getYaw(), 0f);
        }
        // Nessuno skydive dedicato: punto casuale nella zona (raggio -5 di margine)
        double cx = zone.getCenterX();
        double cz = zone.getCenterZ();
        // Stays 5 blocks inside the current zone radius, with at least 8 blocks of spread.
        double r = Math.max(8.0, zone.currentRadius() - 5.0);
        double ang = ThreadLocalRandom.current().nextDouble() * Math.PI * 2;
        double dist = Math.sqrt(ThreadLocalRandom.current().nextDouble()) * r;
        double x = cx + Math.cos(ang) * dist;
        double z = cz + Math.sin(ang) * dist;
        int configHeight = cfgInt("deploy.skydive-default-height", 180);
        int ground = world.getHighestBlockYAt((int) x, (int) z);
        // Same height rule as skydiveLaunchLocation, measured at the chosen point.
        int height = Math.min(world.getMaxHeight() - 2, Math.max(configHeight, ground + 60));
        return new Location(world, x, height, z, 0f, 0f);
    }

    /** Punto casuale a terra dentro la zona (redeploy senza skydive). */
    private Location randomZoneGroundLocation() {
        if (world == null) return null;
        double cx = zone.getCenterX();
        double cz = zone.getCenterZ();
        double r = Math.max(8.0, zone.currentRadius() - 5.0);
        double ang = ThreadLocalRandom.current().nextDouble() * Math.PI * 2;
        double dist = Math.sqrt(ThreadLocalRandom.current().nextDouble()) * r;
        int x = (int) (cx + Math.cos(ang) * dist);
        int z = (int) (cz + Math.sin(ang) * dist);
        int y = world.getHighestBlockYAt(x, z) + 1;
        // Centres the player on the block, one block above the highest block.
        return new Location(world, x + 0.5, y, z + 0.5);
    }

    private Material material(String name, Material fallback) {
        try {
            // Unknown names fall back instead of throwing.
            return Material.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }

    public boolean isInGulag(UUID uuid) {
        Participant p = participants.get(uuid);
        return p != null && p.isInGulag();
    }

    /** Vero se in QUALUNQUE arena del gulag si sta combattendo in quel momento. */
    public boolean isGulagFightActive() {
        // Counts only duels in the fighting phase, not ones still counting down.
        for (GulagDuel d : duels) if (d.fighting) return true;
        return false;
    }

    /** Vero se questo giocatore sta combattendo in un duello. */
    public boolean isGulagFighter(UUID uuid) {
        GulagDuel d = duelOf(uuid);
        return d != null && d.fighting;
    }

    /** Vero se in gulag e non sta combattendo. */
    public boolean isGulagWaiting(UUID uuid) {
        Participant p = participants.get(uuid);
        // True also for fighters still in the pre-fight countdown of a duel.
        return p != null && p.isInGulag() && !isGulagFighter(uuid);
    }

    public boolean isInGulagDuel(UUID uuid) { return duelOf(uuid) != null; }
    private boolean isBot(UUID uuid) { Participant p = participants.get(uuid); return p != null && p.isBot(); }
    private String nameOf(UUID uuid) { Participant p = participants.get(uuid); return p != null ? p.getName() : "?"; }
    private boolean diedToZone(UUID uuid) {
        Long t = zoneDamageTime.get(uuid);
        // A death within 1500 ms of zone damage counts as a zone death.
        return t != null && System.currentTimeMillis() - t < 1500;
    }
    private void dbg(String msg) { plugin.debug(arena.getName() + "/" + state + " | " + msg); }

    /** Aggiunge fino a {@code n} bot alla partita in lobby. Ritorna quanti ne ha aggiunti. */
    public int addBots(int n) {
        // Bots can only be added while the game accepts players, and adding stops at the player
        // limit.
        if (!state.acceptsPlayers()) return 0;
        int added = 0;
        for (int i = 0; i < n && playerCount() < maxPlayers(); i++) {
            UUID id = UUID.randomUUID();
            // Bots get random UUIDs and no player entity, so no state is saved for them.
            Participant p = new Participant(id, "Bot-" + (++botCounter));
            p.setBot(true);
            registerParticipant(id, p);
            added++;
        }
        dbg("BOTS added: " + added + " (now " + playerCount() + " players)");
        return added;
    }

    /** Uccide fino a {@code n} bot vivi. Ritorna quanti ne ha uccisi. */
    public int killBots(int n) {
        // Targets are collected first because each kill can change participant state and reach
        // checkWin.
        List<Participant> alive = new ArrayList<>();
        for (Participant p : participants.values()) {
            // Bots already in the gulag or spectating are not candidates.
            if (p.isBot() && p.isAlive() && !p.isSpectator() && !p.isInGulag()) alive.add(p);
        }
        int killed = 0;
        for (Participant p : alive) {
            if (killed >= n) break;
            killBot(p);
            killed++;
        }
        return killed;
    }

    /** Rimuove tutti i bot (solo in lobby). Ritorna quanti ne ha tolti. */
    public int clearBots() {
        if (!state.acceptsPlayers()) return 0;
        int removed = 0;
        // The iterator removes entries directly, so the manager index is updated by hand here.
        for (Iterator<Map.Entry<UUID, Participant>> it = participants.entrySet().iterator(); it.hasNext();) {
            Map.Entry<UUID, Participant> entry = it.next();
            if (entry.getValue().isBot()) {
                plugin.gameManager().indexRemove(entry.getKey());
                it.remove();
                removed++;
            }
        }
        return removed;
    }

    private void killBot(Participant p) {
        if (!p.isAlive() || p.isSpectator()) return;
        // Mirrors tryEnterGulag for bots: with the window open and the gulag unused the bot is
        // queued directly, with no hold room.
        if (gulagWindowOpen() && !p.isGulagUsed()) {
            p.setGulagUsed(true);
            p.setAlive(false);
            p.setInGulag(true);
            // The +1 logs the count the bot is about to make, since it is queued only a few lines
            // later.
            dbg("BOT " + p.getName() + " -> gulag queue (ready in queue=" + (readyQueueCount() + 1) + ")");
            broadcast("gulag.sent-nokiller", Text.ph("victim", p.getName()));
            gulagQueue.add(p.getUuid());
            checkWin();
            return;
        }
        dbg("BOT " + p.getName() + " eliminated (no gulag)");
        finalizeAbsentElimination(p, false);
    }

    /** Elimina in modo definitivo un participant che non può ricevere messaggi/title (bot o assente). */
    private void finalizeAbsentElimination(Participant p, boolean fromGulag) {
        p.setAlive(false);
        p.setInGulag(false);
        // Same placement step as doEliminate: the current value goes to this participant, then
        // counts down to a floor of 1.
        p.setPlacement(nextPlacement);
        nextPlacement = Math.max(1, nextPlacement - 1);
        broadcast(fromGulag ? "gulag.lost" : "death.died", Text.ph("victim", p.getName()), Text.ph("alive", aliveCount()));
        GameTeam team = p.getTeam();
        // In team modes the online members of a team just wiped out are told.
        if (team != null && mode.isTeam() && isTeamDead(team)) {
            for (UUID member : team.getMembers()) {
                Player tm = Bukkit.getPlayer(member);
                if (tm != null) plugin.messages().send(tm, "team.eliminated");
            }
        }
        // The event carries no player and no killer, as the participant may have no entity.
        Bukkit.getPluginManager().callEvent(new PlayerEliminatedEvent(this, p, null, null));
        checkWin();
    }

    /** Vero se i due sono avversari in uno dei duelli gulag. */
    public boolean areGulagOpponents(UUID a, UUID b) {
        for (GulagDuel d : duels) {
            // Free slots hold nulls, and equals against null is false, so only active pairings can
            // match.
            if ((a.equals(d.a) && b.equals(d.b)) || (a.equals(d.b) && b.equals(d.a))) return true;
        }
        return false;
    }

    /** Un duellante è stato sconfitto durante il combattimento: vince l'avversario. */
    public void gulagFighterDefeated(UUID loser) {
        GulagDuel duel = duelOf(loser);
        // Only a defeat during the fight phase counts; during the countdown fighters are
        // invulnerable.
        if (duel == null || !duel.fighting) return;
        UUID winner = loser.equals(duel.a) ? duel.b : duel.a;
        resolveDuel(duel, winner, loser);
    }

    private boolean isActivePlayer(UUID uuid) {
        Participant p = participants.get(uuid);
        return p != null && !p.isSpectator();
    }

    public boolean sameTeam(UUID a, UUID b) {
        Participant pa = participants.get(a);
        Participant pb = participants.get(b);
        // Same team means the very same GameTeam object; players without a team are never
        // teammates.
        return pa != null && pb != null && pa.getTeam() != null && pa.getTeam() == pb.getTeam();
    }

    // ==================================================================
    // Loop di gioco
    // ==================================================================
    public void tick() {
        // WAITING rechecks auto-start every tick, COUNTDOWN and DEPLOYING count down, combat
        // states run the match tick, and ENDING counts down to reset.
        switch (state) {
            // Sopra il minimo la partita parte da sola
            case WAITING -> { if (playerCount() >= minPlayers()) maybeStartCountdown(); }
            case COUNTDOWN -> handleCountdown();
            case DEPLOYING -> {
                if (worldReady) {
                    // Waits for finishDeploy to set worldReady, then counts the grace period down
                    // to release.
                    deployTimer--;
                    if (deployTimer <= 0) release();
                }
            }
            case ACTIVE, DEATHMATCH -> handleCombatTick();
            case ENDING -> {
                // After end-delay-seconds the players are restored and the world is deleted.
                endTimer--;
                if (endTimer <= 0) reset();
            }
            default -> { }
        }
    }

    private void handleCombatTick() {
        // The zone advances first so the outside check below uses the current border.
        zone.tick();
        activeSeconds++;

        // Danno zona
        double damage = cfgDouble("zone.damage-per-second", 2.0);
        for (Participant participant : participants.values()) {
            // Knocked, skydiving, dead and spectating participants take no zone damage.
            if (!participant.isAlive() || participant.isSpectator() || participant.isKnocked() || participant.isSkydiving()) continue;
            Player player = Bukkit.getPlayer(participant.getUuid());
            if (player != null && zone.isOutside(player.getLocation())) {
                // The timestamp is written before the damage so a death caused by this hit is seen
                // as a zone death.
                zoneDamageTime.put(participant.getUuid(), System.currentTimeMillis());
                player.damage(damage);
            }
        }

        // Order matters: knockdowns and disconnects resolve before the gulag tick, and the win
        // check runs last.
        tickKnockdowns();
        tickDisconnected();
        gulagTick();
        handleSupplyDrops();

        // Transizione a deathmatch quando la zona ha completato le fasi
        if (state == GameState.ACTIVE && zone.isFinished()) {
            state = GameState.DEATHMATCH;
            deathmatchSeconds = 0;
            dbg("DEATHMATCH started (gulag window now closed)");
            broadcast("deathmatch.started");
            for (Player p : onlinePlayers()) {
                Text.title(p, plugin.messages().raw("deathmatch.title"),
                        plugin.messages().raw("deathmatch.subtitle"),
                        Duration.ZERO, Duration.ofSeconds(2), Duration.ofMillis(500));
                playSound(p, Sound.ENTITY_WITHER_SPAWN, 0.6f, "deathmatch");
            }
        }

        // Deathmatch a tempo: allo scadere la zona si chiude su sé stessa
        if (state == GameState.DEATHMATCH && !zone.isCollapsing()) {
            deathmatchSeconds++;
            int timeout = cfgInt("game.deathmatch-timeout-seconds", 60);
            if (timeout > 0 && deathmatchSeconds >= timeout) {
                int collapse = Math.max(1, cfgInt("game.deathmatch-collapse-seconds", 20));
                dbg("DEATHMATCH timeout (" + timeout + "s) -> final zone collapse over " + collapse + "s");
                zone.startFinalCollapse(collapse);
                broadcast("deathmatch.collapse");
                for (Player p : onlinePlayers()) {
                    Text.title(p, plugin.messages().raw("deathmatch.collapse-title"),
                            plugin.messages().raw("deathmatch.collapse-subtitle"),
                            Duration.ZERO, Duration.ofSeconds(2), Duration.ofMillis(500));
                    playSound(p, Sound.ENTITY_WITHER_SPAWN, 0.7f, "deathmatch");
                }
            }
        }

        checkWin();
    }

    // ==================================================================
    // Eliminazioni
    // ==================================================================
    public void handleDeath(Player victim, Player killer) {
        Participant participant = participants.get(victim.getUniqueId());
        // Deaths of unknown, already dead or spectating participants are ignored.
        if (participant == null || !participant.isAlive() || participant.isSpectator()) return;
        dbg("DEATH: " + victim.getName() + " (killer=" + (killer != null ? killer.getName() : "none")
                + ", gulagUsed=" + participant.isGulagUsed() + ", skydiving=" + participant.isSkydiving() + ")");

        // Any knockdown is cleared first so its effects and glow do not carry into the gulag or
        // spectating.
        clearKnockedState(victim, participant);
        // The killer is credited whether the victim goes to the gulag or is eliminated.
        creditKiller(victim, killer);

        // The gulag is tried before elimination; a victim sent there is not eliminated and the win
        // check still runs.
        if (tryEnterGulag(victim, participant, killer)) {
            checkWin();
            return;
        }
        doEliminate(victim, participant, killer, false);
    }

    /** Conta la kill, feedback al killer, cosmetico e comandi-ricompensa. */
    private void creditKiller(Player victim, Player killer) {
        // Self-kills, kills without a killer and killers from outside this game earn nothing.
        if (killer == null || killer.equals(victim) || !participants.containsKey(killer.getUniqueId())) return;
        Participant killerPart = participants.get(killer.getUniqueId());
        killerPart.addKill();
        plugin.messages().send(killer, "death.kill-feedback", Text.ph("kills", killerPart.getKills()));
        playSound(killer, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.2f, "kill");
        plugin.cosmeticManager().playKill(victim.getLocation(), killer.getUniqueId());
        // Reward commands run as console with the killer's name.
        runRewardCommands("rewards.kill-commands", killer.getName());
    }

    /** Esegue le eliminazioni: broadcast, piazzamento, spettatore. */
    private void doEliminate(Player victim, Participant participant, Player killer, boolean fromGulag) {
        participant.setAlive(false);
        participant.setInGulag(false);
        // Example: with nextPlacement 7 the victim is placed 7th and the next one 6th.
        participant.setPlacement(nextPlacement);
        nextPlacement = Math.max(1, nextPlacement - 1);

        // Messaggi visti solo dalla vittima
        if (!fromGulag && diedToZone(victim.getUniqueId()))
            plugin.messages().send(victim, "death.zone-self");
        plugin.messages().send(victim, "death.eliminated-self", Text.ph("placement", participant.getPlacement()));

        String deathMsgKey;
        // Message priority: gulag loss, then a kill by another participant, then a recent zone
        // hit, then a generic death.
        if (fromGulag) {
            deathMsgKey = "gulag.lost";
            broadcast(deathMsgKey, Text.ph("victim", victim.getName()), Text.ph("alive", aliveCount()));
        } else if (killer != null && !killer.equals(victim) && participants.containsKey(killer.getUniqueId())) {
            deathMsgKey = "death.killed-by";
            broadcast(deathMsgKey, Text.ph("victim", victim.getName()), Text.ph("killer", killer.getName()), Text.ph("alive", aliveCount()));
        } else if (diedToZone(victim.getUniqueId())) {
            deathMsgKey = "death.zone";
            broadcast(deathMsgKey, Text.ph("victim", victim.getName()), Text.ph("alive", aliveCount()));
        } else {
            deathMsgKey = "death.died";
            broadcast(deathMsgKey, Text.ph("victim", victim.getName()), Text.ph("alive", aliveCount()));
        }
        dbg("BROADCAST death of " + victim.getName() + " -> message key '"
                + deathMsgKey + "' (killer=" + (killer != null ? killer.getName() : "none")
                + ", fromGulag=" + fromGulag + ")");
        zoneDamageTime.remove(victim.getUniqueId());

        GameTeam team = participant.getTeam();
        // Teammates other than the victim are told when this death wipes out the team.
        if (team != null && mode.isTeam() && isTeamDead(team)) {
            for (UUID member : team.getMembers()) {
                Player tm = Bukkit.getPlayer(member);
                if (tm != null && !tm.equals(victim)) plugin.messages().send(tm, "team.eliminated");
            }
        }
        Bukkit.getPluginManager().callEvent(new PlayerEliminatedEvent(this, participant, victim, killer));

        // Vittima online e non morta: diventa subito spettatore
        if (victim.isOnline() && !victim.isDead()) {
            if (fromGulag && world != null) {
                // Dal gulag torna sopra l'arena
                victim.teleport(new Location(world, arena.getCenterX(), arena.getCenterY() + 30, arena.getCenterZ()));
            }
            dbg("ELIMINATED -> spectator: " + victim.getName()
                    + " (fromGulag=" + fromGulag + ", killer=" + (killer != null ? killer.getName() : "none") + ")");
            plugin.playerManager().makeSpectator(victim);
            zone.applyBorderTo(victim);
            Text.title(victim, plugin.messages().raw("death.spectator-title"),
                    plugin.messages().raw("death.spectator-subtitle"),
                    Duration.ZERO, Duration.ofSeconds(3), Duration.ofMillis(500));
        }
        checkWin();
    }

    private boolean isTeamDead(GameTeam team) {
        for (UUID member : team.getMembers()) {
            Participant p = participants.get(member);
            // Members missing from the map count as dead, so a team with nobody left in the map is
            // dead.
            if (p != null && (p.isAlive() || p.isInGulag())) return false;
        }
        return true;
    }

    private void checkWin() {
        // Win checks only run in combat states, which also stops repeat calls once endGame has set
        // ENDING.
        if (state != GameState.ACTIVE && state != GameState.DEATHMATCH) return;

        // Team ancora in gara: chi è fisicamente in arena oppure in gulag.
        // Un team i cui membri sono tutti in gulag NON è ancora eliminato —
        // questo fa aspettare la fine del match finché il gulag non si risolve.
        List<GameTeam> aliveTeams = new ArrayList<>();
        for (GameTeam team : teams) if (!isTeamDead(team)) aliveTeams.add(team);
        // One team left wins; no team left ends the match without a winner.
        if (aliveTeams.size() <= 1) {
            endGame(aliveTeams.isEmpty() ? null : aliveTeams.get(0));
        }
    }

    // ==================================================================
    // Knockdown / revive (squadra)
    // ==================================================================
    public boolean tryKnockdown(Player victim, Player killer) {
        // Knockdowns exist only in team modes with the feature enabled.
        if (!mode.isTeam() || !cfgBool("knockdown.enabled", true)) return false;
        Participant participant = participants.get(victim.getUniqueId());
        if (participant == null || !participant.isAlive() || participant.isSpectator() || participant.isKnocked()) return false;
        GameTeam team = participant.getTeam();
        // A victim is downed only if another teammate could revive them; false means no knockdown
        // took place.
        if (team == null || !hasReviver(team, victim.getUniqueId())) return false;

        knock(victim, participant, killer);
        return true;
    }

    private boolean hasReviver(GameTeam team, UUID downed) {
        for (UUID member : team.getMembers()) {
            if (member.equals(downed)) continue;
            Participant p = participants.get(member);
            if (p != null && p.isAlive() && !p.isKnocked() && !p.isSpectator()) return true;
        }
        return false;
    }

    private void knock(Player victim, Participant participant, Player killer) {
        participant.setKnocked(true);
        participant.setBleedTicks(cfgInt("knockdown.bleed-seconds", 20));
        participant.setReviveTicks(0);
        participant.setKnockedBy(killer != null ? killer.getUniqueId() : null);

        // Health drops to 2 (one heart), or to the max health if that is lower.
        victim.setHealth(Math.min(2.0, maxHealth(victim)));
        victim.setFireTicks(0);
        int slow = cfgInt("knockdown.slowness-amplifier", 3);
        // "A terra": immobilità forte + colpi deboli + niente minare + visuale scura.
        victim.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, Integer.MAX_VALUE, slow, false, false));
        victim.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, Integer.MAX_VALUE, 250, false, false));
        victim.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, Integer.MAX_VALUE, 250, false, false));
        victim.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, Integer.MAX_VALUE, 0, false, false));
        // knockdown.glow picks who sees the downed player glow: "all", "off", or (any other value)
        // the team.
        switch (cfgString("knockdown.glow", "team").toLowerCase(Locale.ROOT)) {
            case "all" -> plugin.teamVisualManager().enableGlowForAll(victim);
            case "off" -> plugin.teamVisualManager().disableGlow(victim);
            default -> plugin.teamVisualManager().enableGlow(this, victim);
        }
        victim.setPose(Pose.SWIMMING, true); // visivamente a terra (riapplicata da refreshDownedPoses)

        Text.title(victim, plugin.messages().raw("knock.downed-title"),
                plugin.messages().raw("knock.downed-subtitle"), Duration.ZERO, Duration.ofSeconds(2), Duration.ofMillis(500));
        playSound(victim, Sound.ENTITY_PLAYER_HURT, 0.8f, "knock");
        broadcast("knock.downed", Text.ph("victim", victim.getName()), Text.ph("killer", killer != null ? killer.getName() : "?"));
    }

    private void tickKnockdowns() {
        // Read once per tick for every downed player.
        double radius = cfgDouble("knockdown.revive-radius", 3.0);
        int reviveSeconds = cfgInt("knockdown.revive-seconds", 5);

        // A copy is iterated since a bleed-out reaches handleDeath and can change participant
        // state.
        for (Participant participant : new ArrayList<>(participants.values())) {
            if (!participant.isKnocked()) continue;
            Player downed = Bukkit.getPlayer(participant.getUuid());
            if (downed == null) continue;

            Player reviver = findReviver(participant, downed, radius);
            if (reviver != null) {
                // One revive step per tick while a mate is in range. Example: revive-seconds 5
                // gives 60% after 3 ticks and a revive on the 5th.
                participant.setReviveTicks(participant.getReviveTicks() + 1);
                int pct = Math.min(100, participant.getReviveTicks() * 100 / Math.max(1, reviveSeconds));
                Text.actionBar(downed, plugin.messages().raw("knock.reviving"), Text.ph("percent", pct));
                Text.actionBar(reviver, plugin.messages().raw("knock.reviving-helper"), Text.ph("player", downed.getName()), Text.ph("percent", pct));
                if (participant.getReviveTicks() >= reviveSeconds) revive(downed, participant);
            } else {
                // Leaving the radius resets revive progress; bleeding continues only while nobody
                // is reviving.
                participant.setReviveTicks(0);
                participant.setBleedTicks(participant.getBleedTicks() - 1);
                Text.actionBar(downed, plugin.messages().raw("knock.bleeding"), Text.ph("seconds", Math.max(0, participant.getBleedTicks())));
                if (participant.getBleedTicks() <= 0) {
                    // On bleed-out the original knocker gets the kill credit if still online.
                    Player killer = participant.getKnockedBy() != null ? Bukkit.getPlayer(participant.getKnockedBy()) : null;
                    handleDeath(downed, killer);
                }
            }
        }
    }

    private Player findReviver(Participant downedPart, Player downed, double radius) {
        GameTeam team = downedPart.getTeam();
        if (team == null) return null;
        // Squared distance saves a square root; the first eligible mate in the same world and
        // radius is chosen.
        double radiusSq = radius * radius;
        for (UUID member : team.getMembers()) {
            if (member.equals(downed.getUniqueId())) continue;
            Participant p = participants.get(member);
            if (p == null || !p.isAlive() || p.isKnocked() || p.isSpectator()) continue;
            Player mate = Bukkit.getPlayer(member);
            if (mate != null && mate.getWorld() == downed.getWorld() && mate.getLocation().distanceSquared(downed.getLocation()) <= radiusSq) {
                return mate;
            }
        }
        return null;
    }

    private void revive(Player player, Participant participant) {
        double health = cfgDouble("knockdown.revive-health", 8.0);
        clearKnockedState(player, participant);
        // Revive health comes from config (default 8), capped at max health.
        player.setHealth(Math.min(health, maxHealth(player)));
        plugin.teamVisualManager().enableGlow(this, player);
        plugin.messages().send(player, "knock.revived");
        playSound(player, Sound.ENTITY_PLAYER_LEVELUP, 1.2f, "revive");
    }

    private void clearKnockedState(Player player, Participant participant) {
        // No-op for players not knocked, so callers may call it unconditionally.
        if (!participant.isKnocked()) return;
        participant.setKnocked(false);
        participant.setReviveTicks(0);
        participant.setBleedTicks(0);
        participant.setKnockedBy(null);
        // Removes these effect types whatever their source.
        player.removePotionEffect(PotionEffectType.SLOWNESS);
        player.removePotionEffect(PotionEffectType.WEAKNESS);
        player.removePotionEffect(PotionEffectType.MINING_FATIGUE);
        player.removePotionEffect(PotionEffectType.DARKNESS);
        plugin.teamVisualManager().disableGlow(player);
        player.setPose(Pose.STANDING, false);
    }

    /**
     * Riapplica la pose «a terra» a chi è in knockdown, con particelle marker
     * opzionali sopra il giocatore.
     */
    public void refreshDownedPoses() {
        // Only team modes have knockdowns to refresh.
        if (!mode.isTeam()) return;
        boolean marker = cfgBool("knockdown.marker-particles", true);
        for (Participant p : participants.values()) {
            if (!p.isKnocked()) continue;
            Player pl = Bukkit.getPlayer(p.getUuid());
            if (pl == null) continue;
            // The swimming pose is reapplied only when it has changed, keeping the player visually
            // on the ground.
            if (pl.getPose() != Pose.SWIMMING) pl.setPose(Pose.SWIMMING, true);
            if (marker && world != null && pl.getWorld() == world) {
                world.spawnParticle(Particle.DUST, pl.getLocation().add(0, 1.0, 0), 3,
                        0.25, 0.15, 0.25, new Particle.DustOptions(Color.fromRGB(255, 40, 40), 1.3f));
            }
        }
    }

    public boolean isKnocked(UUID uuid) {
        Participant p = participants.get(uuid);
        return p != null && p.isKnocked();
    }

    private double maxHealth(Player player) {
        AttributeInstance attr = player.getAttribute(Attribute.MAX_HEALTH);
        // 20.0 is used when the attribute is missing.
        return attr != null ? attr.getValue() : 20.0;
    }

    // ==================================================================
    // Supply drop: ender chest + inventario condiviso + fuochi d'artificio
    // ==================================================================
    private void handleSupplyDrops() {
        // Nothing happens before the scheduled time or without a world.
        if (activeSeconds < nextDropAt || world == null) return;
        int max = cfgInt("supply-drop.max-drops", 2);
        // A max of 0 or less means unlimited drops; once the cap is hit, drops are switched off.
        if (max > 0 && dropsDone >= max) { nextDropAt = Integer.MAX_VALUE; return; }
        spawnSupplyDrop();
        dropsDone++;
        int interval = cfgInt("supply-drop.interval-seconds", 0);
        // Without an interval only one drop happens. Example: first delay 90, interval 60, max 2
        // gives drops at 90 and 150, then at 210 the cap turns them off.
        nextDropAt = interval > 0 ? activeSeconds + interval : Integer.MAX_VALUE;
    }

    private void spawnSupplyDrop() {
        double cx = zone.getCenterX();
        double cz = zone.getCenterZ();
        double radius = zone.currentRadius();

        int bx, by, bz;
        List<BlockPos> inside = new ArrayList<>();
        for (BlockPos p : arena.getAirdrops()) {
            // Per-axis distance matches the square zone, so a configured airdrop point is chosen
            // only if it is inside the current square.
            if (Math.abs(p.x() + 0.5 - cx) <= radius && Math.abs(p.z() + 0.5 - cz) <= radius) inside.add(p);
        }
        if (!inside.isEmpty()) {
            BlockPos p = inside.get(ThreadLocalRandom.current().nextInt(inside.size()));
            bx = p.x(); by = p.y(); bz = p.z();
        } else {
            // Fallback: punto nei pressi del centro della zona
            double r = Math.max(8, radius * 0.7);
            bx = (int) Math.floor(cx + ThreadLocalRandom.current().nextDouble(-r, r));
            bz = (int) Math.floor(cz + ThreadLocalRandom.current().nextDouble(-r, r));
            by = world.getHighestBlockYAt(bx, bz) + 1;
        }

        // Cassa del drop: ender chest con inventario condiviso
        Block block = world.getBlockAt(bx, by, bz);
        // The block is set without physics updates; the crate is a separate 27-slot inventory
        // shared by everyone who opens this block.
        block.setType(Material.ENDER_CHEST, false);
        Inventory crate = Bukkit.createInventory(null, 27,
                Text.mm(cfgString("supply-drop.crate-title", "<gradient:#ff5f6d:#ffc371><bold>Rifornimento</bold></gradient>")));
        int min = Math.max(1, cfgInt("supply-drop.min-items", 6));
        int max = Math.max(min, cfgInt("supply-drop.max-items", 9));
        // Item count is uniform between min and max inclusive. Example: min 6, max 9 gives 6 plus
        // a value from 0 to 3.
        int count = min >= max ? min : min + ThreadLocalRandom.current().nextInt(max - min + 1);
        List<ItemStack> loot = plugin.lootManager().rollSupply(count);
        // Loot beyond the crate's 27 slots is dropped.
        for (int i = 0; i < loot.size() && i < crate.getSize(); i++) crate.setItem(i, loot.get(i));
        airdropCrates.put(block.getLocation(), crate);
        Location marker = new Location(world, bx + 0.5, by, bz + 0.5);

        broadcast("supply.incoming", Text.ph("x", bx), Text.ph("z", bz));
        for (Player p : onlinePlayers()) {
            Text.title(p, plugin.messages().raw("supply.title"), plugin.messages().raw("supply.subtitle"),
                    Duration.ZERO, Duration.ofSeconds(2), Duration.ofMillis(500), Text.ph("x", bx), Text.ph("z", bz));
            playSound(p, Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 1.0f, "victory");
        }
        // A negative firework count is treated as 0.
        spawnFireworkBeacon(marker, Math.max(0, cfgInt("supply-drop.beacon-fireworks", 6)),
                "effects.firework.airdrop-color", "effects.firework.airdrop-fade");
    }

    private void spawnFireworkBeacon(Location loc, int times) {
        // The two-argument form uses the victory colours.
        spawnFireworkBeacon(loc, times, "effects.firework.victory-color", "effects.firework.victory-fade");
    }

    private void spawnFireworkBeacon(Location loc, int times, String colorPath, String fadePath) {
        if (loc.getWorld() == null) return;
        Color main = parseColor(cfgString(colorPath, "YELLOW"), Color.YELLOW);
        Color fade = parseColor(cfgString(fadePath, "RED"), Color.RED);
        new BukkitRunnable() {
            int left = times;
            @Override
            public void run() {
                // Post-decrement means times fireworks are fired and the task cancels on the next
                // run; it also stops once the world is gone or changed.
                if (left-- <= 0 || world == null || loc.getWorld() != world) { cancel(); return; }
                spawnFirework(loc, main, fade);
            }
        }.runTaskTimer(plugin, 0L, 12L);
    }

    /** Colore da nome (es. RED) o da "R,G,B"; colori separati per airdrop e festeggiamenti finali. */
    private Color parseColor(String value, Color fallback) {
        if (value == null || value.isBlank()) return fallback;
        String v = value.trim();
        if (v.contains(",")) {
            String[] parts = v.split(",");
            // Exactly three comma-separated parts are required; any other count or a non-number
            // gives the fallback.
            if (parts.length != 3) return fallback;
            try {
                // Each channel is clamped to 0..255. Example: "300,-5,60" gives 255, 0, 60.
                return Color.fromRGB(clampColor(Integer.parseInt(parts[0].trim())),
                        clampColor(Integer.parseInt(parts[1].trim())),
                        clampColor(Integer.parseInt(parts[2].trim())));
            } catch (NumberFormatException ex) {
                return fallback;
            }
        }
        // Name matching is case-insensitive with a few aliases; unknown names return the fallback.
        return switch (v.toUpperCase(Locale.ROOT)) {
            case "WHITE" -> Color.WHITE;
            case "SILVER" -> Color.SILVER;
            case "GRAY" -> Color.GRAY;
            case "BLACK" -> Color.BLACK;
            case "RED" -> Color.RED;
            case "MAROON" -> Color.MAROON;
            case "YELLOW" -> Color.YELLOW;
            case "OLIVE" -> Color.OLIVE;
            case "LIME", "GREEN" -> Color.LIME;
            case "AQUA", "CYAN" -> Color.AQUA;
            case "TEAL" -> Color.TEAL;
            case "BLUE" -> Color.BLUE;
            case "NAVY" -> Color.NAVY;
            case "FUCHSIA", "MAGENTA", "PINK" -> Color.FUCHSIA;
            case "PURPLE" -> Color.PURPLE;
            case "ORANGE" -> Color.ORANGE;
            default -> fallback;
        };
    }

    private int clampColor(int v) {
        return Math.max(0, Math.min(255, v));
    }

    private void spawnFirework(Location loc, Color mainColor, Color fadeColor) {
        if (loc.getWorld() == null) return;
        Firework fw = loc.getWorld().spawn(loc, Firework.class);
        FireworkMeta meta = fw.getFireworkMeta();
        meta.addEffect(FireworkEffect.builder()
                .withColor(mainColor).withFade(fadeColor)
                .with(FireworkEffect.Type.BALL_LARGE).flicker(true).build());
        // Power 1 gives a short flight before the burst.
        meta.setPower(1);
        fw.setFireworkMeta(meta);
    }

    /** Scia cosmetica dei giocatori in skydive. */
    public void renderCosmeticTrails() {
        // Trails are drawn only during deploy and the active phase, for players still skydiving.
        if (state != GameState.DEPLOYING && state != GameState.ACTIVE) return;
        for (Participant participant : participants.values()) {
            if (!participant.isSkydiving()) continue;
            Player player = Bukkit.getPlayer(participant.getUuid());
            if (player != null) plugin.cosmeticManager().playTrail(player);
        }
    }

    /** Inventario condiviso dell'airdrop in quel blocco, oppure null. */
    public Inventory getAirdropInventory(Location blockLocation) {
        // Returns null when no drop crate exists at that block.
        return airdropCrates.get(blockLocation);
    }

    // ==================================================================
    // Effetti visivi: geyser, airdrop, bordo zona
    // ==================================================================
    /**
     * Marker verticali sopra i geyser, disegnati solo se qualcuno nel mondo
     * della partita è entro 48 blocchi in orizzontale.
     */
    public void renderGeysers() {
        if (world == null || arena.getGeysers().isEmpty()
                || !cfgBool("geyser.enabled", true) || !cfgBool("geyser.marker", true)) return;
        // Markers are drawn during deploy, active and deathmatch only.
        if (state != GameState.ACTIVE && state != GameState.DEATHMATCH && state != GameState.DEPLOYING) return;

        int height = Math.max(1, cfgInt("geyser.marker-height", 20));
        List<Player> online = onlinePlayers();
        for (BlockPos g : arena.getGeysers()) {
            double cx = g.x() + 0.5, cy = g.y(), cz = g.z() + 0.5;
            boolean near = false;
            for (Player p : online) {
                if (p.getWorld() != world) continue;
                double dx = p.getLocation().getX() - cx, dz = p.getLocation().getZ() - cz;
                // Horizontal distance only: 48 squared is 2304, so height does not matter.
                if (dx * dx + dz * dz < 48 * 48) { near = true; break; }
            }
            if (!near) continue;
            // Two particle kinds are stacked every block from one block above the geyser up to the
            // marker height.
            for (int y = 0; y < height; y++) {
                double py = cy + 1 + y;
                world.spawnParticle(Particle.END_ROD, cx, py, cz, 6, 0.45, 0.1, 0.45, 0);
                world.spawnParticle(Particle.CLOUD, cx, py, cz, 4, 0.85, 0.1, 0.85, 0.01);
            }
        }
    }

    /**
     * Colonnine luminose sopra gli airdrop.
     * Visibili fino a 30 blocchi sopra il baule.
     */
    public void renderAirdropBeams() {
        if (world == null || airdropCrates.isEmpty()) return;
        for (Location loc : airdropCrates.keySet()) {
            // Thirty particle points, one block apart, above each crate.
            for (int y = 1; y <= 30; y++) {
                world.spawnParticle(Particle.END_ROD, loc.getX() + 0.5, loc.getY() + y, loc.getZ() + 0.5,
                        1, 0.0, 0.0, 0.0, 0.0);
            }
        }
    }

    /**
     * Bordo della zona: cortina rossa verticale ai quattro lati del quadrato,
     * disegnata solo per chi è vicino al lato (entro 14 blocchi) e non è in gulag.
     */
    public void renderZoneWall() {
        if (!cfgBool("effects.zone-particles", true)) return;
        if (state != GameState.ACTIVE && state != GameState.DEATHMATCH) return;
        double r = zone.currentRadius();
        // A collapsed or missing zone draws nothing.
        if (r <= 0 || world == null) return;
        double cx = zone.getCenterX(), cz = zone.getCenterZ();
        // The zone is a square of half-side r around the centre.
        double minX = cx - r, maxX = cx + r, minZ = cz - r, maxZ = cz + r;
        Color wallColor = parseColor(cfgString("effects.zone-particle-color", "255,60,60"), Color.fromRGB(255, 60, 60));
        Particle.DustOptions dust = new Particle.DustOptions(wallColor, 1.5f);

        for (Player player : onlinePlayers()) {
            // Players in other worlds or in the gulag get no wall drawn.
            if (player.getWorld() != world || isInGulag(player.getUniqueId())) continue;
            double px = player.getLocation().getX(), pz = player.getLocation().getZ();
            double py = player.getLocation().getY();
            // Lati a x fissa (ovest/est) vicino al giocatore
            drawEdgeX(minX, px, pz, py, minZ, maxZ, dust);
            drawEdgeX(maxX, px, pz, py, minZ, maxZ, dust);
            // Lati a z fissa (nord/sud) vicino al giocatore
            drawEdgeZ(minZ, px, pz, py, minX, maxX, dust);
            drawEdgeZ(maxZ, px, pz, py, minX, maxX, dust);
        }
    }

    /** Tratto di bordo a x fissa attorno al giocatore (±12 blocchi, 5 particelle in altezza). */
    private void drawEdgeX(double edgeX, double px, double pz, double py, double minZ, double maxZ, Particle.DustOptions dust) {
        // Only edges within 14 blocks of the player are drawn. Example: a player at z=100 next to
        // an edge with minZ 95 gets z from 95 to 112, five particles high from py-1 to py+3.
        if (Math.abs(px - edgeX) > 14) return;
        double from = Math.max(minZ, pz - 12), to = Math.min(maxZ, pz + 12);
        for (double z = from; z <= to; z += 1.0) {
            for (double y = py - 1; y <= py + 3; y += 1.0)
                world.spawnParticle(Particle.DUST, edgeX, y, z, 1, dust);
        }
    }

    /** Tratto di bordo a z fissa attorno al giocatore (±12 blocchi, 5 particelle in altezza). */
    private void drawEdgeZ(double edgeZ, double px, double pz, double py, double minX, double maxX, Particle.DustOptions dust) {
        // Same as drawEdgeX with the axes swapped.
        if (Math.abs(pz - edgeZ) > 14) return;
        double from = Math.max(minX, px - 12), to = Math.min(maxX, px + 12);
        for (double x = from; x <= to; x += 1.0) {
            for (double y = py - 1; y <= py + 3; y += 1.0)
                world.spawnParticle(Particle.DUST, x, y, edgeZ, 1, dust);
        }
    }

    // ==================================================================
    // Fine partita e reset
    // ==================================================================
    private void endGame(GameTeam winner) {
        // ENDING is set first, so checkWin calls triggered by what follows return early.
        state = GameState.ENDING;
        dbg("MATCH END: winner=" + (winner != null ? winner.getName() : "none"));
        endTimer = cfgInt("game.end-delay-seconds", 10);

        // Stats are recorded before the announcement so the summary can show the earned XP and
        // coins.
        recordStats(winner);
        Bukkit.getPluginManager().callEvent(new GameEndEvent(this, winner));

        if (winner == null) {
            broadcast("victory.no-winner");
        } else if (mode.isTeam()) {
            broadcast("victory.broadcast-team", Text.ph("team", winner.getName()));
            for (Player p : onlinePlayers())
                Text.title(p, plugin.messages().raw("victory.team-title"), plugin.messages().raw("victory.team-subtitle"),
                        Duration.ZERO, Duration.ofSeconds(4), Duration.ofSeconds(1), Text.ph("team", winner.getName()));
        } else {
            // A solo team has a single member, who is given 1st place.
            UUID winnerId = winner.getMembers().iterator().next();
            Participant champ = participants.get(winnerId);
            String name = champ != null ? champ.getName() : "?";
            int kills = champ != null ? champ.getKills() : 0;
            if (champ != null) champ.setPlacement(1);
            broadcast("victory.broadcast-solo", Text.ph("winner", name), Text.ph("kills", kills));
            for (Player p : onlinePlayers())
                Text.title(p, plugin.messages().raw("victory.solo-title"), plugin.messages().raw("victory.solo-subtitle"),
                        Duration.ZERO, Duration.ofSeconds(4), Duration.ofSeconds(1), Text.ph("winner", name));
        }

        if (winner != null) {
            boolean fireworks = cfgBool("effects.victory-fireworks", true);
            // Only online winners get sounds, reward commands, the victory cosmetic and a 10-shot
            // firework beacon.
            for (UUID member : winner.getMembers()) {
                Player p = Bukkit.getPlayer(member);
                if (p != null) {
                    playSound(p, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, "victory");
                    runRewardCommands("rewards.winner-commands", p.getName());
                    plugin.cosmeticManager().playVictory(p.getLocation(), member);
                    if (fireworks) spawnFireworkBeacon(p.getLocation(), 10);
                }
            }
        }
        sendEndSummary(winner);
    }

    /** Riepilogo personale di fine partita per ogni partecipante online. */
    private void sendEndSummary(GameTeam winner) {
        for (Participant p : participants.values()) {
            if (p.isSpectator()) continue;
            Player pl = Bukkit.getPlayer(p.getUuid());
            if (pl == null) continue;
            boolean won = winner != null && winner.contains(p.getUuid());
            // Winners show 1st; a loser with no placement (0) is shown as 1.
            int placement = won ? 1 : Math.max(1, p.getPlacement());
            plugin.messages().send(pl, "summary.header");
            plugin.messages().send(pl, "summary.placement",
                    Text.ph("placement", placement),
                    Text.phMini("result", plugin.messages().raw(won ? "summary.won" : "summary.lost")));
            plugin.messages().send(pl, "summary.kills", Text.ph("kills", p.getKills()));
            plugin.messages().send(pl, "summary.reward", Text.ph("xp", p.getXpEarned()), Text.ph("coins", p.getCoinsEarned()));
            plugin.messages().send(pl, "summary.footer");
        }
    }

    /** Calcola XP/coin del match e li registra nelle stats persistenti. */
    private void recordStats(GameTeam winner) {
        // Reads the global config directly, so arena settings do not change rewards.
        FileConfiguration cfg = plugin.configManager().config();
        boolean statsOn = cfg.getBoolean("stats.enabled", true);
        int xpKill = cfg.getInt("progression.xp-per-kill", 10);
        int xpWin = cfg.getInt("progression.xp-per-win", 100);
        int xpGame = cfg.getInt("progression.xp-per-game", 5);
        int coinKill = cfg.getInt("progression.coins-per-kill", 5);
        int coinWin = cfg.getInt("progression.coins-per-win", 50);

        for (Participant p : participants.values()) {
            // Bots and spectators get no rewards or stats.
            if (p.isSpectator() || p.isBot()) continue;
            boolean won = winner != null && winner.contains(p.getUuid());
            // Example with default values: 3 kills and a win give 3×10 + 5 + 100 = 135 XP and 3×5
            // + 50 = 65 coins.
            int xp = (p.getKills() * xpKill + xpGame + (won ? xpWin : 0));
            int coins = (p.getKills() * coinKill + (won ? coinWin : 0));
            p.setXpEarned(xp);
            p.setCoinsEarned(coins);
            if (statsOn) {
                int placement = won ? 1 : Math.max(1, p.getPlacement());
                plugin.statsManager().recordMatch(p.getUuid(), p.getName(),
                        won, p.getKills(), !won, xp, coins,
                        p.isGulagWon(), placement, (int) Math.round(p.getDamageDealt()));
            }
        }
    }

    /** Esegue comandi-ricompensa come console (placeholder %player%). */
    private void runRewardCommands(String path, String playerName) {
        for (String command : cfgStringList(path)) {
            if (command == null || command.isBlank()) continue;
            // Each non-blank command runs as console with %player% replaced by the player's name.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command.replace("%player%", playerName));
        }
    }

    private void reset() {
        // RESETTING covers the restore and cleanup; the game accepts players again only when it
        // returns to WAITING.
        state = GameState.RESETTING;
        List<Player> players = onlinePlayers();
        for (Player player : players) {
            zone.removeViewer(player);
            plugin.playerManager().restore(player);
        }
        cleanupAfterMatch();
        // Visibility is refreshed after participants are cleared, so it is computed against the
        // cleared game.
        for (Player player : players) plugin.visibilityManager().refresh(player);
        state = GameState.WAITING;
    }

    private void cleanupAfterMatch() {
        plugin.teamVisualManager().clear(this);
        // The match world copy is unloaded and deleted, and the reference cleared so later checks
        // see no world.
        if (world != null) {
            plugin.worldManager().unloadAndDelete(world);
            world = null;
        }
        // Every per-match collection and counter returns to its initial value; the state itself is
        // set by the caller.
        clearParticipants();
        teams.clear();
        teamChoices.clear();
        gulagQueue.clear();
        gulagWaitSlot.clear();
        duels.clear();
        gulagStartDelay = 0;
        gulagPermanentlyClosed = false;
        botCounter = 0;
        airdropCrates.clear();
        geyserCooldown.clear();
        fallImmunity.clear();
        zoneDamageTime.clear();
        worldReady = false;
        forced = false;
        deployTimer = -1;
        activeSeconds = 0;
        deathmatchSeconds = 0;
        dropsDone = 0;
        nextDropAt = Integer.MAX_VALUE;
    }

    /** Stop manuale dall'admin. */
    public void stop() {
        // An idle empty lobby has nothing to stop.
        if (state == GameState.WAITING && participants.isEmpty()) return;
        reset();
    }

    // ==================================================================
    // Query
    // ==================================================================
    public List<Player> alivePlayers() {
        List<Player> list = new ArrayList<>();
        for (Participant p : participants.values()) {
            // Only alive, non-spectator participants who are online are returned.
            if (p.isAlive() && !p.isSpectator()) {
                Player player = Bukkit.getPlayer(p.getUuid());
                if (player != null) list.add(player);
            }
        }
        return list;
    }

    public boolean isSpectating(UUID uuid) {
        Participant p = participants.get(uuid);
        // Gulag players are not spectating even though their alive flag is false.
        return p != null && !p.isInGulag() && (p.isSpectator() || !p.isAlive());
    }

    public List<Player> onlinePlayers() {
        List<Player> list = new ArrayList<>();
        // Join order; offline participants are skipped.
        for (UUID id : participants.keySet()) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) list.add(p);
        }
        return list;
    }

    // ==================================================================
    // Broadcast
    // ==================================================================
    /** Invia il messaggio a tutti i partecipanti online. */
    public void broadcast(String path, TagResolver... resolvers) {
        // Reaches only online participants, spectators included.
        for (Player p : onlinePlayers()) plugin.messages().send(p, path, resolvers);
    }

    private void playSound(Player player, Sound sound, float pitch) {
        playSound(player, sound, pitch, null);
    }

    /** {@code event} è la chiave di volume relativa in {@code sounds.*}, se previsto. */
    private void playSound(Player player, Sound sound, float pitch, String event) {
        if (!cfgBool("sounds.enabled", true)) return;
        double volume = cfgDouble("sounds.master-volume", 1.0);
        // The event factor multiplies the master volume. Example: master 0.8 and event 0.5 give
        // 0.4; a result of 0 or less plays nothing.
        if (event != null) volume *= cfgDouble("sounds." + event, 1.0);
        if (volume <= 0) return;
        player.playSound(player.getLocation(), sound, (float) volume, pitch);
    }
}
