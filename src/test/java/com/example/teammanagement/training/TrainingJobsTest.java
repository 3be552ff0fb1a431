/*
 * Exercises the tmtrain console commands end to end in scripted worlds. It covers building and
 * reporting arenas, a self-play run, and a player joining an arena match with a gun and returning
 * to the hub. It also covers a rebuild while a player is in an arena, arenas kept across a restart
 * and the built-in game tests. Every check reads console or dump text.
 */
package com.example.teammanagement.training;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.example.teammanagement.Game;
import org.junit.jupiter.api.Test;

/** Training arenas, self-play, player arenas and the game tests, from the console. */
class TrainingJobsTest {
    @Test
    void commandsBuildFreezeAndReport() {
        Game game = Game.start("train_cmd_world");
        String out = game.run("tmtrain build", "tmtrain status", "tmtrain freeze", "tmtrain unfreeze", "tmtrain terrain",
                "tmtrain demostatus", "tmtrain reset");
        game.stop();
        // A build is expected to give 25 valid arenas with none failed, the same count the restart
        // test reads back.
        assertTrue(out.contains("Built 25 valid training arenas, 0 failed.") && out.contains("Valid arenas: 25"), out);
        assertTrue(out.contains("Training FROZEN") && out.contains("Training UNFROZEN"), out);
        assertTrue(out.contains("Terrain Q-Table Summary") && out.contains("Player Demo Status:"), out);
    }

    @Test
    void selfPlayRunsEpisodesWithGunnerBotsAndDecaysEpsilon() {
        Game game = Game.start("train_selfplay_world");
        // After 200 ticks the entity dump shows the arena bots; 1300 more ticks let episodes run
        // before the status is read.
        String out = game.run("tmtrain build", "tmtrain start", "tick 200", "entities", "tick 1300", "tmtrain status", "tmtrain stop");
        game.stop();
        assertTrue(out.contains("minecraft:pillager") && out.contains("tm_team_name:\"Training "), out);
        // A status line that no longer shows epsilon 0.5000 is the sign that it has decayed over
        // the episodes.
        assertTrue(out.contains("Active arenas: 4") && !out.contains("Training epsilon: 0.5000"), out);
    }

    @Test
    void aJoiningPlayerFightsInAnArenaAndReturnsToTheHub() throws Exception {
        Game game = Game.start("train_player_world");
        String out = game.run("tmtrain build", "tmtrain start", "tmtrain join", "tick 20");
        // The arena's TACZ gun, its magazine loaded, fires
        String armed = game.run("player");
        // Five ticks of the attack key must fire the gun, lowering its ammo count.
        String fired = game.run("key key.attack 5", "player");
        // The match ends when a side is down: the bots fight around the idle player
        for (int i = 0; i < 30 && !out.contains("Match ended"); i++) out += game.run("tick 100");
        out += game.run("tmtrain leave");
        game.stop();
        assertTrue(out.contains("Joined training arena!") && !out.contains("No arenas available"), out);
        assertTrue(out.contains("Match ended. Returned to Training Hub."), out);
        assertTrue(armed.contains("hand tacz:modern_kinetic_gun") && rounds(fired) < rounds(armed), armed + fired);
        // The player's match is expected to have written the demo file into the world data.
        assertTrue(Files.exists(Game.DIR.resolve("train_player_world/data/team_management/tm_player_demos.dat")));
    }

    @Test
    void rebuildingTheArenasLeavesTheirPlayerInTheWorld() {
        Game game = Game.start("train_rebuild_world");
        // Dev is in an arena when the arenas are rebuilt, and the teleport of Dev succeeding shows
        // Dev is still in the world.
        String out = game.run("tmtrain build", "tmtrain join", "tick 20", "tmtrain build", "tick 5", "tp Dev 3 64 3");
        game.stop();
        assertTrue(out.contains("Teleported 1 entities"), out);
    }

    @Test
    void arenasSurviveARestart() {
        Game game = Game.start("train_restart_world");
        game.run("tmtrain build");
        game.stop();
        game = Game.restart("train_restart_world");
        String out = game.run("tmtrain status");
        game.stop();
        // The arenas are reported after the restart without a new build.
        assertTrue(out.contains("Built arenas: 25") && out.contains("Valid arenas: 25"), out);
    }

    @Test
    void gameTestsPass() {
        Game game = Game.start("gametest_world");
        String out = game.run("test runall");
        game.stop();
        // The expected 4 must match the number of registered game tests.
        assertTrue(out.contains("4 of 4 game tests passed"), out);
    }

    /**
     * Gives the first GunCurrentAmmoCount value in a player dump, or -1 when there is none.
     */
    private static int rounds(String player) {
        Matcher m = Pattern.compile("GunCurrentAmmoCount:(\\d+)").matcher(player);
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }
}
