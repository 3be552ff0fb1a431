/*
 * Static entry point for background work: it either runs tasks inline or hands them to a lazily
 * created PerfTaskExecutor. Each call first checks asyncEnabled. When perf or async execution is
 * off, or the config cannot be read, the work runs on the calling thread and its result or
 * exception is wrapped in a completed future. Otherwise executor() builds one shared executor on
 * first use, local or Quantified-backed as chooseExecutorKind decides, and keeps it in EXECUTOR
 * until clear() shuts it down.
 */
package com.example.teammanagement.perf;

import com.example.teammanagement.config.TeamConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import net.minecraftforge.fml.ModList;

public final class PerfExecutor {
    private static final PerfExecutorStats DISABLED_STATS = new PerfExecutorStats("disabled", 0, 0, 0, 0, 0);
    private static final AtomicReference<PerfTaskExecutor> EXECUTOR = new AtomicReference<>();

    private PerfExecutor() {
    }

    public static <T> CompletableFuture<T> submit(String taskName, Supplier<T> work) {
        // Null work yields a failed future instead of an exception, on either path.
        if (work == null) {
            CompletableFuture<T> failedFuture = new CompletableFuture<>();
            failedFuture.completeExceptionally(new NullPointerException("work"));
            return failedFuture;
        }
        if (!PerfExecutor.asyncEnabled()) {
            try {
                // Synchronous path: the Supplier runs here, so callers get an already completed
                // future.
                return CompletableFuture.completedFuture(work.get());
            } catch (Throwable t) {
                CompletableFuture<T> failedFuture = new CompletableFuture<>();
                failedFuture.completeExceptionally(t);
                return failedFuture;
            }
        }
        return PerfExecutor.executor().submit(taskName, work);
    }

    public static <T> CompletableFuture<List<T>> mapRange(String taskName, int startInclusive, int endExclusive, IntFunction<T> mapper) {
        if (mapper == null) {
            CompletableFuture<List<T>> failedFuture = new CompletableFuture<>();
            failedFuture.completeExceptionally(new NullPointerException("mapper"));
            return failedFuture;
        }
        if (!PerfExecutor.asyncEnabled()) {
            try {
                ArrayList<T> values = new ArrayList<>();
                // Indices run in order on this thread. An empty or reversed range gives an empty
                // list, and the first exception stops the loop and fails the future.
                for (int i = startInclusive; i < endExclusive; ++i) {
                    values.add(mapper.apply(i));
                }
                return CompletableFuture.completedFuture(values);
            } catch (Throwable t) {
                CompletableFuture<List<T>> failedFuture = new CompletableFuture<>();
                failedFuture.completeExceptionally(t);
                return failedFuture;
            }
        }
        return PerfExecutor.executor().mapRange(taskName, startInclusive, endExclusive, mapper);
    }

    public static PerfExecutorStats stats() {
        if (!PerfExecutor.asyncEnabled()) {
            // Returns the fixed "disabled" snapshot without creating an executor.
            return DISABLED_STATS;
        }
        return PerfExecutor.executor().stats();
    }

    public static String diagnosticsLine() {
        return PerfExecutor.stats().diagnosticsLine();
    }

    public static void clear() {
        // getAndSet detaches the executor before shutting it down, so later calls build a fresh
        // one.
        PerfTaskExecutor existing = EXECUTOR.getAndSet(null);
        if (existing != null) {
            existing.shutdown();
        }
    }

    public static String chooseExecutorKindForTest(boolean perfEnabled, boolean quantifiedEnabled, boolean quantifiedLoaded, boolean quantifiedApiAvailable) {
        return PerfExecutor.chooseExecutorKind(perfEnabled, quantifiedEnabled, quantifiedLoaded, quantifiedApiAvailable);
    }

    private static PerfTaskExecutor executor() {
        PerfTaskExecutor existing = EXECUTOR.get();
        if (existing != null) {
            return existing;
        }
        PerfTaskExecutor created = PerfExecutor.createExecutor();
        // If another thread installs its executor first, this thread's executor is shut down at
        // once so its pool does not linger, and the installed one is returned.
        if (EXECUTOR.compareAndSet(null, created)) {
            return created;
        }
        created.shutdown();
        return EXECUTOR.get();
    }

    private static PerfTaskExecutor createLocalExecutor() {
        int configuredWorkers = 0;
        int queueLimit = 64;
        try {
            configuredWorkers = TeamConfig.COMMON.perfAsyncWorkerThreads.get();
            queueLimit = TeamConfig.COMMON.perfAsyncQueueLimit.get();
        } catch (Throwable ignored) {
            configuredWorkers = 0;
            queueLimit = 64;
        }
        int workers = LocalPerfTaskExecutor.resolveWorkerCount(Runtime.getRuntime().availableProcessors(), configuredWorkers);
        return new LocalPerfTaskExecutor(workers, queueLimit);
    }

    private static PerfTaskExecutor createExecutor() {
        // The local executor is always built first. It is what non-Quantified kinds return, and
        // the Quantified executor is constructed with it.
        PerfTaskExecutor local = PerfExecutor.createLocalExecutor();
        String kind = PerfExecutor.chooseExecutorKind(
                PerfExecutor.asyncPerfEnabled(),
                PerfExecutor.quantifiedExecutorEnabled(),
                PerfExecutor.quantifiedLoaded(),
                QuantifiedPerfTaskExecutor.isApiAvailable()
        );
        // Every kind other than "quantified", including "disabled", ends with the local executor.
        // A Quantified executor whose constructor throws also ends with the local one.
        if ("quantified".equals(kind)) {
            try {
                return new QuantifiedPerfTaskExecutor(local);
            } catch (Throwable ignored) {
                return local;
            }
        }
        return local;
    }

    private static boolean asyncEnabled() {
        try {
            return TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfAsyncExecutionEnabled.get();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean asyncPerfEnabled() {
        return PerfExecutor.asyncEnabled();
    }

    private static boolean quantifiedExecutorEnabled() {
        try {
            return TeamConfig.COMMON.perfAsyncUseQuantifiedExecutor.get();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean quantifiedLoaded() {
        try {
            return ModList.get().isLoaded("quantified");
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static String chooseExecutorKind(boolean perfEnabled, boolean quantifiedEnabled, boolean quantifiedLoaded, boolean quantifiedApiAvailable) {
        // Pure decision on flags that were already gathered. Quantified is chosen only when all
        // three Quantified flags are true; for example, (true, true, true, false) gives "local".
        if (!perfEnabled) {
            return "disabled";
        }
        if (quantifiedEnabled && quantifiedLoaded && quantifiedApiAvailable) {
            return "quantified";
        }
        return "local";
    }
}
