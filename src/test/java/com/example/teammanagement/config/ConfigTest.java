/*
 * Checks config migration end to end and role parsing. A world start moves the legacy common TOML
 * into the team_management folder and reads its values. After the game stops, the file carries the
 * current version and commented defaults. TeamRole.fromString is checked directly.
 */
package com.example.teammanagement.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.example.teammanagement.Game;
import com.example.teammanagement.team.TeamRole;
import org.junit.jupiter.api.Test;

class ConfigTest {
    @Test
    void oldConfigIsMovedReadAndRaisedToTheCurrentVersion() throws Exception {
        Game game = Game.start("config_world");
        String epsilon = game.run("cortex epsilon");
        // The file is inspected only after stop, once the game is no longer running.
        game.stop();

        Path old = Game.DIR.resolve("config/sat-team-common.toml");
        Path moved = Game.DIR.resolve("config/team_management/sat-team-common.toml");
        assertFalse(Files.exists(old));
        String file = Files.readString(moved);
        // A tick interval of 37 shows the moved file's values are in effect.
        assertTrue(epsilon.contains("Tick Interval: 37"), epsilon);
        assertTrue(file.contains("config_version = \"1.6.1\""), "version raised");
        assertTrue(file.contains("#Ticks between cortex decisions.") && file.contains("tactical_cortex_epsilon_decay = 0.995"), "defaults written with comments");
    }

    @Test
    void roleWordsFallBackToMember() {
        // Surrounding spaces and letter case are ignored. An unknown word and null both give
        // MEMBER.
        assertEquals(TeamRole.EDGE, TeamRole.fromString(" Edge "));
        assertEquals(TeamRole.LEADER, TeamRole.fromString("LEADER"));
        assertEquals(TeamRole.MEMBER, TeamRole.fromString("general"));
        assertEquals(TeamRole.MEMBER, TeamRole.fromString(null));
    }
}
