/*
 * Saves and restores the whole DemoStore as one NBT file in a given directory, keeping the
 * previous file as a .bak and falling back to it when the main file is missing or unreadable. save
 * prunes aged stats, builds a tag tree of version, savedAt, per-scenario states keyed by state
 * hash, and global states keyed by state hash, then writes it. load clears the store first, reads
 * the file, checks the version, and hands freshly built maps to DemoStore.replaceAll. I/O failures
 * in save and any failure in load are logged rather than thrown.
 */
package com.example.teammanagement.cortex.player;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.cortex.TacticalCortex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/**
 * Persists PlayerDemo data to tm_player_demos.dat in the given directory using NBT format.
 *
 * All I/O exceptions are caught and logged; persistence failures must never prevent
 * normal mod operation.
 */
public final class DemoPersistence {

    /**
     * Side files derive from this name: ".bak" for the previous save, ".corrupt.<ms>.bak" for
     * unreadable files and ".v<version>.bak" for files with another version.
     */
    public static final String FILENAME = "tm_player_demos.dat";
    /**
     * Files carrying any other version are set aside and not loaded, so changing this value
     * abandons data saved under the old one.
     */
    private static final int CURRENT_VERSION = 1;

    private DemoPersistence() {}

    public static void save(Path dir) {
        try {
            // Lets the first save into a directory that does not exist yet succeed.
            Files.createDirectories(dir);
            Path filePath = dir.resolve(FILENAME);
            Path backupPath = dir.resolve(FILENAME + ".bak");

            // Rotates the current file to .bak before writing, so a failed write still leaves the
            // last good save for load to fall back on.
            if (Files.exists(filePath)) {
                try {
                    // Deleted first because Files.move without REPLACE_EXISTING fails when the
                    // target already exists.
                    Files.deleteIfExists(backupPath);
                    Files.move(filePath, backupPath);
                } catch (IOException ignored) {
                    // Backup failure is non-fatal; proceed with write
                }
            }

            // Prune before serializing to avoid writing stale data
            prune();
            CompoundTag tag = toNbt();
            // filePath was moved away just above, so the file written here is new.
            NbtIo.m_128944_(tag, filePath.toFile());
        } catch (IOException e) {
            TeamManagementMod.LOGGER.error("Failed to save player demos", e);
        }
    }

    public static void load(Path dir) {
        // Runs before any early return, so every outcome below, including missing, corrupt or
        // mismatched files, leaves the store empty unless fromNbt succeeds.
        DemoStore.get().clear(); // a world without demos starts without another world's
        try {
            Path filePath = dir.resolve(FILENAME);
            Path backupPath = dir.resolve(FILENAME + ".bak");

            // A missing main file with a present .bak happens when save moved the file away but
            // its write then failed.
            if (!Files.exists(filePath)) {
                if (Files.exists(backupPath)) {
                    filePath = backupPath;
                } else {
                    return;
                }
            }

            CompoundTag tag;
            try {
                tag = NbtIo.m_128937_(filePath.toFile());
            } catch (IOException e) {
                // The millisecond suffix keeps repeated corruptions from overwriting each other's
                // copies.
                Path corrupt = dir.resolve(FILENAME + ".corrupt." + System.currentTimeMillis() + ".bak");
                try {
                    Files.move(filePath, corrupt);
                } catch (IOException ignored) {}
                // Gives up when the unreadable file was already the backup or no backup exists;
                // otherwise it retries once with the backup.
                if (filePath.equals(backupPath) || !Files.exists(backupPath)) {
                    TeamManagementMod.LOGGER.warn("Player demo file corrupt, moved to {} and starting fresh", corrupt, e);
                    return;
                }
                TeamManagementMod.LOGGER.warn("Player demo file corrupt, moved to {}; loading backup", corrupt, e);
                filePath = backupPath;
                // If the backup also fails to read, the outer catch logs it and the store stays
                // empty.
                tag = NbtIo.m_128937_(filePath.toFile());
            }

            // Any value other than CURRENT_VERSION, including the 0 fallback, sends the file down
            // the mismatch branch.
            int version = tag.m_128441_("version") ? tag.m_128451_("version") : 0;
            if (version != CURRENT_VERSION) {
                Path versionBak = dir.resolve(FILENAME + ".v" + version + ".bak");
                try {
                    // Files.copy without options fails if this copy already exists, so an earlier
                    // version copy is kept and the failure is ignored.
                    Files.copy(filePath, versionBak);
                } catch (IOException ignored) {}
                TeamManagementMod.LOGGER.warn("Player demo file version mismatch (found {}, expected {}), starting fresh",
                        version, CURRENT_VERSION);
                return;
            }

            fromNbt(tag);
            // Drops stats that passed the retention cutoff while the file sat on disk.
            prune();

            TeamManagementMod.LOGGER.info("Loaded player demos: {} scoped states, {} global states",
                DemoStore.get().scopedSize(), DemoStore.get().globalSize());
        } catch (Throwable t) {
            TeamManagementMod.LOGGER.error("Failed to load player demos", t);
        }
    }

    // ---- Serialization ----

    private static CompoundTag toNbt() {
        // Example layout: scoped keys ("arena", 42) and ("arena", -7) become
        // scenarios/arena/states/"42" and "-7", and a global hash 42 becomes global/states/"42",
        // each holding per-action stat tags.
        CompoundTag root = new CompoundTag();
        root.m_128405_("version", CURRENT_VERSION);
        root.m_128356_("savedAt", System.currentTimeMillis());

        CompoundTag scenariosTag = new CompoundTag();
        Map<String, CompoundTag> scenarioNodes = new HashMap<>();
        for (var entry : DemoStore.get().snapshotScoped()) {
            ScopedKey key = entry.getKey();
            // Groups every state of one scenario under a single node whose "states" child is
            // created on first use.
            CompoundTag scenarioNode = scenarioNodes.computeIfAbsent(key.scenarioId(), id -> {
                CompoundTag n = new CompoundTag();
                n.m_128365_("states", new CompoundTag());
                return n;
            });
            CompoundTag statesTag = scenarioNode.m_128469_("states");
            // Hashes are written as decimal strings and read back with Integer.parseInt in
            // fromNbt.
            statesTag.m_128365_(String.valueOf(key.stateHash()), actionMapToNbt(entry.getValue()));
        }
        for (var e : scenarioNodes.entrySet()) {
            scenariosTag.m_128365_(e.getKey(), e.getValue());
        }
        root.m_128365_("scenarios", scenariosTag);

        CompoundTag globalStatesTag = new CompoundTag();
        for (var entry : DemoStore.get().snapshotGlobal()) {
            globalStatesTag.m_128365_(String.valueOf(entry.getKey()), actionMapToNbt(entry.getValue()));
        }
        CompoundTag globalNode = new CompoundTag();
        globalNode.m_128365_("states", globalStatesTag);
        root.m_128365_("global", globalNode);

        return root;
    }

    private static CompoundTag actionMapToNbt(Map<TacticalCortex.CortexAction, DemoStat> actions) {
        CompoundTag out = new CompoundTag();
        // Locks the same per-state map that DemoStore locks while recording, so a live map is not
        // iterated while another thread is adding to it.
        synchronized (actions) {
            for (var e : actions.entrySet()) {
                DemoStat s = e.getValue();
                CompoundTag statTag = new CompoundTag();
                statTag.m_128347_("weightedCount", s.getWeightedCount());
                statTag.m_128405_("count", s.getObservationCount());
                statTag.m_128356_("lastSeen", s.getLastSeenEpochMs());
                // Keyed by the enum constant name; nbtToActionMap skips names that no longer match
                // a constant, so renaming one drops its saved stats.
                out.m_128365_(e.getKey().name(), statTag);
            }
        }
        return out;
    }

    private static Map<TacticalCortex.CortexAction, DemoStat> nbtToActionMap(CompoundTag tag) {
        // EnumMap matches the map type DemoStore creates when recording.
        Map<TacticalCortex.CortexAction, DemoStat> out = new EnumMap<>(TacticalCortex.CortexAction.class);
        for (String key : tag.m_128431_()) {
            TacticalCortex.CortexAction action;
            try {
                // Unknown action names throw IllegalArgumentException and are skipped, so the rest
                // of the state still loads.
                action = TacticalCortex.CortexAction.valueOf(key);
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            CompoundTag statTag = tag.m_128469_(key);
            DemoStat stat = new DemoStat(
                statTag.m_128459_("weightedCount"),
                statTag.m_128451_("count"),
                statTag.m_128454_("lastSeen")
            );
            out.put(action, stat);
        }
        return out;
    }

    private static void fromNbt(CompoundTag root) {
        Map<ScopedKey, Map<TacticalCortex.CortexAction, DemoStat>> scoped = new HashMap<>();
        Map<Integer, Map<TacticalCortex.CortexAction, DemoStat>> global = new HashMap<>();

        // A missing section just leaves that map empty.
        if (root.m_128441_("scenarios")) {
            CompoundTag scenariosTag = root.m_128469_("scenarios");
            for (String scenarioId : scenariosTag.m_128431_()) {
                CompoundTag scenarioNode = scenariosTag.m_128469_(scenarioId);
                CompoundTag statesTag = scenarioNode.m_128469_("states");
                for (String hashStr : statesTag.m_128431_()) {
                    int hash;
                    try {
                        // Keys that are not integers are skipped rather than failing the whole
                        // load.
                        hash = Integer.parseInt(hashStr);
                    } catch (NumberFormatException ignored) {
                        continue;
                    }
                    scoped.put(new ScopedKey(scenarioId, hash),
                        nbtToActionMap(statesTag.m_128469_(hashStr)));
                }
            }
        }

        if (root.m_128441_("global")) {
            CompoundTag globalNode = root.m_128469_("global");
            CompoundTag statesTag = globalNode.m_128469_("states");
            for (String hashStr : statesTag.m_128431_()) {
                int hash;
                try {
                    hash = Integer.parseInt(hashStr);
                } catch (NumberFormatException ignored) {
                    continue;
                }
                global.put(hash, nbtToActionMap(statesTag.m_128469_(hashStr)));
            }
        }

        // Fills both stores from the finished maps; each insert still passes through the LRU caps,
        // so a file with more states than the cap keeps only the last ones inserted.
        DemoStore.get().replaceAll(scoped, global);
    }

    /** Removes stat entries older than the configured retention period. */
    public static int prune() {
        // Falls back to 30 days if reading the config throws.
        int days = safeInt(() -> TeamConfig.COMMON.playerDemoPruneAgeDays.get(), 30);
        // The long cast prevents int overflow: 30 days is 2,592,000,000 ms, which exceeds
        // Integer.MAX_VALUE.
        long cutoff = System.currentTimeMillis() - (long) days * 24 * 60 * 60 * 1000L;
        // Returns the number of states removed, not the number of action stats.
        return DemoStore.get().pruneOlderThan(cutoff);
    }

    /**
     * Any Throwable from the supplier, not just exceptions, yields the fallback.
     */
    private static int safeInt(IntSupplier s, int fallback) {
        try {
            return s.get();
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    @FunctionalInterface
    private interface IntSupplier { int get(); }
}
