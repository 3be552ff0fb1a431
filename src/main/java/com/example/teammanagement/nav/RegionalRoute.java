/*
 * Immutable route result whose compact constructor copies both lists, clamps a negative totalCost
 * to 0 and, when there are edges, requires one more node than edges; an edge-free route may hold
 * any number of nodes, such as the single node given for equal endpoints.
 */
package com.example.teammanagement.nav;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public record RegionalRoute(UUID regionId, List<NavNode> nodes, List<NavEdge> edges, double totalCost) {
    public RegionalRoute(List<NavNode> nodes, List<NavEdge> edges, double totalCost) {
        this(null, nodes, edges, totalCost);
    }

    public RegionalRoute {
        nodes = Collections.unmodifiableList(new ArrayList<>(nodes));
        edges = Collections.unmodifiableList(new ArrayList<>(edges));
        totalCost = Math.max(0.0D, totalCost);
        if (!edges.isEmpty() && nodes.size() != edges.size() + 1) {
            throw new IllegalArgumentException("Route nodes must contain one more entry than route edges");
        }
    }
}
