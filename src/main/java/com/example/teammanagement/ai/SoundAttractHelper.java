/*
 * Routes mob perception queries (player detection, field of view, stealth range, line of sight) to
 * SoundAttract's event and LOS classes, and reads two of its stealth timing settings. Every query
 * goes through callWithSoundAttractQuantifiedContext. When the team config enables it and the
 * optional QuantifiedAPI class resolves by reflection, that method registers the SoundAttract mod
 * id for the duration of the call and restores the teammanagement id afterward. A null result or
 * any Throwable from SoundAttract falls back to a caller-supplied Supplier, or to a block raycast
 * for optimizedLineOfSight.
 */
package com.example.teammanagement.ai;

import com.example.soundattract.config.SoundAttractConfig;
import com.example.soundattract.event.FovEvents;
import com.example.soundattract.event.StealthDetectionEvents;
import com.example.soundattract.los.OptimizedLOS;
import com.example.teammanagement.config.TeamConfig;

import java.lang.reflect.Method;
import java.util.function.Supplier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class SoundAttractHelper {
    private static final String TM_MOD_ID = "teammanagement";
    private static final String SA_MOD_ID = "soundattract";

    /**
     * Double-checked locking flag; it is written only after both method fields are set, so a
     * thread that reads true also sees their final values.
     */
    private static volatile boolean quantifiedResolved = false;
    private static Method mQuantifiedRegister = null;
    private static Method mQuantifiedRegister3 = null;

    /**
     * Returns whether at least one register overload was found; the reflective lookup runs at most
     * once per class load.
     */
    private static boolean ensureQuantifiedResolved() {
        // resolve the reflective lookups only once
        if (quantifiedResolved) return mQuantifiedRegister != null || mQuantifiedRegister3 != null;
        synchronized (SoundAttractHelper.class) {
            if (quantifiedResolved) return mQuantifiedRegister != null || mQuantifiedRegister3 != null;
            try {
                // If this class is missing, both fields stay null and the flag is still set, so
                // the lookup is not retried and later calls return false immediately.
                Class<?> api = Class.forName("org.admany.quantified.api.QuantifiedAPI");
                try {
                    mQuantifiedRegister3 = api.getMethod("register", String.class, String.class, String.class);
                } catch (Throwable ignored) {
                    mQuantifiedRegister3 = null;
                }
                try {
                    mQuantifiedRegister = api.getMethod("register", String.class);
                } catch (Throwable ignored) {
                    mQuantifiedRegister = null;
                }
            } catch (Throwable ignored) {
                mQuantifiedRegister = null;
                mQuantifiedRegister3 = null;
            }
            quantifiedResolved = true;
            return mQuantifiedRegister != null || mQuantifiedRegister3 != null;
        }
    }

    private static void quantifiedRegister(String modId) {
        if (!ensureQuantifiedResolved()) return;
        try {
            if (mQuantifiedRegister3 != null) {
                // The three-argument overload is preferred, passing the mod id twice and the
                // literal "unknown" as the third value.
                mQuantifiedRegister3.invoke(null, modId, modId, "unknown");
            } else if (mQuantifiedRegister != null) {
                mQuantifiedRegister.invoke(null, modId);
            }
        } catch (Throwable ignored) {
        }
    }

    // Runs the action registered under the SoundAttract mod id, then switches back.
    private static <T> T callWithSoundAttractQuantifiedContext(Supplier<T> action) {
        if (action == null) return null;
        boolean allow = false;
        try {
            // Any failure reading these settings counts as disabled, so the action runs without
            // registration.
            allow = TeamConfig.COMMON.perfEnabled.get()
                && TeamConfig.COMMON.perfUseQuantifiedProvider.get();
        } catch (Throwable ignored) {
            allow = false;
        }
        if (!allow) {
            return action.get();
        }
        if (!ensureQuantifiedResolved()) {
            return action.get();
        }
        // The registration is switched before the action runs, and the finally block restores the
        // teammanagement id even if the action throws.
        quantifiedRegister(SA_MOD_ID);
        try {
            return action.get();
        } finally {
            quantifiedRegister(TM_MOD_ID);
        }
    }

    public static boolean canMobDetectPlayer(Mob mob, Player player, Supplier<Boolean> fallback) {
        if (mob == null || player == null) {
            return false;
        }
        // These two player-state checks return false without consulting SoundAttract or the
        // fallback.
        if (player.m_5833_() || player.m_7500_()) {
            return false;
        }
        try {
            Boolean result = callWithSoundAttractQuantifiedContext(
                () -> StealthDetectionEvents.canMobDetectPlayer(mob, player));
            if (result != null) {
                return result;
            }
        } catch (Throwable ignored) {
        }
        // Reached on a null result or a caught Throwable; a null fallback yields false.
        return fallback != null && fallback.get();
    }

    public static boolean isTargetInFov(Mob looker, net.minecraft.world.entity.LivingEntity target, boolean checkSmartLineOfSight, Supplier<Boolean> fallback) {
        if (looker == null || target == null) {
            return false;
        }
        try {
            Boolean result = callWithSoundAttractQuantifiedContext(
                () -> FovEvents.isTargetInFov(looker, target, checkSmartLineOfSight));
            if (result != null) {
                return result;
            }
        } catch (Throwable ignored) {
        }
        return fallback != null && fallback.get();
    }

    public static double getRealisticStealthDetectionRange(net.minecraft.world.entity.LivingEntity target, Mob looker, net.minecraft.world.level.Level level, Supplier<Double> fallback) {
        if (target == null || looker == null || level == null) {
            // Null arguments skip SoundAttract entirely and use the fallback, or 0.0 when no
            // fallback is given.
            return fallback != null ? fallback.get() : 0.0D;
        }
        try {
            Double result = null;
            // Only Player and Mob targets reach SoundAttract; any other LivingEntity leaves result
            // null and drops through to the fallback.
            if (target instanceof Player) {
                Player p = (Player) target;
                result = callWithSoundAttractQuantifiedContext(
                    () -> StealthDetectionEvents.getRealisticStealthDetectionRange(p, looker, level));
            } else if (target instanceof Mob) {
                Mob m = (Mob) target;
                result = callWithSoundAttractQuantifiedContext(
                    () -> StealthDetectionEvents.getRealisticStealthDetectionRange(m, looker, level));
            }
            if (result != null) {
                return result;
            }
        } catch (Throwable ignored) {
        }
        return fallback != null ? fallback.get() : 0.0D;
    }

    public static boolean hasSmartLineOfSight(Mob looker, Entity target, Supplier<Boolean> fallback) {
        if (looker == null || target == null) {
            return false;
        }
        try {
            Boolean result = callWithSoundAttractQuantifiedContext(
                () -> FovEvents.hasSmartLineOfSight(looker, target));
            if (result != null) {
                return result;
            }
        } catch (Throwable ignored) {
        }
        return fallback != null && fallback.get();
    }

    /**
     * start, end and looker are not null-checked here and are passed as given to both the
     * SoundAttract LOS call and the raycast.
     */
    public static boolean optimizedLineOfSight(Level level, Vec3 start, Vec3 end, Mob looker) {
        if (level == null) {
            return false;
        }
        try {
            Boolean result = callWithSoundAttractQuantifiedContext(
                () -> OptimizedLOS.hasLineOfSight(level, start, end, looker));
            if (result != null) {
                return result;
            }
        } catch (Throwable ignored) {
        }
        // The fallback builds a ClipContext against block colliders, ignoring fluids. It reports
        // true only when the hit type is MISS, meaning no block lies between start and end.
        return level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, looker)).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Returns true without any check of its own.
     */
    public static boolean isAvailable() {
        return true;
    }

    public static int getStealthCheckIntervalTicks() {
        try {
            // The result is clamped to at least 1, so a configured 0 becomes 1. A Throwable while
            // reading the setting yields 40.
            return Math.max(1, SoundAttractConfig.COMMON.stealthCheckInterval.get());
        } catch (Throwable ignored) {
            return 40;
        }
    }

    public static int getStealthGracePeriodTicks() {
        try {
            // Negative values are clamped to 0, so -5 becomes 0. A Throwable while reading the
            // setting yields 100.
            return Math.max(0, SoundAttractConfig.COMMON.stealthGracePeriodTicks.get());
        } catch (Throwable ignored) {
            return 100;
        }
    }
}
