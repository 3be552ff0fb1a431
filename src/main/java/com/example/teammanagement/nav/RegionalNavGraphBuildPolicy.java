/*
 * Decides from a region's chunk count and height whether graph preparation fits the synchronous
 * voxel budget and whether generated voxel detail stays within its chunk limit.
 */
package com.example.teammanagement.nav;

/**
 * Codifies which region-scale preparation work may run synchronously.
 */
public final class RegionalNavGraphBuildPolicy {
    public static final int MAX_SYNC_VOXELS = 1_048_576;
    public static final int MAX_GENERATED_DETAIL_CHUNKS = 64;
    private static final int CELLS_PER_CHUNK_LAYER = 16 * 16;

    private RegionalNavGraphBuildPolicy() {
    }

    public static boolean canBuildSynchronously(NavRegion region) {
        return region != null && estimatedVoxelCount(region) <= MAX_SYNC_VOXELS;
    }

    public static boolean shouldBuildAsynchronously(NavRegion region) {
        return region != null && !canBuildSynchronously(region);
    }

    public static boolean canBuildGeneratedVoxelDetail(NavRegion region) {
        return region != null && !region.chunks().isEmpty() && region.chunks().size() <= MAX_GENERATED_DETAIL_CHUNKS;
    }

    /**
     * Multiplies chunks by height by 256 cells per layer: 4 chunks from minY -64 to maxY 319 give
     * 4 × 384 × 256 = 393216, under MAX_SYNC_VOXELS. Null regions and non-positive heights return
     * Long.MAX_VALUE, so they never count as synchronous.
     */
    public static long estimatedVoxelCount(NavRegion region) {
        if (region == null) {
            return Long.MAX_VALUE;
        }
        long height = (long) region.maxY() - region.minY() + 1L;
        if (height <= 0L) {
            return Long.MAX_VALUE;
        }
        return region.chunks().size() * height * CELLS_PER_CHUNK_LAYER;
    }
}
