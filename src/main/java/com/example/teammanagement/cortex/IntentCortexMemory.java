/*
 * Learns, per mob and per detected terrain type, how often the AGGRESSIVE intent mode succeeds
 * compared with all other modes, and uses those rates to pick a mode. detectTerrain samples the
 * blocks around the mob, and recordResult and each rate query call it again, so results are filed
 * and looked up under the terrain at the moment of each call. selectMode compares the two rates,
 * favouring AGGRESSIVE on ties and choosing at random when both rates are exactly 0.5. The
 * statistics are held only in the static map.
 */
package com.example.teammanagement.cortex;

import com.example.teammanagement.ai.IntentPathfinder;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

public final class IntentCortexMemory {

    public enum TerrainType {
        FLAT,
        UNEVEN,
        CLIFFS,
        URBAN,
        UNKNOWN
    }

    public enum IntentResult {
        SUCCESS,
        FAILED
    }

    /**
     * The A counters track AGGRESSIVE attempts; the B counters lump every other mode together.
     */
    private static class Stats {
        int attemptsA = 0;
        int successA = 0;

        int attemptsB = 0;
        int successB = 0;
    }

    /**
     * The outer key is the mob's id and the inner key is the terrain; entries are created on the
     * first result and are never removed here.
     */
    private static final Map<UUID, Map<TerrainType, Stats>> MOB_STATS =
            new ConcurrentHashMap<>();

    private IntentCortexMemory() {}

    // =========================================================
    // TERRAIN DETECTION (SAFE + SIMPLE)
    // =========================================================
    public static TerrainType detectTerrain(Mob mob) {
        // Any Throwable during sampling yields UNKNOWN, which then acts as a terrain bucket of its
        // own.
        try {
            Level level = mob.m_9236_();
            BlockPos pos = mob.m_20183_();

            int heightVariations = 0;

            // Samples a 7 by 7 square of 49 columns centred on the mob and counts the columns
            // whose MOTION_BLOCKING height differs by more than 2 from the matching coordinate of
            // the mob's position.
            for (int dx = -3; dx <= 3; dx++) {
                for (int dz = -3; dz <= 3; dz++) {
                    BlockPos p = pos.m_7918_(dx, 0, dz);
                    int y = level.m_6924_(
                            Heightmap.Types.MOTION_BLOCKING,
                            p.m_123341_(),
                            p.m_123343_()
                    );

                    if (Math.abs(y - pos.m_123342_()) > 2) {
                        heightVariations++;
                    }
                }
            }

            // Out of 49 columns, 21 or more differing columns means CLIFFS and 11 to 20 means
            // UNEVEN; only flatter spots go on to the structure scan.
            if (heightVariations > 20) return TerrainType.CLIFFS;
            if (heightVariations > 10) return TerrainType.UNEVEN;

            // Detecção muito simples de estrutura
            int solidBlocks = 0;
            // Scans 3 layers of a 5 by 5 square, 75 positions in all, counting those whose block
            // state test returns false; more than 30 counted means URBAN.
            for (int dy = 0; dy < 3; dy++) {
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        BlockPos p = pos.m_7918_(dx, dy, dz);
                        if (!level.m_8055_(p).m_60795_()) solidBlocks++;
                    }
                }
            }

            if (solidBlocks > 30) return TerrainType.URBAN;

            return TerrainType.FLAT;

        } catch (Throwable ignored) {
            return TerrainType.UNKNOWN;
        }
    }

    // =========================================================
    // RECORD RESULT
    // =========================================================
    public static void recordResult(
            Mob mob,
            IntentPathfinder.IntentMode mode,
            IntentResult result
    ) {
        TerrainType terrain = detectTerrain(mob);
        UUID mobId = mob.m_20148_();

        Map<TerrainType, Stats> mobStats =
                MOB_STATS.computeIfAbsent(mobId, k -> new ConcurrentHashMap<>());

        Stats stats =
                mobStats.computeIfAbsent(terrain, k -> new Stats());

        // Any mode other than AGGRESSIVE, including null, is counted in the B slot.
        if (mode == IntentPathfinder.IntentMode.AGGRESSIVE) {
            stats.attemptsA++;
            if (result == IntentResult.SUCCESS) stats.successA++;
        } else {
            stats.attemptsB++;
            if (result == IntentResult.SUCCESS) stats.successB++;
        }
    }

    // =========================================================
    // QUERIES
    // =========================================================
    public static double getSuccessRateA(Mob mob) {
        return getSuccessRate(mob, true);
    }

    public static double getSuccessRateB(Mob mob) {
        return getSuccessRate(mob, false);
    }

    private static double getSuccessRate(Mob mob, boolean modeA) {
        TerrainType terrain = detectTerrain(mob);

        Map<TerrainType, Stats> mobStats =
                MOB_STATS.get(mob.m_20148_());

        // 0.5 is the neutral default for a mob with no history, no history on this terrain, or no
        // attempts in this mode.
        if (mobStats == null) return 0.5;

        Stats stats = mobStats.get(terrain);
        if (stats == null) return 0.5;

        if (modeA) {
            return stats.attemptsA > 0
                    ? (double) stats.successA / stats.attemptsA
                    : 0.5;
        } else {
            return stats.attemptsB > 0
                    ? (double) stats.successB / stats.attemptsB
                    : 0.5;
        }
    }

    // =========================================================
    // DECISION SUPPORT
    // =========================================================
    public static IntentPathfinder.IntentMode selectMode(Mob mob) {
        double rateA = getSuccessRateA(mob);
        double rateB = getSuccessRateB(mob);

        // Both rates equal exactly 0.5 also with real history, such as 1 success in 2 attempts for
        // each mode; that case is treated like no history and settled by a coin flip.
        if (rateA == 0.5 && rateB == 0.5) {
            // Sem histórico: introduz aleatoriedade controlada
            return Math.random() < 0.5
                    ? IntentPathfinder.IntentMode.AGGRESSIVE
                    : IntentPathfinder.IntentMode.TACTICAL;
        }

        // Other ties go to AGGRESSIVE: for example, 0.6 against 0.6 picks AGGRESSIVE, while 0.4
        // against 0.7 picks TACTICAL.
        return rateA >= rateB
                ? IntentPathfinder.IntentMode.AGGRESSIVE
                : IntentPathfinder.IntentMode.TACTICAL;
    }
}
