package com.example.teammanagement.ai;

import com.example.teammanagement.ai.intent.GapCandidate;
import com.example.teammanagement.ai.intent.GapDetector;
import com.example.teammanagement.ai.intent.WindowCandidate;
import com.example.teammanagement.ai.intent.WindowDetector;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Thin wrapper over {@link NodeRouter#isWalkable} + {@link DdaVoxelLos} that
 * answers: "From (curX, curZ), is kind K possible, and which adjacent cell
 * is it to?"
 *
 * <p>All methods are pure — no mutation, no state.
 */
public final class WalkabilityGraph {

    public enum EdgeKind { WALK, CLIMB_UP, FALL_DOWN, GAP_JUMP, WINDOW }

    public static final class GraphEdge {
        public final EdgeKind   kind;
        public final BlockPos   to;
        /** Traversal cost of this edge. */
        public final double     cost;
        public GraphEdge(EdgeKind kind, BlockPos to, double cost) {
            this.kind = kind; this.to = to; this.cost = cost;
        }
    }

    /**
     * Only the four x/z axis offsets are used; diagonal moves never produce edges.
     */
    private static final int[][] CARDINAL = {{1,0},{-1,0},{0,1},{0,-1}};

    /** Walking cost for a 1-block horizontal step (no change in Y). */
    private static final double WALK_FLAT   = 1.0;
    /** Walking cost for a step with a 1-block change in Y. */
    private static final double WALK_STEP   = 1.4;
    /** Cost per block of wall height for a climb. */
    private static final double CLIMB_COST_PER_BLOCK = 0.1;
    /** Maximum Y drop for a fall edge. */
    private static final int    MAX_FALL_BLOCKS       = 3;
    /** Cost per block of fall distance. */
    private static final double FALL_COST_PER_BLOCK   = 0.8;

    private WalkabilityGraph() {}

    // ───────────────────────────────────────────────────────────────────────
    // Public API
    // ───────────────────────────────────────────────────────────────────────

    /**
     * Returns every kind of navigable edge reachable in one logical step from
     * {@code pos}, in each cardinal direction.
     *
     * @param mob   entity used for reachability checks.
     * @param pos   current block position.
     */
    public static List<GraphEdge> neighbors(Mob mob, BlockPos pos) {
        List<GraphEdge> out = new ArrayList<>(8);
        // Several edges can point to the same cell. A one-down walk (1.4) and a one-block fall
        // (0.8) both reach the cell below the neighbour, so callers may see both.
        for (int[] d : CARDINAL) {
            // Walk: same Y, then one block down
            for (int dy = 0; dy >= -1; dy--) {
                BlockPos cand = pos.m_7918_(d[0], dy, d[1]);
                if (isWalkable(mob, cand)) {
                    out.add(new GraphEdge(EdgeKind.WALK, cand, dy == 0 ? WALK_FLAT : WALK_STEP));
                    break;
                }
            }
            // Step-up (+1 Y)
            BlockPos stepUp = pos.m_7918_(d[0], 1, d[1]);
            if (isWalkable(mob, stepUp) && pos.m_123342_() < stepUp.m_123342_()) {
                out.add(new GraphEdge(EdgeKind.WALK, stepUp, WALK_STEP));
            }
            // Wall climb
            ClimbCandidate cc = findClimbCandidate(mob, pos, d[0], d[1]);
            // Each special move counts only if its landing cell passes the same walkability check
            // as plain walking.
            if (cc != null && isWalkable(mob, cc.landingCell)) {
                // Cost is height × 0.1: a 3-block wall costs 0.3, which is less than one flat
                // step.
                out.add(new GraphEdge(EdgeKind.CLIMB_UP, cc.landingCell, cc.wallHeight * CLIMB_COST_PER_BLOCK));
            }
            // Fall-drop
            FallCandidate fc = findFallCandidate(mob, pos, d[0], d[1]);
            if (fc != null && isWalkable(mob, fc.landingCell)) {
                // Cost is drop × 0.8: a 2-block drop costs 1.6.
                out.add(new GraphEdge(EdgeKind.FALL_DOWN, fc.landingCell, fc.dropHeight * FALL_COST_PER_BLOCK));
            }
            // Gap-jump
            GapCandidate gc = findGapCandidate(mob, pos, d[0], d[1]);
            if (gc != null && isWalkable(mob, gc.landingCell())) {
                out.add(new GraphEdge(EdgeKind.GAP_JUMP, gc.landingCell(), gc.cost()));
            }
            // Window / small opening
            WindowCandidate wc = findWindowCandidate(mob, pos, d[0], d[1]);
            if (wc != null && isWalkable(mob, wc.landingCell())) {
                out.add(new GraphEdge(EdgeKind.WINDOW, wc.landingCell(), wc.cost()));
            }
        }
        return out;
    }

    // ───────────────────────────────────────────────────────────────────────
    // FallCandidate
    // ───────────────────────────────────────────────────────────────────────

    public static final class FallCandidate {
        public final BlockPos landingCell;
        public final int dropHeight; // positive
        public FallCandidate(BlockPos landingCell, int dropHeight) {
            this.landingCell = landingCell; this.dropHeight = dropHeight;
        }
    }

    // ───────────────────────────────────────────────────────────────────────
    // ClimbCandidate
    // ───────────────────────────────────────────────────────────────────────

    public static final class ClimbCandidate {
        public final BlockPos landingCell;
        public final int wallHeight;
        public ClimbCandidate(BlockPos landingCell, int wallHeight) {
            this.landingCell = landingCell; this.wallHeight = wallHeight;
        }
    }

    // ───────────────────────────────────────────────────────────────────────
    // Internal helpers
    // ───────────────────────────────────────────────────────────────────────

    /**
     * Returns a {@link FallCandidate} if the cardinal direction {@code (dirX, dirZ)}
     * from {@code from} has an open path downward for at least 1 block and a
     * landing cell within {@link #MAX_FALL_BLOCKS}.
     *
     * <p><b>Sensor — NOT an action.</b> This method does NOT teleport, NOT issue
     * {@code NavLimiter.maybeMoveTo}, NOT touch the mob at all. We check:
     * <ol>
     *   <li>Horizontal neighbour cell is without solid collision (mob can step to it)</li>
     *   <li>Neighbour cell at Y-1 also has no collision (clear drop)</li>
     *   <li>Some cell at Y-1 … Y-{@link #MAX_FALL_BLOCKS} is walkable (landing)</li>
     * </ol>
     *
     * @param mob  entity whose level is queried.
     */
    private static FallCandidate findFallCandidate(Mob mob, BlockPos from, int dirX, int dirZ) {
        if (mob == null || mob.m_9236_() == null) return null;

        BlockPos neighbor = from.m_7918_(dirX, 0, dirZ);

        // Check horizontal traversal (open air, no solid collision) and clear drop below
        var neighborShape = mob.m_9236_().m_8055_(neighbor)
                .m_60812_(mob.m_9236_(), neighbor);
        if (!neighborShape.m_83281_()) return null; // blocked horizontally

        var belowNeighborShape = mob.m_9236_().m_8055_(neighbor.m_7495_())
                .m_60812_(mob.m_9236_(), neighbor.m_7495_());
        if (!belowNeighborShape.m_83281_()) return null; // nothing to drop into directly

        // Walk down from Y-1 to find first walkable landing cell within drop limit
        for (int drop = 1; drop <= MAX_FALL_BLOCKS; drop++) {
            BlockPos landing = neighbor.m_6625_(drop);
            if (isWalkable(mob, landing)) {
                return new FallCandidate(landing, drop);
            }
        }
        return null;
    }

    /**
     * Returns a {@link ClimbCandidate} if standing at {@code from} could reach
     * the top of a climbable wall in direction {@code (dirX, dirZ)}
     * and {@link ClimbFeasibilityChecker} accepts the climb.
     *
     * <p>Sensor only — does not touch the mob.
     */
    private static ClimbCandidate findClimbCandidate(Mob mob, BlockPos from, int dirX, int dirZ) {
        if (mob == null || mob.m_9236_() == null) return null;

        // The probe ray goes from this block's centre to the next block's centre in the given
        // direction, at the same height.
        Vec3 walkFrom = new Vec3(from.m_123341_() + 0.5, from.m_123342_() + 0.5, from.m_123343_() + 0.5);
        Vec3 walkTo   = new Vec3(walkFrom.f_82479_ + dirX, walkFrom.f_82480_, walkFrom.f_82481_ + dirZ);
        Optional<BlockPos> wallOpt = DdaVoxelLos.firstClimbableWallBase(mob.m_9236_(), walkFrom, walkTo, mob);
        if (wallOpt.isEmpty()) return null;

        BlockPos wallTop = wallOpt.get();
        // Measure the wall by walking straight down from the reported block
        // while the cell below still has collision.
        int wallTopY = wallTop.m_123342_();
        int wallBaseY = wallTopY;
        // The descent stops at the higher of the level's minimum height and the start Y, so the
        // measured wall never reaches below the mob's own level. Example: top 67, start 64, cells
        // 66–64 solid: base 64, height 4. If 64 is empty instead: base 65, height 3.
        while (wallBaseY > Math.max(mob.m_9236_().m_141937_(), from.m_123342_())) {
            BlockPos below = new BlockPos(wallTop.m_123341_(), wallBaseY - 1, wallTop.m_123343_());
            if (mob.m_9236_().m_8055_(below).m_60812_(mob.m_9236_(), below).m_83281_()) {
                break;
            } else {
                wallBaseY--;
            }
        }
        int height = wallTopY - wallBaseY + 1;
        BlockPos wallBase = new BlockPos(wallTop.m_123341_(), wallBaseY, wallTop.m_123343_());

        if (!ClimbFeasibilityChecker.isClimbFeasible(mob, wallBase, height)) return null;

        // The landing cell is the one directly above the wall top.
        BlockPos landing = new BlockPos(wallTop.m_123341_(), wallTopY + 1, wallTop.m_123343_());
        return new ClimbCandidate(landing, height);
    }

    /** Delegates to {@link NodeRouter#isWalkable}. */
    static boolean isWalkable(Mob mob, BlockPos pos) {
        if (mob == null || mob.m_9236_() == null) return false;
        return NodeRouter.isWalkable(mob, Vec3.m_82539_(pos));
    }

    private static GapCandidate findGapCandidate(Mob mob, BlockPos from, int dirX, int dirZ) {
        return GapDetector.findGapJumpCandidate(mob, from, dirX, dirZ);
    }

    private static WindowCandidate findWindowCandidate(Mob mob, BlockPos from, int dirX, int dirZ) {
        return WindowDetector.findWindowCandidate(mob, from, dirX, dirZ);
    }
}
