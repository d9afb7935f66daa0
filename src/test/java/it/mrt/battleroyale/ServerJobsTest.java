/*
 * Plays the plugin end to end on the test server, one test per server job, as players and admins
 * would: chat and console commands, clicks, movement, damage, signs, NPCs and restarts. Helpers
 * read hotbar slots, the holder of the open menu and YAML files in the plugin folder. The said
 * helper renders a message key through the plugin's own messages into the exact line a player or
 * the console receives, so tests do not depend on wording. match builds a lobby, forces the start
 * and waits until the game is ACTIVE. Tests then assert on scoreboard teams, visibility, files,
 * world folders and game state.
 */
package it.mrt.battleroyale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.mrt.battleroyale.game.Game;
import it.mrt.battleroyale.game.GameState;
import it.mrt.battleroyale.menu.ArenaMenu;
import it.mrt.battleroyale.menu.ShopMenu;
import it.mrt.battleroyale.menu.SpectatorMenu;
import it.mrt.battleroyale.menu.StatsMenu;
import it.mrt.battleroyale.menu.TeamSelectMenu;
import it.mrt.battleroyale.util.Text;

import java.io.File;
import java.util.List;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Sign;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.Test;

/** One test per server job J2, J15-J27: the plugin driven as players and admins do. */
class ServerJobsTest extends ServerTest {

    /** What the player (or "console") is sent for that message key. */
    private String said(String who, String path, TagResolver... resolvers) {
        // Renders the same component the plugin sends, flattened to plain text and prefixed with
        // the receiver as the output prints it. A message with placeholders then matches the
        // captured line exactly.
        return "[" + who + "] " + PlainTextComponentSerializer.plainText().serialize(plugin.messages().component(path, resolvers));
    }

    private Material slot(String name, int slot) {
        ItemStack item = player(name).getInventory().getItem(slot);
        // Gives null for an empty slot, so assertNull can check that a hub item was removed.
        return item == null ? null : item.getType();
    }

    private Object holder(String name) {
        // Menus are told apart by the holder of the top inventory, for example ArenaMenu or
        // SpectatorMenu.
        return player(name).getOpenInventory().getTopInventory().getHolder();
    }

    private YamlConfiguration yml(String file) {
        // Loads the file from disk on each call, so a test sees what the plugin last wrote.
        return YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), file));
    }

    /** An admin edits a file of the plugin's folder. */
    private void edit(String file, String path, Object value) {
        // Changes only the file on disk; the tests follow it with /br reload before relying on the
        // new value.
        YamlConfiguration c = yml(file);
        c.set(path, value);
        save(c, file);
    }

    private void save(YamlConfiguration c, String file) {
        try {
            c.save(new File(plugin.getDataFolder(), file));
        } catch (java.io.IOException ex) {
            // Turned into an AssertionError so that an I/O failure fails the test instead of being
            // skipped.
            throw new AssertionError(ex);
        }
    }

    private static String read(File file) {
        try {
            return java.nio.file.Files.readString(file.toPath());
        } catch (java.io.IOException ex) {
            throw new AssertionError(ex);
        }
    }

    /** The players join the arena (template world "Vortice"), an admin forces the start: the match is released. */
    private Game match(String arena, String... names) {
        run("world Vortice");
        for (String n : names) run("join " + n, n + ": /br join " + arena);
        // 340 ticks, 17 seconds, cover the countdown and deployment; the assertion below fails the
        // test if the game is not ACTIVE by then.
        run("console: br start " + arena, "tick 340");
        Game game = plugin.gameManager().get(arena);
        assertEquals(GameState.ACTIVE, game.getState());
        return game;
    }

    @Test
    void j2_lobbyHub() {
        run("join Alice", "op Alice", "tick 5");
        // An op player in the hub gets four items: a head in slot 0, the compass in 4, a book in 7
        // and an ender chest in 8.
        assertEquals(Material.PLAYER_HEAD, slot("Alice", 0));
        assertEquals(Material.COMPASS, slot("Alice", 4));
        assertEquals(Material.BOOK, slot("Alice", 7));
        assertEquals(Material.ENDER_CHEST, slot("Alice", 8));

        // Right-clicking with the compass in slot 4 opens the arena menu.
        run("hold Alice 4", "use Alice right");
        assertInstanceOf(ArenaMenu.class, holder("Alice"));
        // Hub items stay put: no drop, no pick-up in the inventory.
        run("close Alice", "drop Alice", "click Alice 40");
        assertEquals(Material.COMPASS, slot("Alice", 4));
        ItemStack cursor = player("Alice").getItemOnCursor();
        // An empty cursor may be null or an air stack, and both count as empty.
        assertTrue(cursor == null || cursor.getType().isAir());

        // Admin mode clears the hub items, and a second /br adminmode gives them back.
        String out = run("Alice: /br adminmode");
        assertTrue(out.contains(said("Alice", "command.adminmode-on")), out);
        assertNull(slot("Alice", 4));
        assertNull(slot("Alice", 0));
        run("Alice: /br adminmode");
        assertEquals(Material.COMPASS, slot("Alice", 4));

        // setlobby writes the player's position to lobby.yml and also updates the live lobby
        // location read through lobbyManager.
        run("tp Alice world 12.5 70 -3.5", "Alice: /br setlobby");
        YamlConfiguration lobby = yml("lobby.yml");
        assertEquals(12.5, lobby.getDouble("lobby.x"));
        assertEquals(70.0, lobby.getDouble("lobby.y"));
        assertEquals(-3.5, lobby.getDouble("lobby.z"));
        assertEquals(12.5, plugin.lobbyManager().lobbyLocation().getX());
    }

    @Test
    void j15_teams() {
        // A and B form a party and join together; C joins alone and opens the team menu from slot
        // 4.
        run("world Vortice", "join A", "join B", "join C", "join D", "tick 5",
                "A: /br party invite B", "B: /br party accept A", "A: /br join VorticeDuo",
                "C: /br join VorticeDuo", "hold C 4", "use C right");
        assertInstanceOf(TeamSelectMenu.class, holder("C"));
        // Clicking menu slot 1 picks the second team, reported to C as team 2.
        String out = run("click C 1");
        assertTrue(out.contains(said("C", "teamselect.joined", Text.ph("team", 2))), out);
        // D joins last without choosing a team before the start.
        run("close C", "D: /br join VorticeDuo", "console: br start VorticeDuo", "tick 340");
        assertEquals(GameState.ACTIVE, plugin.gameManager().get("VorticeDuo").getState());

        Scoreboard board = Bukkit.getScoreboardManager().getMainScoreboard();
        Team ab = board.getEntryTeam("A");
        Team cd = board.getEntryTeam("C");
        // The party stays together, C is in the team it chose (#2, red), D fills it.
        assertEquals(ab, board.getEntryTeam("B"));
        assertEquals(cd, board.getEntryTeam("D"));
        assertNotEquals(ab, cd);
        // The test server's Team text is matched for the red colour and for name tags shown to
        // other teams only.
        assertTrue(cd.toString().contains("colour RED"), cd.toString());
        assertTrue(ab.toString().contains("NAME_TAG_VISIBILITY=FOR_OTHER_TEAMS"), ab.toString());
        // Glow is seen by teammates only.
        assertEquals(List.of(player("B")), player("A").seenGlowing());
        assertEquals(List.of(player("C")), player("D").seenGlowing());
    }

    @Test
    void j16_parties() {
        run("join A", "join B", "join C");
        // B, only a member, may not invite C; A, the leader, can, and C then denies. The info
        // header shows 2 members of a maximum of 4.
        String out = run("A: /br party invite B", "B: /br party accept A", "B: /br party invite C",
                "A: /br party invite C", "C: /br party deny A", "A: /br party info");
        assertTrue(out.contains(said("B", "party.invite-received", Text.ph("player", "A"))), out);
        assertTrue(out.contains(said("A", "party.mate-joined", Text.ph("player", "B"))), out);
        assertTrue(out.contains(said("B", "party.only-leader")), out);
        assertTrue(out.contains(said("A", "party.denied-leader", Text.ph("player", "C"))), out);
        assertTrue(out.contains(said("A", "party.info-header", Text.ph("leader", "A"), Text.ph("size", 2), Text.ph("max", 4))), out);

        // After B is kicked, C joins and quits the server, which A is told as C leaving the party.
        out = run("A: /br party kick B", "A: /br party invite C", "C: /br party accept A", "quit C");
        assertTrue(out.contains(said("B", "party.kicked")), out);
        assertTrue(out.contains(said("A", "party.mate-left", Text.ph("player", "C"))), out);
        assertNull(plugin.partyManager().getParty(player("B").getUniqueId()));

        // B leaves and joins again, then A disbands; B's info afterwards reports no party.
        out = run("A: /br party invite B", "B: /br party accept A", "B: /br party leave",
                "A: /br party invite B", "B: /br party accept A", "A: /br party disband", "B: /br party info");
        assertTrue(out.contains(said("A", "party.mate-left", Text.ph("player", "B"))), out);
        assertTrue(out.contains(said("B", "party.disbanded")), out);
        assertTrue(out.contains(said("B", "party.not-in-party")), out);
    }

    @Test
    void j17_spectating() {
        match("Vortice", "A", "B", "C");
        // With the match already running, D's join makes D a spectator instead of a player.
        String out = run("join D", "D: /br join Vortice");
        assertTrue(out.contains(said("D", "game.already-running")), out);
        // Spectators get a compass in slot 0, a red bed in slot 8 and flight, and are hidden from
        // match players.
        assertEquals(Material.COMPASS, slot("D", 0));
        assertEquals(Material.RED_BED, slot("D", 8));
        assertTrue(player("D").getAllowFlight());
        assertFalse(player("A").canSee(player("D")));

        run("use D right");
        assertInstanceOf(SpectatorMenu.class, holder("D"));
        // The player in menu slot 0 is looked up before the click, so the teleport is checked
        // without assuming an order.
        Player first = Bukkit.getPlayer(((SpectatorMenu) holder("D")).playerAt(0));
        run("click D 0");
        assertEquals(first.getLocation(), player("D").getLocation());

        out = run("use D left");
        // The left click cycles to another player, worked out from D's new location with A as the
        // fallback. The action bar must name that player and the final assertion confirms the
        // position.
        String next = player("D").getLocation().equals(player("B").getLocation()) ? "B"
                : player("D").getLocation().equals(player("C").getLocation()) ? "C" : "A";
        assertTrue(out.contains("[D] action bar: " + PlainTextComponentSerializer.plainText().serialize(
                Text.mm(plugin.messages().raw("spectate.cycle"), Text.ph("player", next)))), out);
        assertEquals(player(next).getLocation(), player("D").getLocation());
    }

    @Test
    void j18_chatVisibilityBlockedCommands() {
        edit("config.yml", "command-block.commands", List.of("spawn"));
        run("world Vortice", "console: br reload", "join A", "join B", "join C",
                "A: /br join Vortice", "B: /br join Vortice");

        String out = run("A: hello");
        assertTrue(out.contains("[B] <A> hello"), out);
        assertFalse(out.contains("[C] <A> hello"), out);
        out = run("C: hi");
        assertFalse(out.contains("[A] <C> hi"), out);
        assertFalse(player("A").canSee(player("C")));
        assertFalse(player("C").canSee(player("B")));
        assertTrue(player("A").canSee(player("B")));

        out = run("A: /spawn", "A: /br list", "C: /spawn");
        assertTrue(out.contains(said("A", "game.command-blocked")), out);
        assertFalse(out.contains("A issued server command: /spawn"), out);
        assertTrue(out.contains("A issued server command: /br list"), out);
        assertTrue(out.contains("C issued server command: /spawn"), out);
    }

    @Test
    void j19_protections() {
        run("world Vortice", "join A", "join B", "A: /br join Vortice", "B: /br join Vortice",
                "console: br start Vortice", "tick 130");
        Game game = plugin.gameManager().get("Vortice");
        assertEquals(GameState.DEPLOYING, game.getState());
        Location spawn = player("A").getLocation();
        // While deploying, a move of three blocks, a block break, a block place and a hunger
        // change are all undone or cancelled.
        run("move A " + (spawn.getX() + 3) + " 64 " + spawn.getZ(), "break A 5 63 5", "place A 5 64 5 STONE", "hunger A 10");
        assertEquals(spawn.getX(), player("A").getLocation().getX());
        assertEquals(Material.GRASS_BLOCK, player("A").getWorld().getBlockAt(5, 63, 5).getType());
        assertEquals(Material.AIR, player("A").getWorld().getBlockAt(5, 64, 5).getType());
        assertEquals(20, player("A").getFoodLevel());

        // 220 more ticks reach ACTIVE; now the move and hunger change take effect, while the map
        // block stays unbreakable.
        run("tick 220");
        assertEquals(GameState.ACTIVE, game.getState());
        run("move A " + (spawn.getX() + 3) + " 64 " + spawn.getZ(), "break A 5 63 5", "hunger A 10");
        assertEquals(spawn.getX() + 3, player("A").getLocation().getX());
        assertEquals(Material.GRASS_BLOCK, player("A").getWorld().getBlockAt(5, 63, 5).getType());
        assertEquals(10, player("A").getFoodLevel());
    }

    @Test
    void j20_stats() {
        // A quits and joins again before /br stats, so the coins shown come from the stored
        // record.
        String out = run("join A", "console: br coins A 250", "tick 2", "quit A", "join A", "tick 2", "A: /br stats", "tick 2");
        assertTrue(out.contains(said("console", "command.coins-given", Text.ph("player", "A"), Text.ph("amount", 250))), out);
        assertTrue(new File(plugin.getDataFolder(), "stats.db").isFile());
        // Read back from the database after the rejoin.
        assertInstanceOf(StatsMenu.class, holder("A"));
        String coins = PlainTextComponentSerializer.plainText().serialize(
                player("A").getOpenInventory().getTopInventory().getItem(21).getItemMeta().displayName());
        assertTrue(coins.endsWith("250"), coins);

        // With no kills recorded, A is listed at rank 1 with value 0.
        out = run("console: br top kills", "tick 2");
        assertTrue(out.contains(said("console", "command.top-header", Text.ph("column", "kills"))), out);
        assertTrue(out.contains(said("console", "command.top-line", Text.ph("rank", 1), Text.ph("player", "A"), Text.ph("value", 0))), out);
    }

    @Test
    void j21_cosmeticsShop() {
        run("join A", "tick 2", "A: /br shop");
        assertInstanceOf(ShopMenu.class, holder("A"));
        // The item in slot 10 costs 100 and A has no coins, so the purchase is refused.
        String out = run("click A 10");
        assertTrue(out.contains(said("A", "shop.not-enough", Text.ph("price", 100))), out);

        // Trail (100), kill effect tab (100), victory effect tab (150).
        out = run("console: br coins A 400", "A: /br shop", "click A 10", "click A 46", "click A 10", "click A 47", "click A 11");
        assertTrue(out.contains(said("A", "shop.bought", Text.ph("name", "Scia di Fuoco"), Text.ph("price", 100))), out);
        assertTrue(out.contains(said("A", "shop.bought", Text.ph("name", "Colpo Critico"), Text.ph("price", 100))), out);
        assertTrue(out.contains(said("A", "shop.bought", Text.ph("name", "Festa"), Text.ph("price", 150))), out);
        String coins = PlainTextComponentSerializer.plainText().serialize(
                player("A").getOpenInventory().getTopInventory().getItem(49).getItemMeta().displayName());
        // 400 minus 100, 100 and 150 leaves 50, shown in the name of shop slot 49.
        assertTrue(coins.endsWith("50"), coins);

        Game game = match("Vortice", "A", "B");
        // Running look on the match world prints what it shows, including particles spawned so
        // far.
        String world = "look world " + game.getWorld().getName();
        // Over the geyser: launched, and the trail follows the flight.
        run(world, "move A 15.5 64 15.5", "move A 15.5 64 16.5", "tick 12");
        assertTrue(run(world).contains("particle FLAME"));
        // B is A's last opponent, so this kill ends the match and plays A's kill and victory
        // effects.
        run("attack A B 100");
        assertEquals(GameState.ENDING, game.getState());
        out = run(world);
        assertTrue(out.contains("particle CRIT"), out);
        assertTrue(out.contains("particle HAPPY_VILLAGER"), out);
    }

    @Test
    void j22_arenaSetup() {
        run("world Vortice", "join A", "op A", "join B", "op B", "tp A Vortice 0.5 64 0.5", "tp B Vortice 0.5 64 0.5");
        // The second admin to create the same name joins A's open session instead of starting
        // another.
        String out = run("A: /br setup create Nuova", "B: /br setup create Nuova");
        assertTrue(out.contains(said("B", "setup.joined-session", Text.ph("arena", "Nuova"))), out);
        assertTrue(out.contains(said("A", "setup.editor-joined", Text.ph("player", "B"))), out);
        // Sets mode, deploy mode, player limits and center radius, then two spawns at x 0.5 and
        // 20.5. At the second spot it adds a chest, airdrop, geyser and gulag points, and last a
        // skydive point at height 150.
        run("A: /br setup mode DUO", "A: /br setup deploy SKYDIVE", "A: /br setup min 3", "A: /br setup max 8",
                "A: /br setup center 60", "A: /br setup spawn", "A: /br setup lobby", "tp A Vortice 20.5 64 0.5",
                "A: /br setup spawn", "A: /br setup chest", "A: /br setup airdrop", "A: /br setup geyser",
                "A: /br setup gulag a", "A: /br setup gulag b", "A: /br setup gulag pair", "A: /br setup gulag pair",
                "A: /br setup gulag wait", "tp A Vortice 0.5 150 0.5", "A: /br setup skydive");
        // The other admin edits the same arena through the menu: General, right click = max + 1.
        run("B: /br setup gui", "click B 19", "click B 15 right");
        // Saving tells the other editor of the session who saved.
        out = run("A: /br setup save");
        assertTrue(out.contains(said("B", "setup.saved-by-other", Text.ph("player", "A"), Text.ph("arena", "Nuova"))), out);

        File file = new File(plugin.getDataFolder(), "arenas/Nuova.yml");
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        assertEquals("DUO", yml.getString("mode"));
        assertEquals("SKYDIVE", yml.getString("deploy-mode"));
        assertEquals(3, yml.getInt("players.min"));
        // Max was set to 8, and B's right click in the General menu raised it to 9.
        assertEquals(9, yml.getInt("players.max"));
        assertEquals(60.0, yml.getDouble("center.radius"));
        // Locations are stored as x,y,z,yaw,pitch strings, one per setup spawn in the order they
        // were set.
        assertEquals(List.of("0.5,64.0,0.5,0.0,0.0", "20.5,64.0,0.5,0.0,0.0"), yml.getStringList("spawns"));
        assertEquals("0.5,150.0,0.5,0.0,0.0", yml.getString("skydive"));
        // Block positions are whole x,y,z of the block under the player's feet, so standing at
        // 20.5 64 0.5 gives 20,63,0.
        assertEquals(List.of("20,63,0"), yml.getStringList("chests"));
        assertEquals(List.of("20,63,0"), yml.getStringList("airdrops"));
        assertEquals(List.of("20,63,0"), yml.getStringList("geysers"));
        assertEquals(1, yml.getStringList("gulag.pairs").size());
        assertEquals(1, yml.getStringList("gulag.wait").size());
        assertEquals("Vortice", yml.getString("lobby.world"));
        assertTrue(yml.getBoolean("ready"));
        assertTrue(yml.contains("settings.game.countdown-seconds"));
        String text = read(file);
        // The saved file begins with a banner comment and carries the arena name and section
        // headings.
        assertTrue(text.startsWith("# ═") && text.contains("Arena: Nuova") && text.contains("# ── Identità ──"), text);
        // Saving a ready arena creates a waiting game for it straight away.
        assertEquals(GameState.WAITING, plugin.gameManager().get("Nuova").getState());

        // Clone opens Copia, rename makes it Terza and cancel closes that session. Then Nuova is
        // deleted, and Vortice is edited, its spawns cleared and the edit cancelled.
        out = run("A: /br setup clone Nuova Copia", "A: /br setup rename Terza", "A: /br setup cancel",
                "A: /br setup delete Nuova", "A: /br setup edit Vortice", "A: /br setup clearspawns", "A: /br setup cancel");
        assertTrue(out.contains(said("A", "setup.renamed", Text.ph("old", "Copia"), Text.ph("arena", "Terza"))), out);
        // The rename reached disk before the cancel: Terza.yml keeps mode DUO and Copia.yml is
        // gone.
        assertEquals("DUO", YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "arenas/Terza.yml")).getString("mode"));
        assertFalse(new File(plugin.getDataFolder(), "arenas/Copia.yml").exists());
        assertFalse(file.exists());
        assertNull(plugin.gameManager().get("Nuova"));
        // Cancelling the Vortice edit leaves its spawns in place.
        assertFalse(plugin.arenaManager().get("Vortice").getSpawns().isEmpty());
    }

    @Test
    void j23_joinSigns() {
        run("world Vortice", "join A", "tick 5");
        // The sign command takes its four lines split by |. A first line of [br] in either case
        // marks a join sign, and the second names the arena.
        run("sign A 3 64 3 [br]|Vortice||", "sign A 5 64 3 [BR]|Nessuna||");
        Sign sign = (Sign) player("A").getWorld().getBlockAt(3, 64, 3).getState();
        // The plugin rewrites the lines with legacy § colour codes, and an unknown arena gets a
        // red notice on the third line.
        assertEquals("§6§l[BR]", sign.getLine(0));
        assertEquals("§aClicca per entrare", sign.getLine(2));
        assertEquals("§carena sconosciuta", ((Sign) player("A").getWorld().getBlockAt(5, 64, 3).getState()).getLine(2));

        // Right-clicking the sign joins Vortice, and the join message reports 1 of 10 in SOLO
        // mode.
        String out = run("use A right 3 64 3");
        assertTrue(plugin.gameManager().get("Vortice").isInGame(player("A").getUniqueId()));
        assertTrue(out.contains(said("A", "game.joined", Text.ph("alive", 1), Text.ph("max", 10),
                Text.ph("arena", "Vortice"), Text.ph("mode", "SOLO"))), out);
    }

    @Test
    void j24_npcs() {
        run("world Vortice", "join A", "op A", "join B", "tick 5");
        // A creates NPC 0, which opens the arena menu, and NPC 1, which joins Vortice; npcs.yml
        // stores each id with its action.
        String out = run("A: /br npc play", "A: /br npc join Vortice", "A: /br npc list");
        assertTrue(out.contains(said("A", "npc.created-join", Text.ph("arena", "Vortice"), Text.ph("id", 1))), out);
        assertTrue(out.contains(said("A", "npc.list-line", Text.ph("id", 1), Text.ph("action", "join:vortice"))), out);
        assertEquals("play", yml("npcs.yml").getString("npcs.0"));

        // Citizens keeps its NPCs, and the plugin its links, across a restart.
        restart();
        // The world, the players and op status are set up again after the restart.
        run("world Vortice", "join A", "op A", "join B", "tick 5");
        run("npc click B 0");
        assertInstanceOf(ArenaMenu.class, holder("B"));
        // A left click on NPC 1 joins B to Vortice as well; 60 ticks pass before the check.
        run("close B", "npc click B 1 left", "tick 60");
        assertTrue(plugin.gameManager().get("Vortice").isInGame(player("B").getUniqueId()));
        out = run("look world world");
        // The NPC's floating text in the main world shows its id and the arena's 1/10 count.
        assertTrue(out.contains("NPC #1") && out.contains("1/10"), out);

        // NPC 0 is removed by id and NPC 1 through selection; npcs.yml is left without entries and
        // no NPC text remains.
        run("A: /br npc remove 0", "npc select A 1", "A: /br npc remove");
        assertNull(yml("npcs.yml").getConfigurationSection("npcs"));
        assertFalse(run("look world world").contains("NPC #"));
    }

    /**
     * Every key the placeholder expansion is expected to answer, each requested below with the
     * brbattle_ prefix.
     */
    private static final String[] PLACEHOLDERS = {"board", "players", "arenas", "active_games", "waiting_games",
            "total_online", "state", "arena", "mode", "alive", "teams", "player_count", "max", "time", "countdown",
            "zone_timer", "zone", "zone_state", "zone_phase", "gulag_status", "gulag_queue", "gulag_duel", "match_kills",
            "match_deaths", "teammates", "teamsize", "is_alive", "is_spectator", "is_in_gulag", "is_down", "placement",
            "team_color", "team_name", "in_party", "party_size", "party_max", "party_leader", "party_is_leader",
            "party_members", "level", "xp", "xp_progress", "xp_target", "xp_percent", "coins", "wins", "kills",
            "deaths", "games", "kd", "gulag_wins", "winstreak", "best_placement", "damage"};

    @Test
    void j25_placeholders() {
        run("join A", "join B", "A: /br party invite B", "B: /br party accept A");
        match("Vortice", "A", "B");
        StringBuilder text = new StringBuilder();
        // Builds key=%brbattle_key% followed by a space for each key, so every expanded value is
        // labelled in the output.
        for (String p : PLACEHOLDERS) text.append(p).append('=').append("%brbattle_").append(p).append("% ");
        String out = run("papi A " + text);
        // No token may be left unexpanded.
        assertFalse(out.contains("%brbattle_"), out);
        for (String expected : List.of("board=MATCH", "state=ACTIVE", "arena=Vortice", "mode=SOLO", "alive=2",
                "player_count=2", "is_alive=Si", "party_leader=A", "party_members=A, B", "party_size=2", "coins=0"))
            assertTrue(out.contains(" " + expected + " ") || out.startsWith(expected + " "), expected + " in " + out);
        run("join C");
        // A player outside any game gets HUB for the board placeholder.
        assertEquals("HUB\n", run("papi C %brbattle_board%"));
    }

    @Test
    void j26_admin() {
        run("world Vortice", "join A", "tick 5", "A: /br join Vortice");
        // Three bots are added and cleared, two more added, the match started and one bot killed,
        // leaving A and one bot alive.
        String out = run("console: br bots add 3 Vortice", "console: br bots clear Vortice", "console: br bots add 2 Vortice",
                "console: br start Vortice", "tick 340", "console: br bots kill 1 Vortice");
        assertTrue(out.contains(said("console", "command.bots-added", Text.ph("arena", "Vortice"), Text.ph("n", 3))), out);
        assertTrue(out.contains(said("console", "command.bots-cleared", Text.ph("arena", "Vortice"), Text.ph("n", 3))), out);
        assertTrue(out.contains(said("console", "command.bots-killed", Text.ph("arena", "Vortice"), Text.ph("n", 1))), out);
        Game game = plugin.gameManager().get("Vortice");
        assertEquals(2, game.aliveCount());
        String world = game.getWorld().getName();

        // Stopping resets the game to WAITING with no players, sends A back to the main world with
        // hub items, and unloads the match world.
        out = run("console: br stop Vortice", "tick 2");
        assertTrue(out.contains(said("console", "command.stopped", Text.ph("arena", "Vortice"))), out);
        assertEquals(GameState.WAITING, game.getState());
        assertEquals(0, game.playerCount());
        assertEquals("world", player("A").getWorld().getName());
        assertEquals(Material.COMPASS, slot("A", 4));
        assertNull(Bukkit.getWorld(world));

        // Reload: settings (debug, visibility), messages, arenas and loot are read again.
        edit("config.yml", "debug", true);
        edit("config.yml", "tab.per-game-visibility", false);
        edit("messages.yml", "prefix", "<red>[Nuovo] ");
        // Removing the legendary tier leaves three tiers at reload.
        edit("loot.yml", "tiers.legendary", null);
        // A copy of Vortice's file under another name shows up as a new waiting arena after the
        // reload.
        YamlConfiguration extra = yml("arenas/Vortice.yml");
        extra.set("name", "Extra");
        save(extra, "arenas/Extra.yml");
        out = run("console: br reload");
        assertTrue(out.contains("[console] [Nuovo] "), out);
        assertTrue(out.contains("Loaded 3 loot tier(s)."), out);
        assertEquals(GameState.WAITING, plugin.gameManager().get("Extra").getState());
        // With debug on, debug lines are logged; with per-game visibility off, A in the hub can
        // see B in a lobby.
        out = run("join B", "B: /br join Extra", "console: br bots add 1 Extra");
        assertTrue(out.contains("[DEBUG]"), out);
        assertTrue(player("A").canSee(player("B")));
    }

    @Test
    void j27_serverStop() {
        // A food level of 7 set before the match lets the test see it restored when the server
        // stops.
        run("world Vortice", "join A", "tick 5", "hunger A 7");
        Game game = match("Vortice", "A", "B");
        File folder = game.getWorld().getWorldFolder();
        assertTrue(folder.isDirectory());
        // Stopping the server resets the match, returns A to the main world with food 7 and hub
        // items, deletes the match world folder and disables the stats store.
        host.stop();
        assertEquals(GameState.WAITING, game.getState());
        assertEquals("world", player("A").getWorld().getName());
        assertEquals(7, player("A").getFoodLevel());
        assertEquals(Material.COMPASS, slot("A", 4));
        assertFalse(folder.exists());
        assertFalse(plugin.statsManager().isEnabled());
    }
}
