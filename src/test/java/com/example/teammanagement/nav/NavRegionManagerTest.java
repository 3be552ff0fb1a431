/*
 * Unit tests of NavRegionManager's static state: chunk-count and Y-bound validation, region
 * creation with Y clamping and per-dimension storage, and the region signature. The manager keeps
 * regions across calls. clearForServerLifecycle therefore runs before and after each test, so no
 * test sees another's regions.
 */
package com.example.teammanagement.nav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.level.ChunkPos;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NavRegionManagerTest {
    private static final String OVERWORLD = "minecraft:overworld";

    @BeforeEach
    @AfterEach
    void clear() {
        NavRegionManager.clearForServerLifecycle();
    }

    @Test
    void badChunkCountsAreRefusedWithAMessage() {
        // 1 and 40,000 are the accepted edges. 0, a negative count and 40,001 are each refused,
        // and each refusal carries a non-blank message.
        assertTrue(NavRegionManager.validateChunkCount(1).isValid());
        assertTrue(NavRegionManager.validateChunkCount(40_000).isValid());
        for (int count : new int[] {0, -3, 40_001}) {
            NavRegionManager.ValidationResult result = NavRegionManager.validateChunkCount(count);
            assertFalse(result.isValid(), "count " + count);
            assertFalse(result.message().isBlank());
        }
    }

    @Test
    void badBoundsAreRefusedWithAMessage() {
        // The first pair is the requested minY and maxY, and the second pair is the limit they
        // must fit inside. Here both pairs are -64..320.
        assertTrue(NavRegionManager.validateBounds(-64, 320, -64, 320).isValid());
        // A minY above maxY is refused with a message naming minY. A range lying wholly above the
        // limit is also refused.
        NavRegionManager.ValidationResult inverted = NavRegionManager.validateBounds(80, 70, -64, 320);
        NavRegionManager.ValidationResult outside = NavRegionManager.validateBounds(400, 500, -64, 320);
        assertFalse(inverted.isValid());
        assertTrue(inverted.message().contains("minY"));
        assertFalse(outside.isValid());
        assertFalse(outside.message().isBlank());
    }

    @Test
    void createClampsYAndStoresTheRegionPerDimension() {
        UUID player = UUID.randomUUID();
        // The request asks for -100..400 inside a -64..320 limit, so the stored region is clamped
        // to -64..320.
        NavRegion region = NavRegionManager.create("base", OVERWORLD, Set.of(new ChunkPos(3, -2)),
                -100, 400, -64, 320, player, 77L);

        assertEquals(-64, region.minY());
        assertEquals(320, region.maxY());
        assertFalse(region.dirty());
        assertEquals(List.of(region), NavRegionManager.list(OVERWORLD));
        assertEquals(region, NavRegionManager.get(OVERWORLD, region.id()).orElseThrow());
        // Regions are listed per dimension key, so another dimension sees none.
        assertTrue(NavRegionManager.list("minecraft:the_end").isEmpty());
    }

    @Test
    void signatureIgnoresChunkOrderAndFollowsMinY() {
        // LinkedHashSet keeps insertion order, so the two sets hold the same chunks but iterate in
        // opposite orders.
        Set<ChunkPos> forward = new LinkedHashSet<>(List.of(new ChunkPos(0, 0), new ChunkPos(1, 0), new ChunkPos(0, 1)));
        Set<ChunkPos> backward = new LinkedHashSet<>(List.of(new ChunkPos(0, 1), new ChunkPos(1, 0), new ChunkPos(0, 0)));
        UUID id = UUID.randomUUID();
        NavRegion a = new NavRegion(id, "a", OVERWORLD, forward, 60, 80, null, 0L, false);
        NavRegion b = new NavRegion(id, "a", OVERWORLD, backward, 60, 80, null, 0L, false);
        // Lowering minY by one, from 60 to 59, must change the signature.
        NavRegion lower = new NavRegion(id, "a", OVERWORLD, forward, 59, 80, null, 0L, false);

        assertEquals(NavRegionManager.regionSignature(a), NavRegionManager.regionSignature(b));
        assertNotEquals(NavRegionManager.regionSignature(a), NavRegionManager.regionSignature(lower));
    }
}
