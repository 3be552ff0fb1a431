/*
 * Sampling and neighbour wiring use the same packed-key scheme as the indoor extractor, but probe
 * only +x and +z and add both directions per pair. A portal pass then runs over each chunk's four
 * sides. Where a walkable cell faces a walkable cell across into another region chunk, both cells
 * get a portal node; the two portals are joined, and each is joined to the sample at its own cell.
 * Portal ids continue from the last sample id, and portals are cached by position.
 */
package com.example.teammanagement.nav;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;

/**
 * Graph extractor that samples walkable cells per chunk.
 *
 * <p>Creates a node for every {@link ChunkVoxelGridBuilder.VoxelGrid#isWalkable(int, int, int)}
 * cell, links horizontally adjacent cells on the same level with bidirectional
 * walk edges, and adds CHUNK_PORTAL nodes on boundaries shared with
 * neighbouring chunks of the region.</p>
 */
public final class LandmarkExtractor {
    public RegionalNavGraph extract(NavRegion region, ChunkVoxelGridBuilder.VoxelGrid grid) {
        if (region == null) {
            throw new IllegalArgumentException("Region is required");
        }
        if (grid == null) {
            throw new IllegalArgumentException("Voxel grid is required");
        }
        if (!region.id().equals(grid.regionId())) {
            throw new IllegalArgumentException("Voxel grid belongs to a different region");
        }

        RegionalNavGraph.Builder builder = RegionalNavGraph.builder(region.id());
        // Maps each packed cell position to its sample node id; the portal pass reads it to attach
        // portals to samples.
        Map<Long, Integer> sampleNodeIds = new LinkedHashMap<>();
        Set<Long> edgeIds = new LinkedHashSet<>();
        int nextNodeId = 1;

        for (ChunkPos pos : region.chunks()) {
            int baseX = pos.m_45604_();
            int baseZ = pos.m_45605_();
            for (int y = region.minY(); y <= region.maxY(); y++) {
                for (int dz = 0; dz < 16; dz++) {
                    for (int dx = 0; dx < 16; dx++) {
                        int x = baseX + dx;
                        int z = baseZ + dz;
                        if (!grid.isWalkable(x, y, z)) {
                            continue;
                        }
                        int nodeId = nextNodeId++;
                        NavNode node = new NavNode(nodeId, NavNode.Kind.WALKABLE_SAMPLE, x, y, z);
                        builder.addNode(node);
                        sampleNodeIds.put(posKey(x, y, z), nodeId);
                    }
                }
            }
        }

        // Probing only +x and +z suffices because both directions are added, so each adjacent pair
        // is found once, from its lower side.
        for (var entry : sampleNodeIds.entrySet()) {
            long key = entry.getKey();
            int x = unpackX(key);
            int y = unpackY(key);
            int z = unpackZ(key);
            int nodeId = entry.getValue();
            addWalkEdgeIfPresent(builder, edgeIds, sampleNodeIds, nodeId, x + 1, y, z);
            addWalkEdgeIfPresent(builder, edgeIds, sampleNodeIds, nodeId, x, y, z + 1);
        }

        // Starting at the next free id keeps portal ids apart from sample ids; with 40 samples,
        // ids 1 to 40 are samples and portals start at 41.
        NextNodeId portalIds = new NextNodeId(nextNodeId);
        Map<Long, Integer> portalNodeIds = new LinkedHashMap<>();
        for (ChunkPos pos : region.chunks()) {
            int baseX = pos.m_45604_();
            int baseZ = pos.m_45605_();
            // The four calls cover the +x side (x = base + 15), the -x side (x = base), the +z
            // side (z = base + 15) and the -z side (z = base), each stepping outward.
            addPortalNodesOnSharedBoundary(region, grid, builder, sampleNodeIds, portalNodeIds, edgeIds, pos, baseX + 15, baseZ, 1, 0, portalIds);
            addPortalNodesOnSharedBoundary(region, grid, builder, sampleNodeIds, portalNodeIds, edgeIds, pos, baseX, baseZ, -1, 0, portalIds);
            addPortalNodesOnSharedBoundary(region, grid, builder, sampleNodeIds, portalNodeIds, edgeIds, pos, baseX, baseZ + 15, 0, 1, portalIds);
            addPortalNodesOnSharedBoundary(region, grid, builder, sampleNodeIds, portalNodeIds, edgeIds, pos, baseX, baseZ, 0, -1, portalIds);
        }

        return builder.build();
    }

    private static void addPortalNodesOnSharedBoundary(
            NavRegion region,
            ChunkVoxelGridBuilder.VoxelGrid grid,
            RegionalNavGraph.Builder builder,
            Map<Long, Integer> sampleNodeIds,
            Map<Long, Integer> portalNodeIds,
            Set<Long> edgeIds,
            ChunkPos sourcePos,
            int startX,
            int startZ,
            int dx,
            int dz,
            NextNodeId portalIds
    ) {
        // Sides facing chunks outside the region are skipped, so the region's outer edge gets no
        // portals.
        ChunkPos neighborPos = new ChunkPos(sourcePos.f_45578_ + dx, sourcePos.f_45579_ + dz);
        if (!region.chunks().contains(neighborPos)) {
            return;
        }

        for (int y = region.minY(); y <= region.maxY(); y++) {
            for (int offset = 0; offset < 16; offset++) {
                // The step picks the axis: on an x side x stays fixed and z runs through the
                // edge's 16 cells, and the reverse on a z side.
                int x = dx == 0 ? startX + offset : startX;
                int z = dz == 0 ? startZ + offset : startZ;
                int nx = x + dx;
                int nz = z + dz;
                if (!grid.containsWorld(nx, y, nz)) {
                    continue;
                }
                if (!grid.isWalkable(x, y, z) || !grid.isWalkable(nx, y, nz)) {
                    continue;
                }

                // A shared boundary is visited twice, once from each chunk with opposite steps.
                // Example: chunks (0,0) and (1,0) meet between x = 15 and x = 16, and both visits
                // resolve to the same cached portal pair, while the edge set drops the repeated
                // edges.
                int leftPortal = getOrAddPortalNode(builder, portalNodeIds, portalIds, x, y, z);
                int rightPortal = getOrAddPortalNode(builder, portalNodeIds, portalIds, nx, y, nz);
                addBidirectionalWalkEdge(builder, edgeIds, leftPortal, rightPortal);
                // Sample and portal at one cell are distinct nodes, so this joins them in both
                // directions.
                addSamplePortalEdgeIfPresent(builder, edgeIds, sampleNodeIds, leftPortal, x, y, z);
                addSamplePortalEdgeIfPresent(builder, edgeIds, sampleNodeIds, rightPortal, nx, y, nz);
            }
        }
    }

    private static int getOrAddPortalNode(
            RegionalNavGraph.Builder builder,
            Map<Long, Integer> portalNodeIds,
            NextNodeId portalIds,
            int x,
            int y,
            int z
    ) {
        // Keyed by packed position, so a corner cell facing two neighbouring chunks keeps one
        // portal node for both sides.
        long key = posKey(x, y, z);
        Integer existing = portalNodeIds.get(key);
        if (existing != null) {
            return existing;
        }
        int nodeId = portalIds.next();
        portalNodeIds.put(key, nodeId);
        builder.addNode(new NavNode(nodeId, NavNode.Kind.CHUNK_PORTAL, x, y, z));
        return nodeId;
    }

    private static void addSamplePortalEdgeIfPresent(
            RegionalNavGraph.Builder builder,
            Set<Long> edgeIds,
            Map<Long, Integer> sampleNodeIds,
            int portalNodeId,
            int x,
            int y,
            int z
    ) {
        Integer sampleNodeId = sampleNodeIds.get(posKey(x, y, z));
        if (sampleNodeId != null) {
            addBidirectionalWalkEdge(builder, edgeIds, sampleNodeId, portalNodeId);
        }
    }

    private static void addWalkEdgeIfPresent(
            RegionalNavGraph.Builder builder,
            Set<Long> edgeIds,
            Map<Long, Integer> nodeIds,
            int fromNodeId,
            int x,
            int y,
            int z
    ) {
        Integer toNodeId = nodeIds.get(posKey(x, y, z));
        if (toNodeId != null) {
            addBidirectionalWalkEdge(builder, edgeIds, fromNodeId, toNodeId);
        }
    }

    private static void addBidirectionalWalkEdge(RegionalNavGraph.Builder builder, Set<Long> edgeIds, int a, int b) {
        addWalkEdge(builder, edgeIds, a, b);
        addWalkEdge(builder, edgeIds, b, a);
    }

    private static void addWalkEdge(RegionalNavGraph.Builder builder, Set<Long> edgeIds, int fromNodeId, int toNodeId) {
        // Directional from/to packing, high and low 32 bits, so each ordered pair is added at most
        // once.
        long id = (((long) fromNodeId) << 32) | (toNodeId & 0xFFFFFFFFL);
        if (edgeIds.add(id)) {
            builder.addEdge(NavEdge.walk(fromNodeId, toNodeId));
        }
    }

    /**
     * Same layout and coordinate limits as the indoor extractor: 26 bits each for x and z, 12 for
     * y.
     */
    private static long posKey(int x, int y, int z) {
        return ((x & 0x3FFFFFFL) << 38) | ((z & 0x3FFFFFFL) << 12) | (y & 0xFFFL);
    }

    private static int unpackX(long key) {
        return signExtend((int) (key >> 38), 26);
    }

    private static int unpackZ(long key) {
        return signExtend((int) ((key >> 12) & 0x3FFFFFFL), 26);
    }

    private static int unpackY(long key) {
        return signExtend((int) (key & 0xFFFL), 12);
    }

    private static int signExtend(int value, int bits) {
        int shift = 32 - bits;
        return (value << shift) >> shift;
    }

    /**
     * A mutable holder lets the portal helpers advance one counter across calls, since an int
     * parameter would be copied.
     */
    private static final class NextNodeId {
        private int next;

        private NextNodeId(int next) {
            this.next = next;
        }

        private int next() {
            return next++;
        }
    }
}
