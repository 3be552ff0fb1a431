/*
 * Extracts the graph in three passes over shared lookup tables. The sampling pass fills a
 * position-keyed node map and a per-column floor list. The neighbour pass reads the position map
 * to wire walk edges, and the column pass sorts each floor list by height to wire vertical pairs.
 * Node ids count up from 1 in visit order, and a set of packed from/to ids keeps every directed
 * edge to a single copy.
 */
package com.example.teammanagement.nav;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;

/**
 * Graph extractor for enclosed indoor nav.
 *
 * <p>Creates a node for every {@link ChunkVoxelGridBuilder.VoxelGrid#isWalkable(int, int, int)}
 * cell, links horizontally adjacent cells on the same level with walk edges,
 * and links consecutive floors of the same column with vertical CLIMB and
 * FALL edges when they are close enough.</p>
 */
public final class IndoorLandmarkExtractor {
    /**
     * Largest height gap, in blocks, that a vertical pair may span; gaps of 1 to 5 link and larger
     * ones stay unconnected.
     */
    private static final int MAX_VERTICAL_CONNECTOR_BLOCKS = 5;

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
        Map<Long, Integer> landmarkNodeIds = new LinkedHashMap<>();
        Map<Long, List<FloorSample>> floorsByColumn = new LinkedHashMap<>();
        Set<Long> edgeIds = new LinkedHashSet<>();
        int nextNodeId = 1;

        for (ChunkPos pos : region.chunks()) {
            int baseX = pos.m_45604_();
            int baseZ = pos.m_45605_();
            // Cells are visited by chunk, then y, then z, then x, which fixes the node ids;
            // changing this loop order renumbers every node.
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
                        landmarkNodeIds.put(posKey(x, y, z), nodeId);
                        floorsByColumn.computeIfAbsent(columnKey(x, z), ignored -> new ArrayList<>())
                                .add(new FloorSample(nodeId, x, y, z));
                    }
                }
            }
        }

        // Each node probes all four neighbours, so an adjacent pair gets one edge in each
        // direction, one from each side's visit.
        for (var entry : landmarkNodeIds.entrySet()) {
            long key = entry.getKey();
            int x = unpackX(key);
            int y = unpackY(key);
            int z = unpackZ(key);
            int nodeId = entry.getValue();
            addWalkEdgeIfPresent(builder, edgeIds, landmarkNodeIds, nodeId, x + 1, y, z);
            addWalkEdgeIfPresent(builder, edgeIds, landmarkNodeIds, nodeId, x - 1, y, z);
            addWalkEdgeIfPresent(builder, edgeIds, landmarkNodeIds, nodeId, x, y, z + 1);
            addWalkEdgeIfPresent(builder, edgeIds, landmarkNodeIds, nodeId, x, y, z - 1);
        }

        // Consecutive floors in the same column whose Y delta is within
        // MAX_VERTICAL_CONNECTOR_BLOCKS get a CLIMB edge upwards and a FALL
        // edge downwards.
        for (List<FloorSample> floors : floorsByColumn.values()) {
            floors.sort(Comparator.comparingInt(FloorSample::y));
            for (int i = 0; i + 1 < floors.size(); i++) {
                FloorSample below = floors.get(i);
                FloorSample above = floors.get(i + 1);
                int dy = above.y() - below.y();
                // Only consecutive floors are compared: with floors at y 64, 67 and 75, the 64-67
                // gap of 3 is linked, the 67-75 gap of 8 is skipped, and 64 is never paired with
                // 75.
                if (dy <= 0 || dy > MAX_VERTICAL_CONNECTOR_BLOCKS) {
                    continue;
                }
                addEdge(builder, edgeIds, new NavEdge(
                        below.nodeId(),
                        above.nodeId(),
                        NavEdge.Kind.CLIMB,
                        dy,
                        0,
                        dy,
                        NavEdge.LandingType.CLIMB_LANDING,
                        0.5
                ));
                addEdge(builder, edgeIds, new NavEdge(
                        above.nodeId(),
                        below.nodeId(),
                        NavEdge.Kind.FALL,
                        0,
                        0,
                        -dy,
                        NavEdge.LandingType.NORMAL,
                        0.25
                ));
            }
        }

        return builder.build();
    }

    private record FloorSample(int nodeId, int x, int y, int z) {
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
            addEdge(builder, edgeIds, NavEdge.walk(fromNodeId, toNodeId));
        }
    }

    private static void addEdge(RegionalNavGraph.Builder builder, Set<Long> edgeIds, NavEdge edge) {
        // The from id goes in the high 32 bits and the to id in the low 32, masked so a negative
        // to id cannot spill its sign upward. The key is directional, so 1 to 2 and 2 to 1 are
        // distinct.
        long id = (((long) edge.fromNodeId()) << 32) | (edge.toNodeId() & 0xFFFFFFFFL);
        if (edgeIds.add(id)) {
            builder.addEdge(edge);
        }
    }

    private static long columnKey(int x, int z) {
        // The low 32 bits of the shifted x are zero, so the XOR acts as an OR and distinct (x, z)
        // pairs give distinct keys.
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    private static long posKey(int x, int y, int z) {
        // Packs x into bits 38 to 63, z into bits 12 to 37 and y into bits 0 to 11 as two's
        // complement. This holds x and z in -33554432..33554431 and y in -2048..2047; coordinates
        // beyond that wrap and can share a key.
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

    /**
     * Moves the field's top bit into bit 31, then shifts back arithmetically; for y = -64 the
     * stored 12 bits are 4032, which comes back as -64.
     */
    private static int signExtend(int value, int bits) {
        int shift = 32 - bits;
        return (value << shift) >> shift;
    }
}
