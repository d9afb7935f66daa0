package it.mrt.battleroyale.tab;

import it.mrt.battleroyale.BattleRoyalePlugin;
import it.mrt.battleroyale.game.Game;
import it.mrt.battleroyale.team.GameTeam;

import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Glow squadra via scoreboard-team (colore nativo) + nametag nascosti
 * sui nemici.
 */
public class TeamVisualManager {

    /** Nome dei team di partita: br&lt;arena&gt;t&lt;team&gt;. */
    private static final java.util.regex.Pattern BR_TEAM = java.util.regex.Pattern.compile("br\\d+t\\d+");

    private final BattleRoyalePlugin plugin;
    private GlowController glowController; // backend glow per-viewer (null se assente)

    public TeamVisualManager(BattleRoyalePlugin plugin) {
        this.plugin = plugin;
        cleanupOrphanTeams();
    }

    /**
     * Pulizia avvio: rimuove team br&lt;arena&gt;t&lt;id&gt; rimasti sullo scoreboard main.
     */
    private void cleanupOrphanTeams() {
        // Iterates over a copy because unregister removes the team from the set being walked.
        for (Team team : new java.util.ArrayList<>(board().getTeams())) {
            if (BR_TEAM.matcher(team.getName()).matches()) {
                // Only names of the form br<digits>t<digits> are removed; other plugins' teams
                // stay.
                team.unregister();
            }
        }
    }

    /** Backend per il glow per-viewer (ProtocolLib). Senza, il glow di team non viene acceso. */
    public void setGlowController(GlowController controller) {
        this.glowController = controller;
    }

    /** {@code true} se il glow è per-viewer (GlowManager); {@code false} col fallback vanilla. */
    public boolean hasPerViewerGlow() {
        return glowController != null;
    }

    private boolean enabled() {
        return plugin.configManager().config().getBoolean("team.visuals.enabled", true);
    }

    private boolean glowEnabled() {
        return plugin.configManager().config().getBoolean("team.visuals.glow", true);
    }

    private boolean hideEnemyNametags() {
        return plugin.configManager().config().getBoolean("team.visuals.hide-enemy-nametags", true);
    }

    private Scoreboard board() {
        return Bukkit.getScoreboardManager().getMainScoreboard();
    }

    /** Nome del team scoreboard, reso univoco per arena tramite l'hash del suo nome. */
    private String teamName(Game game, GameTeam gt) {
        // The tag is in 0..99999. For example, an arena-name hash of 1234567 and team id 3 give
        // "br34567t3", which matches BR_TEAM, so startup cleanup removes it.
        int tag = Math.abs(game.getArena().getName().hashCode()) % 100000;
        return "br" + tag + "t" + gt.getId();
    }

    /** Crea i team scoreboard, aggiunge i membri e accende il glow. */
    public void apply(Game game) {
        if (!enabled()) return;
        boolean teamMode = game.getMode().isTeam();
        boolean glow = teamMode && glowEnabled();
        // FOR_OTHER_TEAMS hides a player's nametag from everyone outside that player's scoreboard
        // team.
        Team.OptionStatus nameVis = hideEnemyNametags() ? Team.OptionStatus.FOR_OTHER_TEAMS : Team.OptionStatus.ALWAYS;

        Scoreboard board = board();
        for (GameTeam gt : game.getTeams()) {
            String name = teamName(game, gt);
            Team team = board.getTeam(name);
            // An existing team with the same name is recreated, so entries and options from an
            // earlier round do not carry over.
            if (team != null) team.unregister();
            team = board.registerNewTeam(name);
            team.setCanSeeFriendlyInvisibles(false);
            team.setAllowFriendlyFire(false);       // niente friendly fire
            team.setOption(Team.Option.NAME_TAG_VISIBILITY, nameVis);
            // The team colour is set only in team mode. In solo mode it stays unset, and outlines
            // get no shared colour.
            if (teamMode) {                          // in solo nessun colore (niente outline comune)
                ChatColor color = toChatColor(gt.getColor());
                team.setColor(color);
                team.setPrefix(color.toString());
            }

            // The audience lists every member UUID, including members offline now and the player
            // itself.
            java.util.List<UUID> viewers = new java.util.ArrayList<>(gt.getMembers());
            StringBuilder names = new StringBuilder();
            // Offline members get no entry and no glow. A later enableGlow call is needed for
            // them.
            for (UUID member : gt.getMembers()) {
                Player p = Bukkit.getPlayer(member);
                if (p != null) {
                    team.addEntry(p.getName());
                    if (glow) applyGlow(p, viewers);
                    if (names.length() > 0) names.append(", ");
                    names.append(p.getName());
                }
            }
            plugin.debug("TEAM apply " + name + " (" + gt.getName() + ", "
                    + (teamMode ? gt.getColor().toString() : "solo") + ") members=[" + names + "] glow=" + glow
                    + " backend=" + (this.glowController != null ? "protocollib" : "none"));
        }
    }

    /**
     * Riaccende il glow di un membro del team, visibile ai compagni del suo
     * team corrente.
     */
    public void enableGlow(Game game, Player player) {
        // The player gets the first team that contains them. If no team does, nothing happens.
        if (!enabled() || !glowEnabled() || !game.getMode().isTeam()) return;
        for (GameTeam gt : game.getTeams()) {
            if (gt.contains(player.getUniqueId())) {
                applyGlow(player, new java.util.ArrayList<>(gt.getMembers()));
                return;
            }
        }
    }

    /**
     * Glow visibile a TUTTI (player atterrato/downed). In solo è l'unico modo per
     * vederlo; in team rende il downed visibile a tutti.
     */
    public void enableGlowForAll(Player player) {
        if (!enabled() || !glowEnabled()) return;
        plugin.debug("GLOW-FOR-ALL " + player.getName() + " (downed)");
        if (this.glowController != null) {
            this.glowController.setGlowAll(player);
        } else {
            // Without the per-viewer backend, the vanilla flag shows the outline to every player.
            player.setGlowing(true); // vanilla: visibile a tutti (e al suo team del colore)
        }
    }

    /** Spegne il glow. */
    public void disableGlow(Player player) {
        if (glowController != null) {
            glowController.clearGlow(player);
        } else if (player.isGlowing()) {
            plugin.debug("GLOW off (vanilla) " + player.getName());
            player.setGlowing(false);
        }
    }

    /** Glow per-viewer: solo i compagni vedono l'outline. */
    private void applyGlow(Player player, java.util.List<UUID> teammates) {
        if (glowController != null) {
            // Without a backend nothing is switched on. setGlowing would show the outline to every
            // player, rivals included.
            glowController.setGlow(player, teammates);
        }
        // Senza backend per-viewer non si accende: setGlowing sarebbe visibile a tutti, anche ai rivali.
    }

    /** Rimuove team e glow della partita (alla fine). */
    public void clear(Game game) {
        Scoreboard board = board();
        for (GameTeam gt : game.getTeams()) {
            for (UUID member : gt.getMembers()) {
                Player p = Bukkit.getPlayer(member);
                if (p != null) disableGlow(p);
            }
            Team team = board.getTeam(teamName(game, gt));
            if (team != null) team.unregister();
        }
    }

    private ChatColor toChatColor(NamedTextColor color) {
        try {
            // The colour's text name is upper-cased to find the ChatColor constant. A name with no
            // constant falls back to WHITE.
            return ChatColor.valueOf(color.toString().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return ChatColor.WHITE;
        }
    }
}
