// Stand-in for Minecraft's Scoreboard: teams by name and which team each entry belongs to.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    public PlayerTeam m_83489_(String name) {
        return teams.get(name);
    }

    public PlayerTeam m_83492_(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        PlayerTeam team = new PlayerTeam(name);
        // No team-added callback fires here, unlike Minecraft's Scoreboard, which reports each new
        // team.
        teams.put(name, team);
        return team;
    }

    public PlayerTeam m_83500_(String entry) {
        return teamsByPlayer.get(entry);
    }

    public boolean m_6546_(String entry, PlayerTeam team) {
        PlayerTeam old = teamsByPlayer.get(entry);
        if (old != null) m_6519_(entry, old);
        teamsByPlayer.put(entry, team);
        team.m_6809_().add(entry);
        return true;
    }

    public void m_6519_(String entry, PlayerTeam team) {
        if (teamsByPlayer.get(entry) != team) {
            throw new IllegalStateException("Player is either on another team or not on any team. Cannot remove from team '" + team.m_5758_() + "'.");
        }
        teamsByPlayer.remove(entry);
        team.m_6809_().remove(entry);
    }
}
