package com.example.teammanagement.ai;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;

/**
 * Per-level, per-tick budget for path builds (macro plans, flow fields) and PathNavigation.createPath calls.
 *
 * <p>Callers ask before each attempt; false means "skip this attempt this tick" (MacroPathPlanner then returns
 * FAILED, cover snapping tries fewer cells). The budget refills when the level's game time moves on.
 */
public final class PathTaskScheduler {
    /** Path attempts allowed per level per tick. */
    static final int MAX_PATH_ATTEMPTS_PER_TICK = 16;

    private static final class Budget {
        long tick = Long.MIN_VALUE;
        int used;
    }

    private static final Map<Level, Budget> BUDGETS = new WeakHashMap<>();

    private PathTaskScheduler() {}

    /** Consumes one path attempt from the level's budget for this tick; false when it is used up. */
    public static boolean tryConsumePathAttempt(Level level) {
        if (level == null) return true;
        long now;
        try { now = level.m_46467_(); } catch (Throwable ignored) { return true; }
        boolean granted;
        synchronized (BUDGETS) {
            Budget b = BUDGETS.computeIfAbsent(level, l -> new Budget());
            if (b.tick != now) {
                b.tick = now;
                b.used = 0;
            }
            granted = b.used < MAX_PATH_ATTEMPTS_PER_TICK;
            if (granted) b.used++;
        }
        PFStats.countPathAttempt(granted);
        return granted;
    }
}
