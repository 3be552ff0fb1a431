/*
 * Records weighted, time-limited malice points per dimension and sums their distance-scaled
 * penalties at a queried position. Each point is bucketed under the SectionPos key computed from
 * its coordinates. markEnemy and add insert points, and penaltyAt scans the 3x3x3 block of section
 * keys around the query, deleting expired points as it goes. Re-marking an enemy expires its
 * previous mark in place, so each enemy contributes at most one live mark.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.config.TeamConfig;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Travel-cost malice heatmap.
 *
 * <p>Marks recently-enemy-occupied regions with extra traversal cost,
 * queried through {@link #penaltyAt(Level, Vec3)}.
 */
public final class MaliceHeatmap {

    private MaliceHeatmap() {}

    /**
     * Mutable so that markEnemy can expire an old mark in place; the entry stays in its section
     * list until penaltyAt sweeps it.
     */
    private static final class Entry {
        double x, y, z;
        double weight;
        double radius;
        long expiresAt;
    }

    /**
     * Keyed by dimension, then by section key, then holds a list of entries in insertion order.
     */
    private static final Map<ResourceKey<Level>, Long2ObjectMap<List<Entry>>> DATA =
            new HashMap<>();

    /**
     * Latest entry per enemy. The weak key drops this mapping with the enemy, but the entry itself
     * stays in DATA until a scan removes it.
     */
    private static final Map<LivingEntity, Entry> ENEMY_MARKS = new WeakHashMap<>();

    /**
     * Mark an enemy position as malice.
     * No-op if disabled in config.
     */
    public static void markEnemy(Level level, LivingEntity enemy) {
        if (level == null || enemy == null) return;
        if (!TeamConfig.COMMON.enableMalice.get()) return;
        // Enemies for which m_6084_() returns false are not marked.
        if (!enemy.m_6084_()) return;

        double w = TeamConfig.COMMON.maliceEnemyWeight.get();
        double r = TeamConfig.COMMON.maliceEnemyRadius.get();
        // A mark made at tick 500 counts through tick 540 and is swept from tick 541 onward.
        long ttl = 40L; // 2 seconds, caller can re-mark
        Entry prev = ENEMY_MARKS.get(enemy);
        // Setting Long.MIN_VALUE makes the old mark fail the expiry test on the next scan that
        // reaches its section.
        if (prev != null) prev.expiresAt = Long.MIN_VALUE;
        ENEMY_MARKS.put(enemy, addEntry(level, enemy.m_20185_(), enemy.m_20186_(), enemy.m_20189_(), w, r, level.m_46467_() + ttl));
    }

    /**
     * Add a malice entry explicitly.
     */
    public static void add(Level level, double x, double y, double z, double weight, double radius, long expiresAt) {
        addEntry(level, x, y, z, weight, radius, expiresAt);
    }

    /**
     * Returns the stored entry so that markEnemy can expire it later.
     */
    private static Entry addEntry(Level level, double x, double y, double z, double weight, double radius, long expiresAt) {
        if (level == null) return null;
        Long2ObjectMap<List<Entry>> dimData = DATA.computeIfAbsent(
                level.m_46472_(), k -> new Long2ObjectOpenHashMap<>());

        long secKey = SectionPos.m_123209_(
                SectionPos.m_235865_(x),
                SectionPos.m_235865_(y),
                SectionPos.m_235865_(z));
        List<Entry> list = dimData.computeIfAbsent(secKey, k -> new ArrayList<>());

        Entry e = new Entry();
        e.x = x; e.y = y; e.z = z;
        e.weight = weight; e.radius = radius; e.expiresAt = expiresAt;
        list.add(e);
        return e;
    }

    /**
     * No-op: entries expire on their own.
     */
    public static void remove(Level level, UUID id) {
    }

    /**
     * Query the malice penalty at a world position.
     * Returns 0 when disabled or nothing nearby.
     */
    public static double penaltyAt(Level level, Vec3 pos) {
        // Example: an entry with weight 4 and radius 8 adds 4*(1-2/8)=3 to a query 2 blocks away,
        // and nothing to a query 8 or more blocks away.
        if (level == null || pos == null) return 0;
        if (!TeamConfig.COMMON.enableMalice.get()) return 0;

        Long2ObjectMap<List<Entry>> dimData = DATA.get(level.m_46472_());
        if (dimData == null || dimData.isEmpty()) return 0;

        double sum = 0;
        long now = level.m_46467_();
        // Check neighborhood sections (3x3x3)
        int centerX = SectionPos.m_235865_(pos.f_82479_);
        int centerY = SectionPos.m_235865_(pos.f_82480_);
        int centerZ = SectionPos.m_235865_(pos.f_82481_);
        // Only the query's own section and its 26 neighbors are scanned.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    long key = SectionPos.m_123209_(centerX + dx, centerY + dy, centerZ + dz);
                    List<Entry> list = dimData.get(key);
                    if (list == null) continue;
                    for (Iterator<Entry> it = list.iterator(); it.hasNext(); ) {
                        Entry e = it.next();
                        // Expired entries are deleted during the scan, while emptied lists and
                        // their section keys remain in the map.
                        if (e.expiresAt < now) { it.remove(); continue; }
                        double distSq = (pos.f_82479_ - e.x) * (pos.f_82479_ - e.x)
                                + (pos.f_82480_ - e.y) * (pos.f_82480_ - e.y)
                                + (pos.f_82481_ - e.z) * (pos.f_82481_ - e.z);
                        double radSq = e.radius * e.radius;
                        // Radii at or below 0.0001 are skipped, which also avoids dividing by
                        // zero.
                        if (distSq < radSq && e.radius > 0.0001) {
                            double d = Math.sqrt(distSq);
                            double t = 1.0 - (d / e.radius);
                            sum += e.weight * t;
                        }
                    }
                }
            }
        }
        return sum;
    }
}
