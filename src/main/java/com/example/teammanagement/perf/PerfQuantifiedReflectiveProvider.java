/*
 * Sends cache calls to the Quantified mod only through reflection and hands any failure to a
 * fallback provider. The constructor looks up two API shapes and throws unless at least one is
 * complete. The first is a request builder from cache(modId, name) with ttl, maxEntries, get and
 * put; the second is the static getCached/putCached methods. Each call first registers the mod on
 * the current thread, then uses the builder shape if present and otherwise the static methods. It
 * passes the TTL as a Duration and the cap as a non-negative long.
 */
package com.example.teammanagement.perf;

import java.time.Duration;
import java.util.function.Supplier;

final class PerfQuantifiedReflectiveProvider implements PerfProvider {
    private final PerfProvider fallback;
    /**
     * Per-thread flag, set only after a register call succeeds on that thread.
     */
    private final ThreadLocal<Boolean> registeredOnThread = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private final Class<?> quantifiedApiClass;
    private final java.lang.reflect.Method registerMethod;
    private final java.lang.reflect.Method registerMethod3;
    private final java.lang.reflect.Method getCachedMethod;
    private final java.lang.reflect.Method putCachedMethod;
    private final java.lang.reflect.Method cacheRequestMethod;
    private final java.lang.reflect.Method cacheTtlMethod;
    private final java.lang.reflect.Method cacheMaxEntriesMethod;
    private final java.lang.reflect.Method cacheGetMethod;
    private final java.lang.reflect.Method cachePutMethod;

    PerfQuantifiedReflectiveProvider(PerfProvider fallback) throws Exception {
        this.fallback = fallback;
        // A missing API class throws out of the constructor, and Perf.initProvider catches that to
        // stay on the local cache.
        this.quantifiedApiClass = Class.forName("org.admany.quantified.api.QuantifiedAPI");

        java.lang.reflect.Method reg1 = null;
        java.lang.reflect.Method reg3 = null;
        try {
            // The three-argument register is preferred over the one-argument form when both exist;
            // either may be absent.
            reg3 = quantifiedApiClass.getMethod("register", String.class, String.class, String.class);
        } catch (Throwable ignored) {
            reg3 = null;
        }
        try {
            reg1 = quantifiedApiClass.getMethod("register", String.class);
        } catch (Throwable ignored) {
            reg1 = null;
        }
        this.registerMethod3 = reg3;
        this.registerMethod = reg1;

        java.lang.reflect.Method cacheMethod = null;
        java.lang.reflect.Method ttlMethod = null;
        java.lang.reflect.Method maxEntriesMethod = null;
        java.lang.reflect.Method requestGetMethod = null;
        java.lang.reflect.Method requestPutMethod = null;
        // The builder shape is all-or-nothing: if any of its five lookups fails, all five stay
        // null and only the static methods can be used.
        try {
            cacheMethod = quantifiedApiClass.getMethod("cache", String.class, String.class);
            Class<?> cacheRequestClass = cacheMethod.getReturnType();
            ttlMethod = cacheRequestClass.getMethod("ttl", Duration.class);
            maxEntriesMethod = cacheRequestClass.getMethod("maxEntries", long.class);
            requestGetMethod = cacheRequestClass.getMethod("get", String.class, Supplier.class);
            requestPutMethod = cacheRequestClass.getMethod("put", String.class, Object.class);
        } catch (Throwable ignored) {
            cacheMethod = null;
            ttlMethod = null;
            maxEntriesMethod = null;
            requestGetMethod = null;
            requestPutMethod = null;
        }
        this.cacheRequestMethod = cacheMethod;
        this.cacheTtlMethod = ttlMethod;
        this.cacheMaxEntriesMethod = maxEntriesMethod;
        this.cacheGetMethod = requestGetMethod;
        this.cachePutMethod = requestPutMethod;

        java.lang.reflect.Method legacyGet = null;
        java.lang.reflect.Method legacyPut = null;
        try {
            legacyGet = quantifiedApiClass.getMethod(
                    "getCached",
                    String.class,
                    String.class,
                    Supplier.class,
                    Duration.class,
                    long.class,
                    boolean.class
            );
        } catch (Throwable ignored) {
            legacyGet = null;
        }
        try {
            legacyPut = quantifiedApiClass.getMethod(
                    "putCached",
                    String.class,
                    String.class,
                    Object.class,
                    Duration.class,
                    long.class,
                    boolean.class
            );
        } catch (Throwable ignored) {
            legacyPut = null;
        }
        this.getCachedMethod = legacyGet;
        this.putCachedMethod = legacyPut;

        // After this check, whenever the builder shape is missing, both static methods exist. The
        // unguarded static calls in cacheGet and cachePut depend on this.
        if (cacheRequestMethod == null && (getCachedMethod == null || putCachedMethod == null)) {
            throw new NoSuchMethodException("No supported Quantified cache API found");
        }
    }

    private void ensureRegisteredOnThisThread() {
        Boolean already = registeredOnThread.get();
        // Once this thread has registered, later calls skip reflection.
        if (already != null && already) {
            return;
        }
        try {
            boolean didRegister = false;
            if (registerMethod3 != null) {
                registerMethod3.invoke(null, "teammanagement", "teammanagement", "unknown");
                didRegister = true;
            } else if (registerMethod != null) {
                registerMethod.invoke(null, "teammanagement");
                didRegister = true;
            }
            // If registration isn't supported, don't memoize success.
            if (didRegister) {
                registeredOnThread.set(Boolean.TRUE);
            }
        } catch (Throwable t) {
            // Propagate so the caller falls back to the local provider.
            throw new RuntimeException(t);
        }
    }

    @Override
    public <T> T cacheGet(String cacheName, String key, long ttlMillis, int maxEntries, Supplier<T> loader) {
        try {
            ensureRegisteredOnThisThread();
            // Non-positive TTLs become Duration.ZERO and negative caps become 0 before the call
            // goes into Quantified.
            Duration ttl = Perf.ttlDuration(ttlMillis);
            long max = Math.max(0, maxEntries);
            // The builder shape is used first. A fresh request is built on every call, so no
            // request object is kept between calls.
            if (cacheRequestMethod != null && cacheGetMethod != null) {
                Object request = newCacheRequest(cacheName, ttl, max);
                @SuppressWarnings("unchecked")
                T v = (T) cacheGetMethod.invoke(request, key, loader);
                return v;
            }
            @SuppressWarnings("unchecked")
            T v = (T) getCachedMethod.invoke(null, cacheName, key, loader, ttl, max, false);
            return v;
        } catch (Throwable t) {
            // Any Throwable from registration or a reflective call sends the original millisecond
            // TTL and int cap to the fallback provider.
            return fallback.cacheGet(cacheName, key, ttlMillis, maxEntries, loader);
        }
    }

    @Override
    public void cachePut(String cacheName, String key, long ttlMillis, int maxEntries, Object value) {
        // Null values are dropped here, before registration is tried, as the local provider also
        // drops them.
        if (value == null) {
            return;
        }
        try {
            ensureRegisteredOnThisThread();
            Duration ttl = Perf.ttlDuration(ttlMillis);
            long max = Math.max(0, maxEntries);
            if (cacheRequestMethod != null && cachePutMethod != null) {
                Object request = newCacheRequest(cacheName, ttl, max);
                cachePutMethod.invoke(request, key, value);
                return;
            }
            putCachedMethod.invoke(null, cacheName, key, value, ttl, max, false);
        } catch (Throwable t) {
            // A failed put is stored in the fallback provider instead.
            fallback.cachePut(cacheName, key, ttlMillis, maxEntries, value);
        }
    }

    private Object newCacheRequest(String cacheName, Duration ttl, long maxEntries) throws Exception {
        // Each builder step's return value replaces request, so the chain works whether the
        // methods return the same object or a new one.
        Object request = cacheRequestMethod.invoke(null, "teammanagement", cacheName);
        if (cacheTtlMethod != null) {
            request = cacheTtlMethod.invoke(request, ttl);
        }
        if (cacheMaxEntriesMethod != null) {
            request = cacheMaxEntriesMethod.invoke(request, maxEntries);
        }
        return request;
    }
}
