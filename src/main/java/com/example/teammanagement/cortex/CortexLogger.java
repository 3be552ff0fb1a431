package com.example.teammanagement.cortex;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.cortex.TacticalCortex.CortexAction;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.world.entity.Mob;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * AI Logger with 4 channels: Validation, Tuning, Tactics, and Verbose.
 * Writes are done asynchronously on a single background thread.
 */
public class CortexLogger {
    // 4 Separate log channels
    private static final Logger LOG_VAL = LogManager.getLogger("CortexValidation"); // Every action
    private static final Logger LOG_TUNING = LogManager.getLogger("CortexTuning");  // Periodic snapshots
    private static final Logger LOG_TACTICS = LogManager.getLogger("CortexTactics"); // Only high rewards/penalties
    private static final Logger LOG_VERBOSE = LogManager.getLogger("CortexVerbose"); // JSON-style entry per action

    /**
     * One thread keeps entries in submission order and is the only writer of totalLogCount, so the
     * unsynchronized increment needs no lock. Daemon, so it never holds the JVM open.
     */
    private static final ExecutorService ASYNC_WRITER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Cortex-Logger-Thread");
        t.setDaemon(true);
        return t;
    });

    private static long totalLogCount = 0;

    static {
        if (TeamConfig.COMMON.debug.get()) {
            LOG_VAL.info("[CORTEX] Validation Logger Initialized");
            LOG_TUNING.info("[CORTEX] Tuning Logger Initialized");
            LOG_TACTICS.info("[CORTEX] Tactics Logger Initialized");
            LOG_VERBOSE.info("[CORTEX] Verbose Logger Initialized");
        }
    }

    public static void logAsync(Mob mob, CortexSensors.State state, CortexAction action, double reward) {
        if (mob == null || state == null || action == null) return;
        // Checked on every call, so with debug off no task is queued at all.
        if (!TeamConfig.COMMON.debug.get()) return;
        // The mob name and state hash are read when the task runs, not when it is queued.
        ASYNC_WRITER.submit(() -> {
            String mobName = mob.m_7755_().getString();
            String timestamp = String.valueOf(System.currentTimeMillis());
            
            // JSON-style entry
            String entry = String.format("{\"ts\":%s, \"mob\":\"%s\", \"action\":\"%s\", \"reward\":%.2f, \"state_hash\":%d}",
                timestamp, mobName, action.name(), reward, state.hashCode());

            // Verbose Channel: Full log of every action performed
            LOG_VERBOSE.info(entry);

            // Tactics Channel: Log when something special happens (Reward > 5 or Penalty < -2)
            if (reward > 5.0 || reward < -2.0) {
                // Bounds are strict: a reward of exactly 5.0 or -2.0 goes unlogged here.
                LOG_TACTICS.info("[Tactics] High reward/penalty: " + entry);
            }

            // Tuning Channel: Periodic snapshot (Deterministic based on count, not random)
            if (totalLogCount++ % 100 == 0) {
                LOG_TUNING.info("[Tuning] Periodic Snapshot: " + entry);
            }

            // Validation Channel: Quick human-readable summary
            LOG_VAL.info(String.format("[%s] Action: %s | Reward: %.2f | State: %d", 
                mobName, action.name(), reward, state.hashCode()));
        });
    }
}
