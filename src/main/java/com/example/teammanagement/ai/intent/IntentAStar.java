/*
 * Plans a route by trying a jump point search first. A bounded macro A* with role-weighted costs
 * runs only when that path is empty. The search radius grows with the horizontal start-goal
 * distance, and long searches are also confined to a corridor along the start-goal line.
 */
package com.example.teammanagement.ai.intent;

import com.example.teammanagement.ai.JumpPointSearch;
import com.example.teammanagement.ai.MacroAStar;
import com.example.teammanagement.ai.WalkabilityGraph;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public final class IntentAStar {

    public static final int CLOSE_RADIUS = 32;
    public static final int MAX_RADIUS = 128;
    public static final int MAX_NODES = 512;
    public static final int MAX_PORTALS = 8;
    public static final int CORRIDOR_HALF_WIDTH = 3;

    private IntentAStar() {}

    public static List<WalkabilityGraph.GraphEdge> search(Mob mob, BlockPos start, BlockPos goal,
                                                           RoleAwareCostModel.Role role, IntentContext ctx) {
        int radius = adaptiveRadius(Vec3.m_82539_(start), Vec3.m_82539_(goal));

        JumpPointSearch.JpsResult jpsResult = JumpPointSearch.search(mob, start, goal, radius);
        if (!jpsResult.path().isEmpty()) {
            return pathToEdges(jpsResult.path());
        }

        // The corridor applies only when the radius is above 32. That needs a start-goal distance
        // of at least 32, which makes the radius 40 or more.
        MacroAStar.NodePredicate corridor = radius > CLOSE_RADIUS
            ? buildCorridorPredicate(Vec3.m_82539_(start), Vec3.m_82539_(goal), CORRIDOR_HALF_WIDTH)
            : null;

        // Role costs apply only in this branch; jump point paths become plain walk edges.
        MacroAStar.CostModifier costMod = (edge, from) -> RoleAwareCostModel.modifyCost(edge, mob, from, role, ctx);

        return MacroAStar.search(mob, start, goal, radius, MAX_NODES, MAX_PORTALS, costMod, corridor);
    }

    /**
     * n positions give n - 1 edges. Each edge is WALK whatever its height change, and each costs
     * at least 1.0.
     */
    private static List<WalkabilityGraph.GraphEdge> pathToEdges(List<BlockPos> path) {
        List<WalkabilityGraph.GraphEdge> edges = new ArrayList<>();
        for (int i = 0; i < path.size() - 1; i++) {
            BlockPos from = path.get(i);
            BlockPos to = path.get(i + 1);
            int dy = to.m_123342_() - from.m_123342_();
            WalkabilityGraph.EdgeKind kind = dy > 0 ? WalkabilityGraph.EdgeKind.WALK :
                                             dy < 0 ? WalkabilityGraph.EdgeKind.WALK :
                                             WalkabilityGraph.EdgeKind.WALK;
            double cost = Math.max(1.0, from.m_123331_(to));
            edges.add(new WalkabilityGraph.GraphEdge(kind, to, cost));
        }
        return edges;
    }

    /**
     * Uses horizontal distance only. Below 32 blocks the radius is 32; otherwise it is the
     * distance plus 8, rounded up and capped at 128. A distance of 50 gives 58, and 125 gives 128.
     */
    public static int adaptiveRadius(Vec3 from, Vec3 to) {
        double dist = Math.hypot(to.f_82479_ - from.f_82479_, to.f_82481_ - from.f_82481_);
        if (dist < CLOSE_RADIUS) return CLOSE_RADIUS;
        return (int) Math.min(MAX_RADIUS, Math.ceil(dist + 8.0));
    }

    /**
     * Accepts a node when its centre lies within halfWidth of the start-goal segment in the XZ
     * plane; height is ignored. Because t is clamped, points beyond either end are measured to
     * that endpoint. With halfWidth 3, a centre 2.5 off the axis passes and one 3.2 off fails.
     */
    public static MacroAStar.NodePredicate buildCorridorPredicate(Vec3 from, Vec3 to, int halfWidth) {
        double lx = to.f_82479_ - from.f_82479_;
        double lz = to.f_82481_ - from.f_82481_;
        double lenSq = lx * lx + lz * lz;
        // Start and goal in the same column give no axis, so every node passes.
        if (lenSq < 1e-6) return pos -> true;

        double halfWidthSq = (double) halfWidth * halfWidth;
        return pos -> {
            double px = pos.m_123341_() + 0.5 - from.f_82479_;
            double pz = pos.m_123343_() + 0.5 - from.f_82481_;
            // Project onto corridor axis
            double t = (px * lx + pz * lz) / lenSq;
            t = Math.max(0.0, Math.min(1.0, t));
            // Closest point on axis
            double closestX = t * lx;
            double closestZ = t * lz;
            // Distance from axis
            double dx = px - closestX;
            double dz = pz - closestZ;
            return dx * dx + dz * dz <= halfWidthSq;
        };
    }

    @FunctionalInterface
    public interface NodePredicate extends MacroAStar.NodePredicate {}
}
