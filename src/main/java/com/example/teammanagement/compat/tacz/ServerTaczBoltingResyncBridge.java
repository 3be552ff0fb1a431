/*
 * Answers a player's bolting resync request: it reads the server's TaCZ bolting flag, cooldowns
 * and reload flag through reflection and sends them back in an S2CTaczBoltingResync packet.
 * handleRequest checks the side, the config switch, a per-player tick rate limit and a one-time
 * reflective lookup, in that order, before reading anything. The switch is on only while the
 * blocked-shoot resync is off, so when the config is readable at most one of the two resync
 * bridges answers. The resolved Method handles and the available flag are static and shared. Any
 * exception during a reply clears available, which disables this bridge for all later requests
 * because the lookup is never retried.
 */
package com.example.teammanagement.compat.tacz;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.network.NetworkHandler;
import com.example.teammanagement.network.msg.S2CTaczBoltingResync;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ServerTaczBoltingResyncBridge {
    private static final Logger LOGGER = LogManager.getLogger("TMPlayerReviveDebug");

    /**
     * initTried records that init() has run; available holds whether the lookup succeeded and is
     * cleared on any later failure in handleRequest.
     */
    private static boolean initTried;
    private static boolean available;
    private static Class<?> iGunClass;

    private static Method fromLivingEntity;
    private static Method getSynIsBolting;
    private static Method getSynShootCoolDown;
    private static Method getSynDrawCoolDown;
    private static Method getSynMeleeCoolDown;
    private static Method getSynReloadState;
    private static Method reloadStateGetStateType;
    /**
     * Last accepted world game time per player UUID, written only when a request is accepted.
     */
    private static final Map<UUID, Long> LAST_ACCEPTED_TICK_BY_PLAYER = new ConcurrentHashMap<>();

    private ServerTaczBoltingResyncBridge() {
    }

    /**
     * clientStuckTicks and clientSelectedSlot come from the caller and are passed unchanged into
     * the reply and the log.
     */
    public static void handleRequest(ServerPlayer player, long clientStuckTicks, int clientSelectedSlot) {
        if (player == null || player.m_9236_().m_5776_()) {
            return;
        }
        if (!safeEnabled()) {
            return;
        }
        // The rate limit runs before init(), so the tick is recorded even when TaCZ is absent.
        if (!acceptPacket(player)) {
            return;
        }
        if (!init()) {
            return;
        }

        try {
            boolean holdingTaczGun = isHoldingTaczGun(player);
            // These defaults are sent when no TaCZ gun is held or fromLivingEntity returns null.
            boolean serverBolting = false;
            long shootCooldown = -1L;
            long drawCooldown = -1L;
            long meleeCooldown = -1L;
            boolean reloading = false;

            if (holdingTaczGun) {
                Object operator = fromLivingEntity.invoke(null, player);
                if (operator != null) {
                    serverBolting = Boolean.TRUE.equals(getSynIsBolting.invoke(operator));
                    shootCooldown = asLong(getSynShootCoolDown.invoke(operator));
                    drawCooldown = asLong(getSynDrawCoolDown.invoke(operator));
                    meleeCooldown = asLong(getSynMeleeCoolDown.invoke(operator));
                    // Only a yes/no reload flag is derived here, by way of isReloading on the
                    // state type.
                    reloading = isReloading(getSynReloadState.invoke(operator));
                }
            }

            NetworkHandler.sendTo(player, new S2CTaczBoltingResync(
                    holdingTaczGun,
                    serverBolting,
                    shootCooldown,
                    drawCooldown,
                    meleeCooldown,
                    reloading,
                    clientStuckTicks,
                    clientSelectedSlot
            ));
            LOGGER.warn("[server] {} replied TaCZ bolting resync holding={} serverBolting={} shootCd={} drawCd={} meleeCd={} reloading={} clientStuckTicks={} clientSlot={}",
                    safeName(player),
                    holdingTaczGun,
                    serverBolting,
                    shootCooldown,
                    drawCooldown,
                    meleeCooldown,
                    reloading,
                    clientStuckTicks,
                    clientSelectedSlot);
        } catch (Throwable t) {
            // Clearing available makes init() return false from now on, since initTried is already
            // true.
            available = false;
            LOGGER.debug("[server] {} optional TaCZ bolting resync failed: {}", safeName(player), t.getClass().getName());
        }
    }

    /**
     * Looks up the TaCZ operator, gun and reload-state API by name once; any throwable, such as a
     * missing class, leaves available false. No sprint-time or countdown handle is resolved here,
     * unlike in the blocked-shoot bridge.
     */
    private static boolean init() {
        if (initTried) {
            return available;
        }
        initTried = true;

        try {
            Class<?> operatorClass = Class.forName("com.tacz.guns.api.entity.IGunOperator");
            iGunClass = Class.forName("com.tacz.guns.api.item.IGun");
            fromLivingEntity = operatorClass.getMethod("fromLivingEntity", LivingEntity.class);
            getSynIsBolting = operatorClass.getMethod("getSynIsBolting");
            getSynShootCoolDown = operatorClass.getMethod("getSynShootCoolDown");
            getSynDrawCoolDown = operatorClass.getMethod("getSynDrawCoolDown");
            getSynMeleeCoolDown = operatorClass.getMethod("getSynMeleeCoolDown");
            getSynReloadState = operatorClass.getMethod("getSynReloadState");
            Class<?> reloadStateClass = Class.forName("com.tacz.guns.api.entity.ReloadState");
            reloadStateGetStateType = reloadStateClass.getMethod("getStateType");
            available = true;
        } catch (Throwable ignored) {
            available = false;
        }
        return available;
    }

    private static boolean isHoldingTaczGun(ServerPlayer player) {
        return isTaczGun(player.m_21205_()) || isTaczGun(player.m_21206_());
    }

    private static boolean isTaczGun(ItemStack stack) {
        return stack != null && !stack.m_41619_() && iGunClass != null && iGunClass.isInstance(stack.m_41720_());
    }

    /**
     * Same per-player window as the blocked-shoot bridge, but with its own interval setting. With
     * an interval of 20 and a stored tick of 100, tick 119 is rejected (19 < 20) and tick 120 is
     * accepted and stored. A tick below the stored one is always accepted.
     */
    private static boolean acceptPacket(ServerPlayer player) {
        UUID playerId = player.m_20148_();
        long currentTick = player.m_284548_().m_46467_();
        Long previousTick = LAST_ACCEPTED_TICK_BY_PLAYER.get(playerId);
        long interval = safeRequestIntervalTicks();
        if (previousTick != null
                && currentTick >= previousTick
                && currentTick - previousTick < interval) {
            return false;
        }
        LAST_ACCEPTED_TICK_BY_PLAYER.put(playerId, currentTick);
        return true;
    }

    /**
     * Reads the state type, then calls isReloading on that type's runtime class. A null state,
     * handle or type, a missing method, a non-Boolean result or any throwable all yield false.
     */
    private static boolean isReloading(Object reloadState) {
        try {
            if (reloadState == null || reloadStateGetStateType == null) {
                return false;
            }
            Object stateType = reloadStateGetStateType.invoke(reloadState);
            if (stateType == null) {
                return false;
            }
            Method isReloading = stateType.getClass().getMethod("isReloading");
            return Boolean.TRUE.equals(isReloading.invoke(stateType));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Non-Number results, including null, become -1.
     */
    private static long asLong(Object value) {
        return value instanceof Number number ? number.longValue() : -1L;
    }

    private static boolean safeEnabled() {
        try {
            // Stays off while the blocked-shoot resync is enabled.
            return TeamConfig.COMMON.taczBoltingResyncEnabled.get()
                    && !TeamConfig.COMMON.taczBlockedShootResyncEnabled.get();
        } catch (Throwable ignored) {
            // If reading either setting throws, the bridge counts as enabled whatever the
            // blocked-shoot setting is.
            return true;
        }
    }

    private static long safeRequestIntervalTicks() {
        try {
            // Clamped to at least 1 so that a second request in the same tick is always rejected;
            // 20 ticks is used if the config cannot be read.
            return Math.max(1, TeamConfig.COMMON.taczBoltingResyncRequestIntervalTicks.get());
        } catch (Throwable ignored) {
            return 20L;
        }
    }

    /**
     * Builds the "name/uuid" label for log lines, or "unknown-player" if building it throws.
     */
    private static String safeName(ServerPlayer player) {
        try {
            return player.m_6302_() + "/" + player.m_20148_();
        } catch (Throwable ignored) {
            return "unknown-player";
        }
    }
}
