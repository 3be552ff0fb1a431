/*
 * Tracks PlayerRevive bleeding per player on each END-phase player tick, logging under a [server]
 * tag. LAST_BLEEDING holds the last sampled flag per UUID. A true-to-false change, or a successful
 * manual revive reported through noteManualReviveResult, resets pose and swimming, calls
 * PostReviveTaczDrawUnlock.tryUnlockServer, and starts a followup counter in FOLLOWUP_TICKS. The
 * counter retries the unlock each tick up to 20, and on ticks 1, 2, 5, 10 and 20 it also logs and
 * reruns cleanup. Snapshots read TACZ operator getters by reflection and turn failures into text.
 */
package com.example.teammanagement.compat.playerrevive;

import com.example.teammanagement.compat.PlayerReviveCompat;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod.EventBusSubscriber(modid = "teammanagement")
public final class PlayerReviveDebugState {
    private static final Logger LOGGER = LogManager.getLogger("TMPlayerReviveDebug");
    /**
     * Both maps are keyed by player UUID. FOLLOWUP_TICKS holds the last followup tick processed,
     * and 0 means a revive was just handled.
     */
    private static final Map<UUID, Boolean> LAST_BLEEDING = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> FOLLOWUP_TICKS = new ConcurrentHashMap<>();

    private PlayerReviveDebugState() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Player player = event.player;
        // Players whose m_9236_().m_5776_() is true are skipped, as are all players when
        // PlayerRevive is absent.
        if (player == null || player.m_9236_().m_5776_()) {
            return;
        }
        if (!PlayerReviveCompat.isPresent()) {
            return;
        }

        UUID id = player.m_20148_();
        boolean bleeding = PlayerReviveCompat.isPlayerBleeding(player);
        boolean persistentBleeding = hasPersistentBleeding(player);
        // put returns the old value, and null means this is the first sample for the UUID. No
        // transition is reported then, but a persistent tag of true with the capability false is
        // logged as stale.
        Boolean previous = LAST_BLEEDING.put(id, bleeding);
        if (previous == null) {
            if (persistentBleeding && !bleeding) {
                LOGGER.warn("[server] {} has stale persistent playerrevive:bleeding=true while capability is false: {}", safeName(player), snapshot(player));
            }
        } else if (previous != bleeding) {
            LOGGER.warn("[server] {} PlayerRevive bleeding transition {} -> {}: {}", safeName(player), previous, bleeding, snapshot(player));
            // Only true-to-false starts cleanup; false-to-true is only logged.
            if (previous && !bleeding) {
                cleanupPostRevive(player, "transition");
                PostReviveTaczDrawUnlock.tryUnlockServer(player, 0, LOGGER, "transition");
                // Writing 0 restarts a followup already in progress.
                FOLLOWUP_TICKS.put(id, 0);
            }
        }

        // Trace: a transition on tick T stores 0, and this block immediately reads it, so followup
        // 1 runs on tick T itself. Tick T+19 reaches 20, logs, and removes the entry, giving 21
        // unlock attempts counting the 0 call.
        Integer follow = FOLLOWUP_TICKS.get(id);
        if (follow != null) {
            int next = follow + 1;
            PostReviveTaczDrawUnlock.tryUnlockServer(player, next, LOGGER, "followup-" + next);
            if (shouldLogFollowup(next)) {
                LOGGER.warn("[server] {} post-revive followup tick {}: {}", safeName(player), next, snapshot(player));
                cleanupPostRevive(player, "followup-" + next);
            }
            if (next >= 20) {
                FOLLOWUP_TICKS.remove(id);
            } else {
                FOLLOWUP_TICKS.put(id, next);
            }
        }
    }

    /**
     * Logs the request only; it changes no state.
     */
    public static void noteManualReviveAttempt(Player player, boolean beforeBleeding) {
        if (player == null || player.m_9236_().m_5776_()) {
            return;
        }
        LOGGER.warn("[server] {} TeamManagement requested PlayerRevive revive; beforeBleeding={}: {}", safeName(player), beforeBleeding, snapshot(player));
    }

    public static void noteManualReviveResult(Player player, boolean invoked, Throwable error) {
        if (player == null || player.m_9236_().m_5776_()) {
            return;
        }
        LOGGER.warn("[server] {} TeamManagement PlayerRevive revive result invoked={} error={}: {}", safeName(player), invoked, error == null ? "none" : error.getClass().getName(), snapshot(player));
        // Cleanup runs only when the call was made, raised nothing, and the capability now reports
        // not bleeding. If LAST_BLEEDING still holds true, the next tick also sees a transition
        // and sets the counter back to 0.
        if (invoked && error == null && !PlayerReviveCompat.isPlayerBleeding(player)) {
            cleanupPostRevive(player, "manual-result");
            PostReviveTaczDrawUnlock.tryUnlockServer(player, 0, LOGGER, "manual-result");
            FOLLOWUP_TICKS.put(player.m_20148_(), 0);
        }
    }

    /**
     * The two steps are in separate try blocks, so a failure to clear the forced pose still lets
     * the pose reset run. Each failure is logged with the reason tag.
     */
    private static void cleanupPostRevive(Player player, String reason) {
        if (player == null) {
            return;
        }

        try {
            player.setForcedPose(null);
        } catch (Throwable t) {
            LOGGER.warn("[server] {} cleanup {} failed to clear forcedPose: {}", safeName(player), reason, t.getClass().getName());
        }

        try {
            // The reset runs only when m_20072_() (the call labelled inWater in the snapshot) is
            // false, and it replaces only a SWIMMING pose with STANDING.
            if (!player.m_20072_()) {
                player.m_20282_(false);
                if (player.m_20089_() == Pose.SWIMMING) {
                    player.m_20124_(Pose.STANDING);
                }
                player.m_6210_();
            }
        } catch (Throwable t) {
            LOGGER.warn("[server] {} cleanup {} failed to reset pose/swim: {}", safeName(player), reason, t.getClass().getName());
        }

        LOGGER.warn("[server] {} cleanup {} applied: {}", safeName(player), reason, snapshot(player));
    }

    private static boolean shouldLogFollowup(int tick) {
        // Must match the followup limit of 20 checked in onPlayerTick, or the last log would never
        // happen.
        return tick == 1 || tick == 2 || tick == 5 || tick == 10 || tick == 20;
    }

    /**
     * Package-private accessors that expose the private checks to other classes in this package.
     */
    static boolean hasPersistentBleedingForUnlock(Player player) {
        return hasPersistentBleeding(player);
    }

    static boolean safeBleedingForUnlock(Player player) {
        return safeBleeding(player);
    }

    private static boolean hasPersistentBleeding(Player player) {
        try {
            return player.getPersistentData().m_128471_("playerrevive:bleeding");
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static String snapshot(Player player) {
        if (player == null) {
            return "player=null";
        }
        return "bleeding=" + safeBleeding(player)
                + " persistentBleeding=" + hasPersistentBleeding(player)
                + " pose=" + safePose(player)
                + " swimming=" + safeBool(player::m_6069_)
                + " inWater=" + safeBool(player::m_20072_)
                + " usingItem=" + safeBool(player::m_6117_)
                + " alive=" + safeBool(player::m_6084_)
                + " health=" + safeHealth(player)
                + " tacz={" + taczSnapshot(player) + "}";
    }

    /**
     * Unlike the client-side version, an exception here reads as not bleeding.
     */
    private static boolean safeBleeding(Player player) {
        try {
            return PlayerReviveCompat.isPlayerBleeding(player);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static String safePose(Player player) {
        try {
            return String.valueOf(player.m_20089_());
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    private static String safeHealth(Player player) {
        try {
            return String.format(Locale.ROOT, "%.2f/%.2f", player.m_21223_(), player.m_21233_());
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    private static String safeName(Player player) {
        try {
            return player.m_6302_() + "/" + player.m_20148_();
        } catch (Throwable ignored) {
            return "unknown-player";
        }
    }

    /**
     * The TACZ class and method are looked up on every call. A null operator is reported as
     * "operator=null", and any lookup failure yields "unavailable:" plus the exception name.
     */
    private static String taczSnapshot(Player player) {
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

    private static String invoke(Object target, String method) {
        try {
            // getMethod on the runtime class finds only public no-argument methods, so a missing
            // getter shows as "err:NoSuchMethodException".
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

    private interface BoolSupplier {
        boolean getAsBoolean();
    }
}
