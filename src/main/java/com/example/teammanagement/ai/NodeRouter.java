package com.example.teammanagement.ai;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Local routing primitives.
 *
 * <ul>
 *   <li>{@link #isWalkable}: can the mob stand in the block cell containing a position (collidable floor below,
 *       free cells for the mob's height). The walkability primitive behind WalkabilityGraph, MacroAStar and
 *       JumpPointSearch.</li>
 *   <li>{@link #getWaypoint}: the next local routing point toward a destination, handed to NavLimiter. The
 *       destination itself when the way there is a walkable straight corridor (or the destination is close);
 *       otherwise a walkable point up to {@link #MAX_HOP} blocks away, on the straight line or on a heading turned
 *       up to 90 degrees, that can be walked to in a straight line: preferably one from which the destination is a
 *       straight walk too (a detour of at most {@link #MAX_DETOUR_FACTOR} times the distance), else the one that
 *       gets closest to the destination. Falls back to the destination, never null.</li>
 * </ul>
 * Corridors are walked one block at a time, stepping up at most {@link #MAX_STEP_UP} and dropping at most
 * {@link #MAX_DROP} blocks. Results of getWaypoint are cached per mob for a few ticks.
 */
public final class NodeRouter {
    /** Destinations this close are returned as they are. */
    private static final double DIRECT_RANGE = 3.0;
    /** Longest hop; kept inside vanilla follow ranges so PathNavigation can path it. */
    static final double MAX_HOP = 16.0;
    private static final double MIN_HOP = 4.0;
    /** A two-leg detour (mob to waypoint to destination) may be this much longer than the straight way. */
    private static final double MAX_DETOUR_FACTOR = 2.0;
    private static final int MAX_STEP_UP = 1;
    private static final int MAX_DROP = 3;
    /** Heading offsets tried, in order. */
    private static final double[] FAN_DEGREES = { 0.0, 30.0, -30.0, 60.0, -60.0, 90.0, -90.0 };
    private static final long CACHE_TICKS = 10L;

    private static final class Cached {
        final Vec3 dest;
        final BlockPos from;
        final long tick;
        final Vec3 result;

        Cached(Vec3 dest, BlockPos from, long tick, Vec3 result) {
            this.dest = dest; this.from = from; this.tick = tick; this.result = result;
        }
    }

    private static final Map<Mob, Cached> CACHE = new WeakHashMap<>();

    private NodeRouter() {}

    /** True when the mob can stand in the block cell containing {@code pos}. */
    public static boolean isWalkable(Mob mob, Vec3 pos) {
        if (mob == null || pos == null) return false;
        Level level = mob.m_9236_();
        if (level == null) return false;
        BlockPos feet = BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        return isStandable(level, feet, requiredHeight(mob));
    }

    /** Next routing point toward {@code dest}; {@code dest} itself when the way is direct. Never null. */
    public static Vec3 getWaypoint(Mob mob, Vec3 dest) {
        if (dest == null) return mob != null ? mob.m_20182_() : Vec3.f_82478_;
        if (mob == null) return dest;
        try {
            Level level = mob.m_9236_();
            if (level == null) return dest;
            Vec3 from = mob.m_20182_();
            double dx = dest.f_82479_ - from.f_82479_;
            double dz = dest.f_82481_ - from.f_82481_;
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (dist <= DIRECT_RANGE) return dest;

            long now = level.m_46467_();
            BlockPos fromCell = mob.m_20183_();
            synchronized (CACHE) {
                Cached c = CACHE.get(mob);
                if (c != null && now >= c.tick && now - c.tick < CACHE_TICKS
                        && c.from.equals(fromCell) && c.dest.m_82557_(dest) < 1.0) {
                    return c.result;
                }
            }

            Vec3 result = route(mob, level, from, dest, dist);
            synchronized (CACHE) {
                CACHE.put(mob, new Cached(dest, fromCell, now, result));
            }
            return result;
        } catch (Throwable ignored) {
            return dest;
        }
    }

    private static Vec3 route(Mob mob, Level level, Vec3 from, Vec3 dest, double dist) {
        int height = requiredHeight(mob);
        if (dist <= MAX_HOP) {
            // Direct when the walk up to one block short of the destination is clear (the destination cell itself
            // may be a slab, a mob's position mid-jump, ...).
            double k = (dist - 1.0) / dist;
            Vec3 nearDest = new Vec3(from.f_82479_ + (dest.f_82479_ - from.f_82479_) * k, dest.f_82480_,
                    from.f_82481_ + (dest.f_82481_ - from.f_82481_) * k);
            int endY = corridorEndY(level, height, from, nearDest);
            if (endY != Integer.MIN_VALUE && Math.abs(endY - dest.f_82480_) <= 1.5) return dest;
        }
        double hop = Math.min(dist, MAX_HOP);
        double baseAngle = Math.atan2(dest.f_82481_ - from.f_82481_, dest.f_82479_ - from.f_82479_);
        Vec3 best = null;
        boolean bestSeesDest = false;
        double bestRemaining = Double.MAX_VALUE;
        for (double deg : FAN_DEGREES) {
            double a = baseAngle + Math.toRadians(deg);
            for (double len = hop; len >= MIN_HOP; len *= 0.5) {
                Vec3 probe = new Vec3(from.f_82479_ + Math.cos(a) * len, from.f_82480_, from.f_82481_ + Math.sin(a) * len);
                int endY = corridorEndY(level, height, from, probe);
                if (endY == Integer.MIN_VALUE) continue;
                Vec3 cand = new Vec3(Math.floor(probe.f_82479_) + 0.5, endY, Math.floor(probe.f_82481_) + 0.5);
                double rx = dest.f_82479_ - cand.f_82479_;
                double rz = dest.f_82481_ - cand.f_82481_;
                double remaining = Math.sqrt(rx * rx + rz * rz);
                // A waypoint from which the destination is a clear walk may detour; any other must get closer.
                boolean seesDest = remaining <= MAX_HOP && len + remaining <= dist * MAX_DETOUR_FACTOR
                        && corridorEndY(level, height, cand, dest) != Integer.MIN_VALUE;
                if (!seesDest && remaining >= dist - 1.0) break;
                if ((seesDest && !bestSeesDest) || (seesDest == bestSeesDest && remaining < bestRemaining)) {
                    best = cand;
                    bestSeesDest = seesDest;
                    bestRemaining = remaining;
                }
                break; // longest clear hop on this heading
            }
            if (bestSeesDest || (deg == 0.0 && best != null && bestRemaining <= dist - hop * 0.75)) break;
        }
        return best != null ? best : dest;
    }

    /**
     * Walks the straight line from {@code from} to {@code to} one block at a time on standable cells; returns the
     * feet Y reached at {@code to}, or Integer.MIN_VALUE when the line is blocked.
     */
    private static int corridorEndY(Level level, int height, Vec3 from, Vec3 to) {
        double dx = to.f_82479_ - from.f_82479_;
        double dz = to.f_82481_ - from.f_82481_;
        int steps = (int) Math.ceil(Math.sqrt(dx * dx + dz * dz));
        int y = (int) Math.floor(from.f_82480_ + 1.0E-3);
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / steps;
            int bx = (int) Math.floor(from.f_82479_ + dx * t);
            int bz = (int) Math.floor(from.f_82481_ + dz * t);
            int found = Integer.MIN_VALUE;
            for (int dy = 0; dy <= MAX_STEP_UP && found == Integer.MIN_VALUE; dy++) {
                if (isStandable(level, new BlockPos(bx, y + dy, bz), height)) found = y + dy;
            }
            for (int dy = 1; dy <= MAX_DROP && found == Integer.MIN_VALUE; dy++) {
                if (isStandable(level, new BlockPos(bx, y - dy, bz), height)) found = y - dy;
            }
            if (found == Integer.MIN_VALUE) return Integer.MIN_VALUE;
            y = found;
        }
        return y;
    }

    private static boolean isStandable(Level level, BlockPos feet, int height) {
        int fy = feet.m_123342_();
        if (fy <= level.m_141937_() || fy + height > level.m_151558_()) return false;
        BlockPos floor = feet.m_7495_();
        if (level.m_8055_(floor).m_60812_(level, floor).m_83281_()) return false;
        for (int i = 0; i < height; i++) {
            BlockPos cell = feet.m_6630_(i);
            if (!level.m_8055_(cell).m_60812_(level, cell).m_83281_()) return false;
        }
        return true;
    }

    /** Free cells the mob needs above its feet (hitbox height, Pehkui-scaled like the gap and window detectors). */
    private static int requiredHeight(Mob mob) {
        double h = 1.8;
        try { h = mob.m_20206_() * PehkuiScale.getScale(mob); } catch (Throwable ignored) {}
        return Math.max(1, (int) Math.ceil(h - 1.0E-3));
    }
}
