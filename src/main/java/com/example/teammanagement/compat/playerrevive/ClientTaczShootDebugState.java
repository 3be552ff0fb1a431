/*
 * Logs shoot-related input and TACZ client gun state on the client while the local player holds an
 * item of the reflectively loaded IGun type. Each END-phase tick runs init once, samples a
 * bleeding flag to open a post-revive window, and logs snapshots at fixed offsets after bleeding
 * stops. Input is logged when any of four keys goes down, when the compact signature changes, or
 * every REPEAT_LOG_TICKS while held, and once more on release. All state is static and carried
 * across ticks, and reflection failures become "unavailable", "err:" or "unknown" text instead of
 * exceptions.
 */
package com.example.teammanagement.compat.playerrevive;

import com.example.teammanagement.compat.PlayerReviveCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod.EventBusSubscriber(modid = "teammanagement", value = Dist.CLIENT)
public final class ClientTaczShootDebugState {
    private static final Logger LOGGER = LogManager.getLogger("TMPlayerReviveDebug");
    /**
     * Minimum gap between repeated "down" logs while the signature is unchanged, so a steadily
     * held key logs at most once per 20 ticks.
     */
    private static final long REPEAT_LOG_TICKS = 20L;
    /**
     * Offsets in ticks after bleeding ends at which snapshots are logged; they must stay ascending
     * because logPostReviveSnapshotIfDue walks them with a single index.
     */
    private static final long[] POST_REVIVE_LOG_TICKS = {1L, 2L, 5L, 10L, 20L, 60L, 120L};

    /**
     * initTried limits init to one attempt, and available records whether that attempt succeeded,
     * so a failed lookup is not retried.
     */
    private static boolean initTried;
    private static boolean available;
    /**
     * Reflective handles filled by init; a handle left null is reported as "unavailable" by the
     * invoke and field helpers.
     */
    private static Class<?> iGunClass;
    private static Method clientFromLocalPlayer;
    private static Method clientGetDataHolder;
    private static Method isAim;
    private static Method isCrawl;
    private static Method isReadyToDraw;
    private static Field clientStateLock;
    private static Field lockedCondition;
    private static Field isBolting;
    private static Field isShootRecorded;
    private static Field clientShootTimestamp;
    private static Field clientDrawTimestamp;
    private static Field taczShootKeyField;
    private static Field taczInteractKeyField;
    /**
     * Cached result of the handsBusy lookup; triedHandsBusyField keeps a null result from being
     * searched again every tick.
     */
    private static Field handsBusyField;
    private static boolean triedHandsBusyField;
    /**
     * previousBleedingKnown stops the first sample from counting as a transition, so a player seen
     * bleeding-free for the first time opens no window.
     */
    private static boolean previousBleedingKnown;
    private static boolean previousBleeding;
    /**
     * -1 means no post-revive window is open; otherwise this holds the tick at which bleeding
     * ended, and nextPostReviveLogIndex points at the next offset to log.
     */
    private static long postReviveStartTick = -1L;
    private static int nextPostReviveLogIndex;

    private static boolean lastInputDown;
    private static String lastInputSignature = "";
    /**
     * Starts far in the past, so the repeat-gap test already passes on the first tick.
     */
    private static long lastLogTick = -9999L;

    private ClientTaczShootDebugState() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Acting only in the END phase keeps the work to one pass per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        // All four references are dereferenced below, so the tick is skipped if any of them is
        // missing.
        if (mc == null || mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_ == null) {
            return;
        }

        LocalPlayer player = mc.f_91074_;
        // If init failed, the handler stays silent for the rest of the session.
        if (!init()) {
            return;
        }
        // Without a gun in hand, input and bleeding tracking are reset. The next press then logs
        // as new, and a bleeding state seen before the gun was held cannot open a post-revive
        // window.
        if (!isHoldingTaczGun(player)) {
            lastInputDown = false;
            lastInputSignature = "";
            previousBleedingKnown = false;
            postReviveStartTick = -1L;
            nextPostReviveLogIndex = 0;
            return;
        }

        long now = mc.f_91073_.m_46467_();
        boolean bleedingNow = bleedingNow(player);
        // Bleeding is sampled before the due check, so on the tick bleeding ends,
        // postReviveStartTick becomes now and elapsed is 0. The first offset, 1, is logged on the
        // following tick.
        updatePostReviveWindow(bleedingNow, now);
        logPostReviveSnapshotIfDue(mc, player, now);

        boolean attackDown = safeKeyDown(mc.f_91066_.f_92096_);
        boolean useDown = safeKeyDown(mc.f_91066_.f_92095_);
        boolean taczShootDown = reflectedKeyDown(taczShootKeyField);
        boolean taczInteractDown = reflectedKeyDown(taczInteractKeyField);
        boolean inputDown = attackDown || useDown || taczShootDown || taczInteractDown;

        // A "released" line is logged only if the previous tick had input down. Clearing the state
        // afterwards makes the next press log at once.
        if (!inputDown) {
            if (lastInputDown) {
                LOGGER.warn("[client] {} shoot-input released: {}", safeName(player), clientSnapshot(mc, player, attackDown, useDown, taczShootDown, taczInteractDown));
            }
            lastInputDown = false;
            lastInputSignature = "";
            return;
        }

        String signature = clientSignature(player, attackDown, useDown, taczShootDown, taczInteractDown);
        // Example: a key is held with an unchanged signature and was logged at tick 100. Ticks 101
        // to 119 are skipped, and tick 120 logs again because 120 - 100 >= 20. A change in any
        // part of the signature logs immediately.
        if (!lastInputDown || !signature.equals(lastInputSignature) || now - lastLogTick >= REPEAT_LOG_TICKS) {
            LOGGER.warn("[client] {} shoot-input down: {}", safeName(player), clientSnapshot(mc, player, attackDown, useDown, taczShootDown, taczInteractDown));
            lastLogTick = now;
        }
        // The signature is stored even when nothing was logged, so the next comparison is against
        // the previous tick, not the last logged one.
        lastInputDown = true;
        lastInputSignature = signature;
    }

    private static void updatePostReviveWindow(boolean bleedingNow, long now) {
        // Only a true-to-false change after a known earlier sample opens the window.
        if (previousBleedingKnown && previousBleeding && !bleedingNow) {
            schedulePostReviveLogs(now);
        }
        previousBleedingKnown = true;
        previousBleeding = bleedingNow;
    }

    /**
     * Resetting the index means a second revive inside an open window restarts the sequence from
     * the first offset.
     */
    private static void schedulePostReviveLogs(long now) {
        postReviveStartTick = now;
        nextPostReviveLogIndex = 0;
    }

    private static void logPostReviveSnapshotIfDue(Minecraft mc, LocalPlayer player, long now) {
        if (postReviveStartTick < 0L || nextPostReviveLogIndex >= POST_REVIVE_LOG_TICKS.length) {
            return;
        }

        // The loop catches up on missed offsets. If elapsed jumps from 2 to 12 with the index at
        // offset 5, both the 5 and the 10 snapshots are logged in this tick.
        long elapsed = now - postReviveStartTick;
        while (nextPostReviveLogIndex < POST_REVIVE_LOG_TICKS.length
                && elapsed >= POST_REVIVE_LOG_TICKS[nextPostReviveLogIndex]) {
            LOGGER.warn("[client] {} post-revive client snapshot tick+{}: {}",
                    safeName(player),
                    POST_REVIVE_LOG_TICKS[nextPostReviveLogIndex],
                    clientSnapshot(
                            mc,
                            player,
                            safeKeyDown(mc.f_91066_.f_92096_),
                            safeKeyDown(mc.f_91066_.f_92095_),
                            reflectedKeyDown(taczShootKeyField),
                            reflectedKeyDown(taczInteractKeyField)));
            nextPostReviveLogIndex++;
        }

        // Once the last offset (120) has been logged, the window closes.
        if (nextPostReviveLogIndex >= POST_REVIVE_LOG_TICKS.length) {
            postReviveStartTick = -1L;
        }
    }

    /**
     * Resolves every TACZ class, method and field in one try block. Catching Throwable also covers
     * linkage errors, and any single failure leaves available false, even if some handles were
     * already assigned.
     */
    private static boolean init() {
        if (initTried) {
            return available;
        }
        initTried = true;

        try {
            iGunClass = Class.forName("com.tacz.guns.api.item.IGun");
            Class<?> operatorClass = Class.forName("com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator");
            Class<?> dataHolderClass = Class.forName("com.tacz.guns.client.gameplay.LocalPlayerDataHolder");

            clientFromLocalPlayer = operatorClass.getMethod("fromLocalPlayer", LocalPlayer.class);
            clientGetDataHolder = operatorClass.getMethod("getDataHolder");
            isAim = operatorClass.getMethod("isAim");
            isCrawl = operatorClass.getMethod("isCrawl");
            isReadyToDraw = operatorClass.getMethod("isReadyToDraw");

            clientStateLock = dataHolderClass.getField("clientStateLock");
            lockedCondition = dataHolderClass.getField("lockedCondition");
            isBolting = dataHolderClass.getField("isBolting");
            isShootRecorded = dataHolderClass.getField("isShootRecorded");
            clientShootTimestamp = dataHolderClass.getField("clientShootTimestamp");
            clientDrawTimestamp = dataHolderClass.getField("clientDrawTimestamp");
            // The key holders are static fields, read later with field.get(null) in
            // reflectedKeyDown.
            taczShootKeyField = Class.forName("com.tacz.guns.client.input.ShootKey").getField("SHOOT_KEY");
            taczInteractKeyField = Class.forName("com.tacz.guns.client.input.InteractKey").getField("INTERACT_KEY");
            available = true;
        } catch (Throwable ignored) {
            available = false;
        }
        return available;
    }

    private static boolean isHoldingTaczGun(LocalPlayer player) {
        try {
            // The empty-stack check runs before the IGun type test, and any exception counts as
            // not holding a gun.
            return !player.m_21205_().m_41619_() && iGunClass.isInstance(player.m_21205_().m_41720_());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Builds the one-line report. The operator and data holder are resolved once and reused for
     * every TACZ client value. Each part is guarded on its own, so one failure only changes its
     * own token, and common TACZ state comes from TaczShootDebugState.taczCommonSnapshot.
     */
    private static String clientSnapshot(Minecraft mc, LocalPlayer player, boolean attackDown, boolean useDown, boolean taczShootDown, boolean taczInteractDown) {
        Object operator = clientOperator(player);
        Object data = dataHolder(operator);
        return "held=" + heldItemId(player)
                + " slot=" + safe(() -> String.valueOf(player.m_150109_().f_35977_), "unknown")
                + " attackDown=" + attackDown
                + " useDown=" + useDown
                + " taczShootDown=" + taczShootDown
                + " taczInteractDown=" + taczInteractDown
                + " screen=" + (mc.f_91080_ == null ? "none" : mc.f_91080_.getClass().getName())
                + " bleeding=" + safeBleeding(player)
                + " persistentBleeding=" + safe(() -> String.valueOf(player.getPersistentData().m_128471_("playerrevive:bleeding")), "unknown")
                + " pose=" + safe(() -> String.valueOf(player.m_20089_()), "unknown")
                + " swimming=" + safe(() -> String.valueOf(player.m_6069_()), "unknown")
                + " sprinting=" + safe(() -> String.valueOf(player.m_20142_()), "unknown")
                + " usingItem=" + safe(() -> String.valueOf(player.m_6117_()), "unknown")
                + " handsBusy=" + safeHandsBusy(player)
                + " taczCommon={" + TaczShootDebugState.taczCommonSnapshot(player) + "}"
                + " taczClient={aim=" + invoke(operator, isAim)
                + " crawl=" + invoke(operator, isCrawl)
                + " readyToDraw=" + invoke(operator, isReadyToDraw)
                + " clientStateLock=" + field(data, clientStateLock)
                + " lockedCondition=" + field(data, lockedCondition)
                + " isBolting=" + field(data, isBolting)
                + " isShootRecorded=" + field(data, isShootRecorded)
                + " clientShootTimestamp=" + field(data, clientShootTimestamp)
                + " clientDrawTimestamp=" + field(data, clientDrawTimestamp)
                + "}";
    }

    // Compact state key used to detect when the logged input state changes
    private static String clientSignature(LocalPlayer player, boolean attackDown, boolean useDown, boolean taczShootDown, boolean taczInteractDown) {
        Object operator = clientOperator(player);
        Object data = dataHolder(operator);
        // Timestamps and the aim and crawl flags are left out of the key, so their changes alone
        // trigger no log. lockedCondition is reduced to whether its text starts with "null".
        return attackDown + "|" + useDown + "|" + taczShootDown + "|" + taczInteractDown + "|" + invoke(operator, isReadyToDraw) + "|" + field(data, clientStateLock)
                + "|" + (data != null && lockedCondition != null && field(data, lockedCondition).startsWith("null"))
                + "|" + field(data, isBolting)
                + "|" + field(data, isShootRecorded)
                + "|" + safeBleeding(player)
                + "|" + safeHandsBusy(player);
    }

    private static Object clientOperator(LocalPlayer player) {
        try {
            // Static method, so the receiver is null; a failure returns null, which later lookups
            // turn into "unavailable".
            return clientFromLocalPlayer.invoke(null, player);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Object dataHolder(Object operator) {
        try {
            return operator == null ? null : clientGetDataHolder.invoke(operator);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean safeKeyDown(KeyMapping key) {
        try {
            return key != null && key.m_90857_();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The field is null when init failed, and a value that is not a KeyMapping counts as not
     * pressed.
     */
    private static boolean reflectedKeyDown(Field field) {
        try {
            Object value = field == null ? null : field.get(null);
            return value instanceof KeyMapping key && key.m_90857_();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static String heldItemId(LocalPlayer player) {
        try {
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(player.m_21205_().m_41720_());
            return String.valueOf(id);
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    private static String safeBleeding(LocalPlayer player) {
        try {
            // Reports "mod-missing", not false, so an absent mod is not mistaken for a player who
            // isn't bleeding.
            return PlayerReviveCompat.isPresent() ? String.valueOf(PlayerReviveCompat.isPlayerBleeding(player)) : "mod-missing";
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    /**
     * True if either the capability check or the persistent tag says bleeding. An exception in the
     * first check does not prevent the tag fallback.
     */
    private static boolean bleedingNow(LocalPlayer player) {
        try {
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

    private static String safeHandsBusy(LocalPlayer player) {
        try {
            Field field = handsBusyField(player);
            // "unavailable" means no field was found, while a read failure yields "err:" plus the
            // exception's simple name.
            return field == null ? "unavailable" : String.valueOf(field.getBoolean(player));
        } catch (Throwable t) {
            return "err:" + t.getClass().getSimpleName();
        }
    }

    // Looks the field up once, trying the mapped, SRG and intermediary names
    private static Field handsBusyField(LocalPlayer player) {
        if (triedHandsBusyField) {
            return handsBusyField;
        }
        triedHandsBusyField = true;
        // Walks from the runtime class up through its superclasses, and the first declared match
        // wins. setAccessible lets a private field be read. If nothing matches, null is returned
        // and stays cached because triedHandsBusyField is already set.
        for (Class<?> c = player.getClass(); c != null; c = c.getSuperclass()) {
            for (String name : new String[] {"handsBusy", "f_108611_", "field_3942"}) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    handsBusyField = f;
                    return handsBusyField;
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    private static String invoke(Object target, Method method) {
        try {
            // A null target or handle yields "unavailable". An exception yields "err:" plus its
            // class name, for example "err:InvocationTargetException" when the target method
            // throws.
            return target == null || method == null ? "unavailable" : String.valueOf(method.invoke(target));
        } catch (Throwable t) {
            return "err:" + t.getClass().getSimpleName();
        }
    }

    private static String field(Object target, Field field) {
        try {
            return target == null || field == null ? "unavailable" : String.valueOf(field.get(target));
        } catch (Throwable t) {
            return "err:" + t.getClass().getSimpleName();
        }
    }

    private static String safeName(LocalPlayer player) {
        try {
            return player.m_6302_() + "/" + player.m_20148_();
        } catch (Throwable ignored) {
            return "unknown-player";
        }
    }

    /**
     * Wraps a text-producing lambda so any Throwable becomes the given fallback string.
     */
    private static String safe(TextSupplier supplier, String fallback) {
        try {
            return supplier.get();
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private interface TextSupplier {
        String get();
    }
}
