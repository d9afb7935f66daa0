package it.mrt.battleroyale.util;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Small fluent builder for menu icons. Name and lore are MiniMessage templates rendered through
 * {@link Text#mm}, with the default italics turned off.
 */
public class ItemBuilder {

    private final ItemStack item;
    private final ItemMeta meta;

    public ItemBuilder(Material material) {
        this.item = new ItemStack(material);
        this.meta = item.getItemMeta();
    }

    public ItemBuilder name(String mini) {
        // Items without meta (air) ignore name and lore.
        if (meta != null) meta.displayName(line(mini));
        return this;
    }

    /** Replaces the whole lore, one template per line. */
    public ItemBuilder lore(String... mini) {
        if (meta == null) return this;
        List<Component> lines = new ArrayList<>();
        for (String s : mini) lines.add(line(s));
        meta.lore(lines);
        return this;
    }

    public ItemStack build() {
        if (meta != null) item.setItemMeta(meta);
        return item;
    }

    private static Component line(String mini) {
        return Text.mm(mini).decoration(TextDecoration.ITALIC, false);
    }
}
