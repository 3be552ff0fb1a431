package com.example.teammanagement.ai;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;

/**
 * Throttled, de-duplicated PathNavigation.moveTo for team AI.
 *
 * <ul>
 *   <li>The goal is first moved inside the world border (minus a small margin), so a mob is never sent across it.</li>
 *   <li>The same goal (same point within a tolerance that grows with distance, same speed) is not re-pathed
 *       within {@link #REPATH_INTERVAL_TICKS}.</li>
 *   <li>Any new goal is issued at most once per {@link #MIN_REQUEST_INTERVAL_TICKS}.</li>
 * </ul>
 * Returns whether a move was issued, or, when the request was skipped, whether the previous move is still under way.
 */
public final class NavLimiter {
    /** Ticks before the same goal is re-pathed. */
    static final long REPATH_INTERVAL_TICKS = 20L;
    /** Minimum ticks between two moveTo calls of one mob, whatever the goal. */
    static final long MIN_REQUEST_INTERVAL_TICKS = 3L;
    /** Distance kept from the world border. */
    static final double BORDER_MARGIN = 1.0;
    /** Goals closer than this (or than a fraction of the distance to them) count as the same goal. */
    private static final double SAME_GOAL_MIN_DIST = 1.0;
    private static final double SAME_GOAL_DIST_FRACTION = 0.15;
    private static final double SAME_SPEED_EPS = 0.05;

    private static final class Request {
        final double x, y, z, speed;
        final long tick;

        Request(double x, double y, double z, double speed, long tick) {
            this.x = x; this.y = y; this.z = z; this.speed = speed; this.tick = tick;
        }
    }

    /**
     * Weak keys drop a mob's entry once the mob is no longer referenced. WeakHashMap is not
     * thread-safe, so every access holds its lock.
     */
    private static final Map<Mob, Request> LAST = new WeakHashMap<>();

    private NavLimiter() {}

    public static boolean maybeMoveTo(Mob mob, double x, double y, double z, double speed) {
        if (mob == null) return false;
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z) || !Double.isFinite(speed)) return false;
        Level level = mob.m_9236_();
        if (level == null || level.m_5776_()) return false;
        PathNavigation nav = mob.m_21573_();
        if (nav == null) return false;
        PFStats.countNavRequest();

        // Keep the goal inside the world border.
        WorldBorder border = null;
        try { border = level.m_6857_(); } catch (Throwable ignored) {}
        if (border != null) {
            try {
                double minX = border.m_61955_() + BORDER_MARGIN;
                double maxX = border.m_61957_() - BORDER_MARGIN;
                double minZ = border.m_61956_() + BORDER_MARGIN;
                double maxZ = border.m_61958_() - BORDER_MARGIN;
                // A border narrower than twice the margin collapses to its centre line, so the
                // clamp range is never inverted.
                if (minX > maxX) { double mid = (minX + maxX) * 0.5; minX = mid; maxX = mid; }
                if (minZ > maxZ) { double mid = (minZ + maxZ) * 0.5; minZ = mid; maxZ = mid; }
                double cx = Math.max(minX, Math.min(maxX, x));
                double cz = Math.max(minZ, Math.min(maxZ, z));
                // From here on, the clamped goal is what gets compared, stored and sent.
                if (cx != x || cz != z) {
                    PFStats.countNavClamped();
                    x = cx;
                    z = cz;
                }
            } catch (Throwable ignored) {}
        }

        long now = level.m_46467_();
        synchronized (LAST) {
            Request last = LAST.get(mob);
            // A stamp later than now (world time set back) is ignored and overwritten.
            if (last != null && now >= last.tick) {
                long age = now - last.tick;
                // For example, at age 2 any request is skipped. At age 10 only the same goal is
                // skipped. From age 20 on, every request is issued.
                if (age < MIN_REQUEST_INTERVAL_TICKS
                        || (age < REPATH_INTERVAL_TICKS && isSameGoal(mob, last, x, y, z, speed))) {
                    PFStats.countNavSkipped();
                    return !nav.m_26571_();
                }
            }
            // Stamped before moveTo is called, so a failed request also counts toward the
            // throttle.
            LAST.put(mob, new Request(x, y, z, speed, now));
        }

        boolean ok = nav.m_26519_(x, y, z, speed);
        PFStats.countNavIssued(ok);
        return ok;
    }

    private static boolean isSameGoal(Mob mob, Request last, double x, double y, double z, double speed) {
        if (Math.abs(last.speed - speed) > SAME_SPEED_EPS) return false;
        double mx = x - mob.m_20185_(), my = y - mob.m_20186_(), mz = z - mob.m_20189_();
        // The tolerance is 15% of the distance to the goal, but at least 1 block. A goal 20 blocks
        // away gives 3 blocks; one 4 blocks away gives 1.
        double tol = Math.max(SAME_GOAL_MIN_DIST, Math.sqrt(mx * mx + my * my + mz * mz) * SAME_GOAL_DIST_FRACTION);
        double dx = x - last.x, dy = y - last.y, dz = z - last.z;
        return dx * dx + dy * dy + dz * dz <= tol * tol;
    }
}
