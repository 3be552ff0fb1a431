/*
 * Drives NavLimiter.maybeMoveTo against a fresh server and level built in the temporary directory.
 * One test checks that a target outside the world border is clamped inside it. The other checks
 * that a repeated request for the same target is throttled until REPATH_INTERVAL_TICKS have passed
 * since the first request.
 */
package com.example.teammanagement.ai;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NavLimiterTest {
    @TempDir
    Path dir;

    /**
     * Spawns the mob at the centre of block (0, 0), inside any border centred on the origin.
     */
    private Zombie mobAtOrigin(ServerLevel level) {
        Zombie mob = new Zombie(EntityType.f_20501_, level);
        mob.m_6034_(0.5, Level.GROUND_Y, 0.5);
        return mob;
    }

    @Test
    void targetOutsideTheBorderIsMovedInside() {
        ServerLevel level = new MinecraftServer(dir).m_129783_();
        level.m_6857_().m_61917_(20.0); // border from -10 to 10
        Zombie mob = mobAtOrigin(level);

        // The target at (50, -40) lies beyond both the +x and the -z edge, so the goal must stay
        // below x 10 and at or above z -10.
        assertTrue(NavLimiter.maybeMoveTo(mob, 50.0, Level.GROUND_Y, -40.0, 1.0));
        BlockPos goal = mob.m_21573_().m_26570_().m_77406_();
        assertTrue(goal.m_123341_() < 10 && goal.m_123343_() >= -10, "goal " + goal + " outside the border");
    }

    @Test
    void sameTargetIsNotRepathedWithinTheInterval() {
        ServerLevel level = new MinecraftServer(dir).m_129783_();
        level.setGameTime(1000L);
        Zombie mob = mobAtOrigin(level);
        assertTrue(NavLimiter.maybeMoveTo(mob, 8.5, Level.GROUND_Y, 0.5, 1.0));
        // Clears the current path, so that a null path afterwards shows that the throttled call
        // set none.
        mob.m_21573_().m_26573_();

        // At tick 1000 + interval - 1 the call is still one tick too early.
        level.setGameTime(1000L + NavLimiter.REPATH_INTERVAL_TICKS - 1);
        NavLimiter.maybeMoveTo(mob, 8.5, Level.GROUND_Y, 0.5, 1.0);
        assertNull(mob.m_21573_().m_26570_(), "re-pathed to the same target within the interval");

        // At exactly 1000 + interval the same target, 8 blocks east, may be pathed again.
        level.setGameTime(1000L + NavLimiter.REPATH_INTERVAL_TICKS);
        assertTrue(NavLimiter.maybeMoveTo(mob, 8.5, Level.GROUND_Y, 0.5, 1.0));
        assertNotNull(mob.m_21573_().m_26570_());
    }
}
