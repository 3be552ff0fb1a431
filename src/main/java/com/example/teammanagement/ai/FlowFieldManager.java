package com.example.teammanagement.ai;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Shared per-team flow fields toward a destination.
 *
 * <p>A field is a breadth-first distance map (in walking steps) from the destination cell over the standable cells
 * ({@link NodeRouter#isWalkable}) of a box {@link #RADIUS} blocks around it: four horizontal neighbours, stepping
 * up one block or dropping up to {@link #MAX_DROP}. Team members heading for (nearly) the same destination share
 * one field; a field lives {@link #FIELD_TTL_TICKS} ticks, at most {@link #MAX_FIELDS_PER_TEAM} per team, and each
 * build takes one PathTaskScheduler attempt.
 *
 * <p>{@link #getNextStep} returns a unit direction from the mob toward the cell a few steps down the field, or null
 * when there is no field for the mob (no team, destination out of range or unreachable, mob outside the field,
 * already there, budget used up): callers then fall back to NodeRouter + NavLimiter.
 */
public final class FlowFieldManager {
    /** Horizontal half-size of a field. */
    static final int RADIUS = 24;
    /** Vertical half-size of a field. */
    private static final int HALF_HEIGHT = 6;
    private static final int MAX_DROP = 3;
    static final long FIELD_TTL_TICKS = 60L;
    private static final int MAX_FIELDS_PER_TEAM = 4;
    /** A field is reused for destinations within this distance of its own. */
    private static final double REUSE_DIST_SQ = 3.0 * 3.0;
    /** Cells followed down the field before aiming. */
    private static final int LOOKAHEAD = 2;
    private static final double ARRIVED_DIST_SQ = 1.5 * 1.5;

    /**
     * W = 49 and H = 13, so each field holds 49 × 49 × 13 = 31213 cells.
     */
    private static final int W = RADIUS * 2 + 1;
    private static final int H = HALF_HEIGHT * 2 + 1;
    private static final int[][] DIRS = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };

    private static final class Field {
        final ResourceKey<Level> dimension;
        final Vec3 dest;
        final long builtAt;
        final int ox, oy, oz;
        /** Steps to the destination per cell; -1 = not reachable / not standable. Null if the goal is unreachable. */
        final int[] dist;

        Field(ResourceKey<Level> dimension, Vec3 dest, long builtAt, BlockPos goal, int[] dist) {
            this.dimension = dimension;
            this.dest = dest;
            this.builtAt = builtAt;
            this.ox = goal.m_123341_() - RADIUS;
            this.oy = goal.m_123342_() - HALF_HEIGHT;
            this.oz = goal.m_123343_() - RADIUS;
            this.dist = dist;
        }

        int index(int x, int y, int z) {
            int ix = x - ox, iy = y - oy, iz = z - oz;
            if (ix < 0 || ix >= W || iy < 0 || iy >= H || iz < 0 || iz >= W) return -1;
            // y varies fastest, then z, then x. build() decodes indexes in the same order.
            return (ix * W + iz) * H + iy;
        }

        int distAt(int x, int y, int z) {
            int i = index(x, y, z);
            return (i < 0 || dist == null) ? -1 : dist[i];
        }
    }

    private static final Map<Integer, List<Field>> FIELDS = new ConcurrentHashMap<>();

    private FlowFieldManager() {}

    /** Unit direction toward the next cells of the team's flow field to {@code dest}, or null without a field. */
    public static Vec3 getNextStep(Mob mob, int teamId, Vec3 dest) {
        if (mob == null || dest == null || teamId <= 0) return null;
        try {
            Level level = mob.m_9236_();
            if (level == null || level.m_5776_()) return null;
            Vec3 pos = mob.m_20182_();
            if (pos.m_82557_(dest) <= ARRIVED_DIST_SQ) return null;
            // Keeps the mob's cell inside the box built around the destination cell. Outside that
            // box there is no field to read.
            if (Math.abs(pos.f_82479_ - dest.f_82479_) >= RADIUS || Math.abs(pos.f_82481_ - dest.f_82481_) >= RADIUS
                    || Math.abs(pos.f_82480_ - dest.f_82480_) >= HALF_HEIGHT) {
                return null;
            }
            Field field = fieldFor(mob, level, teamId, dest);
            if (field == null || field.dist == null) return null;

            // Start cell: the feet cell, or the one above/below (slabs, jumps).
            BlockPos feet = mob.m_20183_();
            int cx = feet.m_123341_(), cy = feet.m_123342_(), cz = feet.m_123343_();
            int cur = field.distAt(cx, cy, cz);
            // If the feet cell is not in the field, the cell below is tried first, then the one
            // above. cy is moved only when a cell is found.
            if (cur < 0) { cur = field.distAt(cx, cy - 1, cz); if (cur >= 0) cy -= 1; }
            if (cur < 0) { cur = field.distAt(cx, cy + 1, cz); if (cur >= 0) cy += 1; }
            if (cur < 0) return null;

            int sx = cx, sy = cy, sz = cz;
            // Follows strictly smaller distances only. The walk stops at the destination (0) or
            // when no neighbour is closer.
            for (int step = 0; step < LOOKAHEAD && cur > 0; step++) {
                int bestD = cur, bx = cx, by = cy, bz = cz;
                for (int[] d : DIRS) {
                    // Step up 1 to a drop of MAX_DROP. These are the same moves that build()
                    // counted in reverse.
                    for (int dy = 1; dy >= -MAX_DROP; dy--) {
                        int nd = field.distAt(cx + d[0], cy + dy, cz + d[1]);
                        if (nd >= 0 && nd < bestD) {
                            bestD = nd; bx = cx + d[0]; by = cy + dy; bz = cz + d[1];
                        }
                    }
                }
                if (bestD >= cur) break;
                cur = bestD; cx = bx; cy = by; cz = bz;
            }
            // If no step is closer, there is no direction to give, so the caller falls back.
            if (cx == sx && cy == sy && cz == sz) return null;

            // On the destination cell, aim at the exact destination. Otherwise aim at the centre
            // of the chosen cell at its floor height.
            Vec3 aim = (cur == 0) ? dest : new Vec3(cx + 0.5, cy, cz + 0.5);
            Vec3 dir = aim.m_82546_(pos);
            if (dir.m_82556_() < 1.0E-6) return null;
            return dir.m_82541_();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Field fieldFor(Mob mob, Level level, int teamId, Vec3 dest) {
        long now = level.m_46467_();
        ResourceKey<Level> dim = level.m_46472_();
        // The map is concurrent, but each team's list is a plain ArrayList. Every access to a list
        // holds that list's lock.
        List<Field> fields = FIELDS.computeIfAbsent(teamId, k -> new ArrayList<>());
        synchronized (fields) {
            for (Field f : fields) {
                // A field stamped later than now (world time set back) is not reused.
                if (f.dimension.equals(dim) && now >= f.builtAt && now - f.builtAt <= FIELD_TTL_TICKS
                        && f.dest.m_82557_(dest) <= REUSE_DIST_SQ) {
                    return f;
                }
            }
        }
        // Each build takes one scheduler attempt. If none is left, the caller gets no field this
        // tick.
        if (!PathTaskScheduler.tryConsumePathAttempt(level)) return null;
        Field built = build(mob, level, dim, dest, now);
        PFStats.countFlowField();
        synchronized (fields) {
            fields.removeIf(f -> now < f.builtAt || now - f.builtAt > FIELD_TTL_TICKS);
            while (fields.size() >= MAX_FIELDS_PER_TEAM) fields.remove(0);
            fields.add(built);
        }
        // Other teams' lists are pruned only after 4 × TTL (240 ticks). This team's list was
        // already pruned at the TTL above.
        evictExpired(now);
        return built;
    }

    private static Field build(Mob mob, Level level, ResourceKey<Level> dim, Vec3 dest, long now) {
        BlockPos goal = BlockPos.m_274561_(dest.f_82479_, dest.f_82480_, dest.f_82481_);
        // Snap the goal onto a standable cell close by.
        BlockPos start = null;
        for (int dy : new int[] { 0, 1, -1, 2, -2 }) {
            BlockPos p = goal.m_6630_(dy);
            if (NodeRouter.isWalkable(mob, Vec3.m_82539_(p))) { start = p; break; }
        }
        // An unreachable goal is still cached, with no distances, so callers within the TTL do not
        // spend another build on it.
        if (start == null) return new Field(dim, dest, now, goal, null);

        // Every cell enters the queue at most once, so a queue the size of the box cannot
        // overflow.
        Field f = new Field(dim, dest, now, goal, new int[W * W * H]);
        Arrays.fill(f.dist, -1);
        int[] queue = new int[W * W * H];
        int head = 0, tail = 0;
        // start is within 2 blocks of the goal vertically (HALF_HEIGHT 6), so its index is always
        // inside the box.
        int si = f.index(start.m_123341_(), start.m_123342_(), start.m_123343_());
        f.dist[si] = 0;
        queue[tail++] = si;
        while (head < tail) {
            int ci = queue[head++];
            int iy = ci % H, iz = (ci / H) % W, ix = ci / (H * W);
            int x = ix + f.ox, y = iy + f.oy, z = iz + f.oz;
            int nd = f.dist[ci] + 1;
            for (int[] d : DIRS) {
                // Cells from which a mob walks into (x, y, z): one lower (step up), level, or up to MAX_DROP higher.
                for (int dy = -1; dy <= MAX_DROP; dy++) {
                    int ni = f.index(x + d[0], y + dy, z + d[1]);
                    // Cells already reached, or already found not standable (-2), are never
                    // checked again.
                    if (ni < 0 || f.dist[ni] != -1) continue;
                    if (NodeRouter.isWalkable(mob, new Vec3(x + d[0] + 0.5, y + dy, z + d[1] + 0.5))) {
                        f.dist[ni] = nd;
                        queue[tail++] = ni;
                    } else {
                        f.dist[ni] = -2; // checked, not standable
                    }
                }
            }
        }
        // -2 is only a build-time marker. Readers see -1 for every unusable cell.
        for (int i = 0; i < f.dist.length; i++) if (f.dist[i] < 0) f.dist[i] = -1;
        return f;
    }

    private static void evictExpired(long now) {
        Iterator<Map.Entry<Integer, List<Field>>> it = FIELDS.entrySet().iterator();
        while (it.hasNext()) {
            List<Field> list = it.next().getValue();
            synchronized (list) {
                list.removeIf(f -> now < f.builtAt || now - f.builtAt > FIELD_TTL_TICKS * 4);
                if (list.isEmpty()) it.remove();
            }
        }
    }
}
