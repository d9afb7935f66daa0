/*
 * Builds a menu with one wool icon for each game the game manager reports, and records which arena
 * name sits in each slot. open sizes the inventory, fills it and shows it to the player. A click
 * handler then calls arenaAt to turn the clicked slot back into an arena name. The menu registers
 * itself as the inventory holder, so getInventory returns the inventory built by the latest open.
 */
package it.mrt.battleroyale.menu;

import it.mrt.battleroyale.BattleRoyalePlugin;
import it.mrt.battleroyale.game.Game;
import it.mrt.battleroyale.util.ItemBuilder;
import it.mrt.battleroyale.util.Text;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/** GUI di selezione arena. */
public class ArenaMenu implements InventoryHolder {

    private final BattleRoyalePlugin plugin;
    /**
     * Filled during open with one entry per icon slot, keyed by slot index.
     */
    private final Map<Integer, String> slotToArena = new HashMap<>();
    private Inventory inventory;

    public ArenaMenu(BattleRoyalePlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player player) {
        int count = plugin.gameManager().games().size();
        // Rows needed for count icons at nine per row, clamped to 1..6. With 10 games this gives
        // 9/9+1 = 2 rows; with 0 games, -1/9+1 = 1 row; 60 games are capped at 6 rows.
        int rows = Math.max(1, Math.min(6, (count - 1) / 9 + 1));
        inventory = Bukkit.createInventory(this, rows * 9,
                Text.mm("<gradient:#ff5f6d:#ffc371><bold>Battle Royale</bold></gradient>"));
        int slot = 0;
        for (Game game : plugin.gameManager().games()) {
            // Once all 54 slots of a six-row menu are used, the remaining games get no icon.
            if (slot >= rows * 9) break;
            inventory.setItem(slot, icon(game));
            slotToArena.put(slot, game.getArena().getName());
            slot++;
        }
        player.openInventory(inventory);
    }

    /** Nome dell'arena cliccata, o null. */
    public String arenaAt(int slot) {
        return slotToArena.get(slot);
    }

    private ItemStack icon(Game game) {
        // The wool colour shows whether a game can be joined: lime while waiting, yellow during
        // countdown, red once the match is under way, gray for any other state.
        Material mat = switch (game.getState()) {
            case WAITING -> Material.LIME_WOOL;
            case COUNTDOWN -> Material.YELLOW_WOOL;
            case DEPLOYING, ACTIVE, DEATHMATCH -> Material.RED_WOOL;
            default -> Material.GRAY_WOOL;
        };
        return new ItemBuilder(mat)
                .name("<aqua><bold>" + game.getArena().getName())
                .lore(
                        "<gray>Modalità: <white>" + game.getMode(),
                        "<gray>Giocatori: <white>" + game.playerCount() + "/" + game.maxPlayers(),
                        "<gray>Stato: <yellow>" + game.getState().name(),
                        " ",
                        "<green>Clicca per entrare")
                .build();
    }

    @Override
    public @NotNull Inventory getInventory() {
        return inventory;
    }
}
