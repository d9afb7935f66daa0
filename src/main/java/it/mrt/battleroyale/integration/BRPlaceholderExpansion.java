package it.mrt.battleroyale.integration;

import it.mrt.battleroyale.BattleRoyalePlugin;
import it.mrt.battleroyale.game.Game;
import it.mrt.battleroyale.game.GameState;
import it.mrt.battleroyale.game.Participant;
import it.mrt.battleroyale.stats.PlayerStats;
import it.mrt.battleroyale.team.GameTeam;
import it.mrt.battleroyale.team.Party;

import java.util.StringJoiner;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * PlaceholderAPI expansion exposing match + persistent stats.
 *
 * <p>Identifier: {@code brbattle} (placeholders look like {@code %brbattle_kills%}).
 *
 * <p><b>Per-match placeholders</b> (only while the player is in a game):
 * <ul>
 *   <li>{@code %brbattle_state%} — the game state name
 *   <li>{@code %brbattle_arena%} — arena name
 *   <li>{@code %brbattle_mode%} — team mode name
 *   <li>{@code %brbattle_alive%} — living players
 *   <li>{@code %brbattle_teams%} — teams with at least one survivor
 *   <li>{@code %brbattle_player_count%} — total joined participants
 *   <li>{@code %brbattle_max%} — the game's max participants
 *   <li>{@code %brbattle_time%} — match elapsed (MM:SS)
 *   <li>{@code %brbattle_zone%} — zone label (e.g. {@code "Tra 42s"}, {@code "In chiusura: 12s"}, {@code "Scontro finale"})
 *   <li>{@code %brbattle_zone_timer%} — numeric zone timer in seconds
 *   <li>{@code %brbattle_gulag_status%} — {@code CHIUSO | IN DUEL | APERTO}
 *   <li>{@code %brbattle_gulag_queue%} — Gulag queue size
 *   <li>{@code %brbattle_teammates%} — surviving teammates
 *   <li>{@code %brbattle_is_alive%} / {@code %brbattle_is_spectator%} / {@code %brbattle_is_in_gulag%} / {@code %brbattle_is_down%} — booleans
 *   <li>{@code %brbattle_placement%} — final ranking (0 if not set)
 * </ul>
 *
 * <p><b>Persistent placeholders</b> (read from the stats manager cache):
 * <ul>
 *   <li>{@code %brbattle_level%}, {@code %brbattle_kills%}, {@code %brbattle_wins%}, {@code %brbattle_kd%}
 * </ul>
 */
public class BRPlaceholderExpansion extends PlaceholderExpansion {

    private final BattleRoyalePlugin plugin;

    public BRPlaceholderExpansion(BattleRoyalePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        // Every %brbattle_...% placeholder in configs depends on this identifier.
        return "brbattle";
    }

    @Override
    public @NotNull String getAuthor() {
        return "PluginAuthor";
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Keeps the expansion registered when PlaceholderAPI reloads its expansions.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        // player can be null when a placeholder is requested without a player. game is null when
        // the player is in no game.
        Game game = player == null ? null : plugin.gameManager().gameOf(player.getUniqueId());
        Participant part = (game == null || player == null) ? null : game.getParticipant(player.getUniqueId());
        // Keys are matched case-insensitively. Returned values are not lower-cased.
        String p = params.toLowerCase();

        // --- Global, not-player-specific -----------------------------------------
        // Single aggregate that reports the current "phase" — useful when writing one
        // scoreboard line without a case switch on state.
        if (p.equals("board")) {
            if (game == null) return "HUB";
            // Any non-lobby state reads MATCH, including ENDING and RESETTING.
            return game.getState().acceptsPlayers() ? "LOBBY" : "MATCH";
        }
        // Global keys are answered before any per-match key, so a per-match case with the same
        // name would never be reached.
        switch (p) {
            case "players":
                // Players currently in a game across all arenas.
                int total = 0;
                // Sums every game's playerCount, so players in ENDING or RESETTING games are
                // counted too.
                for (Game g : plugin.gameManager().games()) total += g.playerCount();
                return String.valueOf(total);
            case "arenas":
                return String.valueOf(plugin.gameManager().games().size());
            case "active_games":
                int n = 0;
                for (Game g : plugin.gameManager().games()) {
                    // DEPLOYING is not counted here, unlike GameState.inProgress().
                    if (g.getState() == GameState.ACTIVE || g.getState() == GameState.DEATHMATCH) n++;
                }
                return String.valueOf(n);
            case "waiting_games":
                int w = 0;
                for (Game g : plugin.gameManager().games()) {
                    if (g.getState().acceptsPlayers()) w++;
                }
                return String.valueOf(w);
            case "total_online":
                return String.valueOf(plugin.getServer().getOnlinePlayers().size());
        }

        // --- Per-match (requires a game the player is in) ------------------------
        if (game != null) {
            switch (p) {
                case "state":  return game.getState().name();
                case "arena":  return game.getArena().getName();
                case "mode":   return game.getMode().name();
                case "alive":  return String.valueOf(game.aliveCount());
                case "teams":  return String.valueOf(game.aliveTeamCount());
                case "player_count": return String.valueOf(game.playerCount());
                case "max":    return String.valueOf(game.maxPlayers());
                case "time":
                    int s = game.getElapsedSeconds();
                    // For example, 125 s becomes "02:05". Past 99 minutes the minutes field grows
                    // to three digits.
                    return String.format("%02d:%02d", s / 60, s % 60);
                case "countdown":
                    return String.valueOf(game.getCountdown());

                // Zone: numeric timer + label.
                case "zone_timer":
                    return String.valueOf(game.getZoneTimer());
                case "zone":
                    if (game.isZoneFinished()) return "Scontro finale";
                    if (game.isZoneShrinking()) {
                        return "In chiusura: " + game.getZoneTimer() + "s";
                    }
                    return "Tra " + game.getZoneTimer() + "s";
                case "zone_state":
                    // DEATHMATCH | SHRINKING | WAITING
                    if (game.isZoneFinished()) return "DEATHMATCH";
                    return game.isZoneShrinking() ? "SHRINKING" : "WAITING";
                case "zone_phase": {
                    // 1-based phase number; "DM" when the phase index is negative.
                    int ph = game.getZonePhase();
                    if (ph < 0) return "DM";
                    // Index 0 is shown as phase "1".
                    return String.valueOf(ph + 1);
                }

                // Gulag: duel in progress / open / closed.
                case "gulag_status":
                    // A running duel takes precedence over the open flag.
                    if (game.isGulagFightActive()) return "IN DUEL";
                    if (game.isGulagOpen()) return "APERTO";
                    return "CHIUSO";
                case "gulag_queue":
                    return String.valueOf(game.gulagQueueSize());
                case "gulag_duel":
                    return game.isGulagFightActive() ? "Si" : "No";

                // Personal: match-level (not persistent).
                case "match_kills":
                    return String.valueOf(part != null ? part.getKills() : 0);
                case "match_deaths":
                    // 1 once out of the match (dead and not in the Gulag), else 0.
                    if (part == null) return "0";
                    // A participant waiting in the Gulag is dead but still counts as 0 deaths.
                    return (!part.isAlive() && !part.isInGulag()) ? "1" : "0";
                case "teammates":
                    if (player == null) return "0";
                    return String.valueOf(game.teammatesAlive(player.getUniqueId()));
                case "teamsize":
                    if (player == null) return "0";
                    return String.valueOf(game.teamSize(player.getUniqueId()));
                case "is_alive":
                    return bool(part != null && part.isAlive());
                case "is_spectator":
                    return bool(part != null && part.isSpectator());
                case "is_in_gulag":
                    return bool(part != null && part.isInGulag());
                case "is_down":
                    return bool(part != null && part.isKnocked());
                case "placement":
                    return String.valueOf(part != null ? part.getPlacement() : 0);
                case "team_color": {
                    GameTeam team = part != null ? part.getTeam() : null;
                    return team != null ? team.getColor().toString() : "NONE";
                }
                case "team_name": {
                    GameTeam team = part != null ? part.getTeam() : null;
                    return team != null ? team.getName() : "";
                }
            }
        }

        // --- Party (independent of a running game) -------------------------------
        if (p.equals("in_party") || p.startsWith("party_")) {
            // Party keys without a player yield an empty string. An unknown party_ key falls
            // through to the stats switch and gets null.
            if (player == null) return "";
            Party party = plugin.partyManager().getParty(player.getUniqueId());
            switch (p) {
                case "in_party":     return bool(party != null);
                case "party_size":   return String.valueOf(party != null ? party.size() : 0);
                case "party_max":    return String.valueOf(plugin.partyManager().maxSize());
                case "party_leader":
                    return party != null ? nameOf(party.getLeader()) : "";
                case "party_is_leader":
                    return bool(party != null && party.getLeader().equals(player.getUniqueId()));
                case "party_members": {
                    if (party == null) return "";
                    StringJoiner names = new StringJoiner(", ");
                    for (UUID member : party.getMembers()) names.add(nameOf(member));
                    return names.toString();
                }
            }
        }

        // --- Persistent stats (from the stats cache, empty stats if not cached) ---
        if (player == null) return "";
        PlayerStats cached = plugin.statsManager().cached(player.getUniqueId());
        // Uncached players get a fresh PlayerStats with an empty name, so they see its default
        // values instead of null.
        PlayerStats stats = cached != null ? cached : new PlayerStats(player.getUniqueId(), "");
        return switch (p) {
            case "level"          -> String.valueOf(stats.getLevel());
            case "xp"             -> String.valueOf(stats.getXp());
            case "xp_progress"    -> String.valueOf(stats.getLevelProgress());
            case "xp_target"      -> String.valueOf(stats.getLevelTarget());
            case "xp_percent"     -> String.valueOf(stats.getLevelTarget() == 0
                                    ? 0 : (stats.getLevelProgress() * 100 / stats.getLevelTarget()));
            case "coins"          -> String.valueOf(stats.getCoins());
            case "wins"           -> String.valueOf(stats.getWins());
            case "kills"          -> String.valueOf(stats.getKills());
            case "deaths"         -> String.valueOf(stats.getDeaths());
            case "games"          -> String.valueOf(stats.getGames());
            case "kd"             -> String.valueOf(stats.getKd());
            case "gulag_wins"     -> String.valueOf(stats.getGulagWins());
            case "winstreak"      -> String.valueOf(stats.getWinstreak());
            // A best placement of 0 or below means none is recorded and is shown as "-".
            case "best_placement" -> stats.getBestPlacement() > 0 ? String.valueOf(stats.getBestPlacement()) : "-";
            case "damage"         -> String.valueOf(stats.getDamageDealt());
            // Returning null tells PlaceholderAPI the key is unknown, so the placeholder text is
            // left as written.
            default -> null;
        };
    }

    private static String bool(boolean v) {
        // Booleans render as "Si"/"No", not true/false.
        return v ? "Si" : "No";
    }

    private static String nameOf(UUID uuid) {
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) return online.getName();
        String name = Bukkit.getOfflinePlayer(uuid).getName();
        // Falls back to the offline record, and to "?" when no name is known for the UUID.
        return name != null ? name : "?";
    }
}
