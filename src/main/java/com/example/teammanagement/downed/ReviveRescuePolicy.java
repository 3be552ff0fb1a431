package com.example.teammanagement.downed;

/** Pure helpers for bystander revive-rescue approach continuation. */
public final class ReviveRescuePolicy {
    /**
     * Without a usable seek range, the allowed squared distance is this multiple of the
     * squared revive range.
     */
    private static final double FALLBACK_CONTINUE_MULTIPLIER = 2.5D;

    private ReviveRescuePolicy() {}

    /**
     * Uses 3.5 as the revive range, the same fallback ReviveManager uses.
     */
    public static boolean canContinueApproach(double distanceSqr, double seekRange) {
        return canContinueApproach(distanceSqr, seekRange, 3.5D);
    }

    public static boolean canContinueApproach(double distanceSqr, double seekRange, double reviveRange) {
        // A NaN, infinite or negative distance never allows the approach to continue.
        if (Double.isNaN(distanceSqr) || Double.isInfinite(distanceSqr) || distanceSqr < 0.0D) {
            return false;
        }
        final double sanitizedReviveRange = sanitizePositive(reviveRange, 3.5D);
        // The square root makes the squared fallback 2.5 times the squared revive range: 3.5 gives
        // about 5.53, and 30.625 = 2.5 × 12.25.
        final double fallback = sanitizedReviveRange * Math.sqrt(FALLBACK_CONTINUE_MULTIPLIER);
        final double range = sanitizePositive(seekRange, fallback);
        // The boundary is inclusive.
        return distanceSqr <= range * range;
    }

    private static double sanitizePositive(double value, double fallback) {
        return (Double.isNaN(value) || Double.isInfinite(value) || value <= 0.0D) ? fallback : value;
    }
}
