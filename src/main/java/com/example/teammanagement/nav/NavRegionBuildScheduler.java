/*
 * Scans the chunks of queued navigation regions a bounded number at a time per tick, then builds,
 * registers and saves a graph for each finished region. enqueue stores a job keyed by region id in
 * the shared GLOBAL instance. Each call to tick, made once per level, advances only the jobs of
 * that level's dimension and sorts each chunk through a ChunkAvailability callback. When a job's
 * cursor reaches the end, its ScanResult goes either straight to the registrar or through a
 * PerfExecutor future that later ticks poll. The registrar picks a voxel or coarse builder,
 * registers the graph with RegionalRoutePlanner and upserts it into NavGraphSavedData.
 */
package com.example.teammanagement.nav;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.perf.PerfExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

/** Time-sliced region graph scanner. Chunks that are neither loaded nor generated are skipped. */
public final class NavRegionBuildScheduler {
    /**
     * The budget is per job per tick. For example, a 150-chunk region is read as 64, then 64, then
     * 22 chunks, and finishes scanning on the third tick of its dimension.
     */
    private static final int DEFAULT_CHUNKS_PER_TICK = 64;
    private static final Local GLOBAL = new Local(DEFAULT_CHUNKS_PER_TICK);

    private NavRegionBuildScheduler() {
    }

    public static NavRegionBuildJob enqueue(NavRegion region, ServerPlayer requestedBy) {
        // A null player is allowed and gives the job a null requester id.
        NavRegionBuildJob job = GLOBAL.enqueue(region, requestedBy == null ? null : requestedBy.m_20148_());
        NavRegionBossBarProgress.attach(job, requestedBy);
        return job;
    }

    /**
     * A null level is a no-op. The dimension key built here must equal NavRegion.dimensionKey(),
     * or tickInternal skips the job.
     */
    public static void tick(ServerLevel level) {
        if (level == null) {
            return;
        }
        String dimensionKey = level.m_46472_().m_135782_().toString();
        GLOBAL.tickDimension(dimensionKey,
                (ChunkAvailability) pos -> GeneratedChunkNavScanner.availability(level, pos),
                (ScanRegistrar) (region, scan) -> {
                    // The graph is registered with RegionalRoutePlanner before persisting, and
                    // this order matters: registerCompletedScan looks the graph up there by region
                    // id to report its node and edge counts.
                    GraphBuild graphBuild = buildGraph(level, region, scan);
                    RegionalNavGraph graph = graphBuild.graph();
                    RegionalRoutePlanner.registerGraph(dimensionKey, graph);
                    // Chunks the scan reported missing are stored in the metadata as skipped, next
                    // to the count of scanned chunks and the chosen build mode.
                    NavGraphMetadata metadata = NavGraphMetadata.forRegion(region,
                            graphBuild.buildMode(),
                            scan.scannedChunks().size(),
                            scan.missingChunks());
                    NavGraphSavedData.get(level.m_7654_()).upsert(new PersistentRegionalNavGraph(metadata, graph));
                });
        // Progress is pushed for the jobs of every dimension, so this runs once per level on each
        // server tick, not once per tick.
        NavRegionBossBarProgress.tick(GLOBAL.jobs());
    }

    private static GraphBuild buildGraph(ServerLevel level, NavRegion region, GeneratedChunkNavScanner.ScanResult scan) {
        // The voxel path is taken only if the policy allows it and at least one chunk gave live or
        // generated data. Otherwise, for example when every chunk lacks both, the coarse "hybrid"
        // graph is built from the scanned chunk set.
        if (RegionalNavGraphBuildPolicy.canBuildGeneratedVoxelDetail(region)) {
            GeneratedRegionBlockCellSource source = buildBlockCellSource(level, region);
            if (source.loadedChunks() + source.generatedChunks() > 0) {
                return new GraphBuild(GeneratedVoxelGraphBuilder.build(region, source), "generated_voxel");
            }
        }
        return new GraphBuild(CoarseChunkGraphBuilder.build(region, scan.scannedChunks()), "hybrid");
    }

    private static GeneratedRegionBlockCellSource buildBlockCellSource(ServerLevel level, NavRegion region) {
        GeneratedRegionBlockCellSource source = new GeneratedRegionBlockCellSource(region);
        for (ChunkPos chunk : region.chunks()) {
            // Chunks passing m_5563_ are read live through m_8055_. Other chunks contribute their
            // generated-chunk tag, or nothing when the scanner returns an empty Optional.
            if (level.m_7726_().m_5563_(chunk.f_45578_, chunk.f_45579_)) {
                // One mutable position per chunk is reused by every cell lookup of that chunk's
                // accessor, so a lookup allocates no new position.
                BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
                source.putLiveAccess(chunk, (x, y, z) -> ChunkVoxelGridBuilder.toBlockCell(SemanticBlockClassifier.classify(
                        level.m_8055_(mutable.m_122178_(x, y, z)))));
            } else {
                GeneratedChunkNavScanner.generatedChunkTag(level, chunk).ifPresent(tag ->
                        source.putGeneratedChunk(chunk, tag));
            }
        }
        return source;
    }

    public static String diagnostics() {
        return GLOBAL.diagnostics();
    }

    public static int activeJobs() {
        return GLOBAL.activeJobs();
    }

    /**
     * Drops every job and all boss bar state. The lifecycle events also call this on server start
     * and stop.
     */
    public static void clearForTest() {
        GLOBAL.clear();
        NavRegionBossBarProgress.clear();
    }

    /**
     * Legacy-style callback that receives only the set of scanned chunks, not the full ScanResult.
     */
    @FunctionalInterface
    public interface GraphRegistrar {
        void register(NavRegion region, Set<ChunkPos> chunks);
    }

    @FunctionalInterface
    public interface ScanRegistrar {
        void register(NavRegion region, GeneratedChunkNavScanner.ScanResult scan);
    }

    @FunctionalInterface
    public interface ChunkAvailability {
        GeneratedChunkNavScanner.Availability availability(ChunkPos pos);
    }

    /**
     * buildMode is either "generated_voxel" or "hybrid" and ends up in the saved metadata.
     */
    private record GraphBuild(RegionalNavGraph graph, String buildMode) {}

    public static final class Local {
        private final int chunksPerTick;
        private final Map<UUID, RunningJob> jobs = new LinkedHashMap<>();

        public Local(int chunksPerTick) {
            // Values of zero or below are raised to 1, so every tick makes progress.
            this.chunksPerTick = Math.max(1, chunksPerTick);
        }

        public synchronized NavRegionBuildJob enqueue(NavRegion region, UUID requestedBy) {
            NavRegionBuildJob job = new NavRegionBuildJob(region, requestedBy);
            // Keyed by region id. Re-enqueueing a region replaces its running job, while
            // LinkedHashMap keeps the entry's original iteration position.
            jobs.put(region.id(), new RunningJob(job));
            return job;
        }

        public synchronized void tick(Predicate<ChunkPos> loadedChunks, GraphRegistrar registrar) {
            // A null dimension key makes tickInternal process jobs of every dimension. The
            // predicate only ever yields LOADED or MISSING, never GENERATED.
            tickInternal(null, pos -> loadedChunks.test(pos)
                    ? GeneratedChunkNavScanner.Availability.LOADED
                    : GeneratedChunkNavScanner.Availability.MISSING,
                    (region, scan) -> registrar.register(region, scan.scannedChunks()));
        }

        public synchronized void tickDimension(String dimensionKey, Predicate<ChunkPos> loadedChunks, GraphRegistrar registrar) {
            tickInternal(dimensionKey, pos -> loadedChunks.test(pos)
                    ? GeneratedChunkNavScanner.Availability.LOADED
                    : GeneratedChunkNavScanner.Availability.MISSING,
                    (region, scan) -> registrar.register(region, scan.scannedChunks()));
        }

        public synchronized void tickDimension(String dimensionKey, ChunkAvailability availability, ScanRegistrar registrar) {
            tickInternal(dimensionKey, availability, registrar);
        }

        private void tickInternal(String dimensionKey, ChunkAvailability availability, ScanRegistrar registrar) {
            if (availability == null || registrar == null) {
                return;
            }
            // Iterates a copy, so a callback on this thread that enqueues or clears jobs through
            // the reentrant lock does not disturb the loop.
            for (RunningJob running : new ArrayList<>(jobs.values())) {
                NavRegionBuildJob job = running.job;
                // Terminal jobs stay in the map, so jobs() and diagnostics() still show them, but
                // they are never ticked again.
                if (job.isTerminal() || (dimensionKey != null && !dimensionKey.equals(job.region().dimensionKey()))) {
                    continue;
                }
                // Once a future exists, the job does no more scanning and is only polled until the
                // future is done.
                if (running.extractionFuture != null) {
                    completeAsyncExtraction(running, registrar);
                    continue;
                }
                // Called on every scanning tick, not only the first.
                job.startSnapshotting();
                int budget = chunksPerTick;
                // The post-decrement test runs the body exactly chunksPerTick times unless the
                // cursor reaches the end first.
                while (budget-- > 0 && running.cursor < running.chunks.size()) {
                    ChunkPos chunk = running.chunks.get(running.cursor++);
                    GeneratedChunkNavScanner.Availability state = availability.availability(chunk);
                    if (state == GeneratedChunkNavScanner.Availability.LOADED) {
                        running.scanned.add(chunk);
                        running.loadedCount++;
                        job.advanceProcessedChunks(1, 0);
                    } else if (state == GeneratedChunkNavScanner.Availability.GENERATED) {
                        running.scanned.add(chunk);
                        running.generatedCount++;
                        job.advanceProcessedChunks(1, 0);
                    } else {
                        job.advanceProcessedChunks(0, 1);
                    }
                }
                if (running.cursor >= running.chunks.size()) {
                    // A region in which every chunk was missing fails here and never reaches a
                    // graph builder.
                    if (running.scanned.isEmpty()) {
                        job.fail("No loaded or generated chunks were available for async graph generation");
                        continue;
                    }
                    job.startRegistering();
                    GeneratedChunkNavScanner.ScanResult scan = new GeneratedChunkNavScanner.ScanResult(
                            Set.copyOf(running.scanned),
                            running.loadedCount,
                            running.generatedCount,
                            running.job.progress().skippedChunks());
                    // Async jobs pass through two state changes in a row here: registering first,
                    // then extracting.
                    if (shouldExtractAsync(job.region())) {
                        job.startExtractingAsync();
                        // The submitted task only returns the scan already built here.
                        // Registration still happens on the ticking thread in
                        // completeAsyncExtraction, on a later tick.
                        running.extractionFuture = PerfExecutor.submit("nav-region-graph-" + job.region().id(), () -> scan);
                    } else {
                        // Only RuntimeException is turned into a failed job. Errors thrown by the
                        // registrar propagate out of tick.
                        try {
                            registerCompletedScan(running, registrar, scan);
                        } catch (RuntimeException ex) {
                            job.fail("Graph registration failed: " + ex.getClass().getSimpleName() + ": " + cleanMessage(ex.getMessage()));
                        }
                    }
                }
            }
        }

        private void completeAsyncExtraction(RunningJob running, ScanRegistrar registrar) {
            CompletableFuture<GeneratedChunkNavScanner.ScanResult> future = running.extractionFuture;
            // Returns without blocking until the future is done, so join below never waits.
            if (future == null || !future.isDone()) {
                return;
            }
            try {
                GeneratedChunkNavScanner.ScanResult scan = future.join();
                // Cleared before registering, so a registrar exception lands in the
                // RuntimeException catch below with the future already reset, and is reported as
                // an extraction failure.
                running.extractionFuture = null;
                registerCompletedScan(running, registrar, scan);
            } catch (CompletionException ex) {
                running.extractionFuture = null;
                // join wraps task failures in CompletionException, so the cause is unwrapped for
                // the message when present.
                Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                running.job.fail("Async graph extraction failed: " + cause.getClass().getSimpleName() + ": " + cleanMessage(cause.getMessage()));
            } catch (RuntimeException ex) {
                running.extractionFuture = null;
                running.job.fail("Async graph extraction failed: " + ex.getClass().getSimpleName() + ": " + cleanMessage(ex.getMessage()));
            }
        }

        private void registerCompletedScan(RunningJob running, ScanRegistrar registrar, GeneratedChunkNavScanner.ScanResult scan) {
            NavRegionBuildJob job = running.job;
            job.startRegistering();
            registrar.register(job.region(), scan);
            int nodes = 0;
            int edges = 0;
            // If no graph with this region id was registered, nodes and edges stay 0. An example
            // summary reads "saved graph nodes=12 edges=30 loaded=5 generated=3 skipped=2".
            for (RegionalNavGraph graph : RegionalRoutePlanner.graphsForDimension(job.region().dimensionKey())) {
                if (job.region().id().equals(graph.regionId())) {
                    nodes = graph.nodes().size();
                    edges = graph.edges().size();
                    break;
                }
            }
            job.complete("saved graph nodes=" + nodes + " edges=" + edges
                    + " loaded=" + scan.loadedChunks()
                    + " generated=" + scan.generatedChunks()
                    + " skipped=" + scan.missingChunks());
        }

        private static boolean shouldExtractAsync(NavRegion region) {
            if (region == null) {
                return false;
            }
            try {
                // Async is used only when all three flags are on and the region is large enough. A
                // configured minimum of 0 is raised to 1. Any failure while reading config selects
                // the synchronous path.
                return TeamConfig.COMMON.perfEnabled.get()
                        && TeamConfig.COMMON.perfAsyncExecutionEnabled.get()
                        && TeamConfig.COMMON.perfAsyncNavGraphBuildEnabled.get()
                        && region.chunks().size() >= Math.max(1, TeamConfig.COMMON.perfAsyncNavGraphMinChunks.get());
            } catch (Throwable ignored) {
                return false;
            }
        }

        private static String cleanMessage(String message) {
            // Null or blank messages become "unknown", so failure text never ends with an empty
            // tail.
            return message == null || message.isBlank() ? "unknown" : message;
        }

        public synchronized int activeJobs() {
            int count = 0;
            for (RunningJob running : jobs.values()) {
                if (!running.job.isTerminal()) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Returns a new list each call, so callers may iterate it without holding this lock.
         */
        public synchronized Collection<NavRegionBuildJob> jobs() {
            List<NavRegionBuildJob> out = new ArrayList<>();
            for (RunningJob running : jobs.values()) {
                out.add(running.job);
            }
            return out;
        }

        public synchronized String diagnostics() {
            // Produces, for example, "navbuild jobs=2 active=1 | Base state=… …", listing terminal
            // jobs as well.
            StringBuilder out = new StringBuilder("navbuild jobs=").append(jobs.size()).append(" active=").append(activeJobs());
            for (RunningJob running : jobs.values()) {
                out.append(" | ").append(running.job.region().name())
                        .append(" state=").append(running.job.state())
                        .append(" ").append(running.job.progress().summary());
            }
            return out.toString();
        }

        public synchronized void clear() {
            // Jobs with pending futures are dropped along with their futures. Those futures are
            // not cancelled.
            jobs.clear();
        }

        /**
         * Per-job scan state. cursor indexes into chunks, and scanned keeps usable chunks in visit
         * order.
         */
        private static final class RunningJob {
            private final NavRegionBuildJob job;
            private final List<ChunkPos> chunks;
            private final Set<ChunkPos> scanned = new LinkedHashSet<>();
            private int loadedCount;
            private int generatedCount;
            private int cursor;
            private CompletableFuture<GeneratedChunkNavScanner.ScanResult> extractionFuture;

            private RunningJob(NavRegionBuildJob job) {
                this.job = job;
                // Copied at enqueue time, so later changes to the region's chunk collection cannot
                // shift the cursor.
                this.chunks = List.copyOf(job.region().chunks());
            }
        }
    }
}
