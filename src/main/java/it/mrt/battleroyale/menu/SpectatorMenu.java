/*
 * Lets a spectator pick a living player from the spectator's own game. open finds the viewer's
 * game, builds one player head per alive player and records each head's slot and UUID. playerAt
 * maps a clicked slot back to that UUID. If the viewer is in no game, open returns without opening
 * anything.
 */
package it.mrt.battleroyale.menu;

import it.mrt.battleroyale.BattleRoyalePlugin;
import it.mrt.battleroyale.game.Game;
import it.mrt.battleroyale.util.Text;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.jetbrains.annotations.NotNull;

/** GUI dello spettatore: lista delle teste dei giocatori vivi → teletrasporto. */
public class SpectatorMenu implements InventoryHolder {

    private final BattleRoyalePlugin plugin;
    /**
     * Stores UUIDs rather than Player objects, so the click handler has to resolve the player
     * itself.
     */
    private final Map<Integer, UUID> slotToPlayer = new HashMap<>();
    private Inventory inventory;

    public SpectatorMenu(BattleRoyalePlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player viewer) {
        Game game = plugin.gameManager().gameOf(viewer.getUniqueId());
        if (game == null) return;
        List<Player> alive = game.alivePlayers();
        // Same row formula as the arena list: 0 alive players give one empty row, and 12 give 2
        // rows.
        int rows = Math.max(1, Math.min(6, (alive.size() - 1) / 9 + 1));
        inventory = Bukkit.createInventory(this, rows * 9,
                Text.mm("<aqua><bold>Spettatore</bold> <dark_gray>- <gray>giocatori vivi"));
        int slot = 0;
        for (Player p : alive) {
            // At most 54 heads fit; any further alive players are not shown.
            if (slot >= inventory.getSize()) break;
            inventory.setItem(slot, head(p));
            slotToPlayer.put(slot, p.getUniqueId());
            slot++;
        }
        viewer.openInventory(inventory);
    }

    private ItemStack head(Player player) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        // The pattern match guards the cast. If the meta is not a SkullMeta, the plain head is
        // returned with no skin, name or lore.
        if (head.getItemMeta() instanceof SkullMeta meta) {
            meta.setOwningPlayer(player);
            meta.displayName(Text.mm("<white>" + player.getName()));
            meta.lore(List.of(Text.mm("<gray>Click per teletrasportarti")));
            // getItemMeta returns a copy, so the skin, name and lore apply only once the meta is
            // written back here.
            head.setItemMeta(meta);
        }
        return head;
    }

    public UUID playerAt(int slot) {
        return slotToPlayer.get(slot);
    }

    @Override
    public @NotNull Inventory getInventory() {
        return inventory;
    }
}
