/*
 * Decides when a blocked shot attempt with a held gun is worth reporting as a diagnostic, and
 * spaces those reports by tick. shouldCaptureBlockedAttempt screens the held-gun, screen and input
 * state, then passes the remaining flags and cooldowns to hasBlockingState. shouldSendDiagnostic
 * keeps reports at least DIAGNOSTIC_INTERVAL_TICKS apart.
 */
package com.example.teammanagement.compat.tacz;

final class TaczShootDiagnosticPolicy {
    static final long DIAGNOSTIC_INTERVAL_TICKS = 20L;

    private TaczShootDiagnosticPolicy() {
    }

    static boolean shouldCaptureBlockedAttempt(boolean holdingTaczGun,
                                               boolean shootIntentDown,
                                               boolean aimOrUseDown,
                                               boolean screenOpen,
                                               boolean clientStateLock,
                                               boolean shootRecorded,
                                               boolean clientBolting,
                                               long synShootCooldown,
                                               long synDrawCooldown,
                                               long synMeleeCooldown,
                                               boolean reloading,
                                               float sprintTime,
                                               long clientShootCooldown) {
        if (!holdingTaczGun || screenOpen) {
            return false;
        }
        // Either the shoot input or the aim/use input is enough to continue.
        if (!shootIntentDown && !aimOrUseDown) {
            return false;
        }
        // A shot that was not recorded is passed as a pending record, and that alone counts as
        // blocking.
        return hasBlockingState(
                clientStateLock,
                !shootRecorded,
                clientBolting,
                synShootCooldown,
                synDrawCooldown,
                synMeleeCooldown,
                reloading,
                sprintTime,
                clientShootCooldown
        );
    }

    static boolean hasBlockingState(boolean clientStateLock,
                                    boolean shootRecordPending,
                                    boolean clientBolting,
                                    long synShootCooldown,
                                    long synDrawCooldown,
                                    long synMeleeCooldown,
                                    boolean reloading,
                                    float sprintTime,
                                    long clientShootCooldown) {
        // The synced shoot cooldown blocks only when positive, while the draw and melee cooldowns
        // block whenever nonzero, including negative values. The client shoot cooldown blocks only
        // at 50 or more.
        return clientStateLock
                || shootRecordPending
                || clientBolting
                || synShootCooldown > 0L
                || synDrawCooldown != 0L
                || synMeleeCooldown != 0L
                || reloading
                || sprintTime > 0.0F
                || clientShootCooldown >= 50L;
    }

    /**
     * Example: with the last report at tick 100, ticks 101 to 119 give false and tick 120 gives
     * true. A current tick below 100 also gives true.
     */
    static boolean shouldSendDiagnostic(long lastSentTick, long currentTick) {
        return currentTick < lastSentTick || currentTick - lastSentTick >= DIAGNOSTIC_INTERVAL_TICKS;
    }
}
