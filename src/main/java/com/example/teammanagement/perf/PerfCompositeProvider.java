/*
 * PerfProvider that sends each get or put to the primary backend and, if that call throws
 * anything, repeats the same call with the same arguments on the fallback. No state is kept
 * between calls, so every call tries the primary first.
 */
package com.example.teammanagement.perf;

import java.util.function.Supplier;

/** Routes cache calls to the primary provider and falls back to the other one when the primary fails. */
final class PerfCompositeProvider implements PerfProvider {
    private final PerfProvider primary;
    private final PerfProvider fallback;

    PerfCompositeProvider(PerfProvider primary, PerfProvider fallback) {
        this.primary = primary;
        this.fallback = fallback;
    }

    @Override
    public <T> T cacheGet(String cacheName, String key, long ttlMillis, int maxEntries, Supplier<T> loader) {
        try {
            return primary.cacheGet(cacheName, key, ttlMillis, maxEntries, loader);
        } catch (Throwable t) {
            return fallback.cacheGet(cacheName, key, ttlMillis, maxEntries, loader);
        }
    }

    @Override
    public void cachePut(String cacheName, String key, long ttlMillis, int maxEntries, Object value) {
        try {
            primary.cachePut(cacheName, key, ttlMillis, maxEntries, value);
        } catch (Throwable t) {
            // After a failed put on the primary the value lives only in the fallback, yet the next
            // get still asks the primary first.
            fallback.cachePut(cacheName, key, ttlMillis, maxEntries, value);
        }
    }
}
