// Stand-in host (not Paper): what the console's "look <player>" and "look world <name>" print.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scoreboard.Team;

public final class Look {

    private Look() {
    }

    /** World, position, health, food, game mode, flight, effects, held slot, inventory and armour, open inventory,
     *  boss bars, world border, hidden players, players seen glowing, scoreboard team. */
    public static String player(Player p) {
        StringBuilder out = new StringBuilder();
        Location l = p.getLocation();
        line(out, "player " + p.getName() + (p.isOnline() ? "" : " (offline)") + (p.isOp() ? ", op" : ""));
        line(out, "world " + (l.getWorld() == null ? "?" : l.getWorld().getName()) + " at " + pos(l)
                + String.format(Locale.ROOT, " (yaw %.1f, pitch %.1f)", l.getYaw(), l.getPitch()));
        line(out, "health " + p.getHealth() + "/" + p.getAttribute(Attribute.MAX_HEALTH).getValue()
                + ", absorption " + p.getAbsorptionAmount() + ", food " + p.getFoodLevel() + ", saturation "
                + p.getSaturation() + ", level " + p.getLevel() + ", exp " + p.getExp() + (p.isDead() ? ", DEAD" : ""));
        line(out, "game mode " + p.getGameMode() + ", allow flight " + p.getAllowFlight() + ", flying " + p.isFlying()
                + ", gliding " + p.isGliding() + ", on ground " + p.isOnGround() + ", invulnerable " + p.isInvulnerable()
                + ", collidable " + p.isCollidable() + ", pose " + p.getPose() + ", fire " + p.getFireTicks()
                + ", fall " + p.getFallDistance() + ", velocity " + p.getVelocity());
        List<String> effects = new ArrayList<>();
        for (PotionEffect e : p.getActivePotionEffects()) effects.add(e.toString());
        line(out, "effects: " + (effects.isEmpty() ? "none" : String.join(", ", effects)));
        PlayerInventory inv = p.getInventory();
        line(out, "held slot " + inv.getHeldItemSlot());
        line(out, "inventory:");
        for (int i = 0; i < 36; i++) if (inv.getItem(i) != null) line(out, "  [" + i + "] " + item(inv.getItem(i)));
        line(out, "armour: helmet " + item(inv.getHelmet()) + ", chestplate " + item(inv.getChestplate())
                + ", leggings " + item(inv.getLeggings()) + ", boots " + item(inv.getBoots())
                + "; off hand " + item(inv.getItem(40)) + "; cursor " + item(p.getItemOnCursor()));
        InventoryView view = p.openView();
        if (view == null) {
            line(out, "open inventory: none");
        } else {
            Inventory top = view.getTopInventory();
            line(out, "open inventory: " + plain(top.title()) + " (" + top.getSize() + " slots)");
            for (int i = 0; i < top.getSize(); i++) if (top.getItem(i) != null) line(out, "  [" + i + "] " + item(top.getItem(i)));
        }
        List<String> bars = new ArrayList<>();
        for (BossBar bar : p.bossBars()) {
            bars.add("'" + plain(bar.name()) + "' " + bar.color() + " " + Math.round(bar.progress() * 100) + "%");
        }
        line(out, "boss bars: " + (bars.isEmpty() ? "none" : String.join(", ", bars)));
        line(out, "world border: " + (p.getWorldBorder() == null ? "the world's" : p.getWorldBorder()));
        List<String> hidden = new ArrayList<>();
        for (UUID id : p.hiddenPlayers()) hidden.add(Bukkit.getPlayer(id) != null ? Bukkit.getPlayer(id).getName() : id.toString());
        line(out, "hidden players: " + (hidden.isEmpty() ? "none" : String.join(", ", hidden)));
        List<String> glowing = new ArrayList<>();
        for (Entity e : p.seenGlowing()) glowing.add(e.getName());
        line(out, "sees glowing: " + (glowing.isEmpty() ? "none" : String.join(", ", glowing)));
        Team team = Bukkit.getScoreboardManager().getMainScoreboard().getEntryTeam(p.getName());
        line(out, "scoreboard team: " + (team == null ? "none" : team));
        return out.toString();
    }

    /** Players, blocks set, containers and their items, sign lines; particles, lightning and fireworks since the
     *  last look. (NPCs and holograms are added by the console.) */
    public static String world(World w) {
        StringBuilder out = new StringBuilder();
        line(out, "world " + w);
        line(out, "world border: " + w.getWorldBorder());
        List<String> players = new ArrayList<>();
        for (Player p : w.getPlayers()) players.add(p.getName() + " at " + pos(p.getLocation()));
        line(out, "players: " + (players.isEmpty() ? "none" : String.join(", ", players)));
        List<String> blocks = w.describeBlocks();
        line(out, "blocks set:" + (blocks.isEmpty() ? " none" : ""));
        for (String b : blocks) line(out, "  " + b);
        for (org.bukkit.entity.Item item : w.items()) line(out, "item on the ground at " + pos(item.getLocation()) + ": " + item(item.getItemStack()));
        List<String> effects = w.takeEffects();
        line(out, "since the last look:" + (effects.isEmpty() ? " nothing" : ""));
        for (String e : effects) line(out, "  " + e);
        return out.toString();
    }

    /** "2x IRON_SWORD 'name' lore: a | b" and any other meta (enchantments, persistent data, effects...). */
    public static String item(ItemStack item) {
        if (item == null || item.getType().isAir()) return "-";
        StringBuilder s = new StringBuilder(item.getAmount() + "x " + item.getType());
        ItemMeta meta = item.getItemMeta();
        if (meta.hasDisplayName()) s.append(" '").append(plain(meta.displayName())).append("'");
        if (meta.hasLore()) {
            List<String> lines = new ArrayList<>();
            for (Component c : meta.lore()) lines.add(plain(c));
            s.append(" lore: ").append(String.join(" | ", lines));
        }
        Map<String, Object> rest = meta.serialize();
        rest.remove("name");
        rest.remove("lore");
        if (!rest.isEmpty()) s.append(' ').append(rest);
        return s.toString();
    }

    private static String plain(Component c) {
        return ChatColor.stripColor(PlainTextComponentSerializer.plainText().serialize(c));
    }

    private static String pos(Location l) {
        return String.format(Locale.ROOT, "%.2f, %.2f, %.2f", l.getX(), l.getY(), l.getZ());
    }

    private static void line(StringBuilder out, String text) {
        out.append(text).append('\n');
    }
}
