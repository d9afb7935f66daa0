/*
 * Runs the drop from the plane and guards the locked elytra. Move events detect landing for
 * skydiving players and run geyser checks for everyone else in the game. The damage handler
 * cancels non-void damage while skydiving, and fall or wall-crash damage when one of its three
 * conditions holds. The glide handler keeps skydivers gliding while they are airborne. The
 * inventory, drop and hand-swap handlers cancel any action that touches an item Items.isLocked
 * reports for the plugin's locked-elytra key. The listener keeps no state besides the plugin
 * reference and reads and updates everything through Game.
 */
package it.mrt.battleroyale.listener;

import it.mrt.battleroyale.BattleRoyalePlugin;
import it.mrt.battleroyale.game.Game;
import it.mrt.battleroyale.game.GameState;
import it.mrt.battleroyale.util.Items;

import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Controls: skydive phase, elytra lock on deployment, fall immunity,
 * geysers and drop/interaction restrictions on the locked elytra.
 */
public class DeployListener implements Listener {

    private final BattleRoyalePlugin plugin;

    public DeployListener(BattleRoyalePlugin plugin) {
        this.plugin = plugin;
    }

    private Game gameOf(Player player) {
        return plugin.gameManager().gameOf(player.getUniqueId());
    }

    private NamespacedKey key() {
        return plugin.lockedElytraKey();
    }

    /** Skydive landing detection and geyser checks. */
    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        Game game = gameOf(player);
        if (game == null) return;

        UUID uuid = player.getUniqueId();
        // The skydive branch returns early, so geysers never fire for a skydiving player, even
        // during ACTIVE.
        if (game.isSkydiving(uuid)) {
            // Land once on the ground; otherwise mark the player as airborne.
            if (player.isOnGround()) {
                game.handleLanding(player);
            } else {
                game.markAirborne(uuid);
            }
            return;
        }
        
        // Outside the skydive: geysers only on block change.
        GameState s = game.getState();
        // Compares whole block coordinates. Moving from x 10.2 to 10.9 stays in block 10 and skips
        // the check, while crossing to 11.1 triggers one check.
        if ((s == GameState.ACTIVE || s == GameState.DEATHMATCH)
                && event.getTo() != null
                && (event.getFrom().getBlockX() != event.getTo().getBlockX()
                || event.getFrom().getBlockY() != event.getTo().getBlockY()
                || event.getFrom().getBlockZ() != event.getTo().getBlockZ())) {
            game.checkGeyser(player, event.getTo());
        }
    }

    /**
     * This handler is not marked ignoreCancelled, so it also runs on events an earlier handler
     * cancelled. It only ever cancels and never un-cancels.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        Game game = gameOf(player);
        if (game == null) return;

        DamageCause cause = event.getCause();

        if (game.isSkydiving(player.getUniqueId())) {
            // Void damage is let through, so a skydiver who falls out of the world still dies.
            if (cause != DamageCause.VOID) event.setCancelled(true);
            return;
        }

        boolean fallOrCrash = cause == DamageCause.FALL || cause == DamageCause.FLY_INTO_WALL;
        if (!fallOrCrash) return;

        // Zero fall damage on deployment, elytra included.
        boolean lockedElytra = Items.isLocked(player.getInventory().getChestplate(), key());
        // Any one condition is enough: per-player immunity, wearing the locked elytra, or the
        // whole game still deploying.
        if (game.hasFallImmunity(player.getUniqueId())
                || lockedElytra
                || game.getState() == GameState.DEPLOYING) {
            event.setCancelled(true);
        }
    }

    /** Keeps skydiving players gliding until they touch the ground. */
    @EventHandler
    public void onToggleGlide(EntityToggleGlideEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        Game game = gameOf(player);
        if (game != null && game.isSkydiving(player.getUniqueId())) {
            // Stopping the glide is denied while still in the air.
            if (!event.isGliding() && !player.isOnGround()) {
                event.setCancelled(true);
            }
        }
    }

    /** Inventory freeze for the locked elytra. */
    @EventHandler
    public void onClick(InventoryClickEvent event) {
        NamespacedKey key = key();
        // These inventory checks are not limited to players in a game. A locked item on either the
        // clicked slot or the cursor blocks the click.
        if (Items.isLocked(event.getCurrentItem(), key) || Items.isLocked(event.getCursor(), key)) {
            event.setCancelled(true);
            return;
        }
        // The hotbar button is -1 unless a number key was pressed. A number-key swap would move
        // the hotbar item, so that slot in the player's own inventory is checked too.
        int hotbar = event.getHotbarButton();
        if (hotbar >= 0) {
            ItemStack toReplace = event.getView().getBottomInventory().getItem(hotbar);
            if (Items.isLocked(toReplace, key)) event.setCancelled(true);
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        // Only the item being dragged is checked.
        if (Items.isLocked(event.getOldCursor(), key())) event.setCancelled(true);
    }

    @EventHandler
    public void onDrop(PlayerDropItemEvent event) {
        if (Items.isLocked(event.getItemDrop().getItemStack(), key())) event.setCancelled(true);
    }

    @EventHandler
    public void onSwap(PlayerSwapHandItemsEvent event) {
        // The swap is blocked if the item in either hand is locked.
        if (Items.isLocked(event.getMainHandItem(), key())
                || Items.isLocked(event.getOffHandItem(), key())) {
            event.setCancelled(true);
        }
    }
}
