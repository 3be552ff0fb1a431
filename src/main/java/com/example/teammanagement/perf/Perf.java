/*
 * Gives the mod a cache entry point that chooses, lazily and once, between a local TTL cache and a
 * reflective bridge to the Quantified mod. provider() builds its choice through initProvider on
 * first use and keeps it in PROVIDER until clear() resets it. localProvider() keeps a single
 * PerfLocalTtlProvider, which the bridge also receives as its fallback. Callers give TTLs in
 * ticks, and these are converted to milliseconds before they reach either provider.
 */
package com.example.teammanagement.perf;

import com.example.teammanagement.config.TeamConfig;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import net.minecraftforge.fml.ModList;

/**
 * Optional performance/caching helpers.
 *
 * <p>When Quantified is installed and perf is enabled in the config,
 * this class will route calls to Quantified's cache.
 * Otherwise it falls back to an internal TTL cache.</p>
 */
public final class Perf {
    public static final String QUANTIFIED_MODID = "quantified";

    private static final long DEFAULT_MS_PER_TICK = 50L;

    private Perf() {
    }

    private static final AtomicReference<PerfProvider> PROVIDER = new AtomicReference<>();
    private static final AtomicReference<PerfProvider> LOCAL_PROVIDER = new AtomicReference<>();

    /**
     * Each teardown step has its own try block, so one failure does not skip the rest. Clearing
     * both references last makes the next cache call rebuild the providers from the current
     * config.
     */
    public static void clear() {
        try {
            PerfExecutor.clear();
        } catch (Throwable ignored) {
        }

        try {
            PerfProvider lp = LOCAL_PROVIDER.get();
            if (lp instanceof PerfLocalTtlProvider ltp) {
                ltp.clear();
            }
        } catch (Throwable ignored) {
        }

        // Best-effort disconnect from Quantified.
        try {
            boolean hasQuantified;
            try {
                hasQuantified = ModList.get().isLoaded(QUANTIFIED_MODID);
            } catch (Throwable t) {
                hasQuantified = false;
            }

            if (hasQuantified) {
                Class<?> api = Class.forName("org.admany.quantified.api.QuantifiedAPI");
                Method disconnect = api.getMethod("disconnect", String.class);
                disconnect.invoke(null, "teammanagement");
            }
        } catch (Throwable ignored) {
        }

        LOCAL_PROVIDER.set(null);
        PROVIDER.set(null);
    }

    private static PerfProvider localProvider() {
        PerfProvider p = LOCAL_PROVIDER.get();
        if (p != null) {
            return p;
        }
        PerfProvider created = new PerfLocalTtlProvider();
        // If another thread installed a provider first, this thread's instance is dropped and the
        // winner is returned, so every caller shares one local cache.
        if (LOCAL_PROVIDER.compareAndSet(null, created)) {
            return created;
        }
        return LOCAL_PROVIDER.get();
    }

    public static long ticksToMillis(long ticks) {
        // Non-positive tick counts map to 0 ms, which the local provider treats as no expiry.
        // Otherwise the result is 50 ms per tick, so 20 ticks give 1000 ms.
        if (ticks <= 0) return 0L;
        return ticks * DEFAULT_MS_PER_TICK;
    }

    private static PerfProvider initProvider() {
        PerfProvider local = localProvider();

        try {
            // A config read that throws is ignored and the next check runs. Only an explicit false
            // here selects the local cache.
            if (!TeamConfig.COMMON.perfEnabled.get()) {
                return local;
            }
        } catch (Throwable ignored) {
        }

        try {
            if (!TeamConfig.COMMON.perfUseQuantifiedProvider.get()) {
                return local;
            }
        } catch (Throwable ignored) {
        }

        boolean hasQuantified;
        try {
            hasQuantified = ModList.get().isLoaded(QUANTIFIED_MODID);
        } catch (Throwable t) {
            hasQuantified = false;
        }

        if (!hasQuantified) {
            return local;
        }

        try {
            // Any failure while building the reflective provider, such as a missing API class or
            // methods, leaves the local cache as the only provider.
            PerfProvider quantified = new PerfQuantifiedReflectiveProvider(local);
            return new PerfCompositeProvider(quantified, local);
        } catch (Throwable t) {
            return local;
        }
    }

    private static PerfProvider provider() {
        PerfProvider p = PROVIDER.get();
        if (p != null) {
            return p;
        }
        // The choice is made once, so later config changes take effect only after clear(). A
        // thread that loses the race discards its own result.
        PerfProvider created = initProvider();
        if (PROVIDER.compareAndSet(null, created)) {
            return created;
        }
        return PROVIDER.get();
    }

    /**
     * Get-or-compute with TTL and optional size cap using the configured provider.
     */
    public static <T> T cacheGet(String cacheName, String key, long ttlTicks, int maxEntries, Supplier<T> loader) {
        return provider().cacheGet(cacheName, key, ticksToMillis(ttlTicks), maxEntries, loader);
    }

    /**
     * Always uses the local TTL cache and skips the configured provider.
     */
    public static <T> T cacheGetLocal(String cacheName, String key, long ttlTicks, int maxEntries, Supplier<T> loader) {
        return localProvider().cacheGet(cacheName, key, ticksToMillis(ttlTicks), maxEntries, loader);
    }

    public static void cachePut(String cacheName, String key, long ttlTicks, int maxEntries, Object value) {
        provider().cachePut(cacheName, key, ticksToMillis(ttlTicks), maxEntries, value);
    }

    public static void cachePutLocal(String cacheName, String key, long ttlTicks, int maxEntries, Object value) {
        localProvider().cachePut(cacheName, key, ticksToMillis(ttlTicks), maxEntries, value);
    }

    static Duration ttlDuration(long ttlMillis) {
        // Non-positive TTLs become Duration.ZERO for the reflective provider's calls.
        if (ttlMillis <= 0) {
            return Duration.ZERO;
        }
        return Duration.ofMillis(ttlMillis);
    }
}
