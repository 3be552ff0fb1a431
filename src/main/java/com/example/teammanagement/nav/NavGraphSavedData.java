/*
 * Keeps regional navigation graphs keyed by region id in server saved data, with static helpers
 * that encode and decode them as NBT and judge which stored graphs still match live regions.
 * `load` rebuilds the map from a tag, `upsert` and `replace` change it, and the save override
 * writes every graph back through `encodeGraphs`. `decodeGraphs` skips entries that fail to
 * decode, so one bad graph does not discard the rest.
 */
package com.example.teammanagement.nav;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Overworld saved storage for regional navigation graphs. */
public final class NavGraphSavedData extends SavedData {
    private static final Logger LOGGER = LoggerFactory.getLogger(NavGraphSavedData.class);

    private static final String DATA_NAME = "teammanagement_nav_graphs";

    /**
     * Keeps insertion order, so listing and saving follow the order regions were first added. A
     * later graph for the same region id replaces the earlier one in its original position.
     */
    private final Map<UUID, PersistentRegionalNavGraph> graphs = new LinkedHashMap<>();

    public static NavGraphSavedData get(MinecraftServer server) {
        if (server == null) {
            throw new IllegalArgumentException("Server is required");
        }
        return server.m_129783_().m_8895_().m_164861_(
                NavGraphSavedData::load, NavGraphSavedData::new, DATA_NAME);
    }

    /**
     * A later graph with a duplicate region id overwrites the earlier one.
     */
    public static NavGraphSavedData load(CompoundTag tag) {
        NavGraphSavedData data = new NavGraphSavedData();
        for (PersistentRegionalNavGraph graph : decodeGraphs(tag)) {
            data.graphs.put(graph.metadata().regionId(), graph);
        }
        return data;
    }

    /**
     * Null is ignored without calling m_77762_; each accepted change is followed by m_77762_, as
     * in replace.
     */
    public void upsert(PersistentRegionalNavGraph graph) {
        if (graph == null) return;
        graphs.put(graph.metadata().regionId(), graph);
        m_77762_();
    }

    /**
     * Returns a copy, so callers cannot alter the stored map through it.
     */
    public List<PersistentRegionalNavGraph> graphs() {
        return List.copyOf(graphs.values());
    }

    /**
     * Clears first, so a null or empty list removes every graph. Null entries are skipped, a
     * duplicate id keeps the last graph, and m_77762_ runs even when nothing changed.
     */
    public void replace(List<PersistentRegionalNavGraph> replacement) {
        graphs.clear();
        if (replacement != null) {
            for (PersistentRegionalNavGraph graph : replacement) {
                if (graph == null) continue;
                graphs.put(graph.metadata().regionId(), graph);
            }
        }
        m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128391_(encodeGraphs(graphs()));
        return tag;
    }

    /**
     * Null lists or entries only shorten the list, and the root always carries the "graphs" key,
     * so decodeGraphs accepts its own output.
     */
    public static CompoundTag encodeGraphs(List<PersistentRegionalNavGraph> graphs) {
        CompoundTag root = new CompoundTag();
        ListTag list = new ListTag();
        if (graphs != null) {
            for (PersistentRegionalNavGraph graph : graphs) {
                if (graph == null) continue;
                list.add(RegionalNavGraphSerializer.encode(graph));
            }
        }
        root.m_128365_("graphs", list);
        return root;
    }

    /**
     * A missing or non-list "graphs" gives an empty result. Each element is decoded on its own,
     * and a RuntimeException is logged with its index and skipped, so three entries with a bad
     * second one return two graphs.
     */
    public static List<PersistentRegionalNavGraph> decodeGraphs(CompoundTag tag) {
        // 9 = list tag, 10 = compound tag
        if (tag == null || !tag.m_128425_("graphs", 9)) return List.of();
        List<PersistentRegionalNavGraph> out = new ArrayList<>();
        ListTag list = tag.m_128437_("graphs", 10);
        for (int i = 0; i < list.size(); i++) {
            try {
                PersistentRegionalNavGraph graph = RegionalNavGraphSerializer.decodeOrThrow(list.m_128728_(i));
                out.add(graph);
            } catch (RuntimeException ex) {
                LOGGER.warn("Skipping malformed persisted navigation graph at index {}", i, ex);
            }
        }
        return List.copyOf(out);
    }

    /**
     * Looks up each graph's region by the dimension and id in its metadata. A graph is dropped if
     * that region is gone or its metadata no longer matches.
     */
    public static List<PersistentRegionalNavGraph> validForRegions(List<PersistentRegionalNavGraph> graphs) {
        if (graphs == null || graphs.isEmpty()) return List.of();
        List<PersistentRegionalNavGraph> out = new ArrayList<>();
        for (PersistentRegionalNavGraph graph : graphs) {
            if (graph == null) continue;
            NavGraphMetadata metadata = graph.metadata();
            NavRegion region = NavRegionManager.get(metadata.dimensionKey(), metadata.regionId()).orElse(null);
            if (metadata.matches(region)) out.add(graph);
        }
        return List.copyOf(out);
    }

    /**
     * Stale counts every stored graph that failed validation, including null entries, which count
     * in total but never in valid.
     */
    public static String diagnostics(List<PersistentRegionalNavGraph> graphs) {
        int total = graphs == null ? 0 : graphs.size();
        int valid = validForRegions(graphs).size();
        return "navgraphstore graphs=" + total + " valid=" + valid + " stale=" + Math.max(0, total - valid);
    }

    public static String diagnostics(String dimensionKey, List<NavRegion> regions,
            List<PersistentRegionalNavGraph> graphs) {
        StringBuilder out = new StringBuilder(diagnostics(graphs));
        if (regions == null || regions.isEmpty()) return out.toString();
        for (NavRegion region : regions) {
            PersistentRegionalNavGraph graph = findGraph(graphs, region);
            if (graph == null) {
                out.append(" | ").append(region.name()).append(" graph=missing coverage=0%");
                continue;
            }
            // Stale here means a graph exists for this id and dimension but its metadata no longer
            // matches the region.
            boolean valid = graph.metadata().matches(region);
            // Requested is floored at 1 to avoid dividing by zero, and coverage is rounded and
            // clamped to 0..100. For example, 7 of 9 scanned gives 77.8, shown as 78%.
            int requested = Math.max(1, graph.metadata().chunksRequested());
            int coverage = (int) Math.round((graph.metadata().chunksScanned() * 100.0D) / requested);
            out.append(" | ").append(region.name())
                    .append(" graph=").append(valid ? "loaded" : "stale")
                    .append(" coverage=").append(Math.max(0, Math.min(100, coverage))).append("%")
                    .append(" nodes=").append(graph.graph().nodes().size())
                    .append(" edges=").append(graph.graph().edges().size());
        }
        return out.toString();
    }

    /**
     * Requires both region id and dimension key to match; the first match wins.
     */
    private static PersistentRegionalNavGraph findGraph(List<PersistentRegionalNavGraph> graphs, NavRegion region) {
        if (graphs == null || region == null) return null;
        for (PersistentRegionalNavGraph graph : graphs) {
            if (graph != null && graph.metadata().regionId().equals(region.id())
                    && graph.metadata().dimensionKey().equals(region.dimensionKey())) return graph;
        }
        return null;
    }
}
