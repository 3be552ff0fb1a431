/*
 * Round-trips a two-node regional graph and its metadata through RegionalNavGraphSerializer's NBT
 * encoding and checks that the metadata, region id, nodes and edges come back equal.
 */
package com.example.teammanagement.nav;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

class RegionalNavGraphSerializerTest {
    @Test
    void graphAndMetadataSurviveEncodeAndDecode() {
        UUID regionId = UUID.randomUUID();
        // The two nodes are linked both ways, by a plain walk edge from 2 to 1 and by a climb from
        // 1 to 2 with its landing type and numeric fields set, so both edge forms pass through the
        // encoder.
        RegionalNavGraph graph = RegionalNavGraph.builder(regionId)
                .addNode(new NavNode(1, NavNode.Kind.WALKABLE_SAMPLE, 0, 64, 0))
                .addNode(new NavNode(2, NavNode.Kind.CLIMB_LANDING, 4, 67, 0))
                .addEdge(NavEdge.walk(2, 1))
                .addEdge(new NavEdge(1, 2, NavEdge.Kind.CLIMB, 3, 0, 3, NavEdge.LandingType.CLIMB_LANDING, 1.5D))
                .build();
        NavGraphMetadata metadata = new NavGraphMetadata(NavGraphMetadata.CURRENT_SCHEMA_VERSION, regionId,
                "minecraft:overworld", "sig", 42L, "loaded_snapshot", 4, 3, 1, 60, 80);

        CompoundTag tag = RegionalNavGraphSerializer.encode(new PersistentRegionalNavGraph(metadata, graph));
        PersistentRegionalNavGraph back = RegionalNavGraphSerializer.decodeOrThrow(tag);

        // Every comparison uses equals, so the decoded metadata, nodes and edges must equal the
        // originals by value, not merely be present.
        assertEquals(metadata, back.metadata());
        assertEquals(regionId, back.graph().regionId());
        assertEquals(graph.nodes(), back.graph().nodes());
        assertEquals(graph.edges(), back.graph().edges());
    }
}
