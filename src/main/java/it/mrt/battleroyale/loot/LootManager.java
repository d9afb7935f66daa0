/*
 * Loads the loot tables from the loot configuration and rolls item stacks from them, both for
 * ordinary chests and for supply drops. reload rebuilds the tier list together with the running
 * weight totals that pickTier and pickEntry depend on. rollChest and rollSupply both end in
 * pickEntry and buildStack, which turn a parsed entry into a stack with its amount, enchantments,
 * name, lore and potion effect. Unknown materials, enchantments and effects are logged and skipped
 * while parsing.
 */
package it.mrt.battleroyale.loot;

import it.mrt.battleroyale.BattleRoyalePlugin;
import it.mrt.battleroyale.util.Text;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Weighted loot tables defined in {@code loot.yml}.
 * <p>
 * A chest roll picks a rarity tier by weight, then an item inside that tier by
 * weight, then builds the stack (amount range + enchantments).
 */
public class LootManager {

    private final BattleRoyalePlugin plugin;

    /**
     * Parsed item definition. Construction guarantees min of at least 1, max of at least the raw
     * min, and weight of at least 1. Name, lore and potion are null when not configured.
     */
    private record Entry(Material material, int min, int max, Map<Enchantment, Integer> enchants, int weight,
                         String name, List<String> lore, PotionEffect potion) {}

    private static final class Tier {
        final String name;
        final int weight;
        final List<Entry> entries = new ArrayList<>();
        /**
         * Sum of the weights of the entries kept in this tier, built up in reload as each entry is
         * added.
         */
        int totalEntryWeight;

        Tier(String name, int weight) {
            this.name = name;
            this.weight = weight;
        }
    }

    private final List<Tier> tiers = new ArrayList<>();
    /**
     * Sum of the weights of the listed tiers. It is kept in step with tiers so that pickTier's
     * roll range covers each of them.
     */
    private int totalTierWeight;

    public LootManager(BattleRoyalePlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        // Clearing first lets reload run again at runtime without duplicating tiers or weight
        // totals.
        tiers.clear();
        totalTierWeight = 0;

        ConfigurationSection root = plugin.configManager().loot().getConfigurationSection("tiers");
        if (root == null) {
            plugin.getLogger().warning("loot.yml has no 'tiers' section.");
            return;
        }
        for (String tierName : root.getKeys(false)) {
            ConfigurationSection sec = root.getConfigurationSection(tierName);
            if (sec == null) continue;
            // Tier weight defaults to 1. A tier is kept only if at least one of its items parses,
            // and only then is its weight added to the total.
            Tier tier = new Tier(tierName, sec.getInt("weight", 1));
            for (Map<?, ?> raw : sec.getMapList("items")) {
                Entry entry = parseEntry(raw);
                if (entry == null) continue;
                tier.entries.add(entry);
                tier.totalEntryWeight += entry.weight();
            }
            if (!tier.entries.isEmpty()) {
                tiers.add(tier);
                totalTierWeight += tier.weight;
            }
        }
        plugin.getLogger().info("Loaded " + tiers.size() + " loot tier(s).");
    }

    private Entry parseEntry(Map<?, ?> raw) {
        Object matObj = raw.get("material");
        if (matObj == null) return null;
        Material material = Material.matchMaterial(String.valueOf(matObj));
        if (material == null) {
            plugin.getLogger().warning("Unknown loot material: " + matObj);
            return null;
        }
        // Numeric fields are cast to Number, so a non-numeric value such as a quoted string raises
        // ClassCastException out of reload.
        int weight = raw.containsKey("weight") ? ((Number) raw.get("weight")).intValue() : 1;
        int min = raw.containsKey("min") ? ((Number) raw.get("min")).intValue() : 1;
        // Without max the amount is fixed. For example, min 0 with no max gives min 1 and max 0
        // after clamping, and buildStack then always uses 1.
        int max = raw.containsKey("max") ? ((Number) raw.get("max")).intValue() : min;

        Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
        if (raw.get("enchantments") instanceof Map<?, ?> em) {
            for (Map.Entry<?, ?> e : em.entrySet()) {
                // Enchantment names are looked up as lower-case minecraft-namespaced keys. An
                // unknown name is logged and skipped, while the item itself is kept.
                Enchantment enchantment = Registry.ENCHANTMENT.get(NamespacedKey.minecraft(String.valueOf(e.getKey()).toLowerCase()));
                if (enchantment == null) {
                    plugin.getLogger().warning("Unknown enchantment: " + e.getKey());
                    continue;
                }
                enchants.put(enchantment, ((Number) e.getValue()).intValue());
            }
        }
        // A blank name counts as absent. Lore lines go through String.valueOf, so numbers in the
        // list become text.
        String name = raw.get("name") instanceof String s && !s.isBlank() ? s : null;
        List<String> lore = null;
        if (raw.get("lore") instanceof List<?> rawLore) {
            lore = new ArrayList<>();
            for (Object line : rawLore) lore.add(String.valueOf(line));
        }
        PotionEffect potion = parsePotion(raw);
        return new Entry(material, Math.max(1, min), Math.max(min, max), enchants, Math.max(1, weight), name, lore, potion);
    }

    private PotionEffect parsePotion(Map<?, ?> raw) {
        Object key = raw.get("potion");
        if (key == null) return null;
        PotionEffectType type = Registry.EFFECT.get(NamespacedKey.minecraft(String.valueOf(key).toLowerCase(Locale.ROOT)));
        if (type == null) {
            plugin.getLogger().warning("Unknown potion effect in loot.yml: " + key);
            return null;
        }
        // Duration is given in seconds, 30 by default, and converted to ticks at 20 per second, so
        // 30 becomes 600. The amplifier is kept at 0 or above.
        int duration = raw.get("duration") instanceof Number durationNumber ? durationNumber.intValue() : 30;
        int amplifier = raw.get("amplifier") instanceof Number amplifierNumber ? amplifierNumber.intValue() : 0;
        return new PotionEffect(type, Math.max(1, duration) * 20, Math.max(0, amplifier));
    }

    /** Rolls a full chest's worth of items. */
    public List<ItemStack> rollChest(int min, int max) {
        // The count is uniform over min..max inclusive, so 3 and 6 give 3, 4, 5 or 6. When min is
        // not below max, min is used as is. Rolls that yield no stack are skipped, so the list can
        // be shorter than the count.
        List<ItemStack> result = new ArrayList<>();
        if (tiers.isEmpty()) return result;
        int count = min >= max ? min : ThreadLocalRandom.current().nextInt(min, max + 1);
        for (int i = 0; i < count; i++) {
            ItemStack stack = rollStack();
            if (stack != null) result.add(stack);
        }
        return result;
    }

    private ItemStack rollStack() {
        Tier tier = pickTier();
        if (tier == null) return null;
        Entry entry = pickEntry(tier);
        return entry == null ? null : buildStack(entry);
    }

    /** Rolls {@code count} items from the epic/legendary tiers, or from all tiers if neither exists. */
    public List<ItemStack> rollSupply(int count) {
        // Bias towards rare tiers by filtering to the best tiers present.
        List<Tier> high = new ArrayList<>();
        int total = 0;
        for (Tier tier : tiers) {
            // Tier names are matched case-insensitively. Only these tiers' weights form the total,
            // so the draw is spread over them alone.
            if (tier.name.equalsIgnoreCase("epic") || tier.name.equalsIgnoreCase("legendary")) {
                high.add(tier);
                total += tier.weight;
            }
        }
        if (high.isEmpty()) {
            high.addAll(tiers);
            total = totalTierWeight;
        }
        List<ItemStack> result = new ArrayList<>();
        // An empty pool, a zero total weight or a count of zero or less yields an empty list.
        if (total <= 0) return result;
        for (int i = 0; i < count; i++) {
            // Uses the same subtraction draw as pickTier. For example, epic weight 3 and legendary
            // weight 1 give a total of 4: rolls 0..2 pick epic and roll 3 picks legendary. The
            // last tier is the default if the loop hits none.
            int roll = ThreadLocalRandom.current().nextInt(total);
            Tier chosen = high.get(high.size() - 1);
            for (Tier tier : high) {
                roll -= tier.weight;
                if (roll < 0) {
                    chosen = tier;
                    break;
                }
            }
            Entry entry = pickEntry(chosen);
            if (entry != null) result.add(buildStack(entry));
        }
        return result;
    }

    private ItemStack buildStack(Entry entry) {
        int amount = entry.min() >= entry.max() ? entry.min()
                : ThreadLocalRandom.current().nextInt(entry.min(), entry.max() + 1);
        ItemStack stack = new ItemStack(entry.material(), Math.max(1, amount));
        ItemMeta meta = stack.getItemMeta();
        // When the material has no meta, the stack is returned with its amount only.
        if (meta == null) return stack;
        boolean changed = false;
        for (Map.Entry<Enchantment, Integer> e : entry.enchants().entrySet()) {
            // Levels are applied exactly as configured, even above an enchantment's normal
            // maximum.
            meta.addEnchant(e.getKey(), e.getValue(), true); // ignoreLevelRestriction=true
            changed = true;
        }
        // The name and each lore line are parsed by Text.mm, with italics switched off explicitly.
        if (entry.name() != null) { meta.displayName(Text.mm(entry.name()).decoration(TextDecoration.ITALIC, false)); changed = true; }
        if (entry.lore() != null && !entry.lore().isEmpty()) { List<Component> lore = new ArrayList<>(); for (String line : entry.lore()) lore.add(Text.mm(line).decoration(TextDecoration.ITALIC, false)); meta.lore(lore); changed = true; }
        // The effect is added only when the meta is a PotionMeta. For any other material the
        // parsed effect is ignored.
        if (entry.potion() != null && meta instanceof PotionMeta potionMeta) { potionMeta.addCustomEffect(entry.potion(), true); changed = true; }
        // Meta is written back only if an enchantment, name, lore or effect was applied.
        if (changed) stack.setItemMeta(meta);
        return stack;
    }

    private Tier pickTier() {
        if (totalTierWeight <= 0) return null;
        // The roll lands in 0..total-1, and each tier's weight is subtracted until the roll goes
        // negative. For example, weights 6, 3 and 1 pick the first tier for rolls 0..5, the second
        // for 6..8 and the third for 9.
        int roll = ThreadLocalRandom.current().nextInt(totalTierWeight);
        for (Tier tier : tiers) {
            roll -= tier.weight;
            if (roll < 0) return tier;
        }
        // Returned only if the loop ends without a pick.
        return tiers.get(tiers.size() - 1);
    }

    private Entry pickEntry(Tier tier) {
        if (tier.totalEntryWeight <= 0) return null;
        // Draws within the tier by the same subtraction scheme, over the entry weights summed in
        // reload. With entry weights 2 and 1, rolls 0 and 1 pick the first entry and roll 2 picks
        // the second.
        int roll = ThreadLocalRandom.current().nextInt(tier.totalEntryWeight);
        for (Entry entry : tier.entries) {
            roll -= entry.weight();
            if (roll < 0) return entry;
        }
        return tier.entries.get(tier.entries.size() - 1);
    }
}
