package com.example.teammanagement.cortex.player;

/**
 * Accumulated weighted statistics for one (state, action) pair from player demos.
 * All accessors and the mutator are synchronized to avoid half-updated state
 * during concurrent recording and NBT snapshot serialization.
 */
public final class DemoStat {
    private double weightedCount = 0.0;
    private int observationCount = 0;
    /**
     * 0 means never observed. Recency puts it in the lowest band, and pruning removes it whenever
     * the cutoff is positive.
     */
    private long lastSeenEpochMs = 0;

    public DemoStat() {}

    /**
     * nbtToActionMap builds these on fresh local objects not yet shared, so no lock is taken.
     */
    public DemoStat(double weightedCount, int observationCount, long lastSeenEpochMs) {
        this.weightedCount = weightedCount;
        this.observationCount = observationCount;
        this.lastSeenEpochMs = lastSeenEpochMs;
    }

    /** Records an observation. Synchronized to prevent half-updated fields during concurrent write + snapshot read. */
    public synchronized void recordObservation(double outcomeWeight, long nowMs) {
        this.weightedCount += outcomeWeight;
        this.observationCount += 1;
        this.lastSeenEpochMs = nowMs;
    }

    public synchronized double getWeightedCount() { return weightedCount; }
    public synchronized int getObservationCount() { return observationCount; }
    public synchronized long getLastSeenEpochMs() { return lastSeenEpochMs; }
}
