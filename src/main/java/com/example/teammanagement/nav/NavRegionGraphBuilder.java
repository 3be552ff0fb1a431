/*
 * Builds a region's graph synchronously, but only when every chunk passes the m_5563_ check and
 * the size policy allows it. The path goes from a voxel grid through IndoorLandmarkExtractor, then
 * registers the graph with RegionalRoutePlanner and upserts it into NavGraphSavedData.
 * rebuildLoadedRegions applies this to every region of every level and counts the successes.
 */
package com.example.teammanagement.nav;

import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/** Builds and registers regional graphs for regions whose chunks are all loaded. */
public final class NavRegionGraphBuilder {
    private NavRegionGraphBuilder() {
    }

    public static boolean hasLoadedChunks(NavRegion region, Predicate<ChunkPos> loadedChunks) {
        // A region with no chunks passes this check, since the loop never runs.
        if (region == null || loadedChunks == null) {
            return false;
        }
        for (ChunkPos chunk : region.chunks()) {
            if (!loadedChunks.test(chunk)) {
                return false;
            }
        }
        return true;
    }

    public static BuildResult buildAndRegister(ServerLevel level, String dimensionKey, NavRegion region) {
        if (level == null || dimensionKey == null || region == null) {
            return BuildResult.failed();
        }
        // The loaded-chunk check comes before the size policy, so a large region with unloaded
        // chunks reports skippedChunks rather than skippedLarge.
        if (!hasLoadedChunks(region, pos -> level.m_7726_().m_5563_(pos.f_45578_, pos.f_45579_))) {
            return BuildResult.skippedChunks();
        }
        if (!RegionalNavGraphBuildPolicy.canBuildSynchronously(region)) {
            return BuildResult.skippedLarge();
        }
        try {
            ChunkVoxelGridBuilder.VoxelGrid grid = new ChunkVoxelGridBuilder().build(region, level);
            RegionalNavGraph graph = new IndoorLandmarkExtractor().extract(region, grid);
            RegionalRoutePlanner.registerGraph(dimensionKey, graph);
            // All chunks count as scanned and none as missing, because every one passed the loaded
            // check above.
            NavGraphMetadata metadata = NavGraphMetadata.forRegion(region, "loaded_snapshot", region.chunks().size(), 0);
            NavGraphSavedData.get(level.m_7654_()).upsert(new PersistentRegionalNavGraph(metadata, graph));
            return BuildResult.success();
        } catch (Throwable ignored) {
            return BuildResult.failed();
        }
    }

    public static int rebuildLoadedRegions(MinecraftServer server) {
        if (server == null) {
            return 0;
        }
        int rebuilt = 0;
        for (ServerLevel level : server.m_129785_()) {
            String dimensionKey = level.m_46472_().m_135782_().toString();
            for (NavRegion region : NavRegionManager.list(dimensionKey)) {
                if (buildAndRegister(level, dimensionKey, region).built()) {
                    rebuilt++;
                }
            }
        }
        return rebuilt;
    }

    /**
     * built is true only for success. The other suffixes start with a space so they can be
     * appended straight onto a user message.
     */
    public record BuildResult(boolean built, String messageSuffix) {
        public static BuildResult success() {
            return new BuildResult(true, "");
        }

        public static BuildResult skippedLarge() {
            return new BuildResult(false, " (graph generation skipped; selected area is too large for synchronous build)");
        }

        public static BuildResult queuedAsync() {
            return new BuildResult(false, " (async graph generation queued; watch the boss bar for progress)");
        }

        public static BuildResult skippedChunks() {
            return new BuildResult(false, " (graph generation skipped; selected chunks are not loaded)");
        }

        public static BuildResult failed() {
            return new BuildResult(false, " (graph generation failed; fallback pathing remains active)");
        }
    }
}
