/*
 * Runs two scenarios in a started game. First, pillagers joining team 3 get goals by role, and
 * promoting the farthest one to leader gives it MobLeaderDirectiveGoal. Second, Dev is refused
 * team 42's edge role yet his march key still works. Each test reads the console output and the
 * parsed entities listing around the command.
 */
package com.example.teammanagement.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.teammanagement.Game;
import org.junit.jupiter.api.Test;

/** Team mobs get their goals by role, again after a role change; a refused role change changes nothing. */
class TeamGoalsTest {
    @Test
    void goalsFollowTheRoleAndARoleChange() {
        Game game = Game.start("goals_world");
        // Two pillagers stand near the origin and one at 20, 20. Only that one has x over 10,
        // which the test uses to find it again.
        game.run("summon minecraft:pillager 2 64 5", "summon minecraft:pillager 4 64 5", "summon minecraft:pillager 20 64 20",
                "tmteam setmob @e[type=minecraft:pillager] 3 Alpha", "tick 20");
        Entities before = Entities.of(game.run("entities"));
        // With limit=1 and sort=furthest, the pillager at 20, 20 is the one promoted.
        String promoted = game.run("tmteam rolemob @e[type=minecraft:pillager,limit=1,sort=furthest] 3 leader", "tick 20");
        Entities after = Entities.of(game.run("entities"));
        game.stop();

        assertTrue(before.role(3, "leader").get(0).goals().contains("MobLeaderDirectiveGoal"), before.toString());
        assertTrue(before.role(3, "member").stream().anyMatch(l -> l.goals().contains("TeamMarchGoal")), before.toString());
        // The far pillager must not have started as leader, so the promotion is a real change of
        // role.
        Entities.Line far = before.lines().stream().filter(l -> l.x() > 10).findFirst().orElseThrow();
        assertTrue(!far.hasRole("leader") && promoted.contains("Set role of 1 entities to LEADER in team 3"), promoted);
        // The promoted mob is found again by id, so its new goals are checked on the same entity.
        Entities.Line leader = after.byId(far.id());
        assertTrue(leader.hasRole("leader") && leader.goals().contains("MobLeaderDirectiveGoal"), after.toString());
    }

    @Test
    void aLeaderRefusedTheEdgeRoleStillLeadsTheTeam() {
        Game game = Game.start("role_refused_world");
        // One edge per team: the team already has its edge among the mobs
        game.run("tmteam set Dev 42 Golf", "summon minecraft:pillager 2 64 5", "summon minecraft:pillager 4 64 5",
                "tmteam setmob @e[type=minecraft:pillager] 42 Golf", "tick 2");
        // Dev asks for the edge role when a mob already holds it. The march key still giving its
        // action bar message shows Dev still leads.
        String out = game.run("tmteam role Dev 42 edge", "tick 5", "key key.teammanagement.march", "entities");
        game.stop();
        assertTrue(out.contains("Failed to set role") && out.contains("[action bar] March!"), out);
        // The refusal must not have handed the leader role to any mob of team 42.
        assertEquals(0, Entities.of(out).role(42, "leader").size(), out);
    }
}
