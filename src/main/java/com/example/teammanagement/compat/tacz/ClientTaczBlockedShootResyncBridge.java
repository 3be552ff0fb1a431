/*
 * Watches the local player each client tick for a held TaCZ gun that the player is trying to fire
 * but that stays blocked by synced gun state, and asks the server to resync once that lasts long
 * enough. TaCZ is reached only through reflection: init resolves its operator, reload-state and
 * synced-data handles once and caches them in static fields. Tick-valued watch fields track how
 * long the blocked state has lasted and when the last request went out, and
 * TaczBlockedShootResyncPolicy decides when a request is due. When the server reply arrives,
 * handleServerResync compares the server's view with the local synced state and clears a local
 * reload or bolting flag the server does not share.
 */
package com.example.teammanagement.compat.tacz;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.network.NetworkHandler;
import com.example.teammanagement.network.msg.C2STaczBlockedShootResyncRequest;
import com.example.teammanagement.network.msg.S2CTaczBlockedShootResync;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod.EventBusSubscriber(modid = "teammanagement", value = Dist.CLIENT)
public final class ClientTaczBlockedShootResyncBridge {
    private static final Logger LOGGER = LogManager.getLogger("TMPlayerReviveDebug");

    /**
     * initTried stops init from running its lookups twice; available caches the outcome and is
     * also set false by a failing tick, which then disables the bridge for the rest of the
     * session.
     */
    private static boolean initTried;
    private static boolean available;
    /**
     * Reflected TaCZ handles are filled only by init, and are meaningful only once available is
     * true.
     */
    private static Class<?> iGunClass;
    private static Method fromLivingEntity;
    private static Method getSynIsBolting;
    private static Method getSynShootCoolDown;
    private static Method getSynDrawCoolDown;
    private static Method getSynMeleeCoolDown;
    private static Method getSynSprintTime;
    private static Method getSynReloadState;
    private static Method reloadStateGetStateType;
    private static Method reloadStateGetCountDown;
    private static Constructor<?> reloadStateConstructor;
    private static Object reloadStateKey;
    private static Method reloadStateKeySetValue;
    private static Object isBoltingKey;
    private static Method isBoltingKeySetValue;

    /**
     * Each watch marker is a world-time tick, with -1 meaning no watch is running.
     */
    private static long stuckStartTick = -1L;
    private static long recentIntentStartTick = -1L;
    private static long recentIntentLastTick = -1L;
    /**
     * Starts far below any real world time, so the gap since the last request already exceeds the
     * default 20-tick interval on the first tick.
     */
    private static long lastRequestTick = -9999L;

    private ClientTaczBlockedShootResyncBridge() {
    }

    /**
     * Runs at low priority once per client tick; every exit path either leaves the watch
     * untouched, resets it, or sends one request and records its tick.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so the body runs once per tick instead of twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!safeEnabled()) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        // With no client, level, player or options there is nothing to measure, so any running
        // watch is dropped.
        if (mc == null || mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91066_ == null) {
            resetWatch();
            return;
        }

        try {
            LocalPlayer player = mc.f_91074_;
            long now = mc.f_91073_.m_46467_();
            boolean attackDown = mc.f_91066_.f_92096_ != null && mc.f_91066_.f_92096_.m_90857_();
            boolean useDown = mc.f_91066_.f_92095_ != null && mc.f_91066_.f_92095_.m_90857_();
            boolean attackOrUseDown = attackDown || useDown;
            // Holding use without attack while the player is already using an item counts as
            // ordinary item use, not a blocked shot.
            boolean normalUsingItem = player.m_6117_() && !attackDown;
            boolean screenOpen = mc.f_91080_ != null;
            // An open screen or ordinary item use also resets the watch, so time spent in menus
            // never builds up toward a request.
            if (screenOpen || normalUsingItem) {
                resetWatch();
                return;
            }
            // Reflection is tried only after the cheap checks above; if TaCZ cannot be resolved,
            // the tick exits without touching the watch.
            if (!init()) {
                return;
            }
            boolean holdingTaczGun = isHoldingTaczGun(player);
            if (!holdingTaczGun) {
                resetWatch();
                return;
            }
            // With no key held and no recent-intent window open, only the continuous stuck timer
            // is cleared, keeping the request throttle intact.
            if (!attackOrUseDown && recentIntentStartTick < 0L) {
                stuckStartTick = -1L;
                return;
            }

            // A null operator makes every later reading fall back to a sentinel of -1, or UNKNOWN
            // for the reload type.
            Object operator = fromLivingEntity.invoke(null, player);
            Object reloadState = operator == null ? null : getSynReloadState.invoke(operator);
            boolean reloading = isReloading(reloadState);
            String reloadType = reloadStateTypeName(reloadState);
            long reloadCountdown = reloadCountdown(reloadState);
            boolean bolting = operator != null && Boolean.TRUE.equals(getSynIsBolting.invoke(operator));
            long shootCooldown = operator == null ? -1L : asLong(getSynShootCoolDown.invoke(operator));
            long drawCooldown = operator == null ? -1L : asLong(getSynDrawCoolDown.invoke(operator));
            long meleeCooldown = operator == null ? -1L : asLong(getSynMeleeCoolDown.invoke(operator));
            float sprintTime = operator == null ? -1.0F : asFloat(getSynSprintTime.invoke(operator));
            // Gate shape as if the player were trying to shoot right now, independent of held keys
            boolean gateBlocked = TaczBlockedShootResyncPolicy.isBlockedGateShape(holdingTaczGun, screenOpen,
                    true, false, reloading, bolting, shootCooldown, drawCooldown, meleeCooldown,
                    sprintTime, 0L);
            // Unlike gateBlocked, this uses the real key and item-use inputs, so it is true only
            // while the player is actively pressing.
            boolean stuckShape = TaczBlockedShootResyncPolicy.isBlockedGateShape(holdingTaczGun, screenOpen,
                    attackOrUseDown, normalUsingItem, reloading, bolting, shootCooldown, drawCooldown,
                    meleeCooldown, sprintTime, 0L);

            stuckStartTick = TaczBlockedShootResyncPolicy.nextStuckStartTick(stuckShape, stuckStartTick, now);
            // Elapsed ticks are counted only when a start exists and world time has not moved
            // behind it, so the result is never negative.
            long stuckTicks = stuckStartTick >= 0L && now >= stuckStartTick ? now - stuckStartTick : 0L;
            // The recent-intent window is kept only while the gate is blocked; once shooting is
            // possible both markers are cleared.
            if (gateBlocked) {
                recentIntentStartTick = TaczBlockedShootResyncPolicy.nextRecentIntentStartTick(
                        gateBlocked, attackOrUseDown, recentIntentStartTick, now);
                recentIntentLastTick = TaczBlockedShootResyncPolicy.nextRecentIntentTick(
                        attackOrUseDown, recentIntentLastTick, now);
            } else {
                recentIntentStartTick = -1L;
                recentIntentLastTick = -1L;
            }
            long recentIntentTicks = recentIntentStartTick >= 0L && now >= recentIntentStartTick
                    ? now - recentIntentStartTick : 0L;
            // Grace is the larger of the stuck threshold and two request intervals; with the
            // fallbacks of 30 and 20 it is max(30, 40) = 40 ticks.
            long recentIntentGraceTicks = Math.max(safeStuckTicks(), safeRequestIntervalTicks() * 2L);
            boolean continuousRequest = TaczBlockedShootResyncPolicy.shouldRequestResync(
                    stuckShape, stuckStartTick, lastRequestTick, now, safeStuckTicks(), safeRequestIntervalTicks());
            boolean recentIntentRequest = TaczBlockedShootResyncPolicy.shouldRequestRecentIntentResync(
                    gateBlocked, recentIntentStartTick, recentIntentLastTick, lastRequestTick, now,
                    safeStuckTicks(), recentIntentGraceTicks, safeRequestIntervalTicks());
            // Either rule is enough to send; the continuous one covers a held key, and the
            // recent-intent one covers short repeated presses.
            if (!continuousRequest && !recentIntentRequest) {
                return;
            }
            // The longer of the two durations is reported, e.g. stuckTicks 0 and recentIntentTicks
            // 45 sends 45.
            long requestStuckTicks = Math.max(stuckTicks, recentIntentTicks);
            NetworkHandler.sendToServer(new C2STaczBlockedShootResyncRequest(
                    requestStuckTicks,
                    player.m_150109_().f_35977_,
                    heldItemId(player),
                    reloadType,
                    reloadCountdown,
                    bolting,
                    shootCooldown,
                    drawCooldown,
                    meleeCooldown,
                    sprintTime));
            // Recording the send tick feeds the interval check on later ticks; resetWatch leaves
            // this value alone.
            lastRequestTick = now;
            LOGGER.warn("[client] {} requested TaCZ blocked-shoot resync stuckTicks={} slot={} reload={}({}ms) bolting={} shootCd={} drawCd={} meleeCd={} sprintTime={}",
                    safeName(player), requestStuckTicks, player.m_150109_().f_35977_,
                    reloadType, reloadCountdown, bolting, shootCooldown, drawCooldown,
                    meleeCooldown, sprintTime);
        } catch (Throwable t) {
            // Any reflective or network failure turns the bridge off for the session, because
            // initTried stays true and init then keeps returning false.
            available = false;
            LOGGER.debug("[client] optional TaCZ blocked-shoot resync disabled after failure: {}", t.getClass().getName());
        }
    }

    /**
     * Applies the server's answer to a request: local synced reload and bolting state are read
     * again and cleared only where the policy says the server view supersedes them.
     */
    public static void handleServerResync(S2CTaczBlockedShootResync msg) {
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
            Object reloadState = operator == null ? null : getSynReloadState.invoke(operator);
            boolean clientReloading = isReloading(reloadState);
            boolean clientBolting = operator != null && Boolean.TRUE.equals(getSynIsBolting.invoke(operator));
            // The server sends its reload type as a string and it is judged by the same rule as
            // the local one, so UNKNOWN or NOT_RELOADING both mean not reloading.
            boolean serverReloading = reloadTypeIsReloading(msg.serverReloadStateType);
            boolean cleared = false;

            if (TaczBlockedShootResyncPolicy.shouldApplyReloadClear(
                    msg.holdingTaczGun, clientReloading, serverReloading, msg.serverBolting,
                    msg.serverShootCooldown, msg.serverDrawCooldown, msg.serverMeleeCooldown)) {
                // The synced reload value is replaced with a new instance made by ReloadState's
                // no-argument constructor.
                reloadStateKeySetValue.invoke(reloadStateKey, player, reloadStateConstructor.newInstance());
                cleared = true;
                LOGGER.warn("[client] {} cleared stale TaCZ synced reload after server authority serverReload={}({}ms) serverBolting={} serverShootCd={} serverDrawCd={} serverMeleeCd={} stuckTicks={} slot={}",
                        safeName(player), msg.serverReloadStateType, msg.serverReloadCountdown,
                        msg.serverBolting, msg.serverShootCooldown, msg.serverDrawCooldown,
                        msg.serverMeleeCooldown, msg.clientStuckTicks, msg.clientSelectedSlot);
            }
            if (TaczBlockedShootResyncPolicy.shouldApplyBoltingClear(
                    msg.serverBolting, clientBolting, msg.holdingTaczGun)) {
                // Writes false into the synced bolting key for the local player.
                isBoltingKeySetValue.invoke(isBoltingKey, player, false);
                cleared = true;
                LOGGER.warn("[client] {} cleared stale TaCZ synced bolting after blocked-shoot server authority serverReload={}({}ms) serverShootCd={} serverDrawCd={} serverMeleeCd={} stuckTicks={} slot={}",
                        safeName(player), msg.serverReloadStateType, msg.serverReloadCountdown,
                        msg.serverShootCooldown, msg.serverDrawCooldown, msg.serverMeleeCooldown,
                        msg.clientStuckTicks, msg.clientSelectedSlot);
            }
            // Each outcome is logged at warn level so that a reply with no effect can still be
            // diagnosed.
            if (!cleared) {
                LOGGER.warn("[client] {} received TaCZ blocked-shoot resync no-clear holding={} clientReloading={} serverReload={}({}ms) clientBolting={} serverBolting={} serverShootCd={} serverDrawCd={} serverMeleeCd={} serverSprintTime={} stuckTicks={} slot={}",
                        safeName(player), msg.holdingTaczGun, clientReloading, msg.serverReloadStateType,
                        msg.serverReloadCountdown, clientBolting, msg.serverBolting, msg.serverShootCooldown,
                        msg.serverDrawCooldown, msg.serverMeleeCooldown, msg.serverSprintTime,
                        msg.clientStuckTicks, msg.clientSelectedSlot);
            } else {
                // After a clear the watch restarts from zero, so the next request needs a fresh
                // stuck period.
                resetWatch();
            }
        } catch (Throwable t) {
            // Unlike a tick failure, a failed apply leaves the bridge enabled.
            LOGGER.debug("[client] optional TaCZ blocked-shoot resync apply failed: {}", t.getClass().getName());
        }
    }

    // TaCZ is optional, so its API is resolved reflectively once
    private static boolean init() {
        // Lookups run at most once per session; later calls return the cached result.
        if (initTried) {
            return available;
        }
        // Set before the lookups so that a failed attempt is not repeated every tick.
        initTried = true;
        try {
            Class<?> opClass = Class.forName("com.tacz.guns.api.entity.IGunOperator");
            iGunClass = Class.forName("com.tacz.guns.api.item.IGun");
            fromLivingEntity = opClass.getMethod("fromLivingEntity", LivingEntity.class);
            getSynIsBolting = opClass.getMethod("getSynIsBolting");
            getSynShootCoolDown = opClass.getMethod("getSynShootCoolDown");
            getSynDrawCoolDown = opClass.getMethod("getSynDrawCoolDown");
            getSynMeleeCoolDown = opClass.getMethod("getSynMeleeCoolDown");
            getSynSprintTime = opClass.getMethod("getSynSprintTime");
            getSynReloadState = opClass.getMethod("getSynReloadState");

            Class<?> reloadStateClass = Class.forName("com.tacz.guns.api.entity.ReloadState");
            reloadStateGetStateType = reloadStateClass.getMethod("getStateType");
            reloadStateGetCountDown = reloadStateClass.getMethod("getCountDown");
            reloadStateConstructor = reloadStateClass.getConstructor();
            Field reloadKeyField = Class.forName("com.tacz.guns.entity.sync.ModSyncedEntityData")
                    .getField("RELOAD_STATE_KEY");
            reloadStateKey = reloadKeyField.get(null);
            // setValue is looked up on the runtime class of the key object, taking an entity and
            // the new value.
            reloadStateKeySetValue = reloadStateKey.getClass().getMethod("setValue", Entity.class, Object.class);

            Field boltingKeyField = Class.forName("com.tacz.guns.entity.sync.ModSyncedEntityData")
                    .getField("IS_BOLTING_KEY");
            isBoltingKey = boltingKeyField.get(null);
            isBoltingKeySetValue = isBoltingKey.getClass().getMethod("setValue", Entity.class, Object.class);
            available = true;
        } catch (Throwable ignored) {
            available = false;
        }
        return available;
    }

    /**
     * The gun counts in either hand.
     */
    private static boolean isHoldingTaczGun(LocalPlayer player) {
        return isTaczGun(player.m_21205_()) || isTaczGun(player.m_21206_());
    }

    private static boolean isTaczGun(ItemStack stack) {
        // Returns false before init has set iGunClass, and for empty or null stacks.
        return stack != null && !stack.m_41619_() && iGunClass != null && iGunClass.isInstance(stack.m_41720_());
    }

    /**
     * Reports only the main-hand item's registry id as a string, giving an empty string when the
     * hand is empty, the item is unregistered, or the lookup fails.
     */
    private static String heldItemId(LocalPlayer player) {
        try {
            ItemStack stack = player.m_21205_();
            if (stack == null || stack.m_41619_()) {
                return "";
            }
            ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            return key == null ? "" : key.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static boolean isReloading(Object reloadState) {
        return reloadTypeIsReloading(reloadStateTypeName(reloadState));
    }

    /**
     * Null, NOT_RELOADING and this class's own UNKNOWN fallback all count as not reloading; any
     * other state name counts as reloading.
     */
    private static boolean reloadTypeIsReloading(String stateTypeName) {
        return stateTypeName != null && !"NOT_RELOADING".equals(stateTypeName) && !"UNKNOWN".equals(stateTypeName);
    }

    /**
     * The reload type is turned into its string form, with UNKNOWN for a missing state, a missing
     * method, a null result or an error.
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
     * Returns -1 when the countdown cannot be read, matching the sentinel used for the cooldowns.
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
     * Non-numeric or null values become -1, so a missing reading is never mistaken for zero.
     */
    private static long asLong(Object value) {
        return value instanceof Number number ? number.longValue() : -1L;
    }

    private static float asFloat(Object value) {
        return value instanceof Number number ? number.floatValue() : -1.0F;
    }

    /**
     * Only the watch markers are cleared; lastRequestTick survives, so the request interval still
     * applies after a reset.
     */
    private static void resetWatch() {
        stuckStartTick = -1L;
        recentIntentStartTick = -1L;
        recentIntentLastTick = -1L;
    }

    /**
     * Defaults to enabled when the config cannot be read.
     */
    private static boolean safeEnabled() {
        try {
            return TeamConfig.COMMON.taczBlockedShootResyncEnabled.get();
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Falls back to 30 ticks when the config value cannot be read.
     */
    private static long safeStuckTicks() {
        try {
            return TeamConfig.COMMON.taczBlockedShootResyncStuckTicks.get();
        } catch (Throwable ignored) {
            return 30L;
        }
    }

    /**
     * Falls back to 20 ticks when the config value cannot be read.
     */
    private static long safeRequestIntervalTicks() {
        try {
            return TeamConfig.COMMON.taczBlockedShootResyncRequestIntervalTicks.get();
        } catch (Throwable ignored) {
            return 20L;
        }
    }

    /**
     * Joins two player accessors with a slash for log lines, giving unknown-player if either call
     * fails.
     */
    private static String safeName(LocalPlayer player) {
        try {
            return player.m_6302_() + "/" + player.m_20148_();
        } catch (Throwable ignored) {
            return "unknown-player";
        }
    }
}
