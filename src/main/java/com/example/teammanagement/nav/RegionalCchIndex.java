/*
 * Builds a routing index over a RegionalNavGraph and answers route queries on it. build turns each
 * edge into an arc, then visits nodes in ascending degree order and adds shortcut arcs that join
 * one incoming and one outgoing original arc of the visited node. route runs a Dijkstra search
 * over original and shortcut arcs, pricing arcs lazily for the given profile. reconstruct then
 * expands the chosen shortcuts back into graph edges, and the immutable index can serve many
 * queries with different profiles.
 */
package com.example.teammanagement.nav;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;

public final class RegionalCchIndex {
    /**
     * Size limits checked by canBuild; MAX_CCH_SHORTCUTS caps how many shortcut arcs build adds.
     */
    public static final int MAX_CCH_NODES = 2048;
    public static final int MAX_CCH_EDGES = 16384;
    public static final int MAX_CCH_SHORTCUTS = 32768;

    private final RegionalNavGraph graph;
    private final List<Arc> arcs;
    /**
     * Maps a node id to the ids of every arc, original or shortcut, that starts there; an arc id
     * is its position in arcs, and nodes with no such arc have no entry.
     */
    private final Map<Integer, List<Integer>> outgoingArcIds;

    private RegionalCchIndex(RegionalNavGraph graph, List<Arc> arcs, Map<Integer, List<Integer>> outgoingArcIds) {
        this.graph = graph;
        this.arcs = Collections.unmodifiableList(new ArrayList<>(arcs));
        Map<Integer, List<Integer>> immutableOutgoing = new HashMap<>();
        for (Map.Entry<Integer, List<Integer>> entry : outgoingArcIds.entrySet()) {
            immutableOutgoing.put(entry.getKey(), Collections.unmodifiableList(new ArrayList<>(entry.getValue())));
        }
        this.outgoingArcIds = Collections.unmodifiableMap(immutableOutgoing);
    }

    public static boolean canBuild(RegionalNavGraph graph) {
        return graph != null
            && !graph.nodes().isEmpty()
            && graph.nodes().size() <= MAX_CCH_NODES
            && graph.edges().size() <= MAX_CCH_EDGES;
    }

    public static RegionalCchIndex build(RegionalNavGraph graph) {
        if (!canBuild(graph)) {
            throw new IllegalArgumentException("Regional graph is not suitable for CCH indexing");
        }
        List<Arc> arcs = new ArrayList<>();
        Map<Integer, List<Integer>> outgoing = new HashMap<>();
        // These two maps only ever hold original arcs, while outgoing also receives every shortcut
        // and becomes the search adjacency.
        Map<Integer, List<Integer>> incomingOriginal = new HashMap<>();
        Map<Integer, List<Integer>> outgoingOriginal = new HashMap<>();

        for (int edgeIndex = 0; edgeIndex < graph.edges().size(); edgeIndex++) {
            NavEdge edge = graph.edges().get(edgeIndex);
            // arcs is empty before this loop and gains one arc per edge, so an original arc's id
            // equals its edge index.
            int arcId = arcs.size();
            arcs.add(Arc.original(edge.fromNodeId(), edge.toNodeId(), edgeIndex));
            outgoing.computeIfAbsent(edge.fromNodeId(), ignored -> new ArrayList<>()).add(arcId);
            outgoingOriginal.computeIfAbsent(edge.fromNodeId(), ignored -> new ArrayList<>()).add(arcId);
            incomingOriginal.computeIfAbsent(edge.toNodeId(), ignored -> new ArrayList<>()).add(arcId);
        }

        int shortcutCount = 0;
        for (NavNode contracted : contractionOrder(graph, incomingOriginal, outgoingOriginal)) {
            List<Integer> incoming = incomingOriginal.getOrDefault(contracted.id(), List.of());
            List<Integer> out = outgoingOriginal.getOrDefault(contracted.id(), List.of());
            // Nodes whose incoming times outgoing count exceeds 64 get no shortcuts: 8 in and 8
            // out are processed, 8 in and 9 out (72) are skipped.
            if (incoming.size() * out.size() > 64) {
                continue;
            }
            // Because the arc lists hold only originals, every shortcut has two original children:
            // edge 3 from A to B and edge 7 from B to C give a shortcut A to C with children 3 and
            // 7.
            for (int inId : incoming) {
                Arc in = arcs.get(inId);
                for (int outId : out) {
                    Arc next = arcs.get(outId);
                    // Skips a pair that would leave a node and come straight back, such as A to B
                    // to A.
                    if (in.fromNodeId() == next.toNodeId()) {
                        continue;
                    }
                    // Once the cap is reached, the index is returned with the shortcuts added so
                    // far and later nodes are not visited.
                    if (shortcutCount >= MAX_CCH_SHORTCUTS) {
                        return new RegionalCchIndex(graph, arcs, outgoing);
                    }
                    int arcId = arcs.size();
                    arcs.add(Arc.shortcut(in.fromNodeId(), next.toNodeId(), inId, outId));
                    outgoing.computeIfAbsent(in.fromNodeId(), ignored -> new ArrayList<>()).add(arcId);
                    shortcutCount++;
                }
            }
        }
        return new RegionalCchIndex(graph, arcs, outgoing);
    }

    /**
     * Returns empty for a null profile, an unknown start or target (graph.node throws), an
     * unreachable target or a search past the expansion cap; equal endpoints give a one-node route
     * of cost 0.
     */
    public Optional<RegionalRoute> route(int startNodeId, int targetNodeId, MobTraversalProfile profile) {
        if (profile == null) {
            return Optional.empty();
        }
        try {
            graph.node(startNodeId);
            graph.node(targetNodeId);
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
        if (startNodeId == targetNodeId) {
            return Optional.of(new RegionalRoute(graph.regionId(), List.of(graph.node(startNodeId)), List.of(), 0.0D));
        }
        Map<Integer, Double> bestCost = new HashMap<>();
        Map<Integer, Integer> previousArc = new HashMap<>();
        // Dijkstra with lazy deletion: a node may be queued several times, and polled entries
        // costlier than its best known cost are skipped.
        PriorityQueue<SearchState> open = new PriorityQueue<>(Comparator.comparingDouble(SearchState::cost));
        // Arc costs depend on the profile, so they are memoised per query; NaN marks an arc not
        // yet priced.
        double[] costMemo = new double[arcs.size()];
        Arrays.fill(costMemo, Double.NaN);
        bestCost.put(startNodeId, 0.0D);
        open.add(new SearchState(startNodeId, 0.0D));
        int expansions = 0;
        while (!open.isEmpty()) {
            SearchState current = open.poll();
            double known = bestCost.getOrDefault(current.nodeId(), Double.POSITIVE_INFINITY);
            if (current.cost() > known) {
                continue;
            }
            if (current.nodeId() == targetNodeId) {
                break;
            }
            // More than 40000 expanded nodes ends the query with no route.
            if (++expansions > 40000) {
                return Optional.empty();
            }
            for (int arcId : outgoingArcIds.getOrDefault(current.nodeId(), List.of())) {
                Arc arc = arcs.get(arcId);
                double arcCost = arcCost(arcId, profile, costMemo);
                // Infinite cost means the profile forbids the edge or a shortcut contains a
                // forbidden edge, so the arc is not followed.
                if (!Double.isFinite(arcCost)) {
                    continue;
                }
                double nextCost = current.cost() + arcCost;
                if (nextCost < bestCost.getOrDefault(arc.toNodeId(), Double.POSITIVE_INFINITY)) {
                    bestCost.put(arc.toNodeId(), nextCost);
                    previousArc.put(arc.toNodeId(), arcId);
                    open.add(new SearchState(arc.toNodeId(), nextCost));
                }
            }
        }
        Double totalCost = bestCost.get(targetNodeId);
        if (totalCost == null) {
            return Optional.empty();
        }
        return Optional.of(reconstruct(startNodeId, targetNodeId, previousArc, totalCost));
    }

    int shortcutCountForTest() {
        int count = 0;
        for (Arc arc : arcs) {
            if (arc.originalEdgeIndex() < 0) {
                count++;
            }
        }
        return count;
    }

    private RegionalRoute reconstruct(
        int startNodeId,
        int targetNodeId,
        Map<Integer, Integer> previousArc,
        double totalCost
    ) {
        List<Integer> routeArcIds = new ArrayList<>();
        // Follows previousArc from the target back to the start, collecting arcs in reverse travel
        // order; a node without a recorded arc throws.
        for (int cursor = targetNodeId; cursor != startNodeId;) {
            Integer predecessorArcId = previousArc.get(cursor);
            if (predecessorArcId == null) {
                throw new IllegalStateException("Missing predecessor for CCH route");
            }
            routeArcIds.add(predecessorArcId);
            cursor = arcs.get(predecessorArcId).fromNodeId();
        }
        Collections.reverse(routeArcIds);

        List<Integer> originalEdgeIndexes = new ArrayList<>();
        for (int routeArcId : routeArcIds) {
            // Replaces each shortcut by its original edges, so the route holds only graph edges
            // while totalCost stays the search cost.
            expandArc(routeArcId, originalEdgeIndexes);
        }
        List<NavEdge> routeEdges = new ArrayList<>();
        List<NavNode> routeNodes = new ArrayList<>();
        routeNodes.add(graph.node(startNodeId));
        // The route starts at the start node and adds each edge's target, giving one more node
        // than edges.
        for (int edgeIndex : originalEdgeIndexes) {
            NavEdge edge = graph.edges().get(edgeIndex);
            routeEdges.add(edge);
            routeNodes.add(graph.node(edge.toNodeId()));
        }
        return new RegionalRoute(graph.regionId(), routeNodes, routeEdges, totalCost);
    }

    /**
     * Appends the original edge indexes under an arc in travel order: an original arc adds itself,
     * a shortcut expands its first child before its second.
     */
    private void expandArc(int arcId, List<Integer> originalEdgeIndexes) {
        Arc arc = arcs.get(arcId);
        if (arc.originalEdgeIndex() >= 0) {
            originalEdgeIndexes.add(arc.originalEdgeIndex());
            return;
        }
        expandArc(arc.leftChildArcId(), originalEdgeIndexes);
        expandArc(arc.rightChildArcId(), originalEdgeIndexes);
    }

    /**
     * An original edge costs RegionalRoutePlanner.edgeCost when the profile allows it and infinity
     * otherwise; a shortcut costs its two children summed, or infinity if either is infinite.
     */
    private double arcCost(int arcId, MobTraversalProfile profile, double[] memo) {
        double cached = memo[arcId];
        if (!Double.isNaN(cached)) {
            return cached;
        }
        Arc arc = arcs.get(arcId);
        double cost;
        if (arc.originalEdgeIndex() >= 0) {
            NavEdge edge = graph.edges().get(arc.originalEdgeIndex());
            cost = profile.allows(edge) ? RegionalRoutePlanner.edgeCost(graph, edge) : Double.POSITIVE_INFINITY;
        } else {
            double left = arcCost(arc.leftChildArcId(), profile, memo);
            double right = arcCost(arc.rightChildArcId(), profile, memo);
            cost = Double.isFinite(left) && Double.isFinite(right) ? left + right : Double.POSITIVE_INFINITY;
        }
        memo[arcId] = cost;
        return cost;
    }

    /**
     * Sorts by the number of original arcs entering and leaving each node, lowest first, ties by
     * id: one in and one out comes before three arcs.
     */
    private static List<NavNode> contractionOrder(
        RegionalNavGraph graph,
        Map<Integer, List<Integer>> incoming,
        Map<Integer, List<Integer>> outgoing
    ) {
        List<NavNode> nodes = new ArrayList<>(graph.nodes());
        nodes.sort(Comparator
            .comparingInt((NavNode node) -> incoming.getOrDefault(node.id(), List.of()).size()
                + outgoing.getOrDefault(node.id(), List.of()).size())
            .thenComparingInt(NavNode::id));
        return nodes;
    }

    /**
     * An original arc carries its edge index and -1 for both children; a shortcut carries -1 as
     * edge index and the arc ids of its two halves.
     */
    private static record Arc(
        int fromNodeId,
        int toNodeId,
        int originalEdgeIndex,
        int leftChildArcId,
        int rightChildArcId
    ) {
        private static Arc original(int fromNodeId, int toNodeId, int originalEdgeIndex) {
            return new Arc(fromNodeId, toNodeId, originalEdgeIndex, -1, -1);
        }

        private static Arc shortcut(int fromNodeId, int toNodeId, int leftChildArcId, int rightChildArcId) {
            return new Arc(fromNodeId, toNodeId, -1, leftChildArcId, rightChildArcId);
        }
    }

    private static record SearchState(int nodeId, double cost) {
    }
}
