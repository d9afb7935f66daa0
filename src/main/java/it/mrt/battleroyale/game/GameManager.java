package it.mrt.battleroyale.game;

import it.mrt.battleroyale.BattleRoyalePlugin;
import it.mrt.battleroyale.arena.Arena;
import it.mrt.battleroyale.team.Party;
import it.mrt.battleroyale.team.TeamMode;
import it.mrt.battleroyale.util.Text;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Registry of {@link Game}s — one per configured {@link Arena} — plus the shared tick
 * loop that drives them all.
 */
public class GameManager {

    private final BattleRoyalePlugin plugin;
    /**
     * Keys are always lower-cased arena names, so lookups are case-insensitive. Insertion order is
     * kept, which makes iteration order (and ties in findJoinable) stable.
     */
    private final Map<String, Game> games = new LinkedHashMap<>();

    private BukkitTask task;
    private BukkitTask particleTask;

    public GameManager(BattleRoyalePlugin plugin) {
        this.plugin = plugin;
    }

    /** (Re)creates one game per playable arena. */
    public void buildGames() {
        for (Arena arena : plugin.arenaManager().playable()) {
            String key = arena.getName().toLowerCase();
            Game existing = games.get(key);
            // Keep a game that is past WAITING or has players; otherwise create a fresh one.
            if (existing != null && (existing.getState() != GameState.WAITING || existing.playerCount() != 0)) {
                continue;
            }
            // Replacing an entry discards the old idle game. Since it had no players, nothing
            // needs to be moved.
            games.put(key, new Game(plugin, arena));
        }
        // Drop idle games whose arena no longer exists.
        games.values().removeIf(g ->
                !plugin.arenaManager().exists(g.getArena().getName())
                        && g.getState() == GameState.WAITING
                        && g.playerCount() == 0);
    }

    /** Removes a game, but only when it is idle (waiting and empty). */
    public void removeGame(String name) {
        if (name == null) return;
        Game game = games.get(name.toLowerCase());
        if (game != null && game.getState() == GameState.WAITING && game.playerCount() == 0) {
            games.remove(name.toLowerCase());
        }
    }

    /** Registers a single arena at runtime, replacing its game only when that game is idle. */
    public void registerArena(Arena arena) {
        Game existing = games.get(arena.getName().toLowerCase());
        if (existing == null || (existing.getState() == GameState.WAITING && existing.playerCount() == 0)) {
            games.put(arena.getName().toLowerCase(), new Game(plugin, arena));
        }
    }

    public void start() {
        // Game loop, once per second.
        task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Iterates over a copy, so a tick that adds or removes games does not break this loop.
            for (Game game : new ArrayList<>(games.values())) {
                // Each game is isolated, so one failing tick is logged and the remaining games
                // still tick.
                try {
                    game.tick();
                } catch (Exception ex) {
                    plugin.getLogger().severe("Error ticking game " + game.getArena().getName() + ": " + ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }, 20L, 20L);

        // Visuals loop: geysers, zone wall, trails, airdrop beams and downed poses.
        particleTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (Game game : new ArrayList<>(games.values())) {
                // Each effect has its own try, so one failing renderer never skips the others.
                // Failures here are dropped without logging.
                try { game.renderGeysers(); } catch (Exception ignored) {}
                try { game.renderZoneWall(); } catch (Exception ignored) {}
                try { game.renderCosmeticTrails(); } catch (Exception ignored) {}
                try { game.renderAirdropBeams(); } catch (Exception ignored) {}
                try { game.refreshDownedPoses(); } catch (Exception ignored) {}
            }
        }, 10L, 6L);
    }

    public void shutdown() {
        // The loops are cancelled before games are stopped, so no tick or render runs against a
        // stopped game.
        if (task != null) task.cancel();
        if (particleTask != null) particleTask.cancel();
        for (Game game : games.values()) game.stop();
    }

    public Collection<Game> games() {
        // This is the live map view, not a copy. Iterating it while games are built or removed can
        // fail.
        return games.values();
    }

    public Game get(String arenaName) {
        return arenaName == null ? null : games.get(arenaName.toLowerCase());
    }

    /** Joins the player to the game, pulling their whole party in when applicable. */
    public void joinGame(Player player, Game game) {
        game.join(player);
        // Once the party leader has actually joined, pull in the party members who are
        // online and not already in a game.
        if (!game.isInGame(player.getUniqueId())) return;
        Party party = plugin.partyManager().getParty(player.getUniqueId());
        if (party == null || !party.getLeader().equals(player.getUniqueId())) return;
        // Works on a copy so party changes caused by the joins below do not disturb the loop.
        for (UUID member : new ArrayList<>(party.getMembers())) {
            if (member.equals(player.getUniqueId())) continue;
            Player mate = Bukkit.getPlayer(member);
            // Offline members are skipped, and so is anyone indexed in any game, this one
            // included.
            if (mate == null || gameOf(member) != null) continue;
            game.join(mate);
            plugin.messages().send(mate, "party.pulled", Text.ph("arena", game.getArena().getName()));
        }
    }

    // --- player index -------------------------------------------------
    // O(1) lookup of which game a player is in. Games register and unregister their
    // participants here, so gameOf() is a single concurrent-map read.
    // One slot per player.

    private final Map<UUID, Game> playerIndex = new ConcurrentHashMap<>();

    /** The game a player is currently in, or null. O(1). */
    public Game gameOf(UUID uuid) {
        return uuid == null ? null : playerIndex.get(uuid);
    }

    /** Whether the player is in any game. O(1). */
    public boolean isInGame(UUID uuid) {
        return uuid != null && playerIndex.containsKey(uuid);
    }

    /** Called by {@link Game} when a participant joins. */
    void indexAdd(UUID uuid, Game game) {
        playerIndex.put(uuid, game);
    }

    /** Called by {@link Game} when a participant is removed. */
    void indexRemove(UUID uuid) {
        playerIndex.remove(uuid);
    }

    /**
     * Whether the player is in a match that is deploying, active or in deathmatch.
     * Players in the lobby or countdown are not counted.
     */
    public boolean isInRunningGame(UUID uuid) {
        Game game = gameOf(uuid);
        return game != null && game.getState().inProgress();
    }

    /** Returns the only game when exactly one is registered — handy for small setups. */
    public Game soleGame() {
        // Null when there are no games or more than one.
        return games.size() == 1 ? games.values().iterator().next() : null;
    }

    /**
     * The most-populated acceptable game: still accepting players,
     * not full, with a playable arena. {@code mode} limits the search to a team mode,
     * or is null for any mode. Null when no game can take the player.
     */
    public Game findJoinable(TeamMode mode) {
        Game best = null;
        for (Game game : games.values()) {
            if (!game.getState().acceptsPlayers()) continue;
            if (!game.getArena().isPlayable()) continue;
            if (mode != null && game.mode() != mode) continue;
            // Full games are skipped.
            if (game.playerCount() >= game.maxPlayers()) continue;
            // The comparison is strict, so among equally populated games the earliest registered
            // one wins.
            if (best == null || game.playerCount() > best.playerCount()) best = game;
        }
        return best;
    }
}
