/*
 * Client-side tick watcher for the local player while PlayerRevive is present. It tracks the
 * bleeding state from PlayerRevive across ticks and logs any change with a snapshot of pose,
 * health, hands and optional TaCZ state. A bleeding-to-not-bleeding change triggers a pose/hands
 * cleanup and a TaCZ draw unlock, then a 20-tick follow-up window that retries the unlock each
 * tick and repeats cleanup on selected ticks. All snapshot reads catch their own errors, so
 * logging never throws.
 */
package com.example.teammanagement.compat.playerrevive;

import com.example.teammanagement.compat.PlayerReviveCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod.EventBusSubscriber(modid = "teammanagement", value = Dist.CLIENT)
public final class ClientPlayerReviveDebugState {
    private static final Logger LOGGER = LogManager.getLogger("TMPlayerReviveDebug");
    /**
     * When the local player's UUID changes, tracking resets so an old player's state is not read
     * as a transition.
     */
    private static UUID lastPlayerId;
    /**
     * Null means no observation yet for the current player, so the first tick can never count as a
     * transition.
     */
    private static Boolean lastBleeding;
    /**
     * -1 means no follow-up is running; otherwise it counts ticks since the revive, up to 20.
     */
    private static int followupTicks = -1;
    /**
     * Found once by a search over class names; a null result is cached as well.
     */
    private static Field handsBusyField;
    /**
     * Set before the search, so a failed search is not repeated.
     */
    private static boolean triedHandsBusyField;

    private ClientPlayerReviveDebugState() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Skips ticks where mc or mc.f_91074_ is null.
        if (mc == null || mc.f_91074_ == null) {
            return;
        }
        LocalPlayer player = mc.f_91074_;
        if (!PlayerReviveCompat.isPresent()) {
            return;
        }
        UUID currentId = player.m_20148_();
        if (!currentId.equals(lastPlayerId)) {
            lastPlayerId = currentId;
            lastBleeding = null;
            followupTicks = -1;
        }
        boolean bleeding = PlayerReviveCompat.isPlayerBleeding(player);
        boolean persistentBleeding = hasPersistentBleeding(player);
        // On the first observation only the stale-tag case is reported: the persistent tag says
        // bleeding while PlayerRevive reports not bleeding.
        if (lastBleeding == null) {
            if (persistentBleeding && !bleeding) {
                LOGGER.warn("[client] {} has stale persistent playerrevive:bleeding=true while capability is false: {}",
                        safeName(player), snapshot(player));
            }
        } else if (lastBleeding != bleeding) {
            LOGGER.warn("[client] {} PlayerRevive bleeding transition {} -> {}: {}",
                    safeName(player), lastBleeding, bleeding, snapshot(player));
            // Only true to false starts recovery. The unlock here is tried with tick 0, and
            // followupTicks = 0 starts the window.
            if (lastBleeding && !bleeding) {
                cleanupPostRevive(player, "transition");
                ClientPostReviveTaczDrawUnlock.tryUnlock(
                        player, 0, bleeding, persistentBleeding, LOGGER, "transition");
                followupTicks = 0;
            }
        }
        lastBleeding = bleeding;

        // On the transition tick the counter goes straight from 0 to 1, so the unlock is tried
        // with both 0 and 1. It then runs through 20 and ends; a new revive inside the window
        // restarts it at 0.
        if (followupTicks >= 0) {
            followupTicks++;
            ClientPostReviveTaczDrawUnlock.tryUnlock(
                    player, followupTicks, bleeding, persistentBleeding, LOGGER,
                    "followup-" + followupTicks);
            // Log and cleanup repeat only on ticks 1, 2, 5, 10 and 20, while the unlock is
            // attempted on every follow-up tick.
            if (shouldLogFollowup(followupTicks)) {
                LOGGER.warn("[client] {} post-revive followup tick {}: {}",
                        safeName(player), followupTicks, snapshot(player));
                cleanupPostRevive(player, "followup-" + followupTicks);
            }
            if (followupTicks >= 20) {
                followupTicks = -1;
            }
        }
    }

    /**
     * Each of the three steps has its own try, so a failure in one is logged by exception class
     * and the others still run.
     */
    private static void cleanupPostRevive(LocalPlayer player, String reason) {
        if (player == null) {
            return;
        }
        try {
            player.setForcedPose(null);
        } catch (Throwable t) {
            LOGGER.warn("[client] {} cleanup {} failed to clear forcedPose: {}", safeName(player), reason, t.getClass().getName());
        }
        try {
            // Only when m_20072_() is false: m_20282_(false) is called, a SWIMMING pose becomes
            // STANDING, and m_6210_() is called.
            if (!player.m_20072_()) {
                player.m_20282_(false);
                if (player.m_20089_() == Pose.SWIMMING) {
                    player.m_20124_(Pose.STANDING);
                }
                player.m_6210_();
            }
        } catch (Throwable t) {
            LOGGER.warn("[client] {} cleanup {} failed to reset pose/swim: {}", safeName(player), reason, t.getClass().getName());
        }
        try {
            setHandsBusy(player, false);
        } catch (Throwable t) {
            LOGGER.warn("[client] {} cleanup {} failed to clear handsBusy: {}", safeName(player), reason, t.getClass().getName());
        }
        LOGGER.warn("[client] {} cleanup {} applied: {}", safeName(player), reason, snapshot(player));
    }

    private static boolean shouldLogFollowup(int tick) {
        return tick == 1 || tick == 2 || tick == 5 || tick == 10 || tick == 20;
    }

    private static boolean hasPersistentBleeding(LocalPlayer player) {
        try {
            // Reads the boolean tag "playerrevive:bleeding" from the player's persistent data; any
            // exception counts as false.
            return player.getPersistentData().m_128471_("playerrevive:bleeding");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Builds one log line. Every part goes through a helper that catches its own errors, so one
     * bad reading shows as "unknown" or "err:..." instead of aborting.
     */
    private static String snapshot(LocalPlayer player) {
        if (player == null) {
            return "player=null";
        }
        return "bleeding=" + safeBleeding(player)
                + " persistentBleeding=" + hasPersistentBleeding(player)
                + " pose=" + safePose(player)
                + " swimming=" + safeBool(player::m_6069_)
                + " inWater=" + safeBool(player::m_20072_)
                + " usingItem=" + safeBool(player::m_6117_)
                + " handsBusy=" + safeHandsBusy(player)
                + " alive=" + safeBool(player::m_6084_)
                + " health=" + safeHealth(player)
                + " taczCommon={" + taczCommonSnapshot(player) + "}"
                + " taczClient={" + taczClientSnapshot(player) + "}";
    }

    private static boolean safeBleeding(LocalPlayer player) {
        try {
            return PlayerReviveCompat.isPlayerBleeding(player);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static String safePose(LocalPlayer player) {
        try {
            return String.valueOf(player.m_20089_());
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    private static String safeHealth(LocalPlayer player) {
        try {
            // Locale.ROOT keeps '.' as the decimal separator; values 7.5 and 20 render as
            // "7.50/20.00".
            return String.format(Locale.ROOT, "%.2f/%.2f", player.m_21223_(), player.m_21233_());
        } catch (Throwable ignored) {
            return "unknown";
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
     * Three results: "unavailable" when no field was found, the value, or "err:" plus the
     * exception's simple name.
     */
    private static String safeHandsBusy(LocalPlayer player) {
        try {
            Field field = handsBusyField(player);
            if (field == null) {
                return "unavailable";
            }
            return String.valueOf(field.getBoolean(player));
        } catch (Throwable t) {
            return "err:" + t.getClass().getSimpleName();
        }
    }

    /**
     * Does nothing if the field was not found; access errors reach cleanupPostRevive's catch.
     */
    private static void setHandsBusy(LocalPlayer player, boolean value) throws IllegalAccessException {
        Field field = handsBusyField(player);
        if (field != null) {
            field.setBoolean(player, value);
        }
    }

    /**
     * Walks from the runtime class up through each superclass, trying three candidate names on
     * each. The first match is made accessible and cached. Only the first caller's class is
     * searched.
     */
    private static Field handsBusyField(LocalPlayer player) {
        if (triedHandsBusyField) {
            return handsBusyField;
        }
        triedHandsBusyField = true;
        for (Class<?> c = player.getClass(); c != null; c = c.getSuperclass()) {
            for (String name : new String[] {"handsBusy", "f_108611_", "field_3942"}) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    handsBusyField = f;
                    return f;
                } catch (Throwable ignored) {
                    // Try the next candidate name.
                }
            }
        }
        return null;
    }

    /**
     * TaCZ is reached only by reflection. A missing class shows as
     * "unavailable:ClassNotFoundException", while a single failing getter shows inline as
     * "err:...".
     */
    private static String taczCommonSnapshot(LocalPlayer player) {
        try {
            Class<?> operatorClass = Class.forName("com.tacz.guns.api.entity.IGunOperator");
            Method fromLiving = operatorClass.getMethod("fromLivingEntity", LivingEntity.class);
            Object operator = fromLiving.invoke(null, player);
            if (operator == null) {
                return "operator=null";
            }
            return "reload=" + invoke(operator, "getSynReloadState")
                    + " drawCooldown=" + invoke(operator, "getSynDrawCoolDown")
                    + " bolting=" + invoke(operator, "getSynIsBolting")
                    + " sprintTime=" + invoke(operator, "getSynSprintTime")
                    + " shootCooldown=" + invoke(operator, "getSynShootCoolDown")
                    + " meleeCooldown=" + invoke(operator, "getSynMeleeCoolDown")
                    + " aiming=" + invoke(operator, "getSynIsAiming");
        } catch (Throwable t) {
            return "unavailable:" + t.getClass().getSimpleName();
        }
    }

    /**
     * Needs both a client operator and its data holder; the getters come from the operator and the
     * fields from the holder.
     */
    private static String taczClientSnapshot(LocalPlayer player) {
        try {
            Class<?> operatorClass = Class.forName("com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator");
            Method fromLocal = operatorClass.getMethod("fromLocalPlayer", LocalPlayer.class);
            Object operator = fromLocal.invoke(null, player);
            if (operator == null) {
                return "operator=null";
            }
            Object data = operator.getClass().getMethod("getDataHolder").invoke(operator);
            if (data == null) {
                return "data=null";
            }
            return "crawl=" + invoke(operator, "isCrawl")
                    + " aim=" + invoke(operator, "isAim")
                    + " readyToDraw=" + invoke(operator, "isReadyToDraw")
                    + " clientStateLock=" + field(data, "clientStateLock")
                    + " lockedCondition=" + field(data, "lockedCondition")
                    + " isBolting=" + field(data, "isBolting")
                    + " isShootRecorded=" + field(data, "isShootRecorded")
                    + " clientShootTimestamp=" + field(data, "clientShootTimestamp");
        } catch (Throwable t) {
            return "unavailable:" + t.getClass().getSimpleName();
        }
    }

    /**
     * Public fields only, looked up on the target's runtime class.
     */
    private static String field(Object target, String name) {
        try {
            Field f = target.getClass().getField(name);
            return String.valueOf(f.get(target));
        } catch (Throwable t) {
            return "err:" + t.getClass().getSimpleName();
        }
    }

    /**
     * Calls a public no-argument method by name and turns its result into a string, including
     * "null".
     */
    private static String invoke(Object target, String method) {
        try {
            Object value = target.getClass().getMethod(method).invoke(target);
            return String.valueOf(value);
        } catch (Throwable t) {
            return "err:" + t.getClass().getSimpleName();
        }
    }

    private static String safeBool(BoolSupplier supplier) {
        try {
            return String.valueOf(supplier.getAsBoolean());
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    /**
     * Lets method references such as player::m_6069_ be passed to safeBool, which catches anything
     * they throw.
     */
    @FunctionalInterface
    private interface BoolSupplier {
        boolean getAsBoolean();
    }
}
