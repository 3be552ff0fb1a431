/*
 * On each client tick, while a TaCZ gun is in either hand and fire input is pressed, the bridge
 * cancels sprint locally, zeroes TaCZ's synced sprint time, raises TaCZ's static stop-sprint flag
 * and sends a throttled shoot-intent packet to the server. All TaCZ access goes through reflection
 * handles resolved once by init, and a failure in the main tick path switches the bridge off for
 * the rest of the session. On ticks with no cancellation it lowers only a flag it raised itself,
 * then may reset stale TaCZ client lock and draw state. It also sends throttled diagnostic packets
 * describing a shot that looks blocked. Policy classes decide conditions and timing, while all
 * state is static and carried across ticks.
 */
package com.example.teammanagement.compat.tacz;

import com.example.teammanagement.compat.PlayerReviveCompat;
import com.example.teammanagement.network.NetworkHandler;
import com.example.teammanagement.network.msg.C2STaczShootDiagnosticRequest;
import com.example.teammanagement.network.msg.C2STaczShootIntent;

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

/** Small optional client bridge for "firing cancels sprint" when TaCZ is present. */
@Mod.EventBusSubscriber(modid = "teammanagement", value = Dist.CLIENT)
public final class ClientTaczShootSprintBridge {
    /**
     * Shares its logger name with the revive debugging output, so these lines appear in the same
     * channel.
     */
    private static final Logger LOGGER = LogManager.getLogger("TMPlayerReviveDebug");

    /**
     * Set before the first lookup attempt, so init runs its reflection at most once per class
     * load.
     */
    private static boolean initTried;
    /**
     * Cleared by a failed init or by disableAfterFailure, and since initTried stays true it is
     * never set again.
     */
    private static boolean available;
    /**
     * True only while this bridge holds the stop-sprint flag raised, so clearCancellation never
     * resets a flag it did not set.
     */
    private static boolean cancellationActive;
    /**
     * Sentinel far in the past, so the first throttle comparison treats the last send as long ago.
     */
    private static long lastSentTick = -9999L;
    /**
     * Updated only when a diagnostic packet is actually built, not on every throttle check.
     */
    private static long lastDiagnosticSentTick = -9999L;

    /**
     * Handles for TaCZ input keys, the stop-sprint flag and the synced sprint-time key; any key
     * object or handle here may stay null without disabling the bridge.
     */
    private static Class<?> iGunClass;
    private static Object shootKey;
    private static Method shootKeyIsDown;
    private static Object interactKey;
    private static Method interactKeyIsDown;
    private static Field stopSprint;
    private static Object sprintTimeKey;
    private static Method sprintTimeKeySetValue;
    private static boolean loggedMissingStopSprint;

    /**
     * Methods on the TaCZ operator and reload-state types, plus public fields of the local data
     * holder; init fails outright if any of these is missing, so they are non-null whenever
     * available is true.
     */
    private static Method clientFromLocalPlayer;
    private static Method clientFromLivingEntity;
    private static Method clientResetDraw;
    private static Method clientIsReadyToDraw;
    private static Method clientGetClientShootCoolDown;
    private static Method clientGetDataHolder;
    private static Method clientGetSynIsBolting;
    private static Method clientGetSynShootCoolDown;
    private static Method clientGetSynDrawCoolDown;
    private static Method clientGetSynMeleeCoolDown;
    private static Method clientGetSynSprintTime;
    private static Method clientGetSynReloadState;
    private static Method reloadStateGetStateType;
    private static Method reloadStateGetCountDown;
    private static Field clientStateLock;
    private static Field lockedCondition;
    private static Field lockTimestamp;
    private static Field isBolting;
    private static Field isShootRecorded;
    private static Field clientShootTimestamp;
    private static Field clientDrawTimestamp;

    /**
     * Tick of the most recent fire input; the recovery step compares it against the 20-tick
     * window.
     */
    private static long lastShootInputTick = -9999L;

    /**
     * Stamped before any recovery check runs, so early exits and failures also wait for the next
     * allowed tick.
     */
    private static long lastRecoveryAttemptTick = -9999L;

    private ClientTaczShootSprintBridge() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Handles only the END phase, so the logic runs once per client tick rather than twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        // Reflection lookups are deferred until the client, player, level and options are all
        // present.
        if (mc == null || mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_ == null) {
            return;
        }
        // Returns the cached result after the first call, so a failed or disabled bridge costs one
        // check per tick.
        if (!init()) {
            return;
        }

        // When mc.f_91080_ is non-null, the bridge only drops any cancellation it raised and skips
        // input handling for that tick.
        if (mc.f_91080_ != null) {
            try {
                clearCancellation();
            } catch (Throwable t) {
                disableAfterFailure(t);
            }
            return;
        }

        try {
            LocalPlayer player = mc.f_91074_;
            boolean holdingTaczGun = isHoldingTaczGun(player);
            // Fire intent is the vanilla attack key or TaCZ's shoot key; a key object TaCZ does
            // not expose simply reads as not pressed.
            boolean shootIntentDown = isVanillaAttackDown(mc) || isReflectedKeyDown(shootKey, shootKeyIsDown);
            boolean aimOrUseDown = isVanillaUseDown(mc) || isReflectedKeyDown(interactKey, interactKeyIsDown);
            // This tick counter drives every throttle in the class, so all stored ticks must come
            // from the same source.
            long now = mc.f_91073_.m_46467_();
            if (shootIntentDown) {
                lastShootInputTick = now;
            }
            boolean shouldCancel = TaczShootSprintBridgePolicy.shouldClientCancelSprint(
                    shootIntentDown,
                    aimOrUseDown,
                    holdingTaczGun,
                    false
            );

            // Runs before the cancel decision on every tick and passes false for screenOpen,
            // because ticks with mc.f_91080_ non-null have already returned.
            maybeCaptureBlockedShootDiagnostic(player, holdingTaczGun, shootIntentDown, aimOrUseDown, false, now);

            // The cancel branch returns early, so recovery never runs on a tick that cancels
            // sprint.
            if (shouldCancel) {
                // Read before m_6858_(false) so the log shows the state as it was before
                // cancelling.
                String sprintingBeforeCancel = safeSprinting(player);
                boolean clientSprintSyncedCleared = clearClientSyncedSprintTime(player);
                player.m_6858_(false);
                setStopSprint(true);
                // Marks the flag as ours so the next non-cancel tick lowers it through
                // clearCancellation.
                cancellationActive = true;
                // lastSentTick advances only inside sendShootIntent after a successful send, so a
                // failed send is retried on the next tick the policy allows.
                if (TaczShootSprintBridgePolicy.shouldSendShootIntentPacket(lastSentTick, now)) {
                    sendShootIntent(now, player, shootIntentDown, aimOrUseDown, sprintingBeforeCancel, clientSprintSyncedCleared);
                }
                return;
            }

            // Runs on every tick that does not cancel; it does nothing unless this bridge raised
            // the flag.
            clearCancellation();

            // Shoot input within the last 20 ticks counts as recently active for recovery.
            maybeRecoverStuckTaczClientState(
                    player,
                    holdingTaczGun,
                    now - lastShootInputTick <= 20L,
                    now
            );
        } catch (Throwable t) {
            // Any exception from the main tick path, including from a reflected key's isDown,
            // turns the bridge off for the session.
            disableAfterFailure(t);
        }
    }

    /**
     * Required lookups use Class.forName, getMethod and getField, and any that fail throw and
     * leave the bridge unavailable. Key objects and the stop-sprint field use the lenient helpers,
     * which return null instead. The handles stay partly filled after a failure but are unused,
     * because available stays false.
     */
    private static boolean init() {
        if (initTried) {
            return available;
        }
        initTried = true;
        try {
            iGunClass = Class.forName("com.tacz.guns.api.item.IGun");
            shootKey = readStaticField("com.tacz.guns.client.input.ShootKey", "SHOOT_KEY");
            shootKeyIsDown = findIsDown(shootKey);
            interactKey = readStaticField("com.tacz.guns.client.input.InteractKey", "INTERACT_KEY");
            interactKeyIsDown = findIsDown(interactKey);
            // Tries both class locations in order and keeps the first one that declares the field.
            stopSprint = firstStaticFieldHandle(
                    "stopSprint",
                    "com.tacz.guns.client.gameplay.LocalPlayerSprint",
                    "com.tacz.guns.client.input.LocalPlayerSprint"
            );

            sprintTimeKey = readStaticField("com.tacz.guns.entity.sync.ModSyncedEntityData", "SPRINT_TIME_KEY");
            // setValue is looked up on the key's runtime class; if the key exists but lacks that
            // method, getMethod throws and the whole init fails.
            sprintTimeKeySetValue = sprintTimeKey == null ? null : sprintTimeKey.getClass().getMethod("setValue", Entity.class, Object.class);

            Class<?> operatorClass = Class.forName("com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator");
            Class<?> livingOperatorClass = Class.forName("com.tacz.guns.api.entity.IGunOperator");
            Class<?> dataHolderClass = Class.forName("com.tacz.guns.client.gameplay.LocalPlayerDataHolder");
            clientFromLocalPlayer = operatorClass.getMethod("fromLocalPlayer", LocalPlayer.class);
            clientFromLivingEntity = livingOperatorClass.getMethod("fromLivingEntity", LivingEntity.class);
            clientResetDraw = operatorClass.getMethod("resetDraw");
            clientIsReadyToDraw = operatorClass.getMethod("isReadyToDraw");
            clientGetClientShootCoolDown = operatorClass.getMethod("getClientShootCoolDown");
            clientGetDataHolder = operatorClass.getMethod("getDataHolder");
            clientGetSynIsBolting = livingOperatorClass.getMethod("getSynIsBolting");
            clientGetSynShootCoolDown = livingOperatorClass.getMethod("getSynShootCoolDown");
            clientGetSynDrawCoolDown = livingOperatorClass.getMethod("getSynDrawCoolDown");
            clientGetSynMeleeCoolDown = livingOperatorClass.getMethod("getSynMeleeCoolDown");
            clientGetSynSprintTime = livingOperatorClass.getMethod("getSynSprintTime");
            clientGetSynReloadState = livingOperatorClass.getMethod("getSynReloadState");
            Class<?> reloadStateClass = Class.forName("com.tacz.guns.api.entity.ReloadState");
            reloadStateGetStateType = reloadStateClass.getMethod("getStateType");
            reloadStateGetCountDown = reloadStateClass.getMethod("getCountDown");
            // getField finds public fields only; a missing one throws NoSuchFieldException and
            // makes the bridge unavailable.
            clientStateLock = dataHolderClass.getField("clientStateLock");
            lockedCondition = dataHolderClass.getField("lockedCondition");
            lockTimestamp = dataHolderClass.getField("lockTimestamp");
            isBolting = dataHolderClass.getField("isBolting");
            isShootRecorded = dataHolderClass.getField("isShootRecorded");
            clientShootTimestamp = dataHolderClass.getField("clientShootTimestamp");
            clientDrawTimestamp = dataHolderClass.getField("clientDrawTimestamp");
            // The absence is logged once; the bridge still runs, and setStopSprint becomes a
            // no-op.
            if (stopSprint == null && !loggedMissingStopSprint) {
                loggedMissingStopSprint = true;
                LOGGER.debug("[client] optional TaCZ shoot-sprint bridge could not find LocalPlayerSprint.stopSprint");
            }
            available = true;
        } catch (Throwable ignored) {
            available = false;
        }
        return available;
    }

    private static boolean isHoldingTaczGun(LocalPlayer player) {
        // Checks both hands, so a gun in the off hand alone counts as holding one.
        return isTaczGun(player.m_21205_()) || isTaczGun(player.m_21206_());
    }

    private static boolean isTaczGun(ItemStack stack) {
        // A stack counts only when its item implements TaCZ's IGun; a null stack, or a failed IGun
        // lookup, counts as no gun.
        return stack != null && !stack.m_41619_() && iGunClass != null && iGunClass.isInstance(stack.m_41720_());
    }

    private static boolean isVanillaAttackDown(Minecraft mc) {
        return mc.f_91066_.f_92096_ != null && mc.f_91066_.f_92096_.m_90857_();
    }

    private static boolean isVanillaUseDown(Minecraft mc) {
        return mc.f_91066_.f_92095_ != null && mc.f_91066_.f_92095_.m_90857_();
    }

    private static boolean isReflectedKeyDown(Object key, Method isDown) throws ReflectiveOperationException {
        // Only an actual Boolean.TRUE counts, so a null result reads as not pressed; an invoke
        // exception propagates to the caller.
        return key != null && isDown != null && Boolean.TRUE.equals(isDown.invoke(key));
    }

    private static void setStopSprint(boolean value) throws IllegalAccessException {
        if (stopSprint != null) {
            // The field is static, so the target is null; with no handle this quietly does
            // nothing.
            stopSprint.set(null, value);
        }
    }

    private static void maybeCaptureBlockedShootDiagnostic(
            LocalPlayer player,
            boolean holdingTaczGun,
            boolean shootIntentDown,
            boolean aimOrUseDown,
            boolean screenOpen,
            long gameTick
    ) {
        // The send throttle is checked first, so throttled ticks skip every reflective call below.
        if (!TaczShootDiagnosticPolicy.shouldSendDiagnostic(lastDiagnosticSentTick, gameTick)) {
            return;
        }
        try {
            // Errors below are logged at debug level and never disable the bridge.
            if (player == null || !holdingTaczGun) {
                return;
            }
            Object clientOperator = clientFromLocalPlayer == null ? null : clientFromLocalPlayer.invoke(null, player);
            Object livingOperator = clientFromLivingEntity == null ? null : clientFromLivingEntity.invoke(null, player);
            if (clientOperator == null || livingOperator == null || clientGetDataHolder == null) {
                return;
            }
            Object dataHolder = clientGetDataHolder.invoke(clientOperator);
            if (dataHolder == null) {
                return;
            }

            boolean locked = clientStateLock != null && clientStateLock.getBoolean(dataHolder);
            // A missing isShootRecorded handle counts as true here, while the recovery step treats
            // the same gap as false.
            boolean shootRecorded = isShootRecorded == null || isShootRecorded.getBoolean(dataHolder);
            boolean bolting = isBolting != null && isBolting.getBoolean(dataHolder);
            // These operator methods are invoked without null checks; init guarantees them
            // whenever available is true.
            long synShootCooldown = asLong(clientGetSynShootCoolDown.invoke(livingOperator));
            long synDrawCooldown = asLong(clientGetSynDrawCoolDown.invoke(livingOperator));
            long synMeleeCooldown = asLong(clientGetSynMeleeCoolDown.invoke(livingOperator));
            Object reloadState = clientGetSynReloadState.invoke(livingOperator);
            boolean reloading = isReloading(reloadState);
            String clientReloadStateType = reloadStateTypeName(reloadState);
            long clientReloadCountdown = reloadCountdown(reloadState);
            float sprintTime = asFloat(clientGetSynSprintTime.invoke(livingOperator));
            long clientShootCooldown = asLong(clientGetClientShootCoolDown.invoke(clientOperator));
            // Only snapshots the policy flags as a blocked attempt are sent, so ordinary firing
            // produces no traffic.
            if (!TaczShootDiagnosticPolicy.shouldCaptureBlockedAttempt(
                    holdingTaczGun,
                    shootIntentDown,
                    aimOrUseDown,
                    screenOpen,
                    locked,
                    shootRecorded,
                    bolting,
                    synShootCooldown,
                    synDrawCooldown,
                    synMeleeCooldown,
                    reloading,
                    sprintTime,
                    clientShootCooldown
            )) {
                return;
            }

            long nowMs = System.currentTimeMillis();
            // Ages are -1 for an unset timestamp; for example, now 5000 and a timestamp of 4200
            // give 800.
            long lockAgeMs = ageMs(nowMs, readLong(lockTimestamp, dataHolder));
            long shootAgeMs = ageMs(nowMs, readLong(clientShootTimestamp, dataHolder));
            long drawAgeMs = ageMs(nowMs, readLong(clientDrawTimestamp, dataHolder));
            int selectedSlot = player.m_150109_().f_35977_;
            String heldItemId = heldItemId(player.m_21205_());

            // Stamped before sending, so a send that throws still uses up this diagnostic window.
            lastDiagnosticSentTick = gameTick;
            NetworkHandler.sendToServer(new C2STaczShootDiagnosticRequest(
                    gameTick,
                    selectedSlot,
                    shootIntentDown,
                    aimOrUseDown,
                    locked,
                    shootRecorded,
                    bolting,
                    synShootCooldown,
                    synDrawCooldown,
                    synMeleeCooldown,
                    reloading,
                    clientReloadStateType,
                    clientReloadCountdown,
                    sprintTime,
                    clientShootCooldown,
                    lockAgeMs,
                    shootAgeMs,
                    drawAgeMs,
                    heldItemId
            ));
            LOGGER.warn(
                    "[client] {} TaCZ blocked-shoot diagnostic sent tick={} slot={} held={} inputShoot={} inputUse={} lock={} shootRecorded={} bolting={} shootCd={} drawCd={} meleeCd={} reload={}({}ms) sprintTime={} clientShootCd={} lockAgeMs={} shootAgeMs={} drawAgeMs={}",
                    safeName(player),
                    gameTick,
                    selectedSlot,
                    heldItemId,
                    shootIntentDown,
                    aimOrUseDown,
                    locked,
                    shootRecorded,
                    bolting,
                    synShootCooldown,
                    synDrawCooldown,
                    synMeleeCooldown,
                    clientReloadStateType,
                    clientReloadCountdown,
                    sprintTime,
                    clientShootCooldown,
                    lockAgeMs,
                    shootAgeMs,
                    drawAgeMs
            );
        } catch (Throwable t) {
            LOGGER.debug("[client] optional TaCZ blocked-shoot diagnostic failed: {}", t.getClass().getName());
        }
    }

    private static void clearCancellation() throws IllegalAccessException {
        // Lowers the flag only if this bridge raised it, then clears the marker so repeat calls do
        // nothing.
        if (cancellationActive) {
            setStopSprint(false);
            cancellationActive = false;
        }
    }

    private static boolean clearClientSyncedSprintTime(LocalPlayer player) {
        try {
            if (sprintTimeKey == null || sprintTimeKeySetValue == null) {
                return false;
            }
            // Writes 0.0F as the value; the boolean result reports only whether the write was made
            // and feeds the log line.
            sprintTimeKeySetValue.invoke(sprintTimeKey, player, 0.0F);
            return true;
        } catch (Throwable ignored) {
            // Failures are swallowed, so the rest of the sprint cancel still proceeds.
            return false;
        }
    }

    private static void sendShootIntent(
            long now,
            LocalPlayer player,
            boolean shootIntentDown,
            boolean aimOrUseDown,
            String sprintingBeforeCancel,
            boolean clientSprintSyncedCleared
    ) {
        try {
            // The packet carries no fields; the input details reach only the client log.
            NetworkHandler.sendToServer(new C2STaczShootIntent());
            // Set after a successful send only; if the send throws, lastSentTick keeps its old
            // value.
            lastSentTick = now;
            LOGGER.warn(
                    "[client] {} sent optional TaCZ shoot-intent sprint cancel shootIntentDown={} aimOrUseDown={} sprintingBeforeCancel={} clientSprintSyncedCleared={}",
                    safeName(player),
                    shootIntentDown,
                    aimOrUseDown,
                    sprintingBeforeCancel,
                    clientSprintSyncedCleared
            );
        } catch (Throwable t) {
            // A failed send is logged at debug level and never disables the bridge.
            LOGGER.debug("[client] optional TaCZ shoot-intent packet send failed: {}", t.getClass().getName());
        }
    }

    private static void maybeRecoverStuckTaczClientState(
            LocalPlayer player,
            boolean holdingTaczGun,
            boolean shootInputRecentlyActive,
            long gameTick
    ) {
        // The throttle uses its own stamp, so recovery attempts are rate-limited apart from
        // shoot-intent and diagnostic sends.
        if (!TaczStuckRecoveryPolicy.shouldAttemptRecoveryTick(lastRecoveryAttemptTick, gameTick)) {
            return;
        }
        // Stamped before the checks, so an early return or an exception still consumes this
        // attempt.
        lastRecoveryAttemptTick = gameTick;

        try {
            if (player == null || !holdingTaczGun) {
                return;
            }
            boolean bleeding = isBleeding(player);
            Object operator = clientFromLocalPlayer == null ? null : clientFromLocalPlayer.invoke(null, player);
            if (operator == null || clientGetDataHolder == null) {
                return;
            }
            Object dataHolder = clientGetDataHolder.invoke(operator);
            if (dataHolder == null) {
                return;
            }

            // Read before any reset, so the later resetDraw decision reflects the state as found.
            boolean readyToDraw = Boolean.TRUE.equals(clientIsReadyToDraw.invoke(operator));
            boolean locked = clientStateLock != null && clientStateLock.getBoolean(dataHolder);
            boolean hasLockCondition = lockedCondition != null && lockedCondition.get(dataHolder) != null;
            boolean bolting = isBolting != null && isBolting.getBoolean(dataHolder);
            boolean shootRecorded = isShootRecorded != null && isShootRecorded.getBoolean(dataHolder);
            long nowMs = System.currentTimeMillis();
            // Picks the latest non-negative timestamp; for example, (-1, 300, 250) gives 300, and
            // all-negative inputs give -1.
            long staleTimestamp = newestTimestamp(
                    readLong(lockTimestamp, dataHolder),
                    readLong(clientShootTimestamp, dataHolder),
                    readLong(clientDrawTimestamp, dataHolder)
            );

            // Any of the lock flag, a non-null lock condition or bolting counts as lock state.
            boolean hasLockState = locked || hasLockCondition || bolting;
            if (!TaczStuckRecoveryPolicy.shouldRecoverClientLock(holdingTaczGun, false, bleeding, shootInputRecentlyActive,
                    player.m_6117_(), readyToDraw, false,
                    hasLockState,
                    shootRecorded,
                    nowMs,
                    staleTimestamp)) {
                return;
            }

            // Each field is reset only if its handle resolved; -1 matches the unset value that
            // readLong, ageMs and newestTimestamp treat as absent.
            if (clientStateLock != null) {
                clientStateLock.setBoolean(dataHolder, false);
            }
            if (lockedCondition != null) {
                lockedCondition.set(dataHolder, null);
            }
            if (lockTimestamp != null) {
                lockTimestamp.setLong(dataHolder, -1L);
            }
            if (isBolting != null) {
                isBolting.setBoolean(dataHolder, false);
            }
            if (clientShootTimestamp != null) {
                clientShootTimestamp.setLong(dataHolder, -1L);
            }
            if (clientDrawTimestamp != null) {
                clientDrawTimestamp.setLong(dataHolder, -1L);
            }


            // resetDraw is called only when the operator was not ready to draw before the reset.
            if (!readyToDraw && clientResetDraw != null) {
                clientResetDraw.invoke(operator);
            }

            LOGGER.warn(
                    "[client] {} cleared optional TaCZ stale shoot/draw lock readyToDraw={} locked={} lockCondition={} bolting={} shootRecorded={} staleTimestamp={}",
                    safeName(player),
                    readyToDraw,
                    locked,
                    hasLockCondition,
                    bolting,
                    shootRecorded,
                    staleTimestamp
            );
        } catch (Throwable t) {
            LOGGER.debug("[client] optional TaCZ stale shoot/draw recovery failed: {}", t.getClass().getName());
        }
    }

    private static boolean isBleeding(LocalPlayer player) {
        try {
            // The PlayerRevive compat check comes first; if it throws or reports false, the
            // persistent-data flag under playerrevive:bleeding decides.
            if (PlayerReviveCompat.isPresent() && PlayerReviveCompat.isPlayerBleeding(player)) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            return player.getPersistentData().m_128471_("playerrevive:bleeding");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns -1 for a null handle, a null target, a non-numeric value or any failure; an Integer
     * 5 becomes 5L.
     */
    private static long readLong(Field field, Object target) {
        try {
            if (field == null || target == null) {
                return -1L;
            }
            Object value = field.get(target);
            if (!(value instanceof Number number)) {
                return -1L;
            }
            return number.longValue();
        } catch (Throwable ignored) {
            return -1L;
        }
    }

    private static long asLong(Object value) {
        // -1 marks a null or non-numeric result, so it reads the same as an unset timestamp in the
        // logs.
        return value instanceof Number number ? number.longValue() : -1L;
    }

    private static float asFloat(Object value) {
        return value instanceof Number number ? number.floatValue() : -1.0F;
    }

    /**
     * isReloading is looked up on the state type's runtime class on every call; any failure reads
     * as not reloading.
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

    private static String reloadStateTypeName(Object reloadState) {
        try {
            if (reloadState == null || reloadStateGetStateType == null) {
                return "UNKNOWN";
            }
            Object stateType = reloadStateGetStateType.invoke(reloadState);
            // The state type's toString supplies the name; null or failure gives UNKNOWN.
            return stateType == null ? "UNKNOWN" : String.valueOf(stateType);
        } catch (Throwable ignored) {
            return "UNKNOWN";
        }
    }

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

    private static long ageMs(long nowMs, long timestampMs) {
        // A negative timestamp means unset and yields -1.
        if (timestampMs < 0L) {
            return -1L;
        }
        // A timestamp ahead of the clock gives 0, not a negative age; for example, now 5000 and a
        // timestamp of 5100 give 0.
        return nowMs < timestampMs ? 0L : nowMs - timestampMs;
    }

    private static String heldItemId(ItemStack stack) {
        try {
            if (stack == null || stack.m_41619_()) {
                // "empty" for no item is kept apart from "unknown" for a failed registry lookup.
                return "empty";
            }
            ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            return key == null ? "unknown" : key.toString();
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    /**
     * Negative inputs are skipped, so one valid timestamp is never hidden by -1 sentinels.
     */
    private static long newestTimestamp(long first, long second, long third) {
        long newest = -1L;
        if (first >= 0L) {
            newest = Math.max(newest, first);
        }
        if (second >= 0L) {
            newest = Math.max(newest, second);
        }
        if (third >= 0L) {
            newest = Math.max(newest, third);
        }
        return newest;
    }

    /**
     * Returns the static field's value, or null if the class, field or read is unavailable.
     */
    private static Object readStaticField(String className, String fieldName) {
        Field field = readStaticFieldHandle(className, fieldName);
        if (field == null) {
            return null;
        }
        try {
            return field.get(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Field readStaticFieldHandle(String className, String fieldName) {
        try {
            // getDeclaredField with setAccessible lets non-public static fields be read; any
            // failure gives null.
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            return field;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Field firstStaticFieldHandle(String fieldName, String... classNames) {
        // Class names are tried in the order given, and the first that declares the field wins.
        for (String className : classNames) {
            Field field = readStaticFieldHandle(className, fieldName);
            if (field != null) {
                return field;
            }
        }
        return null;
    }

    private static Method findIsDown(Object key) {
        if (key == null) {
            return null;
        }
        try {
            // Requires a public no-argument isDown on the key's runtime class; setAccessible
            // allows calls when that class itself is not public.
            Method method = key.getClass().getMethod("isDown");
            method.setAccessible(true);
            return method;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void disableAfterFailure(Throwable t) {
        // Leaves initTried true, so init keeps returning false and the bridge stays off until the
        // class reloads.
        available = false;
        LOGGER.debug("[client] optional TaCZ shoot-sprint bridge disabled after failure: {}", t.getClass().getName());
    }

    private static String safeName(LocalPlayer player) {
        try {
            // Joins m_6302_ and m_20148_ with a slash for log lines, falling back to
            // unknown-player on failure.
            return player.m_6302_() + "/" + player.m_20148_();
        } catch (Throwable ignored) {
            return "unknown-player";
        }
    }

    private static String safeSprinting(LocalPlayer player) {
        try {
            // Returns the value as text so a failed read can be logged as unknown instead of
            // throwing.
            return String.valueOf(player.m_20142_());
        } catch (Throwable ignored) {
            return "unknown";
        }
    }
}
