/*
 * Builds nav data from a live server level created in a temporary directory. One chunk becomes a
 * voxel grid and then a landmark graph. A scan counts a region's chunks as loaded, generated or
 * missing, and a generated chunk's blocks are read back from its saved NBT.
 */
package com.example.teammanagement.nav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NavVoxelGraphTest {
    /**
     * Static, so one temp directory is shared by all tests. Each test still builds a new server
     * and level from it.
     */
    @TempDir
    static Path world;
    private ServerLevel level;

    @BeforeEach
    void newLevel() {
        level = new MinecraftServer(world).m_129783_();
    }

    private static NavRegion region(ChunkPos... chunks) {
        // Every region built here spans Y 63..66.
        return new NavRegion(UUID.randomUUID(), "test", "minecraft:overworld", Set.of(chunks), 63, 66, null, 0L, false);
    }

    @Test
    void liveBlocksBecomeAWalkGraph() {
        // After the call at (5, 64, 5), that cell must not be walkable, while its neighbour (4,
        // 64, 5) and the cell above it must be.
        level.m_7731_(new BlockPos(5, 64, 5), Blocks.f_50069_.m_49966_(), 3);
        NavRegion region = region(new ChunkPos(0, 0));
        ChunkVoxelGridBuilder.VoxelGrid grid = new ChunkVoxelGridBuilder().build(region, level);

        assertTrue(grid.isWalkable(4, 64, 5));
        assertFalse(grid.isWalkable(5, 64, 5));
        assertTrue(grid.isWalkable(5, 65, 5));

        RegionalNavGraph graph = new IndoorLandmarkExtractor().extract(region, grid);
        // One chunk yields 16 × 16 = 256 nodes.
        assertEquals(16 * 16, graph.nodes().size());
        assertFalse(graph.edges().isEmpty());
    }

    @Test
    void generatedChunksAreReadFromTheirSavedBlocks() {
        ChunkPos loaded = new ChunkPos(0, 0);
        ChunkPos generated = new ChunkPos(100, 100);
        ChunkPos missing = new ChunkPos(200, 200);
        // Block x and z 1603 lie in chunk 100, 100, because 100 × 16 = 1600.
        level.m_7731_(new BlockPos(1600 + 3, 64, 1600 + 3), Blocks.f_50450_.m_49966_(), 3);

        // Chunk 0,0 must count as loaded, 100,100 as generated and 200,200 as missing, one chunk
        // each.
        GeneratedChunkNavScanner.ScanResult scan = GeneratedChunkNavScanner.scan(level, region(loaded, generated, missing));
        assertEquals(1, scan.loadedChunks());
        assertEquals(1, scan.generatedChunks());
        assertEquals(1, scan.missingChunks());

        Optional<CompoundTag> tag = GeneratedChunkNavScanner.generatedChunkTag(level, generated);
        ChunkNbtBlockCellReader reader = new ChunkNbtBlockCellReader(tag.orElseThrow());
        // Read from the generated chunk's tag, the cell at 1603 must be a hazard. At 1604, Y 63
        // must be solid and Y 64 passable.
        assertEquals(ChunkVoxelGridBuilder.BlockCell.HAZARD, reader.cellAt(1603, 64, 1603));
        assertEquals(ChunkVoxelGridBuilder.BlockCell.SOLID, reader.cellAt(1604, 63, 1604));
        assertEquals(ChunkVoxelGridBuilder.BlockCell.PASSABLE, reader.cellAt(1604, 64, 1604));
    }
}
