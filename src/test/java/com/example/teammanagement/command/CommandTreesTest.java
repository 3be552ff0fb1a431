/*
 * Runs each mod command through one game, started once for the class, and checks that the console
 * output contains a given message. The two pillagers summoned at start are shared by every test.
 * JUnit does not fix the method order, so each test sets up what its message needs. Config changes
 * are restored in finally.
 */
package com.example.teammanagement.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.teammanagement.Game;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Each command tree answers from the console of the started mod. */
class CommandTreesTest {
    /**
     * Static because the BeforeAll and AfterAll methods are static and share one game across all
     * tests.
     */
    private static Game game;

    @BeforeAll
    static void start() {
        game = Game.start("commands_world");
        game.run("summon minecraft:pillager 5 64 5", "summon minecraft:pillager 8 64 5");
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    /**
     * All lines run as one batch, and only the presence of expected somewhere in the combined
     * output is checked.
     */
    private static void assertSays(String expected, String... lines) {
        String out = game.run(lines);
        assertTrue(out.contains(expected), "expected '" + expected + "' in:\n" + out);
    }

    @Test
    void tmteam() {
        assertSays("Assigned 2 entities to Alpha", "tmteam setmob @e[type=minecraft:pillager] 3 Alpha");
        // limit=1 selects one pillager, hence the count of 1.
        assertSays("Set role of 1 entities to LEADER in team 3", "tmteam rolemob @e[type=minecraft:pillager,limit=1] 3 leader");
        assertSays("Team 3 set as DUMB team", "tmteam dumbteam 3");
        // An expected count of 0 means nothing in team 3 is stale right after assignment.
        assertSays("Purged 0 stale entries from Team 3", "tmteam purge 3");
    }

    @Test
    void tmteamCountsOnlyTheMobsThatJoinAndExposesToATeamById() {
        // With maxTeamSize 2, only two of the three zombies join team 40, and Dev is then refused.
        Game.config("maxTeamSize", 2);
        try {
            assertSays("Assigned 2 entities to Team 40", "summon minecraft:zombie 10 64 10", "summon minecraft:zombie 11 64 10",
                    "summon minecraft:zombie 12 64 10", "tmteam setmob @e[type=minecraft:zombie] 40");
            assertSays("Assign failed (team full or invalid)", "tmteam set Dev 40");
        } finally {
            // Restores the size of 8 that the other tests run with.
            Game.config("maxTeamSize", 8);
        }
        // Expose still reaches all three zombies, including the one left out of team 40.
        assertSays("Exposed 3 entities to Team 40 for 100 ticks", "tmteam expose @e[type=minecraft:zombie] to team 40 100");
    }

    @Test
    void teamassign() {
        assertSays("Gave 3 Team Sticks", "teamassign 3");
        // The argument's minimum of 1 is enforced by the command parser, whose message is matched
        // word for word.
        assertSays("Integer must not be less than 1, found 0", "teamassign 0");
    }

    @Test
    void tmrevive() {
        assertSays("No downed mob found nearby", "tmrevive");
    }

    @Test
    void teammanagement() {
        assertSays("navregions dimension=minecraft:overworld regions=0", "teammanagement navregions");
        assertSays("[screen Team Management]", "teammanagement", "hud");
    }

    @Test
    void allianceAndBetray() {
        // A far zombie forms team 4, Dev forms team 7, and the invite is accepted at once.
        assertSays("Alliance formed with Team 4 (auto-accepted)", "summon minecraft:zombie 40 64 40",
                "tmteam setmob @e[type=minecraft:zombie,sort=furthest,limit=1] 4 Delta", "tmteam set Dev 7 Bravo", "alliance invite_team 4");
        assertSays("Team 7: Dev", "alliance info");
        assertSays("You have secretly left the alliance", "betray");
    }

    @Test
    void cortex() {
        // The exported name must then show in the listing, so the two commands must run in this
        // order.
        assertSays("Exported brain to: cmdtest.dat", "cortex export cmdtest");
        assertSays("cmdtest.dat", "cortex list");
    }

    @Test
    void qlearning() {
        assertSays("Cortex Dashboard Status: STOPPED", "qlearning status");
    }

    @Test
    void tmtrain() {
        assertSays("Start readiness: Build arenas first", "tmtrain status");
    }
}
