/*
 * Builds a coarse map of solid blocks around a mob by testing straight rays in six directions at
 * fixed distances, plus upward diagonals when there is a nearby live enemy. It then reduces those
 * hits to counts of blocked sides, a ceiling flag and the nearest hit distance, and packs them
 * into VolumetricData. Results are kept per mob UUID in two static maps that scan fills together
 * and clearCache empties together. Blocking is judged by an external line-of-sight method found by
 * reflection, with a single-block test as fallback.
 */
package com.example.teammanagement.cortex.terrain;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class VolumetricScanner {
    private static final int SCAN_RANGE = 10;
    private static final int[] CARDINAL_DISTANCES = {2, 5, 10};
    private static final int[] VERTICAL_DISTANCES = {3, 6};
    
    private static final int BUDGET_IDLE = 5;
    private static final int BUDGET_COMBAT = 15;
    private static final int BUDGET_CLOSE = 30;
    
    /**
     * Entries stay until clearCache is called for that UUID.
     */
    private static final Map<UUID, VolumetricData> CACHE = new HashMap<>();
    private static final Map<UUID, BlockPos> LAST_SCAN_POS = new HashMap<>();

    public static VolumetricData scan(Mob mob, LivingEntity enemy) {
        // The early return uses emptyData, whose map has no direction keys, so callers cannot
        // assume each direction has a list.
        if (mob == null || mob.m_9236_().m_5776_()) return emptyData();
        
        long currentTick = mob.m_9236_().m_46467_();
        VolumetricData cached = CACHE.get(mob.m_20148_());
        if (cached != null && shouldUseCache(mob, cached, currentTick)) {
            return cached;
        }

        // Budget sets sampling depth, for example 5 gives one distance per direction and no
        // diagonal pass, while 15 or 30 give all three distances plus diagonals.
        int budget = determineBudget(mob, enemy);
        // The cast relies on the m_5776_ check above having returned early.
        ServerLevel level = (ServerLevel) mob.m_9236_();
        Vec3 mobPos = mob.m_20182_();
        // Mob value minus enemy value, or 0 with no enemy.
        double elevationDelta = enemy != null ? mob.m_20186_() - enemy.m_20186_() : 0;

        // Every direction gets an empty list so the counting helpers can call isEmpty without null
        // checks.
        Map<Direction, List<Integer>> blocked = new EnumMap<>(Direction.class);
        for (Direction dir : Direction.values()) {
            blocked.put(dir, new ArrayList<>());
        }

        sampleCardinal(level, mobPos, blocked, budget);
        
        if (budget >= BUDGET_COMBAT) {
            sampleVertical(level, mobPos, blocked);
        }

        int enclosedSides = countEnclosedSides(blocked);
        int coverDirections = countCoverDirections(blocked);
        boolean hasCeiling = !blocked.get(Direction.UP).isEmpty();
        double nearestCover = findNearestCover(blocked);

        VolumetricData data = new VolumetricData(
            blocked, elevationDelta, enclosedSides, 
            coverDirections, hasCeiling, nearestCover, currentTick
        );
        
        CACHE.put(mob.m_20148_(), data);
        LAST_SCAN_POS.put(mob.m_20148_(), mob.m_20183_());
        
        return data;
    }

    private static void sampleCardinal(ServerLevel level, Vec3 center, Map<Direction, List<Integer>> blocked, int budget) {
        Direction[] cardinals = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST, Direction.UP, Direction.DOWN};
        // Samples per direction are budget / 6 + 1 capped at 3, so 5 gives 1 (only distance 2), 15
        // gives 3 and 30 gives 6, capped to 3.
        int samplesPerDir = Math.min(CARDINAL_DISTANCES.length, budget / cardinals.length + 1);
        
        for (Direction dir : cardinals) {
            for (int i = 0; i < samplesPerDir && i < CARDINAL_DISTANCES.length; i++) {
                int distance = CARDINAL_DISTANCES[i];
                Vec3 target = center.m_82520_(dir.m_122429_() * distance, dir.m_122430_() * distance, dir.m_122431_() * distance);
                
                if (isSolidBlockBetween(level, center, target)) {
                    blocked.get(dir).add(distance);
                }
            }
        }
    }

    private static void sampleVertical(ServerLevel level, Vec3 center, Map<Direction, List<Integer>> blocked) {
        Direction[] horizontals = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};
        
        for (Direction h : horizontals) {
            for (int dist : VERTICAL_DISTANCES) {
                // Each target is offset 0.7 of the distance both sideways and upward, so distances
                // 3 and 6 reach about 2.1 and 4.2 blocks each way.
                Vec3 target = center.m_82520_(h.m_122429_() * dist * 0.7, dist * 0.7, h.m_122431_() * dist * 0.7);
                if (isSolidBlockBetween(level, center, target)) {
                    // Diagonal hits are filed under UP as (int)(dist * 1.4), so 3 records 4 and 6
                    // records 8; they make hasCeiling true and feed findNearestCover.
                    blocked.get(Direction.UP).add((int)(dist * 1.4));
                }
            }
        }
    }

    private static boolean isSolidBlockBetween(ServerLevel level, Vec3 start, Vec3 end) {
        Boolean optimizedResult = callOptimizedLOS(level, start, end);
        if (optimizedResult != null) {
            // The external method reports line of sight, so a true result means nothing blocks and
            // is negated.
            return !optimizedResult;
        }
        
        // Fallback ignores the path and tests only the block at the end point.
        BlockPos endPos = BlockPos.m_274446_(end);
        return !level.m_46859_(endPos);
    }

    private static Boolean callOptimizedLOS(ServerLevel level, Vec3 start, Vec3 end) {
        try {
            Class<?> optimizedLOSClass = Class.forName("com.example.soundattract.los.OptimizedLOS");
            Method hasLineOfSightMethod = optimizedLOSClass.getMethod(
                "hasLineOfSight", 
                Level.class, 
                Vec3.class, 
                Vec3.class, 
                Mob.class
            );
            // The static method is invoked with a null Mob argument.
            Object result = hasLineOfSightMethod.invoke(null, level, start, end, null);
            return (Boolean) result;
        } catch (Exception e) {
            // Any failure, including a missing class or method, returns null so the caller takes
            // the fallback.
            return null;
        }
    }

    private static int determineBudget(Mob mob, LivingEntity enemy) {
        // Distance under 10 gives 30, under 20 gives 15, otherwise 5, for example 12 blocks away
        // gives 15.
        if (enemy == null || !enemy.m_6084_()) return BUDGET_IDLE;
        double distance = mob.m_20270_(enemy);
        if (distance < SCAN_RANGE) return BUDGET_CLOSE;
        if (distance < SCAN_RANGE * 2) return BUDGET_COMBAT;
        return BUDGET_IDLE;
    }

    private static boolean shouldUseCache(Mob mob, VolumetricData cached, long currentTick) {
        // With a null enemy determineBudget returns BUDGET_IDLE, so the window is 5 ticks.
        int cacheDuration = determineBudget(mob, null) >= BUDGET_COMBAT ? 2 : 5;
        if (currentTick - cached.scanTick > cacheDuration) return false;
        
        BlockPos lastPos = LAST_SCAN_POS.get(mob.m_20148_());
        if (lastPos == null) return false;
        
        // Reused only if the mob's block position is within squared distance 1 of the last scan,
        // meaning the same block or one step along an axis.
        return mob.m_20183_().m_123331_(lastPos) <= 1;
    }

    private static int countEnclosedSides(Map<Direction, List<Integer>> blocked) {
        int count = 0;
        for (Direction dir : Direction.values()) {
            if (!blocked.get(dir).isEmpty()) count++;
        }
        return count;
    }

    private static int countCoverDirections(Map<Direction, List<Integer>> blocked) {
        Direction[] horizontals = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};
        int count = 0;
        for (Direction dir : horizontals) {
            if (!blocked.get(dir).isEmpty()) count++;
        }
        return count;
    }

    private static double findNearestCover(Map<Direction, List<Integer>> blocked) {
        // Starts at SCAN_RANGE, so 10 means no hit was recorded in any direction.
        double nearest = SCAN_RANGE;
        for (List<Integer> distances : blocked.values()) {
            for (int d : distances) {
                if (d < nearest) nearest = d;
            }
        }
        return nearest;
    }

    private static VolumetricData emptyData() {
        return new VolumetricData(new EnumMap<>(Direction.class), 0, 0, 0, false, SCAN_RANGE, 0);
    }

    public static void clearCache(UUID mobId) {
        CACHE.remove(mobId);
        LAST_SCAN_POS.remove(mobId);
    }
}
