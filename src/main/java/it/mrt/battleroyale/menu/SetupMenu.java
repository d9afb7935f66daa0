/*
 * Draws the arena setup wizard for a player who has an active setup session: a hub with a
 * completion checklist, plus one submenu per category. Each instance draws exactly one Screen.
 * open fetches the session arena, paints the whole inventory with filler panes, lays that screen's
 * buttons on top, and records an action string for each button slot. A click handler reads
 * actionAt to learn which button was pressed. Actions of the form "cat:NAME" carry the name of a
 * Screen constant; the others are plain keywords such as "save", "cancel" and "back". The
 * inventory is rebuilt from scratch on every open.
 */
package it.mrt.battleroyale.menu;

import it.mrt.battleroyale.BattleRoyalePlugin;
import it.mrt.battleroyale.arena.Arena;
import it.mrt.battleroyale.arena.DeployMode;
import it.mrt.battleroyale.util.ItemBuilder;
import it.mrt.battleroyale.util.Text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * GUI guidata di creazione arena, divisa in sotto-schermate per categoria:
 * {@link Screen#HUB} (panoramica + checklist) e un sottomenu per ogni categoria
 * (Generale, Zona, Spawn, Loot, Gulag, Lobby).
 */
public class SetupMenu implements InventoryHolder {

    /** Sotto-schermate del menu di setup. */
    public enum Screen { HUB, GENERAL, ZONE, SPAWN, LOOT, GULAG, LOBBY }

    /**
     * Prefixes for checklist lines: a green tick when a requirement is met, a red cross when it is
     * not.
     */
    private static final String OK = "<green>✔ ";
    private static final String MISS = "<red>✖ ";

    private final BattleRoyalePlugin plugin;
    private final Screen screen;
    /**
     * Cleared at each open, so only the current screen's buttons map to actions. Filler slots
     * never get an entry, so actionAt returns null for them.
     */
    private final Map<Integer, String> slotToAction = new HashMap<>();
    private Inventory inventory;

    public SetupMenu(BattleRoyalePlugin plugin) {
        // Without an explicit screen the menu starts on the hub.
        this(plugin, Screen.HUB);
    }

    public SetupMenu(BattleRoyalePlugin plugin, Screen screen) {
        this.plugin = plugin;
        this.screen = screen;
    }

    /** Schermata aperta. */
    public Screen screen() {
        return screen;
    }

    public void open(Player player) {
        Arena arena = plugin.setupManager().sessionArena(player);
        // Without a setup session the player only receives the message, and no inventory is
        // created or opened.
        if (arena == null) {
            plugin.messages().send(player, "setup.no-session");
            return;
        }
        slotToAction.clear();
        // The hub places buttons at slots 48 and 50, which needs 54 slots. Submenus put their
        // bottom bar on slots 36 to 44, the last row of a 45-slot inventory.
        int rows = screen == Screen.HUB ? 6 : 5;
        inventory = Bukkit.createInventory(this, rows * 9,
                Text.mm("<gradient:#ff5f6d:#ffc371><bold>Setup</bold></gradient> <dark_gray>· <white>"
                        + arena.getName() + screenTitle()));
        // Painting every slot first means any slot that put does not claim shows a blank pane
        // rather than staying empty; put then overwrites the pane.
        fill(Material.BLACK_STAINED_GLASS_PANE);

        // The switch covers every Screen constant, so each screen draws its own layout.
        switch (screen) {
            case HUB -> buildHub(arena);
            case GENERAL -> buildGeneral(arena);
            case ZONE -> buildZone(arena);
            case SPAWN -> buildSpawn(arena);
            case LOOT -> buildLoot(arena);
            case GULAG -> buildGulag(arena);
            case LOBBY -> buildLobby(arena);
        }
        player.openInventory(inventory);
    }

    /**
     * Appended after the arena name in the title. The hub adds nothing, so its title ends at the
     * arena name.
     */
    private String screenTitle() {
        return switch (screen) {
            case HUB -> "";
            case GENERAL -> " <dark_gray>› <gray>Generale";
            case ZONE -> " <dark_gray>› <gray>Zona";
            case SPAWN -> " <dark_gray>› <gray>Spawn";
            case LOOT -> " <dark_gray>› <gray>Loot";
            case GULAG -> " <dark_gray>› <gray>Gulag";
            case LOBBY -> " <dark_gray>› <gray>Lobby";
        };
    }

    // ------------------------------------------------------------------ hub

    private void buildHub(Arena a) {
        // In SKYDIVE mode players start in the air, so ground spawns are not needed and spawnOk is
        // true even with zero spawns.
        boolean skydive = a.getDeployMode() == DeployMode.SKYDIVE;
        boolean geometryOk = a.getRadius() > 0;
        boolean spawnOk = skydive || !a.getSpawns().isEmpty();
        // An arena counts as playable only if its own isPlayable check passes and its radius is
        // positive. A zero radius keeps the banner red even when isPlayable returns true.
        boolean playable = a.isPlayable() && geometryOk;

        List<String> banner = new ArrayList<>();
        banner.add(playable ? "<green>Arena GIOCABILE" : "<red>Arena NON ancora giocabile");
        banner.add(" ");
        banner.add(status(geometryOk) + "Centro & raggio zona");
        banner.add(status(spawnOk) + (skydive ? "Punto di lancio / spawn" : "Almeno 1 spawn"));
        banner.add("<gray>Modalità: <white>" + a.getMode()
                + " <dark_gray>· <gray>Deploy: <white>" + a.getDeployMode());
        banner.add(" ");
        banner.add("<yellow>Configura ogni categoria qui sotto,");
        banner.add("<yellow>poi premi SALVA.");
        // Slot 4 is the middle of the top row. It uses the same "info" action string as the info
        // button on the General screen.
        put(4, Material.NETHER_STAR,
                "<gradient:#ff5f6d:#ffc371><bold>" + a.getName() + "</bold></gradient>",
                "info", banner.toArray(new String[0]));

        // categorie (ognuna apre il proprio sottomenu)
        put(19, Material.NAME_TAG, catName("Generale", true), "cat:GENERAL",
                "<gray>Modalità, deploy, giocatori", "<gray>Mondo-template", " ",
                "<yellow>Click per aprire");
        // Category buttons sit on slots 19, 21, 23 and 25 of the third row and 30 and 32 of the
        // fourth. Each "cat:X" action names the Screen to open.
        put(21, Material.BEACON, catName("Zona & Geometria", geometryOk), "cat:ZONE",
                status(geometryOk) + "<gray>Centro: <white>" + fmt(a.getCenterX(), a.getCenterY(), a.getCenterZ()),
                "<gray>Raggio: <white>" + (int) a.getRadius(),
                " ", "<yellow>Click per aprire");
        put(23, Material.COMPASS, catName("Spawn & Lancio", spawnOk), "cat:SPAWN",
                "<gray>Spawn: <white>" + a.getSpawns().size()
                        + " <dark_gray>· <gray>Lancio: <white>" + (a.getSkydive() != null ? "sì" : "no"),
                " ", "<yellow>Click per aprire");
        // The Loot category turns green once at least one chest exists; airdrops and geysers do
        // not affect its colour.
        put(25, Material.CHEST, catName("Loot & Feature", !a.getChests().isEmpty()), "cat:LOOT",
                "<gray>Casse: <white>" + a.getChests().size()
                        + " <dark_gray>· <gray>Airdrop: <white>" + a.getAirdrops().size()
                        + " <dark_gray>· <gray>Geyser: <white>" + a.getGeysers().size(),
                " ", "<yellow>Click per aprire");
        put(30, Material.NETHERITE_SWORD, catName("Gulag", a.hasGulag()), "cat:GULAG",
                status(a.hasGulag()) + "<gray>Spawn A/B: <white>" + (a.hasGulag() ? "impostati" : "mancanti"),
                "<gray>Duelli paralleli: <white>" + a.gulagPairCount(),
                " ", "<yellow>Click per aprire");
        // The lobby is optional, so when none is set the lore says the global lobby is used
        // instead of showing a red cross.
        put(32, Material.RED_BED, catName("Lobby dedicata", a.getLobby() != null) + " <dark_gray>(opz.)", "cat:LOBBY",
                "<gray>" + (a.getLobby() != null ? "impostata" : "usa la lobby globale"),
                " ", "<yellow>Click per aprire");

        // azioni finali
        put(48, Material.EMERALD_BLOCK, "<green><bold>SALVA E CHIUDI", "save",
                "<gray>Salva l'arena e chiude la sessione.");
        put(50, Material.REDSTONE_BLOCK, "<red><bold>ANNULLA", "cancel",
                "<gray>Scarta la sessione senza salvare.");
    }

    // -------------------------------------------------------------- sottomenu

    private void buildGeneral(Arena a) {
        boolean skydive = a.getDeployMode() == DeployMode.SKYDIVE;
        // The lore tells the user the cycle order SOLO → DUO → SQUAD. Changing the mode is left to
        // the click handler for the "mode" action.
        put(11, Material.WHITE_BANNER, "<light_purple><bold>Modalità squadra", "mode",
                "<gray>Attuale: <white>" + a.getMode(), " ", "<yellow>Click: SOLO → DUO → SQUAD");
        // The icon follows the current deploy mode: elytra for SKYDIVE, grass block otherwise.
        put(13, skydive ? Material.ELYTRA : Material.GRASS_BLOCK, "<gold><bold>Modalità di lancio", "deploymode",
                "<gray>Attuale: <white>" + a.getDeployMode(),
                "<gray>SPAWNS = spawn a terra <dark_gray>| <gray>SKYDIVE = lancio in aria",
                " ", "<yellow>Click: SPAWNS ↔ SKYDIVE");
        // A single "players" action covers four edits: left or right click for min or max, and
        // shift to decrement. The handler therefore has to inspect the click type.
        put(15, Material.COMPARATOR, "<yellow><bold>Min / Max giocatori", "players",
                "<gray>Min: <white>" + a.getMinPlayers() + " <dark_gray>· <gray>Max: <white>" + a.getMaxPlayers(),
                " ", "<yellow>Click sx: +1 min <dark_gray>| <yellow>dx: +1 max", "<gray>(shift = -1)");
        put(31, Material.PAPER, "<aqua><bold>Info arena", "info", "<gray>Stampa il riepilogo completo in chat");
        backAndBar();
    }

    private void buildZone(Arena a) {
        // Clicking sets only the centre; the lore points to a command for changing the radius.
        put(13, Material.BEACON, "<aqua><bold>Centro & raggio zona", "center",
                "<gray>Centro: <white>" + fmt(a.getCenterX(), a.getCenterY(), a.getCenterZ()),
                "<gray>Raggio: <white>" + (int) a.getRadius(), " ",
                "<yellow>Click: imposta il centro sulla tua posizione",
                "<gray>Per cambiare il raggio: <white>/br setup center <r>");
        backAndBar();
    }

    private void buildSpawn(Arena a) {
        boolean skydive = a.getDeployMode() == DeployMode.SKYDIVE;
        // The button stays clickable in SKYDIVE mode, but it switches to gray dye and notes that
        // ground spawns are not needed.
        put(11, skydive ? Material.GRAY_DYE : Material.LIME_DYE, "<green><bold>Aggiungi spawn", "spawn",
                "<gray>Definiti: <white>" + a.getSpawns().size(),
                skydive ? "<dark_gray>(SKYDIVE: gli spawn a terra non servono)" : " ",
                "<yellow>Click: aggiungi uno spawn nella tua posizione");
        put(13, Material.BARRIER, "<red><bold>Svuota spawn", "clearspawns",
                "<gray>Rimuove tutti gli spawn (<white>" + a.getSpawns().size() + "</white>)");
        // When no launch point is set, the lore says the launch happens above the zone centre.
        put(15, Material.FIREWORK_ROCKET, "<gold><bold>Punto di lancio (skydive)", "skydive",
                "<gray>" + (a.getSkydive() != null ? "✔ impostato" : "non impostato (sopra il centro)"),
                " ", "<yellow>Click: imposta qui il punto di lancio");
        backAndBar();
    }

    private void buildLoot(Arena a) {
        put(10, Material.CHEST, "<gold><bold>Aggiungi cassa", "chest",
                "<gray>Definite: <white>" + a.getChests().size(), " ",
                "<yellow>Click: aggiungi la cassa che stai guardando");
        // The lore promises removal of chests within 3 blocks; the removal itself is done by
        // whoever handles "removechest".
        put(12, Material.TNT, "<red><bold>Rimuovi casse vicine", "removechest",
                "<gray>Elimina le casse entro 3 blocchi da te");
        put(14, Material.ENDER_CHEST, "<light_purple><bold>Aggiungi airdrop", "airdrop",
                "<gray>Definiti: <white>" + a.getAirdrops().size(), " ",
                "<yellow>Click: aggiungi un punto airdrop qui");
        put(16, Material.MAGMA_BLOCK, "<gold><bold>Aggiungi geyser", "geyser",
                "<gray>Definiti: <white>" + a.getGeysers().size(), " ",
                "<yellow>Click: aggiungi un geyser qui");
        backAndBar();
    }

    private void buildGulag(Arena a) {
        put(10, Material.IRON_SWORD, "<white><bold>Spawn A (principale)", "gulag_a",
                status(a.getGulagA() != null) + (a.getGulagA() != null ? "impostato" : "non impostato"),
                " ", "<yellow>Click: imposta lo spawn A qui");
        put(12, Material.IRON_SWORD, "<white><bold>Spawn B (principale)", "gulag_b",
                status(a.getGulagB() != null) + (a.getGulagB() != null ? "impostato" : "non impostato"),
                " ", "<yellow>Click: imposta lo spawn B qui");
        // The lore describes alternating clicks (first sets spawn A, second sets spawn B) and
        // shift-click to reset the extra pairs.
        put(14, Material.NETHERITE_SWORD, "<red><bold>Coppie parallele", "gulag_pair",
                "<gray>Duelli simultanei: <white>" + a.gulagPairCount(),
                "<gray>Costruisci un ring separato per ogni coppia!",
                "<gray>(più coppie = gulag più veloce in DUO/SQUAD)", " ",
                "<yellow>Click: 1ª volta spawn A, 2ª spawn B", "<gray>Shift+click: azzera le coppie extra");
        put(16, Material.ITEM_FRAME, "<aqua><bold>Punti d'attesa", "gulag_wait",
                "<gray>Definiti: <white>" + a.getGulagWaits().size(),
                "<gray>Dove i giocatori aspettano il turno",
                " ", "<yellow>Click: aggiungi un punto d'attesa qui");
        backAndBar();
    }

    private void buildLobby(Arena a) {
        put(13, Material.RED_BED, "<aqua><bold>Lobby dedicata dell'arena", "lobby",
                "<gray>" + (a.getLobby() != null ? "✔ impostata" : "non impostata (usa la lobby globale)"),
                " ", "<yellow>Click: imposta la lobby d'attesa sulla tua posizione",
                "<gray>(opzionale: senza, si usa /br setlobby globale)");
        backAndBar();
    }

    /** Riga inferiore dei sottomenu: torna all'hub + salva + annulla. */
    private void backAndBar() {
        // Slots 36, 40 and 44 are the first, middle and last slots of row five. This bar therefore
        // fits only the 45-slot submenu inventories, and the hub never calls it.
        put(36, Material.ARROW, "<white><bold>← Indietro", "back", "<gray>Torna al menu principale");
        put(40, Material.EMERALD_BLOCK, "<green><bold>SALVA", "save", "<gray>Salva l'arena e chiude");
        put(44, Material.REDSTONE_BLOCK, "<red><bold>ANNULLA", "cancel", "<gray>Scarta senza salvare");
    }

    // ----------------------------------------------------------------- utils

    /** Azione associata a uno slot, o null. */
    public String actionAt(int slot) {
        return slotToAction.get(slot);
    }

    private void fill(Material pane) {
        // One filler item is reused for every slot; its single-space name shows no item name when
        // hovered.
        ItemStack filler = new ItemBuilder(pane).name(" ").build();
        for (int i = 0; i < inventory.getSize(); i++) inventory.setItem(i, filler);
    }

    /**
     * Sets the icon and registers the action for the same slot. Calling it again on that slot
     * replaces both the icon and the action.
     */
    private void put(int slot, Material mat, String name, String action, String... lore) {
        inventory.setItem(slot, new ItemBuilder(mat).name(name).lore(lore).build());
        slotToAction.put(slot, action);
    }

    /** Nome categoria colorato in base al completamento. */
    private String catName(String label, boolean done) {
        // Pending categories are yellow rather than red, so they read as still to do rather than
        // as errors.
        return (done ? "<green>" : "<yellow>") + "<bold>" + label;
    }

    private String status(boolean ok) {
        return ok ? OK : MISS;
    }

    @Override
    public @NotNull Inventory getInventory() {
        return inventory;
    }

    private static String fmt(double x, double y, double z) {
        // Casting to int truncates toward zero, so (100.9, 64.2, -12.7) becomes "100, 64, -12".
        return (int) x + ", " + (int) y + ", " + (int) z;
    }
}
