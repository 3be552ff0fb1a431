/*
 * Watches the local player at the end of each client tick for a bolting state that
 * TaczBoltingResyncPolicy reports as stuck, using TaCZ API classes reached only through
 * reflection. Once that state has lasted long enough, it sends a resync request to the server, no
 * more often than a configured interval. The server's reply goes to handleServerResync, which may
 * clear the client's synced bolting value and restart the watch. The reflective handles are
 * resolved once by init and shared, together with the available flag and two tick marks, by both
 * paths.
 */
package com.example.teammanagement.compat.tacz;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.network.NetworkHandler;
import com.example.teammanagement.network.msg.C2STaczBoltingResyncRequest;
import com.example.teammanagement.network.msg.S2CTaczBoltingResync;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod.EventBusSubscriber(modid = "teammanagement", value = Dist.CLIENT)
public final class ClientTaczBoltingResyncBridge {
    private static final Logger LOGGER = LogManager.getLogger("TMPlayerReviveDebug");

    /**
     * Set before resolution is attempted, so a failed lookup is never retried and init keeps
     * returning the cached available flag.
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
    private static Object isBoltingKey;
    private static Method isBoltingKeySetValue;

    /**
     * World time at which the stuck shape was first seen, or -1 while no stuck shape is being
     * timed.
     */
    private static long stuckStartTick = -1L;
    /**
     * Starting at -9999 keeps now minus this value large from the very first tick, so no recent
     * request appears to exist.
     */
    private static long lastRequestTick = -9999L;

    private ClientTaczBoltingResyncBridge() {
    }

    /**
     * Runs only in the END phase and does nothing while the feature is switched off or the client
     * has no world, player or options yet.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!safeEnabled()) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91066_ == null) {
            // Losing the world or player drops any running stuck timer, so a new session starts
            // counting from zero.
            resetWatch();
            return;
        }
        if (!init()) {
            return;
        }

        try {
            LocalPlayer player = mc.f_91074_;
            long now = mc.f_91073_.m_46467_();
            Object operator = fromLivingEntity.invoke(null, player);
            boolean holdingTaczGun = isHoldingTaczGun(player);
            boolean attackDown = mc.f_91066_.f_92096_ != null && mc.f_91066_.f_92096_.m_90857_();
            boolean screenOpen = mc.f_91080_ != null;
            boolean clientBolting = operator != null && Boolean.TRUE.equals(getSynIsBolting.invoke(operator));
            // A missing operator or a non-numeric result both give -1 for a cooldown, through
            // asLong.
            long shootCooldown = operator == null ? -1L : asLong(getSynShootCoolDown.invoke(operator));
            long drawCooldown = operator == null ? -1L : asLong(getSynDrawCoolDown.invoke(operator));
            long meleeCooldown = operator == null ? -1L : asLong(getSynMeleeCoolDown.invoke(operator));
            boolean reloading = operator != null && isReloading(getSynReloadState.invoke(operator));
            boolean stuckShape = TaczBoltingResyncPolicy.isClientStuckBoltingShape(
                    holdingTaczGun,
                    screenOpen,
                    attackDown,
                    player.m_6117_(),
                    reloading,
                    clientBolting,
                    shootCooldown,
                    drawCooldown,
                    meleeCooldown
            );

            stuckStartTick = TaczBoltingResyncPolicy.nextStuckStartTick(stuckShape, stuckStartTick, now);
            // The stuck duration is clamped to zero when no timer is running or the clock is
            // behind the start. For example, a start of 100 and now of 130 gives 30.
            long stuckTicks = stuckStartTick < 0L || now < stuckStartTick ? 0L : now - stuckStartTick;
            if (!TaczBoltingResyncPolicy.shouldRequestResync(
                    stuckShape,
                    stuckStartTick,
                    lastRequestTick,
                    now,
                    safeStuckTicks(),
                    safeRequestIntervalTicks()
            )) {
                return;
            }

            // The request carries the measured stuck ticks and the selected hotbar slot.
            // lastRequestTick is updated only after sending, so the interval check throttles later
            // sends.
            NetworkHandler.sendToServer(new C2STaczBoltingResyncRequest(stuckTicks, player.m_150109_().f_35977_));
            lastRequestTick = now;
            LOGGER.warn("[client] {} requested TaCZ bolting resync stuckTicks={} slot={} shootCd={} drawCd={} meleeCd={} reloading={} clientBolting={}",
                    safeName(player), stuckTicks, player.m_150109_().f_35977_, shootCooldown, drawCooldown,
                    meleeCooldown, reloading, clientBolting);
        } catch (Throwable t) {
            // Any reflective or runtime failure turns the bridge off for the rest of the session,
            // because initTried stays true and init then returns false.
            available = false;
            LOGGER.debug("[client] optional TaCZ bolting resync disabled after failure: {}", t.getClass().getName());
        }
    }

    /**
     * Handles the server's reply. It clears the client's synced bolting value only when the policy
     * agrees given the server's bolting state, the client's bolting state and whether a TaCZ gun
     * is held.
     */
    public static void handleServerResync(S2CTaczBoltingResync msg) {
        if (!safeEnabled()) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null || mc.f_91073_ == null) {
            return;
        }
        if (!init()) {
            return;
        }

        try {
            LocalPlayer player = mc.f_91074_;
            Object operator = fromLivingEntity.invoke(null, player);
            boolean holdingTaczGun = isHoldingTaczGun(player);
            boolean clientBolting = operator != null && Boolean.TRUE.equals(getSynIsBolting.invoke(operator));
            if (!TaczBoltingResyncPolicy.shouldApplyClientBoltingClear(msg.serverBolting, clientBolting, holdingTaczGun)) {
                LOGGER.warn("[client] {} received TaCZ bolting resync no-clear holding={} clientBolting={} serverBolting={} serverShootCd={} serverDrawCd={} serverMeleeCd={} serverReloading={} stuckTicks={} slot={}",
                        safeName(player), holdingTaczGun, clientBolting, msg.serverBolting, msg.serverShootCooldown,
                        msg.serverDrawCooldown, msg.serverMeleeCooldown, msg.serverReloading, msg.clientStuckTicks,
                        msg.clientSelectedSlot);
                return;
            }

            // Writes false into the synced IS_BOLTING_KEY entry for the local player. resetWatch
            // then restarts the stuck timer, so stale timing does not trigger an immediate new
            // request.
            isBoltingKeySetValue.invoke(isBoltingKey, player, Boolean.FALSE);
            resetWatch();
            LOGGER.warn("[client] {} cleared stale TaCZ synced bolting after server authority serverShootCd={} serverDrawCd={} serverMeleeCd={} serverReloading={} stuckTicks={} slot={}",
                    safeName(player), msg.serverShootCooldown, msg.serverDrawCooldown, msg.serverMeleeCooldown,
                    msg.serverReloading, msg.clientStuckTicks, msg.clientSelectedSlot);
        } catch (Throwable t) {
            // Unlike the tick handler, a failure here is only logged and does not set available to
            // false.
            LOGGER.debug("[client] optional TaCZ bolting resync apply failed: {}", t.getClass().getName());
        }
    }

    /**
     * Resolves every TaCZ class, method and key handle in one attempt. If any lookup throws, for
     * example because TaCZ is not installed, the whole bridge stays unavailable.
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

            Field keyField = Class.forName("com.tacz.guns.entity.sync.ModSyncedEntityData").getField("IS_BOLTING_KEY");
            isBoltingKey = keyField.get(null);
            // setValue is looked up on the key object's runtime class with (Entity, Object)
            // parameters, so the value is passed boxed when it is invoked.
            isBoltingKeySetValue = isBoltingKey.getClass().getMethod("setValue", Entity.class, Object.class);

            available = true;
        } catch (Throwable ignored) {
            available = false;
        }
        return available;
    }

    /**
     * A TaCZ gun in either the main hand or the off hand counts as holding one.
     */
    private static boolean isHoldingTaczGun(LocalPlayer player) {
        return isTaczGun(player.m_21205_()) || isTaczGun(player.m_21206_());
    }

    private static boolean isTaczGun(ItemStack stack) {
        return stack != null && !stack.m_41619_() && iGunClass != null && iGunClass.isInstance(stack.m_41720_());
    }

    /**
     * The state type's isReloading method is looked up on every call, since the state type class
     * is not cached. A null state, a null state type or any failure counts as not reloading.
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

    private static long asLong(Object value) {
        return value instanceof Number number ? number.longValue() : -1L;
    }

    private static void resetWatch() {
        stuckStartTick = -1L;
    }

    /**
     * The feature runs only when bolting resync is enabled and blocked-shoot resync is disabled.
     * If reading the config throws, the feature is treated as enabled.
     */
    private static boolean safeEnabled() {
        try {
            return TeamConfig.COMMON.taczBoltingResyncEnabled.get()
                    && !TeamConfig.COMMON.taczBlockedShootResyncEnabled.get();
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Falls back to 30 ticks when the config value cannot be read.
     */
    private static long safeStuckTicks() {
        try {
            return TeamConfig.COMMON.taczBoltingResyncStuckTicks.get();
        } catch (Throwable ignored) {
            return 30L;
        }
    }

    /**
     * Falls back to 20 ticks between requests when the config value cannot be read.
     */
    private static long safeRequestIntervalTicks() {
        try {
            return TeamConfig.COMMON.taczBoltingResyncRequestIntervalTicks.get();
        } catch (Throwable ignored) {
            return 20L;
        }
    }

    /**
     * Builds the log label from m_6302_ and m_20148_, using a fixed placeholder if either call
     * throws.
     */
    private static String safeName(LocalPlayer player) {
        try {
            return player.m_6302_() + "/" + player.m_20148_();
        } catch (Throwable ignored) {
            return "unknown-player";
        }
    }
}
