/*
 * Persists navigation regions as SavedData; get loads the instance or creates an empty one under
 * DATA_NAME. load decodes each compound in the "regions" list and skips malformed entries with a
 * warning, so one bad record does not lose the others. m_7176_ writes the schema version and every
 * encoded region. replace swaps the whole contents from a list, such as
 * NavRegionManager.snapshot(), and then calls m_77762_. Regions of all dimensions share one map
 * keyed by region id.
 */
package com.example.teammanagement.nav;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Overworld saved storage for navigation regions of every dimension. */
public final class NavRegionSavedData extends SavedData {
    private static final Logger LOGGER = LoggerFactory.getLogger(NavRegionSavedData.class);

    private static final String DATA_NAME = "teammanagement_nav_regions";
    /**
     * Stored as schemaVersion in every saved tag.
     */
    private static final int SCHEMA_VERSION = 1;

    /**
     * Keyed by id alone; if two stored entries share an id, the later one wins.
     */
    private final Map<UUID, NavRegion> regions = new LinkedHashMap<>();

    public static NavRegionSavedData get(MinecraftServer server) {
        if (server == null) {
            throw new IllegalArgumentException("Server is required");
        }
        return server.m_129783_().m_8895_().m_164861_(
                NavRegionSavedData::load, NavRegionSavedData::new, DATA_NAME);
    }

    /**
     * A missing tag or a tag with no regions list gives empty data rather than an error.
     */
    public static NavRegionSavedData load(CompoundTag tag) {
        NavRegionSavedData data = new NavRegionSavedData();
        // 9 = list tag, 10 = compound tag
        if (tag == null || !tag.m_128425_("regions", 9)) return data;
        ListTag list = tag.m_128437_("regions", 10);
        for (int i = 0; i < list.size(); i++) {
            try {
                NavRegion region = decodeRegion(list.m_128728_(i));
                data.regions.put(region.id(), region);
            } catch (RuntimeException ex) {
                LOGGER.warn("Skipping malformed persisted navigation region at index {}", i, ex);
            }
        }
        return data;
    }

    public List<NavRegion> snapshot() {
        return List.copyOf(regions.values());
    }

    /**
     * A null list clears everything; null entries are skipped.
     */
    public void replace(List<NavRegion> replacement) {
        regions.clear();
        if (replacement != null) {
            for (NavRegion region : replacement) {
                if (region == null) continue;
                regions.put(region.id(), region);
            }
        }
        m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("schemaVersion", SCHEMA_VERSION);
        ListTag list = new ListTag();
        for (NavRegion region : regions.values()) {
            list.add(encodeRegion(region));
        }
        tag.m_128365_("regions", list);
        return tag;
    }

    private static CompoundTag encodeRegion(NavRegion region) {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("id", region.id());
        // A null name is stored as an empty string.
        tag.m_128359_("name", region.name() == null ? "" : region.name());
        tag.m_128359_("dimensionKey", region.dimensionKey());
        // x0, z0, x1, z1, ...
        int[] chunks = new int[region.chunks().size() * 2];
        int i = 0;
        for (ChunkPos chunk : region.chunks()) {
            chunks[i++] = chunk.f_45578_;
            chunks[i++] = chunk.f_45579_;
        }
        tag.m_128385_("chunks", chunks);
        tag.m_128405_("minY", region.minY());
        tag.m_128405_("maxY", region.maxY());
        // createdBy is optional and only written when present; decodeRegion restores null when it
        // is absent.
        if (region.createdBy() != null) {
            tag.m_128362_("createdBy", region.createdBy());
        }
        tag.m_128356_("createdTick", region.createdTick());
        tag.m_128379_("dirty", region.dirty());
        return tag;
    }

    /**
     * Throws IllegalArgumentException for a missing id, dimension or chunk array, a blank
     * dimension or an odd pair count; load catches these per entry. Pairs [1,2,3,4] become chunks
     * (1,2) and (3,4), and repeated pairs collapse in the set.
     */
    private static NavRegion decodeRegion(CompoundTag tag) {
        // 8 = string tag, 11 = int array tag
        if (tag == null || !tag.m_128403_("id") || !tag.m_128425_("dimensionKey", 8)
                || !tag.m_128425_("chunks", 11)) {
            throw new IllegalArgumentException("Persisted region is missing required fields");
        }
        String dimensionKey = tag.m_128461_("dimensionKey");
        if (dimensionKey.isBlank()) {
            throw new IllegalArgumentException("Persisted region has no dimension");
        }
        int[] pairs = tag.m_128465_("chunks");
        if (pairs.length % 2 != 0) {
            throw new IllegalArgumentException("Persisted region chunk list has an odd length");
        }
        Set<ChunkPos> chunks = new LinkedHashSet<>();
        for (int i = 0; i < pairs.length; i += 2) {
            chunks.add(new ChunkPos(pairs[i], pairs[i + 1]));
        }
        UUID createdBy = tag.m_128403_("createdBy") ? tag.m_128342_("createdBy") : null;
        return new NavRegion(
                tag.m_128342_("id"),
                tag.m_128461_("name"),
                dimensionKey,
                chunks,
                tag.m_128451_("minY"),
                tag.m_128451_("maxY"),
                createdBy,
                tag.m_128454_("createdTick"),
                tag.m_128471_("dirty"));
    }
}
