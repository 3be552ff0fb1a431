/*
 * Turns a region and a block-cell source into a navigation graph in two steps: a
 * ChunkVoxelGridBuilder samples the cells into a voxel grid, then an IndoorLandmarkExtractor
 * converts that grid into nodes and edges.
 */
package com.example.teammanagement.nav;

/**
 * Builds the regional voxel graph from real block-cell samples.
 */
public final class GeneratedVoxelGraphBuilder {
    private GeneratedVoxelGraphBuilder() {
    }

    public static RegionalNavGraph build(NavRegion region, ChunkVoxelGridBuilder.BlockCellAccess source) {
        if (region == null) {
            throw new IllegalArgumentException("Region is required");
        }
        if (source == null) {
            throw new IllegalArgumentException("Block cell source is required");
        }

        ChunkVoxelGridBuilder builder = new ChunkVoxelGridBuilder();
        ChunkVoxelGridBuilder.VoxelGrid grid = builder.buildFromBlockCells(region, source);

        IndoorLandmarkExtractor extractor = new IndoorLandmarkExtractor();
        return extractor.extract(region, grid);
    }

}
