/*
 * End-to-end checks of the game's jobs on a running host. Each test plays scripted players,
 * console commands and ticks through the plugin and checks the printed chat, titles, action bars
 * and sounds, the look dumps of players and worlds, the files in the data folder and the API
 * events that Seen records. Before each test small caps are turned off in config.yml and reloaded,
 * so messages can be matched as plain text, and Seen is registered to record game start, game end
 * and elimination events in the order they fire. The helpers edit plugin files, start a match and
 * wait for its release, and filter the recorded events by type.
 */
package it.mrt.battleroyale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.mrt.battleroyale.api.event.GameEndEvent;
import it.mrt.battleroyale.api.event.GameStartEvent;
import it.mrt.battleroyale.api.event.PlayerEliminatedEvent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** One test per game job (J1, J3-J14 of JOBS.md), driven as players and admins do. */
class GameJobsTest extends ServerTest {

    /** Records the plugin's API events. */
    public static class Seen implements Listener {
        /**
         * Events are appended as they fire, so after filtering, get(0) is the first event of that
         * type.
         */
        final List<Event> events = new ArrayList<>();
        @EventHandler public void start(GameStartEvent e) { events.add(e); }
        @EventHandler public void end(GameEndEvent e) { events.add(e); }
        @EventHandler public void out(PlayerEliminatedEvent e) { events.add(e); }
    }

    /**
     * JUnit makes a new instance for each test, so every test starts with an empty recorder.
     */
    private final Seen seen = new Seen();

    @BeforeEach
    void plainMessages() throws IOException {
        // Small caps would turn message letters into other characters, so they are turned off and
        // reloaded before any message is compared.
        edit("config.yml", "smallcaps: true", "smallcaps: false");
        run("console: br reload");
        // The recorder is registered after the reload, with the plugin as owner.
        Bukkit.getPluginManager().registerEvents(seen, plugin);
    }

    private Path data(String file) {
        // The plugin's files live under plugins/BattleRoyale inside the server directory.
        return dir.resolve("plugins/BattleRoyale/" + file);
    }

    /** An admin edits a file of the plugin's folder. */
    private void edit(String file, String from, String to) throws IOException {
        String text = Files.readString(data(file));
        // The assert makes a missing or renamed setting fail the test at once, instead of the
        // replace quietly changing nothing.
        assertTrue(text.contains(from), file + " lacks " + from);
        Files.writeString(data(file), text.replace(from, to));
    }

    private static void has(String out, String... parts) {
        // The failure message includes the whole output, so a missing line can be found in
        // context.
        for (String part : parts) assertTrue(out.contains(part), "missing '" + part + "' in:\n" + out);
    }

    /** The players join the arena, an admin forces the start; ends once the match is released. */
    private void startMatch(String arena, String... names) {
        run("world Vortice");
        // Each player connects to the server first and only then sends the arena join command.
        for (String n : names) run("join " + n, n + ": /br join " + arena);
        // The forced start plus 360 ticks reaches the release; the assert confirms the match is
        // running before the test goes on.
        has(run("console: br start " + arena, "tick 360"), "La partita è iniziata!");
    }

    private <T extends Event> List<T> events(Class<T> type) {
        List<T> list = new ArrayList<>();
        // isInstance also accepts subclasses, and the recorded order is kept.
        for (Event e : seen.events) if (type.isInstance(e)) list.add(type.cast(e));
        return list;
    }

    /** The open-inventory part of a look. */
    private static String opened(String look) {
        // Cuts from "open inventory" up to "boss bars", so the look must hold both markers in that
        // order, or substring throws.
        return look.substring(look.indexOf("open inventory"), look.indexOf("boss bars"));
    }

    @Test
    void j01_pluginStart() throws IOException {
        // Every topic file, the Vortice arena file and the stats database must exist after the
        // first start.
        for (String f : List.of("config.yml", "lobby.yml", "game.yml", "gulag.yml", "effects.yml", "economy.yml",
                "stats.yml", "messages.yml", "loot.yml", "arenas/Vortice.yml", "stats.db")) {
            assertTrue(Files.exists(data(f)), f);
        }
        // Restart with a legacy single-file config, an arena with a partial settings block and a
        // match world left behind by a crash.
        host.stop();
        // A legacy single-file config with messages, game, gulag and lobby sections together,
        // which the restart must split into the topic files.
        Files.writeString(data("config.yml"), "messages:\n  smallcaps: false\ngame:\n  min-players: 7\n"
                + "gulag:\n  close-seconds: 99\nlobby:\n  world: world\n  x: 7.5\n");
        Files.writeString(data("arenas/Vortice.yml"), Files.readString(data("arenas/Vortice.yml"))
                + "settings:\n  zone:\n    damage-per-second: 9.0\n");
        // An empty folder named like a match world, which startup must delete.
        Files.createDirectories(dir.resolve("br_vortice_4/region"));
        restart();

        String config = Files.readString(data("config.yml"));
        // After the split config.yml no longer holds min-players but gains per-game: true;
        // game.yml keeps the migrated 7 and is topped up with max-players 24.
        assertFalse(config.contains("min-players"), config);
        has(config, "per-game: true");
        has(Files.readString(data("game.yml")), "min-players: 7", "max-players: 24");
        has(Files.readString(data("gulag.yml")), "close-seconds: 99", "duel-seconds: 30");
        has(Files.readString(data("lobby.yml")), "x: 7.5");
        // The arena's partial settings block keeps its own damage-per-second 9.0 and is filled
        // with the gulag close-seconds 99 that came from the legacy config.
        has(Files.readString(data("arenas/Vortice.yml")), "damage-per-second: 9.0", "close-seconds: 99");
        assertFalse(Files.exists(dir.resolve("br_vortice_4")));

        // Alice is made operator so the npc command is allowed.
        run("join Alice", "op Alice", "tick 10");
        has(run("console: br list"), "Vortice", "VorticeDuo", "VorticeSquad", "Tribioma", "Mushroom");
        // The placeholder counts the five arenas listed just above.
        has(run("papi Alice %brbattle_arenas%"), "5");
        has(run("Alice: /br npc list"), "Nessun NPC creato.");
        has(run("console: br top", "tick 2"), "Nessuna statistica da mostrare.");
        // A player joining the lobby world gets the arena compass.
        has(run("look Alice"), "COMPASS 'Scegli l'arena'");
    }

    @Test
    void j03_joinGame() {
        run("world Vortice", "join Alice", "join Bob", "join Carol", "join Dave", "tick 10");
        // The first player in the SOLO arena sees 1 of its 10 slots taken.
        has(run("Alice: /br join Vortice"), "[Alice] [BR] Sei entrato in Vortice (SOLO). Giocatori: 1/10");
        // Joining writes a snapshot file named by the player's UUID.
        assertTrue(Files.exists(data("snapshots/" + player("Alice").getUniqueId() + ".yml")));
        // The arena lobby puts the player at y 100 in adventure mode with the leave bed; the world
        // spawn seen later is at y 64.
        has(run("look Alice"), "world world at 0.50, 100.00, 0.50", "game mode ADVENTURE", "RED_BED 'Esci'");
        has(run("Alice: /br join Mushroom"), "[Alice] [BR] Sei già in una partita.");
        // The menu must not open for a player who is already in a match.
        assertFalse(run("Alice: /br menu").contains("opened inventory"));

        run("Bob: /br party invite Carol", "Carol: /br party accept Bob");
        // Bob joins by the mode word "solo" and lands in Vortice, where Alice waits; as party
        // leader he brings Carol along, so the count goes 2/10, then 3/10.
        has(run("Bob: /br join solo"), "[Alice] [BR] Bob è entrato. 2/10",
                "[Carol] [BR] Il capo del party ti ha portato in Vortice.", "[Alice] [BR] Carol è entrato. 3/10");

        // The menu slot of the Vortice icon is read from Dave's look rather than fixed in the
        // test, then clicked.
        Matcher icon = Pattern.compile("\\[(\\d+)\\] 1x \\w+ 'Vortice'").matcher(run("Dave: /br menu", "look Dave"));
        assertTrue(icon.find());
        has(run("click Dave " + icon.group(1)), "[Alice] [BR] Dave è entrato. 4/10");

        // Six bots take the arena from 4 to 10 of 10, so Eve is refused and stays at the world
        // spawn.
        run("console: br bots add 6 Vortice", "join Eve");
        has(run("Eve: /br join Vortice"), "[Eve] [BR] La partita è piena.");
        has(run("look Eve"), "world world at 0.50, 64.00, 0.50");
    }

    @Test
    void j04_leaveGame() {
        run("world Vortice", "join Alice", "tick 10");
        Player alice = player("Alice");
        // The state is set up in many parts (items in the hotbar and main inventory, armour, game
        // mode, health, food, level, position, facing and held slot), and the look taken
        // afterwards is the reference that leaving must restore exactly.
        alice.getInventory().setItem(2, new ItemStack(Material.DIAMOND_SWORD));
        alice.getInventory().setItem(20, new ItemStack(Material.GOLDEN_APPLE, 3));
        alice.getInventory().setHelmet(new ItemStack(Material.IRON_HELMET));
        alice.getInventory().setChestplate(new ItemStack(Material.LEATHER_CHESTPLATE));
        alice.setGameMode(GameMode.CREATIVE);
        alice.setHealth(13);
        alice.setFoodLevel(9);
        alice.setLevel(4);
        run("tp Alice world 12.5 70 -3.5 45 10", "hold Alice 2");
        String before = run("look Alice");

        run("Alice: /br join Vortice");
        // Joining must change the look, so the equality after leaving is a real restore and not an
        // unchanged state.
        assertNotEquals(before, run("look Alice"));
        has(run("Alice: /br leave"), "[Alice] [BR] Hai lasciato la partita.");
        assertEquals(before, run("look Alice"));

        // Quit while in the arena lobby; the saved state survives a server restart.
        run("Alice: /br join Vortice", "quit Alice");
        // The restart between quit and rejoin shows that the restore comes from the saved
        // snapshot.
        restart();
        run("join Alice");
        assertEquals(before, run("look Alice"));
    }

    @Test
    void j05_countdownDeployRelease() {
        // A gold block placed in the template world must show up in the match world copy.
        run("world Vortice", "block Vortice 3 64 3 GOLD_BLOCK", "join Alice", "join Bob",
                "Alice: /br join Vortice", "Bob: /br join Vortice");
        // 620 ticks cover the whole countdown from 30 down to 1.
        String out = run("tick 620");
        for (int s : new int[] {30, 15, 10, 5, 4, 3, 2, 1}) {
            has(out, "[Bob] [BR] La partita inizia tra " + s + " secondi.", "[Bob] title: " + s + " | Preparati!");
        }
        has(out, "[Alice] sound: BLOCK_NOTE_BLOCK_PLING", "[Alice] [BR] Caricamento della mappa...",
                "Arena Vortice loaded, 8 chests filled.", "[Alice] title: Schieramento | Resta fermo fino al via");
        // split gives one piece more than there are matches, so minus one counts the countdown
        // lines: eight, one per listed second.
        assertEquals(8, out.split("\\[Bob\\] \\[BR\\] La partita inizia tra").length - 1);
        // The match runs in a copied world, br_vortice_1; chests are filled only in the copy, and
        // the template keeps none.
        assertTrue(Files.isDirectory(dir.resolve("br_vortice_1")));
        String world = run("look world br_vortice_1");
        has(world, "GOLD_BLOCK at 3, 64, 3", "CHEST at 10, 64, 10", "CHEST at 0, 64, -20");
        assertFalse(run("look world Vortice").contains("CHEST"));
        // During deploy the move is held back, so Alice stays at her spawn at 30.50, 0.50 instead
        // of 35.5, 5.5, and no start event has fired yet.
        run("move Alice 35.5 64 5.5");
        has(run("look Alice"), "world br_vortice_1 at 30.50, 64.00, 0.50");
        assertTrue(events(GameStartEvent.class).isEmpty());

        // 220 more ticks reach the release, which starts the zone boss bar and a border of size
        // 160 centred on 0.5, 0.5.
        out = run("tick 220");
        has(out, "[Alice] title: VIA! | Che vinca il migliore", "[Bob] [BR] La partita è iniziata! Giocatori in gara: 2");
        has(run("look Bob"), "world br_vortice_1 at 24.50, 64.00, 18.50", "boss bars: 'La zona si restringe tra",
                "world border: center 0.5, 0.5 size 160.0");
        // The release fires the start event exactly once, and after it moves go through.
        assertEquals(1, events(GameStartEvent.class).size());
        run("move Alice 35.5 64 5.5");
        has(run("look Alice"), "at 35.50, 64.00, 5.50");
    }

    @Test
    void j06_skydiveAndGeysers() throws IOException {
        // Turns on skydive deploy; edit also checks that the arena file held SPAWNS.
        edit("arenas/Vortice.yml", "deploy-mode: SPAWNS", "deploy-mode: SKYDIVE");
        run("console: br reload");
        startMatch("Vortice", "Alice", "Bob");
        String alice = run("look Alice");
        // Skydive begins at y 180 above the centre, gliding, with the elytra in the chestplate
        // slot.
        has(alice, "world br_vortice_1 at 0.50, 180.00, 0.50", "gliding true", "chestplate 1x ELYTRA");
        // Clicking slot 6, turning gliding off and a 40-point fall are all tried mid-air: none may
        // hurt Alice, stop her gliding or take the elytra, and the cursor stays empty.
        run("click Alice 6", "glide Alice off", "hurt Alice FALL 40");
        has(run("look Alice"), "health 20.0/20.0", "gliding true", "chestplate 1x ELYTRA", "cursor -");

        // During a move event the player still stands where the step began: landing shows on the
        // first step on the ground.
        run("move Alice 3.5 120 3.5", "move Alice 5.5 64 5.5");
        // The first step on the ground shows the landing, after which gliding stops and the elytra
        // is taken away.
        has(run("move Alice 6.5 64 6.5"), "[Alice] action bar: Atterrato!");
        has(run("look Alice"), "gliding false", "chestplate -");

        // An iron chestplate is worn before the geyser, so the geyser must put on an elytra and
        // give the chestplate back when Alice lands.
        player("Alice").getInventory().setChestplate(new ItemStack(Material.IRON_CHESTPLATE));
        has(run("move Alice 15.5 64 15.5"), "[Alice] action bar: Geyser! Plana per atterrare",
                "[Alice] sound: ENTITY_GENERIC_EXPLODE");
        // The geyser launches straight up with velocity 2.5, and gliding starts on its own within
        // 10 ticks.
        has(run("look Alice"), "velocity 0.00, 2.50, 0.00", "chestplate 1x ELYTRA");
        has(run("tick 10", "look Alice"), "gliding true");
        // After the geyser glide, the landing restores the iron chestplate, and a 40-point fall
        // that follows still leaves health at 20.
        run("move Alice 15.5 90 15.5", "move Alice 20.5 64 20.5", "move Alice 21.5 64 21.5", "hurt Alice FALL 40");
        has(run("look Alice"), "health 20.0/20.0", "gliding false", "chestplate 1x IRON_CHESTPLATE");
    }

    @Test
    void j07_zone() {
        startMatch("Vortice", "Alice", "Bob");
        // The border of size 160 around 0.5 ends at 80.5, so Bob at x 100.5 is outside and loses 2
        // health in 20 ticks while Alice at the centre keeps 20.
        run("tp Alice br_vortice_1 0.5 64 0.5", "tp Bob br_vortice_1 100.5 64 0.5");
        has(run("look Alice"), "boss bars: 'La zona si restringe tra", "size 160.0");
        run("tick 20");
        has(run("look Bob"), "health 18.0/20.0");
        has(run("look Alice"), "health 20.0/20.0");

        run("tp Bob br_vortice_1 2.5 64 0.5");
        // 1200 ticks in, the zone is shrinking and the border is down to 120.
        run("tick 1200");
        has(run("look Alice"), "boss bars: 'La zona si sta restringendo!'", "size 120.0");
        // 3400 more ticks bring the deathmatch with the border at 20, and 1300 after that the
        // collapse.
        String out = run("tick 3400");
        has(out, "[Bob] [BR] Deathmatch! La zona è al minimo.", "[Alice] title: DEATHMATCH | Resta solo un vincitore");
        has(run("look Alice"), "size 20.0", "Deathmatch");
        has(run("tick 1300"), "[Alice] [BR] La zona collassa!", "[Bob] title: COLLASSO | La zona si chiude del tutto");
    }

    @Test
    void j08_combatAndElimination() throws IOException {
        // With the gulag off a lethal hit eliminates at once, and the kill command gives the
        // killer 7 coins from the console.
        edit("gulag.yml", "  enabled: true", "  enabled: false");
        edit("economy.yml", "kill-commands: []", "kill-commands: ['br coins %player% 7']");
        run("console: br reload", "world Vortice");
        for (String n : List.of("Alice", "Bob", "Carol")) run("join " + n, n + ": /br join Vortice");
        // The attack 130 ticks after the forced start comes during deploy and is cancelled, so Bob
        // keeps 20 health; the release follows within 230 more ticks.
        run("console: br start Vortice", "tick 130", "attack Alice Bob 5");
        has(run("look Bob"), "health 20.0/20.0");
        has(run("tick 230"), "La partita è iniziata!");

        String out = run("attack Alice Bob 30");
        // Bob is out first of three, so he places #3 and 2 remain.
        has(out, "[Alice] [BR] Eliminazione! Uccisioni: 1", "[Bob] [BR] Sei stato eliminato! Posizione: #3",
                "[Carol] [BR] Bob è stato eliminato da Alice. 2 rimasti.", "[console] [BR] Date 7 monete a Alice.");
        PlayerEliminatedEvent e = events(PlayerEliminatedEvent.class).get(0);
        // The first elimination event names Bob as victim, Alice as killer and placement 3.
        assertEquals(List.of("Bob", "Alice", 3), List.of(e.getVictim().getName(), e.getKiller().getName(), e.getPlacement()));
        has(run("tick 5"), "[Bob] [BR] Ora sei spettatore.");
        has(run("look Bob"), "game mode ADVENTURE, allow flight true, flying true", "INVISIBILITY", "COMPASS 'Spettatore'");
        // A spectator's hit does nothing, while Carol's hit on Alice lands, 20 - 5 = 15.
        run("attack Bob Carol 5");
        has(run("look Carol"), "health 20.0/20.0");
        run("attack Carol Alice 5");
        has(run("look Alice"), "health 15.0/20.0");
    }

    @Test
    void j09_knockdownAndRevive() throws IOException {
        // The gulag is off so that a knocked player who is not revived is eliminated.
        edit("gulag.yml", "  enabled: true", "  enabled: false");
        run("console: br reload");
        startMatch("VorticeDuo", "Alice", "Bob", "Carol", "Dave");
        String w = "br_vorticeduo_1";
        // Bob stands one block from Alice, close enough to revive her, while Carol and Dave stand
        // farther off.
        run("tp Alice " + w + " 0.5 64 0.5", "tp Bob " + w + " 1.5 64 0.5", "tp Carol " + w + " 5.5 64 0.5",
                "tp Dave " + w + " 8.5 64 0.5");
        String out = run("attack Carol Alice 30");
        has(out, "[Dave] [BR] Alice è stato atterrato da Carol.", "[Alice] title: A TERRA");
        // A knocked player is held at 2 health with slowness, and her own hits are cancelled.
        has(run("look Alice"), "health 2.0/20.0", "SLOWNESS");
        run("attack Alice Carol 5");
        has(run("look Carol"), "health 20.0/20.0");
        // 110 ticks with Bob in range finish the revive, leaving 8 health and no effects.
        has(run("tick 110"), "[Alice] [BR] Sei stato rianimato!");
        has(run("look Alice"), "health 8.0/20.0", "effects: none");

        // Knocked again with Bob 30 blocks away, Alice gets no revive and bleeds out within 440
        // ticks, eliminated and credited to Carol.
        run("attack Carol Alice 30", "tp Bob " + w + " 30.5 64 0.5");
        out = run("tick 440");
        has(out, "[Alice] action bar: Stai sanguinando: 1s", "[Bob] [BR] Alice è stato eliminato da Carol. 3 rimasti.");
        has(run("look Alice"), "flying true", "INVISIBILITY");
    }

    @Test
    void j10_gulag() {
        // Two bots join beside the three players.
        run("world Vortice", "console: br bots add 2 Vortice");
        startMatch("Vortice", "Alice", "Bob", "Carol");
        // With the gulag on, the lethal hit sends Alice to the gulag instead of eliminating her.
        has(run("attack Carol Alice 30"), "[Bob] [BR] Alice è stato ucciso da Carol e va al gulag.",
                "[Alice] title: GULAG | Vinci il duello per tornare in partita");
        run("tick 5");
        // Alice waits at the gulag in adventure mode and invulnerable, and Bob, killed next, is
        // placed at the spot across from her.
        has(run("look Alice"), "at 298.50, 64.00, 10.50", "game mode ADVENTURE", "invulnerable true");
        run("attack Carol Bob 30", "tick 5");
        has(run("look Bob"), "at 302.50, 64.00, 10.50");

        // 80 ticks later the duel starts at the duel spawns with a stone sword and leather helmet.
        String out = run("tick 80");
        has(out, "[Alice] title: DUELLO | Contro Bob", "[Bob] title: COMBATTI!");
        has(run("look Alice"), "at 295.50, 64.00, 0.50", "STONE_SWORD", "helmet 1x LEATHER_HELMET");
        // Alice wins and returns by skydive at y 180 with resistance, a wooden sword, bread and an
        // elytra; Bob, the loser, becomes a spectator.
        out = run("attack Alice Bob 30");
        has(out, "[Carol] [BR] Bob ha perso il gulag.", "[Carol] [BR] Alice ha vinto il gulag e torna in partita!",
                "[Alice] title: VITTORIA | Torni in partita");
        has(run("look Alice"), ", 180.00, ", "game mode SURVIVAL", "RESISTANCE", "1x WOODEN_SWORD", "4x BREAD",
                "chestplate 1x ELYTRA");
        has(run("tick 5", "look Bob"), "flying true", "INVISIBILITY");
    }

    @Test
    void j11_supplyDrop() {
        startMatch("Vortice", "Alice", "Bob");
        run("tp Alice br_vortice_1 2.5 64 2.5", "tp Bob br_vortice_1 -2.5 64 -2.5");
        // 1800 ticks after the release the first supply drop is announced to every player.
        String out = run("tick 1800");
        has(out, "[Alice] [BR] Rifornimento in arrivo a ", "[Bob] title: RIFORNIMENTO | A ");
        run("tick 20");
        String world = run("look world br_vortice_1");
        // The crate is an ender chest at one of three spots, and the announced coordinates must
        // match it and the firework set off at its block centre, 0.5 higher on x and z.
        Matcher m = Pattern.compile("ENDER_CHEST at (-?\\d+), 64, (-?\\d+)").matcher(world);
        assertTrue(m.find(), world);
        String x = m.group(1), z = m.group(2);
        assertTrue(Set.of("0,0", "26,26", "-26,-26").contains(x + "," + z), world);
        has(out, "Rifornimento in arrivo a " + x + ", " + z + "!");
        has(world, "firework at " + (Integer.parseInt(x) + 0.5) + ", 64.0, " + (Integer.parseInt(z) + 0.5));

        // Both players open the same crate and must see the same contents.
        has(run("use Alice right " + x + " 64 " + z), "[Alice] opened inventory: Rifornimento");
        run("use Bob right " + x + " 64 " + z);
        String crate = run("look Bob");
        // Every item must come from the high tiers, between 6 and 9 of them.
        Set<String> high = Set.of("DIAMOND_SWORD", "IRON_CHESTPLATE", "BOW", "ENDER_PEARL", "SPLASH_POTION",
                "NETHERITE_SWORD", "DIAMOND_CHESTPLATE", "ENCHANTED_GOLDEN_APPLE");
        Matcher item = Pattern.compile("\\[\\d+\\] \\d+x (\\w+)").matcher(opened(crate));
        int count = 0;
        while (item.find()) {
            assertTrue(high.contains(item.group(1)), crate);
            count++;
        }
        assertTrue(count >= 6 && count <= 9, crate);
        assertEquals(opened(crate), opened(run("look Alice")));
        String first = opened(crate).lines().filter(l -> l.contains("[0] ")).findFirst().get();
        // Alice shift-clicks slot 0; it vanishes from Bob's view of the crate and turns up in her
        // own inventory.
        run("click Alice 0 shift-left");
        assertFalse(opened(run("look Bob")).contains(first), first);
        has(run("look Alice"), first.substring(first.indexOf("] ")));
    }

    @Test
    void j12_lootChests() throws IOException {
        // loot.yml is replaced by a weight-0 tier that must never be drawn and one tier of three
        // item kinds.
        Files.writeString(data("loot.yml"), """
                tiers:
                  never:
                    weight: 0
                    items:
                      - material: DIAMOND_SWORD
                  only:
                    weight: 5
                    items:
                      - material: ARROW
                        min: 4
                        max: 6
                        name: "<red>Frecce"
                        lore: ["<gray>Appuntite"]
                      - material: IRON_SWORD
                        enchantments:
                          sharpness: 2
                      - material: POTION
                        potion: speed
                        duration: 5
                        amplifier: 1
                """);
        run("console: br reload");
        startMatch("Vortice", "Alice", "Bob");
        String world = run("look world br_vortice_1");
        // Each chest line must be one of three kinds: 4 to 6 named arrows with lore, an iron sword
        // with sharpness 2, or a speed potion whose duration 5 gives 100 ticks at amplifier 1.
        Pattern kinds = Pattern.compile("\\[\\d+\\] ([4-6]x ARROW 'Frecce' lore: Appuntite"
                + "|1x IRON_SWORD \\{enchants=\\{minecraft:sharpness=2\\}\\}"
                + "|1x POTION \\{potion-effects=\\[minecraft:speed 100 1 true true\\]\\})");
        Set<String> found = new HashSet<>();
        // The world look is cut from the first chest to the end of its chest listing and split at
        // each chest header; a blank first piece, if any, is not counted among the 8 chests.
        String[] chests = world.substring(world.indexOf("CHEST at"), world.indexOf("since the last look")).split("  CHEST at ");
        assertEquals(8, chests.length - (chests[0].isBlank() ? 1 : 0), world);
        for (String chest : chests) {
            if (chest.isBlank()) continue;
            // skip(1) drops the line holding the chest's position, leaving only item lines, 3 to 6
            // per chest.
            List<String> items = chest.lines().skip(1).map(String::trim).filter(l -> !l.isEmpty()).toList();
            assertTrue(items.size() >= 3 && items.size() <= 6, chest);
            for (String line : items) {
                Matcher m = kinds.matcher(line);
                assertTrue(m.matches(), line);
                // Dropping the count merges arrow stacks of different sizes, so all three kinds,
                // and only they, must turn up across the chests.
                found.add(m.group(1).replaceAll("^\\d+x", ""));
            }
        }
        assertEquals(3, found.size(), world);
    }

    @Test
    void j13_winAndEnd() {
        run("world Vortice", "join Alice", "tick 10");
        // Five apples make Alice's pre-match state distinct, and that look is what the end of the
        // match must restore.
        player("Alice").getInventory().setItem(3, new ItemStack(Material.APPLE, 5));
        String before = run("look Alice");
        startMatch("Vortice", "Alice", "Bob");
        String out = run("attack Alice Bob 30");
        // The winner gets 115 XP and 55 coins with 1 kill, the loser 5 XP and no coins.
        has(out, "[Bob] [BR] Alice ha vinto la partita con 1 uccisioni!", "[Bob] title: VITTORIA REALE | Alice",
                "[Alice] sound: UI_TOAST_CHALLENGE_COMPLETE", "[Alice] Risultato: Vittoria - posizione #1",
                "[Alice] Uccisioni: 1", "[Alice] Ricompense: +115 XP +55 monete",
                "[Bob] Risultato: Sconfitta - posizione #2", "[Bob] Ricompense: +5 XP +0 monete");
        GameEndEvent end = events(GameEndEvent.class).get(0);
        assertTrue(end.getWinner().contains(player("Alice").getUniqueId()));
        // Victory fireworks go off at Alice's position in the match world.
        has(run("tick 20", "look world br_vortice_1"), "firework at 30.5, 64.0, 0.5");
        has(run("console: br top wins", "tick 2"), "#1 Alice - 1");

        // 200 ticks after the win both players are sent back, the match world is unloaded and
        // deleted, and the arena is WAITING with 0 of 10 again.
        run("tick 200");
        assertEquals(before, run("look Alice"));
        has(run("look Bob"), "world world at", "game mode SURVIVAL");
        assertNull(Bukkit.getWorld("br_vortice_1"));
        assertFalse(Files.exists(dir.resolve("br_vortice_1")));
        has(run("console: br list"), "Vortice | SOLO | WAITING | 0/10");
    }

    @Test
    void j14_disconnectAndRejoin() {
        run("world Vortice", "console: br bots add 2 Vortice");
        startMatch("Vortice", "Alice", "Bob", "Carol");
        // A quit mid-match leaves 60 seconds to rejoin, and Alice comes back after 100 ticks.
        has(run("quit Alice"), "[Bob] [BR] Alice si è disconnesso: ha 60 secondi per rientrare.");
        run("tick 100");
        String out = run("join Alice");
        has(out, "[Bob] [BR] Alice è rientrato in partita.", "[Alice] [BR] Sei rientrato in partita.");
        has(run("look Alice"), "world br_vortice_1", "game mode SURVIVAL");

        // A player who quits from the gulag is out at once.
        run("attack Carol Bob 30", "tick 5", "quit Bob", "join Bob", "tick 10");
        has(run("look Bob"), "world world at 0.50, 64.00, 0.50");
        has(run("Bob: /br leave"), "Non sei in una partita.");

        run("quit Alice");
        // 1220 ticks pass the 60-second window of 1200 ticks, so Alice is eliminated and rejoins
        // as a spectator in the match world.
        has(run("tick 1220"), "[Carol] [BR] Alice è stato eliminato. 3 rimasti.");
        has(run("join Alice"), "[Alice] [BR] Ora sei spettatore.");
        has(run("look Alice"), "world br_vortice_1", "flying true");
    }
}
