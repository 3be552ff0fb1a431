/*
 * Clears a pending TaCZ draw cooldown on the server shortly after a player is revived, reaching
 * TaCZ only through reflection. initServer resolves the TaCZ classes, methods and field by name
 * once and caches them in static fields; if any lookup fails, the feature is simply switched off.
 * tryUnlockServer reads the player's two bleeding flags, gets the gun operator, and reads its
 * synced draw cooldown. It lets PostReviveTaczUnlockPolicy decide whether to act, then writes -1
 * into the operator data holder's drawTimestamp.
 */
package com.example.teammanagement.compat.playerrevive;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.apache.logging.log4j.Logger;

final class PostReviveTaczDrawUnlock {

    /**
     * The TaCZ lookup is attempted only once; after a failure serverAvailable stays false and the
     * lookup is not retried.
     */
    private static boolean serverInitTried = false;
    private static boolean serverAvailable = false;
    private static Method serverFromLivingEntity;
    private static Method serverGetSynDrawCooldown;
    private static Method serverGetDataHolder;
    private static Field serverDrawTimestamp;
    private static Class<?> serverIGunClass;

    private PostReviveTaczDrawUnlock() {
    }

    /**
     * Returns true only when drawTimestamp was actually written. Returns false when the player is
     * null, when m_5776_ on m_9236_() is true, when TaCZ is unavailable, when no gun is held, when
     * the policy declines, or on any error. The reason string is only echoed in the log.
     */
    static boolean tryUnlockServer(Player player, int ticksSinceRevive, Logger logger, String reason) {
        if (player == null || player.m_9236_().m_5776_()) {
            return false;
        }
        if (!initServer(logger)) {
            return false;
        }
        try {
            // Both bleeding flags must be false for the policy to allow a reset, so a player who
            // is still downed is never unlocked.
            boolean bleeding = PlayerReviveDebugState.safeBleedingForUnlock(player);
            boolean persistentBleeding = PlayerReviveDebugState.hasPersistentBleedingForUnlock(player);
            Object operator = serverFromLivingEntity.invoke(null, player);
            // Requires both a TaCZ operator and a main-hand item that is an IGun.
            if (operator == null || !isHoldingTaczGun(player)) {
                return false;
            }
            Object cooldownValue = serverGetSynDrawCooldown.invoke(operator);
            // A result that is not a Number becomes 0. The policy rejects a zero cooldown, so no
            // reset happens.
            long drawCooldown = asLong(cooldownValue);
            if (!PostReviveTaczUnlockPolicy.shouldResetServerDraw(bleeding, persistentBleeding, ticksSinceRevive, drawCooldown)) {
                return false;
            }

            Object dataHolder = serverGetDataHolder.invoke(operator);
            if (dataHolder == null) {
                return false;
            }
            // This is the only write this class makes to TaCZ state. It assumes drawTimestamp is a
            // public long field, since getField and setLong require that.
            serverDrawTimestamp.setLong(dataHolder, -1L);
            if (logger != null) {
                logger.warn(
                        "[server] {} cleared optional TaCZ post-revive draw cooldown={} at tick {} ({})",
                        safeName(player),
                        drawCooldown,
                        ticksSinceRevive,
                        reason);
            }
            return true;
        } catch (Throwable t) {
            if (logger != null) {
                logger.warn(
                        "[server] {} optional TaCZ post-revive draw unlock failed at tick {} ({}): {}",
                        safeName(player),
                        ticksSinceRevive,
                        reason,
                        t.getClass().getName());
            }
            return false;
        }
    }

    /**
     * For example, if the IGun class is absent, Class.forName throws. serverAvailable then stays
     * false, one debug line is logged, and every later call returns false immediately.
     */
    private static boolean initServer(Logger logger) {
        if (serverInitTried) {
            return serverAvailable;
        }
        serverInitTried = true;
        try {
            Class<?> operatorClass = Class.forName("com.tacz.guns.api.entity.IGunOperator");
            serverIGunClass = Class.forName("com.tacz.guns.api.item.IGun");
            Class<?> dataHolderClass = Class.forName("com.tacz.guns.entity.shooter.ShooterDataHolder");

            serverFromLivingEntity = operatorClass.getMethod("fromLivingEntity", LivingEntity.class);
            serverGetSynDrawCooldown = operatorClass.getMethod("getSynDrawCoolDown");
            serverGetDataHolder = operatorClass.getMethod("getDataHolder");
            serverDrawTimestamp = dataHolderClass.getField("drawTimestamp");
            serverAvailable = true;
        } catch (Throwable t) {
            serverAvailable = false;
            if (logger != null) {
                logger.debug("Optional TaCZ server post-revive draw unlock unavailable: {}", t.getClass().getName());
            }
        }
        return serverAvailable;
    }

    private static boolean isHoldingTaczGun(Player player) {
        ItemStack stack = player.m_21205_();
        // The null check on serverIGunClass matters because a failed init can leave it unset.
        return !stack.m_41619_() && serverIGunClass != null && serverIGunClass.isInstance(stack.m_41720_());
    }

    private static long asLong(Object value) {
        if (value instanceof Number number) {
            return number.longValue();
        }
        return 0L;
    }

    /**
     * Formats the player as m_6302_() plus "/" plus the UUID, and falls back to a fixed label if
     * either call throws.
     */
    private static String safeName(Player player) {
        try {
            return player.m_6302_() + "/" + player.m_20148_();
        } catch (Throwable ignored) {
            return "unknown-player";
        }
    }
}
