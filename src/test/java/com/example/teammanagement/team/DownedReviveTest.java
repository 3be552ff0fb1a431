/*
 * Runs two scripted worlds to follow team pillagers through the downed state. In the first, a
 * pillager hit for 30 keeps positive health, gets the tm_downed tag and a crawl-to-cover goal, and
 * a teammate with a revive goal brings it back. In the second, a lone downed pillager picks cover
 * beyond a stone wall and crawls toward it. State is read from entity dumps parsed by Entities.
 */
package com.example.teammanagement.team;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.teammanagement.Game;
import com.example.teammanagement.ai.Entities;
import org.junit.jupiter.api.Test;

/** A team gunner (forge:pillager_gunner) is downed instead of dying, crawls to cover, an ally revives it. */
class DownedReviveTest {
    @Test
    void aDownedGunnerIsRevivedByAnAlly() {
        Game game = Game.start("ally_revive_world");
        // Both pillagers join team 3, and 25 ticks let them settle before the blow.
        game.run("summon minecraft:pillager 10.5 64 10.5", "summon minecraft:pillager 14.5 64 10.5",
                "tmteam setmob @e[type=minecraft:pillager] 3 Alpha", "tick 25");
        // The three snapshots come 5, 45 and 145 ticks after the blow, covering the down, the
        // revive in progress and the return to health.
        Entities downed = Entities.of(game.run("damage @e[type=minecraft:pillager,limit=1,sort=nearest] 30", "tick 5", "entities"));
        Entities reviving = Entities.of(game.run("tick 40", "entities"));
        Entities revived = Entities.of(game.run("tick 100", "entities"));
        game.stop();

        // The victim is found by its tm_downed tag, and its id is then used to follow it through
        // the later snapshots.
        Entities.Line victim = downed.lines().stream().filter(l -> l.tags().contains("tm_downed")).findFirst().orElseThrow();
        assertTrue(victim.hp() > 0 && victim.goals().contains("DownedCrawlToCoverGoal"), downed.toString());
        // The reviver must be a different entity that holds the revive goal and the tm_reviving
        // tag in the same snapshot.
        assertTrue(reviving.lines().stream().anyMatch(l -> l.id() != victim.id() && l.goals().contains("DownedReviveAllyGoal")
                && l.tags().contains("tm_reviving")), reviving.toString());
        Entities.Line up = revived.byId(victim.id());
        assertTrue(!up.tags().contains("tm_downed") && up.hp() > 0 && up.inTeam(3), revived.toString());
    }

    @Test
    void aLoneDownedGunnerCrawlsBehindAWall() {
        Game game = Game.start("crawl_world");
        // The wall runs from x 25 to 36 and y 64 to 66 at z 34, behind the team 41 pillager at z
        // 30.5 and on the side away from the team 42 one at z 23.5.
        game.run("fill 25 64 34 36 66 34 minecraft:stone",
                "summon minecraft:pillager 30.5 64 30.5", "tmteam setmob @e[type=minecraft:pillager] 41 Alpha",
                "summon minecraft:pillager 30.5 64 23.5", "tmteam setmob @e[type=minecraft:pillager,limit=1,sort=nearest] 42 Bravo",
                "tick 25");
        // The blow must hit the team 41 pillager; the nearest-sorted one was already put in team
        // 42, so the furthest is expected to be the other.
        String out = game.run("damage @e[type=minecraft:pillager,limit=1,sort=furthest] 30", "tick 15", "entities");
        game.stop();

        Entities.Line gunner = Entities.of(out).lines().stream().filter(l -> l.tags().contains("tm_downed")).findFirst().orElseThrow();
        // If the key is missing, replaceAll finds no match and returns the whole text, so
        // parseDouble throws and the test fails.
        double coverX = Double.parseDouble(gunner.data().replaceAll(".*tm_downed_cover_x:([-0-9.]+).*", "$1"));
        double coverZ = Double.parseDouble(gunner.data().replaceAll(".*tm_downed_cover_z:([-0-9.]+).*", "$1"));
        // Its cover is past the wall (z 34) from the attacker, and it crawls toward it from where it fell (30.5, 30.5)
        assertTrue(coverZ > 34 && Math.hypot(coverX - gunner.x(), coverZ - gunner.z()) < Math.hypot(coverX - 30.5, coverZ - 30.5) - 1, out);
    }
}
