/*
 * Checks team membership across joins, restarts, new processes and a player's death. A join
 * command puts a spawned pillager in the player's faction and the HUD shows it. Membership, the
 * alliance and the saved data files survive a restart, and saved team mobs come back in a new
 * process. A leader player who dies drops out of its team and returns as leader on respawn.
 */
package com.example.teammanagement.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.example.teammanagement.Game;
import com.example.teammanagement.ai.Entities;
import org.junit.jupiter.api.Test;

class LifecycleTest {
    @Test
    void spawnedMobJoinsItsFactionAndTheClientSeesTheTeam() {
        Game game = Game.start("faction_world");
        // The join command assigns the pillager to Dev's team, which the output then reports as
        // Team 110000.
        String out = game.run("summon minecraft:pillager 5 64 5", "tick 2",
                "tmteam Dev join @e[type=minecraft:pillager,limit=1]", "tick 2", "hud");
        game.stop();
        assertTrue(out.contains("Assigned 1 entities to Team 110000"), out);
        assertTrue(out.contains("Team 110000") && out.contains("Pillager") && out.contains("Dev"), out);
    }

    @Test
    void aRestartKeepsMembershipAlliancesAndBrainFiles() throws Exception {
        Game game = Game.start("restart_world");
        game.run("summon minecraft:pillager 5 64 5", "tmteam set Dev 3 Alpha", "tmteam setmob @e[type=minecraft:pillager] 3 Alpha",
                "summon minecraft:zombie 9 64 5", "tmteam setmob @e[type=minecraft:zombie] 4 Bravo", "alliance invite_team 4", "tick 2");
        game.stop();

        game = Game.restart("restart_world");
        String out = game.run("tick 2", "alliance info", "hud");
        game.stop();
        assertTrue(out.contains("Team 3: Dev") && out.contains("Team 4"), out);
        // The 2 matches Dev plus the pillager in team 3.
        assertTrue(out.contains("Team 3 [2/8]") && out.contains("Pillager"), out);
        // These files in the world's data folder must be on disk once the world has stopped.
        Path data = Game.DIR.resolve("restart_world/data/team_management");
        assertTrue(Files.exists(data.resolve("warroom.dat")) && Files.exists(data.resolve("tm_player_demos.dat")));
    }

    @Test
    void aStartInANewProcessBringsBackTheSavedTeamMobs() {
        // The first process builds team 9 from two pillagers and stops; the second, started with
        // the flag false, must bring both back from the save.
        Game.process("process_game", true, "summon minecraft:pillager 5 64 5", "summon minecraft:pillager 7 64 5",
                "tmteam setmob @e[type=minecraft:pillager] 9 Alpha", "stop");
        String out = Game.process("process_game", false, "tick 2", "entities", "stop");
        Entities mobs = Entities.of(out);
        assertEquals(2, mobs.team(9).size(), out);
        // Exactly one of the two reloaded mobs must still hold the leader role.
        assertEquals(1, mobs.role(9, "leader").size(), out);
    }

    @Test
    void aDeadTeamLeaderWhoRespawnsIsBackInItsTeamAndLeadsIt() {
        Game game = Game.start("respawn_world");
        game.run("tmteam set Dev 12 Alpha", "summon minecraft:pillager 5 64 5", "tmteam setmob @e[type=minecraft:pillager] 12 Alpha");
        // The first blow makes the player bleed (PlayerRevive), the second kills it
        String dead = game.run("damage Dev 100", "damage Dev 100", "tick 25", "player");
        String back = game.run("respawn", "tick 2", "player", "entities");
        game.stop();
        // While dead, the player's data no longer carries team 12.
        assertFalse(dead.contains("tm_team_id:12"), dead);
        assertTrue(back.contains("hp 20.0") && back.contains("tm_role:\"leader\"") && back.contains("tm_team_id:12"), back);
        // No listed entity holds leader for team 12, so after the respawn the player is the team's
        // only leader.
        assertEquals(0, Entities.of(back).role(12, "leader").size(), back);
    }
}
