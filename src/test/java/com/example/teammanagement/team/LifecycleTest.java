package com.example.teammanagement.team;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.example.teammanagement.Game;
import org.junit.jupiter.api.Test;

class LifecycleTest {
    @Test
    void spawnedMobJoinsItsFactionAndTheClientSeesTheTeam() {
        Game game = Game.start("faction_world");
        String out = game.run("summon minecraft:pillager 5 64 5", "tick 2",
                "tmteam Dev join @e[type=minecraft:pillager,limit=1]", "tick 2", "hud");
        game.stop();
        assertTrue(out.contains("Assigned 1 entities to Team 110000"), out);
        assertTrue(out.contains("Team 110000") && out.contains("Pillager") && out.contains("Dev"), out);
    }

    @Test
    void aRestartKeepsMembershipAlliancesAndBrainFiles() throws Exception {
        Game game = Game.start("restart_world");
        game.run("summon minecraft:pillager 5 64 5", "tmteam set Dev 3 Alpha",
                "tmteam setmob @e[type=minecraft:pillager] 3 Alpha", "alliance invite_team 4", "tick 2");
        game.stop();

        game = Game.restart("restart_world");
        String out = game.run("tick 2", "alliance info", "hud");
        game.stop();
        assertTrue(out.contains("Team 3: Dev") && out.contains("Team 4"), out);
        assertTrue(out.contains("Team 3 [2/8]") && out.contains("Pillager"), out);
        Path data = Game.DIR.resolve("restart_world/data/team_management");
        assertTrue(Files.exists(data.resolve("warroom.dat")) && Files.exists(data.resolve("tm_player_demos.dat")));
    }
}
