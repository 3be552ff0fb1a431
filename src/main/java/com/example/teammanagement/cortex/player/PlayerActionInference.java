package com.example.teammanagement.cortex.player;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.cortex.TacticalCortex.CortexAction;

import java.util.Deque;

import net.minecraft.world.phys.Vec3;

/**
 * PlayerActionInference.java — infers tactical + range actions from a window
 * of recorded player samples. Rule-based classifier over aggregate metrics.
 *
 * Inference is run every N ticks by PlayerSession, NOT every tick. Each call produces
 * two CortexActions (tactical movement pattern + range zone), or null.
 */
public final class PlayerActionInference {

    public static final class Result {
        public final CortexAction tacticalAction;
        public final CortexAction rangeAction;
        /** Debug string listing the metrics that drove the classification. */
        public final String featuresDebug;

        public Result(CortexAction tacticalAction, CortexAction rangeAction, String featuresDebug) {
            this.tacticalAction = tacticalAction;
            this.rangeAction = rangeAction;
            this.featuresDebug = featuresDebug;
        }
    }

    private PlayerActionInference() {}

    /**
     * Compute inferred actions from a window of ticks. Returns null if the window
     * is too short to classify or no enemy was seen in it.
     */
    public static Result infer(Deque<PlayerTick> window) {
        // Require at least 4 ticks to classify.
        if (window == null || window.size() < 4) return null;

        // PlayerSession only calls this once the window holds windowCap samples, so a configured
        // window below 4 makes every call return null.
        PlayerTick first = window.peekFirst();
        PlayerTick last = window.peekLast();
        if (first == null || last == null) return null;

        // Aggregate metrics
        boolean anyEnemy = false;
        // Enemy sums count only ticks with an enemyPosition, so the -1 distance of enemy-less
        // ticks never enters the average. enemyCount is at least 1 once anyEnemy is set, and ticks
        // is at least 4, so the divisions below never divide by zero.
        double sumEnemyDist = 0;
        int enemyCount = 0;
        Vec3 enemyAccum = Vec3.f_82478_;
        int shotsFired = 0;
        int jumpCount = 0;
        int crouchCount = 0;
        double totalYDelta = 0;
        Vec3 posAccum = Vec3.f_82478_;
        int ticks = 0;

        for (PlayerTick t : window) {
            ticks++;
            posAccum = posAccum.m_82549_(t.position);
            if (t.enemyPosition != null) {
                anyEnemy = true;
                sumEnemyDist += t.enemyDistance;
                enemyCount++;
                enemyAccum = enemyAccum.m_82549_(t.enemyPosition);
            }
            if (t.shotFiredThisTick) shotsFired++;
            if (t.jumpedThisTick) jumpCount++;
            if (t.crouchingThisTick) crouchCount++;
            totalYDelta += t.yDelta;
        }

        if (!anyEnemy) return null; // No enemy to move relative to — can't classify
        Vec3 avgPos = posAccum.m_82490_(1.0 / ticks);
        Vec3 avgEnemyPos = enemyAccum.m_82490_(1.0 / enemyCount);
        double avgEnemyDist = sumEnemyDist / enemyCount;

        // Net displacement from first to last sample — what the player actually
        // moved across the WHOLE window.
        Vec3 netDisplacement = last.position.m_82546_(first.position);
        double displacementLen = netDisplacement.m_82553_();
        // This uses net distance, not path length. Running 3 blocks out and back over 20 ticks
        // gives about 0, while 4 blocks straight over 20 ticks gives 0.2, above the default run
        // threshold of 0.18.
        double avgSpeed = displacementLen / ticks; // blocks/tick over the window

        // This is the share of ticks spent crouching. 11 of 20 gives 0.55, over the 0.5 needed for
        // SLIDE.
        double crouchRatio = (double) crouchCount / ticks;

        // Health fraction of the last sample against 20; 1.0 when health exceeds 20.
        float healthPercent = last.healthThisTick / Math.max(1.0f, last.healthThisTick > 20f ? last.healthThisTick : 20f);

        // Direction vs enemy. parallelDot: net displacement projected onto the
        // enemy-direction vector. Positive = toward, negative = away. perpDot:
        // magnitude of the perpendicular component of net displacement relative to
        // enemy direction. High value = strafing / circling.
        Vec3 enemyDir = avgEnemyPos.m_82546_(avgPos);
        double enemyDirLen = enemyDir.m_82553_();
        double parallelDot = 0, perpDot = 0, crossSign = 0;
        // Both lengths must be non-negligible before normalising. Otherwise all three metrics stay
        // 0, which fails every directional test below and leaves the window to the HOLD_POSITION
        // branches.
        if (enemyDirLen > 1e-6 && displacementLen > 1e-6) {
            Vec3 enemyDirN = enemyDir.m_82490_(1.0 / enemyDirLen);
            Vec3 dispN = netDisplacement.m_82490_(1.0 / displacementLen);
            parallelDot = dispN.m_82526_(enemyDirN); // [-1, 1]
            // The cross product uses only X and Z, while dispN is normalised in 3D, so vertical
            // movement shrinks perpDot. Its sign picks STRAFE_RIGHT or STRAFE_LEFT; swapping the
            // operands swaps the two.
            crossSign = dispN.f_82479_ * enemyDirN.f_82481_ - dispN.f_82481_ * enemyDirN.f_82479_; // signed cross in XZ
            perpDot = Math.abs(crossSign); // 1.0 = pure strafe, 0 = pure parallel
        }

        // Config-driven thresholds (avg blocks/tick over the window)
        double walkThreshold = safeDouble(() -> TeamConfig.COMMON.playerDemoWalkThreshold.get(), 0.10);
        // Both thresholds are read on every call, so config edits apply at the next inference. A
        // failing read falls back to the default shown.
        double runThreshold = safeDouble(() -> TeamConfig.COMMON.playerDemoRunThreshold.get(), 0.18);

        // Classify tactical action. Priority order (first match wins):
        //   1. Low health + moving directionally away from enemy -> RETREAT_TO_SAFETY
        //   2. Frequent jumps co-occurring with shots -> BHOP
        //   3. Crouch + sustained movement -> SLIDE
        //   4. Y gain > 3 -> CLIMB_HIGH
        //   5. Sustained forward motion toward enemy -> RUSH
        //   6. Sustained backward motion away from enemy -> BACKPEDAL
        //   7. Sustained lateral motion relative to enemy -> STRAFE
        //   8. Stationary for the window -> HOLD_POSITION
        //   9. fallback -> HOLD_POSITION
        CortexAction tactical;
        // With health 5, healthPercent is 0.25, under the 0.3 cutoff. This branch must stay ahead
        // of BACKPEDAL, because both match backward motion.
        if (healthPercent < 0.3f && parallelDot < -0.3) {
            tactical = CortexAction.RETREAT_TO_SAFETY;
        } else if (jumpCount >= 3 && shotsFired > 0) {
            tactical = CortexAction.BHOP;
        } else if (crouchRatio > 0.5 && avgSpeed > walkThreshold) {
            tactical = CortexAction.SLIDE;
        } else if (totalYDelta > 3.0) {
            tactical = CortexAction.CLIMB_HIGH;
        } else if (parallelDot > 0.6 && avgSpeed > runThreshold) {
            tactical = CortexAction.RUSH;
        } else if (parallelDot < -0.6) {
            // Unlike RUSH, this branch has no speed threshold, so even slow net backward drift
            // counts.
            tactical = CortexAction.BACKPEDAL;
        } else if (perpDot > 0.5 && Math.abs(parallelDot) < 0.3) {
            tactical = crossSign > 0 ? CortexAction.STRAFE_RIGHT : CortexAction.STRAFE_LEFT;
        } else if (avgSpeed < 0.05 && shotsFired > 0) {
            tactical = CortexAction.HOLD_POSITION;
        } else {
            tactical = CortexAction.HOLD_POSITION;
        }

        // Classify range action from average distance to enemy
        CortexAction range;
        // Distances under 10 blocks are close, 10 up to 25 medium, and 25 or more long. An average
        // of exactly 10 is medium.
        if (avgEnemyDist < 10) {
            range = CortexAction.CLOSE_RANGE;
        } else if (avgEnemyDist < 25) {
            range = CortexAction.MEDIUM_RANGE;
        } else {
            range = CortexAction.LONG_RANGE;
        }

        String debug = String.format(
                "parallelDot=%.2f perpDot=%.2f avgSpeed=%.3f avgDist=%.1f shots=%d jumps=%d crouch=%.2f yDelta=%.1f",
                parallelDot, perpDot, avgSpeed, avgEnemyDist, shotsFired, jumpCount, crouchRatio, totalYDelta);

        return new Result(tactical, range, debug);
    }

    /** Reads a config value, falling back on any error. */
    private static double safeDouble(DoubleSupplier s, double fallback) {
        // This catches Throwable, so an unloaded or invalid config entry yields the fallback
        // instead of failing inference.
        try {
            return s.get();
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    @FunctionalInterface
    private interface DoubleSupplier {
        double get();
    }
}
