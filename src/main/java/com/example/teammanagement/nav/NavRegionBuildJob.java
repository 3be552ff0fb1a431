/*
 * Tracks one region build: a state that moves from queued through working stages to complete,
 * failed or cancelled, plus counts of processed and skipped chunks. Once a terminal state is
 * reached, every mutator returns without effect, so the first finish call wins. `progress` turns
 * the counts and current stage into an immutable snapshot.
 */
package com.example.teammanagement.nav;

import java.util.UUID;

/** Tracks the state and chunk progress of a region build. */
public final class NavRegionBuildJob {
    private final NavRegion region;
    private final UUID requestedBy;
    /**
     * The stage setters do not enforce an order; any non-terminal state may move to any other.
     */
    private State state = State.QUEUED;
    private int processedChunks;
    private int skippedChunks;
    private String message = "queued";

    public NavRegionBuildJob(NavRegion region, UUID requestedBy) {
        if (region == null) throw new IllegalArgumentException("Region is required");
        this.region = region;
        this.requestedBy = requestedBy;
    }

    public NavRegion region() {
        return region;
    }

    public UUID requestedBy() {
        return requestedBy;
    }

    public State state() {
        return state;
    }

    public String message() {
        return message;
    }

    public NavRegionBuildProgress progress() {
        return new NavRegionBuildProgress(processedChunks, region.chunks().size(), skippedChunks, stageLabel());
    }

    public void startSnapshotting() {
        if (isTerminal()) return;
        state = State.SNAPSHOTTING;
        message = "snapshotting";
    }

    public void startExtracting() {
        if (isTerminal()) return;
        state = State.EXTRACTING;
        message = "extracting";
    }

    public void startExtractingAsync() {
        if (isTerminal()) return;
        state = State.EXTRACTING_ASYNC;
        message = "extracting_async";
    }

    public void startRegistering() {
        if (isTerminal()) return;
        state = State.REGISTERING;
        message = "registering";
    }

    /**
     * Skipped chunks add to both processed and skipped, both totals are clamped to 0..chunk count,
     * and negative inputs add nothing. With 10 chunks and 8 processed, advancing by 3 loaded and 1
     * skipped gives processed 10, not 12, and skipped 1.
     */
    public void advanceProcessedChunks(int loaded, int skipped) {
        if (isTerminal()) return;
        processedChunks = clamp(processedChunks + Math.max(0, loaded) + Math.max(0, skipped), 0, region.chunks().size());
        skippedChunks = clamp(skippedChunks + Math.max(0, skipped), 0, region.chunks().size());
    }

    /**
     * Sets processed to the full chunk count so the ratio reads 1 even if some chunk updates never
     * arrived. Fail and cancel leave the counts as they are.
     */
    public void complete(String message) {
        if (isTerminal()) return;
        state = State.COMPLETE;
        processedChunks = region.chunks().size();
        this.message = cleanMessage(message, "complete");
    }

    public void fail(String message) {
        if (isTerminal()) return;
        state = State.FAILED;
        this.message = cleanMessage(message, "failed");
    }

    public void cancel(String message) {
        if (isTerminal()) return;
        state = State.CANCELLED;
        this.message = cleanMessage(message, "cancelled");
    }

    public boolean isTerminal() {
        return state == State.COMPLETE || state == State.FAILED || state == State.CANCELLED;
    }

    private String stageLabel() {
        return switch (state) {
            case QUEUED -> "queued";
            case SNAPSHOTTING -> "snapshotting";
            case EXTRACTING -> "extracting";
            case EXTRACTING_ASYNC -> "extracting_async";
            case REGISTERING -> "registering";
            case COMPLETE -> "complete";
            case FAILED -> "failed";
            case CANCELLED -> "cancelled";
        };
    }

    /**
     * A null or blank message falls back to the state's own label.
     */
    private static String cleanMessage(String message, String fallback) {
        return message == null || message.isBlank() ? fallback : message;
    }

    /**
     * Called with min 0 and max the chunk count, so a region with no chunks always yields 0.
     */
    private static int clamp(int value, int min, int max) {
        if (value < min) return min;
        return Math.min(value, max);
    }

    public enum State { QUEUED, SNAPSHOTTING, EXTRACTING, EXTRACTING_ASYNC, REGISTERING, COMPLETE, FAILED, CANCELLED }
}
