/*
 * Checks that PerfCompositeProvider keeps working when its primary provider throws on every call.
 * A put must still land in the local TTL provider, and a get must return the stored value instead
 * of running the loader.
 */
package com.example.teammanagement.perf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class PerfCompositeProviderTest {
    /**
     * Both methods throw, so every call the composite makes to this primary fails.
     */
    private static final PerfProvider FAILING = new PerfProvider() {
        @Override
        public <T> T cacheGet(String cacheName, String key, long ttlMillis, int maxEntries, Supplier<T> loader) {
            throw new IllegalStateException("provider gone");
        }

        @Override
        public void cachePut(String cacheName, String key, long ttlMillis, int maxEntries, Object value) {
            throw new IllegalStateException("provider gone");
        }
    };

    @Test
    void failingPrimaryFallsBackToTheLocalCache() {
        PerfLocalTtlProvider local = new PerfLocalTtlProvider();
        PerfProvider composite = new PerfCompositeProvider(FAILING, local);

        composite.cachePut("c", "k", 60_000L, 16, "stored");
        assertEquals("stored", composite.cacheGet("c", "k", 60_000L, 16, () -> "loaded"));
        // Reading the local provider directly proves the value was stored there, not just returned
        // by the composite.
        assertEquals("stored", local.cacheGet("c", "k", 60_000L, 16, () -> "loaded"));
    }
}
