package com.example.teammanagement.mixin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.teammanagement.Game;
import com.example.teammanagement.ai.Entities;
import org.junit.jupiter.api.Test;

/** A vanilla ranged team mob (RangedAttackGoal, with RangedAttackGoalMixin) holds fire while a teammate is in its lane. */
class RangedAttackGoalMixinTest {
    @Test
    void aRangedMemberHoldsFireWhileItsLeaderIsInTheLane() {
        Game game = Game.start("hold_fire_world");
        // The pillager (team 73, z 1.5) and the zombie (team 74, z 10.5) both stand on x 0.5, so
        // anything between them on that line is in the lane.
        game.run("tmteam set Dev 73 Papa", "summon minecraft:pillager 0.5 64 1.5", "tmteam setmob @e[type=minecraft:pillager] 73 Papa",
                "summon minecraft:zombie 0.5 64 10.5", "tmteam setmob @e[type=minecraft:zombie] 74 Quebec");
        // Both phases within the pillager's first 37 ticks, before its first cortex decision
        Entities held = Entities.of(game.run("tp Dev 0.5 64 5.5", "tick 10", "entities"));
        // At x 6.5 Dev is out of the lane, so the pillager fires and the zombie loses health.
        Entities fired = Entities.of(game.run("tp Dev 6.5 64 0.5", "tick 26", "entities"));
        game.stop();

        Entities.Line pillager = held.team(73).get(0);
        // While held, the pillager already targets the zombie and carries TM_HoldFireUntil, yet
        // the zombie still has its full 20 health.
        assertTrue(pillager.goals().contains("RangedAttackGoal") && pillager.target().equals(String.valueOf(held.team(74).get(0).id()))
                && pillager.data().contains("TM_HoldFireUntil") && held.team(74).get(0).hp() == 20, held.toString());
        assertTrue(fired.team(74).get(0).hp() < 20, fired.toString());
    }
}
