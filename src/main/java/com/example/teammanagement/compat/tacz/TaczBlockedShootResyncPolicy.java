/*
 * Pure tick-based decision functions that notice when a held gun's fire path stays blocked while
 * the attack or use input is down, and decide when to ask for a resync. The caller keeps the start
 * tick and the last-request tick itself. Each tick it feeds the result of nextStuckStartTick or
 * nextRecentIntentStartTick back in and passes it to the matching shouldRequest method. In every
 * method, -1 means no tick is recorded. A current tick lower than a stored one is treated as a
 * reset: it restarts a start tick or lets a request through.
 */
package com.example.teammanagement.compat.tacz;

final class TaczBlockedShootResyncPolicy {
    /**
     * These are the defaults for stuckThresholdTicks and requestIntervalTicks. The methods raise
     * any value below 1 to 1.
     */
    static final long DEFAULT_STUCK_TICKS = 30L;
    static final long DEFAULT_REQUEST_INTERVAL_TICKS = 20L;

    private TaczBlockedShootResyncPolicy() {
    }

    static boolean isBlockedGateShape(boolean holdingTaczGun,
                                      boolean screenOpen,
                                      boolean attackOrUseDown,
                                      boolean usingItem,
                                      boolean reloading,
                                      boolean bolting,
                                      long shootCooldown,
                                      long drawCooldown,
                                      long meleeCooldown,
                                      float sprintTime,
                                      long clientShootCooldown) {
        // There is no blocked shape without a held gun and the input down, or while a screen is
        // open or an item is in use.
        if (!holdingTaczGun || screenOpen || !attackOrUseDown || usingItem) {
            return false;
        }
        // Any one blocking state is enough, and the cooldowns count only when strictly positive.
        return reloading
                || bolting
                || shootCooldown > 0L
                || drawCooldown > 0L
                || meleeCooldown > 0L
                || sprintTime > 0.0F
                || clientShootCooldown > 0L;
    }

    /**
     * Returns -1 as soon as the shape ends, so the next stuck run starts fresh.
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
     * Example with the defaults: a run stuck since tick 100 gives false through tick 129. At tick
     * 130 with the last request at 115, the 15-tick gap is under 20, so it gives false, and at 135
     * it gives true. A current tick before the start tick skips the threshold wait.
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

    /**
     * Unlike nextStuckStartTick, a released input keeps the stored start tick while the gate is
     * still blocked. Only an unblocked gate clears it.
     */
    static long nextRecentIntentStartTick(boolean gateBlocked,
                                          boolean intentDown,
                                          long previousStartTick,
                                          long currentTick) {
        if (!gateBlocked) {
            return -1L;
        }
        if (!intentDown) {
            return previousStartTick;
        }
        if (previousStartTick < 0L || currentTick < previousStartTick) {
            return currentTick;
        }
        return previousStartTick;
    }

    /**
     * Whenever the input is down this returns currentTick, so it tracks the latest tick with
     * intent. Otherwise it keeps the previous value, including -1.
     */
    static long nextRecentIntentTick(boolean intentDown,
                                     long previousIntentTick,
                                     long currentTick) {
        if (!intentDown) {
            return previousIntentTick;
        }
        if (previousIntentTick < 0L || currentTick < previousIntentTick) {
            return currentTick;
        }
        return currentTick;
    }

    static boolean hasRecentBlockedIntent(boolean gateBlocked,
                                          long intentStartTick,
                                          long lastIntentTick,
                                          long currentTick,
                                          long graceTicks) {
        if (!gateBlocked || intentStartTick < 0L || lastIntentTick < 0L) {
            return false;
        }
        long grace = Math.max(1L, graceTicks);
        // Example with graceTicks of 5: a last intent at tick 200 stays recent through tick 205
        // but not at 206.
        return currentTick < lastIntentTick || currentTick - lastIntentTick <= grace;
    }

    /**
     * Requires, in this order, a recent blocked intent, an intent run at least stuckThresholdTicks
     * old measured from intentStartTick, and the request interval measured from lastRequestTick.
     */
    static boolean shouldRequestRecentIntentResync(boolean gateBlocked,
                                                   long intentStartTick,
                                                   long lastIntentTick,
                                                   long lastRequestTick,
                                                   long currentTick,
                                                   long stuckThresholdTicks,
                                                   long graceTicks,
                                                   long requestIntervalTicks) {
        if (!hasRecentBlockedIntent(gateBlocked, intentStartTick, lastIntentTick, currentTick, graceTicks)) {
            return false;
        }
        long threshold = Math.max(1L, stuckThresholdTicks);
        if (currentTick >= intentStartTick && currentTick - intentStartTick < threshold) {
            return false;
        }
        long interval = Math.max(1L, requestIntervalTicks);
        return currentTick < lastRequestTick || currentTick - lastRequestTick >= interval;
    }

    /**
     * True only when the gun is held and the client shows reloading, while the server shows no
     * reload, no bolting and no positive cooldown.
     */
    static boolean shouldApplyReloadClear(boolean holdingTaczGun,
                                          boolean clientReloading,
                                          boolean serverReloading,
                                          boolean serverBolting,
                                          long serverShootCooldown,
                                          long serverDrawCooldown,
                                          long serverMeleeCooldown) {
        return holdingTaczGun
                && clientReloading
                && !serverReloading
                && !serverBolting
                && serverShootCooldown <= 0L
                && serverDrawCooldown <= 0L
                && serverMeleeCooldown <= 0L;
    }

    /**
     * Uses the same condition as TaczBoltingResyncPolicy.shouldApplyClientBoltingClear: the client
     * is still bolting while the server is not.
     */
    static boolean shouldApplyBoltingClear(boolean serverBolting,
                                           boolean clientStillBolting,
                                           boolean holdingTaczGun) {
        return holdingTaczGun && clientStillBolting && !serverBolting;
    }

    /**
     * Picks out the case where the client's shoot cooldown is the only positive one.
     */
    static boolean shouldLogShootCooldownOnly(long clientShootCooldown, long serverShootCooldown) {
        return clientShootCooldown > 0L && serverShootCooldown <= 0L;
    }
}
