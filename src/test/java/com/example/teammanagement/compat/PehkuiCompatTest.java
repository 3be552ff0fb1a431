package com.example.teammanagement.compat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.teammanagement.Game;
import com.example.teammanagement.ai.Entities;
import org.junit.jupiter.api.Test;

/** With Pehkui, routing reads a member's scale: a half-size member retreating under a one-block-high overhang
 *  walks straight under it; a full-size one is held there while it looks for a way around. */
class PehkuiCompatTest {
    @Test
    void aHalfSizeMemberRetreatsUnderAnOverhangThatHoldsAFullSizeOne() {
        // At full size the member stays held short of the overhang, so its z is still above 22.
        assertTrue(retreatZ("pehkui_full_world", "1.0") > 22.0);
        assertTrue(retreatZ("pehkui_half_world", "0.5") < 21.0);
    }

    /** Where the member is 20 ticks after the RETREAT order, coming from z 30.5 toward its leader at z 0.5. */
    private static double retreatZ(String world, String scale) {
        Game game = Game.start(world);
        // Stone at z 22 fills y 65 to 66. The only gap is at y 64, one block high, on the way to
        // the leader at z 0.5.
        String out = game.run("fill -8 65 22 8 66 22 minecraft:stone",
                "tmteam set Dev 21 Alpha", "summon minecraft:pillager 0.5 64 30.5",
                "tmteam setmob @e[type=minecraft:pillager] 21 Alpha", "scale set " + scale + " @e[type=minecraft:pillager]",
                "tick 5", "key key.teammanagement.retreat", "tick 20", "entities");
        game.stop();
        // The pillager is the only mob on team 21.
        return Entities.of(out).team(21).get(0).z();
    }
}
