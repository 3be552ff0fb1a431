/*
 * Logs server-side diagnostics about what is stopping a player from firing a TaCZ gun. On each
 * end-of-tick for a server player holding a gun, it reads the operator's synced values through
 * reflection and reduces them to six blocker flags in a ServerBlockState. It logs when blockers
 * appear or change, repeats that line every 100 game ticks while they stay the same, and logs once
 * when they clear or the gun is put away. Per-player state lives in a concurrent map keyed by
 * UUID, which holds only players whose last recorded state was blocked. isHoldingTaczGun and
 * taczCommonSnapshot reuse the same cached reflection for other code in the package.
 */
package com.example.teammanagement.compat.playerrevive;

import com.example.teammanagement.compat.PlayerReviveCompat;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod.EventBusSubscriber(modid = "teammanagement")
public final class TaczShootDebugState {

    private static final Logger LOGGER = LogManager.getLogger("TMPlayerReviveDebug");
    /**
     * Entries are added only while blocked and removed otherwise. lastLoggedTick in each entry
     * drives the repeat throttle.
     */
    private static final Map<UUID, ServerBlockState> LAST_SERVER_BLOCK = new ConcurrentHashMap<>();
    /**
     * For example, a line logged at game time 1000 with unchanged blockers is logged again at
     * 1100, not before.
     */
    private static final long REPEAT_LOG_TICKS = 100L;

    private static boolean initTried;
    private static boolean available;
    private static Class<?> iGunClass;
    private static Method fromLivingEntity;
    private static Method getSynReloadState;
    private static Method getSynDrawCooldown;
    private static Method getSynIsBolting;
    private static Method getSynSprintTime;
    private static Method getSynShootCooldown;
    private static Method getSynMeleeCooldown;
    private static Method getSynIsAiming;

    private TaczShootDebugState() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // A player tick event fires for both START and END phases, so filtering to END handles
        // each tick once.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }
        // If TaCZ cannot be resolved, no tracking or logging happens at all.
        if (player.m_9236_().m_5776_() || !init()) {
            return;
        }
        if (!isHoldingTaczGun(player)) {
            ServerBlockState previous = LAST_SERVER_BLOCK.remove(player.m_20148_());
            // Stored entries are always blocked, so any existing entry leads to this "cleared"
            // line.
            if (previous != null && previous.blocked()) {
                LOGGER.warn(
                        "[server] {} shoot-debug cleared because TaCZ gun no longer held: {}",
                        safeName(player),
                        serverSnapshot(player, null));
            }
            return;
        }

        // A null operator makes every read fall back to 0 or false, so the state counts as not
        // blocked.
        Object operator = operator(player);
        ServerBlockState state = serverBlockState(player, operator);
        ServerBlockState previous = LAST_SERVER_BLOCK.get(player.m_20148_());
        long gameTime = safeGameTime(player);
        if (state.blocked()) {
            // Logs when nothing was tracked, when the set of active blockers differs, or when at
            // least REPEAT_LOG_TICKS have passed since the last logged line.
            if (previous == null || !previous.sameBlockers(state) || gameTime - previous.lastLoggedTick >= REPEAT_LOG_TICKS) {
                LOGGER.warn(
                        "[server] {} shoot-debug blocker active: {}",
                        safeName(player),
                        serverSnapshot(player, operator));
                LAST_SERVER_BLOCK.put(player.m_20148_(), state.withLastLoggedTick(gameTime));
            } else {
                // Keeps the previous log tick so the throttle counts from the last line actually
                // written, not from this tick.
                LAST_SERVER_BLOCK.put(player.m_20148_(), state.withLastLoggedTick(previous.lastLoggedTick));
            }
        } else if (previous != null && previous.blocked()) {
            LOGGER.warn(
                    "[server] {} shoot-debug blockers cleared: {}",
                    safeName(player),
                    serverSnapshot(player, operator));
            LAST_SERVER_BLOCK.remove(player.m_20148_());
        } else {
            // Nothing blocks and nothing was tracked; the remove keeps the map limited to blocked
            // players.
            LAST_SERVER_BLOCK.remove(player.m_20148_());
        }
    }

    /**
     * Calling this triggers init, so it works even before any tick has run.
     */
    static boolean isHoldingTaczGun(Player player) {
        if (player == null || !init()) {
            return false;
        }
        ItemStack stack = player.m_21205_();
        return !stack.m_41619_() && iGunClass != null && iGunClass.isInstance(stack.m_41720_());
    }

    static String taczCommonSnapshot(Player player) {
        if (player == null || !init()) {
            return "unavailable";
        }
        return serverSnapshot(player, operator(player));
    }

    /**
     * All eight reflective lookups must succeed. A single missing method leaves the class
     * unavailable for the rest of the run, and unlike the draw-unlock helper nothing is logged.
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
            getSynReloadState = operatorClass.getMethod("getSynReloadState");
            getSynDrawCooldown = operatorClass.getMethod("getSynDrawCoolDown");
            getSynIsBolting = operatorClass.getMethod("getSynIsBolting");
            getSynSprintTime = operatorClass.getMethod("getSynSprintTime");
            getSynShootCooldown = operatorClass.getMethod("getSynShootCoolDown");
            getSynMeleeCooldown = operatorClass.getMethod("getSynMeleeCoolDown");
            getSynIsAiming = operatorClass.getMethod("getSynIsAiming");
            available = true;
        } catch (Throwable t) {
            available = false;
        }
        return available;
    }

    private static Object operator(Player player) {
        try {
            return fromLivingEntity.invoke(null, player);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Aiming is read for the snapshot but is not a blocker. Any positive sprint time counts. The
     * now value is replaced through withLastLoggedTick before every store.
     */
    private static ServerBlockState serverBlockState(Player player, Object operator) {
        long draw = longValue(operator, getSynDrawCooldown);
        long shoot = longValue(operator, getSynShootCooldown);
        long melee = longValue(operator, getSynMeleeCooldown);
        float sprint = floatValue(operator, getSynSprintTime);
        boolean bolting = boolValue(operator, getSynIsBolting);
        boolean reloading = isReloading(value(operator, getSynReloadState));
        long now = safeGameTime(player);

        return new ServerBlockState(
                draw > 0L,
                shoot > 0L,
                melee > 0L,
                sprint > 0.0F,
                bolting,
                reloading,
                now);
    }

    /**
     * Each part is guarded separately, so one failing read yields "unknown" or a default instead
     * of losing the whole line. A null operator shows reload=null and zero or false TaCZ values.
     */
    private static String serverSnapshot(Player player, Object operator) {
        Object reload = value(operator, getSynReloadState);
        return "held=" + heldItemId(player)
                + " slot=" + safeSelectedSlot(player)
                + " bleeding=" + safeBleeding(player)
                + " persistentBleeding=" + safePersistentBleeding(player)
                + " pose=" + safe(() -> String.valueOf(player.m_20089_()), "unknown")
                + " swimming=" + safe(() -> String.valueOf(player.m_6069_()), "unknown")
                + " sprinting=" + safe(() -> String.valueOf(player.m_20142_()), "unknown")
                + " usingItem=" + safe(() -> String.valueOf(player.m_6117_()), "unknown")
                + " health=" + safe(() -> String.format(Locale.ROOT, "%.2f/%.2f", player.m_21223_(), player.m_21233_()), "unknown")
                + " tacz={reload=" + reload
                + " reloading=" + isReloading(reload)
                + " drawCooldown=" + longValue(operator, getSynDrawCooldown)
                + " bolting=" + boolValue(operator, getSynIsBolting)
                + " sprintTime=" + floatValue(operator, getSynSprintTime)
                + " shootCooldown=" + longValue(operator, getSynShootCooldown)
                + " meleeCooldown=" + longValue(operator, getSynMeleeCooldown)
                + " aiming=" + boolValue(operator, getSynIsAiming)
                + "}";
    }

    /**
     * Walks getStateType() and then isReloading() by reflection, treating any null, missing method
     * or non-true result as not reloading.
     */
    private static boolean isReloading(Object reload) {
        try {
            if (reload == null) {
                return false;
            }
            Object stateType = reload.getClass().getMethod("getStateType").invoke(reload);
            if (stateType == null) {
                return false;
            }
            Object value = stateType.getClass().getMethod("isReloading").invoke(stateType);
            return Boolean.TRUE.equals(value);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static Object value(Object target, Method method) {
        try {
            // A null target or an unresolved method yields null rather than throwing.
            return target == null || method == null ? null : method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static long longValue(Object target, Method method) {
        Object value = value(target, method);
        // Non-numeric or null results read as 0, which counts as no cooldown.
        return value instanceof Number number ? number.longValue() : 0L;
    }

    private static float floatValue(Object target, Method method) {
        Object value = value(target, method);
        return value instanceof Number number ? number.floatValue() : 0.0F;
    }

    private static boolean boolValue(Object target, Method method) {
        Object value = value(target, method);
        return Boolean.TRUE.equals(value);
    }

    private static String heldItemId(Player player) {
        try {
            // If the registry has no key, String.valueOf renders it as "null".
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(player.m_21205_().m_41720_());
            return String.valueOf(id);
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    private static String safeSelectedSlot(Player player) {
        try {
            return String.valueOf(player.m_150109_().f_35977_);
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

    private static String safeBleeding(Player player) {
        try {
            // Reports "mod-missing" instead of a boolean when PlayerReviveCompat says the revive
            // mod is absent.
            return PlayerReviveCompat.isPresent() ? String.valueOf(PlayerReviveCompat.isPlayerBleeding(player)) : "mod-missing";
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    private static String safePersistentBleeding(Player player) {
        try {
            // Reads the persistent-data boolean stored under playerrevive:bleeding, independent of
            // the revive mod's own query.
            return String.valueOf(player.getPersistentData().m_128471_("playerrevive:bleeding"));
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    /**
     * A failure returns 0, which can make gameTime minus lastLoggedTick negative and so suppress
     * repeat logging.
     */
    private static long safeGameTime(Player player) {
        try {
            return player.m_9236_().m_46467_();
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    private static String safe(TextSupplier supplier, String fallback) {
        try {
            return supplier.get();
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * A local functional interface so the snapshot lambdas can be wrapped by safe.
     */
    private interface TextSupplier {
        String get();
    }

    /**
     * Holds the six blocker flags plus the game tick of the last log line for this state.
     */
    private record ServerBlockState(
            boolean draw,
            boolean shoot,
            boolean melee,
            boolean sprint,
            boolean bolting,
            boolean reloading,
            long lastLoggedTick) {
        boolean blocked() {
            return draw || shoot || melee || sprint || bolting || reloading;
        }

        /**
         * Compares only the six flags and ignores lastLoggedTick, so a state logged at a different
         * tick still counts as the same blockers.
         */
        boolean sameBlockers(ServerBlockState other) {
            return other != null
                    && draw == other.draw
                    && shoot == other.shoot
                    && melee == other.melee
                    && sprint == other.sprint
                    && bolting == other.bolting
                    && reloading == other.reloading;
        }

        ServerBlockState withLastLoggedTick(long tick) {
            return new ServerBlockState(draw, shoot, melee, sprint, bolting, reloading, tick);
        }
    }
}
