/*
 * Holds an immutable navigation graph for one region and indexes it for lookup. The Builder
 * collects nodes and edges without checks, and build passes them to the constructor, which copies
 * the lists, rejects duplicate node ids and edges whose endpoints are not nodes, and groups edges
 * by source node. Lookups then read these indexes: node throws for an unknown id, and edgesFrom
 * returns an empty list for a node with no outgoing edges.
 */
package com.example.teammanagement.nav;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class RegionalNavGraph {
    private final UUID regionId;
    private final List<NavNode> nodes;
    private final List<NavEdge> edges;
    /**
     * Keyed in node insertion order; filled before the edge loop, which checks endpoints against
     * it.
     */
    private final Map<Integer, NavNode> nodesById;
    private final Map<Integer, List<NavEdge>> edgesByFromNode;

    private RegionalNavGraph(UUID regionId, List<NavNode> nodes, List<NavEdge> edges) {
        this.regionId = regionId;
        this.nodes = Collections.unmodifiableList(new ArrayList<>(nodes));
        this.edges = Collections.unmodifiableList(new ArrayList<>(edges));

        Map<Integer, NavNode> byId = new LinkedHashMap<>();
        for (NavNode node : nodes) {
            // put returns the earlier node for a repeated id, so a second node with id 5 fails the
            // build.
            if (byId.put(node.id(), node) != null) {
                throw new IllegalArgumentException("Duplicate nav node id: " + node.id());
            }
        }
        this.nodesById = Collections.unmodifiableMap(byId);

        // Edges keep their insertion order within each source node's list.
        Map<Integer, List<NavEdge>> byFrom = new LinkedHashMap<>();
        for (NavEdge edge : edges) {
            if (!byId.containsKey(edge.fromNodeId())) {
                throw new IllegalArgumentException("Unknown nav edge source node id: " + edge.fromNodeId());
            }
            if (!byId.containsKey(edge.toNodeId())) {
                throw new IllegalArgumentException("Unknown nav edge target node id: " + edge.toNodeId());
            }
            byFrom.computeIfAbsent(edge.fromNodeId(), ignored -> new ArrayList<>()).add(edge);
        }
        Map<Integer, List<NavEdge>> immutableByFrom = new LinkedHashMap<>();
        for (Map.Entry<Integer, List<NavEdge>> entry : byFrom.entrySet()) {
            immutableByFrom.put(entry.getKey(), Collections.unmodifiableList(new ArrayList<>(entry.getValue())));
        }
        this.edgesByFromNode = Collections.unmodifiableMap(immutableByFrom);
    }

    public static Builder builder(UUID regionId) {
        return new Builder(regionId);
    }

    public UUID regionId() {
        return regionId;
    }

    public List<NavNode> nodes() {
        return nodes;
    }

    public List<NavEdge> edges() {
        return edges;
    }

    public List<NavEdge> edgesFrom(int nodeId) {
        return edgesByFromNode.getOrDefault(nodeId, List.of());
    }

    /**
     * Unknown ids throw IllegalArgumentException rather than returning null;
     * RegionalCchIndex.route catches this to reject invalid ids.
     */
    public NavNode node(int nodeId) {
        NavNode node = nodesById.get(nodeId);
        if (node == null) {
            throw new IllegalArgumentException("Unknown nav node id: " + nodeId);
        }
        return node;
    }

    /**
     * Linear scan over all nodes, returning the matches in insertion order as an unmodifiable
     * list.
     */
    public List<NavNode> nodesOfKind(NavNode.Kind kind) {
        List<NavNode> matches = new ArrayList<>();
        for (NavNode node : nodes) {
            if (node.kind() == kind) {
                matches.add(node);
            }
        }
        return Collections.unmodifiableList(matches);
    }

    public static final class Builder {
        private final UUID regionId;
        private final List<NavNode> nodes = new ArrayList<>();
        private final List<NavEdge> edges = new ArrayList<>();

        private Builder(UUID regionId) {
            // Only the region id is checked here; nodes and edges are validated when build runs.
            if (regionId == null) {
                throw new IllegalArgumentException("Region id is required");
            }
            this.regionId = regionId;
        }

        public Builder addNode(NavNode node) {
            nodes.add(node);
            return this;
        }

        public Builder addEdge(NavEdge edge) {
            edges.add(edge);
            return this;
        }

        public RegionalNavGraph build() {
            return new RegionalNavGraph(regionId, nodes, edges);
        }
    }
}
