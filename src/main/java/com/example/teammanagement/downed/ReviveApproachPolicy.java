/*
 * Two geometry rules for revives: whether a reviver may start, and where beside the target it
 * should stand.
 */
package com.example.teammanagement.downed;

public final class ReviveApproachPolicy {

    public record ApproachPoint(double x, double z) {
    }

    private ReviveApproachPolicy() {
    }

    /**
     * Out of range always fails, and line of sight always succeeds within range. Without sight,
     * only a player target within close-contact range qualifies; for example, distanceSqr 2.0 with
     * the 1.5 default is under 2.25, so it passes.
     */
    public static boolean canStartRevive(boolean withinRange, boolean hasReviveLineOfSight,
                                         boolean playerReviveTarget, double distanceSqr, double closeContactRange) {
        if (!withinRange) {
            return false;
        }
        if (hasReviveLineOfSight) {
            return true;
        }
        if (!playerReviveTarget) {
            return false;
        }
        double close = sanitizePositive(closeContactRange, 1.5D);
        return distanceSqr <= close * close;
    }

    /**
     * Returns the point offset from the target toward the reviver. For example, reviver (3, 4),
     * target (0, 0) and offset 1.25 give unit vector (0.6, 0.8) and point (0.75, 1.0). Coincident
     * positions use the +x direction.
     */
    public static ApproachPoint approachPoint(double reviverX, double reviverZ, double targetX, double targetZ,
                                              double desiredOffset) {
        double offset = sanitizePositive(desiredOffset, 1.25D);
        double dx = reviverX - targetX;
        double dz = reviverZ - targetZ;
        double len = Math.sqrt(dx * dx + dz * dz);

        if (!(len > 1.0E-6D) || Double.isNaN(len) || Double.isInfinite(len)) {
            dx = 1.0D;
            dz = 0.0D;
            len = 1.0D;
        }

        double nx = dx / len;
        double nz = dz / len;
        return new ApproachPoint(targetX + nx * offset, targetZ + nz * offset);
    }

    private static double sanitizePositive(double value, double fallback) {
        if (value <= 0.0D || Double.isNaN(value) || Double.isInfinite(value)) {
            return fallback;
        }
        return value;
    }
}
