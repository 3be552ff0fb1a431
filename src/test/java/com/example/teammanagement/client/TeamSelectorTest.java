/*
 * Exercises TeamSelector's static selection. With no teams it returns 0, and a new list selects
 * its first id. cycle moves to the next id and wraps round, and a new list keeps the current
 * choice only while the list still contains it.
 */
package com.example.teammanagement.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class TeamSelectorTest {
    @Test
    void cyclesTheControllableTeamsAndKeepsTheChoiceAcrossUpdates() {
        // The selection is static and shared, so the test first resets it with an empty list.
        TeamSelector.setControllableTeams(List.of());
        assertEquals(0, TeamSelector.getSelectedTeamId());
        assertEquals(0, TeamSelector.cycle());

        TeamSelector.setControllableTeams(List.of(3, 5, 8));
        assertEquals(3, TeamSelector.getSelectedTeamId()); // own team first
        assertEquals(5, TeamSelector.cycle());
        assertEquals(8, TeamSelector.cycle());
        assertEquals(3, TeamSelector.cycle());             // wraps round
        assertEquals(5, TeamSelector.cycle());

        TeamSelector.setControllableTeams(List.of(3, 5));  // still there: kept
        assertEquals(5, TeamSelector.getSelectedTeamId());
        // Team 5 is no longer listed, so the selection falls back to 3, the first entry.
        TeamSelector.setControllableTeams(List.of(3, 8));  // gone: back to the first
        assertEquals(3, TeamSelector.getSelectedTeamId());

        TeamSelector.setControllableTeams(List.of());      // no longer a leader
        assertEquals(0, TeamSelector.getSelectedTeamId());
    }
}
