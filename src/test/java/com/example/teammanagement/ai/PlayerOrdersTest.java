/*
 * Drives a started game through console lines. The player Dev leads team 21, pillagers join as
 * members, and each test presses an order key, runs ticks, then parses the printed hud and
 * entities output. Two helpers place the members either near a team-22 zombie or about 20 blocks
 * south of Dev. Assertions check the action bar text, the HUD order label drawn at 120,54, member
 * positions, targets and goal names. The triangulation test changes static Game config and puts it
 * back in finally.
 */
package com.example.teammanagement.ai;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.teammanagement.Game;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Orders issued by the player leader with the order keys start the members' goals and move them (teams 21 and 22, unlike other tests: alliances outlive a server in one process). */
class PlayerOrdersTest {
    /**
     * A new Game is started before each test and stopped after it.
     */
    private Game game;

    @BeforeEach
    void start() {
        game = Game.start("orders_world");
        // Dev is set as team 21's leader before any mob joins, so the pillagers added later join
        // as members.
        game.run("tmteam set Dev 21 Alpha");
    }

    @AfterEach
    void stop() {
        game.stop();
    }

    /** Three members near the leader (Dev, at 0.5 0.5) and a team-22 zombie ahead of them, which they engage. */
    private void contact() {
        // The pillagers stand at z 3 and the zombie at z 17, 14 blocks ahead. The 15 ticks let the
        // team pick up the threat before any order is given.
        game.run("summon minecraft:pillager 0.5 64 3", "summon minecraft:pillager 2.5 64 3", "summon minecraft:pillager 4.5 64 3",
                "tmteam setmob @e[type=minecraft:pillager] 21 Alpha", "summon minecraft:zombie 0.5 64 17",
                "tmteam setmob @e[type=minecraft:zombie] 22 Bravo", "tick 15");
    }

    /**
     * Places the three members at z 20, about 20 blocks south of Dev, with no enemy near. Only an
     * order should move them toward the leader.
     */
    private void far() {
        game.run("summon minecraft:pillager 0.5 64 20", "summon minecraft:pillager 2.5 64 20", "summon minecraft:pillager 4.5 64 20",
                "tmteam setmob @e[type=minecraft:pillager] 21 Alpha", "tick 5");
    }

    @Test
    void marchBringsTheMembersToTheLeader() {
        far();
        String out = game.run("key key.teammanagement.march", "tick 60", "hud", "entities");
        // The order must show both as the action bar message and as the HUD label at 120,54.
        assertTrue(out.contains("[action bar] March!") && out.contains("text 120,54 March"), out);
        // every member heads in (a cortex movement ability may still hold one for a moment)
        assertTrue(Entities.of(out).team(21).stream().allMatch(l -> l.z() < 17), out);
        // From a start at z 20, every member must be below z 17 and at least one within 8 blocks
        // of Dev's x 0.5, z 0.5 after 60 ticks.
        assertTrue(Entities.of(out).team(21).stream().anyMatch(l -> l.distanceTo(0.5, 0.5) < 8), out);
    }

    @Test
    void retreatBringsTheMembersBack() {
        far();
        String out = game.run("key key.teammanagement.retreat", "tick 60", "hud", "entities");
        assertTrue(out.contains("[action bar] RETREAT") && out.contains("text 120,54 Retreat"), out);
        Entities team = Entities.of(out);
        // Retreat is judged by position plus TeamRetreatGoal in each member's goal list, not by
        // distance to Dev.
        assertTrue(team.team(21).stream().allMatch(l -> l.z() < 17 && l.goals().contains("TeamRetreatGoal")), out);
    }

    @Test
    void onslaughtSendsTheMembersAtTheThreat() {
        contact();
        String out = game.run("key key.teammanagement.onslaught", "tick 20", "hud", "entities");
        Entities all = Entities.of(out);
        // The zombie is the only team-22 entity. Its id as text is what every member's target
        // field must equal.
        String zombie = String.valueOf(all.team(22).get(0).id());
        assertTrue(out.contains("[action bar] Onslaught!") && out.contains("text 120,54 Attack"), out);
        assertTrue(all.team(21).stream().allMatch(l -> l.target().equals(zombie)), out);
    }

    @Test
    void suppressionPutsUpStandsAndTheMembersHoldTheZone() {
        contact();
        String out = game.run("key key.teammanagement.suppression", "tick 30", "hud", "entities");
        Entities all = Entities.of(out);
        // Stands are found by their SuppressionTeamId:21 data rather than by entity type, and the
        // order must place exactly 12.
        long stands = all.lines().stream().filter(l -> l.data().contains("SuppressionTeamId:21")).count();
        assertTrue(out.contains("[action bar] Suppression!") && out.contains("text 120,54 SUPPRESSION") && stands == 12, out);
        assertTrue(all.team(21).stream().allMatch(l -> l.goals().contains("TeamSuppressionGoal")), out);
    }

    @Test
    void ambushSendsTheMembersIntoPosition() {
        contact();
        // the threat is known; with the zombie gone the members hold no target
        Entities before = Entities.of(game.run("damage @e[type=minecraft:zombie] 100", "tick 25", "entities"));
        String out = game.run("key key.teammanagement.ambush", "tick 40", "hud", "entities");
        Entities after = Entities.of(out);
        assertTrue(out.contains("[action bar] Ambush") && out.contains("text 120,54 Ambush"), out);
        assertTrue(after.team(21).stream().anyMatch(l -> l.goals().contains("TeamAmbushGoal")), out);
        // Each member is matched by id to its earlier line and must have moved more than one block
        // in x and z.
        assertTrue(after.team(21).stream().allMatch(l -> l.distanceTo(before.byId(l.id()).x(), before.byId(l.id()).z()) > 1), out);
    }

    @Test
    void pincerClosesOnTheFocus() {
        contact();
        String out = game.run("key key.teammanagement.pincer", "tick 30", "hud", "entities");
        Entities after = Entities.of(out);
        // The focus is taken as the zombie, the only team-22 entity, and every member must target
        // it.
        String focus = String.valueOf(after.team(22).get(0).id());
        assertTrue(out.contains("[action bar] Pincer") && out.contains("text 120,54 PINCER"), out);
        assertTrue(after.team(21).stream().allMatch(l -> l.target().equals(focus)), out);
    }

    /** The leader's order is a signal; a mob team whose edge carries the triangulation tags goes toward it. */
    @Test
    void aTeamWithTaggedEdgesTriangulatesTheLeadersOrder() {
        // Without the cortex, whose learned directives (a retreat) would replace the team's march
        Game.config("enableTacticalCortex", false);
        // These settings are global to the process, so the finally block restores all three for
        // later tests.
        Game.config("triangulationEnabled", true);
        Game.config("triangulationTeamTags", "tm_alpha");
        try {
            // Team 23 spawns about 60 blocks east of Dev, tagged both tm_triangulator and
            // tm_alpha. Forty ticks let it settle before the order.
            Entities before = Entities.of(game.run("summon minecraft:pillager 60.5 64 0.5", "summon minecraft:pillager 62.5 64 2.5",
                    "tmteam setmob @e[type=minecraft:pillager] 23 Charlie", "tag @e[type=minecraft:pillager] add tm_triangulator",
                    "tag @e[type=minecraft:pillager] add tm_alpha", "tick 40", "entities"));
            Entities after = Entities.of(game.run("key key.teammanagement.onslaught", "tick 60", "entities"));
            assertTrue(before.role(23, "leader").get(0).distanceTo(0.5, 0.5) > 55, before.toString());
            // Before the order the leader is over 55 blocks from Dev, and 60 ticks after it the
            // leader must be within 50. So it closed more than 5 blocks toward the signal.
            assertTrue(after.role(23, "leader").get(0).distanceTo(0.5, 0.5) < 50, after.toString());
        } finally {
            Game.config("triangulationEnabled", false);
            Game.config("triangulationTeamTags", "");
            Game.config("enableTacticalCortex", true);
        }
    }
}
