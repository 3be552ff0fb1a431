/*
 * Decides which navigation edges a mob may take, based on whether it can climb and gap-jump and on
 * numeric limits. `from` asks the climb and gap helpers for capability, reads the configured
 * limits with fixed fallbacks, and trims the climb height to what the mob can manage before
 * building through `of`. `allows` then tests each edge against the stored limits.
 */
package com.example.teammanagement.nav;

import com.example.teammanagement.ai.StrategicClimbManager;
import com.example.teammanagement.ai.gap.GapJumpManager;
import com.example.teammanagement.config.TeamConfig;

import net.minecraft.world.entity.Mob;

/**
 * Per-mob traversal capability profile.
 *
 * <p>Decides which {@link NavEdge.Kind}s a mob may traverse, based on its climb and gap-jump
 * capabilities and the configured limits.</p>
 */
public record MobTraversalProfile(
        boolean climbCapable,
        double maxClimbHeight,
        boolean gapJumpCapable,
        int maxGapHorizontalDistance,
        int maxGapVerticalUp,
        int maxGapVerticalDown) {
    /**
     * Fallback limits, used only when reading the matching config value throws.
     */
    private static final double DEFAULT_MAX_CLIMB_HEIGHT = 3.0D;
    private static final int DEFAULT_MAX_GAP_HORIZONTAL_DISTANCE = 3;
    private static final int DEFAULT_MAX_GAP_VERTICAL_UP = 2;
    private static final int DEFAULT_MAX_GAP_VERTICAL_DOWN = 1;

    /**
     * Normalises every construction path. A negative climb height or vertical gap limit becomes 0,
     * and the horizontal gap is forced into 1..5, so 0 becomes 1 and 9 becomes 5.
     */
    public MobTraversalProfile {
        maxClimbHeight = Math.max(0.0D, maxClimbHeight);
        maxGapHorizontalDistance = clamp(maxGapHorizontalDistance, 1, 5);
        maxGapVerticalUp = Math.max(0, maxGapVerticalUp);
        maxGapVerticalDown = Math.max(0, maxGapVerticalDown);
    }

    public static MobTraversalProfile of(
            boolean climbCapable,
            double maxClimbHeight,
            boolean gapJumpCapable,
            int maxGapHorizontalDistance,
            int maxGapVerticalUp,
            int maxGapVerticalDown) {
        return new MobTraversalProfile(
                climbCapable,
                maxClimbHeight,
                gapJumpCapable,
                maxGapHorizontalDistance,
                maxGapVerticalUp,
                maxGapVerticalDown);
    }

    /** Build capability from team-mob helpers and configured limits, clamped per mob. */
    public static MobTraversalProfile from(Mob mob) {
        boolean climbCapable = false;
        boolean gapCapable = false;
        // Any Throwable from a capability helper counts as not capable, so building a profile
        // never fails on these checks.
        try {
            climbCapable = StrategicClimbManager.isClimbCapableTeamMob(mob);
        } catch (Throwable ignored) {
            climbCapable = false;
        }
        try {
            gapCapable = GapJumpManager.isGapCapableTeamMob(mob);
        } catch (Throwable ignored) {
            gapCapable = false;
        }
        // A mob that cannot climb gets height 0 and skips the feasibility probe.
        double maxClimbHeight = climbCapable ? feasibleMaxClimbHeight(mob, safeClimbMax()) : 0.0D;
        int maxGapHorizontal = clamp(safeGapHorizontal(), 1, 5);
        int maxGapUp = Math.max(0, safeGapUp());
        int maxGapDown = Math.max(0, safeGapDown());
        return of(climbCapable, maxClimbHeight, gapCapable, maxGapHorizontal, maxGapUp, maxGapDown);
    }

    /**
     * Walking and falling are allowed whatever the capability. Climb and window edges need climb
     * capability and a required height within the limit. Gap jumps need gap capability, a distance
     * from 1 up to the limit, and an allowed vertical change. With a limit of 3, gaps of 0 or 4
     * fail and 2 passes.
     */
    boolean allows(NavEdge edge) {
        if (edge == null) return false;
        return switch (edge.kind()) {
            case WALK, FALL -> true;
            case CLIMB, WINDOW -> climbCapable && edge.requiredClimbHeight() <= maxClimbHeight;
            case GAP_JUMP -> gapJumpCapable
                    && edge.gapDistance() >= 1
                    && edge.gapDistance() <= maxGapHorizontalDistance
                    && verticalDeltaAllowed(edge.verticalDelta());
        };
    }

    /**
     * Zero or upward change is checked against the up limit, downward change by magnitude against
     * the down limit. With up 2 and down 1, deltas 2 and -1 pass, while 3 and -2 fail.
     */
    private boolean verticalDeltaAllowed(int verticalDelta) {
        if (verticalDelta >= 0) return verticalDelta <= maxGapVerticalUp;
        return Math.abs(verticalDelta) <= maxGapVerticalDown;
    }

    /**
     * Returns the configured maximum when the helper accepts it, otherwise walks down whole
     * blocks. If 3.5 is rejected, it tries 3, 2, 1 and 0 and returns the first accepted, or 0 if
     * none is. If the helper throws, the configured value is returned unchanged.
     */
    private static double feasibleMaxClimbHeight(Mob mob, double configuredMax) {
        double max = Math.max(0.0D, configuredMax);
        try {
            if (StrategicClimbManager.isClimbHeightFeasible(mob, max)) return max;
            // Fall back to the highest whole-block height the mob can actually climb.
            for (int height = (int) Math.floor(max); height >= 0; height--) {
                if (StrategicClimbManager.isClimbHeightFeasible(mob, height)) {
                    return height;
                }
            }
            return 0.0D;
        } catch (Throwable ignored) {
            return max;
        }
    }

    /**
     * Each of these readers returns the config value, or the matching default if reading throws.
     */
    private static double safeClimbMax() {
        try {
            return TeamConfig.COMMON.strategicClimbMaxBlocks.get();
        } catch (Throwable ignored) {
            return DEFAULT_MAX_CLIMB_HEIGHT;
        }
    }

    private static int safeGapHorizontal() {
        try {
            return TeamConfig.COMMON.gapJumpMaxHorizontalDistance.get();
        } catch (Throwable ignored) {
            return DEFAULT_MAX_GAP_HORIZONTAL_DISTANCE;
        }
    }

    private static int safeGapUp() {
        try {
            return TeamConfig.COMMON.gapJumpMaxVerticalUp.get();
        } catch (Throwable ignored) {
            return DEFAULT_MAX_GAP_VERTICAL_UP;
        }
    }

    private static int safeGapDown() {
        try {
            return TeamConfig.COMMON.gapJumpMaxVerticalDown.get();
        } catch (Throwable ignored) {
            return DEFAULT_MAX_GAP_VERTICAL_DOWN;
        }
    }

    /**
     * Bounds value to min..max inclusive; if min exceeds max, min wins.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
