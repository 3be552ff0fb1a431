package com.example.teammanagement.ai;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.cortex.CortexSensors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jump Point Search (JPS) pathfinding for open/natural terrain.
 *
 * Key concepts:
 * - Skip intermediate nodes via "jump points"
 * - Forced neighbors = walls creating turning points
 * - 8-directional movement (cardinal + diagonal)
 */
public final class JumpPointSearch {

    private static final Logger LOGGER = LoggerFactory.getLogger(JumpPointSearch.class);

    private JumpPointSearch() {
    }

    /**
     * Result of a JPS search: the path (empty on failure), whether JPS produced it, and a reason tag.
     */
    public record JpsResult(List<BlockPos> path, boolean usedJps, String reason) {}

    /**
     * Pathfinding for open/natural terrain.
     *
     * Algorithm:
     * 1. Analyze terrain: compute ray distance variance + min ray distance
     * 2. If variance is below the configured threshold AND min ray exceeds the configured distance → use JPS
     * 3. JPS search: expand only jump points, skip uniform cells
     * 4. Return path or empty list on failure
     *
     * @param mob The mob performing pathfinding
     * @param start Starting position
     * @param goal Destination
     * @param radius Search radius (blocks)
     * @return JpsResult with path + flags
     */
    public static JpsResult search(Mob mob, BlockPos start, BlockPos goal, int radius) {
        // A null mob, or a null m_9236_(), returns an empty non-JPS result before any raycasting
        // is done.
        if (mob == null || mob.m_9236_() == null) {
            return new JpsResult(Collections.emptyList(), false, "null_mob");
        }

        // STEP 1: Analyze terrain
        TerrainAnalysis analysis = analyzeTerrain(mob, start, radius);

        // Only OPEN terrain runs the search. Skipped and failed searches return the same empty
        // path and the same reason tag.
        boolean useJps = shouldUseJps(analysis);
        if (isDebugEnabled()) {
            LOGGER.debug("[JPS] terrain={}, variance={}, min_ray={}, use_jps={}",
                analysis.terrainType(), String.format("%.1f", analysis.variance()),
                String.format("%.1f", analysis.minRayDistance()), useJps);
        }

        if (!useJps) {
            return new JpsResult(Collections.emptyList(), false, "jps_skipped_or_failed");
        }

        // STEP 2: Run JPS search
        List<BlockPos> path = jpsSearch(mob, start, goal, radius, analysis);
        if (!path.isEmpty()) {
            return new JpsResult(path, true, "jps_success");
        }

        if (isDebugEnabled()) {
            LOGGER.debug("[JPS] JPS failed, falling back to A*");
        }
        return new JpsResult(Collections.emptyList(), false, "jps_skipped_or_failed");
    }

    /**
     * Terrain analysis: compute ray distance variance + min ray distance.
     * Used to decide if JPS is applicable.
     */
    private static TerrainAnalysis analyzeTerrain(Mob mob, BlockPos center, int radius) {
        // Sense surrounding terrain using existing raycast
        double[] rayDistances = CortexSensors.senseRaycastTerrain(mob, radius);

        double sum = 0;
        double sumSq = 0;
        double min = Double.MAX_VALUE;
        int validRays = 0;

        for (double dist : rayDistances) {
            // Rays of 1.0 or less are left out of the sum, the variance and the minimum, so a wall
            // touching the mob does not by itself make terrain constrained.
            if (dist > 1.0) { // Ignore very short rays (obstacles nearby)
                sum += dist;
                sumSq += dist * dist;
                min = Math.min(min, dist);
                validRays++;
            }
        }

        // If every ray is short, or the sensor returns no rays, terrain is CONSTRAINED with
        // variance 0 and min 1.0, so JPS is skipped.
        if (validRays == 0) {
            return new TerrainAnalysis(TerrainType.CONSTRAINED, 0, 1.0);
        }

        double mean = sum / validRays;
        // Population variance is computed as mean of squares minus square of mean. For rays 10, 12
        // and 14, the mean is 12 and the mean of squares is 146.67, giving a variance of about
        // 2.67. That is below the default 25.0, and the minimum of 10 exceeds the default 8.0, so
        // the terrain is OPEN.
        double variance = (sumSq / validRays) - (mean * mean);

        // Terrain is "open" if ray distances are fairly uniform AND all rays are long
        TerrainType type = (variance < getVarianceThreshold() && min > getMinRayDistance())
            ? TerrainType.OPEN : TerrainType.CONSTRAINED;

        return new TerrainAnalysis(type, variance, min);
    }

    /**
     * Decides if JPS should be used based on terrain analysis.
     */
    private static boolean shouldUseJps(TerrainAnalysis analysis) {
        return analysis.terrainType() == TerrainType.OPEN;
    }

    /**
     * Main search loop: expand nodes, check forced neighbors, return path.
     */
    private static List<BlockPos> jpsSearch(Mob mob, BlockPos start, BlockPos goal, int radius, TerrainAnalysis analysis) {
        // A* heap: lowest f-score first
        PriorityQueue<JpsNode> open = new PriorityQueue<>(Comparator.comparingDouble(n -> n.f));
        Map<BlockPos, JpsNode> closed = new HashMap<>();

        JpsNode startNode = new JpsNode(start, null, 1, 0, heuristic(start, goal));
        open.add(startNode);
        // Cells enter closed when they are queued, not when they are polled. Each cell is queued
        // at most once and keeps the first route found to it, and the start can never be
        // re-queued.
        closed.put(start, startNode);

        int expanded = 0;
        // The budget counts polls and grows with the square of radius: radius 16 allows 256 polls.
        // Radius 0 allows none, so the search returns an empty path at once.
        int maxExpanded = radius * radius; // Limit search to reasonable iterations

        while (!open.isEmpty() && expanded < maxExpanded) {
            JpsNode current = open.poll();
            expanded++;

            // Check if goal reached
            if (current.pos.equals(goal) || current.pos.m_123331_(goal) <= 2.0) {
                // The last path cell can differ from goal when only the m_123331_ <= 2.0 test
                // matched.
                return reconstructPath(current);
            }

            // Expand jump points in 4 cardinal directions
            for (int[] dir : CARDINAL) {
                BlockPos jumpTarget = jump(mob, current.pos, dir[0], dir[1], goal, radius);
                if (jumpTarget != null && !closed.containsKey(jumpTarget)) {
                    double g = current.g + Math.sqrt(jumpTarget.m_123331_(current.pos)); // Straight-line distance
                    JpsNode neighbor = new JpsNode(jumpTarget, current, encodeDir(dir[0], dir[1]), g, heuristic(jumpTarget, goal));
                    open.add(neighbor);
                    closed.put(jumpTarget, neighbor);
                }
            }

            // Expand jump points in 4 diagonal directions
            for (int[] dir : DIAGONAL) {
                // A diagonal is tried only if at least one of the two orthogonal cells beside
                // current is walkable. This prevents stepping between two blocked corners.
                if (isWalkable(mob, current.pos.m_7918_(dir[0], 0, 0)) || isWalkable(mob, current.pos.m_7918_(0, 0, dir[1]))) {
                    BlockPos jumpTarget = jump(mob, current.pos, dir[0], dir[1], goal, radius);
                    if (jumpTarget != null && !closed.containsKey(jumpTarget)) {
                        // Diagonal cost is the x-span times 1.414. Each diagonal step moves one
                        // cell on x, so a 3-step jump adds 4.242.
                        double g = current.g + (Math.abs(jumpTarget.m_123341_() - current.pos.m_123341_()) * WALK_DIAGONAL);
                        JpsNode neighbor = new JpsNode(jumpTarget, current, encodeDir(dir[0], dir[1]), g, heuristic(jumpTarget, goal));
                        open.add(neighbor);
                        closed.put(jumpTarget, neighbor);
                    }
                }
            }
        }

        return Collections.emptyList(); // No path found
    }

    /**
     * Core JPS logic — traverse in direction until hitting:
     * 1. A forced neighbor (wall creates turning point)
     * 2. Diagonal movement with blocked straight paths
     * 3. Goal
     * 4. Obstacle or search bounds (returns null)
     */
    private static BlockPos jump(Mob mob, BlockPos current, int dx, int dz, BlockPos goal, int radius) {
        // pos advances while current stays fixed as the bounds origin. Each jump, including every
        // recursive sub-scan, is limited to radius cells from where that scan began.
        BlockPos pos = current;
        while (true) {
            BlockPos next = pos.m_7918_(dx, 0, dz);

            // Check walkability and bounds
            if (!isWalkable(mob, next) || outOfBounds(next, current, radius)) {
                // A blocked or out-of-range cell ends the ray with no jump point, so the caller
                // queues nothing for this direction.
                return null;
            }

            // Goal reached
            if (next.equals(goal) || next.m_123331_(goal) <= 2.0) {
                // This uses the same goal tolerance as the search loop, so a ray stops as soon as
                // it comes near the goal.
                return next;
            }

            // Check forced neighbor (wall creates turning point)
            if (hasForcedNeighbor(mob, next, dx, dz)) {
                return next;
            }

            // Diagonal: a straight sub-scan that reaches a jump point makes this a jump point
            if (dx != 0 && dz != 0 && (jump(mob, next, dx, 0, goal, radius) != null || jump(mob, next, 0, dz, goal, radius) != null)) {
                // Every diagonal step runs two full straight scans from next. The work for a
                // diagonal ray therefore grows with its length times the straight-scan length.
                return next;
            }

            // For diagonal: check if we hit obstacles forcing us to turn
            if (dx != 0 && dz != 0) {
                // Diagonal: if straight moves blocked, jump point
                if (!isWalkable(mob, pos.m_7918_(dx, 0, 0)) && isWalkable(mob, next.m_7918_(dx, 0, -dz))) {
                    // Reached only when no forced neighbor and no straight jump point was found. A
                    // blocked side cell beside pos, with the matching cell past next open, makes
                    // next a turning point.
                    return next; // Forced turn
                }
                if (!isWalkable(mob, pos.m_7918_(0, 0, dz)) && isWalkable(mob, next.m_7918_(-dx, 0, dz))) {
                    return next; // Forced turn
                }
            }

            pos = next;
        }
    }

    /**
     * Forced neighbor detection for diagonal and cardinal moves: a blocked cell next to the
     * path with a walkable cell beyond it creates a turning point.
     */
    private static boolean hasForcedNeighbor(Mob mob, BlockPos pos, int dx, int dz) {
        if (dx == 1 && dz == 1) { // Moving (+x, +z)
            return (!isWalkable(mob, pos.m_7918_(0, 0, 1)) && isWalkable(mob, pos.m_7918_(1, 0, 1))) ||
                   (!isWalkable(mob, pos.m_7918_(1, 0, 0)) && isWalkable(mob, pos.m_7918_(1, 0, -1)));
        }
        if (dx == 1 && dz == -1) { // Moving (+x, -z)
            return (!isWalkable(mob, pos.m_7918_(0, 0, -1)) && isWalkable(mob, pos.m_7918_(1, 0, -1))) ||
                   (!isWalkable(mob, pos.m_7918_(1, 0, 0)) && isWalkable(mob, pos.m_7918_(1, 0, 1)));
        }
        if (dx == -1 && dz == 1) { // Moving (-x, +z)
            return (!isWalkable(mob, pos.m_7918_(0, 0, 1)) && isWalkable(mob, pos.m_7918_(-1, 0, 1))) ||
                   (!isWalkable(mob, pos.m_7918_(-1, 0, 0)) && isWalkable(mob, pos.m_7918_(-1, 0, -1)));
        }
        if (dx == -1 && dz == -1) { // Moving (-x, -z)
            return (!isWalkable(mob, pos.m_7918_(0, 0, -1)) && isWalkable(mob, pos.m_7918_(-1, 0, -1))) ||
                   (!isWalkable(mob, pos.m_7918_(-1, 0, 0)) && isWalkable(mob, pos.m_7918_(-1, 0, 1)));
        }
        // Cardinal rule: a cell beside pos is blocked while the cell one step ahead of it is open.
        // That open cell can only be reached by turning here.
        if (dz == 0) { // Moving along x
            return (!isWalkable(mob, pos.m_7918_(0, 0, 1)) && isWalkable(mob, pos.m_7918_(dx, 0, 1))) ||
                   (!isWalkable(mob, pos.m_7918_(0, 0, -1)) && isWalkable(mob, pos.m_7918_(dx, 0, -1)));
        }
        if (dx == 0) { // Moving along z
            return (!isWalkable(mob, pos.m_7918_(1, 0, 0)) && isWalkable(mob, pos.m_7918_(1, 0, dz))) ||
                   (!isWalkable(mob, pos.m_7918_(-1, 0, 0)) && isWalkable(mob, pos.m_7918_(-1, 0, dz)));
        }
        // Direction components are always -1, 0 or 1, and (0, 0) takes the dz == 0 branch. This
        // line is therefore unreachable from the direction tables.
        return false;
    }

    /**
     * Walkability check, delegated to WalkabilityGraph.
     */
    private static boolean isWalkable(Mob mob, BlockPos pos) {
        return WalkabilityGraph.isWalkable(mob, pos);
    }

    /**
     * Bounds check: prevent exploring beyond search radius.
     */
    private static boolean outOfBounds(BlockPos candidate, BlockPos start, int radius) {
        // This is a box check on all three axes, including y, of side 2 * radius + 1 around the
        // origin.
        return Math.abs(candidate.m_123341_() - start.m_123341_()) > radius ||
               Math.abs(candidate.m_123342_() - start.m_123342_()) > radius ||
               Math.abs(candidate.m_123343_() - start.m_123343_()) > radius;
    }

    /**
     * Heuristic: octile distance on the horizontal plane plus a height penalty.
     */
    private static double heuristic(BlockPos from, BlockPos to) {
        double dx = Math.abs(from.m_123341_() - to.m_123341_());
        double dz = Math.abs(from.m_123343_() - to.m_123343_());
        double dy = Math.abs(from.m_123342_() - to.m_123342_());
        double diagonal = Math.sqrt(2.0);
        // Octile estimate: for dx 3 and dz 4, the result is 4 + 0.414 * 3, about 5.24. Each block
        // of height difference then adds 2.0.
        double heuristic = Math.max(dx, dz) + ((diagonal - 1.0) * Math.min(dx, dz));
        return heuristic + (dy * 2.0); // Height penalty
    }

    /**
     * Reconstruct path from goal back to start.
     */
    private static List<BlockPos> reconstructPath(JpsNode goal) {
        List<BlockPos> path = new ArrayList<>();
        JpsNode current = goal;
        while (current != null) {
            // Prepending while walking parents yields a list ordered from start to goal, with the
            // start cell included.
            path.add(0, current.pos);
            current = current.parent;
        }
        return path;
    }

    /**
     * Encode direction as single int: 0-8 (9 values)
     */
    private static int encodeDir(int dx, int dz) {
        // (-1,-1) maps to 0, (0,0) maps to 4 and (1,1) maps to 8.
        return (dx + 1) * 3 + (dz + 1);
    }

    // Configuration helpers
    private static double getVarianceThreshold() {
        // Any Throwable while reading config falls back to the built-in default, so terrain
        // analysis never fails on config access.
        try {
            return TeamConfig.COMMON.terrainVarianceThreshold.get();
        } catch (Throwable ignored) {
            return 25.0;
        }
    }

    private static double getMinRayDistance() {
        try {
            return TeamConfig.COMMON.openTerrainMinRayDistance.get();
        } catch (Throwable ignored) {
            return 8.0;
        }
    }

    private static boolean isDebugEnabled() {
        try {
            return TeamConfig.COMMON.jpsDebugLogging.get();
        } catch (Throwable ignored) {
            return false;
        }
    }

    // Cardinal directions: +x, -x, +z, -z
    private static final int[][] CARDINAL = new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    // Diagonal directions
    private static final int[][] DIAGONAL = new int[][]{{1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

    // Walking costs
    private static final double WALK_FLAT = 1.0;
    private static final double WALK_DIAGONAL = 1.414;

    // ===== DATA STRUCTURES =====

    /**
     * JPS Node for A* search
     */
    private static final class JpsNode {
        final BlockPos pos;
        final JpsNode parent;
        final int dir; // Direction encoded: 0-8
        final double g; // Cost from start
        final double f; // Estimated total cost

        JpsNode(BlockPos pos, JpsNode parent, int dir, double g, double h) {
            this.pos = pos;
            this.parent = parent;
            this.dir = dir;
            this.g = g;
            this.f = g + h;
        }
    }

    /**
     * Terrain analysis result
     */
    record TerrainAnalysis(TerrainType terrainType, double variance, double minRayDistance) {}

    /**
     * Terrain classification
     */
    enum TerrainType {
        OPEN,           // Uniform, long ray distances — use JPS
        CONSTRAINED     // Otherwise — JPS is skipped
    }
}
