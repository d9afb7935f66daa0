package it.mrt.battleroyale.tab;

import it.mrt.battleroyale.BattleRoyalePlugin;
import it.mrt.battleroyale.game.Game;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Gestisce la visibilità reciproca tra i player in modo che ognuno veda solo
 * quelli della PROPRIA partita/spettatori (niente player della lobby o di
 * altre partite) quando {@code tab.per-game-visibility} è attivo; lo spectator
 * resta isolato.
 */
public class VisibilityManager {

    private final BattleRoyalePlugin plugin;
    private boolean enabled;

    public VisibilityManager(BattleRoyalePlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    /** Ricarica {@code tab.per-game-visibility} e riapplica a tutti. */
    public void reload() {
        this.enabled = plugin.configManager().config().getBoolean("tab.per-game-visibility", true);
        // Toggling the option changes visibility between everyone, so all online pairs are
        // recomputed. This also runs from the constructor.
        refreshAll();
    }

    private boolean spectator(Player player) {
        Game game = plugin.gameManager().gameOf(player.getUniqueId());
        return game != null && game.isSpectating(player.getUniqueId());
    }

    private boolean sameGroup(Player a, Player b) {
        Game ga = plugin.gameManager().gameOf(a.getUniqueId());
        Game gb = plugin.gameManager().gameOf(b.getUniqueId());
        // Compares Game instances by identity. Two players with no game (null) count as the same
        // lobby group.
        return ga == gb; // entrambi in partita uguale, o entrambi senza partita (lobby)
    }

    /**
     * Decide se {@code viewer} deve vedere {@code target}.
     * <ul>
     *   <li>Target spectator → visibile solo a spectator della stessa partita.</li>
     *   <li>Per-game-visibility attivo → solo se stesso gruppo.</li>
     *   <li>Disattivo → tutti vedono tutti.</li>
     * </ul>
     */
    private boolean canSee(Player viewer, Player target) {
        // Spectator targets are hidden even when per-game visibility is off. Only spectators of
        // the same game see them.
        if (spectator(target)) return spectator(viewer) && sameGroup(viewer, target);
        return !enabled || sameGroup(viewer, target);
    }

    private void apply(Player viewer, Player target) {
        if (canSee(viewer, target)) {
            viewer.showPlayer(plugin, target);
        } else {
            viewer.hidePlayer(plugin, target);
        }
    }

    /** Riapplica la visibilità tra {@code player} e ogni altro online. */
    public void refresh(Player player) {
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (other.equals(player)) continue;
            // Both directions are set, because being visible is decided separately for each
            // viewer.
            apply(player, other);
            apply(other, player);
        }
    }

    /** Riapplica la visibilità tra tutti i player online. */
    public void refreshAll() {
        for (Player player : Bukkit.getOnlinePlayers()) refresh(player);
    }
}
