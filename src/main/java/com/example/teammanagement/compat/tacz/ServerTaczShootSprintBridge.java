/*
 * Handles a shoot-intent signal for a server player holding a gun item from the TaCZ library: when
 * that player's synced sprint time is above zero, it calls m_6858_(false) and zeroes the library's
 * sprint fields. handleShootIntent runs its gates in a fixed order: the null and m_5776_ check, a
 * per-player tick throttle, a one-time reflective lookup, a held-gun check, and then the
 * sprint-time rule. The reflection handles and the availability flag are static and shared by all
 * players, while the throttle map is keyed by player UUID.
 */
package com.example.teammanagement.compat.tacz;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ServerTaczShootSprintBridge {
    private static final Logger LOGGER = LogManager.getLogger("TMPlayerReviveDebug");
    /**
     * initTried makes the reflective lookup run at most once. available records whether that
     * lookup succeeded, and any later failure in handleShootIntent also clears it.
     */
    private static boolean initTried = false;
    private static boolean available = false;
    private static Class<?> iGunClass;
    private static Method fromLivingEntity;
    private static Method getDataHolder;
    private static Method getSynSprintTime;
    private static Field sprintTimeS;
    private static Field sprintTimestamp;
    /**
     * Holds the last accepted tick for each player UUID. Entries are only added or replaced here,
     * so a player's first packet is always accepted.
     */
    private static final Map<UUID, Long> LAST_ACCEPTED_TICK_BY_PLAYER = new ConcurrentHashMap<>();

    private ServerTaczShootSprintBridge() {
    }

    public static void handleShootIntent(ServerPlayer player) {
        if (player == null || player.m_9236_().m_5776_()) {
            return;
        }
        // The throttle runs before init(), so a rejected packet returns before any reflective
        // call.
        if (!acceptPacket(player)) {
            return;
        }
        if (!init()) {
            return;
        }
        try {
            if (!isHoldingTaczGun(player)) {
                return;
            }
            Object operator = fromLivingEntity.invoke(null, player);
            if (operator == null) {
                return;
            }
            // A result that is not a Number reads as 0, which the rule below treats as no sprint,
            // so nothing is cleared.
            float sprintTime = asFloat(getSynSprintTime.invoke(operator));
            // The first two arguments are passed as true because the held-gun check above and this
            // call itself already establish them.
            if (!TaczShootSprintBridgePolicy.shouldClearServerSprint(true, true, sprintTime)) {
                return;
            }
            Object dataHolder = getDataHolder.invoke(operator);
            if (dataHolder == null) {
                return;
            }
            // m_6858_(false) goes together with resetting both data-holder fields: sprintTimeS to
            // 0 and sprintTimestamp to -1.
            player.m_6858_(false);
            sprintTimeS.setFloat(dataHolder, 0.0F);
            sprintTimestamp.setLong(dataHolder, -1L);
            LOGGER.warn("[server] {} cleared optional TaCZ shoot-intent sprintTime={} while firing", safeName(player), sprintTime);
        } catch (Throwable t) {
            // Any reflective or runtime failure disables the bridge for the rest of the run,
            // because initTried stays true and init() then keeps returning false.
            available = false;
            LOGGER.debug("[server] {} optional TaCZ shoot-intent sprint clear failed: {}", safeName(player), t.getClass().getName());
        }
    }

    private static boolean init() {
        if (initTried) {
            return available;
        }
        initTried = true;
        try {
            Class<?> operatorClass = Class.forName("com.tacz.guns.api.entity.IGunOperator");
            iGunClass = Class.forName("com.tacz.guns.api.item.IGun");
            Class<?> dataHolderClass = Class.forName("com.tacz.guns.entity.shooter.ShooterDataHolder");
            fromLivingEntity = operatorClass.getMethod("fromLivingEntity", LivingEntity.class);
            getDataHolder = operatorClass.getMethod("getDataHolder");
            getSynSprintTime = operatorClass.getMethod("getSynSprintTime");
            sprintTimeS = dataHolderClass.getField("sprintTimeS");
            sprintTimestamp = dataHolderClass.getField("sprintTimestamp");
            available = true;
        } catch (Throwable ignored) {
            available = false;
        }
        return available;
    }

    /**
     * Either of the two stacks from m_21205_ and m_21206_ counts. isTaczGun rejects a null stack,
     * an m_41619_ stack, and the case where iGunClass was never loaded.
     */
    private static boolean isHoldingTaczGun(ServerPlayer player) {
        return isTaczGun(player.m_21205_()) || isTaczGun(player.m_21206_());
    }

    private static boolean isTaczGun(ItemStack stack) {
        return stack != null && !stack.m_41619_() && iGunClass != null && iGunClass.isInstance(stack.m_41720_());
    }

    private static float asFloat(Object value) {
        return value instanceof Number number ? number.floatValue() : 0.0F;
    }

    // Throttles shoot-intent packets per player by game tick.
    private static boolean acceptPacket(ServerPlayer player) {
        // Example with the 3-tick interval: a packet accepted at tick 10 causes those at 11 and 12
        // to be rejected without touching the map, and 13 is accepted. A tick lower than the
        // stored one is also accepted.
        UUID playerId = player.m_20148_();
        long currentTick = player.m_284548_().m_46467_();
        Long previousTick = LAST_ACCEPTED_TICK_BY_PLAYER.get(playerId);
        if (previousTick != null && !TaczShootSprintBridgePolicy.shouldAcceptServerShootIntent(previousTick, currentTick)) {
            return false;
        }
        LAST_ACCEPTED_TICK_BY_PLAYER.put(playerId, currentTick);
        return true;
    }

    /**
     * Falls back to a fixed label if building the name throws, so a failure here does not escape
     * from the log call inside the catch block.
     */
    private static String safeName(ServerPlayer player) {
        try {
            return player.m_6302_() + "/" + player.m_20148_();
        } catch (Throwable ignored) {
            return "unknown-player";
        }
    }
}
