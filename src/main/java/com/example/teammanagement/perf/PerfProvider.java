package com.example.teammanagement.perf;

import java.util.function.Supplier;

/** A TTL cache backend behind {@link Perf}. */
interface PerfProvider {
    <T> T cacheGet(String cacheName, String key, long ttlMillis, int maxEntries, Supplier<T> loader);

    void cachePut(String cacheName, String key, long ttlMillis, int maxEntries, Object value);
}
