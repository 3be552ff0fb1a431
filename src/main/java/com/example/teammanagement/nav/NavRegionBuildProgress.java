/*
 * Read-only view of build progress, giving a bar fraction and a text summary.
 */
package com.example.teammanagement.nav;

/** Progress snapshot of a region build. */
public record NavRegionBuildProgress(int processedChunks, int totalChunks, int skippedChunks, String stage) {
    public NavRegionBuildProgress {
        stage = stage == null || stage.isBlank() ? "queued" : stage;
    }

    /**
     * Returns 0 when total or processed is zero or less, capped at 1; for example, 3 of 12 gives
     * 0.25.
     */
    public float ratio() {
        if (totalChunks <= 0 || processedChunks <= 0) return 0.0F;
        float ratio = (float) processedChunks / (float) totalChunks;
        if (ratio < 0.0F) return 0.0F;
        if (ratio > 1.0F) return 1.0F;
        return ratio;
    }

    /**
     * Stage extracting, 4 of 10, 2 skipped gives "extracting 4/10 chunks, skipped 2 unloaded".
     */
    public String summary() {
        String base = stage + " " + Math.max(0, processedChunks) + "/" + Math.max(0, totalChunks) + " chunks";
        if (skippedChunks <= 0) return base;
        return base + ", skipped " + skippedChunks + " unloaded";
    }
}
