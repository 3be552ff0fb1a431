/*
 * Shared rules for the shoot-intent sprint bridge. The client decides when to cancel sprint and
 * when to send an intent. The server reuses the same 3-tick spacing to accept intents before it
 * checks the sprint time.
 */
package com.example.teammanagement.compat.tacz;

final class TaczShootSprintBridgePolicy {
    static final long PACKET_INTERVAL_TICKS = 3L;

    private TaczShootSprintBridgePolicy() {
    }

    static boolean shouldClientCancelSprint(boolean shootIntentDown,
                                            boolean aimOrUseDown,
                                            boolean holdingTaczGun,
                                            boolean screenOpen) {
        return holdingTaczGun && !screenOpen && shootIntentDown;
    }

    static boolean shouldSendShootIntentPacket(long lastSentTick, long currentTick) {
        return currentTick < lastSentTick || currentTick - lastSentTick >= PACKET_INTERVAL_TICKS;
    }

    static boolean shouldAcceptServerShootIntent(long lastAcceptedTick, long currentTick) {
        return shouldSendShootIntentPacket(lastAcceptedTick, currentTick);
    }

    /**
     * Only a strictly positive sprint time leads to a clear, so a zero value leaves everything as
     * it is.
     */
    static boolean shouldClearServerSprint(boolean holdingTaczGun,
                                           boolean shootIntentReceived,
                                           float sprintTime) {
        return holdingTaczGun && shootIntentReceived && sprintTime > 0.0F;
    }
}
