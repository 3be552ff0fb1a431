/*
 * Converts a persistent regional graph to and from a CompoundTag holding a metadata compound, the
 * region id, a list of node compounds and a list of edge compounds. encode and decodeOrThrow must
 * use the same keys, and enum fields are written by name and read back with valueOf. Decoding
 * rebuilds the graph through RegionalNavGraph.Builder, so its checks on duplicate node ids and
 * unknown edge endpoints also apply to loaded data. decode wraps decodeOrThrow and turns every
 * failure into null.
 */
package com.example.teammanagement.nav;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class RegionalNavGraphSerializer {
    private RegionalNavGraphSerializer() {
    }

    public static CompoundTag encode(PersistentRegionalNavGraph persistentGraph) {
        // A null graph is rejected at once instead of producing a partial tag.
        if (persistentGraph == null) {
            throw new IllegalArgumentException("Persistent graph is required");
        }
        CompoundTag root = new CompoundTag();
        root.m_128365_("metadata", encodeMetadata(persistentGraph.metadata()));
        root.m_128362_("regionId", persistentGraph.graph().regionId());

        // Nodes and edges are written in graph order and read back in the same order, so edge
        // indexes stay the same after a round trip.
        ListTag nodes = new ListTag();
        for (NavNode node : persistentGraph.graph().nodes()) {
            CompoundTag nodeTag = new CompoundTag();
            nodeTag.m_128405_("id", node.id());
            // Kinds are stored by enum constant name, so renaming a constant makes older saved
            // graphs fail valueOf on load.
            nodeTag.m_128359_("kind", node.kind().name());
            nodeTag.m_128405_("x", node.x());
            nodeTag.m_128405_("y", node.y());
            nodeTag.m_128405_("z", node.z());
            nodes.add(nodeTag);
        }
        root.m_128365_("nodes", nodes);

        ListTag edges = new ListTag();
        for (NavEdge edge : persistentGraph.graph().edges()) {
            CompoundTag edgeTag = new CompoundTag();
            edgeTag.m_128405_("from", edge.fromNodeId());
            edgeTag.m_128405_("to", edge.toNodeId());
            edgeTag.m_128359_("kind", edge.kind().name());
            edgeTag.m_128405_("requiredClimbHeight", edge.requiredClimbHeight());
            edgeTag.m_128405_("gapDistance", edge.gapDistance());
            edgeTag.m_128405_("verticalDelta", edge.verticalDelta());
            edgeTag.m_128359_("landingType", edge.landingType().name());
            edgeTag.m_128347_("hazardPenalty", edge.hazardPenalty());
            edges.add(edgeTag);
        }
        root.m_128365_("edges", edges);
        return root;
    }

    /**
     * Catches every Throwable, Errors included, and returns null, so callers cannot tell a missing
     * field from a bad enum name or an invalid graph.
     */
    public static PersistentRegionalNavGraph decode(CompoundTag root) {
        try {
            return decodeOrThrow(root);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static PersistentRegionalNavGraph decodeOrThrow(CompoundTag root) {
        // All four top-level entries must be present before anything is read; otherwise
        // IllegalArgumentException is thrown.
        if (root == null
            || !root.m_128425_("metadata", 10)
            || !root.m_128403_("regionId")
            || !root.m_128425_("nodes", 9)
            || !root.m_128425_("edges", 9)) {
            throw new IllegalArgumentException("Persisted graph is missing required fields");
        }
        // decodeMetadata reports failure as null instead of throwing, which is turned into an
        // exception here.
        NavGraphMetadata metadata = decodeMetadata(root.m_128469_("metadata"));
        if (metadata == null) {
            throw new IllegalArgumentException("Persisted graph metadata is malformed");
        }
        // The graph takes its region id from the root entry, not from the copy inside metadata.
        UUID regionId = root.m_128342_("regionId");
        RegionalNavGraph.Builder builder = RegionalNavGraph.builder(regionId);

        ListTag nodes = root.m_128437_("nodes", 10);
        for (int i = 0; i < nodes.size(); i++) {
            CompoundTag tag = nodes.m_128728_(i);
            // Kind.valueOf throws IllegalArgumentException for an unknown name, which aborts the
            // whole decode.
            builder.addNode(new NavNode(
                tag.m_128451_("id"),
                NavNode.Kind.valueOf(tag.m_128461_("kind")),
                tag.m_128451_("x"),
                tag.m_128451_("y"),
                tag.m_128451_("z")
            ));
        }

        ListTag edges = root.m_128437_("edges", 10);
        for (int i = 0; i < edges.size(); i++) {
            CompoundTag tag = edges.m_128728_(i);
            builder.addEdge(new NavEdge(
                tag.m_128451_("from"),
                tag.m_128451_("to"),
                NavEdge.Kind.valueOf(tag.m_128461_("kind")),
                tag.m_128451_("requiredClimbHeight"),
                tag.m_128451_("gapDistance"),
                tag.m_128451_("verticalDelta"),
                NavEdge.LandingType.valueOf(tag.m_128461_("landingType")),
                tag.m_128459_("hazardPenalty")
            ));
        }
        // build runs the graph's validation, so a duplicate node id or an edge to a missing node
        // throws here.
        return new PersistentRegionalNavGraph(metadata, builder.build());
    }

    private static CompoundTag encodeMetadata(NavGraphMetadata metadata) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("schemaVersion", metadata.schemaVersion());
        tag.m_128362_("regionId", metadata.regionId());
        tag.m_128359_("dimensionKey", metadata.dimensionKey());
        tag.m_128359_("regionSignature", metadata.regionSignature());
        tag.m_128356_("createdTick", metadata.createdTick());
        tag.m_128359_("buildMode", metadata.buildMode());
        tag.m_128405_("chunksRequested", metadata.chunksRequested());
        tag.m_128405_("chunksScanned", metadata.chunksScanned());
        tag.m_128405_("chunksMissing", metadata.chunksMissing());
        tag.m_128405_("minY", metadata.minY());
        tag.m_128405_("maxY", metadata.maxY());
        return tag;
    }

    /**
     * Returns null when the tag has no regionId or reading any field throws; the other fields are
     * read without presence checks.
     */
    private static NavGraphMetadata decodeMetadata(CompoundTag tag) {
        try {
            if (tag == null || !tag.m_128403_("regionId")) {
                return null;
            }
            return new NavGraphMetadata(
                tag.m_128451_("schemaVersion"),
                tag.m_128342_("regionId"),
                tag.m_128461_("dimensionKey"),
                tag.m_128461_("regionSignature"),
                tag.m_128454_("createdTick"),
                tag.m_128461_("buildMode"),
                tag.m_128451_("chunksRequested"),
                tag.m_128451_("chunksScanned"),
                tag.m_128451_("chunksMissing"),
                tag.m_128451_("minY"),
                tag.m_128451_("maxY")
            );
        } catch (Throwable ignored) {
            return null;
        }
    }
}
