/*
 * Holds demo statistics in memory as one shared instance with two maps: scenario-plus-state-hash
 * keys and state-hash-only keys, each mapping to a per-action map of DemoStat. recordTransition
 * updates both maps for every observation. DemoRewardShaper reads them, and DemoPersistence
 * snapshots, replaces and prunes them. Each outer map is a synchronized, access-ordered
 * LinkedHashMap that evicts its least recently used state past a config cap. Each inner action map
 * is guarded by its own monitor, and prune takes the outer lock before the inner one.
 */
package com.example.teammanagement.cortex.player;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.cortex.TacticalCortex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Thread-safe in-memory store of accumulated player demo statistics.
 * Scoped and global maps are LRU-bounded by configured caps to prevent unbounded memory growth.
 * All mutations go through synchronized access on the backing maps.
 */
public final class DemoStore {

    /**
     * Single shared instance; every caller sees the same maps.
     */
    private static final DemoStore INSTANCE = new DemoStore();

    public static DemoStore get() {
        return INSTANCE;
    }

    // Scoped: (scenarioId, hash) → action-map. LRU by access order, bounded by caps.
    private final Map<ScopedKey, Map<TacticalCortex.CortexAction, DemoStat>> scopedStore =
        Collections.synchronizedMap(new LinkedHashMap<ScopedKey, Map<TacticalCortex.CortexAction, DemoStat>>(256, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<ScopedKey, Map<TacticalCortex.CortexAction, DemoStat>> eldest) {
                // The cap is the product of both config values (500 × 100 = 50,000 by default) and
                // applies to all scenarios together. Only one eldest entry is removed per insert,
                // so lowering the cap shrinks the map gradually.
                return size() > totalScopedCap();
            }
        });

    // Global: hash → action-map. Bounded by configured max entries.
    private final Map<Integer, Map<TacticalCortex.CortexAction, DemoStat>> globalStore =
        Collections.synchronizedMap(new LinkedHashMap<Integer, Map<TacticalCortex.CortexAction, DemoStat>>(256, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer, Map<TacticalCortex.CortexAction, DemoStat>> eldest) {
                // The cap is read from config on each insert, with 5000 used if the read throws.
                return size() > safeInt(() -> TeamConfig.COMMON.playerDemoMaxGlobalStates.get(), 5000);
            }
        });

    private DemoStore() {}

    private int totalScopedCap() {
        int perScenario = safeInt(() -> TeamConfig.COMMON.playerDemoMaxStatesPerScenario.get(), 500);
        int scenarios = safeInt(() -> TeamConfig.COMMON.playerDemoMaxScenarios.get(), 100);
        return perScenario * scenarios;
    }

    /**
     * Records one observed (state, action) transition weighted by the episode outcome.
     */
    public void recordTransition(String scenarioId, int stateHash, TacticalCortex.CortexAction action,
                                 double outcomeWeight, long nowMs) {
        // A null action records nothing.
        if (action == null) return;
        // The frozen check comes first, so a frozen setting skips recording even when demos are
        // enabled.
        if (safeBool(() -> TeamConfig.COMMON.trainingFrozen.get(), false)) {
            TeamManagementMod.LOGGER.debug("[DemoStore] Training frozen, skipping transition");
            return;
        }
        if (!safeBool(() -> TeamConfig.COMMON.playerDemoEnabled.get(), true)) {
            TeamManagementMod.LOGGER.debug("[DemoStore] PlayerDemo disabled, skipping transition");
            return;
        }

        ScopedKey key = new ScopedKey(scenarioId, stateHash);
        // computeIfAbsent on the synchronized wrapper is atomic, and in access order a hit also
        // marks the state as recently used.
        Map<TacticalCortex.CortexAction, DemoStat> scopedActions =
            scopedStore.computeIfAbsent(key, k -> new EnumMap<>(TacticalCortex.CortexAction.class));
        // The inner lock covers both the creation of the DemoStat and its update, so two threads
        // cannot each create one for the same action.
        synchronized (scopedActions) {
            scopedActions.computeIfAbsent(action, k -> new DemoStat())
                .recordObservation(outcomeWeight, nowMs);
        }

        Map<TacticalCortex.CortexAction, DemoStat> globalActions =
            globalStore.computeIfAbsent(stateHash, k -> new EnumMap<>(TacticalCortex.CortexAction.class));
        synchronized (globalActions) {
            globalActions.computeIfAbsent(action, k -> new DemoStat())
                .recordObservation(outcomeWeight, nowMs);
        }

        TeamManagementMod.LOGGER.debug("[DemoStore] Recorded transition: scenario={} state={} action={} weight={}", scenarioId, stateHash, action, outcomeWeight);
    }

    /** Scoped lookup: returns stats for a specific scenario+state+action, or null. */
    public DemoStat getScoped(String scenarioId, int stateHash, TacticalCortex.CortexAction action) {
        // A hit moves this state to the most recently used end, so lookups also keep states from
        // eviction.
        Map<TacticalCortex.CortexAction, DemoStat> m = scopedStore.get(new ScopedKey(scenarioId, stateHash));
        if (m == null) return null;
        synchronized (m) { return m.get(action); }
    }

    /** Global lookup: returns cross-scenario stats for a state+action, or null. */
    public DemoStat getGlobal(int stateHash, TacticalCortex.CortexAction action) {
        Map<TacticalCortex.CortexAction, DemoStat> m = globalStore.get(stateHash);
        if (m == null) return null;
        synchronized (m) { return m.get(action); }
    }

    public int scopedSize() {
        // The wrapper's own monitor is used so these reads line up with the other blocks that lock
        // it.
        synchronized (scopedStore) { return scopedStore.size(); }
    }

    public int globalSize() {
        synchronized (globalStore) { return globalStore.size(); }
    }

    public int scenarioCount() {
        Set<String> scenarios = new HashSet<>();
        // Iterating a synchronized map's views requires holding its lock by hand, as
        // Collections.synchronizedMap documents.
        synchronized (scopedStore) {
            for (ScopedKey k : scopedStore.keySet()) {
                scenarios.add(k.scenarioId());
            }
        }
        return scenarios.size();
    }

    /** Clears all stored demo data. */
    public void clear() {
        // Each map is cleared under its own lock, so the two clears are not one atomic step.
        synchronized (scopedStore) { scopedStore.clear(); }
        synchronized (globalStore) { globalStore.clear(); }
    }

    /** Returns a snapshot list of all scoped entries for serialization. */
    public List<Map.Entry<ScopedKey, Map<TacticalCortex.CortexAction, DemoStat>>> snapshotScoped() {
        synchronized (scopedStore) {
            // Copies the entry list under the lock, but the action maps inside are still live,
            // which is why actionMapToNbt locks each one.
            return new ArrayList<>(scopedStore.entrySet());
        }
    }

    /** Returns a snapshot list of all global entries for serialization. */
    public List<Map.Entry<Integer, Map<TacticalCortex.CortexAction, DemoStat>>> snapshotGlobal() {
        synchronized (globalStore) {
            return new ArrayList<>(globalStore.entrySet());
        }
    }

    /** Replaces all stored data from the given maps. Used by DemoPersistence during load. */
    public void replaceAll(Map<ScopedKey, Map<TacticalCortex.CortexAction, DemoStat>> scoped,
                           Map<Integer, Map<TacticalCortex.CortexAction, DemoStat>> global) {
        synchronized (scopedStore) {
            scopedStore.clear();
            // Clear and refill happen under one lock, so readers see either the old or the new
            // contents of this map. Refilling is still subject to the LRU cap.
            if (scoped != null) scopedStore.putAll(scoped);
        }
        synchronized (globalStore) {
            globalStore.clear();
            if (global != null) globalStore.putAll(global);
        }
    }

    /** Removes stats older than cutoffMs and drops states left empty; returns the number of states removed. */
    public int pruneOlderThan(long cutoffMs) {
        int pruned = 0;
        synchronized (scopedStore) {
            var it = scopedStore.entrySet().iterator();
            while (it.hasNext()) {
                var entry = it.next();
                var actions = entry.getValue();
                synchronized (actions) {
                    // A stat with last-seen 0 falls below any positive cutoff and is removed.
                    actions.entrySet().removeIf(e -> e.getValue().getLastSeenEpochMs() < cutoffMs);
                    if (actions.isEmpty()) {
                        // Removal goes through the iterator, so the map is not modified underneath
                        // the loop.
                        it.remove();
                        pruned++;
                    }
                }
            }
        }
        synchronized (globalStore) {
            var it = globalStore.entrySet().iterator();
            while (it.hasNext()) {
                var entry = it.next();
                var actions = entry.getValue();
                synchronized (actions) {
                    actions.entrySet().removeIf(e -> e.getValue().getLastSeenEpochMs() < cutoffMs);
                    if (actions.isEmpty()) {
                        it.remove();
                        pruned++;
                    }
                }
            }
        }
        // The count covers both maps: a hash emptied in both scoped and global counts once for
        // each.
        return pruned;
    }

    private static int safeInt(IntSupplier s, int fallback) {
        try {
            return s.get();
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static boolean safeBool(BoolSupplier s, boolean fallback) {
        try {
            return s.get();
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    @FunctionalInterface private interface IntSupplier { int get(); }
    @FunctionalInterface private interface BoolSupplier { boolean get(); }
}
