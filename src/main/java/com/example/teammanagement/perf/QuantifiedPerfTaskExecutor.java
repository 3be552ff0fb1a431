/*
 * Runs tasks through an external API that is reached only by reflection, and hands work to a
 * wrapped fallback executor whenever that API cannot be used. The constructor resolves each needed
 * Method once, by invoking the builder chains on probe requests to learn their runtime classes.
 * submit and mapRange then replay the same chains for each call. The first reflective failure in
 * either method sets a shared volatile flag that routes every later call to the fallback for the
 * life of the object, and stats() merges the counters of both paths.
 */
package com.example.teammanagement.perf;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntFunction;
import java.util.function.Supplier;

public final class QuantifiedPerfTaskExecutor implements PerfTaskExecutor {
    private final PerfTaskExecutor fallbackExecutor;
    private final Class<?> quantifiedApiClass;
    private final Method registerMethod;
    private final Method registerMethod3;
    private final Method computeMethod;
    private final Method backgroundMethod;
    private final Method cpuOnlyMethod;
    private final Method workMethod;
    private final Method submitMethod;
    private final Method parallelMethod;
    private final Method rangeMethod;
    private final Method rangeMapMethod;
    private final Method mappingSubmitMethod;
    /**
     * Counts calls that entered the reflective path, including ones that then failed and were
     * rerouted.
     */
    private final AtomicLong submitted = new AtomicLong();
    private final AtomicLong completed = new AtomicLong();
    private final AtomicLong failed = new AtomicLong();
    /**
     * Counts every call handed to the fallback executor, whether routed there up front or after a
     * failure.
     */
    private final AtomicLong fallback = new AtomicLong();
    /**
     * One-way latch: it is only ever set to true, so the reflective path never resumes once it
     * trips.
     */
    private volatile boolean unavailable;

    /**
     * Throws if the class or any required method is missing, or if a probe call fails; only the
     * two register overloads may be absent. fallbackExecutor must be non-null, since stats,
     * shutdown and every rerouted call use it directly.
     */
    public QuantifiedPerfTaskExecutor(PerfTaskExecutor fallbackExecutor) throws Exception {
        this.fallbackExecutor = fallbackExecutor;
        this.quantifiedApiClass = Class.forName("org.admany.quantified.api.QuantifiedAPI");
        // Both register overloads are optional; ensureRegistered uses the three-argument one when
        // both exist.
        this.registerMethod3 = optionalMethod(quantifiedApiClass, "register", String.class, String.class, String.class);
        this.registerMethod = optionalMethod(quantifiedApiClass, "register", String.class);
        this.computeMethod = quantifiedApiClass.getMethod("compute", String.class, String.class);

        // The probe request is used only to learn its runtime class, and the builder methods are
        // then looked up on that class.
        Object probe = computeMethod.invoke(null, "teammanagement", "probe");
        Class<?> requestClass = probe.getClass();
        this.backgroundMethod = requestClass.getMethod("background");
        this.cpuOnlyMethod = requestClass.getMethod("cpuOnly");
        this.workMethod = requestClass.getMethod("work", Supplier.class);
        this.submitMethod = requestClass.getMethod("submit");

        this.parallelMethod = quantifiedApiClass.getMethod("parallel", String.class, String.class);
        Object parallelProbe = parallelMethod.invoke(null, "teammanagement", "probe");
        this.rangeMethod = parallelProbe.getClass().getMethod("range", int.class, int.class);
        // An empty 0..0 range is built just to reach the class that declares map.
        Object rangeProbe = rangeMethod.invoke(parallelProbe, 0, 0);
        this.rangeMapMethod = rangeProbe.getClass().getMethod("map", IntFunction.class);
        // The identity mapper exists only so map returns an object whose submit method can be
        // looked up.
        Object mappingProbe = rangeMapMethod.invoke(rangeProbe, (IntFunction<Integer>) value -> value);
        this.mappingSubmitMethod = mappingProbe.getClass().getMethod("submit");
    }

    /**
     * Checks only the class and its compute method, so true does not guarantee the constructor
     * will find all the other methods it needs.
     */
    public static boolean isApiAvailable() {
        try {
            Class<?> api = Class.forName("org.admany.quantified.api.QuantifiedAPI");
            api.getMethod("compute", String.class, String.class);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> CompletableFuture<T> submit(String taskName, Supplier<T> work) {
        // A null work goes straight to the fallback, unchanged, without touching the submitted
        // counter.
        if (unavailable || work == null) {
            fallback.incrementAndGet();
            return fallbackExecutor.submit(taskName, work);
        }
        // Counted before the attempt, so a failing call is counted in both submitted and fallback.
        // For example, one failed call leaves submitted 1, fallback 1 and completed 0.
        submitted.incrementAndGet();
        try {
            ensureRegistered();
            Object request = computeMethod.invoke(null, "teammanagement", cleanTaskName(taskName));
            // The builder steps are applied in this order, and each invoke returns the request
            // that the next step is called on.
            request = backgroundMethod.invoke(request);
            request = cpuOnlyMethod.invoke(request);
            request = workMethod.invoke(request, work);
            Object rawFuture = submitMethod.invoke(request);
            // If submit returns something other than a CompletableFuture, the cast throws here and
            // the catch handles it like any other reflective failure.
            CompletableFuture<T> future = (CompletableFuture<T>) rawFuture;
            // The counters change when the future settles, and the caller receives the API's own
            // future rather than the one whenComplete returns.
            future.whenComplete((result, error) -> {
                if (error == null) {
                    completed.incrementAndGet();
                } else {
                    failed.incrementAndGet();
                }
            });
            return future;
        } catch (Throwable t) {
            // Any Throwable, including one from registration, disables the API path for this
            // instance, and this same call is then retried on the fallback.
            unavailable = true;
            fallback.incrementAndGet();
            return fallbackExecutor.submit(taskName, work);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> CompletableFuture<List<T>> mapRange(
            String taskName,
            int startInclusive,
            int endExclusive,
            IntFunction<T> mapper
    ) {
        // Same routing as submit: a null mapper or a tripped flag goes to the fallback without
        // counting as submitted.
        if (unavailable || mapper == null) {
            fallback.incrementAndGet();
            return fallbackExecutor.mapRange(taskName, startInclusive, endExclusive, mapper);
        }
        submitted.incrementAndGet();
        try {
            ensureRegistered();
            Object request = parallelMethod.invoke(null, "teammanagement", cleanTaskName(taskName));
            // The bounds are passed through unchanged, with no check that start is at most end.
            Object range = rangeMethod.invoke(request, startInclusive, endExclusive);
            Object mapping = rangeMapMethod.invoke(range, mapper);
            Object rawFuture = mappingSubmitMethod.invoke(mapping);
            CompletableFuture<List<T>> future = (CompletableFuture<List<T>>) rawFuture;
            future.whenComplete((result, error) -> {
                if (error == null) {
                    completed.incrementAndGet();
                } else {
                    failed.incrementAndGet();
                }
            });
            return future;
        } catch (Throwable t) {
            unavailable = true;
            fallback.incrementAndGet();
            return fallbackExecutor.mapRange(taskName, startInclusive, endExclusive, mapper);
        }
    }

    @Override
    public PerfExecutorStats stats() {
        // Reads the fallback stats once; queue depth comes from the fallback alone.
        PerfExecutorStats fallbackStats = fallbackExecutor.stats();
        return new PerfExecutorStats(
                type(),
                submitted.get() + fallbackStats.submitted(),
                completed.get() + fallbackStats.completed(),
                failed.get() + fallbackStats.failed(),
                fallback.get() + fallbackStats.fallback(),
                fallbackStats.queueDepth()
        );
    }

    @Override
    public String type() {
        // Reports "local" after the first failure, even though the counters still include earlier
        // calls that ran through the API.
        return unavailable ? "local" : "quantified";
    }

    @Override
    public void shutdown() {
        // Only the fallback executor is shut down, and nothing is released on the reflective side.
        fallbackExecutor.shutdown();
    }

    /**
     * Runs before every submission. Its exceptions propagate into the caller's catch and so switch
     * off the API path, and if neither overload exists it does nothing.
     */
    private void ensureRegistered() throws Exception {
        if (registerMethod3 != null) {
            registerMethod3.invoke(null, "teammanagement", "teammanagement", "unknown");
        } else if (registerMethod != null) {
            registerMethod.invoke(null, "teammanagement");
        }
    }

    /**
     * Any lookup failure yields null instead of an exception.
     */
    private static Method optionalMethod(Class<?> target, String name, Class<?>... args) {
        try {
            return target.getMethod(name, args);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A null or blank name such as "  " becomes "task"; any other name is passed on unchanged and
     * untrimmed.
     */
    private static String cleanTaskName(String taskName) {
        return taskName == null || taskName.isBlank() ? "task" : taskName;
    }
}
