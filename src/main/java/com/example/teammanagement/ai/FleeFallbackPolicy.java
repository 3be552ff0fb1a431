package com.example.teammanagement.ai;

/**
 * Pure helpers for the fleeing controllers' "should we abandon panic movement"
 * decisions. Uses no Minecraft types.
 */
public final class FleeFallbackPolicy {

    private FleeFallbackPolicy() {}

    /**
     * Whether a flee controller should keep fleeing. Returns true only when both
     * a threat reference AND a flee destination still exist.
     *
     * @param threatExists      true when a threat reference is present
     * @param destinationExists true when a flee destination is present
     */
    public static boolean shouldKeepFleeing(boolean threatExists, boolean destinationExists) {
        return threatExists && destinationExists;
    }

    /**
     * Whether a deserter should be promoted into "return to squad" mode based on
     * its distance to the leader. Conditions:
     * <ul>
     *   <li>distance-based fallback is enabled</li>
     *   <li>a leader is available</li>
     *   <li>the deserter has been "too far" for at least the configured grace
     *       period</li>
     *   <li>the distance to the leader is strictly greater than the
     *       configured threshold</li>
     * </ul>
     *
     * @param enabled          false disables distance-based fallback
     * @param leaderAvailable  false short-circuits to false
     * @param tooFarTicks      ticks the deserter has been outside the threshold
     * @param graceTicks       required minimum of {@code tooFarTicks}; <= 0 disables
     * @param threshold        distance threshold; <= 0 disables
     * @param distanceToLeader the deserter's distance to the leader, compared against {@code threshold}
     */
    public static boolean shouldPromoteDeserterByDistance(boolean enabled,
            boolean leaderAvailable,
            int tooFarTicks,
            int graceTicks,
            double threshold,
            double distanceToLeader) {
        if (!enabled || !leaderAvailable)
            return false;
        if (threshold <= 0.0D)
            return false;
        // Grace must be positive. With grace 20, tooFarTicks 19 returns false and 20 moves on to
        // the distance check.
        if (graceTicks <= 0 || tooFarTicks < graceTicks)
            return false;
        // The comparison is strict, so a distance exactly equal to threshold does not promote.
        return distanceToLeader > threshold;
    }
}
