package com.example.teammanagement.ai.intent;

import com.example.teammanagement.ai.PehkuiScale;
import com.example.teammanagement.config.TeamConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Window Detector - Detect block windows sized to the mob's Pehkui scale.
 *
 * Key points:
 * - Base opening is 1 block wide and 2 blocks tall
 * - Dimensions scaled by Pehkui if present
 * - Debug logging for window detection
 *
 * Window pattern (side view, along the jump direction):
 * - Air pocket of width x height blocks starting at the checked cell
 * - Solid block behind the pocket
 * - Solid block (or solid block below) right after the pocket
 * - Landing cell one further: free at feet and head, solid ground below
 */
public final class WindowDetector {

    /**
     * Static helpers only; never instantiated.
     */
    private WindowDetector() {}

    private static final Logger LOGGER = LoggerFactory.getLogger(WindowDetector.class);

    /**
     * Optional volume oracle for precise collision-based solidity checks.
     */
    @FunctionalInterface
    public interface VolumeOracle {
        boolean isSolid(Level lvl, BlockPos pos);
    }

    /**
     * Read once per check, so clearing it concurrently cannot fail between the null test and the
     * call.
     */
    private static volatile VolumeOracle oracle = null;

    public static final double WINDOW_BASE_COST = 2.0;
    public static final double WINDOW_PER_HEIGHT_COST = 1.5;

    private static final double DEFAULT_WIDTH = 1.0;
    private static final double DEFAULT_HEIGHT = 2.0;

    /**
     * Find window candidate ahead of mob.
     * @param mob the mob
     * @param fromCell starting position
     * @param dx jump direction X
     * @param dz jump direction Z
     * @return WindowCandidate or null if no valid window found
     */
    public static WindowCandidate findWindowCandidate(Mob mob, BlockPos fromCell, int dx, int dz) {
        if (fromCell == null) return null;
        Level lvl = mob != null ? mob.m_9236_() : null;
        if (mob == null) return null;

        float scale = PehkuiScale.getScale(mob);
        // Sizes round up: scale 0.5 gives width 1 and height 1, and scale 1.5 gives width 2 and
        // height 3.
        int width = (int) Math.ceil(DEFAULT_WIDTH * scale);
        int height = (int) Math.ceil(DEFAULT_HEIGHT * scale);

        int scanRange = getWindowScanRange();

        // The start cell itself is never tested. A scan range of zero or less finds nothing.
        for (int dist = 1; dist <= scanRange; dist++) {
            BlockPos checkPos = fromCell.m_7918_(dx * dist, 0, dz * dist);

            if (!airPocketFits(lvl, checkPos, dx, dz, width, height)) {
                continue;
            }

            // One step back toward the mob. At dist 1 this is fromCell itself.
            BlockPos behind = checkPos.m_7918_(-dx, 0, -dz);
            if (!isSolid(lvl, behind)) {
                continue;
            }

            // First cell past the pocket. With width 2 it is two steps beyond checkPos.
            BlockPos ahead = checkPos.m_7918_(dx * width, 0, dz * width);
            if (!isSolid(lvl, ahead) && !isSolid(lvl, ahead.m_7495_())) {
                continue;
            }

            // One step past "ahead". With width 1 it is two steps beyond checkPos.
            BlockPos landing = checkPos.m_7918_(dx * (width + 1), 0, dz * (width + 1));
            if (isSolid(lvl, landing) || isSolid(lvl, landing.m_7494_())) {
                continue;
            }

            BlockPos groundAtLanding = landing.m_7495_();
            if (!isSolid(lvl, groundAtLanding)) {
                continue;
            }

            if (!canFitThrough(mob, height)) {
                continue;
            }

            // Grows with the scaled height: height 2 costs 2.0 + 1.5 * 2 = 5.0.
            double cost = WINDOW_BASE_COST + WINDOW_PER_HEIGHT_COST * height;
            
            if (isDebugEnabled()) {
                LOGGER.debug("[WindowDetector] {} found window at {} (height={}, cost={})",
                    mob.m_7755_().getString(), landing, height, String.format("%.2f", cost));
            }
            
            // The nearest matching distance wins. Farther windows are not considered.
            return new WindowCandidate(landing, height, cost);
        }

        return null;
    }

    /**
     * Check if a mob can fit through a window with given dimensions.
     */
    private static boolean canFitThrough(Mob mob, int windowHeight) {
        if (mob == null) return true;

        float scale = PehkuiScale.getScale(mob);
        double mobHeight = mob.m_20206_() * scale;

        // The scaled mob height must not exceed the whole-block window height.
        return windowHeight >= mobHeight;
    }

    /**
     * Get window scan range from config.
     */
    private static int getWindowScanRange() {
        try {
            return TeamConfig.COMMON.windowScanRange.get();
        } catch (Throwable t) {
            // Fallback range of 3 when the config value cannot be read.
            return 3;
        }
    }

    /**
     * Check if air pocket fits at position.
     */
    private static boolean airPocketFits(Level lvl, BlockPos start, int dirX, int dirZ, int width, int height) {
        for (int w = 0; w < width; w++) {
            BlockPos base = start.m_7918_(dirX * w, 0, dirZ * w);
            for (int h = 0; h < height; h++) {
                if (isSolid(lvl, base.m_6630_(h))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Check if block position is solid.
     */
    private static boolean isSolid(Level lvl, BlockPos pos) {
        VolumeOracle volumeOracle = oracle;
        if (volumeOracle != null) {
            return volumeOracle.isSolid(lvl, pos);
        }
        // Without a level every cell counts as solid, so no air pocket and no window is found.
        if (lvl == null) return true;
        return !lvl.m_8055_(pos).m_60812_(lvl, pos).m_83281_();
    }

    public static void setVolumeOracleForTest(VolumeOracle o) {
        oracle = o;
    }

    public static void clearVolumeOracleForTest() {
        oracle = null;
    }

    private static boolean isDebugEnabled() {
        try {
            return TeamConfig.COMMON.sensorDebugLogging.get();
        } catch (Throwable t) {
            return false;
        }
    }
}
