/*
 * Serves block cells for a nav region by coordinate, choosing per chunk between a live accessor
 * and a reader over stored chunk NBT. Callers register chunks through the two put methods in any
 * order. A live accessor displaces the NBT reader for its chunk, so each chunk sits in at most one
 * of the two maps, and the count methods report how the region's chunks split.
 */
package com.example.teammanagement.nav;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

/**
 * Amalgamates generated NBT-backed chunks with currently loaded chunk access.
 */
public final class GeneratedRegionBlockCellSource implements ChunkVoxelGridBuilder.BlockCellAccess {
    private final NavRegion region;
    private final Map<ChunkPos, ChunkNbtBlockCellReader> generatedReaders = new HashMap<>();
    private final Map<ChunkPos, ChunkVoxelGridBuilder.BlockCellAccess> liveAccesses = new HashMap<>();

    public GeneratedRegionBlockCellSource(NavRegion region) {
        if (region == null) {
            throw new IllegalArgumentException("Region is required");
        }
        this.region = region;
    }

    /**
     * Null arguments and positions outside the region are ignored without error.
     */
    public void putGeneratedChunk(ChunkPos pos, CompoundTag chunkTag) {
        if (pos == null || chunkTag == null || !region.chunks().contains(pos)) {
            return;
        }
        // If the chunk already has live access, keep using that instead
        if (!liveAccesses.containsKey(pos)) {
            generatedReaders.put(pos, new ChunkNbtBlockCellReader(chunkTag));
        }
    }

    public void putLiveAccess(ChunkPos pos, ChunkVoxelGridBuilder.BlockCellAccess access) {
        if (pos == null || access == null || !region.chunks().contains(pos)) {
            return;
        }
        liveAccesses.put(pos, access);
        // Live access supersedes the generated NBT copy for this chunk
        generatedReaders.remove(pos);
    }

    @Override
    public ChunkVoxelGridBuilder.BlockCell cellAt(int x, int y, int z) {
        // Arithmetic shift floors toward negative infinity, so x = -1 maps to chunk -1 and x = 17
        // to chunk 1.
        ChunkPos pos = new ChunkPos(x >> 4, z >> 4);
        ChunkVoxelGridBuilder.BlockCellAccess live = liveAccesses.get(pos);
        if (live != null) {
            return live.cellAt(x, y, z);
        }
        ChunkNbtBlockCellReader generated = generatedReaders.get(pos);
        if (generated != null) {
            return generated.cellAt(x, y, z);
        }
        // A chunk with no registered source reads as SOLID at every cell.
        return ChunkVoxelGridBuilder.BlockCell.SOLID;
    }

    public int loadedChunks() {
        return liveAccesses.size();
    }

    public int generatedChunks() {
        return generatedReaders.size();
    }

    /**
     * Clamped at zero so the count can never come out negative.
     */
    public int missingChunks() {
        return Math.max(0, region.chunks().size() - loadedChunks() - generatedChunks());
    }
}
