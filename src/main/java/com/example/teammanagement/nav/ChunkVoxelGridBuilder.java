/*
 * Samples a NavRegion's chunks over its Y range into a flat byte array of VoxelKind ordinals,
 * wrapped in an immutable VoxelGrid that answers lookups by world coordinate. build with a
 * BlockAccess stores the kinds it is given unchanged. buildFromBlockCells first records raw
 * BlockCells, then in a second pass classifies each voxel from its own cell and the cells directly
 * below and above; build with a Level feeds that path through SemanticBlockClassifier. Both paths
 * share one index layout, chunk first, then height, then z, then x, which VoxelGrid.kindAt uses to
 * read values back.
 */
package com.example.teammanagement.nav;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public final class ChunkVoxelGridBuilder {
    private static final int CHUNK_WIDTH = 16;
    private static final int CELLS_PER_CHUNK_LAYER = CHUNK_WIDTH * CHUNK_WIDTH;

    public VoxelGrid build(NavRegion region, BlockAccess access) {
        if (region == null) {
            throw new IllegalArgumentException("Region is required");
        }
        if (access == null) {
            throw new IllegalArgumentException("Block access is required");
        }

        // Height counts both ends: minY 0 and maxY 63 give 64 layers.
        int height = region.maxY() - region.minY() + 1;
        if (height <= 0) {
            throw new IllegalArgumentException("Region maxY must be >= minY");
        }

        List<ChunkPos> chunks = new ArrayList<>(region.chunks());
        // Each chunk's position in the list is its slot in the voxel array; the grid uses this map
        // to find the slot from a world position.
        Map<ChunkPos, Integer> chunkIndexes = new LinkedHashMap<>();
        for (int i = 0; i < chunks.size(); i++) {
            chunkIndexes.put(chunks.get(i), i);
        }
        // One byte per block: chunks × height × 256 entries.
        byte[] voxels = new byte[chunks.size() * height * CELLS_PER_CHUNK_LAYER];

        for (int chunkIndex = 0; chunkIndex < chunks.size(); chunkIndex++) {
            ChunkPos chunk = chunks.get(chunkIndex);
            int minX = chunk.m_45604_();
            int minZ = chunk.m_45605_();
            for (int y = region.minY(); y <= region.maxY(); y++) {
                for (int localZ = 0; localZ < CHUNK_WIDTH; localZ++) {
                    for (int localX = 0; localX < CHUNK_WIDTH; localX++) {
                        int x = minX + localX;
                        int z = minZ + localZ;
                        voxels[index(chunkIndex, localX, y - region.minY(), localZ, height)] = (byte) access.kindAt(x, y, z).ordinal();
                    }
                }
            }
        }

        return new VoxelGrid(region.id(), region.minY(), region.maxY(), chunks, chunkIndexes, voxels);
    }

    public VoxelGrid build(NavRegion region, Level level) {
        if (level == null) {
            throw new IllegalArgumentException("Level is required");
        }

        // One mutable position is reset for each lookup, which works because buildFromBlockCells
        // asks for one position at a time on the calling thread.
        BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();
        return buildFromBlockCells(region, (x, y, z) -> classify(level, mutablePos.m_122178_(x, y, z)));
    }

    public VoxelGrid buildFromBlockCells(NavRegion region, BlockCellAccess access) {
        if (region == null) {
            throw new IllegalArgumentException("Region is required");
        }
        if (access == null) {
            throw new IllegalArgumentException("Block cell access is required");
        }

        int height = region.maxY() - region.minY() + 1;
        if (height <= 0) {
            throw new IllegalArgumentException("Region maxY must be >= minY");
        }

        List<ChunkPos> chunks = new ArrayList<>(region.chunks());
        Map<ChunkPos, Integer> chunkIndexes = new LinkedHashMap<>();
        for (int i = 0; i < chunks.size(); i++) {
            chunkIndexes.put(chunks.get(i), i);
        }

        // The first pass only records raw cells, because classifying a voxel needs the cells above
        // and below it already filled in.
        byte[] cells = new byte[chunks.size() * height * CELLS_PER_CHUNK_LAYER];
        for (int chunkIndex = 0; chunkIndex < chunks.size(); chunkIndex++) {
            ChunkPos chunk = chunks.get(chunkIndex);
            int minX = chunk.m_45604_();
            int minZ = chunk.m_45605_();
            for (int y = region.minY(); y <= region.maxY(); y++) {
                for (int localZ = 0; localZ < CHUNK_WIDTH; localZ++) {
                    for (int localX = 0; localX < CHUNK_WIDTH; localX++) {
                        int x = minX + localX;
                        int z = minZ + localZ;
                        cells[index(chunkIndex, localX, y - region.minY(), localZ, height)] = (byte) access.cellAt(x, y, z).ordinal();
                    }
                }
            }
        }

        // Results go into a separate array so classifying one voxel never reads a neighbour
        // already rewritten by this pass.
        byte[] voxels = new byte[cells.length];
        for (int chunkIndex = 0; chunkIndex < chunks.size(); chunkIndex++) {
            for (int yOffset = 0; yOffset < height; yOffset++) {
                for (int localZ = 0; localZ < CHUNK_WIDTH; localZ++) {
                    for (int localX = 0; localX < CHUNK_WIDTH; localX++) {
                        int cellIndex = index(chunkIndex, localX, yOffset, localZ, height);
                        voxels[cellIndex] = (byte) classifyCell(cells, chunkIndex, localX, yOffset, localZ, height).ordinal();
                    }
                }
            }
        }
        return new VoxelGrid(region.id(), region.minY(), region.maxY(), chunks, chunkIndexes, voxels);
    }

    private static BlockCell classify(Level level, BlockPos pos) {
        return toBlockCell(SemanticBlockClassifier.classify(level.m_8055_(pos)));
    }

    static BlockCell toBlockCell(SemanticNavCell cell) {
        // A null classification counts as blocking. Doors and gates count as open space, while
        // windows, partial blocks, stairs and unknown blocks all block movement.
        if (cell == null) {
            return BlockCell.SOLID;
        }
        return switch (cell) {
            case AIR, DOOR_OR_GATE -> BlockCell.PASSABLE;
            case HAZARD -> BlockCell.HAZARD;
            case CLIMB_SURFACE -> BlockCell.CLIMB_SURFACE;
            case SOLID, PARTIAL, STAIR_OR_SLOPE, WINDOW_OR_GLASS, UNKNOWN -> BlockCell.SOLID;
        };
    }

    /**
     * The voxel's own cell wins first: hazard, climbable or solid keeps that kind. Open space
     * becomes WALKABLE_FLOOR only with SOLID directly below and PASSABLE directly above; otherwise
     * a hazard or climbable cell below or above passes its kind on, and anything else stays
     * PASSABLE. So open space over solid with a HAZARD cell above reads HAZARD, and open space
     * between two solid cells reads PASSABLE.
     */
    private static VoxelKind classifyCell(byte[] cells, int chunkIndex, int localX, int yOffset, int localZ, int height) {
        BlockCell body = blockCell(cells, chunkIndex, localX, yOffset, localZ, height);
        if (body == BlockCell.HAZARD) {
            return VoxelKind.HAZARD;
        }
        if (body == BlockCell.CLIMB_SURFACE) {
            return VoxelKind.CLIMB_SURFACE;
        }
        if (body == BlockCell.SOLID) {
            return VoxelKind.SOLID;
        }

        // The bottom and top layers lack a neighbour on one side, so they can never be walkable
        // floor and stay PASSABLE.
        if (yOffset > 0 && yOffset + 1 < height) {
            BlockCell support = blockCell(cells, chunkIndex, localX, yOffset - 1, localZ, height);
            BlockCell head = blockCell(cells, chunkIndex, localX, yOffset + 1, localZ, height);
            if (support == BlockCell.SOLID && head == BlockCell.PASSABLE) {
                return VoxelKind.WALKABLE_FLOOR;
            }
            if (support == BlockCell.HAZARD || head == BlockCell.HAZARD) {
                return VoxelKind.HAZARD;
            }
            if (support == BlockCell.CLIMB_SURFACE || head == BlockCell.CLIMB_SURFACE) {
                return VoxelKind.CLIMB_SURFACE;
            }
        }

        return VoxelKind.PASSABLE;
    }

    private static BlockCell blockCell(byte[] cells, int chunkIndex, int localX, int yOffset, int localZ, int height) {
        int ordinal = cells[index(chunkIndex, localX, yOffset, localZ, height)];
        // Stored values are small ordinals, so the signed byte maps straight back to the enum
        // constant.
        return BlockCell.values()[ordinal];
    }

    private static int index(int chunkIndex, int localX, int yOffset, int localZ, int height) {
        // With height 10, chunk slot 1, yOffset 2, localZ 4 and localX 3 the index is 2560 + 512 +
        // 64 + 3 = 3139.
        return chunkIndex * height * CELLS_PER_CHUNK_LAYER
                + yOffset * CELLS_PER_CHUNK_LAYER
                + localZ * CHUNK_WIDTH
                + localX;
    }

    @FunctionalInterface
    public interface BlockAccess {
        VoxelKind kindAt(int x, int y, int z);
    }

    @FunctionalInterface
    public interface BlockCellAccess {
        BlockCell cellAt(int x, int y, int z);
    }

    public enum VoxelKind {
        PASSABLE,
        SOLID,
        WALKABLE_FLOOR,
        HAZARD,
        CLIMB_SURFACE
    }

    public enum BlockCell {
        PASSABLE,
        SOLID,
        HAZARD,
        CLIMB_SURFACE
    }

    /**
     * The constructor copies the chunk list, chunk map and voxel array, so the builder's working
     * arrays cannot change a finished grid.
     */
    public static final class VoxelGrid {
        private final UUID regionId;
        private final int minY;
        private final int maxY;
        private final List<ChunkPos> chunks;
        private final Map<ChunkPos, Integer> chunkIndexes;
        private final byte[] voxels;

        private VoxelGrid(
                UUID regionId,
                int minY,
                int maxY,
                List<ChunkPos> chunks,
                Map<ChunkPos, Integer> chunkIndexes,
                byte[] voxels
        ) {
            this.regionId = regionId;
            this.minY = minY;
            this.maxY = maxY;
            this.chunks = List.copyOf(chunks);
            this.chunkIndexes = Map.copyOf(chunkIndexes);
            this.voxels = voxels.clone();
        }

        public UUID regionId() {
            return regionId;
        }

        public int minY() {
            return minY;
        }

        public int maxY() {
            return maxY;
        }

        public List<ChunkPos> chunks() {
            return chunks;
        }

        public boolean containsWorld(int x, int y, int z) {
            // x >> 4 rounds toward negative infinity, so x = -1 falls in chunk -1, matching the
            // local offset 15 that & 15 gives in kindAt.
            return y >= minY && y <= maxY && chunkIndexes.containsKey(new ChunkPos(x >> 4, z >> 4));
        }

        /**
         * Unlike containsWorld, this throws IllegalArgumentException for a height outside the
         * range or a chunk not in the selection instead of returning a default.
         */
        public VoxelKind kindAt(int x, int y, int z) {
            if (y < minY || y > maxY) {
                throw new IllegalArgumentException("Y is outside voxel grid: " + y);
            }
            ChunkPos chunk = new ChunkPos(x >> 4, z >> 4);
            Integer chunkIndex = chunkIndexes.get(chunk);
            if (chunkIndex == null) {
                throw new IllegalArgumentException("Position is outside selected chunks: " + x + "," + z);
            }

            int localX = x & 15;
            int localZ = z & 15;
            int ordinal = voxels[index(chunkIndex, localX, y - minY, localZ, maxY - minY + 1)];
            return VoxelKind.values()[ordinal];
        }

        public boolean isWalkable(int x, int y, int z) {
            return kindAt(x, y, z) == VoxelKind.WALKABLE_FLOOR;
        }
    }
}
