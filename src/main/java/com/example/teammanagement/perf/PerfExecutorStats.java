/*
 * Immutable snapshot of executor counters and queue depth; diagnosticsLine formats it as one
 * space-separated key=value line.
 */
package com.example.teammanagement.perf;

public record PerfExecutorStats(String type, long submitted, long completed, long failed, long fallback, int queueDepth) {
    public String diagnosticsLine() {
        return "PerfExecutor: type=" + this.type + " submitted=" + this.submitted + " completed=" + this.completed + " failed=" + this.failed + " fallback=" + this.fallback + " queue=" + this.queueDepth;
    }
}
