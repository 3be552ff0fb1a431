/*
 * Keeps per-mob planning memory with weak keys, so a mob's entry can be dropped once nothing else
 * references the mob. It tracks the last target, shortcut failures and cooldown, the last ground
 * A* failure, and time spent standing still. isOnCooldown, groundAStarFailedRecently,
 * getStuckTicks and recordShortcutSuccess never create an entry; the other methods do.
 */
package com.example.teammanagement.ai.intent;

import java.util.WeakHashMap;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public final class IntentState {

    public static final int COOLDOWN_TICKS = 60;
    /**
     * This is a squared value, so the target must move more than 8 blocks.
     */
    public static final double TARGET_MOVED_THRESHOLD_SQ = 64.0;
    public static final int GROUND_ASTAR_FAIL_WINDOW_TICKS = 40;

    public static final class PerMob {
        public Vec3 lastTarget;
        public long cooldownUntilTick;
        public long lastGroundAStarFailTick;
        public int consecutiveShortcutFailures;
        public Vec3 lastPosition;
        public long lastMoveTick;
        public int stuckTickAccumulator;
    }

    private static final WeakHashMap<Mob, PerMob> STATE = new WeakHashMap<>();

    private IntentState() {}

    public static PerMob get(Mob mob) {
        return STATE.computeIfAbsent(mob, m -> new PerMob());
    }

    public static boolean isOnCooldown(Mob mob, long now) {
        PerMob s = STATE.get(mob);
        return s != null && now < s.cooldownUntilTick;
    }

    /**
     * Every second consecutive failure starts a 60-tick cooldown and resets the count. Failures at
     * ticks 100 and 120 block intent planning until tick 180.
     */
    public static void recordShortcutFailure(Mob mob, long now) {
        PerMob s = get(mob);
        s.consecutiveShortcutFailures++;
        if (s.consecutiveShortcutFailures >= 2) {
            s.cooldownUntilTick = now + COOLDOWN_TICKS;
            s.consecutiveShortcutFailures = 0;
        }
    }

    public static void recordShortcutSuccess(Mob mob) {
        PerMob s = STATE.get(mob);
        if (s != null) {
            s.consecutiveShortcutFailures = 0;
        }
    }

    public static void recordGroundAStarFail(Mob mob, long now) {
        get(mob).lastGroundAStarFailTick = now;
    }

    /**
     * The window is inclusive: a failure at tick 100 still counts at tick 140.
     */
    public static boolean groundAStarFailedRecently(Mob mob, long now) {
        PerMob s = STATE.get(mob);
        return s != null && (now - s.lastGroundAStarFailTick) <= GROUND_ASTAR_FAIL_WINDOW_TICKS;
    }

    /**
     * Compares against the target from the previous call and stores the new target every time. The
     * first call for a mob returns true.
     */
    public static boolean targetMovedSignificantly(Mob mob, Vec3 newTarget) {
        if (newTarget == null) return false;
        PerMob s = get(mob);
        if (s.lastTarget == null) {
            s.lastTarget = newTarget;
            return true;
        }
        boolean moved = s.lastTarget.m_82557_(newTarget) > TARGET_MOVED_THRESHOLD_SQ;
        s.lastTarget = newTarget;
        return moved;
    }

    public static void updatePosition(Mob mob, long now) {
        if (mob == null) return;
        PerMob s = get(mob);
        Vec3 current = mob.m_20182_();
        if (s.lastPosition == null) {
            s.lastPosition = current;
            s.lastMoveTick = now;
            s.stuckTickAccumulator = 0;
            return;
        }
        double distSq = s.lastPosition.m_82557_(current);
        // Moves of 0.1 blocks or less from the anchor do not count, and the anchor then stays
        // where it is, so slow drift resets the count once it adds up. Stuck ticks are the time
        // since the last move: a mob that moved at tick 200 and is still at tick 250 gives 50.
        if (distSq > 0.01) {
            // Moved — reset stuck accumulator
            s.lastPosition = current;
            s.lastMoveTick = now;
            s.stuckTickAccumulator = 0;
        } else {
            // Not moving — accumulate stuck ticks based on elapsed time
            s.stuckTickAccumulator = (int) (now - s.lastMoveTick);
        }
    }

    public static int getStuckTicks(Mob mob) {
        PerMob s = STATE.get(mob);
        return s != null ? s.stuckTickAccumulator : 0;
    }
}
