/*
 * Answers a player's request to resync a blocked TaCZ shot: it reads the server's gun-operator
 * state through reflection and sends it back in an S2CTaczBlockedShootResync packet. handleRequest
 * gates each request in order: the side check, the config switch, a per-player tick rate limit,
 * then a one-time reflective lookup of the TaCZ API classes and methods. The resolved Method
 * handles and the available flag are static and shared by all calls. Once initTried is set the
 * lookup is never retried, and any exception while handling a request clears available, so later
 * requests stop at init(). Each accepted request is logged with server and client values side by
 * side.
 */
package com.example.teammanagement.compat.tacz;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.network.NetworkHandler;
import com.example.teammanagement.network.msg.C2STaczBlockedShootResyncRequest;
import com.example.teammanagement.network.msg.S2CTaczBlockedShootResync;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ServerTaczBlockedShootResyncBridge {
    private static final Logger LOGGER = LogManager.getLogger("TMPlayerReviveDebug");
    /**
     * Last accepted world game time per player UUID. It is written only when a request passes the
     * rate limit, so rejected requests do not push the window forward.
     */
    private static final Map<UUID, Long> LAST_ACCEPTED_TICK_BY_PLAYER = new ConcurrentHashMap<>();

    /**
     * initTried marks that init() has run once; available holds its outcome and is also cleared
     * when a handled request throws.
     */
    private static boolean initTried;
    private static boolean available;
    private static Class<?> iGunClass;

    /**
     * Reflective handles into the TaCZ operator and reload-state API, set by init() and invoked
     * only after it has returned true.
     */
    private static Method fromLivingEntity;
    private static Method getSynIsBolting;
    private static Method getSynShootCoolDown;
    private static Method getSynDrawCoolDown;
    private static Method getSynMeleeCoolDown;
    private static Method getSynSprintTime;
    private static Method getSynReloadState;
    private static Method reloadStateGetStateType;
    private static Method reloadStateGetCountDown;

    private ServerTaczBlockedShootResyncBridge() {
    }

    public static void handleRequest(ServerPlayer player, C2STaczBlockedShootResyncRequest msg) {
        // Requests are dropped silently when the player or message is null, or when m_5776_() on
        // player.m_9236_() is true.
        if (player == null || msg == null || player.m_9236_().m_5776_()) {
            return;
        }
        if (!safeEnabled()) {
            return;
        }
        // The rate limit is checked before init(), so a request still records its tick even when
        // TaCZ cannot be resolved.
        if (!acceptPacket(player)) {
            return;
        }
        if (!init()) {
            return;
        }

        try {
            boolean holdingTaczGun = isHoldingTaczGun(player);

            // These defaults ("UNKNOWN", -1, false) are what the reply carries when no TaCZ gun is
            // held or the operator lookup returns null; the reply is sent in either case.
            String serverReloadStateType = "UNKNOWN";
            long serverReloadCountdown = -1L;
            boolean serverBolting = false;
            long serverShootCooldown = -1L;
            long serverDrawCooldown = -1L;
            long serverMeleeCooldown = -1L;
            float serverSprintTime = -1F;

            if (holdingTaczGun) {
                // fromLivingEntity is invoked as a static method, hence the null receiver.
                Object operator = fromLivingEntity.invoke(null, player);
                if (operator != null) {
                    Object reloadState = getSynReloadState.invoke(operator);
                    serverReloadStateType = reloadStateTypeName(reloadState);
                    serverReloadCountdown = reloadCountdown(reloadState);
                    serverBolting = Boolean.TRUE.equals(getSynIsBolting.invoke(operator));
                    serverShootCooldown = asLong(getSynShootCoolDown.invoke(operator));
                    serverDrawCooldown = asLong(getSynDrawCoolDown.invoke(operator));
                    serverMeleeCooldown = asLong(getSynMeleeCoolDown.invoke(operator));
                    serverSprintTime = asFloat(getSynSprintTime.invoke(operator));
                }
            }

            // clientStuckTicks and selectedSlot are copied unchanged from the request into the
            // reply.
            NetworkHandler.sendTo(player, new S2CTaczBlockedShootResync(
                    holdingTaczGun,
                    serverReloadStateType,
                    serverReloadCountdown,
                    serverBolting,
                    serverShootCooldown,
                    serverDrawCooldown,
                    serverMeleeCooldown,
                    serverSprintTime,
                    msg.clientStuckTicks,
                    msg.selectedSlot
            ));

            LOGGER.warn("[server] {} replied TaCZ blocked-shoot resync holding={} serverReload={}({}ms) serverBolting={} shootCd={} drawCd={} meleeCd={} sprintTime={} clientReload={}({}ms) clientBolting={} clientShootCd={} clientDrawCd={} clientMeleeCd={} clientSprintTime={} stuckTicks={} slot={} held={}",
                    safeName(player),
                    holdingTaczGun,
                    serverReloadStateType,
                    serverReloadCountdown,
                    serverBolting,
                    serverShootCooldown,
                    serverDrawCooldown,
                    serverMeleeCooldown,
                    serverSprintTime,
                    msg.clientReloadStateType,
                    msg.clientReloadCountdown,
                    msg.clientBolting,
                    msg.clientShootCooldown,
                    msg.clientDrawCooldown,
                    msg.clientMeleeCooldown,
                    msg.clientSprintTime,
                    msg.clientStuckTicks,
                    msg.selectedSlot,
                    msg.heldItemId);
        } catch (Throwable t) {
            // Any failure, including one from sendTo or the log call, sets available to false.
            // Because initTried stays true, init() then returns false for every later request.
            available = false;
            // Only the exception's class name is logged, and only at debug level.
            LOGGER.debug("[server] {} optional TaCZ blocked-shoot resync failed: {}", safeName(player), t.getClass().getName());
        }
    }

    /**
     * Resolves the TaCZ classes and methods by name once. A missing class or method, or any other
     * throwable, leaves available false.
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
            getSynSprintTime = operatorClass.getMethod("getSynSprintTime");
            getSynReloadState = operatorClass.getMethod("getSynReloadState");

            Class<?> reloadStateClass = Class.forName("com.tacz.guns.api.entity.ReloadState");
            reloadStateGetStateType = reloadStateClass.getMethod("getStateType");
            reloadStateGetCountDown = reloadStateClass.getMethod("getCountDown");
            available = true;
        } catch (Throwable ignored) {
            available = false;
        }
        return available;
    }

    /**
     * Per-player rate limit on world game time. With an interval of 20 and a stored tick of 100, a
     * request at tick 110 gives 10 < 20 and is rejected; one at tick 120 gives 20, so it is
     * accepted and stores 120. A current tick below the stored one is always accepted and replaces
     * it.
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

    private static boolean isHoldingTaczGun(ServerPlayer player) {
        return isTaczGun(player.m_21205_()) || isTaczGun(player.m_21206_());
    }

    private static boolean isTaczGun(ItemStack stack) {
        // A stack counts only when it is non-null and not m_41619_(), TaCZ has been resolved, and
        // its m_41720_() result is an IGun instance.
        return stack != null && !stack.m_41619_() && iGunClass != null && iGunClass.isInstance(stack.m_41720_());
    }

    /**
     * Returns String.valueOf of the reload state's type. It falls back to "UNKNOWN" when the
     * state, the handle or the type is null, or when the call throws.
     */
    private static String reloadStateTypeName(Object reloadState) {
        try {
            if (reloadState == null || reloadStateGetStateType == null) {
                return "UNKNOWN";
            }
            Object stateType = reloadStateGetStateType.invoke(reloadState);
            return stateType == null ? "UNKNOWN" : String.valueOf(stateType);
        } catch (Throwable ignored) {
            return "UNKNOWN";
        }
    }

    /**
     * Returns the reload countdown as a long, or -1 when the state or handle is null, the value is
     * not a Number, or the call throws.
     */
    private static long reloadCountdown(Object reloadState) {
        try {
            if (reloadState == null || reloadStateGetCountDown == null) {
                return -1L;
            }
            return asLong(reloadStateGetCountDown.invoke(reloadState));
        } catch (Throwable ignored) {
            return -1L;
        }
    }

    /**
     * Any non-Number, including null, maps to -1, the same sentinel used for values that were not
     * read.
     */
    private static long asLong(Object value) {
        return value instanceof Number number ? number.longValue() : -1L;
    }

    private static float asFloat(Object value) {
        return value instanceof Number number ? number.floatValue() : -1F;
    }

    /**
     * Config switch for this bridge; if reading the config throws, the bridge is treated as
     * enabled.
     */
    private static boolean safeEnabled() {
        try {
            return TeamConfig.COMMON.taczBlockedShootResyncEnabled.get();
        } catch (Throwable ignored) {
            return true;
        }
    }

    private static long safeRequestIntervalTicks() {
        try {
            // Clamped to at least 1 so that two requests in the same tick never both pass: with a
            // configured 0, the second request gives 0 < 1 and is rejected. If the config cannot
            // be read, 20 ticks is used.
            return Math.max(1, TeamConfig.COMMON.taczBlockedShootResyncRequestIntervalTicks.get());
        } catch (Throwable ignored) {
            return 20L;
        }
    }

    /**
     * Builds "name/uuid" for log lines, falling back to "unknown-player" if either call throws.
     */
    private static String safeName(ServerPlayer player) {
        try {
            return player.m_6302_() + "/" + player.m_20148_();
        } catch (Throwable ignored) {
            return "unknown-player";
        }
    }
}
