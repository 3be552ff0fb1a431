/*
 * Builds a coarse navigation graph with one WALKABLE_SAMPLE node per loaded chunk, all at the
 * region's mid-height, joined by walk edges to loaded chunks directly beside them on four sides.
 * Node ids run from 1 in the iteration order of a list copied from the chunk set. Sets of 16 or
 * more chunks build their nodes through PerfExecutor, with a sequential rebuild if that run
 * throws.
 */
package com.example.teammanagement.nav;

import com.example.teammanagement.perf.PerfExecutor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;

public final class CoarseChunkGraphBuilder {
    private CoarseChunkGraphBuilder() {
    }

    public static RegionalNavGraph build(NavRegion region, Set<ChunkPos> loadedChunks) {
        if (region == null) {
            throw new IllegalArgumentException("Region is required");
        }
        if (loadedChunks == null || loadedChunks.isEmpty()) {
            throw new IllegalArgumentException("At least one loaded chunk is required");
        }

        RegionalNavGraph.Builder builder = RegionalNavGraph.builder(region.id());
        Map<ChunkPos, Integer> nodeIds = new LinkedHashMap<>();
        // Mid-height rounds down: minY 0 and maxY 63 give 0 + 31 = 31; if maxY is below minY the
        // offset is clamped to 0 and minY is used.
        int y = region.minY() + Math.max(0, (region.maxY() - region.minY()) / 2);
        List<ChunkPos> chunks = new ArrayList<>(loadedChunks);
        for (NodeEntry entry : nodeEntries(chunks, y)) {
            nodeIds.put(entry.chunk(), entry.node().id());
            builder.addNode(entry.node());
        }

        // Each chunk of an adjacent pair visits the other, so every pair gets a walk edge from
        // each side; neighbours outside the loaded set are skipped.
        for (Map.Entry<ChunkPos, Integer> entry : nodeIds.entrySet()) {
            ChunkPos chunk = entry.getKey();
            addNeighborEdges(builder, nodeIds, entry.getValue(), new ChunkPos(chunk.f_45578_ + 1, chunk.f_45579_));
            addNeighborEdges(builder, nodeIds, entry.getValue(), new ChunkPos(chunk.f_45578_ - 1, chunk.f_45579_));
            addNeighborEdges(builder, nodeIds, entry.getValue(), new ChunkPos(chunk.f_45578_, chunk.f_45579_ + 1));
            addNeighborEdges(builder, nodeIds, entry.getValue(), new ChunkPos(chunk.f_45578_, chunk.f_45579_ - 1));
        }

        return builder.build();
    }

    private static void addNeighborEdges(
            RegionalNavGraph.Builder builder,
            Map<ChunkPos, Integer> nodeIds,
            int from,
            ChunkPos neighbor
    ) {
        Integer to = nodeIds.get(neighbor);
        if (to != null) {
            builder.addEdge(NavEdge.walk(from, to));
        }
    }

    private static List<NodeEntry> nodeEntries(List<ChunkPos> chunks, int y) {
        // Below 16 chunks the nodes are built directly on the calling thread.
        if (chunks.size() < 16) {
            List<NodeEntry> entries = new ArrayList<>(chunks.size());
            for (int i = 0; i < chunks.size(); i++) {
                entries.add(nodeEntry(i, chunks.get(i), y));
            }
            return entries;
        }
        // Ids come from the list index, not the order work finishes, so parallel and sequential
        // builds give each chunk the same id.
        try {
            return PerfExecutor.mapRange("coarse-nav-nodes", 0, chunks.size(),
                    index -> nodeEntry(index, chunks.get(index), y)).join();
        } catch (RuntimeException ex) {
            // Fall back to sequential construction if the parallel run fails
            List<NodeEntry> entries = new ArrayList<>(chunks.size());
            for (int i = 0; i < chunks.size(); i++) {
                entries.add(nodeEntry(i, chunks.get(i), y));
            }
            return entries;
        }
    }

    private static NodeEntry nodeEntry(int index, ChunkPos chunk, int y) {
        // Ids start at 1, so n chunks use ids 1 to n.
        int id = index + 1;
        return new NodeEntry(
                chunk,
                new NavNode(id, NavNode.Kind.WALKABLE_SAMPLE, chunk.m_151390_(), y, chunk.m_151393_())
        );
    }

    private record NodeEntry(ChunkPos chunk, NavNode node) {
    }
}
