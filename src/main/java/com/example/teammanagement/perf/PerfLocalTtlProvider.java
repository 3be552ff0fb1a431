/*
 * Keeps in-memory caches by cache name, each a concurrent map from key to a value with an absolute
 * expiry time. cacheGet and cachePut work on the caller's thread and then call maybePrune.
 * maybePrune throttles how often prune sweeps expired entries and trims a capped cache back to
 * maxEntries. Nothing runs in the background, so expired entries leave only on a later read of
 * that key or a later prune.
 */
package com.example.teammanagement.perf;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

final class PerfLocalTtlProvider implements PerfProvider {
    private static final class Entry {
        final Object value;
        /**
         * Absolute wall-clock millis; 0 means the entry never expires.
         */
        final long expiresAtMs;

        Entry(Object value, long expiresAtMs) {
            this.value = value;
            this.expiresAtMs = expiresAtMs;
        }
    }

    private static final class Cache {
        final ConcurrentHashMap<String, Entry> map = new ConcurrentHashMap<>();
        volatile long lastPruneMs = 0;
        volatile int opsSincePrune = 0;

        void prune(long nowMs, int maxEntries) {
            // A capped cache scans between 256 and 4096 entries, so maxEntries 100 gives 256 and
            // 10000 gives 4096. An uncapped cache always scans the whole map, because the break
            // below needs a cap.
            int scanLimit = 2048;
            if (maxEntries > 0) {
                scanLimit = Math.max(256, Math.min(4096, maxEntries));
            }

            int scanned = 0;
            java.util.Iterator<java.util.Map.Entry<String, Entry>> it = map.entrySet().iterator();
            while (it.hasNext()) {
                java.util.Map.Entry<String, Entry> e = it.next();
                Entry v = e.getValue();
                if (v == null || (v.expiresAtMs > 0 && v.expiresAtMs <= nowMs)) {
                    it.remove();
                }

                scanned++;
                if (maxEntries > 0 && scanned >= scanLimit && map.size() > scanLimit * 2) {
                    break;
                }
            }

            if (maxEntries > 0) {
                // Trimming follows the map's iteration order, not age or use. With max 100 and
                // size 130, the first pass removes 30. The second pass then removes up to 64 more
                // while concurrent puts keep the map above 100.
                int extra = map.size() - maxEntries;
                if (extra > 0) {
                    int removed = 0;
                    java.util.Iterator<String> it2 = map.keySet().iterator();
                    while (it2.hasNext() && removed < extra) {
                        it2.next();
                        it2.remove();
                        removed++;
                    }

                    java.util.Iterator<String> it3 = map.keySet().iterator();
                    while (it3.hasNext() && map.size() > maxEntries && removed < extra + 64) {
                        it3.next();
                        it3.remove();
                        removed++;
                    }
                }
            }
        }

        void maybePrune(long nowMs, int maxEntries) {
            opsSincePrune++;

            if (maxEntries > 0) {
                int sz = map.size();
                if (sz > maxEntries) {
                    lastPruneMs = nowMs;
                    opsSincePrune = 0;
                    prune(nowMs, maxEntries);
                    return;
                }

                long age = nowMs - lastPruneMs;
                // Capped caches prune after 1 s or 96 ops, but never within 250 ms of the last
                // prune, so 100 ops within 200 ms wait. lastPruneMs starts at 0, so the first call
                // always prunes.
                if (age < 1000L && opsSincePrune < 96) {
                    return;
                }
                if (age < 250L) {
                    return;
                }
            } else {
                long age = nowMs - lastPruneMs;
                if (age < 2000L && opsSincePrune < 256) {
                    return;
                }
            }

            lastPruneMs = nowMs;
            opsSincePrune = 0;
            prune(nowMs, maxEntries);
        }
    }

    private final ConcurrentHashMap<String, Cache> caches = new ConcurrentHashMap<>();

    void clear() {
        caches.clear();
    }

    @Override
    public <T> T cacheGet(String cacheName, String key, long ttlMillis, int maxEntries, Supplier<T> loader) {
        if (cacheName == null || key == null || loader == null) {
            // A null name or key skips caching and just runs the loader; a null loader returns
            // null.
            return loader == null ? null : loader.get();
        }

        Cache cache = caches.computeIfAbsent(cacheName, k -> new Cache());
        long now = System.currentTimeMillis();

        Entry e = cache.map.get(key);
        if (e != null) {
            // Expiry includes now: an entry stored at 5000 with TTL 1000 expires at 6000, and a
            // read at 6000 reloads it.
            if (e.expiresAtMs <= 0 || e.expiresAtMs > now) {
                @SuppressWarnings("unchecked")
                T v = (T) e.value;
                return v;
            }
            cache.map.remove(key);
        }

        // Loading takes no lock, so concurrent misses on one key may each run the loader, and the
        // last put wins.
        T computed = loader.get();
        // Null results are never cached, so the loader runs again on the next call.
        if (computed == null) {
            if (maxEntries > 0 && cache.map.size() > maxEntries) {
                cache.maybePrune(now, maxEntries);
            }
            return null;
        }

        long exp = ttlMillis > 0 ? (now + ttlMillis) : 0L;
        cache.map.put(key, new Entry(computed, exp));
        cache.maybePrune(now, maxEntries);
        return computed;
    }

    @Override
    public void cachePut(String cacheName, String key, long ttlMillis, int maxEntries, Object value) {
        if (cacheName == null || key == null || value == null) {
            return;
        }
        Cache cache = caches.computeIfAbsent(cacheName, k -> new Cache());
        long now = System.currentTimeMillis();
        long exp = ttlMillis > 0 ? (now + ttlMillis) : 0L;
        cache.map.put(key, new Entry(value, exp));
        cache.maybePrune(now, maxEntries);
    }
}
