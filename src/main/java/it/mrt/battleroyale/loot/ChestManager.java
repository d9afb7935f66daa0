/*
 * Refills arena loot containers. For each chest position in the arena it makes sure a container
 * block stands there, empties it, and scatters a fresh roll from the loot manager into random
 * slots.
 */
package it.mrt.battleroyale.loot;

import it.mrt.battleroyale.BattleRoyalePlugin;
import it.mrt.battleroyale.arena.BlockPos;
import it.mrt.battleroyale.game.Game;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class ChestManager {

    private final BattleRoyalePlugin plugin;

    public ChestManager(BattleRoyalePlugin plugin) {
        this.plugin = plugin;
    }

    /** Fills every arena chest in the game world with fresh loot. */
    public int fillAll(Game game, World world) {
        // Item counts per chest come from the game's settings and default to 3 and 6. The returned
        // total counts only blocks that ended up as containers.
        int min = game.cfgInt("loot.min-items", 3);
        int max = game.cfgInt("loot.max-items", 6);
        int filled = 0;
        for (BlockPos pos : game.getArena().getChests()) {
            if (fill(pos.toBlock(world), min, max)) filled++;
        }
        return filled;
    }

    private boolean fill(Block block, int min, int max) {
        // A block that is not a container is turned into a chest without applying physics. The
        // state is then checked again, so the method returns false only if that replacement did
        // not produce a container.
        if (!(block.getState() instanceof Container)) {
            block.setType(Material.CHEST, false);
        }
        if (!(block.getState() instanceof Container container)) return false;
        Inventory inv = container.getInventory();
        inv.clear();

        List<ItemStack> loot = plugin.lootManager().rollChest(min, max);
        List<Integer> slots = new ArrayList<>();
        // Shuffling every slot index gives each item its own random slot; for example, 5 items in
        // a 27-slot chest land in 5 distinct slots. Items beyond the slot count are dropped.
        for (int i = 0; i < inv.getSize(); i++) slots.add(i);
        Collections.shuffle(slots);
        for (int i = 0; i < loot.size() && i < slots.size(); i++) {
            inv.setItem(slots.get(i), loot.get(i));
        }
        return true;
    }
}
