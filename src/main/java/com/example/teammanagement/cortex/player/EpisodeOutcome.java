package com.example.teammanagement.cortex.player;

import com.example.teammanagement.config.TeamConfig;

/**
 * Classifies how a scenario episode ended for weighting player demo data.
 * A player win carries the highest default weight, a timeout a medium one,
 * and a death, disconnect or leave the lowest.
 */
public enum EpisodeOutcome {
    PLAYER_WON,
    TIMEOUT,
    PLAYER_DIED,
    DISCONNECTED,
    LEFT;

    /**
     * Returns the configured numeric weight used when accumulating demo stats.
     * Resolved from config at call time.
     */
    public double weight() {
        // Read from config on every call, so a changed weight applies to the next recorded
        // transition. DISCONNECTED and LEFT share the death weight. The literals are used when a
        // config read throws.
        return switch (this) {
            case PLAYER_WON -> safe(() -> TeamConfig.COMMON.playerDemoWinWeight.get(), 3.0);
            case TIMEOUT -> safe(() -> TeamConfig.COMMON.playerDemoTimeoutWeight.get(), 1.0);
            case PLAYER_DIED, DISCONNECTED, LEFT -> safe(() -> TeamConfig.COMMON.playerDemoDeathWeight.get(), 0.3);
        };
    }

    private static double safe(DoubleSupplier s, double fallback) {
        try {
            return s.get();
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    @FunctionalInterface private interface DoubleSupplier { double get(); }
}
