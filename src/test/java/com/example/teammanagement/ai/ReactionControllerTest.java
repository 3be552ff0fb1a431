/*
 * Checks that ReactionController delays a mob's reaction to an enemy. canReactToEnemy stays false
 * for ENEMY_REACTION_TICKS game ticks from the first check at time 500 and turns true at 500 plus
 * that count. resetEnemy restarts the wait.
 */
package com.example.teammanagement.ai;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReactionControllerTest {
    @TempDir
    Path dir;

    @Test
    void enemyReactionIsHeldForItsTicks() {
        ServerLevel level = new MinecraftServer(dir).m_129783_();
        Zombie mob = new Zombie(EntityType.f_20501_, level);
        Pillager enemy = new Pillager(EntityType.f_20513_, level);

        // Every tick from 500 up to one before the limit is checked, so an early reaction is
        // caught. With a limit of 10, the last refusal is at 509 and the first acceptance at 510.
        for (long t = 0; t < ReactionController.ENEMY_REACTION_TICKS; t++) {
            level.setGameTime(500L + t);
            assertFalse(ReactionController.canReactToEnemy(mob, enemy), "reacted after " + t + " ticks");
        }
        level.setGameTime(500L + ReactionController.ENEMY_REACTION_TICKS);
        assertTrue(ReactionController.canReactToEnemy(mob, enemy));

        // After the reset, the same game time refuses again, so the window starts over from now.
        ReactionController.resetEnemy(mob);
        assertFalse(ReactionController.canReactToEnemy(mob, enemy), "reset did not restart the window");
    }
}
