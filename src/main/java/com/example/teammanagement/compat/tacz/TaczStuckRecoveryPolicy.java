/*
 * Decides when a held gun's client lock has gone stale enough to recover, judged by wall-clock age
 * in milliseconds. It also limits recovery attempts to one per RECOVERY_INTERVAL_TICKS ticks.
 */
package com.example.teammanagement.compat.tacz;

final class TaczStuckRecoveryPolicy {
    static final long STALE_LOCK_AGE_MS = 750L;
    static final long RECOVERY_INTERVAL_TICKS = 10L;

    private TaczStuckRecoveryPolicy() {
    }

    static boolean shouldRecoverClientLock(boolean holdingTaczGun,
                                           boolean screenOpen,
                                           boolean bleeding,
                                           boolean shootInputRecentlyActive,
                                           boolean usingItem,
                                           boolean readyToDraw,
                                           boolean reloading,
                                           boolean hasLockState,
                                           boolean shootRecorded,
                                           long nowMs,
                                           long lockOrShootTimestampMs) {
        // Recovery is refused while a screen is open, the player is bleeding, an item is in use or
        // a reload is running. It is also refused when shoot input was recently active, when there
        // is no lock state, or when the timestamp is negative.
        if (!holdingTaczGun || screenOpen || bleeding || usingItem || reloading) {
            return false;
        }
        if (shootInputRecentlyActive) {
            return false;
        }
        if (!hasLockState) {
            return false;
        }
        if (lockOrShootTimestampMs < 0L) {
            return false;
        }
        // Example: a lock stamped at 1000 ms becomes stale from 1750 ms on. A clock reading below
        // the stamp also counts as stale.
        return nowMs < lockOrShootTimestampMs || nowMs - lockOrShootTimestampMs >= STALE_LOCK_AGE_MS;
    }

    /**
     * With the 10-tick interval, an attempt at tick 50 allows the next one at tick 60.
     */
    static boolean shouldAttemptRecoveryTick(long lastAttemptTick, long currentTick) {
        return currentTick < lastAttemptTick || currentTick - lastAttemptTick >= RECOVERY_INTERVAL_TICKS;
    }
}
