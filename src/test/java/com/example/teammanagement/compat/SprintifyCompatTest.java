/*
 * Checks that a team pillager armed with a gun moves faster once it engages an enemy-team zombie.
 * Its movement speed attribute is read once before any ticks pass and again after 20 ticks of
 * contact.
 */
package com.example.teammanagement.compat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.teammanagement.Game;
import org.junit.jupiter.api.Test;

/** With Sprintify, a team gunner engaging a target gets the strafe speed boost. */
class SprintifyCompatTest {
    @Test
    void anEngagedGunnerIsBoosted() {
        Game game = Game.start("sprintify_world");
        String speed = "attribute @e[type=minecraft:pillager,limit=1] minecraft:generic.movement_speed get";
        String before = game.run("tmteam set Dev 71 November", "summon minecraft:pillager 0.5 64 12",
                "tmteam setmob @e[type=minecraft:pillager] 71 November",
                "item replace entity @e[type=minecraft:pillager] weapon.mainhand with pillagers_gun:gun",
                "summon minecraft:zombie 0.5 64 26", "tmteam setmob @e[type=minecraft:zombie] 72 Oscar", speed);
        // Twenty ticks give the gunner time to pick the zombie as its target and engage it before
        // the speed is read again.
        String engaged = game.run("tick 20", speed);
        game.stop();

        assertTrue(before.contains("generic.movement_speed for entity Pillager is 0.3500"), before);
        // 0.3850 is 0.3500 raised by a tenth. The full command output is passed as the message, so
        // a failure shows the value actually read.
        assertTrue(engaged.contains("generic.movement_speed for entity Pillager is 0.3850"), engaged);
    }
}
