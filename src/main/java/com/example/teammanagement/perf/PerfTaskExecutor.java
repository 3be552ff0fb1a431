/*
 * Defines an asynchronous task contract with two operations. One runs a single Supplier and the
 * other maps each index in [start, end) into a list, and both return a CompletableFuture. It also
 * exposes stats and a type label, and close() runs shutdown(), which does nothing by default.
 */
package com.example.teammanagement.perf;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.IntFunction;
import java.util.function.Supplier;

public interface PerfTaskExecutor extends AutoCloseable {
    <T> CompletableFuture<T> submit(String taskName, Supplier<T> work);

    <T> CompletableFuture<List<T>> mapRange(
            String taskName,
            int startInclusive,
            int endExclusive,
            IntFunction<T> mapper
    );

    PerfExecutorStats stats();

    String type();

    default void shutdown() {
    }

    @Override
    default void close() {
        shutdown();
    }
}
