/*
 * Runs the in-game arena setup sessions: admins create, edit, clone, rename or delete arenas and
 * place spawns, chests, airdrops, geysers, gulag points, lobby and centre on an Arena held in
 * memory until it is saved. Two maps hold the shared state: `editing` maps a lowercase arena key
 * to the Arena being built, and `editor` maps each admin's UUID to the key they work on, so
 * several admins can share one Arena object. Almost every command first resolves the caller's
 * Arena through `session`, mutates it and replies with a message key plus placeholders. `save`
 * writes the arena through the arena manager, registers it with the game manager and closes the
 * session for every admin on it. `cancel` drops an unsaved arena only when its last editor leaves.
 */
package it.mrt.battleroyale.setup;

import it.mrt.battleroyale.BattleRoyalePlugin;
import it.mrt.battleroyale.arena.Arena;
import it.mrt.battleroyale.arena.BlockPos;
import it.mrt.battleroyale.arena.DeployMode;
import it.mrt.battleroyale.arena.Pos;
import it.mrt.battleroyale.game.Game;
import it.mrt.battleroyale.game.GameState;
import it.mrt.battleroyale.team.TeamMode;
import it.mrt.battleroyale.util.Text;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Holds only in-memory state, so unsaved sessions exist only in these maps and are not written
 * anywhere by this class.
 */
public class SetupManager {

    private final BattleRoyalePlugin plugin;
    /** Arene in setup/modifica, per chiave lowercase. Più admin possono aprire la STESSA. */
    private final Map<String, Arena> editing = new HashMap<>();
    /** Un singolo admin (uuid) modifica UN'arena alla volta → chiave della sessione. */
    private final Map<UUID, String> editor = new HashMap<>();

    public SetupManager(BattleRoyalePlugin plugin) {
        this.plugin = plugin;
    }

    /** Unisciti a una sessione già aperta: vede la stessa arena, condivisa con gli altri. */
    private void joinExisting(Player player, String key) {
        // Any previous session of this admin is replaced, since one UUID maps to exactly one key.
        editor.put(player.getUniqueId(), key);
        Arena arena = editing.get(key);
        plugin.messages().send(player, "setup.joined-session",
                Text.ph("arena", arena.getName()));
        // The joining admin is passed as the exception, so only the admins already in the session
        // get the "joined" notice.
        broadcastEditors(key, player.getUniqueId(), "setup.editor-joined",
                Text.ph("player", player.getName()));
    }

    /** Avvisa gli altri admin che stanno modificando la stessa arena. */
    private void broadcastEditors(String key, UUID except, String path,
                                  TagResolver... res) {
        // The editor map is scanned in full because it is keyed by admin, not by arena; admins
        // whose key differs are skipped.
        for (Map.Entry<UUID, String> e : editor.entrySet()) {
            if (!e.getValue().equals(key) || e.getKey().equals(except)) continue;
            // Editors who have gone offline get null from getPlayer and are silently skipped,
            // though their entry stays in the map.
            Player p = plugin.getServer().getPlayer(e.getKey());
            if (p != null) plugin.messages().send(p, path, res);
        }
    }

    // ---------- creazione / apertura ----------

    public void create(Player player, String name) {
        // Keys are lowercased, so "Desert" and "desert" land in the same session instead of
        // creating two arenas.
        String key = name.toLowerCase();
        if (editing.containsKey(key)) {
            joinExisting(player, key);
            return;
        }

        // A new arena takes the admin's current world as its template and its team mode and player
        // limits from the `game.*` config values, falling back to SOLO, 2 and 24.
        Arena arena = new Arena(name);
        arena.setWorldTemplate(player.getWorld().getName());
        arena.setMode(TeamMode.fromString(
                plugin.configManager().config().getString("game.team-mode", "SOLO")));
        arena.setMinPlayers(plugin.configManager().config().getInt("game.min-players", 2));
        arena.setMaxPlayers(plugin.configManager().config().getInt("game.max-players", 24));

        editing.put(key, arena);
        editor.put(player.getUniqueId(), key);
        plugin.messages().send(player, "setup.created",
                Text.ph("arena", name));
    }

    public void setMinPlayers(Player player, int value) {
        Arena arena = session(player);
        if (arena == null) return;
        // Values below 1 are raised to 1, so for example 0 or -3 both store 1.
        arena.setMinPlayers(Math.max(1, value));
        plugin.messages().send(player, "setup.min-set", Text.ph("min", arena.getMinPlayers()));
    }

    public void setMaxPlayers(Player player, int value) {
        Arena arena = session(player);
        if (arena == null) return;
        // Same floor as the minimum; nothing here checks that max is not below min.
        arena.setMaxPlayers(Math.max(1, value));
        plugin.messages().send(player, "setup.max-set", Text.ph("max", arena.getMaxPlayers()));
    }

    /** Apre una sessione di MODIFICA su un'arena già esistente. */
    public void edit(Player player, String name) {
        // Only arenas known to the arena manager can be edited; arenas that exist only as an
        // unsaved session are reached through `create` instead.
        Arena live = plugin.arenaManager().get(name);
        if (live == null) {
            plugin.messages().send(player, "admin.arena-not-found",
                    Text.ph("arena", name));
            return;
        }

        // The key is taken from the stored name rather than the typed one, so differing
        // capitalisation still finds an open session.
        String key = live.getName().toLowerCase();
        if (editing.containsKey(key)) {
            joinExisting(player, key);
            return;
        }

        // Lavora su una copia caricata da disco (non tocca la versione live finché non salvi)
        File file = new File(plugin.configManager().arenasFolder(), live.getName() + ".yml");
        // When no file exists the live Arena object itself becomes the session arena, so setup
        // commands change it directly.
        Arena editable = file.exists() ? Arena.load(file) : live;

        editing.put(key, editable);
        editor.put(player.getUniqueId(), key);
        plugin.messages().send(player, "setup.editing",
                Text.ph("arena", editable.getName()));
    }

    /**
     * Clona un'arena esistente (impostazioni, spawn, area, loot…) in una NUOVA
     * sessione di setup.
     */
    public void cloneArena(Player player, String source, String newName) {
        Arena src = plugin.arenaManager().get(source);
        if (src == null) {
            plugin.messages().send(player, "admin.arena-not-found",
                    Text.ph("arena", source));
            return;
        }
        // The new name is rejected if it is taken either by a saved arena or by a session still
        // being set up.
        if (plugin.arenaManager().exists(newName) || editing.containsKey(newName.toLowerCase())) {
            plugin.messages().send(player, "setup.exists",
                    Text.ph("arena", newName));
            return;
        }

        Arena copy = copyArena(src, newName);
        editing.put(newName.toLowerCase(), copy);
        // The admin is moved straight into the new session; the clone exists only in memory until
        // `save`.
        editor.put(player.getUniqueId(), newName.toLowerCase());
        plugin.messages().send(player, "setup.cloned",
                Text.ph("source", source),
                Text.ph("arena", newName));
    }

    /** Copia di un'arena sotto un nuovo nome. */
    private Arena copyArena(Arena src, String newName) {
        // Builds a new Arena field by field; the list setters append the source's elements into
        // the copy's own lists, so later adds or clears on one arena do not change the other's
        // lists.
        Arena copy = new Arena(newName);
        copy.setWorldTemplate(src.getWorldTemplate());
        copy.setMode(src.getMode());
        copy.setMinPlayers(src.getMinPlayers());
        copy.setMaxPlayers(src.getMaxPlayers());
        copy.setDeployMode(src.getDeployMode());
        // Skydive and lobby are copied only when set, leaving the copy's own defaults otherwise.
        if (src.getSkydive() != null) copy.setSkydive(src.getSkydive());
        copy.setGulagA(src.getGulagA());
        copy.setGulagB(src.getGulagB());
        copy.getGulagExtraPairs().addAll(src.getGulagExtraPairs());
        copy.getGulagWaits().addAll(src.getGulagWaits());
        if (src.getLobby() != null) copy.setLobby(src.getLobbyWorld(), src.getLobby());
        copy.setCenter(src.getCenterX(), src.getCenterY(), src.getCenterZ(), src.getRadius());
        copy.getSpawns().addAll(src.getSpawns());
        copy.getChests().addAll(src.getChests());
        copy.getAirdrops().addAll(src.getAirdrops());
        copy.getGeysers().addAll(src.getGeysers());
        // Settings are passed as the same reference returned by the source.
        copy.setSettings(src.getSettings());
        return copy;
    }

    /**
     * Rinomina un'arena: crea la copia col nuovo nome, cancella quella
     * vecchia e ne ri-registra la partita (un'arena con una partita
     * in corso non si può rinominare).
     */
    public void rename(Player player, String newName) {
        Arena arena = session(player);
        if (arena == null) return;
        // Names are limited to letters, digits, underscore and hyphen, so a name such as "my
        // arena" with a space is refused.
        if (newName == null || !newName.matches("[A-Za-z0-9_-]+")) {
            plugin.messages().send(player, "setup.rename-invalid");
            return;
        }

        String oldName = arena.getName();
        String oldKey = oldName.toLowerCase();
        String newKey = newName.toLowerCase();
        // A rename that changes only letter case is treated as the same name, because sessions and
        // lookups use the lowercase key.
        if (newKey.equals(oldKey)) {
            plugin.messages().send(player, "setup.rename-same");
            return;
        }
        if (plugin.arenaManager().exists(newName) || editing.containsKey(newKey)) {
            plugin.messages().send(player, "setup.exists",
                    Text.ph("arena", newName));
            return;
        }

        Game oldGame = plugin.gameManager().get(oldName);
        // A game blocks the rename if it has left WAITING or if anyone has joined it, e.g. a
        // WAITING lobby with one player still blocks.
        if (oldGame != null && (oldGame.getState() != GameState.WAITING || oldGame.playerCount() > 0)) {
            plugin.messages().send(player, "setup.rename-running");
            return;
        }

        // The order matters: the copy is saved before the old arena is deleted, then the old game
        // is removed and a game is registered for the new arena.
        Arena renamed = copyArena(arena, newName);
        plugin.arenaManager().save(renamed);
        plugin.arenaManager().delete(oldName);
        plugin.gameManager().removeGame(oldName);
        plugin.gameManager().registerArena(renamed);

        editing.remove(oldKey);
        // The session gets a separate Arena instance from the one just registered, so further
        // edits do not touch the registered arena until the next save.
        editing.put(newKey, copyArena(renamed, newName));
        // Every admin on the old key, not just the caller, is moved to the new key; setValue on
        // the entry changes the map in place during iteration.
        for (Map.Entry<UUID, String> e : editor.entrySet()) {
            if (e.getValue().equals(oldKey)) e.setValue(newKey);
        }

        plugin.messages().send(player, "setup.renamed",
                Text.ph("old", oldName), Text.ph("arena", newName));
    }

    /**
     * Elimina un'arena solo se nessuno ci sta giocando; chiude anche le
     * sessioni di modifica aperte su di essa.
     */
    public void delete(Player player, String name) {
        // A null name becomes the empty key so the lowercase lookups below do not throw.
        String key = name == null ? "" : name.toLowerCase();
        Arena live = plugin.arenaManager().get(name);
        // An arena that exists only as an unsaved session still counts as known and can be
        // deleted.
        boolean known = live != null || editing.containsKey(key);
        if (!known) {
            plugin.messages().send(player, "admin.arena-not-found",
                    Text.ph("arena", name));
            return;
        }

        Game game = plugin.gameManager().get(name);
        // The same rule as rename applies: only a WAITING game with zero players may be removed.
        if (game != null && (game.getState() != GameState.WAITING || game.playerCount() > 0)) {
            plugin.messages().send(player, "setup.delete-running");
            return;
        }

        // The display name prefers the saved arena's own casing, then the session arena's, then
        // the typed text.
        String display = live != null ? live.getName()
                : (editing.containsKey(key) ? editing.get(key).getName() : name);
        plugin.arenaManager().delete(display);
        plugin.gameManager().removeGame(display);
        // Closing the session here drops it for all admins on that key at once.
        editing.remove(key);
        editor.entrySet().removeIf(e -> e.getValue().equals(key));
        plugin.messages().send(player, "setup.deleted",
                Text.ph("arena", display));
    }

    public void setMode(Player player, String modeName) {
        Arena arena = session(player);
        if (arena == null) return;
        // The mode reported back is the one actually stored, which is the parsed result rather
        // than the typed text.
        TeamMode mode = TeamMode.fromString(modeName);
        arena.setMode(mode);
        plugin.messages().send(player, "setup.mode-set", Text.ph("mode", mode.name()));
    }

    public void setDeployMode(Player player, String modeName) {
        Arena arena = session(player);
        if (arena == null) return;
        DeployMode mode = DeployMode.fromString(modeName);
        arena.setDeployMode(mode);
        plugin.messages().send(player, "setup.deploymode-set", Text.ph("mode", mode.name()));
    }

    // ---------- modalità / giocatori ----------

    public void cycleMode(Player player) {
        // Uses the silent lookup and sends "no-session" itself; setMode then checks the session
        // again and sends the confirmation.
        Arena arena = sessionArena(player);
        if (arena == null) { plugin.messages().send(player, "setup.no-session"); return; }
        // An exhaustive switch expression over the enum, so adding a TeamMode constant will not
        // compile until a case is added here.
        TeamMode next = switch (arena.getMode()) {
            case SOLO -> TeamMode.DUO;
            case DUO -> TeamMode.SQUAD;
            case SQUAD -> TeamMode.SOLO;
        };
        setMode(player, next.name());
    }

    public void cycleDeployMode(Player player) {
        Arena arena = sessionArena(player);
        if (arena == null) { plugin.messages().send(player, "setup.no-session"); return; }
        // Toggles between the two deploy modes: SPAWNS goes to SKYDIVE and any other value goes
        // back to SPAWNS.
        DeployMode next = arena.getDeployMode() == DeployMode.SPAWNS
                ? DeployMode.SKYDIVE : DeployMode.SPAWNS;
        setDeployMode(player, next.name());
    }

    public void adjustMinPlayers(Player player, int delta) {
        Arena arena = sessionArena(player);
        if (arena == null) { plugin.messages().send(player, "setup.no-session"); return; }
        // Clamped before delegating, e.g. min 2 with delta -5 gives max(1, -3) = 1.
        setMinPlayers(player, Math.max(1, arena.getMinPlayers() + delta));
    }

    public void adjustMaxPlayers(Player player, int delta) {
        Arena arena = sessionArena(player);
        if (arena == null) { plugin.messages().send(player, "setup.no-session"); return; }
        // As with the minimum, the sum is floored at 1 and then stored through setMaxPlayers.
        setMaxPlayers(player, Math.max(1, arena.getMaxPlayers() + delta));
    }

    /** Punto da cui si lancia in modalità PARACADUTE. */
    public void setSkydive(Player player) {
        Arena arena = session(player);
        if (arena == null) return;
        Location loc = player.getLocation();
        // The full player location is stored; the message only rounds the coordinates, e.g. x 12.6
        // shows as "13".
        arena.setSkydive(Pos.of(loc));
        plugin.messages().send(player, "setup.skydive-set",
                Text.ph("x", String.format("%.0f", loc.getX())),
                Text.ph("y", String.format("%.0f", loc.getY())),
                Text.ph("z", String.format("%.0f", loc.getZ())),
                Text.ph("world", loc.getWorld().getName()));
        // The point is kept even when taken in another world; the admin only gets a warning naming
        // both worlds.
        if (!loc.getWorld().getName().equals(arena.getWorldTemplate())) {
            plugin.messages().send(player, "setup.skydive-wrong-world",
                    Text.ph("world", loc.getWorld().getName()),
                    Text.ph("template", arena.getWorldTemplate()));
        }
    }

    public void setLobby(Player player) {
        Arena arena = session(player);
        if (arena == null) return;
        // The lobby keeps its own world name because it can sit outside the arena's template
        // world.
        arena.setLobby(player.getWorld().getName(), Pos.of(player.getLocation()));
        plugin.messages().send(player, "setup.lobby-set");
    }

    /** Primo punto di una coppia gulag, in attesa del secondo, per admin. */
    private final Map<UUID, Pos> pendingPairA = new HashMap<>();

    public void setGulag(Player player, String which) {
        Arena arena = session(player);
        if (arena == null) return;
        Location loc = player.getLocation();
        // A null argument means point A, and Locale.ROOT keeps lowercasing independent of the
        // server locale.
        String w = which == null ? "a" : which.toLowerCase(Locale.ROOT);
        switch (w) {
            case "b" -> {
                arena.setGulagB(Pos.of(loc));
                plugin.messages().send(player, "setup.gulag-set", Text.ph("point", "B"));
            }
            case "a" -> {
                arena.setGulagA(Pos.of(loc));
                plugin.messages().send(player, "setup.gulag-set", Text.ph("point", "A"));
            }
            case "pair" -> {
                // First "pair" call finds nothing pending and stores point A; the second removes
                // it and adds the pair, e.g. standing at P1 then P2 adds [P1, P2].
                Pos a = pendingPairA.remove(player.getUniqueId());
                if (a == null) {
                    pendingPairA.put(player.getUniqueId(), Pos.of(loc));
                    plugin.messages().send(player, "setup.gulag-pair-a");
                } else {
                    arena.getGulagExtraPairs().add(new Pos[]{a, Pos.of(loc)});
                    plugin.messages().send(player, "setup.gulag-pair-added",
                            Text.ph("total", arena.gulagPairCount()));
                }
            }
            case "clearpairs" -> {
                int n = arena.getGulagExtraPairs().size();
                arena.getGulagExtraPairs().clear();
                pendingPairA.remove(player.getUniqueId());
                plugin.messages().send(player, "setup.gulag-pairs-cleared", Text.ph("n", n));
                // Clearing commands return early, so they skip the wrong-world warning that
                // placing commands reach.
                return;
            }
            case "wait" -> {
                arena.getGulagWaits().add(Pos.of(loc));
                plugin.messages().send(player, "setup.gulag-wait-added",
                        Text.ph("total", arena.getGulagWaits().size()));
            }
            case "clearwait" -> {
                int n = arena.getGulagWaits().size();
                arena.getGulagWaits().clear();
                plugin.messages().send(player, "setup.gulag-wait-cleared", Text.ph("n", n));
                return;
            }
            // Any unrecognised keyword sets point A, the same as "a".
            default -> {
                arena.setGulagA(Pos.of(loc));
                plugin.messages().send(player, "setup.gulag-set", Text.ph("point", "A"));
            }
        }
        // Runs for a, b, wait, both steps of pair and the default case, warning when the point was
        // taken outside the template world; the point is still kept.
        if (!loc.getWorld().getName().equals(arena.getWorldTemplate())) {
            plugin.messages().send(player, "setup.skydive-wrong-world",
                    Text.ph("world", loc.getWorld().getName()),
                    Text.ph("template", arena.getWorldTemplate()));
        }
    }

    /**
     * Used by commands that need a session: it tells the admin when there is none and drops a UUID
     * whose key no longer has an arena.
     */
    private Arena session(Player player) {
        String key = editor.get(player.getUniqueId());
        Arena arena = key == null ? null : editing.get(key);
        if (arena == null) {
            editor.remove(player.getUniqueId()); // pulizia: era una sessione orfana
            plugin.messages().send(player, "setup.no-session");
        }
        return arena;
    }

    /** Arena della sessione dell'admin, o null se non ha una sessione aperta. */
    public Arena sessionArena(Player player) {
        // Silent variant: returns null without messaging or cleanup, for callers that handle the
        // missing session themselves.
        String key = editor.get(player.getUniqueId());
        return key == null ? null : editing.get(key);
    }

    // ---------- punti dell'arena ----------

    public void addSpawn(Player player) {
        Arena arena = session(player);
        if (arena == null) return;
        // Spawns are stored at the exact player position, unlike chests, airdrops and geysers,
        // which snap to a block.
        arena.getSpawns().add(Pos.of(player.getLocation()));
        plugin.messages().send(player, "setup.spawn-added",
                Text.ph("n", arena.getSpawns().size()));
    }

    public void setCenter(Player player, double radius) {
        Arena arena = session(player);
        if (arena == null) return;
        Location loc = player.getLocation();
        // The radius is taken as given here; `save` refuses an arena whose radius is not above
        // zero.
        arena.setCenter(loc.getX(), loc.getY(), loc.getZ(), radius);
        plugin.messages().send(player, "setup.center-set",
                Text.ph("radius", radius));
    }

    public void setWorld(Player player, String world) {
        Arena arena = session(player);
        if (arena == null) return;
        arena.setWorldTemplate(world);
        plugin.messages().send(player, "setup.set-world",
                Text.ph("world", world));
    }

    public void addChest(Player player) {
        Arena arena = session(player);
        if (arena == null) return;
        // Looks at the block the admin aims at within 6 blocks; with nothing in reach it falls
        // back to the block under their feet.
        Block target = player.getTargetBlockExact(6);
        Location loc = target != null ? target.getLocation()
                : player.getLocation().clone().subtract(0, 1, 0);
        arena.getChests().add(BlockPos.of(loc));
        // The same chest count fills both placeholders, so a message may use either name.
        plugin.messages().send(player, "setup.chest-added",
                Text.ph("n", arena.getChests().size()),
                Text.ph("total", arena.getChests().size()));
    }

    public void addAirdrop(Player player) {
        Arena arena = session(player);
        if (arena == null) return;
        Block target = player.getTargetBlockExact(6);
        Location loc = target != null ? target.getLocation()
                : player.getLocation().clone().subtract(0, 1, 0);
        BlockPos pos = BlockPos.of(loc);
        arena.getAirdrops().add(pos);
        plugin.messages().send(player, "setup.airdrop-added",
                Text.ph("total", arena.getAirdrops().size()));
        // The check is per axis, a square around the centre, and uses the block middle: with
        // centre x 0 and radius 100, block x 100 gives 100.5 > 100 and warns. With no radius set
        // it is skipped.
        if (arena.getRadius() > 0 && (Math.abs(pos.x() + 0.5 - arena.getCenterX()) > arena.getRadius()
                || Math.abs(pos.z() + 0.5 - arena.getCenterZ()) > arena.getRadius())) {
            // The airdrop is kept even outside the area; only a warning is sent.
            plugin.messages().send(player, "setup.airdrop-outside");
        }
    }

    /** Rimuove gli airdrop entro ~3 blocchi dal giocatore. */
    public void removeNearbyAirdrops(Player player) {
        Arena arena = session(player);
        if (arena == null) return;
        BlockPos here = BlockPos.of(player.getLocation());
        int removed = 0;
        // Removal goes through the iterator so the list can shrink during the loop without a
        // ConcurrentModificationException.
        Iterator<BlockPos> it = arena.getAirdrops().iterator();
        while (it.hasNext()) {
            // The threshold is compared with the value of distanceSq, so 9 matches a distance of 3
            // if that value is squared.
            if (it.next().distanceSq(here) <= 9) {
                it.remove();
                removed++;
            }
        }
        // The count is reported even when it is zero, which tells the admin nothing was close
        // enough.
        plugin.messages().send(player, "setup.airdrop-removed", Text.ph("n", removed));
    }

    public void addGeyser(Player player) {
        Arena arena = session(player);
        if (arena == null) return;
        Block target = player.getTargetBlockExact(6);
        Location loc = target != null ? target.getLocation()
                : player.getLocation().clone().subtract(0, 1, 0);
        arena.getGeysers().add(BlockPos.of(loc));
        plugin.messages().send(player, "setup.geyser-added",
                Text.ph("total", arena.getGeysers().size()));
    }

    /** Rimuove i geyser entro ~3 blocchi dal giocatore. */
    public void removeNearbyGeysers(Player player) {
        Arena arena = session(player);
        if (arena == null) return;
        BlockPos here = BlockPos.of(player.getLocation());
        int removed = 0;
        // Same removal rule as airdrops and chests, applied to the geyser list.
        Iterator<BlockPos> it = arena.getGeysers().iterator();
        while (it.hasNext()) {
            if (it.next().distanceSq(here) <= 9) {
                it.remove();
                removed++;
            }
        }
        plugin.messages().send(player, "setup.geyser-removed", Text.ph("n", removed));
    }

    public void clearSpawns(Player player) {
        Arena arena = session(player);
        if (arena == null) return;
        int n = arena.getSpawns().size();
        // Spawns are cleared in one go; there is no per-spawn removal in this class.
        arena.getSpawns().clear();
        plugin.messages().send(player, "setup.spawns-cleared", Text.ph("n", n));
    }

    /** Rimuove le casse entro ~3 blocchi dal giocatore. */
    public void removeNearbyChests(Player player) {
        Arena arena = session(player);
        if (arena == null) return;
        BlockPos here = BlockPos.of(player.getLocation());
        int removed = 0;
        Iterator<BlockPos> it = arena.getChests().iterator();
        while (it.hasNext()) {
            // Chests are measured from the block position of the admin's feet, matching how the
            // other nearby removals work.
            if (it.next().distanceSq(here) <= 9) {
                it.remove();
                removed++;
            }
        }
        plugin.messages().send(player, "setup.chest-removed",
                Text.ph("n", removed));
    }

    public void info(Player player) {
        Arena arena = session(player);
        if (arena == null) return;
        // The skydive placeholder shows whether a launch point is set or the launch falls back to
        // above the centre; centre and radius are rounded to whole numbers.
        plugin.messages().send(player, "setup.info",
                Text.ph("arena", arena.getName()),
                Text.ph("mode", arena.getMode().name()),
                Text.ph("deploy", arena.getDeployMode().name()),
                Text.ph("skydive", arena.getSkydive() != null
                        ? "impostato" : "sopra il centro"),
                Text.ph("min", arena.getMinPlayers()),
                Text.ph("max", arena.getMaxPlayers()),
                Text.ph("spawns", arena.getSpawns().size()),
                Text.ph("chests", arena.getChests().size()),
                Text.ph("airdrops", arena.getAirdrops().size()),
                Text.ph("geysers", arena.getGeysers().size()),
                Text.ph("gulag", arena.hasGulag()
                        ? "ok, " + arena.gulagPairCount() + " duelli paralleli, "
                        + arena.getGulagWaits().size() + " attese"
                        : "non impostato"),
                Text.ph("center", String.format("%.0f, %.0f, %.0f",
                        arena.getCenterX(), arena.getCenterY(), arena.getCenterZ())),
                Text.ph("radius", String.format("%.0f", arena.getRadius())));
    }

    // ---------- salva / annulla ----------

    public void save(Player player) {
        Arena arena = session(player);
        if (arena == null) return;

        // Spawn minimi: 2, ma mai meno del minimo-giocatori dell'arena.
        int arenaMin = arena.getMinPlayers() > 0 ? arena.getMinPlayers()
                : plugin.configManager().config().getInt("game.min-players", 2);
        // In modalità paracadute la mappa può anche non avere spawn a terra.
        int minSpawns = arena.getDeployMode() == DeployMode.SKYDIVE
                ? 0 : Math.max(2, arenaMin);
        // Example: SPAWNS mode with min players 4 needs max(2, 4) = 4 spawns; min players 0 takes
        // the config default 2, giving 2; SKYDIVE needs 0 spawns, but every mode still needs a
        // positive radius.
        if (arena.getSpawns().size() < minSpawns || arena.getRadius() <= 0) {
            plugin.messages().send(player, "setup.save-incomplete",
                    Text.ph("min", minSpawns));
            return;
        }

        // Writing to disk comes before registering the game so the registered game uses the arena
        // that was just saved.
        plugin.arenaManager().save(arena);
        plugin.gameManager().registerArena(arena);

        String key = arena.getName().toLowerCase();
        // Other editors are told before their entries are removed, because broadcastEditors finds
        // them through the editor map.
        broadcastEditors(key, player.getUniqueId(), "setup.saved-by-other",
                Text.ph("player", player.getName()),
                Text.ph("arena", arena.getName()));
        editing.remove(key);
        // Every admin on this arena loses the session, not only the one who saved.
        editor.entrySet().removeIf(e -> e.getValue().equals(key));
        pendingPairA.remove(player.getUniqueId());
        plugin.messages().send(player, "setup.saved",
                Text.ph("arena", arena.getName()));

        // A skydive arena without a launch point is saved anyway; the admin is only reminded that
        // it is missing.
        if (arena.getDeployMode() == DeployMode.SKYDIVE && arena.getSkydive() == null) {
            plugin.messages().send(player, "setup.skydive-missing");
        }
    }

    public void cancel(Player player) {
        // Removing the admin's entry first is what lets the check below see whether anyone else is
        // still on the same key.
        String key = editor.remove(player.getUniqueId());
        if (key == null) {
            plugin.messages().send(player, "setup.no-session");
            return;
        }
        // Solo l'ultimo admin a smettere di modificare getta via l'arena non salvata.
        if (editor.values().stream().noneMatch(v -> v.equals(key))) {
            // The arena is dropped only after the last editor leaves, so others keep their shared
            // unsaved work.
            editing.remove(key);
        }
        plugin.messages().send(player, "setup.cancelled");
    }

}
