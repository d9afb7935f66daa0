// Stand-in server console (not Paper's): reads one command a line ('#' starts a comment) and acts
// as the players and the server would, each event's outcome applied after its handlers.
// `java -jar standin-host-1.0.0-server.jar < lines.txt` runs a server in the current directory with the
// plugin jars of plugins/; `stop` or the end of the input stops it.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.papermc.paper.event.player.AsyncChatEvent;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.citizensnpcs.api.event.NPCLeftClickEvent;
import net.citizensnpcs.api.event.NPCRightClickEvent;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.trait.HologramTrait;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class Console {

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%\\s]+)%");

    private Console() {
    }

    public static void main(String[] args) throws IOException {
        Host host = Host.start(new java.io.File("").getAbsoluteFile());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            if (line.trim().equals("stop")) break;
            host.run(line);
        }
        host.stop();
        System.exit(0);
    }

    static void run(Host host, String line) {
        int hash = line.startsWith("#") ? 0 : line.indexOf(" #");
        if (hash >= 0) line = line.substring(0, hash);
        line = line.trim();
        if (line.isEmpty()) return;
        String[] w = line.split("\\s+");
        try {
            if (w[0].endsWith(":")) {
                act(host, w[0].substring(0, w[0].length() - 1), line.substring(line.indexOf(':') + 1).trim());
                return;
            }
            switch (w[0]) {
                case "join" -> host.join(w[1]);
                case "quit" -> host.quit(w[1]);
                case "op" -> known(host, w[1]).setOp(true);
                case "world" -> host.world(w[1]);
                case "tp" -> player(host, w[1]).teleport(new Location(world(host, w[2]), num(w[3]), num(w[4]), num(w[5]),
                        w.length > 7 ? (float) num(w[6]) : 0f, w.length > 7 ? (float) num(w[7]) : 0f));
                case "move" -> move(host, player(host, w[1]), num(w[2]), num(w[3]), num(w[4]));
                case "hold" -> player(host, w[1]).getInventory().setHeldItemSlot(Integer.parseInt(w[2]));
                case "use" -> use(host, player(host, w[1]), w[2].equals("left"), w.length > 5 ? w : null);
                case "click" -> click(host, player(host, w[1]), Integer.parseInt(w[2]), w.length > 3 ? w[3] : "left",
                        w.length > 4 ? Integer.parseInt(w[4]) : -1);
                case "drag" -> drag(host, player(host, w[1]), w);
                case "close" -> player(host, w[1]).closeInventory();
                case "drop" -> drop(host, player(host, w[1]));
                case "swap" -> swap(host, player(host, w[1]));
                case "glide" -> glide(host, player(host, w[1]), w[2].equals("on"));
                case "attack" -> host.damage(player(host, w[2]), player(host, w[1]), DamageCause.ENTITY_ATTACK, num(w[3]));
                case "shoot" -> {
                    Player shooter = player(host, w[1]);
                    host.damage(player(host, w[2]), shooter.launchProjectile(Arrow.class), DamageCause.PROJECTILE, num(w[3]));
                }
                case "hurt" -> host.damage(player(host, w[1]), null, DamageCause.valueOf(w[2].toUpperCase()), num(w[3]));
                case "respawn" -> host.respawn(player(host, w[1]));
                case "hunger" -> hunger(host, player(host, w[1]), Integer.parseInt(w[2]));
                case "block" -> world(host, w[1]).getBlockAt(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]))
                        .setType(Material.valueOf(w[5].toUpperCase()));
                case "break" -> breakBlock(host, player(host, w[1]), block(player(host, w[1]), w, 2));
                case "place" -> place(host, player(host, w[1]), block(player(host, w[1]), w, 2), Material.valueOf(w[5].toUpperCase()));
                case "sign" -> sign(host, player(host, w[1]), block(player(host, w[1]), w, 2), line.split("\\s+", 6)[5]);
                case "npc" -> npc(host, w);
                case "papi" -> papi(host, w[1], line.split("\\s+", 3)[2]);
                case "tick" -> host.tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
                case "sleep" -> Thread.sleep(Long.parseLong(w[1]));
                case "look" -> look(host, w);
                case "stop" -> host.stop();
                default -> Out.line("[WARNING] Unknown console line: " + line);
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException ex) {
            Out.line("[WARNING] Console line failed: " + line + " (" + ex + ")");
        }
    }

    private static double num(String s) {
        return Double.parseDouble(s);
    }

    private static Player player(Host host, String name) {
        Player p = host.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("no online player " + name);
        return p;
    }

    private static Player known(Host host, String name) {
        Player p = host.known(name);
        if (p == null) throw new IllegalArgumentException("no player " + name + " has joined");
        return p;
    }

    private static World world(Host host, String name) {
        World world = host.getWorld(name);
        if (world == null) throw new IllegalArgumentException("no loaded world " + name);
        return world;
    }

    /** The block at w[i], w[i+1], w[i+2] in the player's world. */
    private static Block block(Player p, String[] w, int i) {
        return p.getWorld().getBlockAt(Integer.parseInt(w[i]), Integer.parseInt(w[i + 1]), Integer.parseInt(w[i + 2]));
    }

    private static boolean empty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }

    private static void call(Host host, Event event) {
        host.getPluginManager().callEvent(event);
    }

    /** A player's line: "/command" (PlayerCommandPreprocessEvent first), or chat. */
    private static void act(Host host, String name, String text) {
        if (name.equals("console")) {
            host.dispatchCommand(host.getConsoleSender(), text.startsWith("/") ? text.substring(1) : text);
            return;
        }
        Player p = player(host, name);
        if (text.startsWith("/")) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(p, text);
            call(host, event);
            if (event.isCancelled()) return;
            Out.line("[INFO] " + p.getName() + " issued server command: " + event.getMessage());
            host.dispatchCommand(p, event.getMessage().substring(1));
            return;
        }
        Set<Audience> viewers = new LinkedHashSet<>(host.getOnlinePlayers());
        viewers.add(host.getConsoleSender());
        // Fired on the console thread, and the line waits for its handlers, where Paper fires this
        // event off the main thread; the shown line is always "<name> " plus the event's message.
        AsyncChatEvent event = new AsyncChatEvent(p, viewers, Component.text(text));
        call(host, event);
        if (event.isCancelled()) return;
        Component shown = Component.text("<" + p.getName() + "> ").append(event.message());
        for (Audience viewer : event.viewers()) viewer.sendMessage(shown);
    }

    private static void move(Host host, Player p, double x, double y, double z) {
        Location from = p.getLocation();
        PlayerMoveEvent event = new PlayerMoveEvent(p, from.clone(), new Location(from.getWorld(), x, y, z, from.getYaw(), from.getPitch()));
        call(host, event);
        p.teleport(event.isCancelled() || event.getTo() == null ? from : event.getTo());
    }

    /** A click with the held item; an uncancelled right click on a container opens it. */
    private static void use(Host host, Player p, boolean left, String[] at) {
        Block block = at == null ? null : block(p, at, 3);
        Action action = left ? (block == null ? Action.LEFT_CLICK_AIR : Action.LEFT_CLICK_BLOCK)
                : (block == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK);
        ItemStack held = p.getInventory().getItemInMainHand();
        // Fired once, for the main hand, for every click here, even a right click at air with an
        // empty hand, which the game does not report to the server; the game can also fire a right
        // click once for each hand.
        PlayerInteractEvent event = new PlayerInteractEvent(p, action, empty(held) ? null : held, block);
        call(host, event);
        if (!event.isCancelled() && action == Action.RIGHT_CLICK_BLOCK && block.getState() instanceof Container c) {
            p.openInventory(c.getInventory());
        }
    }

    /** A click on a raw slot of the open view; unless cancelled the items move as in the game. */
    private static void click(Host host, Player p, int raw, String how, int key) {
        InventoryView view = p.getOpenInventory();
        ClickType type = switch (how) {
            case "right" -> ClickType.RIGHT;
            case "shift-left" -> ClickType.SHIFT_LEFT;
            case "shift-right" -> ClickType.SHIFT_RIGHT;
            case "key" -> ClickType.NUMBER_KEY;
            default -> ClickType.LEFT;
        };
        InventoryClickEvent event = new InventoryClickEvent(view, raw, type, type == ClickType.NUMBER_KEY ? key : -1);
        call(host, event);
        if (event.isCancelled()) return;
        Inventory inv = view.getInventory(raw);
        int slot = view.convertSlot(raw);
        ItemStack current = inv.getItem(slot);
        ItemStack cursor = p.getItemOnCursor();
        switch (type) {
            case LEFT -> {
                if (!empty(current) && !empty(cursor) && current.isSimilar(cursor)) {
                    int moved = Math.min(cursor.getAmount(), current.getMaxStackSize() - current.getAmount());
                    current.setAmount(current.getAmount() + moved);
                    cursor.setAmount(cursor.getAmount() - moved);
                    p.setItemOnCursor(empty(cursor) ? null : cursor);
                } else {
                    inv.setItem(slot, empty(cursor) ? null : cursor);
                    p.setItemOnCursor(empty(current) ? null : current);
                }
            }
            case RIGHT -> {
                if (empty(cursor)) {
                    if (empty(current)) return;
                    ItemStack half = current.clone();
                    half.setAmount((current.getAmount() + 1) / 2);
                    current.setAmount(current.getAmount() - half.getAmount());
                    inv.setItem(slot, empty(current) ? null : current);
                    p.setItemOnCursor(half);
                } else if (empty(current) || (current.isSimilar(cursor) && current.getAmount() < current.getMaxStackSize())) {
                    ItemStack one = cursor.clone();
                    one.setAmount(empty(current) ? 1 : current.getAmount() + 1);
                    inv.setItem(slot, one);
                    cursor.setAmount(cursor.getAmount() - 1);
                    p.setItemOnCursor(empty(cursor) ? null : cursor);
                } else {
                    inv.setItem(slot, cursor);
                    p.setItemOnCursor(current);
                }
            }
            case SHIFT_LEFT, SHIFT_RIGHT -> {
                boolean crafting = view.getTopInventory().getHolder() == p;
                // With only the player's own inventory open (the top is its crafting view), a
                // shift click on a bottom slot moves nothing here, while in the game it moves the
                // stack between hotbar and main inventory.
                Inventory other = inv == view.getTopInventory() ? view.getBottomInventory() : crafting ? null : view.getTopInventory();
                if (empty(current) || other == null) return;
                var left = other.addItem(current.clone());
                inv.setItem(slot, left.isEmpty() ? null : left.values().iterator().next());
            }
            case NUMBER_KEY -> {
                PlayerInventory own = p.getInventory();
                ItemStack hotbar = own.getItem(key);
                own.setItem(key, current);
                inv.setItem(slot, hotbar);
            }
        }
    }

    /** The cursor stack spread evenly over the raw slots (w[2]...), unless cancelled. */
    private static void drag(Host host, Player p, String[] w) {
        ItemStack cursor = p.getItemOnCursor();
        if (empty(cursor)) return;
        InventoryView view = p.getOpenInventory();
        Set<Integer> raws = new LinkedHashSet<>();
        for (int i = 2; i < w.length; i++) raws.add(Integer.parseInt(w[i]));
        InventoryDragEvent event = new InventoryDragEvent(view, cursor.clone());
        call(host, event);
        if (event.isCancelled()) return;
        int left = cursor.getAmount();
        // Only the even, left-button spread is acted out: each slot gets the cursor amount divided
        // by the slot count, at least one, capped by the stack limit. For 10 items over 3 empty
        // slots, each is 3, so the slots get 3, 3 and 3 and 1 stays on the cursor. A right-button
        // drag, which puts one item in each slot in the game, has no form here.
        int each = Math.max(1, left / raws.size());
        for (int raw : raws) {
            Inventory inv = view.getInventory(raw);
            int slot = view.convertSlot(raw);
            ItemStack current = inv.getItem(slot);
            if (!empty(current) && !current.isSimilar(cursor)) continue;
            int have = empty(current) ? 0 : current.getAmount();
            int put = Math.min(Math.min(each, left), cursor.getMaxStackSize() - have);
            if (put <= 0) continue;
            ItemStack placed = cursor.clone();
            placed.setAmount(have + put);
            inv.setItem(slot, placed);
            left -= put;
        }
        cursor.setAmount(left);
        p.setItemOnCursor(left > 0 ? cursor : null);
    }

    /** One item of the held stack is thrown into the world; a cancelled drop puts it back. */
    private static void drop(Host host, Player p) {
        PlayerInventory inv = p.getInventory();
        ItemStack held = inv.getItemInMainHand();
        if (empty(held)) return;
        ItemStack before = held.clone();
        ItemStack one = held.clone();
        one.setAmount(1);
        held.setAmount(held.getAmount() - 1);
        inv.setItemInMainHand(empty(held) ? null : held);
        Item item = p.getWorld().dropItem(p.getLocation(), one);
        PlayerDropItemEvent event = new PlayerDropItemEvent(p, item);
        call(host, event);
        if (event.isCancelled()) {
            item.remove();
            inv.setItemInMainHand(before);
        }
    }

    private static void swap(Host host, Player p) {
        PlayerInventory inv = p.getInventory();
        PlayerSwapHandItemsEvent event = new PlayerSwapHandItemsEvent(p, inv.getItemInOffHand(), inv.getItemInMainHand());
        call(host, event);
        if (event.isCancelled()) return;
        inv.setItemInMainHand(event.getMainHandItem());
        inv.setItemInOffHand(event.getOffHandItem());
    }

    private static void glide(Host host, Player p, boolean on) {
        EntityToggleGlideEvent event = new EntityToggleGlideEvent(p, on);
        call(host, event);
        if (!event.isCancelled()) p.setGliding(on);
    }

    private static void hunger(Host host, Player p, int level) {
        FoodLevelChangeEvent event = new FoodLevelChangeEvent(p, level);
        call(host, event);
        if (!event.isCancelled()) p.setFoodLevel(event.getFoodLevel());
    }

    private static void breakBlock(Host host, Player p, Block block) {
        BlockBreakEvent event = new BlockBreakEvent(block, p);
        call(host, event);
        // An uncancelled break only turns the block to air: no items drop here, unlike the game.
        if (!event.isCancelled()) block.setType(Material.AIR);
    }

    private static void place(Host host, Player p, Block block, Material type) {
        Material before = block.getType();
        // The block is set before the event, so a cancel puts the old type back; the held stack is
        // neither checked nor reduced here, unlike survival play.
        block.setType(type);
        BlockPlaceEvent event = new BlockPlaceEvent(block, p);
        call(host, event);
        if (event.isCancelled()) block.setType(before);
    }

    /** The player writes the sign there (an oak sign is put first if none stands there). */
    private static void sign(Host host, Player p, Block block, String text) {
        if (!block.getType().name().endsWith("_SIGN")) block.setType(Material.OAK_SIGN);
        String[] lines = {"", "", "", ""};
        String[] given = text.split("\\|", -1);
        System.arraycopy(given, 0, lines, 0, Math.min(4, given.length));
        SignChangeEvent event = new SignChangeEvent(block, p, lines);
        call(host, event);
        if (event.isCancelled()) return;
        Sign sign = (Sign) block.getState();
        for (int i = 0; i < 4; i++) sign.setLine(i, event.getLine(i));
    }

    private static void npc(Host host, String[] w) {
        Player p = player(host, w[2]);
        NPC npc = host.npcs.getById(Integer.parseInt(w[3]));
        if (npc == null) throw new IllegalArgumentException("no NPC " + w[3]);
        if (w[1].equals("select")) host.npcSelector.select(p, npc);
        else if (w.length > 4 && w[4].equals("left")) call(host, new NPCLeftClickEvent(npc, p));
        else call(host, new NPCRightClickEvent(npc, p));
    }

    /** Prints the text with each %identifier_params% answered by its expansion (unknown ones kept). */
    private static void papi(Host host, String name, String text) {
        OfflinePlayer player = host.known(name);
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion expansion = host.expansions.get(m.group(1).toLowerCase());
            String value = expansion == null ? null : expansion.onRequest(player, m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(out);
        Out.line(out.toString());
    }

    private static void look(Host host, String[] w) {
        if (w.length < 3 || !w[1].equals("world")) {
            Out.line(Look.player(player(host, w[1])));
            return;
        }
        World world = world(host, w[2]);
        Out.line(Look.world(world));
        for (NPC npc : host.npcs.all()) {
            Location l = npc.getStoredLocation();
            if (l == null || l.getWorld() != world) continue;
            List<String> hologram = new ArrayList<>();
            for (Object trait : npc.traits()) {
                if (trait instanceof HologramTrait h) for (String s : h.getLines()) hologram.add(ChatColor.stripColor(s));
            }
            Out.line("  NPC #" + npc.getId() + " '" + ChatColor.stripColor(npc.getName()) + "' at "
                    + l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ() + (hologram.isEmpty() ? "" : " hologram " + hologram));
        }
    }
}
