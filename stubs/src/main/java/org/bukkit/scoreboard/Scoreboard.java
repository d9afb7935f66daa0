// Stand-in for Bukkit's Scoreboard: its teams by name.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Scoreboard {

    final Map<String, Team> teams = new LinkedHashMap<>();

    public Set<Team> getTeams() {
        return new LinkedHashSet<>(teams.values());
    }

    public Team getTeam(String name) {
        return teams.get(name);
    }

    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        Team team = new Team(this, name);
        teams.put(name, team);
        return team;
    }

    /** The team an entry (a player name) is on, or null. */
    public Team getEntryTeam(String entry) {
        for (Team team : teams.values()) if (team.hasEntry(entry)) return team;
        return null;
    }
}
