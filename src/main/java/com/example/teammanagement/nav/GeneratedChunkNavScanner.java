/*
 * Sorts the chunks of a nav region into loaded, readable from chunk storage, or missing, counting
 * each group and collecting the positions that have data. The public scan binds a level to two
 * callbacks, a loaded test and a storage read. It passes them to the package-private scan, which
 * holds all the counting, so that logic works with any pair of functions. Storage reads block
 * until they finish, and a RuntimeException from one is logged at debug level and treated as no
 * data.
 */
package com.example.teammanagement.nav;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Best-effort discovery for a nav region.
 *
 * <p>Loaded chunks are scanned through the live server chunk source. Unloaded
 * chunks are probed through Minecraft's chunk storage so we can tell whether a
 * chunk has generated data that could be scanned later without loading it.</p>
 */
public final class GeneratedChunkNavScanner {
    private static final Logger LOGGER = LoggerFactory.getLogger(GeneratedChunkNavScanner.class);

    private GeneratedChunkNavScanner() {
    }

    public static ScanResult scan(ServerLevel level, NavRegion region) {
        if (level == null) {
            return ScanResult.empty();
        }

        return scan(
                region,
                pos -> level.m_7726_().m_5563_(pos.f_45578_, pos.f_45579_),
                pos -> readGeneratedChunk(level, pos)
        );
    }

    /**
     * A loaded chunk returns LOADED before any storage read, so only unloaded chunks pay for the
     * blocking read.
     */
    public static Availability availability(ServerLevel level, ChunkPos pos) {
        if (level == null || pos == null) {
            return Availability.MISSING;
        }
        if (level.m_7726_().m_5563_(pos.f_45578_, pos.f_45579_)) {
            return Availability.LOADED;
        }
        return generatedChunkTag(level, pos).isPresent() ? Availability.GENERATED : Availability.MISSING;
    }

    public static Optional<CompoundTag> generatedChunkTag(ServerLevel level, ChunkPos pos) {
        if (level == null || pos == null) {
            return Optional.empty();
        }
        return readGeneratedChunk(level, pos);
    }

    /**
     * Each chunk increments exactly one counter. Example: four chunks, one loaded, two returning a
     * tag and one whose read throws, give loaded 1, generated 2, missing 1 and three scanned
     * positions.
     */
    static ScanResult scan(
            NavRegion region,
            Predicate<ChunkPos> loadedChunkChecker,
            Function<ChunkPos, Optional<CompoundTag>> generatedChunkReader
    ) {
        if (region == null || loadedChunkChecker == null || generatedChunkReader == null) {
            return ScanResult.empty();
        }

        Set<ChunkPos> scanned = new LinkedHashSet<>();
        int loaded = 0;
        int generated = 0;
        int missing = 0;
        for (ChunkPos pos : region.chunks()) {
            if (loadedChunkChecker.test(pos)) {
                scanned.add(pos);
                loaded++;
                continue;
            }

            // Starting empty means a reader that throws leaves the chunk counted as missing; an
            // exception from the loaded check above is not caught and ends the scan.
            Optional<CompoundTag> tag = Optional.empty();
            try {
                tag = generatedChunkReader.apply(pos);
            } catch (RuntimeException ex) {
                LOGGER.debug("Failed to read generated chunk {} for nav scan", pos, ex);
            }
            if (tag.isPresent()) {
                scanned.add(pos);
                generated++;
            } else {
                missing++;
            }
        }
        return new ScanResult(Set.copyOf(scanned), loaded, generated, missing);
    }

    @SuppressWarnings("unchecked")
    private static Optional<CompoundTag> readGeneratedChunk(ServerLevel level, ChunkPos pos) {
        try {
            // The call's result is cast to a future of an optional tag and joined, blocking until
            // done; a failed future surfaces from join as a CompletionException, which the catch
            // turns into an empty optional.
            return ((CompletableFuture<Optional<CompoundTag>>) (CompletableFuture<?>)
                    level.m_7726_().f_8325_.m_223454_(pos)).join();
        } catch (RuntimeException ex) {
            LOGGER.debug("Chunk storage read failed for {}", pos, ex);
            return Optional.empty();
        }
    }

    public record ScanResult(
            Set<ChunkPos> scannedChunks,
            int loadedChunks,
            int generatedChunks,
            int missingChunks
    ) {
        public ScanResult {
            // A null set becomes empty and negative counts are clamped to zero, so every result
            // has non-negative counters and an unmodifiable set.
            scannedChunks = Set.copyOf(scannedChunks == null ? Set.of() : scannedChunks);
            loadedChunks = Math.max(0, loadedChunks);
            generatedChunks = Math.max(0, generatedChunks);
            missingChunks = Math.max(0, missingChunks);
        }

        public static ScanResult empty() {
            return new ScanResult(Set.of(), 0, 0, 0);
        }
    }

    public enum Availability {
        LOADED,
        GENERATED,
        MISSING
    }
}
