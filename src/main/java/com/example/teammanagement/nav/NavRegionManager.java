/*
 * Keeps navigation regions in memory, grouped by dimension key and then by region UUID, in
 * insertion-ordered maps. create drops null chunks, validates chunk count and Y bounds, clamps Y
 * to the level range, assigns a random id and stores the region. snapshot and restoreSnapshot move
 * the whole registry out and back in, while clearForServerLifecycle empties it. regionSignature
 * hashes a region's content, and diagnostics builds a one-line report that joins regions with
 * RegionalRoutePlanner's graphs. Every read or write of the map happens in a static synchronized
 * method.
 */
package com.example.teammanagement.nav;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.level.ChunkPos;

/** Server-wide registry of navigation regions, keyed by dimension and region id. */
public final class NavRegionManager {
    /** Largest selection NavMapScreen lets a player send. */
    static final int MAX_REGION_CHUNKS = 40_000;

    /**
     * Not thread-safe on its own; guarded by the class lock. Insertion order makes list and
     * snapshot return regions in creation or restore order.
     */
    private static final Map<String, Map<UUID, NavRegion>> REGIONS_BY_DIMENSION = new LinkedHashMap<>();

    private NavRegionManager() {
    }

    /**
     * message is empty when isValid is true.
     */
    public record ValidationResult(boolean isValid, String message) {
        private static ValidationResult ok() {
            return new ValidationResult(true, "");
        }

        private static ValidationResult invalid(String message) {
            return new ValidationResult(false, message);
        }
    }

    /**
     * Accepts 1..40000 chunks; 0 and 40001 are both rejected.
     */
    public static ValidationResult validateChunkCount(int chunkCount) {
        if (chunkCount <= 0) {
            return ValidationResult.invalid("Select at least one chunk");
        }
        if (chunkCount > MAX_REGION_CHUNKS) {
            return ValidationResult.invalid("Too many chunks: " + chunkCount + " (max " + MAX_REGION_CHUNKS + ")");
        }
        return ValidationResult.ok();
    }

    /** Y range must be ordered and overlap the level's build range; the part outside it is clamped by create. */
    public static ValidationResult validateBounds(int minY, int maxY, int levelMinY, int levelMaxY) {
        if (minY > maxY) {
            return ValidationResult.invalid("minY (" + minY + ") must not be greater than maxY (" + maxY + ")");
        }
        // Only overlap is required: with level bounds -64..319, a request for 300..400 passes and
        // create stores 300..319, while 320..400 is rejected.
        if (maxY < levelMinY || minY > levelMaxY) {
            return ValidationResult.invalid("Y range " + minY + ".." + maxY
                    + " is outside the level bounds " + levelMinY + ".." + levelMaxY);
        }
        return ValidationResult.ok();
    }

    /**
     * Invalid input throws IllegalArgumentException carrying the validation message. Counting
     * happens after nulls are removed and duplicates collapse in the set, so a selection holding
     * only null fails with "Select at least one chunk".
     */
    public static synchronized NavRegion create(String name, String dimensionKey, Set<ChunkPos> chunks,
            int minY, int maxY, int levelMinY, int levelMaxY, UUID createdBy, long createdTick) {
        if (dimensionKey == null || dimensionKey.isBlank()) {
            throw new IllegalArgumentException("Dimension key is required");
        }
        Set<ChunkPos> selected = new LinkedHashSet<>();
        if (chunks != null) {
            for (ChunkPos chunk : chunks) {
                if (chunk != null) selected.add(chunk);
            }
        }
        ValidationResult count = validateChunkCount(selected.size());
        if (!count.isValid()) throw new IllegalArgumentException(count.message());
        ValidationResult bounds = validateBounds(minY, maxY, levelMinY, levelMaxY);
        if (!bounds.isValid()) throw new IllegalArgumentException(bounds.message());

        UUID id = UUID.randomUUID();
        // Blank names fall back to the first 8 characters of the UUID string; other names are
        // trimmed.
        String regionName = name == null || name.isBlank() ? "Nav Region " + id.toString().substring(0, 8) : name.trim();
        // Only Y is clamped here; the chunk set is stored as selected.
        NavRegion region = new NavRegion(id, regionName, dimensionKey, selected,
                clamp(minY, levelMinY, levelMaxY), clamp(maxY, levelMinY, levelMaxY),
                createdBy, createdTick, false);
        put(region);
        return region;
    }

    public static synchronized Optional<NavRegion> get(String dimensionKey, UUID regionId) {
        // Null arguments yield empty rather than throwing.
        if (dimensionKey == null || regionId == null) {
            return Optional.empty();
        }
        Map<UUID, NavRegion> regions = REGIONS_BY_DIMENSION.get(dimensionKey);
        return regions == null ? Optional.empty() : Optional.ofNullable(regions.get(regionId));
    }

    public static synchronized List<NavRegion> list(String dimensionKey) {
        Map<UUID, NavRegion> regions = REGIONS_BY_DIMENSION.get(dimensionKey);
        if (regions == null || regions.isEmpty()) {
            return List.of();
        }
        // Unmodifiable copy, so callers cannot change the registry through it.
        return List.copyOf(regions.values());
    }

    /** All regions of all dimensions; regions are immutable, so the list is a complete copy. */
    public static synchronized List<NavRegion> snapshot() {
        List<NavRegion> out = new ArrayList<>();
        for (Map<UUID, NavRegion> regions : REGIONS_BY_DIMENSION.values()) {
            out.addAll(regions.values());
        }
        return List.copyOf(out);
    }

    /** Replaces the registry contents with the given regions. */
    public static synchronized void restoreSnapshot(List<NavRegion> regions) {
        // Cleared before the null check, so restoreSnapshot(null) leaves the registry empty.
        REGIONS_BY_DIMENSION.clear();
        if (regions == null) return;
        for (NavRegion region : regions) {
            // Regions without an id or dimension are skipped silently; a later region with the
            // same id in the same dimension replaces the earlier one.
            if (region == null || region.id() == null || region.dimensionKey() == null
                    || region.dimensionKey().isBlank()) continue;
            put(region);
        }
    }

    public static synchronized void clearForServerLifecycle() {
        REGIONS_BY_DIMENSION.clear();
    }

    /**
     * SHA-256 over dimension, Y range and the chunk set sorted by x then z: stable across runs,
     * independent of chunk order, and changed by any change of chunks, minY, maxY or dimension.
     */
    public static String regionSignature(NavRegion region) {
        if (region == null) {
            throw new IllegalArgumentException("Region is required");
        }
        List<ChunkPos> chunks = new ArrayList<>(region.chunks());
        // Sorting makes the hash independent of the set's iteration order.
        chunks.sort(Comparator.<ChunkPos>comparingInt(c -> c.f_45578_).thenComparingInt(c -> c.f_45579_));
        // The prefix and the separators keep fields apart. For dimension "d", Y 0..64 and chunks
        // (3,4),(1,2), the text is "v1|d|0|64|1,2;3,4;".
        StringBuilder canonical = new StringBuilder("v1|")
                .append(region.dimensionKey()).append('|')
                .append(region.minY()).append('|')
                .append(region.maxY()).append('|');
        for (ChunkPos chunk : chunks) {
            canonical.append(chunk.f_45578_).append(',').append(chunk.f_45579_).append(';');
        }
        return sha256Hex(canonical.toString());
    }

    public static String diagnostics(String dimensionKey) {
        List<NavRegion> regions = list(dimensionKey);
        int total = totalRegionCount();
        StringBuilder out = new StringBuilder("navregions dimension=")
                .append(dimensionKey == null ? "" : dimensionKey)
                .append(" regions=").append(regions.size())
                .append(" allDimensions=").append(total);
        for (NavRegion region : regions) {
            out.append(" | ").append(region.name())
                    .append(" id=").append(region.id())
                    .append(" chunks=").append(region.chunks().size())
                    .append(" y=").append(region.minY()).append("..").append(region.maxY());
            // Each region's graph is looked up separately; a region without a registered graph is
            // reported as missing.
            RegionalNavGraph graph = RegionalRoutePlanner.graphForRegion(region.dimensionKey(), region.id()).orElse(null);
            if (graph == null) {
                out.append(" graph=missing");
            } else {
                out.append(" graph=registered nodes=").append(graph.nodes().size())
                        .append(" edges=").append(graph.edges().size());
            }
        }
        return out.toString();
    }

    private static synchronized int totalRegionCount() {
        int total = 0;
        for (Map<UUID, NavRegion> byId : REGIONS_BY_DIMENSION.values()) {
            total += byId.size();
        }
        return total;
    }

    /**
     * Callers must hold the class lock; an existing region with the same id in that dimension is
     * replaced.
     */
    private static void put(NavRegion region) {
        REGIONS_BY_DIMENSION.computeIfAbsent(region.dimensionKey(), ignored -> new LinkedHashMap<>())
                .put(region.id(), region);
    }

    private static int clamp(int value, int min, int max) {
        // With an inverted level range, the value is returned unclamped.
        if (min > max) return value;
        return Math.max(min, Math.min(max, value));
    }

    private static String sha256Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking after the shift drops the sign bits, so byte -1 gives "ff"; a 32-byte
                // digest gives 64 lowercase hex characters.
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("SHA-256 is unavailable", ex);
        }
    }
}
