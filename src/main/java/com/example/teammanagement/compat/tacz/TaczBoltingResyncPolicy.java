/*
 * Tick-based checks for a client that still shows a bolting state on a held gun while the attack
 * input is down. They use the same start-tick and request-interval bookkeeping as the
 * blocked-shoot resync rules. Each tick the caller feeds nextStuckStartTick its previous result
 * and passes that to shouldRequestResync. It then checks shouldApplyClientBoltingClear against the
 * server's bolting flag.
 */
package com.example.teammanagement.compat.tacz;

final class TaczBoltingResyncPolicy {
    static final long DEFAULT_STUCK_TICKS = 30L;
    static final long DEFAULT_REQUEST_INTERVAL_TICKS = 20L;

    private TaczBoltingResyncPolicy() {
    }

    /**
     * Bolting must be the only remaining block: no reload, no item in use, and all three cooldowns
     * at or below zero.
     */
    static boolean isClientStuckBoltingShape(boolean holdingTaczGun,
                                             boolean screenOpen,
                                             boolean attackDown,
                                             boolean usingItem,
                                             boolean reloading,
                                             boolean clientBolting,
                                             long shootCooldown,
                                             long drawCooldown,
                                             long meleeCooldown) {
        return holdingTaczGun
                && !screenOpen
                && attackDown
                && !usingItem
                && !reloading
                && clientBolting
                && shootCooldown <= 0L
                && drawCooldown <= 0L
                && meleeCooldown <= 0L;
    }

    /**
     * -1 means there is no stuck run, and a tick below the stored start restarts the run at
     * currentTick.
     */
    static long nextStuckStartTick(boolean stuckShape, long previousStartTick, long currentTick) {
        if (!stuckShape) {
            return -1L;
        }
        if (previousStartTick < 0L || currentTick < previousStartTick) {
            return currentTick;
        }
        return previousStartTick;
    }

    /**
     * Example with the defaults of 30 and 20: a run starting at tick 40 first qualifies at tick
     * 70. It then qualifies whenever the last request is at least 20 ticks old, or when the
     * current tick has fallen below it.
     */
    static boolean shouldRequestResync(boolean stuckShape,
                                       long stuckStartTick,
                                       long lastRequestTick,
                                       long currentTick,
                                       long stuckThresholdTicks,
                                       long requestIntervalTicks) {
        if (!stuckShape || stuckStartTick < 0L) {
            return false;
        }
        long threshold = Math.max(1L, stuckThresholdTicks);
        if (currentTick >= stuckStartTick && currentTick - stuckStartTick < threshold) {
            return false;
        }
        long interval = Math.max(1L, requestIntervalTicks);
        return currentTick < lastRequestTick || currentTick - lastRequestTick >= interval;
    }

    static boolean shouldApplyClientBoltingClear(boolean serverBolting,
                                                 boolean clientStillBolting,
                                                 boolean holdingTaczGun) {
        return holdingTaczGun && clientStillBolting && !serverBolting;
    }
}
