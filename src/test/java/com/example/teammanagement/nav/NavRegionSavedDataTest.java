/*
 * Round-trips NavRegionSavedData through a compound tag. Two regions are put in with replace,
 * saved and loaded back, and they must compare equal in the same order.
 */
package com.example.teammanagement.nav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import org.junit.jupiter.api.Test;

class NavRegionSavedDataTest {
    @Test
    void everyRegionFieldSurvivesSaveAndLoad() {
        NavRegion byPlayer = new NavRegion(UUID.randomUUID(), "base", "minecraft:overworld",
                Set.of(new ChunkPos(-3, 7), new ChunkPos(2, -1)), -10, 90, UUID.randomUUID(), 1234L, false);
        // The second region has null where the first has a UUID and true where it has false, so
        // both values of each field are covered.
        NavRegion anonymous = new NavRegion(UUID.randomUUID(), "deep", "minecraft:the_nether",
                Set.of(new ChunkPos(0, 0)), 0, 127, null, 5L, true);
        NavRegionSavedData data = new NavRegionSavedData();

        data.replace(List.of(byPlayer, anonymous));
        assertTrue(data.m_77764_());

        // Loading from the saved tag gives a separate instance, so equality shows the fields came
        // through the tag.
        NavRegionSavedData back = NavRegionSavedData.load(data.m_7176_(new CompoundTag()));
        assertEquals(List.of(byPlayer, anonymous), back.snapshot());
    }
}
