/*
 * Builds a three-row chest view of one player's saved statistics and opens it for them. open asks
 * the stats manager for the player's record asynchronously, and its callback runs build and then
 * shows the result. build fills a fresh inventory with glass panes, puts the player's head at the
 * top centre and one icon per statistic below it. The menu is its own InventoryHolder, so
 * getInventory hands back whatever inventory the most recent build created.
 */
package it.mrt.battleroyale.menu;

import it.mrt.battleroyale.BattleRoyalePlugin;
import it.mrt.battleroyale.stats.PlayerStats;
import it.mrt.battleroyale.util.ItemBuilder;
import it.mrt.battleroyale.util.Text;

import java.util.List;

import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.jetbrains.annotations.NotNull;

/** Menu profilo con statistiche dettagliate, testa del giocatore e progresso livello. */
public class StatsMenu implements InventoryHolder {

    private final BattleRoyalePlugin plugin;
    /**
     * Replaced on every build, and set only once the first stats callback has run.
     */
    private Inventory inventory;

    public StatsMenu(BattleRoyalePlugin plugin) { this.plugin = plugin; }

    public void open(Player player) {
        plugin.statsManager().getAsync(player.getUniqueId(), player.getName(), stats -> {
            // The lookup completes later, so the player may have left in the meantime; in that
            // case nothing is built or opened.
            if (!player.isOnline()) return;
            build(player, stats);
            player.openInventory(inventory);
        });
    }

    private void build(Player player, PlayerStats stats) {
        inventory = Bukkit.createInventory(this, 27,
                Text.mm("<gradient:#ff5f6d:#ffc371><bold>Statistiche</bold></gradient> <dark_gray>- <gray>" + player.getName()));
        ItemStack filler = new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE).name(" ").build();
        // Every slot first gets the blank pane, so any slot not overwritten below shows filler
        // instead of an empty space.
        for (int i = 0; i < inventory.getSize(); i++) inventory.setItem(i, filler);

        // Slot 4 is the middle of the top row of the 27-slot grid. Slots 10 to 16 fill the middle
        // row, and 21 and 23 sit on either side of the bottom row's centre.
        inventory.setItem(4, head(player, stats));

        inventory.setItem(10, stat(Material.TOTEM_OF_UNDYING, "<gold>Vittorie", stats.getWins(),
                "<gray>Serie attuale: <white>" + stats.getWinstreak()));
        inventory.setItem(11, stat(Material.DIAMOND_SWORD, "<red>Kill", stats.getKills(),
                "<gray>K/D: <white>" + stats.getKd()));
        inventory.setItem(12, stat(Material.SKELETON_SKULL, "<gray>Morti", stats.getDeaths(), null));
        inventory.setItem(13, stat(Material.PAPER, "<white>Partite giocate", stats.getGames(), null));
        inventory.setItem(14, stat(Material.BLAZE_POWDER, "<aqua>Danni inflitti", stats.getDamageDealt(),
                "<gray>(mezzi cuori totali)"));
        inventory.setItem(15, stat(Material.IRON_BARS, "<red>Gulag vinti", stats.getGulagWins(), null));
        // A best placement of 0 or less means no recorded result, so the value shows 0 and the
        // lore says there are no games yet. A placement of 3 shows 3, with the lore reading '#3'.
        inventory.setItem(16, stat(Material.LADDER, "<green>Miglior piazzamento",
                stats.getBestPlacement() > 0 ? stats.getBestPlacement() : 0,
                stats.getBestPlacement() > 0 ? "<gray>Il tuo record: <white>#" + stats.getBestPlacement()
                        : "<gray>Nessuna partita ancora"));

        inventory.setItem(21, stat(Material.SUNFLOWER, "<yellow>Monete", stats.getCoins(),
                "<gray>Spendile nello shop cosmetici"));
        inventory.setItem(23, stat(Material.EXPERIENCE_BOTTLE, "<aqua>Livello " + stats.getLevel(), stats.getXp(),
                "<gray>Progresso: <white>" + stats.getLevelProgress() + "/" + stats.getLevelTarget() + " XP"));
    }

    private ItemStack head(Player player, PlayerStats stats) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        // The pattern match goes ahead only when the meta is a SkullMeta; otherwise the plain head
        // is returned without a name or lore.
        if (item.getItemMeta() instanceof SkullMeta meta) {
            meta.setOwningPlayer(player);
            meta.displayName(Text.mm("<aqua><bold>" + player.getName()).decoration(TextDecoration.ITALIC, false));
            meta.lore(List.of(
                    Text.mm("<gray>Livello <white>" + stats.getLevel()),
                    Text.mm("<gray>Vittorie <white>" + stats.getWins() + " <dark_gray>· <gray>Kill <white>" + stats.getKills())
            ));
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * The display name is the MiniMessage prefix followed by ': value', so '<red>Kill' and 12
     * become '<red>Kill<dark_gray>: <white>12'. A null extra leaves the item without lore.
     */
    private ItemStack stat(Material material, String name, int value, String extra) {
        ItemBuilder b = new ItemBuilder(material).name(name + "<dark_gray>: <white>" + value);
        if (extra != null) b.lore(extra);
        return b.build();
    }

    @Override
    public @NotNull Inventory getInventory() {
        return inventory;
    }
}
