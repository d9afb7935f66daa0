/*
 * Turns signs whose first line is "[BR]" into join signs and handles right-clicks on blocks. When
 * a sign is written, the tag is recoloured and the third line shows whether the arena on the
 * second line exists. On right-click, an airdrop crate from the player's own game takes priority
 * and opens its stored inventory. Otherwise, a tagged sign joins its arena's game.
 */
package it.mrt.battleroyale.listener;

import it.mrt.battleroyale.BattleRoyalePlugin;
import it.mrt.battleroyale.game.Game;

import org.bukkit.ChatColor;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;

/**
 * Cartelli di join: '[BR]' sulla riga 1, nome arena sulla riga 2. Click destro --> entra in partita.
 * Apre anche le casse degli airdrop della partita del giocatore (inventario condiviso).
 */
public class SignListener implements Listener {

    private static final String TAG = "[BR]";

    private final BattleRoyalePlugin plugin;

    public SignListener(BattleRoyalePlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onSignChange(SignChangeEvent e) {
        String first = e.getLine(0);
        // The tag is matched without regard to case, so "[br]" also works.
        if (first == null || !first.equalsIgnoreCase(TAG)) return;
        String arena = e.getLine(1);
        // The coloured tag is removed again with stripColor when the sign is clicked, so it still
        // matches the tag.
        e.setLine(0, ChatColor.GOLD + "" + ChatColor.BOLD + TAG);
        // The arena is checked only when the sign is written; it is checked again on click through
        // the game lookup.
        if (arena != null && plugin.arenaManager().exists(arena))
            e.setLine(2, ChatColor.GREEN + "Clicca per entrare");
        else
            e.setLine(2, ChatColor.RED + "arena sconosciuta");
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent e) {
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Block b = e.getClickedBlock();
        if (b == null) return;
        // Cassa di un airdrop della partita del giocatore --> inventario condiviso.
        Game pg = plugin.gameManager().gameOf(e.getPlayer().getUniqueId());
        // Only crates of the player's own game are opened; players outside a game skip straight to
        // the sign check.
        Inventory crate = pg == null ? null : pg.getAirdropInventory(b.getLocation());
        if (crate != null) {
            // The normal block interaction is cancelled, so only the crate inventory opens.
            e.setCancelled(true);
            e.getPlayer().openInventory(crate);
            return;
        }
        if (!(b.getState() instanceof Sign sign)) return;
        // Colour codes are stripped so signs formatted by onSignChange still match the plain tag
        // and arena name.
        String first = ChatColor.stripColor(sign.getLine(0));
        if (first == null || !first.equalsIgnoreCase(TAG)) return;
        String arena = ChatColor.stripColor(sign.getLine(1));
        Game g = plugin.gameManager().get(arena);
        // An unknown arena leaves the event uncancelled and does nothing.
        if (g == null) return;
        e.setCancelled(true);
        plugin.gameManager().joinGame(e.getPlayer(), g);
    }
}
