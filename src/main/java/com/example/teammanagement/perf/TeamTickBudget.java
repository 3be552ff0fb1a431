package com.example.teammanagement.perf;

import com.example.teammanagement.config.TeamConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.Level;

/**
 * Per-team, per-dimension tick budgets to cap worst-case perf impact when many mobs/projectiles are present.
 *
 * <p>This does not assert no-lag; it just prevents runaway work from scaling linearly with mob count.
 */
public final class TeamTickBudget {
    private TeamTickBudget() {}

    private static final class Budget {
        long lastTick;
        int used;
    }

    private static final Map<Long, Budget> budgets = new ConcurrentHashMap<>();

    /**
     * Puts the dimension name's hash in the high 32 bits and the team id in the low 32. If the
     * dimension cannot be read, its hash is 0.
     */
    private static long key(Level lvl, int teamId) {
        int dim = 0;
        try { dim = lvl.m_46472_().m_135782_().hashCode(); } catch (Throwable ignored) { dim = 0; }
        return (((long) dim) << 32) ^ (teamId & 0xFFFFFFFFL);
    }

    /**
     * Per-team budgets for expensive AI actions.
     * Returns true if an action is allowed; false to skip/defer.
     */
    public static boolean tryConsume(Level lvl, int teamId) {
        // A null level, a team id of zero or below, a disabled budget, or a limit of 0 all allow
        // the action.
        if (lvl == null) return true;
        if (teamId <= 0) return true;

        boolean enabled;
        int perTeam;
        try {
            enabled = TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfExpensiveAiBudgetEnabled.get();
            perTeam = Math.max(0, TeamConfig.COMMON.perfExpensiveAiBudgetPerTeamPerTick.get());
        } catch (Throwable ignored) {
            enabled = false; perTeam = 0;
        }
        if (!enabled) return true;
        if (perTeam <= 0) return true;

        long now = 0L;
        try { now = lvl.m_46467_(); } catch (Throwable ignored) { now = 0L; }

        long k = key(lvl, teamId);
        Budget b = budgets.computeIfAbsent(k, kk -> new Budget());
        // Resets lazily on the first call in a new game tick. Example: with a limit of 3, three
        // calls return true and the fourth returns false.
        if (b.lastTick != now) {
            b.lastTick = now;
            b.used = 0;
        }
        if (b.used >= perTeam) return false;
        b.used++;
        return true;
    }
}
