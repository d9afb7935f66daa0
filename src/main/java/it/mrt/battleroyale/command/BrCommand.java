/*
 * Dispatches /br on its first argument. onCommand refuses admin subcommands to senders without
 * br.admin, handles the console-capable ones (list, top, coins, reload, start, stop, bots)
 * directly, and passes every other known subcommand to playerCommand, but only when the sender is
 * a player. Nested actions for party, setup, npc and bots are read from the later arguments; a
 * missing or bad argument sends a usage or invalid-number message through Messages. A game is
 * chosen by arena name, by mode name for join, by the sender's own game, or as the only game.
 */
package it.mrt.battleroyale.command;

import it.mrt.battleroyale.BattleRoyalePlugin;
import it.mrt.battleroyale.arena.Arena;
import it.mrt.battleroyale.cosmetic.CosmeticType;
import it.mrt.battleroyale.game.Game;
import it.mrt.battleroyale.game.GameManager;
import it.mrt.battleroyale.menu.ArenaMenu;
import it.mrt.battleroyale.menu.SetupMenu;
import it.mrt.battleroyale.menu.ShopMenu;
import it.mrt.battleroyale.menu.StatsMenu;
import it.mrt.battleroyale.npc.NpcManager;
import it.mrt.battleroyale.setup.SetupManager;
import it.mrt.battleroyale.stats.PlayerStats;
import it.mrt.battleroyale.team.PartyManager;
import it.mrt.battleroyale.team.TeamMode;
import it.mrt.battleroyale.util.Text;

import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /br: player subcommands (join, leave, menu, list, party, stats, top, shop, compass) and the
 * br.admin ones (setup, setlobby, start, stop, bots, npc, coins, adminmode, reload). Each one
 * calls the manager method that does the work; those send their own messages.
 */
public class BrCommand implements CommandExecutor {

    /**
     * Permission that gates every entry of ADMIN_SUBS, checked once in onCommand before any
     * dispatch.
     */
    private static final String ADMIN = "br.admin";
    /**
     * Together with ADMIN_SUBS this forms the full set of known subcommands; any other first word
     * gets the usage message.
     */
    private static final List<String> SUBS = List.of(
            "join", "leave", "menu", "list", "party", "stats", "top", "shop", "compass");
    private static final List<String> ADMIN_SUBS = List.of(
            "setup", "setlobby", "start", "stop", "bots", "npc", "coins", "adminmode", "reload");
    /** Setup subcommands that cannot run without their first argument. */
    private static final List<String> SETUP_NEEDS_ARG = List.of(
            "create", "edit", "clone", "rename", "delete", "world", "mode", "deploy", "min", "max");
    /** Leaderboard columns, as StatsManager.topAsync understands them; anything else ranks by wins. */
    private static final List<String> TOP_COLUMNS = List.of(
            "wins", "kills", "deaths", "games", "xp", "level", "gulag", "winstreak", "damage");

    private final BattleRoyalePlugin plugin;

    public BrCommand(BattleRoyalePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * All replies go through Messages by path, so this class holds no message text of its own.
     */
    private void send(CommandSender sender, String path, TagResolver... resolvers) {
        plugin.messages().send(sender, path, resolvers);
    }

    /**
     * The admin usage lines are shown only to senders who could run those subcommands.
     */
    private void usage(CommandSender sender) {
        send(sender, "command.usage");
        if (sender.hasPermission(ADMIN)) send(sender, "command.usage-admin");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Lowercased with Locale.ROOT, so "JOIN" matches and the result does not depend on the
        // server locale. With no arguments, sub is "", which matches nothing and ends in usage.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        // Checked before the switch, so coins, reload, start, stop and bots below need no
        // permission check of their own.
        if (ADMIN_SUBS.contains(sub) && !sender.hasPermission(ADMIN)) {
            send(sender, "command.no-permission");
            return true;
        }
        // These also work from the console; the others need a player.
        switch (sub) {
            case "list" -> list(sender);
            // "/br top" with no column ranks by wins.
            case "top" -> top(sender, args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "wins");
            case "coins" -> coins(sender, args);
            case "reload" -> reload(sender);
            case "start", "stop", "bots" -> manage(sender, sub, args);
            default -> {
                // For example, "/br foo" gets usage, while "/br join" typed at the console gets
                // players-only.
                if (!SUBS.contains(sub) && !ADMIN_SUBS.contains(sub)) usage(sender);
                else if (!(sender instanceof Player p)) send(sender, "command.players-only");
                else playerCommand(p, sub, args);
            }
        }
        // Always true, so Bukkit never prints the plugin.yml usage line as well.
        return true;
    }

    private void playerCommand(Player p, String sub, String[] args) {
        // Null when only the subcommand was typed; join and the other handlers decide what that
        // means.
        String arg = args.length > 1 ? args[1] : null;
        switch (sub) {
            case "join" -> join(p, arg);
            case "leave" -> {
                Game game = plugin.gameManager().gameOf(p.getUniqueId());
                if (game == null) send(p, "game.not-in-game");
                else game.leave(p);
            }
            // Same as the lobby compass.
            case "menu" -> {
                // Ignored without a message while the player is in a game.
                if (plugin.gameManager().isInGame(p.getUniqueId())) return;
                if (plugin.gameManager().games().isEmpty()) send(p, "game.no-arenas");
                else new ArenaMenu(plugin).open(p);
            }
            case "party" -> party(p, args);
            case "stats" -> new StatsMenu(plugin).open(p);
            case "shop" -> new ShopMenu(plugin).open(p, CosmeticType.TRAIL);
            case "compass" -> plugin.lobbyManager().giveCompass(p);
            case "setup" -> setup(p, args);
            case "setlobby" -> {
                plugin.lobbyManager().setLobby(p.getLocation());
                send(p, "command.lobby-set");
            }
            case "npc" -> npc(p, args);
            // toggleAdminMode returns the new state, which picks the on or off message.
            case "adminmode" -> send(p, plugin.lobbyManager().toggleAdminMode(p)
                    ? "command.adminmode-on" : "command.adminmode-off");
            default -> usage(p);
        }
    }

    /** An arena name joins that game, a mode name the fullest open game of that mode. */
    private void join(Player p, String arg) {
        GameManager gm = plugin.gameManager();
        Game game;
        // With no argument, the sole game is used when soleGame returns one; otherwise
        // findJoinable is asked with no mode.
        if (arg == null) {
            game = gm.soleGame() != null ? gm.soleGame() : gm.findJoinable(null);
        } else if ((game = gm.get(arg)) == null) {
            boolean mode = false;
            // The match is case-insensitive across all TeamMode names, so fromString below is only
            // reached for a text that names a mode. For example, "xyz" matches none and gets
            // arena-not-found.
            for (TeamMode m : TeamMode.values()) mode |= m.name().equalsIgnoreCase(arg);
            if (!mode) {
                send(p, "admin.arena-not-found", Text.ph("arena", arg));
                return;
            }
            game = gm.findJoinable(TeamMode.fromString(arg));
        }
        // Reached when neither the sole-game lookup nor findJoinable produced a game.
        if (game == null) send(p, "command.no-joinable");
        else gm.joinGame(p, game);
    }

    private void list(CommandSender sender) {
        if (plugin.gameManager().games().isEmpty()) {
            send(sender, "game.no-arenas");
            return;
        }
        send(sender, "command.list-header");
        for (Game g : plugin.gameManager().games()) {
            send(sender, "command.list-line", Text.ph("arena", g.getArena().getName()),
                    Text.ph("mode", g.mode().name()), Text.ph("state", g.getState().name()),
                    Text.ph("players", g.playerCount()), Text.ph("max", g.maxPlayers()));
        }
    }

    private void party(Player p, String[] args) {
        PartyManager pm = plugin.partyManager();
        // A missing action becomes "", which falls through to usage.
        String action = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "";
        String name = args.length > 2 ? args[2] : null;
        switch (action) {
            case "invite" -> {
                // Only online players match, and the name must be exact.
                Player target = name == null ? null : Bukkit.getPlayerExact(name);
                if (name == null) usage(p);
                else if (target == null) send(p, "general.player-not-found");
                else pm.invite(p, target);
            }
            // The name may be null here; PartyManager decides what accept or deny without a name
            // does.
            case "accept" -> pm.accept(p, name);
            case "deny" -> pm.deny(p, name);
            case "leave" -> pm.leave(p);
            case "disband" -> pm.disbandCommand(p);
            case "kick" -> pm.kick(p, name);
            case "info" -> pm.info(p);
            default -> usage(p);
        }
    }

    private void top(CommandSender sender, String column) {
        // An unknown column falls back to wins, and that same value is used for the query, the
        // header and the value switch below.
        String col = TOP_COLUMNS.contains(column) ? column : "wins";
        plugin.statsManager().topAsync(col, 10, list -> {
            if (list.isEmpty()) {
                send(sender, "command.top-empty");
                return;
            }
            send(sender, "command.top-header", Text.ph("column", col));
            // Ranks are 1-based and follow the list order returned for the limit of 10.
            for (int i = 0; i < list.size(); i++) {
                PlayerStats s = list.get(i);
                // Covers the same columns as TOP_COLUMNS; "wins" is taken by the default branch.
                int value = switch (col) {
                    case "kills" -> s.getKills();
                    case "deaths" -> s.getDeaths();
                    case "games" -> s.getGames();
                    case "xp" -> s.getXp();
                    case "level" -> s.getLevel();
                    case "gulag" -> s.getGulagWins();
                    case "winstreak" -> s.getWinstreak();
                    case "damage" -> s.getDamageDealt();
                    default -> s.getWins();
                };
                send(sender, "command.top-line", Text.ph("rank", i + 1),
                        Text.ph("player", s.getName()), Text.ph("value", value));
            }
        });
    }

    private void coins(CommandSender sender, String[] args) {
        // Expects "/br coins <player> <amount>".
        if (args.length < 3) {
            usage(sender);
            return;
        }
        // Only online players can be given coins, since the UUID comes from the live Player.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            send(sender, "general.player-not-found");
            return;
        }
        // A negative amount such as "-5" parses too and is passed on unchanged.
        Integer amount = number(sender, args[2]);
        if (amount == null) return;
        plugin.statsManager().addCoins(target.getUniqueId(), target.getName(), amount);
        send(sender, "command.coins-given", Text.ph("player", target.getName()), Text.ph("amount", amount));
    }

    private void reload(CommandSender sender) {
        // Config first: the others read from it.
        plugin.configManager().reload();
        plugin.messages().reload();
        plugin.lootManager().reload();
        // Arenas are reloaded before games are rebuilt from them, and visibility is reloaded after
        // the new games exist. Stats, parties and NPCs are not touched.
        plugin.arenaManager().load();
        plugin.gameManager().buildGames();
        plugin.visibilityManager().reload();
        send(sender, "command.reloaded");
    }

    /** start [arena], stop [arena], bots add|kill|clear [n] [arena]. */
    private void manage(CommandSender sender, String sub, String[] args) {
        // For bots the real action is the second word, so "/br bots" alone yields "bots", which
        // fails the check below.
        String action = sub.equals("bots") && args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : sub;
        if (!List.of("start", "stop", "add", "kill", "clear").contains(action)) {
            usage(sender);
            return;
        }
        int next = sub.equals("bots") ? 2 : 1;
        int n = 1;
        // For example, "/br bots add 5 desert" gives n = 5 and moves next to 3, so "desert" names
        // the arena. "/br bots add desert" keeps n = 1, because only digit-only text counts as a
        // number.
        if (sub.equals("bots") && args.length > next && args[next].matches("\\d+")) n = Integer.parseInt(args[next++]);
        Game game = target(sender, args.length > next ? args[next] : null);
        // target has already sent the reason for a null result.
        if (game == null) return;
        TagResolver arena = Text.ph("arena", game.getArena().getName());
        switch (action) {
            case "start" -> send(sender, game.forceStart() ? "command.started" : "command.start-failed", arena);
            case "stop" -> {
                game.stop();
                send(sender, "command.stopped", arena);
            }
            // The count shown is what addBots returns, which is not necessarily the n requested;
            // killBots below is handled the same way.
            case "add" -> send(sender, "command.bots-added", arena, Text.ph("n", game.addBots(n)));
            case "kill" -> send(sender, "command.bots-killed", arena, Text.ph("n", game.killBots(n)));
            // Only "clear" can reach here, because the action was validated above.
            default -> send(sender, "command.bots-cleared", arena, Text.ph("n", game.clearBots()));
        }
    }

    /** The named arena's game; without a name the sender's own game, else the sole game. */
    private Game target(CommandSender sender, String arena) {
        GameManager gm = plugin.gameManager();
        if (arena != null) {
            Game game = gm.get(arena);
            if (game == null) send(sender, "admin.arena-not-found", Text.ph("arena", arena));
            return game;
        }
        // The console has no own game, so it goes straight to the sole game.
        Game game = sender instanceof Player p ? gm.gameOf(p.getUniqueId()) : null;
        if (game == null) game = gm.soleGame();
        if (game == null) send(sender, "command.no-game");
        return game;
    }

    private void setup(Player p, String[] args) {
        SetupManager sm = plugin.setupManager();
        String action = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "";
        String a = args.length > 2 ? args[2] : null;
        // Since && binds tighter than ||, this is (missing argument for an action that needs one)
        // or (clone with fewer than four words). For example, "/br setup clone old" is rejected,
        // while "/br setup clone old new" passes.
        if (a == null && SETUP_NEEDS_ARG.contains(action) || action.equals("clone") && args.length < 4) {
            send(p, "command.usage-setup");
            return;
        }
        switch (action) {
            case "create" -> sm.create(p, a);
            case "edit" -> sm.edit(p, a);
            case "clone" -> sm.cloneArena(p, a, args[3]);
            case "rename" -> sm.rename(p, a);
            case "delete" -> sm.delete(p, a);
            case "gui" -> new SetupMenu(plugin).open(p);
            case "world" -> sm.setWorld(p, a);
            case "mode" -> sm.setMode(p, a);
            case "deploy" -> sm.setDeployMode(p, a);
            case "min" -> { Integer v = number(p, a); if (v != null) sm.setMinPlayers(p, v); }
            case "max" -> { Integer v = number(p, a); if (v != null) sm.setMaxPlayers(p, v); }
            case "center" -> {
                // Without a radius: the session arena's radius, else 100 (as the setup menu does).
                Arena arena = sm.sessionArena(p);
                double radius = arena != null && arena.getRadius() > 0 ? arena.getRadius() : 100;
                if (a != null) {
                    try {
                        // Any parsable double, including zero or a negative value, is passed to
                        // setCenter unchecked here.
                        radius = Double.parseDouble(a);
                    } catch (NumberFormatException ex) {
                        send(p, "command.invalid-number", Text.ph("value", a));
                        return;
                    }
                }
                sm.setCenter(p, radius);
            }
            case "spawn" -> sm.addSpawn(p);
            case "clearspawns" -> sm.clearSpawns(p);
            case "skydive" -> sm.setSkydive(p);
            case "chest" -> sm.addChest(p);
            case "removechest" -> sm.removeNearbyChests(p);
            case "airdrop" -> sm.addAirdrop(p);
            case "removeairdrop" -> sm.removeNearbyAirdrops(p);
            case "geyser" -> sm.addGeyser(p);
            case "removegeyser" -> sm.removeNearbyGeysers(p);
            case "gulag" -> sm.setGulag(p, a);
            case "lobby" -> sm.setLobby(p);
            case "info" -> sm.info(p);
            case "save" -> sm.save(p);
            case "cancel" -> sm.cancel(p);
            default -> send(p, "command.usage-setup");
        }
    }

    private void npc(Player p, String[] args) {
        NpcManager nm = plugin.npcManager();
        // Null when Citizens was not enabled at startup.
        if (nm == null) {
            send(p, "command.npc-disabled");
            return;
        }
        String action = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "";
        String a = args.length > 2 ? args[2] : null;
        switch (action) {
            case "play" -> nm.createPlay(p);
            case "join" -> {
                if (a == null) usage(p);
                else nm.createJoin(p, a);
            }
            // Without an id, the NPC selected through Citizens.
            case "remove" -> {
                // An id that is not an integer sends invalid-number and removes nothing.
                if (a == null) nm.removeSelected(p);
                else {
                    Integer id = number(p, a);
                    if (id != null) nm.removeById(id, p);
                }
            }
            case "list" -> nm.list(p);
            default -> usage(p);
        }
    }

    /**
     * Returns null after sending invalid-number, so callers only have to stop when the result is
     * null.
     */
    private Integer number(CommandSender sender, String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            send(sender, "command.invalid-number", Text.ph("value", value));
            return null;
        }
    }
}
