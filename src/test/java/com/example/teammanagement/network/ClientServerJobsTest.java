/*
 * Drives a started game through console commands, screen clicks, key presses and HUD dumps to
 * check that client input reaches the server and the resulting state comes back to the client.
 * Each test starts a world in which the player Dev and a pillager share team 3 Alpha, and it stops
 * the world afterwards.
 */
package com.example.teammanagement.network;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.example.teammanagement.Game;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Messages between the client and the server, each through its own encode, decode and handler. */
class ClientServerJobsTest {
    private Game game;

    @BeforeEach
    void start() {
        game = Game.start("network_world");
        // Dev and the pillager join the same team before the two ticks, so each test's key press
        // or click acts on Dev's own team.
        game.run("summon minecraft:pillager 0.5 64 2.5", "tmteam set Dev 3 Alpha",
                "tmteam setmob @e[type=minecraft:pillager] 3 Alpha", "tick 2");
    }

    @AfterEach
    void stop() {
        game.stop();
    }

    @Test
    void orderKeyIssuesTheOrderForTheTeam() {
        String out = game.run("key key.teammanagement.march", "tick 2", "hud");
        // Both the action bar message and the HUD text at 120,54 must appear, showing that the
        // order went out and the synced state came back.
        assertTrue(out.contains("[action bar] March!") && out.contains("[hud] text 120,54 March"), out);
    }

    @Test
    void roleChangeAndRenameInTheTeamScreenReachTheServer() {
        String before = game.run("teammanagement", "click 22 32", "hud");
        // The pillager row's y position is read from the HUD dump rather than fixed, and its role
        // starts as EDGE.
        Matcher row = Pattern.compile("text 427,(\\d+) Pillager  EDGE").matcher(before);
        assertTrue(row.find(), before);
        // The first click lands two pixels below that row's text; the later clicks are at fixed
        // screen positions around typing Zulu.
        String after = game.run("click 430 " + (Integer.parseInt(row.group(1)) + 2), "click 22 430",
                "click 22 456", "type Zulu", "click 158 456", "tick 2", "hud");
        // The typed text is appended to the existing name Alpha, giving AlphaZulu, while the role
        // change shows as LEADER.
        assertTrue(after.contains("Pillager  LEADER") && after.contains("#3 AlphaZulu"), after);
    }

    @Test
    void holdingUseOnADownedTeammateRevivesIt() {
        String downed = game.run("damage @e[type=minecraft:pillager] 30", "tick 20", "hud");
        // Dev is placed two blocks north of the pillager at (0.5, 64, 2.5), with yaw 0 facing
        // south toward it and pitch 35 looking down, then holds use for 50 ticks.
        String revived = game.run("tp Dev 0.5 64 0.5 0 35", "key key.use 50", "tick 2", "hud");
        assertTrue(downed.contains("DOWN"), downed);
        assertTrue(!revived.contains("DOWN"), revived);
    }

    @Test
    void teamassignGivesSticksForTheFirstTeams() {
        assertTrue(game.run("teamassign 2").contains("Gave 2 Team Sticks"));
    }
}
