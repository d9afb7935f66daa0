/*
 * Keeps a persistent mapping from Citizens NPC ids to click actions and keeps the floating text
 * above arena NPCs up to date. The constructor loads the links map from npcs.yml, and the whole
 * map is written back after each create or remove. A value is either 'play', which opens the arena
 * menu, or 'join:' plus a lower-cased arena name, which joins that game. handleClick reads the map
 * for a clicked NPC. start schedules a repeating task that recomputes each join NPC's hologram
 * lines and writes only what changed, and shutdown cancels that task.
 */
package it.mrt.battleroyale.npc;

import it.mrt.battleroyale.BattleRoyalePlugin;
import it.mrt.battleroyale.game.Game;
import it.mrt.battleroyale.menu.ArenaMenu;
import it.mrt.battleroyale.util.Text;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.npc.NPCRegistry;
import net.citizensnpcs.trait.HologramTrait;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Gestione NPC Citizens del plugin, salvati in npcs.yml.
 *
 * Due tipi:
 *  - play: apre il menu arene.
 *  - join: un NPC per arena, con ologramma (HologramTrait) aggiornato con giocatori/max, stato,
 *          modalità e mappa.
 */
public class NpcManager {

    private final BattleRoyalePlugin plugin;
    private final File file;
    /**
     * Maps an NPC id to its action string; this is the content that save writes under the npcs
     * section.
     */
    private final Map<Integer, String> links = new HashMap<>();
    /**
     * Holds the lines last written to each NPC's hologram, which are compared with freshly
     * computed lines so unchanged NPCs can be skipped.
     */
    private final Map<Integer, List<String>> lastHologram = new HashMap<>();
    private BukkitTask hologramTask;

    public NpcManager(BattleRoyalePlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "npcs.yml");
        load();
    }

    private NPCRegistry registry() { return CitizensAPI.getNPCRegistry(); }

    private void load() {
        if (!file.exists()) return;
        FileConfiguration c = YamlConfiguration.loadConfiguration(file);
        if (c.getConfigurationSection("npcs") == null) return;
        // Only direct children are read. Keys that are not integers are skipped, so such an entry
        // is dropped and disappears from the file at the next save.
        for (String k : c.getConfigurationSection("npcs").getKeys(false)) {
            try {
                links.put(Integer.parseInt(k), c.getString("npcs." + k));
            } catch (NumberFormatException ex) { /* ignore */ }
        }
    }

    private void save() {
        // A new configuration is built from links each time, so removed ids vanish from the file
        // rather than lingering.
        FileConfiguration c = new YamlConfiguration();
        for (Map.Entry<Integer,String> e : links.entrySet()) c.set("npcs." + e.getKey(), e.getValue());
        try { c.save(file); } catch (IOException ex) { plugin.getLogger().warning("Could not save npcs.yml: " + ex.getMessage()); }
    }

    public void createPlay(Player player) {
        NPC npc = registry().createNPC(EntityType.PLAYER, ChatColor.AQUA + "" + ChatColor.BOLD + "Gioca", player.getLocation());
        links.put(npc.getId(), "play");
        save();
        plugin.messages().send(player, "npc.created-play", Text.ph("id", npc.getId()));
    }

    public void createJoin(Player player, String arena) {
        // The name is a single space, so the hologram rather than the nameplate carries the arena
        // information.
        NPC npc = registry().createNPC(EntityType.PLAYER, " ", player.getLocation());
        links.put(npc.getId(), "join:" + arena.toLowerCase());

        try {
            HologramTrait ht = npc.getOrAddTrait(HologramTrait.class);
            ht.clear();
            List<String> lines = hologramLines(arena.toLowerCase());
            for (String l : lines) ht.addLine(l);
            // Caching the lines lets the update task skip this NPC until the arena data change. If
            // an earlier step throws, no entry is stored, and the first timer run rebuilds the
            // hologram from scratch.
            lastHologram.put(npc.getId(), lines);
        } catch (Throwable ignored) {
            // Errori dell'ologramma ignorati: l'NPC resta comunque collegato all'arena.
        }
        save();
        plugin.messages().send(player, "npc.created-join", Text.ph("arena", arena), Text.ph("id", npc.getId()));
    }

    public void removeById(int id, Player player) {
        NPC npc = registry().getById(id);
        // The NPC is destroyed even when it has no link. In that case the reply reports it as not
        // linked and the file is left untouched.
        if (npc != null) npc.destroy();
        lastHologram.remove(id);
        if (links.remove(id) != null) { save(); plugin.messages().send(player, "npc.removed", Text.ph("id", id)); }
        else plugin.messages().send(player, "npc.not-linked");
    }

    public void removeSelected(Player player) {
        NPC npc = CitizensAPI.getDefaultNPCSelector().getSelected(player);
        if (npc == null) { plugin.messages().send(player, "npc.none-selected"); return; }
        removeById(npc.getId(), player);
    }

    public void list(Player player) {
        if (links.isEmpty()) { plugin.messages().send(player, "npc.list-empty"); return; }
        plugin.messages().send(player, "npc.list-header");
        for (Map.Entry<Integer,String> e : links.entrySet())
            plugin.messages().send(player, "npc.list-line", Text.ph("id", e.getKey()), Text.ph("action", e.getValue()));
    }

    /** Esegue l'azione associata all'NPC cliccato. */
    public boolean handleClick(Player player, int npcId) {
        String action = links.get(npcId);
        // Returns false only for NPCs this manager has no link for. Any linked NPC counts as
        // handled, including one whose action string matches neither branch.
        if (action == null) return false;

        if (action.equals("play")) {
            if (plugin.gameManager().games().isEmpty()) {
                plugin.messages().send(player, "game.no-arenas");
            } else {
                new ArenaMenu(plugin).open(player);
            }
            return true;
        }

        if (action.startsWith("join:")) {
            // Removing five characters strips the 'join:' prefix, leaving the lower-cased arena
            // name stored by createJoin.
            String arena = action.substring(5);
            Game game = plugin.gameManager().get(arena);
            if (game == null) plugin.messages().send(player, "admin.arena-not-found", Text.ph("arena", arena));
            else plugin.gameManager().joinGame(player, game);
            return true;
        }
        return true;
    }

    // --------------------------------------------------- hologram live

    public void start() {
        // Aggiorna gli ologrammi ogni 20 tick, dopo un'attesa iniziale di 40 tick.
        hologramTask = Bukkit.getScheduler().runTaskTimer(plugin, this::updateHolograms, 40L, 20L);
    }

    private void updateHolograms() {
        for (Map.Entry<Integer,String> e : links.entrySet()) {
            if (!e.getValue().startsWith("join:")) continue;
            // A link can outlive its NPC, and despawned NPCs are skipped until they are spawned
            // again.
            NPC npc = registry().getById(e.getKey());
            if (npc == null || !npc.isSpawned()) continue;

            List<String> newLines = hologramLines(e.getValue().substring(5));
            List<String> old = lastHologram.get(e.getKey());
            if (newLines.equals(old)) continue; // niente modifiche, niente lavoro
            try {
                HologramTrait ht = npc.getOrAddTrait(HologramTrait.class);
                // Aggiorna solo le linee che cambiano via setLine; rebuild completo se il numero di linee e' cambiato.
                if (old == null || old.size() != newLines.size() || ht.getLines().size() != newLines.size()) {
                    ht.clear();
                    for (String l : newLines) ht.addLine(l);
                } else {
                    for (int i = 0; i < newLines.size(); i++) {
                        if (!newLines.get(i).equals(old.get(i))) ht.setLine(i, newLines.get(i));
                    }
                }
                // The cache is stored only after a successful write. If a trait call throws, the
                // old lines are kept and the next run tries again.
                lastHologram.put(e.getKey(), newLines);
            } catch (Throwable ignored) {}
        }
    }

    private List<String> hologramLines(String arena) {
        Game g = plugin.gameManager().get(arena);
        // An unknown arena yields a single line instead of the usual three.
        if (g == null) return List.of(Text.smallCaps(ChatColor.RED + "Arena non trovata"));

        String map  = ChatColor.AQUA + "" + ChatColor.BOLD + g.getArena().getName();
        String mode = ChatColor.GRAY + "Modalità: " + ChatColor.WHITE + g.getMode().name();
        // Any state other than the four named falls to the default branch and shows as in
        // progress.
        String state = switch (g.getState()) {
            case WAITING -> ChatColor.GREEN + "In attesa";
            case COUNTDOWN -> ChatColor.YELLOW + "Avvio...";
            case ENDING, RESETTING -> ChatColor.GRAY + "Fine";
            default -> ChatColor.RED + "In corso";
        };
        // The players line reads like '3/16 • In attesa', with colours. The fixed order of the
        // three lines (players, mode, map) is what the setLine indices in updateHolograms rely on.
        String players = ChatColor.YELLOW + "" + g.playerCount() + "/" + g.maxPlayers() + ChatColor.GRAY + " • " + state;

        List<String> lines = new ArrayList<>();
        lines.add(Text.smallCaps(players));
        lines.add(Text.smallCaps(mode));
        lines.add(Text.smallCaps(map));
        return lines;
    }

    public void shutdown() {
        // The null check covers a shutdown that happens without start ever having been called.
        if (hologramTask != null) hologramTask.cancel();
    }
}
