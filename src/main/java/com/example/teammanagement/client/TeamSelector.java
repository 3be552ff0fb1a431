package com.example.teammanagement.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Team the local player commands: one of the ids from S2CControllableTeams (own team first, then allied teams
 * led by mobs), cycled by the CYCLE_TEAM key. 0 (no list yet) means the player's own team.
 */
public final class TeamSelector {
    private static final List<Integer> TEAMS = new ArrayList<>();
    private static int selectedTeamId = 0;

    private TeamSelector() {
    }

    /** Replaces the list; keeps the selection while it is still in the list, else selects the first team. */
    public static synchronized void setControllableTeams(List<Integer> teamIds) {
        TEAMS.clear();
        if (teamIds != null) {
            for (Integer id : teamIds) {
                if (id != null && id > 0 && !TEAMS.contains(id)) TEAMS.add(id);
            }
        }
        if (!TEAMS.contains(selectedTeamId)) {
            selectedTeamId = TEAMS.isEmpty() ? 0 : TEAMS.get(0);
        }
    }

    /** Selects the next team of the list, wrapping round; returns the selected id. */
    public static synchronized int cycle() {
        if (TEAMS.isEmpty()) {
            selectedTeamId = 0;
            return 0;
        }
        int idx = TEAMS.indexOf(selectedTeamId);
        selectedTeamId = TEAMS.get((idx + 1) % TEAMS.size());
        return selectedTeamId;
    }

    public static synchronized int getSelectedTeamId() {
        return selectedTeamId;
    }
}
