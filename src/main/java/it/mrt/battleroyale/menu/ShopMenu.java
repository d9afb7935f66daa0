/*
 * Shows a 54-slot cosmetics shop for one category. Each item's owned, selected or price state
 * comes from the player's cached stats. open places the items in a bordered grid, records each
 * cosmetic key by slot, adds a category bar and the coin balance, then opens the menu. A click
 * handler uses keyAt and categoryAt to tell an item click from a category switch.
 */
package it.mrt.battleroyale.menu;

import it.mrt.battleroyale.BattleRoyalePlugin;
import it.mrt.battleroyale.cosmetic.Cosmetic;
import it.mrt.battleroyale.cosmetic.CosmeticType;
import it.mrt.battleroyale.stats.PlayerStats;
import it.mrt.battleroyale.util.ItemBuilder;
import it.mrt.battleroyale.util.Text;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/** Shop cosmetici: lista per categoria, acquisto ed equipaggiamento. */
public class ShopMenu implements InventoryHolder {

    private final BattleRoyalePlugin plugin;
    private final Map<Integer, String> slotToKey = new HashMap<>();
    private final Map<Integer, CosmeticType> slotToCategory = new HashMap<>();
    private Inventory inventory;

    public ShopMenu(BattleRoyalePlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player player, CosmeticType category) {
        inventory = Bukkit.createInventory(this, 54,
                Text.mm("<gradient:#ff5f6d:#ffc371><bold>Shop</bold></gradient> <dark_gray>- <aqua>" + category.display()));
        // Stats may be null when nothing is cached for the player; every item then shows its
        // price, and the balance reads 0.
        PlayerStats stats = plugin.statsManager().cached(player.getUniqueId());
        List<Cosmetic> items = plugin.cosmeticManager().byType(category);

        int slot = 10;
        for (Cosmetic c : items) {
            inventory.setItem(slot, icon(c, stats));
            slotToKey.put(slot, c.key());
            // Items fill columns 1 to 7 of rows 1 to 4. After slot 16 (16 % 9 = 7) the step of 3
            // skips the border to slot 19, giving 10–16, 19–25, 28–34 and 37–43. After 43 the next
            // slot is 46, so the loop stops and at most 28 items are shown.
            slot += (slot % 9 == 7) ? 3 : 1;
            if (slot >= 44) break;
        }

        // barra categorie in fondo
        addCategory(45, CosmeticType.TRAIL, category);
        // Category buttons occupy slots 45 to 47, and the balance sits at 49, so none of them
        // overlap the item grid.
        addCategory(46, CosmeticType.KILL, category);
        addCategory(47, CosmeticType.VICTORY, category);

        // saldo
        int coins = stats != null ? stats.getCoins() : 0;
        inventory.setItem(49, new ItemBuilder(Material.SUNFLOWER)
                .name("<gold>Monete: <yellow>" + coins).build());

        player.openInventory(inventory);
    }

    private void addCategory(int slot, CosmeticType cat, CosmeticType current) {
        // A switch expression with no default compiles only because it covers every CosmeticType
        // constant, so any new type needs a branch here.
        Material mat = switch (cat) {
            case TRAIL -> Material.ELYTRA;
            case KILL -> Material.DIAMOND_SWORD;
            case VICTORY -> Material.GOLDEN_APPLE;
        };
        // The category being viewed is marked green with an arrow; the others are gray.
        String prefix = cat == current ? "<green>▸ " : "<gray>";
        inventory.setItem(slot, new ItemBuilder(mat).name(prefix + cat.display()).build());
        slotToCategory.put(slot, cat);
    }

    private ItemStack icon(Cosmetic c, PlayerStats stats) {
        boolean owned = stats != null && stats.owns(c.key());
        // The selected key for each type is looked up by the enum constant's name, so the TRAIL
        // selection is stored under "TRAIL".
        boolean selected = stats != null && c.key().equals(stats.getSelected(c.type().name()));
        String state;
        // Selected takes priority over owned, and owned over showing the price.
        if (selected) state = "<green>Selezionato";
        else if (owned) state = "<yellow>Click per equipaggiare";
        else state = "<gold>Prezzo: <yellow>" + c.price() + " monete <gray>(click per comprare)";
        return new ItemBuilder(c.icon())
                .name((selected ? "<green>" : "<white>") + c.name())
                .lore("<gray>Categoria: <aqua>" + c.type().display(), " ", state)
                .build();
    }

    /** Chiave cosmetico cliccato, o null. */
    public String keyAt(int slot) {
        return slotToKey.get(slot);
    }

    /** Categoria cliccata nella barra, o null. */
    public CosmeticType categoryAt(int slot) {
        return slotToCategory.get(slot);
    }

    @Override
    public @NotNull Inventory getInventory() {
        return inventory;
    }
}
