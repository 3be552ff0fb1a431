/*
 * Holds pure decision rules for whether a just-revived player's TaCZ draw lock may be reset. The
 * server-side draw reset and the client-side lock reset share one timing window.
 */
package com.example.teammanagement.compat.playerrevive;

final class PostReviveTaczUnlockPolicy {

    /**
     * The window is inclusive at both ends, so ticks 0 through 20 qualify, which is 21 ticks in
     * all.
     */
    static final int UNLOCK_WINDOW_TICKS = 20;

    private PostReviveTaczUnlockPolicy() {
    }

    /**
     * For example, not bleeding with ticks 20 gives true. Ticks 21 or -1 give false, and so does
     * either bleeding flag being true.
     */
    static boolean isUnlockWindowActive(boolean bleeding, boolean persistentBleeding, int ticksSinceRevive) {
        return !bleeding
                && !persistentBleeding
                && ticksSinceRevive >= 0
                && ticksSinceRevive <= UNLOCK_WINDOW_TICKS;
    }

    static boolean shouldResetServerDraw(
            boolean bleeding,
            boolean persistentBleeding,
            int ticksSinceRevive,
            long drawCooldown) {
        // The server reset also needs a positive cooldown, because with 0 there is nothing to
        // clear.
        return isUnlockWindowActive(bleeding, persistentBleeding, ticksSinceRevive) && drawCooldown > 0L;
    }

    /**
     * The client reset has no cooldown condition and depends on the window alone.
     */
    static boolean shouldResetClientLock(boolean bleeding, boolean persistentBleeding, int ticksSinceRevive) {
        return isUnlockWindowActive(bleeding, persistentBleeding, ticksSinceRevive);
    }
}
