/*
 * Pure math for capping a downed mob's crawl. A configured navigation speed is sanitized and
 * scaled into a horizontal velocity cap, which then shortens horizontal velocity while keeping its
 * direction and the vertical component.
 */
package com.example.teammanagement.downed;

public final class DownedMovementPolicy {

    public static final double DEFAULT_CRAWL_NAV_SPEED = 0.35D;
    public static final double MIN_CRAWL_NAV_SPEED = 0.05D;
    public static final double MAX_CRAWL_NAV_SPEED = DEFAULT_CRAWL_NAV_SPEED;
    public static final double MIN_HORIZONTAL_VELOCITY_CAP = 0.03D;
    public static final double MAX_HORIZONTAL_VELOCITY_CAP = 0.08D;

    private static final double HORIZONTAL_CAP_SCALE = 0.18D;

    public record Velocity(double x, double y, double z) {
    }

    private DownedMovementPolicy() {
    }

    /**
     * Non-positive, NaN or infinite input gives 0.35; anything else is clamped to [0.05, 0.35], so
     * 1.0 gives 0.35 and 0.01 gives 0.05.
     */
    public static double sanitizeCrawlNavSpeed(double configuredSpeed) {
        if (configuredSpeed <= 0.0D || Double.isNaN(configuredSpeed) || Double.isInfinite(configuredSpeed)) {
            return DEFAULT_CRAWL_NAV_SPEED;
        }
        return clamp(configuredSpeed, MIN_CRAWL_NAV_SPEED, MAX_CRAWL_NAV_SPEED);
    }

    /**
     * Example: 0.05 * 0.18 = 0.009, raised to the 0.03 minimum.
     */
    public static double horizontalVelocityCap(double crawlNavSpeed) {
        double speed = sanitizeCrawlNavSpeed(crawlNavSpeed);
        return clamp(speed * HORIZONTAL_CAP_SCALE, MIN_HORIZONTAL_VELOCITY_CAP, MAX_HORIZONTAL_VELOCITY_CAP);
    }

    public static Velocity clampHorizontalVelocity(double x, double y, double z, double crawlNavSpeed) {
        double cap = horizontalVelocityCap(crawlNavSpeed);
        double horizontalSqr = x * x + z * z;
        // Within the cap, or with a non-finite magnitude, x and z are kept but any NaN or infinite
        // part becomes 0; y is passed through unchecked.
        if (horizontalSqr <= cap * cap || Double.isNaN(horizontalSqr) || Double.isInfinite(horizontalSqr)) {
            return new Velocity(sanitizeComponent(x), y, sanitizeComponent(z));
        }

        double horizontal = Math.sqrt(horizontalSqr);
        if (!(horizontal > 1.0E-9D)) {
            return new Velocity(0.0D, y, 0.0D);
        }

        // Scaling both parts by cap / horizontal keeps the direction and sets the horizontal
        // magnitude exactly to the cap.
        double scale = cap / horizontal;
        return new Velocity(x * scale, y, z * scale);
    }

    private static double sanitizeComponent(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return 0.0D;
        }
        return value;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
