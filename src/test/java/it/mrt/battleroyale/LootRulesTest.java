/*
 * Checks how loot.yml entries become chest contents: amounts across a min-max range, a reversed
 * range, a weight below one, and entries that name unknown materials or enchantments. Each test
 * passes a loot.yml text to chestLoot. chestLoot writes it, reloads, plays a Vortice match and
 * gathers every non-empty stack in the arena's chests. The test then compares the set of amounts,
 * types or rendered items. The reload output is kept in a field so that load warnings can be
 * checked after the match.
 */
package it.mrt.battleroyale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.mrt.battleroyale.arena.BlockPos;
import it.mrt.battleroyale.game.Game;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.block.Container;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.Look;

/** Loot amounts, entry weights and the loot.yml entries that cannot be used. */
class LootRulesTest extends RulesBase {

    /**
     * Output of the last /br reload run by chestLoot, read by tests that check load warnings.
     */
    private String reload;

    /** Writes loot.yml, reloads, plays a Vortice match and gives every stack in its chests. */
    private List<ItemStack> chestLoot(String lootYml) throws IOException {
        // Overwrites loot.yml before the reload, so the match below fills its chests from this
        // text alone.
        Files.writeString(plugin.getDataFolder().toPath().resolve("loot.yml"), lootYml);
        reload = run("console: br reload");
        lobby("Vortice", "A", "B");
        start("Vortice");
        Game g = game("Vortice");
        List<ItemStack> items = new ArrayList<>();
        // Chest positions come from the arena but are resolved in the match world, where the loot
        // was placed; empty slots come back as null and are skipped.
        for (BlockPos p : g.getArena().getChests()) {
            for (ItemStack i : ((Container) p.toBlock(g.getWorld()).getState()).getInventory().getContents()) {
                if (i != null) items.add(i);
            }
        }
        return items;
    }

    @Test
    void amountsReachBothEndsOfTheRange() throws IOException {
        // Min and max of six fix the number of stacks per chest, so the total of 48 does not
        // depend on chance.
        configure("game.yml", "loot.min-items", 6, "loot.max-items", 6);
        List<ItemStack> items = chestLoot("tiers:\n  t:\n    items:\n      - material: BREAD\n        min: 1\n        max: 2\n");
        assertEquals(48, items.size());
        // Among 48 draws both 1 and 2 appear, so amounts reach both the lower and the upper bound.
        assertEquals(Set.of(1, 2), items.stream().map(ItemStack::getAmount).collect(Collectors.toSet()));
    }

    @Test
    void aReversedRangeGivesTheMinimum() throws IOException {
        // With min 5 above max 2, every stack holds 5.
        List<ItemStack> items = chestLoot("tiers:\n  t:\n    items:\n      - material: BREAD\n        min: 5\n        max: 2\n");
        assertEquals(Set.of(5), items.stream().map(ItemStack::getAmount).collect(Collectors.toSet()));
    }

    @Test
    void anEntryWeightBelowOneCountsAsOne() throws IOException {
        // The only entry has weight 0 and is still drawn, so every stack is BREAD.
        List<ItemStack> items = chestLoot("tiers:\n  t:\n    items:\n      - material: BREAD\n        weight: 0\n");
        assertEquals(Set.of("BREAD"), items.stream().map(i -> i.getType().name()).collect(Collectors.toSet()));
    }

    @Test
    void unknownMaterialsAndEnchantmentsAreSkipped() throws IOException {
        // NOPE weighs 50 but is dropped at load with a warning, leaving STONE_SWORD as the only
        // entry. Its unknown enchantment nope is dropped too, while sharpness 1 is kept.
        List<ItemStack> items = chestLoot("tiers:\n  t:\n    items:\n      - material: NOPE\n        weight: 50\n"
                + "      - material: STONE_SWORD\n        enchantments:\n          nope: 1\n          sharpness: 1\n");
        assertTrue(reload.contains("[WARNING] [BattleRoyale] Unknown loot material: NOPE"), reload);
        assertTrue(reload.contains("[WARNING] [BattleRoyale] Unknown enchantment: nope"), reload);
        assertEquals(Set.of("1x STONE_SWORD {enchants={minecraft:sharpness=1}}"),
                items.stream().map(Look::item).collect(Collectors.toSet()));
    }
}
