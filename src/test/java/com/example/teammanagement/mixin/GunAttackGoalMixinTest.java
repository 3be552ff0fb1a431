package com.example.teammanagement.mixin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.teammanagement.Game;
import com.example.teammanagement.ai.Entities;
import org.junit.jupiter.api.Test;

/** A Pillagers Gun gunner of a team (GunAttackGoal, with GunAttackGoalMixin) fires, and breaks off on RETREAT. */
class GunAttackGoalMixinTest {
    @Test
    void aTeamGunnerFiresThenFollowsTheRetreatOrder() {
        Game game = Game.start("gunner_world");
        game.run("tmteam set Dev 71 November", "summon minecraft:pillager 0.5 64 12", "tmteam setmob @e[type=minecraft:pillager] 71 November",
                "item replace entity @e[type=minecraft:pillager] weapon.mainhand with pillagers_gun:gun",
                "summon minecraft:zombie 0.5 64 26", "tmteam setmob @e[type=minecraft:zombie] 72 Oscar");
        // The 20 ticks let the gunner pick the zombie, 14 blocks away, and fire at it.
        Entities contact = Entities.of(game.run("tick 20", "entities"));
        String out = game.run("key key.teammanagement.retreat", "tick 20", "entities");
        Entities retreat = Entities.of(out);
        game.stop();

        // Each of teams 71 and 72 holds a single mob.
        Entities.Line gunner = contact.team(71).get(0), zombie = contact.team(72).get(0);
        // The target is reported as the id in text form, so it is compared through String.valueOf.
        assertTrue(gunner.goals().contains("GunAttackGoal") && gunner.target().equals(String.valueOf(zombie.id())), contact.toString());
        // Shot at; the mixin's state (cover cool-down, path throttle inside the goal's tick) is on the gunner
        assertTrue(zombie.hp() < 20 && gunner.data().contains("TM_GunCoverCooldownUntil")
                && gunner.data().contains("tm_gun_last_target_z"), contact.toString());
        Entities.Line after = retreat.team(71).get(0);
        // The gun goal must be removed on RETREAT, not just outranked by TeamRetreatGoal.
        assertTrue(out.contains("[action bar] RETREAT") && after.goals().contains("TeamRetreatGoal")
                && !after.goals().contains("GunAttackGoal"), out);
    }
}
