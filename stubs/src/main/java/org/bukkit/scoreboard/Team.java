// Stand-in for Bukkit's scoreboard Team: entries, colour, prefix, friendly fire and options. An entry is on one
// team of a scoreboard at a time.
package org.bukkit.scoreboard;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.ChatColor;

public class Team {

    public enum Option { NAME_TAG_VISIBILITY, DEATH_MESSAGE_VISIBILITY, COLLISION_RULE }

    public enum OptionStatus { ALWAYS, NEVER, FOR_OTHER_TEAMS, FOR_OWN_TEAM }

    private final Scoreboard board;
    private final String name;
    private final Set<String> entries = new LinkedHashSet<>();
    private final Map<Option, OptionStatus> options = new EnumMap<>(Option.class);
    private ChatColor color;
    private String prefix = "";
    private boolean friendlyFire = true;
    private boolean seeFriendlyInvisibles = true;

    Team(Scoreboard board, String name) {
        this.board = board;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Only removes the team from its board, and the object keeps working afterwards; Bukkit's team
     * methods throw IllegalStateException once it is unregistered.
     */
    public void unregister() {
        board.teams.remove(name);
    }

    public void addEntry(String entry) {
        for (Team other : board.teams.values()) other.entries.remove(entry);
        entries.add(entry);
    }

    public boolean hasEntry(String entry) {
        return entries.contains(entry);
    }

    public void setColor(ChatColor color) {
        this.color = color;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setAllowFriendlyFire(boolean enabled) {
        this.friendlyFire = enabled;
    }

    public void setCanSeeFriendlyInvisibles(boolean enabled) {
        this.seeFriendlyInvisibles = enabled;
    }

    public void setOption(Option option, OptionStatus status) {
        options.put(option, status);
    }

    @Override
    public String toString() {
        return name + " (colour " + (color == null ? "none" : color.name()) + ", prefix '" + ChatColor.stripColor(prefix)
                + "', friendly fire " + friendlyFire + ", sees invisible mates " + seeFriendlyInvisibles
                + ", options " + options + ", entries " + entries + ")";
    }
}
