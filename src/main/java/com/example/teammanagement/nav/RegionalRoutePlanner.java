/*
 * Keeps a static registry of navigation graphs per dimension, keyed by region id, and finds
 * least-cost routes through them. A request by position snaps both points to their nearest nodes,
 * then asks a lazily built RegionalCchIndex for that graph and falls back to a Dijkstra search
 * over the edges the profile allows when the index can't be built, throws or returns nothing. The
 * registry and index cache share the class lock, but routing itself is unsynchronized except for
 * the cache lookup. routeRegisteredGraph ties these together by routing inside each region that
 * contains both points.
 */
package com.example.teammanagement.nav;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

public final class RegionalRoutePlanner {
    /**
     * Graphs over the node or edge cap are refused outright; the expansion cap bounds how many
     * nodes Dijkstra may settle before giving up with an empty result.
     */
    public static final int MAX_ROUTE_NODES = 40_000;
    public static final int MAX_ROUTE_EDGES = 160_000;
    public static final int MAX_ROUTE_EXPANSIONS = 40_000;
    /**
     * Outer key is the dimension key, inner key the region id; LinkedHashMap keeps registration
     * order, which fixes the order seen by graphsForDimension and diagnostics. Registering a
     * second graph with the same region id replaces the first.
     */
    private static final Map<String, Map<UUID, RegionalNavGraph>> GRAPHS_BY_DIMENSION = new LinkedHashMap<>();
    /**
     * Indexes are built on first use and held weakly by graph, so an entry can go once nothing
     * else references its graph; clearGraphs empties it with the registry.
     */
    private static final Map<RegionalNavGraph, RegionalCchIndex> CCH_BY_GRAPH = new WeakHashMap<>();

    private RegionalRoutePlanner() {
    }

    public static synchronized void registerGraph(String dimensionKey, RegionalNavGraph graph) {
        if (dimensionKey == null || dimensionKey.isBlank()) {
            throw new IllegalArgumentException("Dimension key is required");
        }
        if (graph == null) {
            throw new IllegalArgumentException("Graph is required");
        }
        // Creates the dimension's inner map on first registration.
        GRAPHS_BY_DIMENSION.computeIfAbsent(dimensionKey, ignored -> new LinkedHashMap<>())
                .put(graph.regionId(), graph);
    }

    public static synchronized void clearGraphsForTest() {
        clearGraphs();
    }

    public static synchronized void clearGraphs() {
        GRAPHS_BY_DIMENSION.clear();
        CCH_BY_GRAPH.clear();
    }

    public static synchronized int graphCount(String dimensionKey) {
        Map<UUID, RegionalNavGraph> graphs = GRAPHS_BY_DIMENSION.get(dimensionKey);
        return graphs == null ? 0 : graphs.size();
    }

    public static synchronized Optional<RegionalNavGraph> graphForRegion(String dimensionKey, UUID regionId) {
        if (dimensionKey == null || regionId == null) {
            return Optional.empty();
        }
        Map<UUID, RegionalNavGraph> graphs = GRAPHS_BY_DIMENSION.get(dimensionKey);
        if (graphs == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(graphs.get(regionId));
    }

    public static synchronized List<RegionalNavGraph> graphsForDimension(String dimensionKey) {
        Map<UUID, RegionalNavGraph> graphs = GRAPHS_BY_DIMENSION.get(dimensionKey);
        if (graphs == null || graphs.isEmpty()) {
            return List.of();
        }
        return List.copyOf(graphs.values());
    }

    /**
     * Example output for one graph: "navgraphs dimension=overworld graphs=1 | id=<uuid> nodes=3
     * edges=4"; a null key prints as empty and an unknown one reports graphs=0.
     */
    public static synchronized String diagnostics(String dimensionKey) {
        Map<UUID, RegionalNavGraph> graphs = GRAPHS_BY_DIMENSION.get(dimensionKey);
        int count = graphs == null ? 0 : graphs.size();
        StringBuilder out = new StringBuilder("navgraphs dimension=")
                .append(dimensionKey == null ? "" : dimensionKey)
                .append(" graphs=")
                .append(count);
        if (graphs != null) {
            for (RegionalNavGraph graph : graphs.values()) {
                out.append(" | id=")
                        .append(graph.regionId())
                        .append(" nodes=")
                        .append(graph.nodes().size())
                        .append(" edges=")
                        .append(graph.edges().size());
            }
        }
        return out.toString();
    }

    /**
     * Both positions may snap to the same node, which yields a one-node route of cost zero; a null
     * profile is rejected in the id overload.
     */
    public static Optional<RegionalRoute> route(
            RegionalNavGraph graph,
            Vec3 start,
            Vec3 target,
            MobTraversalProfile profile
    ) {
        if (!isGraphRoutable(graph)) {
            return Optional.empty();
        }

        Optional<NavNode> startNode = nearestNode(graph, start);
        Optional<NavNode> targetNode = nearestNode(graph, target);
        if (startNode.isEmpty() || targetNode.isEmpty()) {
            return Optional.empty();
        }
        return route(graph, startNode.get().id(), targetNode.get().id(), profile);
    }

    /**
     * Returns empty rather than throwing for a null graph or profile, an oversized graph, or an id
     * the graph rejects.
     */
    public static Optional<RegionalRoute> route(
            RegionalNavGraph graph,
            int startNodeId,
            int targetNodeId,
            MobTraversalProfile profile
    ) {
        if (graph == null || profile == null) {
            return Optional.empty();
        }
        if (!isGraphRoutable(graph)) {
            return Optional.empty();
        }
        try {
            // graph.node is used only as a validity check here: its IllegalArgumentException marks
            // an unknown id.
            graph.node(startNodeId);
            graph.node(targetNodeId);
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
        if (startNodeId == targetNodeId) {
            return Optional.of(new RegionalRoute(graph.regionId(), List.of(graph.node(startNodeId)), List.of(), 0.0));
        }

        // An empty indexed result is not final; it falls through to the plain search below.
        Optional<RegionalRoute> accelerated = routeWithCch(graph, startNodeId, targetNodeId, profile);
        if (accelerated.isPresent()) {
            return accelerated;
        }

        // bestCost holds the cheapest cost found so far per node and previousEdge the edge that
        // achieved it; the queue may hold stale duplicates of a node.
        Map<Integer, Double> bestCost = new HashMap<>();
        Map<Integer, NavEdge> previousEdge = new HashMap<>();
        PriorityQueue<SearchState> open = new PriorityQueue<>(Comparator.comparingDouble(SearchState::cost));
        int expansions = 0;
        bestCost.put(startNodeId, 0.0);
        open.add(new SearchState(startNodeId, 0.0));

        while (!open.isEmpty()) {
            SearchState current = open.poll();
            double knownCost = bestCost.getOrDefault(current.nodeId(), Double.POSITIVE_INFINITY);
            // A popped entry costing more than the recorded best is an outdated duplicate and is
            // skipped instead of being removed from the queue on improvement.
            if (current.cost() > knownCost) {
                continue;
            }
            // Stopping when the target is popped is correct because every edge costs at least
            // 0.001, so its cost can no longer drop.
            if (current.nodeId() == targetNodeId) {
                break;
            }
            // The count covers settled non-target nodes; passing the cap returns empty even if a
            // path to the target was already found.
            if (++expansions > MAX_ROUTE_EXPANSIONS) {
                return Optional.empty();
            }
            for (NavEdge edge : graph.edgesFrom(current.nodeId())) {
                if (!profile.allows(edge)) {
                    continue;
                }
                double nextCost = current.cost() + edgeCost(graph, edge);
                if (nextCost < bestCost.getOrDefault(edge.toNodeId(), Double.POSITIVE_INFINITY)) {
                    bestCost.put(edge.toNodeId(), nextCost);
                    previousEdge.put(edge.toNodeId(), edge);
                    open.add(new SearchState(edge.toNodeId(), nextCost));
                }
            }
        }

        // No entry means the target was never reached through allowed edges.
        Double totalCost = bestCost.get(targetNodeId);
        if (totalCost == null) {
            return Optional.empty();
        }
        return Optional.of(reconstruct(graph, startNodeId, targetNodeId, previousEdge, totalCost));
    }

    /**
     * Builds the index under the class lock so two threads can't build one graph at once, then
     * queries outside it. Any RuntimeException from building or querying becomes empty, sending
     * the caller to Dijkstra; a failed build stores nothing, so it is retried next call.
     */
    private static Optional<RegionalRoute> routeWithCch(
            RegionalNavGraph graph,
            int startNodeId,
            int targetNodeId,
            MobTraversalProfile profile
    ) {
        if (!RegionalCchIndex.canBuild(graph)) {
            return Optional.empty();
        }
        try {
            RegionalCchIndex index;
            synchronized (RegionalRoutePlanner.class) {
                index = CCH_BY_GRAPH.computeIfAbsent(graph, RegionalCchIndex::build);
            }
            return index.route(startNodeId, targetNodeId, profile);
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Linear scan over every node; on equal distances the first node in list order wins. Example:
     * a node at (10, 64, 10) and position (10.5, 64, 10.5) give distance 0, since x and z are
     * measured from the block centre.
     */
    public static Optional<NavNode> nearestNode(RegionalNavGraph graph, Vec3 position) {
        if (graph == null || position == null || graph.nodes().isEmpty()) {
            return Optional.empty();
        }
        NavNode nearest = null;
        double nearestDistance = Double.POSITIVE_INFINITY;
        for (NavNode node : graph.nodes()) {
            double distance = distanceSq(node, position);
            if (distance < nearestDistance) {
                nearest = node;
                nearestDistance = distance;
            }
        }
        return Optional.ofNullable(nearest);
    }

    /**
     * Regions are tried in NavRegionManager.list order; a region without a registered graph, or
     * whose graph finds no route, is skipped and the next containing region is tried.
     */
    public static Optional<RegionalRoute> routeRegisteredGraph(
            String dimensionKey,
            Vec3 start,
            Vec3 target,
            MobTraversalProfile profile
    ) {
        if (dimensionKey == null || start == null || target == null || profile == null) {
            return Optional.empty();
        }
        for (NavRegion region : NavRegionManager.list(dimensionKey)) {
            if (!contains(region, start) || !contains(region, target)) {
                continue;
            }
            RegionalNavGraph graph = graphForRegion(dimensionKey, region.id()).orElse(null);
            if (graph == null) {
                continue;
            }
            Optional<RegionalRoute> route = route(graph, start, target, profile);
            if (route.isPresent()) {
                return route;
            }
        }
        return Optional.empty();
    }

    private static boolean isGraphRoutable(RegionalNavGraph graph) {
        return graph != null
                && graph.nodes().size() <= MAX_ROUTE_NODES
                && graph.edges().size() <= MAX_ROUTE_EDGES;
    }

    /**
     * Euclidean length floored at 0.001, so coincident nodes still cost something, plus the hazard
     * penalty with negatives clamped to 0. Example: nodes (0,0,0) and (3,4,0) with penalty 2 cost
     * 5 + 2 = 7; with penalty -1 they cost 5.
     */
    static double edgeCost(RegionalNavGraph graph, NavEdge edge) {
        NavNode from = graph.node(edge.fromNodeId());
        NavNode to = graph.node(edge.toNodeId());
        return Math.max(0.001, distance(from, to)) + Math.max(0.0, edge.hazardPenalty());
    }

    /**
     * Follows predecessor edges back from the target, then reverses them into start-to-target
     * order; the node list is the start plus each edge's end node, so it always has one more entry
     * than the edge list.
     */
    private static RegionalRoute reconstruct(
            RegionalNavGraph graph,
            int startNodeId,
            int targetNodeId,
            Map<Integer, NavEdge> previousEdge,
            double totalCost
    ) {
        List<NavEdge> edges = new ArrayList<>();
        int cursor = targetNodeId;
        while (cursor != startNodeId) {
            NavEdge edge = previousEdge.get(cursor);
            // A gap in the chain means the predecessor map is inconsistent, so this fails loudly
            // instead of returning a partial route.
            if (edge == null) {
                throw new IllegalStateException("Missing predecessor for regional route");
            }
            edges.add(edge);
            cursor = edge.fromNodeId();
        }
        Collections.reverse(edges);

        List<NavNode> nodes = new ArrayList<>();
        nodes.add(graph.node(startNodeId));
        for (NavEdge edge : edges) {
            nodes.add(graph.node(edge.toNodeId()));
        }
        return new RegionalRoute(graph.regionId(), nodes, edges, totalCost);
    }

    /**
     * Height is checked against the inclusive minY..maxY range before the chunk lookup.
     */
    private static boolean contains(NavRegion region, Vec3 position) {
        int y = (int) Math.floor(position.f_82480_);
        if (y < region.minY() || y > region.maxY()) {
            return false;
        }
        // Flooring before the cast keeps negative coordinates right: -0.5 floors to -1 and -1 >> 4
        // is chunk -1, where a plain cast would give 0. Likewise 17 >> 4 is chunk 1.
        ChunkPos chunk = new ChunkPos((int) Math.floor(position.f_82479_) >> 4, (int) Math.floor(position.f_82481_) >> 4);
        return region.chunks().contains(chunk);
    }

    private static double distance(NavNode a, NavNode b) {
        double dx = a.x() - b.x();
        double dy = a.y() - b.y();
        double dz = a.z() - b.z();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static double distanceSq(NavNode node, Vec3 position) {
        double dx = node.x() + 0.5 - position.f_82479_;
        double dy = node.y() - position.f_82480_;
        double dz = node.z() + 0.5 - position.f_82481_;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * One queue entry: the node and the path cost when it was pushed.
     */
    private record SearchState(int nodeId, double cost) {
    }
}
