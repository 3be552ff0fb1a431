/*
 * Narrows the living entities near a point to those hostile to a given team. It memoizes that list
 * for the current server tick, keyed by dimension, team, grid cell, rounded radius and the
 * passive-targeting setting. Each call reads the config, wipes the map when the tick changes, and
 * then does one of three things: returns a cached list, computes and stores a new one, or computes
 * without storing once the per-tick entry cap is reached. Candidates come from
 * TickEntityQueryCache.getLiving, so that cache is consulted on every miss. All state lives in
 * static fields shared by every caller.
 */
package com.example.teammanagement.perf;

import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.util.SuppressionDummyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Per-tick memoization for enemy candidate lists.
 *
 * <p>Intended for hot paths that repeatedly query "nearby enemies" from the same spot
 * within the same server tick. The number of cached cells per tick is bounded; once the
 * bound is reached, caching is disabled for the rest of that tick.
 */
public final class TeamEnemyQueryCache {
    private TeamEnemyQueryCache() {}

    /**
     * Equality covers every field, so two centers in the same cell with the same team, rounded
     * radius and passive setting share one entry.
     */
    private static final class Key {
        private final ResourceKey<Level> dim;
        private final int teamId;
        private final int cx;
        private final int cy;
        private final int cz;
        private final int cell;
        private final int r;
        private final boolean preventPassive;

        private Key(ResourceKey<Level> dim, int teamId, int cx, int cy, int cz, int cell, int r, boolean preventPassive) {
            this.dim = dim;
            this.teamId = teamId;
            this.cx = cx;
            this.cy = cy;
            this.cz = cz;
            this.cell = cell;
            this.r = r;
            this.preventPassive = preventPassive;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Key k)) return false;
            return teamId == k.teamId
                    && cx == k.cx
                    && cy == k.cy
                    && cz == k.cz
                    && cell == k.cell
                    && r == k.r
                    && preventPassive == k.preventPassive
                    && dim.equals(k.dim);
        }

        @Override
        public int hashCode() {
            int h = dim.hashCode();
            h = 31 * h + teamId;
            h = 31 * h + cx;
            h = 31 * h + cy;
            h = 31 * h + cz;
            h = 31 * h + cell;
            h = 31 * h + r;
            h = 31 * h + (preventPassive ? 1 : 0);
            return h;
        }
    }

    /**
     * The sentinel value ensures that the first positive tick triggers a reset.
     */
    private static long lastTick = Long.MIN_VALUE;
    private static final HashMap<Key, List<LivingEntity>> enemiesByCell = new HashMap<>();
    /**
     * Once this is set, every remaining call in the tick bypasses the map, even for keys stored
     * earlier.
     */
    private static boolean cacheDisabledThisTick = false;

    public static void clear() {
        lastTick = Long.MIN_VALUE;
        enemiesByCell.clear();
        cacheDisabledThisTick = false;
    }

    /**
     * Calling it again with the same tick does nothing, so the map persists across calls within
     * that tick.
     */
    private static void beginTick(long tick) {
        if (tick != lastTick) {
            lastTick = tick;
            enemiesByCell.clear();
            cacheDisabledThisTick = false;
        }
    }

    /**
     * Returns enemies (living entities only) of the given team for the grid cell around {@code center},
     * cached for the current tick.
     */
    public static List<LivingEntity> getEnemies(ServerLevel level, int teamId, Vec3 center, double radius, int cellSize, int maxEntries) {
        // A teamId of zero or below gets no enemies; the result is an immutable empty list.
        if (level == null || teamId <= 0 || center == null) return List.of();
        boolean enabled = false;
        // Both flags must be on, and a config read failure counts as off.
        try { enabled = TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfTickEnemyCacheEnabled.get(); }
        catch (Throwable ignored) { enabled = false; }
        // When disabled, the method returns no enemies at all rather than computing them uncached.
        if (!enabled) return List.of();

        // A positive config value replaces the argument. Otherwise a negative argument is clamped
        // to 0, and 0 means no cap. For example, maxEntries -5 with config 0 gives 0, which means
        // unbounded.
        int effectiveMaxEntries = Math.max(0, maxEntries);
        try {
            int cfgMax = TeamConfig.COMMON.perfTickEnemyCacheMaxEntries.get();
            if (cfgMax > 0) effectiveMaxEntries = cfgMax;
        } catch (Throwable ignored) {
        }

        // Part of the key, so changing the setting never reuses lists filtered under the old
        // value.
        boolean preventPassive = false;
        try { preventPassive = TeamConfig.COMMON.preventPassiveTargeting.get(); }
        catch (Throwable ignored) { preventPassive = false; }

        long tick = 0L;
        try {
            // The tick stays 0 when no server is reachable or the read fails.
            if (level.m_7654_() != null) tick = level.m_7654_().m_129921_();
        } catch (Throwable ignored) {
            tick = 0L;
        }
        // A tick of 0 skips the reset, leaving the previous tick's map and overflow flag in place.
        if (tick > 0L) {
            beginTick(tick);
        }

        if (cacheDisabledThisTick) {
            // Overflow: compute directly (no caching).
            try {
                // The candidate list may itself be served from TickEntityQueryCache's own per-tick
                // map.
                List<LivingEntity> living = TickEntityQueryCache.getLiving(level, center, radius, Math.max(1, cellSize), effectiveMaxEntries);
                if (living.isEmpty()) return List.of();
                List<LivingEntity> enemies = new ArrayList<>();
                for (LivingEntity e : living) {
                    // Skips null entities, those failing m_6084_, armor stands and suppression
                    // dummies.
                    if (e == null || !e.m_6084_() || e instanceof ArmorStand || SuppressionDummyUtil.isSuppressionDummy(e)) continue;
                    int et = 0;
                    // An entity whose team lookup fails is treated as teamless (0).
                    try { et = TeamManager.getTeamId(e.m_20148_()); } catch (Throwable ignored) { et = 0; }
                    // Skips the caller's own team and the value -(teamId + 1); for teamId 3 these
                    // are 3 and -4.
                    if (et == teamId || et == -(teamId + 1)) continue;
                    if (et != 0) {
                        // Other teams count as enemies unless they are allied and not marked
                        // secret-hostile.
                        if (AllianceManager.isAllied(teamId, et) && !AllianceManager.isSecretHostile(teamId, et)) continue;
                    } else {
                        // Teamless entities are enemies only while passive targeting is allowed.
                        if (preventPassive) continue;
                    }
                    enemies.add(e);
                }
                // This list is built fresh for each call and never stored.
                return enemies;
            } catch (Throwable t) {
                return List.of();
            }
        }

        int cell = Math.max(1, cellSize);
        // The radius is rounded up after a floor of 1, so 0.3 becomes 1 and 4.2 becomes 5.
        int r = (int) Math.ceil(Math.max(1.0, radius));
        // floor keeps negative coordinates in the right cell: -0.5 / 16 gives -1, not 0.
        int cx = (int) Math.floor(center.f_82479_ / cell);
        int cy = (int) Math.floor(center.f_82480_ / cell);
        int cz = (int) Math.floor(center.f_82481_ / cell);
        Key key = new Key(level.m_46472_(), teamId, cx, cy, cz, cell, r, preventPassive);

        List<LivingEntity> cached = enemiesByCell.get(key);
        // Every caller with this key gets the same ArrayList instance for the rest of the tick, so
        // a change made by one caller is seen by the others.
        if (cached != null) return cached;

        // The cap is checked only on a miss, and it counts stored keys, not entities.
        if (effectiveMaxEntries > 0 && enemiesByCell.size() >= effectiveMaxEntries) {
            // The new result is not stored, and later calls in this tick take the direct path at
            // the top.
            cacheDisabledThisTick = true;
            // Overflow: compute directly (no caching).
            try {
                List<LivingEntity> living = TickEntityQueryCache.getLiving(level, center, radius, cell, effectiveMaxEntries);
                if (living.isEmpty()) return List.of();
                List<LivingEntity> enemies = new ArrayList<>();
                for (LivingEntity e : living) {
                    if (e == null || !e.m_6084_() || e instanceof ArmorStand || SuppressionDummyUtil.isSuppressionDummy(e)) continue;
                    int et = 0;
                    try { et = TeamManager.getTeamId(e.m_20148_()); } catch (Throwable ignored) { et = 0; }
                    if (et == teamId || et == -(teamId + 1)) continue;
                    if (et != 0) {
                        if (AllianceManager.isAllied(teamId, et) && !AllianceManager.isSecretHostile(teamId, et)) continue;
                    } else {
                        if (preventPassive) continue;
                    }
                    enemies.add(e);
                }
                return enemies;
            } catch (Throwable t) {
                return List.of();
            }
        }

        List<LivingEntity> living;
        try {
            // On a miss, this fetches the cell's living candidates before filtering them.
            living = TickEntityQueryCache.getLiving(level, center, radius, cell, effectiveMaxEntries);
        } catch (Throwable t) {
            // A failed query yields an empty list, which is still filtered and cached as an empty
            // result for the tick.
            living = new ArrayList<>();
        }

        List<LivingEntity> enemies = new ArrayList<>();
        for (LivingEntity e : living) {
            if (e == null || !e.m_6084_() || e instanceof ArmorStand || SuppressionDummyUtil.isSuppressionDummy(e)) continue;
            int et = 0;
            try { et = TeamManager.getTeamId(e.m_20148_()); } catch (Throwable ignored) { et = 0; }
            if (et == teamId || et == -(teamId + 1)) continue;
            if (et != 0) {
                if (AllianceManager.isAllied(teamId, et) && !AllianceManager.isSecretHostile(teamId, et)) continue;
            } else {
                if (preventPassive) continue;
            }
            enemies.add(e);
        }
        // The filtered list is stored under this key so later calls in the same tick skip both the
        // query and the filter.
        enemiesByCell.put(key, enemies);
        return enemies;
    }
}
