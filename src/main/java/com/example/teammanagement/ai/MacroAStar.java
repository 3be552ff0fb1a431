/*
 * Finds a mob's route between two block positions by A* over edges from
 * WalkabilityGraph.neighbors, returning those edges in travel order. Neighbours are filtered by a
 * climb cap, a cube around the start and an optional corridor, and costed by an optional modifier.
 * Nodes keep parent links, which climb counting and path rebuilding both walk back. An empty list
 * means the start is already close enough or no route was found within budget.
 */
package com.example.teammanagement.ai;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Contextual A* over walkable graph nodes.
 * Performance: radius {@code 32}, max expansions {@code 512}, max CLIMB_UP segments {@code 4}.
 */
public final class MacroAStar {

	static final int RADIUS_BLOCKS = 32;
	static final int MAX_NODES_EXPANDED = 512;
	static final int MAX_CLIMB_SEGMENTS = 4;
	/**
	 * Both the early exit and isGoal compare against its square, 2.25.
	 */
	static final double GOAL_ARRIVE_DIST = 1.5;

	private MacroAStar() {
	}

	public static List<WalkabilityGraph.GraphEdge> search(Mob mob, BlockPos start, BlockPos goal) {
		return search(mob, start, goal, RADIUS_BLOCKS, MAX_NODES_EXPANDED, MAX_CLIMB_SEGMENTS);
	}

	public static List<WalkabilityGraph.GraphEdge> search(Mob mob, BlockPos start, BlockPos goal,
			int radiusBlocks, int maxNodesExpanded, int maxClimbSegments) {
		return search(mob, start, goal, radiusBlocks, maxNodesExpanded, maxClimbSegments, null, null);
	}

	public static List<WalkabilityGraph.GraphEdge> search(Mob mob, BlockPos start, BlockPos goal,
			int radiusBlocks, int maxNodesExpanded, int maxClimbSegments,
			CostModifier costMod, NodePredicate corridor) {
		if (start.equals(goal) || start.m_123331_(goal) < GOAL_ARRIVE_DIST * GOAL_ARRIVE_DIST) {
			return Collections.emptyList();
		}
		// Goals beyond the radius cube are rejected before any expansion.
		if (outOfBounds(goal, start, radiusBlocks)) {
			return Collections.emptyList();
		}

		var goalCenter = Vec3.m_82539_(goal);
		PriorityQueue<Node> open = new PriorityQueue<>(Comparator.comparingDouble(n -> n.f));
		// Holds the best node for every position ever queued, not only expanded ones, and serves
		// as the best-cost table.
		Map<BlockPos, Node> closed = new HashMap<>();

		Node startNode = new Node(start, null, null, 0, heuristic(start, goalCenter));
		open.add(startNode);
		closed.put(start, startNode);

		int expanded = 0;
		int maxOpen = 0;
		// Ends after maxNodesExpanded polls even if nodes remain queued.
		while (!open.isEmpty() && expanded < maxNodesExpanded) {
			Node current = open.poll();
			expanded++;
			if (open.size() > maxOpen) {
				maxOpen = open.size();
			}

			if (isGoal(current.pos, goalCenter)) {
				return reconstructPath(current);
			}

			// Walks the whole parent chain on each expansion.
			int climbCount = countClimbSegments(current);
			for (WalkabilityGraph.GraphEdge edge : WalkabilityGraph.neighbors(mob, current.pos)) {
				// Once the cap is reached, only further CLIMB_UP edges are dropped; other edges
				// are still followed.
				if (edge.kind == WalkabilityGraph.EdgeKind.CLIMB_UP && climbCount >= maxClimbSegments) {
					continue;
				}
				if (outOfBounds(edge.to, start, radiusBlocks)) {
					continue;
				}
				if (corridor != null && !corridor.accept(edge.to)) {
					continue;
				}
				double modCost = costMod != null ? costMod.modify(edge, current.pos) : edge.cost;
				double g = current.g + modCost;
				Node existing = closed.get(edge.to);
				// Keeps a position only when the new cost is strictly lower; an equal-cost route
				// leaves the earlier node.
				if (existing != null && !(g < existing.g)) {
					continue;
				}
				Node n = new Node(edge.to, current, edge, g, heuristic(edge.to, goalCenter));
				open.add(n);
				closed.put(edge.to, n);
			}
		}
		return Collections.emptyList();
	}

	private static boolean isGoal(BlockPos pos, Vec3 goalCenter) {
		return pos.m_203193_(goalCenter) <= GOAL_ARRIVE_DIST * GOAL_ARRIVE_DIST;
	}

	private static boolean outOfBounds(BlockPos p, BlockPos start, int radius) {
		// Checked per axis, so the region is a cube: with radius 32 and start x 0, x 32 is inside
		// and x 33 is out.
		return Math.abs(p.m_123341_() - start.m_123341_()) > radius
				|| Math.abs(p.m_123342_() - start.m_123342_()) > radius
				|| Math.abs(p.m_123343_() - start.m_123343_()) > radius;
	}

	private static double heuristic(BlockPos a, Vec3 goalCenter) {
		return Math.sqrt(a.m_203193_(goalCenter));
	}

	private static int countClimbSegments(Node node) {
		int count = 0;
		Node cur = node;
		while (cur != null && cur.parent != null) {
			if (cur.edge != null && cur.edge.kind == WalkabilityGraph.EdgeKind.CLIMB_UP) {
				count++;
			}
			cur = cur.parent;
		}
		return count;
	}

	private static List<WalkabilityGraph.GraphEdge> reconstructPath(Node node) {
		List<WalkabilityGraph.GraphEdge> path = new ArrayList<>();
		Node cur = node;
		while (cur != null && cur.parent != null) {
			// Prepending turns the goal-to-start parent chain into start-to-goal order; the start
			// node's null edge is excluded.
			path.add(0, cur.edge);
			cur = cur.parent;
		}
		return path;
	}

	private static final class Node {
		final BlockPos pos;
		final Node parent;
		final WalkabilityGraph.GraphEdge edge;
		final double g;
		final double f;

		Node(BlockPos pos, Node parent, WalkabilityGraph.GraphEdge edge, double g, double h) {
			this.pos = pos;
			this.parent = parent;
			this.edge = edge;
			this.g = g;
			// The open queue polls the lowest f first.
			this.f = g + h;
		}
	}

	@FunctionalInterface
	public interface CostModifier {
		/**
		 * When supplied, its result replaces edge.cost for each candidate edge.
		 */
		double modify(WalkabilityGraph.GraphEdge edge, BlockPos fromPos);
	}

	@FunctionalInterface
	public interface NodePredicate {
		boolean accept(BlockPos pos);
	}
}
