/*
 * Handles clicks in the cosmetics shop. Every click in a shop inventory is cancelled; a tab click
 * reopens the shop on that category. A cosmetic click selects it if the player already owns it;
 * otherwise it tries to charge its price, and only on success grants and selects it. The shop is
 * always reopened on the cosmetic's tab, so ownership and selection are redrawn.
 */
package it.mrt.battleroyale.listener;

import it.mrt.battleroyale.BattleRoyalePlugin;
import it.mrt.battleroyale.cosmetic.Cosmetic;
import it.mrt.battleroyale.cosmetic.CosmeticType;
import it.mrt.battleroyale.menu.ShopMenu;
import it.mrt.battleroyale.stats.PlayerStats;
import it.mrt.battleroyale.util.Text;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;

/** Gestisce i click nel negozio: acquisto con Coins o selezione. */
public class ShopListener implements Listener {

    private final BattleRoyalePlugin plugin;

    public ShopListener(BattleRoyalePlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (!(e.getInventory().getHolder() instanceof ShopMenu menu)) return;
        // Cancelled before the player check, so items in the shop cannot be moved by any clicker.
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player p)) return;

        int slot = e.getRawSlot();

        // Click nella tab-bar → cambia tab
        CosmeticType tab = menu.categoryAt(slot);
        // Tab slots are checked first; a tab click only switches category and ends handling.
        if (tab != null) {
            new ShopMenu(plugin).open(p, tab);
            return;
        }

        String key = menu.keyAt(slot);
        if (key == null) return;
        Cosmetic c = plugin.cosmeticManager().get(key);
        PlayerStats s = plugin.statsManager().cached(p.getUniqueId());
        // An unknown cosmetic key, or stats not yet loaded in the cache, ends the click with no
        // message.
        if (c == null || s == null) return;

        if (s.owns(key)) {
            // già posseduto --> seleziona
            plugin.statsManager().selectCosmetic(p.getUniqueId(), c.type().name(), key);
            plugin.messages().send(p, "shop.selected", Text.ph("name", c.name()));
            p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1.4f);
        } else if (plugin.statsManager().spendCoins(p.getUniqueId(), c.price())) {
            plugin.statsManager().giveCosmetic(p.getUniqueId(), key);
            // A newly bought cosmetic is selected right away, so no second click is needed.
            plugin.statsManager().selectCosmetic(p.getUniqueId(), c.type().name(), key);
            plugin.messages().send(p, "shop.bought", Text.ph("name", c.name()), Text.ph("price", c.price()));
            p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1.2f);
        } else {
            plugin.messages().send(p, "shop.not-enough", Text.ph("price", c.price()));
            p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
        }
        new ShopMenu(plugin).open(p, c.type());   // refresh della tab corrente
    }
}
