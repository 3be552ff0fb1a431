/*
 * Checks that a graph registered for a dimension is routed over once a region covering its chunks
 * exists. The route must carry the region's id and follow the walk detour, and the same points in
 * another dimension must give no route.
 */
package com.example.teammanagement.nav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RegionalRouteRegistryTest {
    private static final String OVERWORLD = "minecraft:overworld";

    /**
     * The region manager and planner keep static state shared across tests, so both are cleared
     * before and after each one.
     */
    @BeforeEach
    @AfterEach
    void clear() {
        NavRegionManager.clearForServerLifecycle();
        RegionalRoutePlanner.clearGraphsForTest();
    }

    @Test
    void routeRunsOverTheRegisteredGraphOfACreatedRegion() {
        // Chunks (0,0) and (1,0) span block x 0 to 31, so all three nodes at x 2, 15 and 28 and
        // both route endpoints lie inside this region.
        NavRegion region = NavRegionManager.create("yard", OVERWORLD, Set.of(new ChunkPos(0, 0), new ChunkPos(1, 0)),
                60, 80, -64, 320, null, 0L);
        // 1 -> 2 -> 3 walks round a detour; the shorter direct edge 1 -> 3 is a climb a non-climber may not take.
        RegionalNavGraph graph = RegionalNavGraph.builder(region.id())
                .addNode(new NavNode(1, NavNode.Kind.WALKABLE_SAMPLE, 2, 64, 2))
                .addNode(new NavNode(2, NavNode.Kind.CHUNK_PORTAL, 15, 64, 10))
                .addNode(new NavNode(3, NavNode.Kind.WALKABLE_SAMPLE, 28, 64, 2))
                .addEdge(NavEdge.walk(1, 2))
                .addEdge(NavEdge.walk(2, 3))
                .addEdge(new NavEdge(1, 3, NavEdge.Kind.CLIMB, 4, 0, 0, NavEdge.LandingType.CLIMB_LANDING, 0.0D))
                .build();
        RegionalRoutePlanner.registerGraph(OVERWORLD, graph);
        // The expected node list depends on this profile being unable to use the climb edge, so
        // changing its arguments can change the route.
        MobTraversalProfile walker = MobTraversalProfile.of(false, 0.0D, false, 1, 0, 0);

        // The endpoints sit at the block centres of nodes 1 and 3, so the route is expected to
        // start on node 1 and end on node 3.
        RegionalRoute route = RegionalRoutePlanner.routeRegisteredGraph(OVERWORLD,
                new Vec3(2.5, 64, 2.5), new Vec3(28.5, 64, 2.5), walker).orElseThrow();

        assertEquals(region.id(), route.regionId());
        assertEquals(List.of(1, 2, 3), route.nodes().stream().map(NavNode::id).toList());
        // The graph was registered only under the overworld key, so the same points in the nether
        // must find nothing.
        assertTrue(RegionalRoutePlanner.routeRegisteredGraph("minecraft:the_nether",
                new Vec3(2.5, 64, 2.5), new Vec3(28.5, 64, 2.5), walker).isEmpty());
    }
}
