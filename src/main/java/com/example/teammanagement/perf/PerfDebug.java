package com.example.teammanagement.perf;

import com.example.teammanagement.config.TeamConfig;

import net.minecraftforge.fml.ModList;

/** Diagnostics for {@code /teammanagement perfstats}. */
public final class PerfDebug {
    private PerfDebug() {
    }

    /** One line on the Quantified-backed cache, or null when Quantified is not installed. */
    public static String getQuantifiedStatsLine() {
        boolean loaded;
        try {
            loaded = ModList.get().isLoaded(Perf.QUANTIFIED_MODID);
        } catch (Throwable t) {
            loaded = false;
        }
        if (!loaded) {
            return null;
        }
        boolean enabled = TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfUseQuantifiedProvider.get();
        return "Quantified: loaded, cache provider=" + (enabled ? "quantified (local fallback)" : "local");
    }
}
