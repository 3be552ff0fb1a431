/*
 * Runs named tasks on a fixed-size pool of daemon threads with a bounded queue, and keeps atomic
 * counters about them. submit wraps each Supplier in a task that completes a CompletableFuture.
 * mapRange turns an index range into one submit per index and gathers the results in index order.
 * stats reads the counters and the current queue depth.
 */
package com.example.teammanagement.perf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntFunction;
import java.util.function.Supplier;

public final class LocalPerfTaskExecutor implements PerfTaskExecutor {
    private final ThreadPoolExecutor executor;
    private final AtomicLong submitted = new AtomicLong();
    private final AtomicLong completed = new AtomicLong();
    private final AtomicLong failed = new AtomicLong();
    private final AtomicLong fallback = new AtomicLong();

    public LocalPerfTaskExecutor(int workerThreads, int queueLimit) {
        // Non-positive arguments become 1, so there is always at least one worker and one queue
        // slot.
        int workers = Math.max(1, workerThreads);
        int limit = Math.max(1, queueLimit);
        this.executor = new ThreadPoolExecutor(
                workers,
                workers,
                30L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(limit),
                runnable -> {
                    Thread thread = new Thread(runnable, "teammanagement-perf-worker");
                    thread.setDaemon(true);
                    return thread;
                },
                (runnable, rejectedExecutor) -> {
                    // When the queue is full or the pool is shut down, the task runs synchronously
                    // on the submitting thread and is counted as a fallback. In that case submit
                    // can return an already completed future.
                    this.fallback.incrementAndGet();
                    runnable.run();
                }
        );
        // Core and maximum sizes are equal, so the 30-second keep-alive would otherwise never
        // apply. With this call, idle workers exit and are recreated on demand.
        this.executor.allowCoreThreadTimeOut(true);
    }

    public static int resolveWorkerCount(int availableProcessors, int configuredWorkers) {
        // A positive setting wins; otherwise one core is left free. For example, 8 processors give
        // 7 workers, and 1 processor gives max(1, 0) = 1.
        if (configuredWorkers > 0) {
            return Math.max(1, configuredWorkers);
        }
        return Math.max(1, availableProcessors - 1);
    }

    @Override
    public <T> CompletableFuture<T> submit(String taskName, Supplier<T> work) {
        // A null Supplier is reported through the future instead of being thrown, and counts as
        // failed without counting as submitted.
        if (work == null) {
            CompletableFuture<T> failedFuture = new CompletableFuture<>();
            failedFuture.completeExceptionally(new NullPointerException("work"));
            this.failed.incrementAndGet();
            return failedFuture;
        }
        this.submitted.incrementAndGet();
        CompletableFuture<T> future = new CompletableFuture<>();
        this.executor.execute(() -> {
            try {
                T result = work.get();
                this.completed.incrementAndGet();
                future.complete(result);
            } catch (Throwable t) {
                this.failed.incrementAndGet();
                future.completeExceptionally(t);
            }
        });
        return future;
    }

    @Override
    public <T> CompletableFuture<List<T>> mapRange(String taskName, int startInclusive, int endExclusive, IntFunction<T> mapper) {
        if (mapper == null) {
            CompletableFuture<List<T>> failedFuture = new CompletableFuture<>();
            failedFuture.completeExceptionally(new NullPointerException("mapper"));
            this.failed.incrementAndGet();
            return failedFuture;
        }
        if (endExclusive <= startInclusive) {
            return CompletableFuture.completedFuture(List.of());
        }
        ArrayList<CompletableFuture<T>> futures = new ArrayList<>();
        for (int value = startInclusive; value < endExclusive; value++) {
            int mappedValue = value;
            futures.add(this.submit(taskName + ":" + mappedValue, () -> mapper.apply(mappedValue)));
        }
        CompletableFuture<?>[] all = futures.toArray(new CompletableFuture[0]);
        // allOf fails if any element fails, and then this step is skipped and the returned future
        // fails. Otherwise every join below returns at once and the list follows index order; for
        // example, range 3..6 gives the results for 3, 4 and 5 whatever order they finished in.
        return CompletableFuture.allOf(all).thenApply(ignored -> {
            ArrayList<T> ordered = new ArrayList<>(futures.size());
            for (CompletableFuture<T> future : futures) {
                ordered.add(future.join());
            }
            return ordered;
        });
    }

    @Override
    public PerfExecutorStats stats() {
        return new PerfExecutorStats(
                this.type(),
                this.submitted.get(),
                this.completed.get(),
                this.failed.get(),
                this.fallback.get(),
                this.executor.getQueue().size()
        );
    }

    @Override
    public String type() {
        return "local";
    }

    @Override
    public void shutdown() {
        this.executor.shutdown();
    }
}
