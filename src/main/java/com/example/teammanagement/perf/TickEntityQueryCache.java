/*
 * Memoizes, for each server tick, the live LivingEntity list found in a box around a grid cell,
 * keyed by dimension, cell coordinates, cell size and rounded radius. getLiving detects a new tick
 * from the server tick counter and wipes the map. It then returns a cached list, or runs and
 * stores a query covering the whole cell. Once the per-tick entry cap is reached, it instead
 * queries a box around the exact center without storing. State lives in static fields shared by
 * all callers, including TeamEnemyQueryCache.
 */
package com.example.teammanagement.perf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Tick-scoped cache for expensive entity AABB queries.
 *
 * Important: the cache is bounded per tick. When we exceed maxEntries for a tick,
 * we stop caching for that tick and always fall back to direct queries to avoid unbounded growth.
 */
public final class TickEntityQueryCache {
    private TickEntityQueryCache() {}

    /**
     * Unlike the enemy cache key, this one has no team, so all teams share one entity list per
     * cell.
     */
    private static final class Key {
        private final ResourceKey<Level> dim;
        private final int cx;
        private final int cy;
        private final int cz;
        private final int cell;
        private final int r;

        private Key(ResourceKey<Level> dim, int cx, int cy, int cz, int cell, int r) {
            this.dim = dim;
            this.cx = cx;
            this.cy = cy;
            this.cz = cz;
            this.cell = cell;
            this.r = r;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Key k)) return false;
            return cx == k.cx && cy == k.cy && cz == k.cz && cell == k.cell && r == k.r && dim.equals(k.dim);
        }

        @Override
        public int hashCode() {
            int h = dim.hashCode();
            h = 31 * h + cx;
            h = 31 * h + cy;
            h = 31 * h + cz;
            h = 31 * h + cell;
            h = 31 * h + r;
            return h;
        }
    }
    private static long lastTick = Long.MIN_VALUE;
    private static final HashMap<Key, List<LivingEntity>> livingByCell = new HashMap<>();

    /**
     * Once this is set, every later call in the tick queries directly, even for keys already
     * stored.
     */
    private static boolean cacheDisabledThisTick = false;

    public static void clear() {
        lastTick = Long.MIN_VALUE;
        livingByCell.clear();
        cacheDisabledThisTick = false;
    }

    /**
     * This is public, so callers can start a tick explicitly; repeating the same tick value leaves
     * the map untouched.
     */
    public static void beginTick(long tick) {
        if (tick != lastTick) {
            lastTick = tick;
            livingByCell.clear();
            cacheDisabledThisTick = false;
        }
    }

    public static List<LivingEntity> getLiving(ServerLevel level, Vec3 center, double radius, int cellSize, int maxEntries) {
        if (level == null || center == null) return List.of();
        long tick = 0L;
        try {
            if (level.m_7654_() != null) tick = level.m_7654_().m_129921_();
        } catch (Throwable ignored) {
            tick = 0L;
        }
        // A tick of 0, from a missing server or a failed read, skips the reset, so the previous
        // tick's map and flag remain.
        if (tick > 0L) {
            beginTick(tick);
        }

        if (cacheDisabledThisTick) {
            // Uses max(1, radius) without rounding, so a radius of 0.5 gives a box reaching 1
            // block on each side of the center.
            double r = Math.max(1.0, radius);
            AABB box = new AABB(center.f_82479_ - r, center.f_82480_ - r, center.f_82481_ - r, center.f_82479_ + r, center.f_82480_ + r, center.f_82481_ + r);
            try {
                // Keeps only non-null entities that pass m_6084_ at query time.
                return level.m_6443_(LivingEntity.class, box, e -> e != null && e.m_6084_());
            } catch (Throwable t) {
                return new ArrayList<>();
            }
        }

        int cell = Math.max(1, cellSize);
        // Rounded up so the cell query covers the caller's whole radius: 2.1 becomes 3.
        int r = (int) Math.ceil(Math.max(1.0, radius));
        int cx = (int) Math.floor(center.f_82479_ / cell);
        int cy = (int) Math.floor(center.f_82480_ / cell);
        int cz = (int) Math.floor(center.f_82481_ / cell);
        Key key = new Key(level.m_46472_(), cx, cy, cz, cell, r);

        List<LivingEntity> cached = livingByCell.get(key);
        // The same list instance is handed to every caller with this key, and it is not rechecked
        // later in the tick.
        if (cached != null) return cached;

        // A maxEntries of zero or below means no cap.
        if (maxEntries > 0 && livingByCell.size() >= maxEntries) {
            cacheDisabledThisTick = true;
            double rr = Math.max(1.0, radius);
            AABB box = new AABB(center.f_82479_ - rr, center.f_82480_ - rr, center.f_82481_ - rr, center.f_82479_ + rr, center.f_82480_ + rr, center.f_82481_ + rr);
            try {
                return level.m_6443_(LivingEntity.class, box, e -> e != null && e.m_6084_());
            } catch (Throwable t) {
                return new ArrayList<>();
            }
        }

        // Query the whole cell grown by the radius so any center inside the cell is covered.
        double baseX = (double) cx * cell;
        // For example, with cx 2, cell 16 and r 5, the box spans 27 to 53 on that axis, which is
        // wider than any single caller's radius box, so results can lie beyond a caller's radius.
        double baseY = (double) cy * cell;
        double baseZ = (double) cz * cell;
        AABB query = new AABB(baseX - r, baseY - r, baseZ - r, baseX + cell + r, baseY + cell + r, baseZ + cell + r);

        List<LivingEntity> result;
        try {
            result = level.m_6443_(LivingEntity.class, query, e -> e != null && e.m_6084_());
        } catch (Throwable t) {
            // The empty list is cached too, so a failed query stays empty for the rest of the
            // tick.
            result = new ArrayList<>();
        }
        livingByCell.put(key, result);
        return result;
    }
}
