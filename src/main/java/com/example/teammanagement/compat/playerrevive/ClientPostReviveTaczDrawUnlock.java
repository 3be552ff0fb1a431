/*
 * Clears a leftover TaCZ client draw lock on the local player after a revive. Each call first asks
 * PostReviveTaczUnlockPolicy whether to act, then resolves TaCZ handles by name on first use. It
 * acts only if the operator reports ready to draw, the data holder is locked, or a lock condition
 * is set. In that case it calls resetDraw and clears the condition and timestamp, and returns true
 * only when that reset ran.
 */
package com.example.teammanagement.compat.playerrevive;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.apache.logging.log4j.Logger;

@OnlyIn(Dist.CLIENT)
final class ClientPostReviveTaczDrawUnlock {
    /**
     * One resolution attempt per run; a failure leaves available false for good.
     */
    private static boolean initTried;
    private static boolean available;
    private static Method fromLocalPlayer;
    private static Method resetDraw;
    private static Method isReadyToDraw;
    private static Method getDataHolder;
    private static Field clientStateLock;
    private static Field lockedCondition;
    private static Field lockTimestamp;

    private ClientPostReviveTaczDrawUnlock() {
    }

    static boolean tryUnlock(LocalPlayer player, int ticksSinceRevive, boolean bleeding, boolean persistentBleeding,
            Logger logger, String reason) {
        if (player == null) {
            return false;
        }
        // The policy is checked before init, so no reflective lookup happens on ticks the policy
        // rejects.
        if (!PostReviveTaczUnlockPolicy.shouldResetClientLock(
                bleeding, persistentBleeding, ticksSinceRevive)) {
            return false;
        }
        if (!init(logger)) {
            return false;
        }
        try {
            Object operator = fromLocalPlayer.invoke(null, player);
            if (operator == null) {
                return false;
            }
            Object dataHolder = getDataHolder.invoke(operator);
            // Boolean.TRUE.equals treats a null or non-Boolean result as not ready.
            boolean readyToDraw = Boolean.TRUE.equals(isReadyToDraw.invoke(operator));
            // A null data holder counts as neither locked nor holding a condition, so readiness
            // alone can still trigger the reset.
            boolean locked = dataHolder != null && clientStateLock.getBoolean(dataHolder);
            boolean hasLockCondition = dataHolder != null && lockedCondition.get(dataHolder) != null;
            // With nothing to clear it returns false without logging, so repeated follow-up calls
            // stay quiet.
            if (!readyToDraw && !locked && !hasLockCondition) {
                return false;
            }

            // Calls TaCZ's resetDraw() and clears any leftover client lock condition.
            resetDraw.invoke(operator);
            if (dataHolder != null) {
                lockedCondition.set(dataHolder, null);
                // The timestamp goes to -1L together with clearing the condition.
                lockTimestamp.setLong(dataHolder, -1L);
            }
            if (logger != null) {
                logger.warn("[client] {} cleared optional TaCZ post-revive client draw lock at tick {} ({})",
                        safeName(player), ticksSinceRevive, reason);
            }
            return true;
        } catch (Throwable t) {
            // Failures are logged by exception class only. available stays true, so the next
            // follow-up tick tries again.
            if (logger != null) {
                logger.warn("[client] {} optional TaCZ post-revive client unlock failed at tick {} ({}): {}",
                        safeName(player), ticksSinceRevive, reason, t.getClass().getName());
            }
            return false;
        }
    }

    /**
     * All seven handles must resolve; available becomes true only after the last one. On failure
     * the handles set earlier stay assigned, but they are never used.
     */
    private static boolean init(Logger logger) {
        if (initTried) {
            return available;
        }
        initTried = true;
        try {
            Class<?> operatorClass = Class.forName("com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator");
            Class<?> dataHolderClass = Class.forName("com.tacz.guns.client.gameplay.LocalPlayerDataHolder");
            fromLocalPlayer = operatorClass.getMethod("fromLocalPlayer", LocalPlayer.class);
            resetDraw = operatorClass.getMethod("resetDraw");
            isReadyToDraw = operatorClass.getMethod("isReadyToDraw");
            getDataHolder = operatorClass.getMethod("getDataHolder");
            clientStateLock = dataHolderClass.getField("clientStateLock");
            lockedCondition = dataHolderClass.getField("lockedCondition");
            lockTimestamp = dataHolderClass.getField("lockTimestamp");
            available = true;
        } catch (Throwable t) {
            available = false;
            if (logger != null) {
                logger.debug("Optional TaCZ client post-revive draw unlock unavailable: {}", t.getClass().getName());
            }
        }
        return available;
    }

    /**
     * Same format as the watcher's safeName: name and UUID, or "unknown-player" on any error.
     */
    private static String safeName(LocalPlayer player) {
        try {
            return player.m_6302_() + "/" + player.m_20148_();
        } catch (Throwable ignored) {
            return "unknown-player";
        }
    }
}
