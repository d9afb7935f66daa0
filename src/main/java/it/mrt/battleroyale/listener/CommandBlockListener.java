package it.mrt.battleroyale.listener;

import it.mrt.battleroyale.BattleRoyalePlugin;
import it.mrt.battleroyale.game.Game;

import java.util.Locale;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/**
 * Blocks commands during a game based on the configured list.
 * While a player is in a game, always-allowed commands pass, as do players with
 * the admin permission; the rest are blocked only if they are in the game's
 * command-block list.
 */
public class CommandBlockListener implements Listener {

    /** Never blocked: game navigation and related commands. */
    private static final Set<String> ALWAYS_ALLOWED = Set.of(
            "br", "battleroyale", "brgame",
            "join", "gioca", "leave", "esci", "menu", "play", "arene",
            "party", "p", "stats", "statistiche", "top", "classifica", "leaderboard",
            "shop", "cosmetici", "list", "arenas");

    private final BattleRoyalePlugin plugin;

    public CommandBlockListener(BattleRoyalePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * LOWEST runs first, so a cancelled command is skipped by later handlers that ignore cancelled
     * events.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        Game game = plugin.gameManager().gameOf(player.getUniqueId());
        if (game == null) return; // outside a game: nothing to block
        if (!game.cfgBool("command-block.enabled", true)) return;
        // Admins bypass both the always-allowed set and the configured list.
        if (player.hasPermission("br.admin")) return;

        String base = baseCommand(event.getMessage());
        // The always-allowed set wins even when the same command appears in the configured list.
        if (ALWAYS_ALLOWED.contains(base)) return;

        // The list works as a blacklist: a missing or empty list blocks nothing.
        for (String blocked : game.cfgStringList("command-block.commands")) {
            if (base.equalsIgnoreCase(blocked)) {
                event.setCancelled(true);
                plugin.messages().send(player, "game.command-blocked");
                plugin.debug("CMD blocked for " + player.getName() + ": " + event.getMessage());
                return;
            }
        }
        // All other commands pass freely.
    }

    /** Extracts the base command without '/', namespace prefix and arguments. */
    private String baseCommand(String message) {
        // Example: "/minecraft:TP Steve" becomes "minecraft:TP", then "minecraft:tp", then "tp".
        // Lowercasing matches the ALWAYS_ALLOWED entries.
        String base = message.startsWith("/") ? message.substring(1) : message;
        int space = base.indexOf(' ');
        if (space >= 0) base = base.substring(0, space);
        base = base.toLowerCase(Locale.ROOT);
        int colon = base.lastIndexOf(':');
        // lastIndexOf keeps only the last segment: "a:b:c" becomes "c".
        if (colon >= 0) base = base.substring(colon + 1);
        return base;
    }
}
