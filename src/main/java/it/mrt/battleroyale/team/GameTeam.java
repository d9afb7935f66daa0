/*
 * Holds one match team: an integer id, a set of member UUIDs kept in insertion order, and a color
 * fixed at construction by wrapping the id around a twelve-entry palette. Display names count from
 * one, so id 0 is shown as Team 1.
 */
package it.mrt.battleroyale.team;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.format.NamedTextColor;

/** A team in a BattleRoyale match, with a color picked from a fixed palette by its id. */
public class GameTeam {

    private static final NamedTextColor[] PALETTE = {
            NamedTextColor.AQUA, NamedTextColor.RED, NamedTextColor.GREEN,
            NamedTextColor.YELLOW, NamedTextColor.LIGHT_PURPLE, NamedTextColor.GOLD,
            NamedTextColor.BLUE, NamedTextColor.WHITE, NamedTextColor.DARK_GREEN,
            NamedTextColor.DARK_AQUA, NamedTextColor.DARK_PURPLE, NamedTextColor.DARK_RED
    };

    private final int id;
    private final NamedTextColor color;
    private final Set<UUID> members = new LinkedHashSet<>();

    public GameTeam(int id) {
        this.id = id;
        // floorMod keeps the index in range even for negative ids: with 12 colors, id 13 gives
        // index 1 and id -1 gives index 11, so teams past the palette size share colors.
        this.color = PALETTE[Math.floorMod(id, PALETTE.length)];
    }

    public static NamedTextColor colorOf(int id) {
        return PALETTE[Math.floorMod(id, PALETTE.length)];
    }

    /** Number of distinct team colors available. */
    public static int paletteSize() { return PALETTE.length; }

    public int getId() { return id; }
    public NamedTextColor getColor() { return color; }
    public String getName() { return "Team " + (id + 1); }
    public Set<UUID> getMembers() { return members; }

    public void add(UUID uuid) { members.add(uuid); }

    public boolean contains(UUID uuid) { return members.contains(uuid); }

    public int size() { return members.size(); }
}
