// Stand-in for the Quantified mod's API: a mod registers (its caches are kept until it disconnects) and asks for
// caches and work. A cache request reads and fills a named cache of the mod (entries live for the request's ttl, at
// most its max entries, the least recently used dropped first); a compute request runs its work (in the background
// on Quantified's workers, CPU work on the common pool); a parallel request maps a range of ints on the common pool.
package org.admany.quantified.api;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.function.IntFunction;
import java.util.function.Supplier;
import java.util.stream.IntStream;

public final class QuantifiedAPI {
    private static final Map<String, Map<String, LinkedHashMap<String, Entry>>> CACHES = new ConcurrentHashMap<>();
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "quantified-worker");
        t.setDaemon(true);
        return t;
    });

    private record Entry(Object value, long expiresAt) {
    }

    private QuantifiedAPI() {
    }

    public static void register(String modId) {
        register(modId, modId, "unknown");
    }

    public static void register(String modId, String displayName, String version) {
        CACHES.computeIfAbsent(modId, k -> new ConcurrentHashMap<>());
    }

    public static void disconnect(String modId) {
        CACHES.remove(modId);
    }

    public static CacheRequest cache(String modId, String cacheName) {
        return new CacheRequest(CACHES.computeIfAbsent(modId, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(cacheName, k -> new LinkedHashMap<>(16, 0.75F, true)));
    }

    public static ComputeRequest compute(String modId, String taskName) {
        return new ComputeRequest();
    }

    public static ParallelRequest parallel(String modId, String taskName) {
        return new ParallelRequest();
    }

    public static final class CacheRequest {
        private final LinkedHashMap<String, Entry> entries;
        private Duration ttl = Duration.ofMinutes(1);
        private long maxEntries = 1000L;

        CacheRequest(LinkedHashMap<String, Entry> entries) {
            this.entries = entries;
        }

        public CacheRequest ttl(Duration ttl) {
            this.ttl = ttl;
            return this;
        }

        public CacheRequest maxEntries(long maxEntries) {
            this.maxEntries = maxEntries;
            return this;
        }

        /** The cached value, or the loader's (kept unless null). */
        @SuppressWarnings("unchecked")
        public <T> T get(String key, Supplier<T> loader) {
            synchronized (entries) {
                Entry e = entries.get(key);
                if (e != null && e.expiresAt() > System.nanoTime()) return (T) e.value();
                entries.remove(key);
            }
            T value = loader.get();
            if (value != null) put(key, value);
            return value;
        }

        public void put(String key, Object value) {
            synchronized (entries) {
                entries.put(key, new Entry(value, System.nanoTime() + ttl.toNanos()));
                var oldest = entries.keySet().iterator();
                while (maxEntries > 0 && entries.size() > maxEntries) {
                    oldest.next();
                    oldest.remove();
                }
            }
        }
    }

    public static final class ComputeRequest {
        private boolean background;
        private boolean cpuOnly;
        private Supplier<?> work;

        public ComputeRequest background() {
            background = true;
            return this;
        }

        public ComputeRequest cpuOnly() {
            cpuOnly = true;
            return this;
        }

        public ComputeRequest work(Supplier<?> work) {
            this.work = work;
            return this;
        }

        /** Runs the work: on a worker in the background, else on the calling thread. */
        public CompletableFuture<Object> submit() {
            Executor executor = !background ? Runnable::run : cpuOnly ? ForkJoinPool.commonPool() : WORKERS;
            return CompletableFuture.supplyAsync(work::get, executor);
        }
    }

    public static final class ParallelRequest {
        public RangeRequest range(int startInclusive, int endExclusive) {
            return new RangeRequest(startInclusive, endExclusive);
        }
    }

    public static final class RangeRequest {
        private final int start;
        private final int end;

        RangeRequest(int start, int end) {
            this.start = start;
            this.end = end;
        }

        public <T> MappingRequest<T> map(IntFunction<T> mapper) {
            return new MappingRequest<>(start, end, mapper);
        }
    }

    public static final class MappingRequest<T> {
        private final int start;
        private final int end;
        private final IntFunction<T> mapper;

        MappingRequest(int start, int end, IntFunction<T> mapper) {
            this.start = start;
            this.end = end;
            this.mapper = mapper;
        }

        /** The mapped values in range order, computed in parallel on the common pool. */
        public CompletableFuture<List<T>> submit() {
            return CompletableFuture.supplyAsync(() -> new ArrayList<>(IntStream.range(start, end).parallel().mapToObj(mapper).toList()),
                    ForkJoinPool.commonPool());
        }
    }
}
