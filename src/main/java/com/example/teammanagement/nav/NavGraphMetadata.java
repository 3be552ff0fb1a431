/*
 * Stamps a stored graph with the region it was built for, so a loaded graph can be checked against
 * the live region before use.
 */
package com.example.teammanagement.nav;

import java.util.UUID;

public record NavGraphMetadata(int schemaVersion, UUID regionId, String dimensionKey, String regionSignature,
        long createdTick, String buildMode, int chunksRequested, int chunksScanned, int chunksMissing,
        int minY, int maxY) {
    public static final int CURRENT_SCHEMA_VERSION = 1;

    /**
     * Region id is mandatory. Null strings become empty, a blank build mode becomes "unknown", and
     * chunk counts below 0 become 0, while Y bounds and tick pass through unchanged.
     */
    public NavGraphMetadata {
        if (regionId == null) throw new IllegalArgumentException("Region id is required");
        dimensionKey = dimensionKey == null ? "" : dimensionKey;
        regionSignature = regionSignature == null ? "" : regionSignature;
        buildMode = buildMode == null || buildMode.isBlank() ? "unknown" : buildMode;
        chunksRequested = Math.max(0, chunksRequested);
        chunksScanned = Math.max(0, chunksScanned);
        chunksMissing = Math.max(0, chunksMissing);
    }

    /**
     * chunksRequested comes from the region's chunk count rather than from a parameter.
     */
    public static NavGraphMetadata forRegion(NavRegion region, String buildMode, int chunksScanned, int chunksMissing) {
        if (region == null) throw new IllegalArgumentException("Region is required");
        return new NavGraphMetadata(CURRENT_SCHEMA_VERSION, region.id(), region.dimensionKey(),
                NavRegionManager.regionSignature(region), region.createdTick(), buildMode,
                region.chunks().size(), chunksScanned, chunksMissing, region.minY(), region.maxY());
    }

    /**
     * A graph is current only if schema version, id, dimension, Y bounds and region signature all
     * match. Tick and chunk counts are ignored, and a null region never matches.
     */
    public boolean matches(NavRegion region) {
        return region != null
                && schemaVersion == CURRENT_SCHEMA_VERSION
                && region.id().equals(regionId)
                && region.dimensionKey().equals(dimensionKey)
                && region.minY() == minY
                && region.maxY() == maxY
                && NavRegionManager.regionSignature(region).equals(regionSignature);
    }
}
