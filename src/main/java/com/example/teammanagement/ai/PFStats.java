package com.example.teammanagement.ai;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Path-finding counters for {@code /teammanagement pfstats} and {@code perfstats}.
 *
 * <p>Fed where the mod asks for paths: NavLimiter (PathNavigation.moveTo requests), PathTaskScheduler (path
 * build / createPath budget), MacroPathPlanner (macro plan builds) and FlowFieldManager (flow field builds).
 * {@link #snapshotAndReset()} returns one line with the counts since the previous call and zeroes them.
 */
public final class PFStats {
    private static final AtomicLong NAV_REQUESTS = new AtomicLong();
    private static final AtomicLong NAV_ISSUED = new AtomicLong();
    private static final AtomicLong NAV_FAILED = new AtomicLong();
    private static final AtomicLong NAV_SKIPPED = new AtomicLong();
    private static final AtomicLong NAV_CLAMPED = new AtomicLong();
    private static final AtomicLong BUDGET_GRANTED = new AtomicLong();
    private static final AtomicLong BUDGET_DENIED = new AtomicLong();
    private static final AtomicLong MACRO_PLANS = new AtomicLong();
    private static final AtomicLong MACRO_EMPTY = new AtomicLong();
    private static final AtomicLong FLOW_FIELDS = new AtomicLong();
    private static volatile long windowStartNanos = System.nanoTime();

    private PFStats() {}

    /** A NavLimiter move request came in. */
    static void countNavRequest() { NAV_REQUESTS.incrementAndGet(); }

    /** NavLimiter called PathNavigation.moveTo; {@code ok} is its result. */
    static void countNavIssued(boolean ok) {
        NAV_ISSUED.incrementAndGet();
        if (!ok) NAV_FAILED.incrementAndGet();
    }

    /** NavLimiter skipped a request (same goal or too soon). */
    static void countNavSkipped() { NAV_SKIPPED.incrementAndGet(); }

    /** NavLimiter moved a goal back inside the world border. */
    static void countNavClamped() { NAV_CLAMPED.incrementAndGet(); }

    /** PathTaskScheduler granted ({@code true}) or refused a path attempt. */
    static void countPathAttempt(boolean granted) {
        (granted ? BUDGET_GRANTED : BUDGET_DENIED).incrementAndGet();
    }

    /** MacroPathPlanner built a plan; {@code found} is false when it came out empty. */
    static void countMacroPlan(boolean found) {
        MACRO_PLANS.incrementAndGet();
        if (!found) MACRO_EMPTY.incrementAndGet();
    }

    /** FlowFieldManager built a field. */
    static void countFlowField() { FLOW_FIELDS.incrementAndGet(); }

    /** One-line summary of the counters since the last call; resets them. */
    public static String snapshotAndReset() {
        long now = System.nanoTime();
        double secs = Math.max(0.0, (now - windowStartNanos) / 1.0e9);
        windowStartNanos = now;
        return String.format(Locale.ROOT,
                "[PFStats] last %.1fs: nav requests=%d issued=%d failed=%d skipped=%d border-clamped=%d"
                        + " | path budget granted=%d denied=%d | macro plans=%d empty=%d | flow fields=%d",
                secs,
                NAV_REQUESTS.getAndSet(0), NAV_ISSUED.getAndSet(0), NAV_FAILED.getAndSet(0),
                NAV_SKIPPED.getAndSet(0), NAV_CLAMPED.getAndSet(0),
                BUDGET_GRANTED.getAndSet(0), BUDGET_DENIED.getAndSet(0),
                MACRO_PLANS.getAndSet(0), MACRO_EMPTY.getAndSet(0),
                FLOW_FIELDS.getAndSet(0));
    }
}
