package com.example.teammanagement.compat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.teammanagement.Game;
import com.example.teammanagement.ai.Entities;
import org.junit.jupiter.api.Test;

/** With fear_of_sound, a team member frightened by a loud sound while its team focuses a target gets
 *  TeamFearSuppressionGoal, which keeps it in the fight. */
class FearOfSoundCompatTest {
    @Test
    void aFrightenedMemberOfAFocusingTeamIsKeptInTheFight() {
        Game game = Game.start("fear_world");
        // The team focuses the zombie its members target; then a cry next to them
        game.run("tmteam set Dev 65 Romeo", "summon minecraft:pillager 0.5 64 4", "summon minecraft:pillager 2.5 64 4",
                "tmteam setmob @e[type=minecraft:pillager] 65 Romeo", "summon minecraft:zombie 0.5 64 16",
                "tmteam setmob @e[type=minecraft:zombie] 66 Sierra", "tick 25", "summon minecraft:armor_stand 1.5 64 6");
        // Damaging the armor stand next to the members makes the cry. Two ticks are enough for the
        // goal to be added.
        Entities out = Entities.of(game.run("damage @e[type=minecraft:armor_stand] 1", "tick 2", "entities"));
        game.stop();
        // get(0) throws if team 65 has no member, which also fails the test.
        assertTrue(out.role(65, "member").get(0).goals().contains("TeamFearSuppressionGoal"), out.toString());
    }
}
