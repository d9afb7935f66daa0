/*
 * Shows one coloured wool icon per team of a game and records which slot stands for which team. A
 * click handler can then turn a clicked slot back into a team index through teamAt. open sizes the
 * inventory from the game's team count, marks the team the viewer has already chosen, and opens
 * it. Each icon's lore shows how many players have picked that team against the team size.
 */
package it.mrt.battleroyale.menu;

import it.mrt.battleroyale.BattleRoyalePlugin;
import it.mrt.battleroyale.game.Game;
import it.mrt.battleroyale.team.GameTeam;
import it.mrt.battleroyale.util.Text;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;

/** Menu di scelta squadra: un'icona per squadra. */
public class TeamSelectMenu implements InventoryHolder {

    private final BattleRoyalePlugin plugin;
    private final Game game;
    /**
     * Maps a slot index to a team index. It is filled by open, where the slot number and the team
     * number are the same.
     */
    private final Map<Integer, Integer> slotToTeam = new HashMap<>();
    private Inventory inventory;

    public TeamSelectMenu(BattleRoyalePlugin plugin, Game game) {
        this.plugin = plugin;
        this.game = game;
    }

    public void open(Player viewer) {
        int teams = game.maxTeams();
        int size = game.teamSize();
        // Gives one row per nine teams, clamped to 1..6. For example, 10 teams give (9/9)+1 = 2
        // rows (18 slots), 0 teams still give 1 row, and 60 teams are capped at 6 rows.
        int rows = Math.max(1, Math.min(6, (teams - 1) / 9 + 1));
        inventory = Bukkit.createInventory(this, rows * 9, Text.mm("<gold><bold>Scegli la squadra"));

        Integer mine = game.getTeamChoice(viewer.getUniqueId());
        // The second bound stops at the inventory size, so teams beyond the 54th get no slot.
        for (int team = 0; team < teams && team < inventory.getSize(); team++) {
            // mine is an Integer, so the null check comes before the unboxing comparison. A viewer
            // with no choice sees no team marked.
            inventory.setItem(team, icon(team, size, mine != null && mine == team));
            slotToTeam.put(team, team);
        }
        viewer.openInventory(inventory);
    }

    private ItemStack icon(int index, int size, boolean selected) {
        NamedTextColor color = GameTeam.colorOf(index);
        ItemStack item = new ItemStack(wool(color));
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            String hex = "<color:" + color.asHexString() + ">";
            // Team numbers are shown starting from 1, while index starts from 0.
            meta.displayName(Text.mm(hex + "<bold>Squadra " + (index + 1) + (selected ? " <green>✔" : "")));
            meta.lore(List.of(
                    Text.mm("<gray>Giocatori: <white>" + game.teamChoiceCount(index) + "/" + size),
                    Text.mm(selected ? "<green>Sei in questa squadra" : "<yellow>Click per unirti")));
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Maps a team text colour to a wool block. DARK_RED maps to brown wool, and any colour not
     * listed falls back to white wool.
     */
    private Material wool(NamedTextColor color) {
        if (color == NamedTextColor.AQUA) return Material.LIGHT_BLUE_WOOL;
        if (color == NamedTextColor.RED) return Material.RED_WOOL;
        if (color == NamedTextColor.GREEN) return Material.LIME_WOOL;
        if (color == NamedTextColor.YELLOW) return Material.YELLOW_WOOL;
        if (color == NamedTextColor.LIGHT_PURPLE) return Material.MAGENTA_WOOL;
        if (color == NamedTextColor.GOLD) return Material.ORANGE_WOOL;
        if (color == NamedTextColor.BLUE) return Material.BLUE_WOOL;
        if (color == NamedTextColor.WHITE) return Material.WHITE_WOOL;
        if (color == NamedTextColor.DARK_GREEN) return Material.GREEN_WOOL;
        if (color == NamedTextColor.DARK_AQUA) return Material.CYAN_WOOL;
        if (color == NamedTextColor.DARK_PURPLE) return Material.PURPLE_WOOL;
        if (color == NamedTextColor.DARK_RED) return Material.BROWN_WOOL;
        return Material.WHITE_WOOL;
    }

    public Integer teamAt(int slot) {
        return slotToTeam.get(slot);
    }

    public Game game() {
        return game;
    }

    @Override
    public @NotNull Inventory getInventory() {
        return inventory;
    }
}
