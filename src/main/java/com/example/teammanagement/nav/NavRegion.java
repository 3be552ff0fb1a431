/*
 * Holds one named chunk region with its dimension, Y range and creator.
 */
package com.example.teammanagement.nav;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.level.ChunkPos;

/** Immutable chunk region. */
public record NavRegion(UUID id, String name, String dimensionKey, Set<ChunkPos> chunks,
        int minY, int maxY, UUID createdBy, long createdTick, boolean dirty) {
    /**
     * Copies into an insertion-ordered set, so later changes to the caller's set do not reach the
     * record; a null set throws.
     */
    public NavRegion { chunks = Collections.unmodifiableSet(new LinkedHashSet<>(chunks)); }
}
