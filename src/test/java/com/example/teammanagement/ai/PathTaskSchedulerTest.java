/*
 * Checks that PathTaskScheduler caps path attempts per game tick. At one game time it grants
 * exactly MAX_PATH_ATTEMPTS_PER_TICK attempts and refuses the next one. It grants again once the
 * level's game time moves on.
 */
package com.example.teammanagement.ai;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PathTaskSchedulerTest {
    @TempDir
    Path dir;

    @Test
    void refusesPastTheBudgetAndAllowsAgainNextTick() {
        ServerLevel level = new MinecraftServer(dir).m_129783_();
        // The budget follows the level's game time, so the test sets it directly instead of
        // running real ticks.
        level.setGameTime(42L);
        for (int i = 0; i < PathTaskScheduler.MAX_PATH_ATTEMPTS_PER_TICK; i++) {
            assertTrue(PathTaskScheduler.tryConsumePathAttempt(level), "attempt " + i + " refused");
        }
        assertFalse(PathTaskScheduler.tryConsumePathAttempt(level));

        // Moving ahead by a single tick is enough to reset the count.
        level.setGameTime(43L);
        assertTrue(PathTaskScheduler.tryConsumePathAttempt(level));
    }
}
