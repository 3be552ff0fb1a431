/*
 * Turns stored demo stats into a reward bonus for one scenario, state and action, preferring
 * scenario-scoped stats and falling back to global ones. The bonus is the product of config-driven
 * base, scope multiplier, a frequency factor capped at 1 and a stepwise recency factor. Each
 * config read falls back to a default if it throws.
 */
package com.example.teammanagement.cortex.player;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.cortex.CortexSensors;
import com.example.teammanagement.cortex.TacticalCortex;

/**
 * Computes the reward bonus for a (scenario, state, action) triple based on accumulated player demos.
 * Returns 0 if PlayerDemo is disabled, globalScale is 0, or no data matches.
 *
 * Bonus formula: basePlayerBonus × scopeMultiplier × frequencyFactor × recencyFactor × globalScale
 */
public final class DemoRewardShaper {

    private static final long DAY_MS = 24L * 60L * 60L * 1000L;

    private DemoRewardShaper() {}

    public static double getBonus(String scenarioId, CortexSensors.State state, TacticalCortex.CortexAction action) {
        if (state == null || action == null) return 0.0;
        // A config read that throws counts as enabled.
        if (!safeBool(() -> TeamConfig.COMMON.playerDemoEnabled.get(), true)) return 0.0;

        double globalScale = safeDouble(() -> TeamConfig.COMMON.playerDemoGlobalScale.get(), 1.0);
        if (globalScale <= 0.0) return 0.0;

        // The lookup key is state.hashCode(), so it must equal the hash the stats were recorded
        // under.
        int stateHash = state.hashCode();
        DemoStore store = DemoStore.get();

        DemoStat stat = null;
        double scopeMult = 0.0;
        // A null or empty scenario id skips the scoped lookup and goes straight to global.
        if (scenarioId != null && !scenarioId.isEmpty()) {
            stat = store.getScoped(scenarioId, stateHash, action);
            if (stat != null) {
                scopeMult = safeDouble(() -> TeamConfig.COMMON.playerDemoScopedMultiplier.get(), 1.0);
            }
        }
        // Global stats are consulted only when no scoped stat exists for this action.
        if (stat == null) {
            stat = store.getGlobal(stateHash, action);
            if (stat != null) {
                scopeMult = safeDouble(() -> TeamConfig.COMMON.playerDemoGlobalMultiplier.get(), 0.5);
            }
        }
        if (stat == null) return 0.0;

        double base = safeDouble(() -> TeamConfig.COMMON.playerDemoBaseBonus.get(), 2.0);
        double threshold = safeDouble(() -> TeamConfig.COMMON.playerDemoFrequencyThreshold.get(), 5.0);
        double wc = stat.getWeightedCount();
        // Example: base 2.0, scoped multiplier 1.0, weighted count 3.0, threshold 5.0 gives
        // frequency 0.6; seen 2 days ago gives recency 1.0; with scale 1.0 the bonus is 1.2. The
        // same stat found only globally, with multiplier 0.5, gives 0.6.
        double frequencyFactor = threshold > 0.0 ? Math.min(1.0, wc / threshold) : 1.0;

        double recencyFactor = computeRecencyFactor(stat.getLastSeenEpochMs());
        return base * scopeMult * frequencyFactor * recencyFactor * globalScale;
    }

    private static double computeRecencyFactor(long lastSeenMs) {
        // A last-seen time of 0 or less is treated as oldest.
        if (lastSeenMs <= 0L) return 0.2;
        long ageMs = System.currentTimeMillis() - lastSeenMs;
        // Under 7 days yields 1.0, under 30 days 0.5, otherwise 0.2. A timestamp in the future has
        // negative age and yields 1.0.
        if (ageMs < 7L * DAY_MS) return 1.0;
        if (ageMs < 30L * DAY_MS) return 0.5;
        return 0.2;
    }

    // ---- Defensive config readers ----
    private static double safeDouble(DoubleSupplier s, double fallback) {
        try { return s.get(); } catch (Throwable ignored) { return fallback; }
    }
    private static boolean safeBool(BoolSupplier s, boolean fallback) {
        try { return s.get(); } catch (Throwable ignored) { return fallback; }
    }
    @FunctionalInterface private interface DoubleSupplier { double get(); }
    @FunctionalInterface private interface BoolSupplier { boolean get(); }
}
