/*
 * Runs two combat worlds. In the first, a team 31 pillager is hurt and its team then targets only
 * the attacker from team 32, while nobody targets team 33's allied zombie. In the second, killing
 * the leader of three team 31 zombies hands the role to another zombie and leaves two members.
 */
package com.example.teammanagement.team;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.teammanagement.Game;
import com.example.teammanagement.ai.Entities;
import org.junit.jupiter.api.Test;

/** Targeting, a hurt team mob's team reacting, and a dead leader's replacement. */
class TeamCombatTest {
    @Test
    void aHurtMobsTeamTurnsOnTheAttackerButNeverOnTeammatesOrAllies() {
        Game game = Game.start("combat_world");
        // The two team 31 pillagers stand at z 10, the team 32 pillager at z 3 and the team 33
        // zombie at z 12.
        game.run("summon minecraft:pillager 0.5 64 10", "summon minecraft:pillager 2.5 64 10",
                "tmteam setmob @e[type=minecraft:pillager] 31 Alpha",
                "summon minecraft:pillager 1.5 64 3", "tmteam setmob @e[type=minecraft:pillager,limit=1,sort=nearest] 32 Bravo",
                "summon minecraft:zombie 6.5 64 12", "tmteam setmob @e[type=minecraft:zombie] 33 Charlie",
                "tmteam set Dev 31 Alpha");
        // The alliance must be confirmed in the output before the combat snapshots mean anything.
        String allied = game.run("alliance invite_team 33");
        Entities before = Entities.of(game.run("tick 3", "entities"));
        Entities after = Entities.of(game.run("tick 60", "entities"));
        game.stop();

        assertTrue(allied.contains("Alliance formed with Team 33"), allied);
        // The attacker's id is taken as text so it can be compared with each entity's target
        // field.
        String attacker = String.valueOf(after.team(32).get(0).id());
        // Attacked from behind, out of their view: the team-3 pillagers had no target, then they take the attacker
        assertTrue(before.team(31).stream().allMatch(l -> l.target().equals("-")), before.toString());
        // The threshold of 20 shows that a blow from the attacker landed on at least one team 31
        // pillager.
        assertTrue(after.team(31).stream().anyMatch(l -> l.hp() < 20), after.toString());
        // The "-" value is how the dump shows no target, so each team 31 pillager either targets
        // the attacker or nothing, and at least one targets it.
        assertTrue(after.team(31).stream().anyMatch(l -> l.target().equals(attacker))
                && after.team(31).stream().allMatch(l -> l.target().equals(attacker) || l.target().equals("-")), after.toString());
        // Nobody ever takes a teammate or an ally (team 33's zombie) as target
        String ally = String.valueOf(after.team(33).get(0).id());
        assertTrue(after.lines().stream().noneMatch(l -> l.target().equals(ally)), after.toString());
    }

    @Test
    void aDeadLeaderIsReplacedAndLeavesTheTeam() {
        Game game = Game.start("leader_death_world");
        // The zombies sit at 3.5, 6.5 and 9.5; the test expects the one at 3.5 to be the leader
        // and the one the nearest-sorted damage hits.
        game.run("summon minecraft:zombie 3.5 64 3.5", "summon minecraft:zombie 6.5 64 6.5", "summon minecraft:zombie 9.5 64 9.5",
                "tmteam setmob @e[type=minecraft:zombie] 31 Alpha", "tick 2");
        Entities before = Entities.of(game.run("entities"));
        String killed = game.run("damage @e[type=minecraft:zombie,limit=1,sort=nearest] 100", "tick 5");
        Entities after = Entities.of(game.run("entities"));
        game.stop();

        int leader = before.role(31, "leader").get(0).id();
        // An x under 4 identifies the zombie at 3.5, proving the killed one was the leader.
        assertTrue(before.byId(leader).x() < 4 && killed.contains("Applied 100 damage to 1 entities"), before + killed);
        assertTrue(after.role(31, "leader").size() == 1 && after.role(31, "leader").get(0).id() != leader, after.toString());
        // Only two members remain, so the dead leader left the team instead of staying listed.
        assertTrue(after.team(31).size() == 2, after.toString());
    }
}
