/*
 * Adds team combat tactics at run time to the gun attack goal named in the @Mixin target, so squad
 * members move while they shoot instead of standing still. Head injections on the goal's tick,
 * start and continue checks stop it while the host is downed, reviving, climbing, gap jumping or
 * holding fire. applyGunTactics then picks one movement per tick: intent navigation, a stored
 * skirmish point, rush chasing, stuck recovery, cover posture, sidestepping or feint strafing, and
 * otherwise falls through to the goal's own firing. Redirects inside the goal's tick read
 * tm_suppressNavigation and tm_allowNavOnce, which the head hook sets earlier in the same tick, so
 * that order is required. Per-goal fields hold strafe, bhop, slide and range-clamp state, static
 * fields cache reflective lookups, and the host's persistent data carries the TM_GunSkirmish and
 * TM_GunCover keys from tick to tick.
 */
package com.example.teammanagement.mixin;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.ai.CombatMovementHelper;
import com.example.teammanagement.ai.CoverFinder;
import com.example.teammanagement.ai.DetectionUtil;
import com.example.teammanagement.ai.FireDisciplineController;
import com.example.teammanagement.ai.GunnerCombatPostureController;
import com.example.teammanagement.ai.GunnerCombatPosturePlanner;
import com.example.teammanagement.ai.IntentNavigator;
import com.example.teammanagement.ai.IntentPathFollower;
import com.example.teammanagement.ai.IntentPathfinder;
import com.example.teammanagement.ai.LineOfFirePolicy;
import com.example.teammanagement.ai.MacroPathPlanner;
import com.example.teammanagement.ai.MaliceHeatmap;
import com.example.teammanagement.ai.NavLimiter;
import com.example.teammanagement.ai.OffscreenAiUtil;
import com.example.teammanagement.ai.StrategicClimbManager;
import com.example.teammanagement.ai.gap.GapJumpManager;
import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.compat.SprintifyCompat;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.cortex.CortexTacticalState;
import com.example.teammanagement.cortex.IntentCortexMemory;
import com.example.teammanagement.cortex.TacticalCortex;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.network.NetworkHandler;
import com.example.teammanagement.network.msg.S2CSyncSlideState;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamParticipationPolicy;
import com.example.teammanagement.util.ITmEntityMixin;
import com.example.teammanagement.util.PredictiveAimingUtil;
import com.example.teammanagement.util.SuppressionDummyUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.BorderStatus;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.scarasol.pillagers_gun.compat.tacz.TaczGunAttackGoal", remap = false)
public class TaczGunAttackGoalMixin {
    /**
     * Static, so it is shared by every goal instance: the load message is logged at most once per
     * run, and only if debug is on when the first hook fires.
     */
    private static boolean mixinLogged = false;

    /**
     * Counts the calls to tm_applyFeintStrafe. The value 1 triggers a full-chance slide attempt,
     * multiples of 5 trigger half-chance slide rolls, and it drops back to 0 when there is no
     * detection range and no rush order.
     */
    private int tm_gunStrafeTicks = 0;
    /**
     * Strafe side, with true meaning right. Feint phases, the toggle timer, bhop landings, pincer
     * planks, cortex strafe decisions and close-combat peeks all overwrite it, and cover and
     * sidestep placement read it.
     */
    private boolean tm_gunStrafeRight = true;
    /**
     * Increased once per applyGunTactics tick without line of sight. It is reset when sight
     * returns or when breakable-glass direct fire is primed. Intent navigation and skirmish
     * decisions compare it with their configured thresholds.
     */
    private int tm_gunNoLosTicks = 0; // 视线丢失计数器
    private long tm_gunPauseUntil = 0L;
    /**
     * Consecutive ticks in which the target appears to see the host. Any tick where it does not
     * resets the count, so only an unbroken run reaches gunEnemySeesMeThresholdTicks.
     */
    private int tm_enemySeesMeTicks = 0;
    /**
     * Ticks left in the current feint phase. When it reaches 0, tm_applyFeintStrafe switches
     * tm_feintPhase and draws a new length.
     */
    private int tm_feintTicks = 0;
    /**
     * 0 means the soft feint phase (gentler sideways move, kept backoff) and 1 means the hard
     * phase (capped sideways move, stronger backoff). Entering phase 1 flips the strafe side.
     */
    private int tm_feintPhase = 0;
    /**
     * Consecutive strafe ticks whose written horizontal speed squared stayed under 0.0009. Five in
     * a row trigger a step-up try or a sideways push.
     */
    private int tm_standstillTicks = 0;
    /**
     * World time of the last stuck sample, so the position is compared at most once per game tick
     * even if applyGunTactics runs more than once in that tick.
     */
    private long tm_lastStuckCheckTick = -1L;
    /**
     * Starts as NaN so the first sample can never count as stuck. The NaN test at the comparison
     * skips it.
     */
    private double tm_lastStuckX = Double.NaN;
    private double tm_lastStuckZ = Double.NaN;
    /**
     * Game ticks the host moved less than 0.03 blocks horizontally (squared 0.0009). It is capped
     * at 2000; 10 lets macro path driving start, and 20 starts small-border stuck recovery.
     */
    private int tm_stuckPosTicks = 0;
    /**
     * Countdown until the next automatic strafe side flip outside close combat. It is refilled
     * with a jittered interval on each flip.
     */
    private int tm_strafeToggleTicksLeft = 0;
    /**
     * When true, the moveTo redirects inside the goal's tick refuse and stop navigation, unless
     * tm_allowNavOnce grants a single pass.
     */
    private boolean tm_suppressNavigation = false;
    /**
     * Single-use pass for the next guarded moveTo. tm_shouldAllowNavigation clears it when it is
     * consumed, and applyGunTactics resets it at the start of each active tick.
     */
    private boolean tm_allowNavOnce = false;
    /**
     * Number of consecutive boosted ticks passed to SprintifyCompat.applyBoost. It is reset to 0
     * whenever the boost is cleared or the integration is off.
     */
    private int tm_sprintTicks = 0;
    /**
     * True while IntentNavigator owns movement. While a path is in progress applyGunTactics
     * returns early and skips every other tactic.
     */
    private boolean tm_intentNavActive = false;
    /**
     * Ticks before a new intent path may start. It is set after a path succeeds or fails, with 20
     * extra ticks after a failure.
     */
    private int tm_intentNavCooldown = 0;

    /**
     * World time when the current bhop window ends. 0 means no window; once the time passes,
     * tm_tickBhop turns the expiry into a cooldown.
     */
    private long tm_bhopUntilTick = 0L;
    /**
     * No new random bhop may start before this world time. tm_forceStartBhop ignores it.
     */
    private long tm_bhopCooldownUntilTick = 0L;
    /**
     * Ticks left before another landing may trigger a jump inside a bhop window.
     */
    private int tm_bhopJumpCooldownLeft = 0;
    /**
     * Ticks of crouching left after a bhop landing. tm_tickBhop sets sneaking on while this is
     * positive.
     */
    private int tm_bhopCrouchTicksLeft = 0;
    /**
     * Ground state from the previous bhop tick, used to detect the landing edge (now on ground,
     * previously not). Setting it false at window start makes the first grounded tick count as a
     * landing.
     */
    private boolean tm_bhopLastOnGround = true;

    /**
     * Static reflective handles, each paired with a tried flag so the lookup runs only once. A
     * handle that is still null after trying sends callers to their fallback path.
     */
    private static Method TM_SET_SHIFT_KEY_DOWN;
    private static boolean TM_SET_SHIFT_KEY_DOWN_TRIED = false;
    private static Field TM_ON_GROUND_FIELD;
    private static boolean TM_ON_GROUND_FIELD_TRIED = false;
    private static Method TM_JUMP_CONTROL_JUMP;
    private static boolean TM_JUMP_CONTROL_JUMP_TRIED = false;

    // Slide state
    private boolean tm_isSliding = false;
    /**
     * Slide ticks left. tm_tickSlide counts it down and ends the slide when it is no longer
     * positive.
     */
    private int tm_slideTicks = 0;
    /**
     * Consecutive slide ticks spent airborne. Going over the slide duration ends the slide.
     */
    private int tm_slideAirTicks = 0;
    /**
     * Ticks before another slide may start. It is counted down in tm_tickSlide every goal tick
     * whether or not a slide is running.
     */
    private int tm_slideCooldown = 0;

    // Ammo/reload state (reflection-based, cached per tick)
    private long tm_lastAmmoCheckTick = -1L;
    /**
     * Result cached for the tick held in tm_lastAmmoCheckTick, so repeated ammo checks in one tick
     * skip the reflective calls.
     */
    private boolean tm_lastOutOfAmmo = false;
    /**
     * Static cache from item class to candidate ammo methods, each tagged with a TM_AMMO_KIND code
     * and built once per class by tm_buildAmmoMethods.
     */
    private static final ConcurrentHashMap<Class<?>, List<Map.Entry<Method, Integer>>> TM_AMMO_METHODS_CACHE =
            new ConcurrentHashMap<>();
    /**
     * Caches Optional.empty() for classes without a reload method. ConcurrentHashMap cannot hold a
     * null value, and a null from computeIfAbsent would leave nothing stored, so the failed search
     * would run again every call.
     */
    private static final ConcurrentHashMap<Class<?>, Optional<Method>> TM_RELOAD_METHOD_CACHE =
            new ConcurrentHashMap<>();
    /**
     * Kind codes: the two boolean kinds mean ammo is present when the method returns true; the int
     * kind means ammo is present when the count is above zero.
     */
    private static final int TM_AMMO_KIND_HAS_AMMO_BOOL = 1;
    private static final int TM_AMMO_KIND_IS_LOADED_BOOL = 2;
    private static final int TM_AMMO_KIND_GET_AMMO_INT = 3;

    /**
     * True only after tm_updateTaczGunTuning resolved the held gun with a positive
     * rounds-per-minute value. Strafe, toggle and backoff code ignore the tm_tacz scales while it
     * is false.
     */
    private boolean tm_taczHasData = false;
    /**
     * Gun id of the last resolved gun. It is used to skip repeated lookups within the refresh
     * interval and to tell when the preferred-range save must be retaken.
     */
    private String tm_taczGunIdStr = null;
    private String tm_taczType = null;
    private int tm_taczRpm = 0;
    private float tm_taczBoltActionTime = 0.0f;
    private float tm_taczBoltFeedTime = 0.0f;
    /**
     * World time of the last tuning refresh. Together with the gun id it decides whether a lookup
     * is still cached.
     */
    private long tm_taczLastRefreshTick = -1L;
    private long tm_taczLastDebugLogTick = -1L;

    /**
     * Multipliers derived from fire rate and bolt time. 1.0 is neutral and is restored by
     * tm_resetTaczGunTuning.
     */
    private float tm_taczStrafeScale = 1.0f;
    private float tm_taczToggleIntervalScale = 1.0f;
    private float tm_taczSkirmishDurationScale = 1.0f;
    /**
     * Set to 1.1 for the tick in which a long-range gun is closer than its desired minimum, which
     * strengthens backward movement in tm_applyFeintStrafe.
     */
    private float tm_taczBackoffScale = 1.0f;

    /**
     * One bit per reason the gun cannot fire. For example reloading plus shot cooldown gives the
     * mask 1 | 8 = 9, and any nonzero mask counts as cannot shoot.
     */
    private static final int TM_TACZ_CANTSHOOT_RELOADING = 1 << 0;
    private static final int TM_TACZ_CANTSHOOT_BOLTING = 1 << 1;
    private static final int TM_TACZ_CANTSHOOT_DRAWING = 1 << 2;
    private static final int TM_TACZ_CANTSHOOT_COOLDOWN = 1 << 3;
    private static final int TM_TACZ_CANTSHOOT_SPRINTING = 1 << 4;

    /**
     * Last logged cannot-shoot state and its log time, so debug output appears on each change and
     * then at most once per interval while blocked.
     */
    private boolean tm_taczLastCantShoot = false;
    private long tm_taczLastCantShootLogTick = -1L;

    /**
     * Static lookup state for the goal's preferred-range field. A failed search is never retried.
     */
    private static boolean tm_taczPreferredRangeFieldInitTried = false;
    private static Field tm_taczPreferredRangeField;
    /**
     * Clamp bookkeeping. While clamped, Saved holds the goal's own range value so it can be
     * written back, and SavedGunId tells when a weapon change requires a fresh save.
     */
    private boolean tm_taczPreferredRangeClamped = false;
    private double tm_taczPreferredRangeSaved = -1.0;
    private String tm_taczPreferredRangeSavedGunId = null;
    /**
     * Ticks the target distance stayed within 0.15 of the previous tick, counted only in small
     * borders with line of sight. 20 switches to pinning the range at the current distance.
     */
    private int tm_taczBorderRangeStuckTicks = 0;
    private double tm_taczBorderRangeLastDist = -1.0;

    /**
     * Finds the numeric field holding the goal's preferred range by walking this object's class
     * and its superclasses. It tries the names PreferredRange and preferredRange, then any field
     * whose lowercased name contains both "preferred" and "range". The field is made accessible
     * and cached statically; a search that finds nothing sets the tried flag and leaves the cache
     * null for good.
     */
    private Field tm_getTaczPreferredRangeField() {
        if (tm_taczPreferredRangeField != null) return tm_taczPreferredRangeField;
        if (tm_taczPreferredRangeFieldInitTried) return null;
        tm_taczPreferredRangeFieldInitTried = true;
        try {
            // Exact names first; fallback to name search within declared fields
            Class<?> c = this.getClass();
            // The loop ends after the top of the hierarchy, when the superclass becomes null.
            while (c != null) {
                try {
                    Field f = c.getDeclaredField("PreferredRange");
                    f.setAccessible(true);
                    tm_taczPreferredRangeField = f;
                    return tm_taczPreferredRangeField;
                } catch (Throwable ignored) {}
                try {
                    Field f = c.getDeclaredField("preferredRange");
                    f.setAccessible(true);
                    tm_taczPreferredRangeField = f;
                    return tm_taczPreferredRangeField;
                } catch (Throwable ignored) {}
                try {
                    for (Field f : c.getDeclaredFields()) {
                        String n = f.getName();
                        if (n == null) continue;
                        String ln = n.toLowerCase(Locale.ROOT);
                        if (ln.contains("preferred") && ln.contains("range")) {
                            Class<?> t = f.getType();
                            // Accepts primitive float or double and any boxed Number type. A
                            // primitive int field does not pass this test and is skipped.
                            boolean ok = t == float.class || t == double.class || Number.class.isAssignableFrom(t);
                            if (ok) {
                                f.setAccessible(true);
                                tm_taczPreferredRangeField = f;
                                return tm_taczPreferredRangeField;
                            }
                        }
                    }
                } catch (Throwable ignored) {}
                c = c.getSuperclass();
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Reads a numeric field as a double, returning NaN when the field or instance is missing or
     * the read fails. Callers treat NaN as "leave the field alone". Field.get boxes primitive
     * values, so the Number branch handles float and double fields as well.
     */
    private static double tm_getFieldAsDouble(Field f, Object self) {
        if (f == null || self == null) return Double.NaN;
        try {
            Object v = f.get(self);
            if (v instanceof Number n) return n.doubleValue();
            if (f.getType() == float.class) return f.getFloat(self);
            if (f.getType() == double.class) return f.getDouble(self);
        } catch (Throwable ignored) {}
        return Double.NaN;
    }

    /**
     * Writes a value converted to the field's declared type. Negative, NaN and infinite values are
     * refused, so a clamp can never write an unusable range. Int fields get the rounded value, for
     * example 12.6 becomes 13. Failed writes are swallowed.
     */
    private static void tm_setFieldNumber(Field f, Object self, double value) {
        if (f == null || self == null) return;
        if (value < 0.0 || Double.isNaN(value) || Double.isInfinite(value)) return;
        try {
            Class<?> t = f.getType();
            if (t == float.class || t == Float.class) {
                f.set(self, (float) value);
                return;
            }
            if (t == double.class || t == Double.class) {
                f.set(self, (double) value);
                return;
            }
            if (t == int.class || t == Integer.class) {
                f.set(self, (int) Math.round(value));
                return;
            }
            if (Number.class.isAssignableFrom(t)) {
                f.set(self, (double) value);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Returns the largest preferred range that still keeps the host inside the border as it backs
     * away from the target. It casts a ray from the host along the target-to-host direction to the
     * border box shrunk by the margin, and adds that free length to the current distance. Example:
     * border from -10 to 10, margin 0.75, host at x 5 and target at x 0 on the same z: the ray
     * meets x 9.25 after 4.25, so the cap is 5 + 4.25 = 9.25. A missing host, target or border, or
     * an invalid size, gives infinity, which means no cap.
     */
    private double tm_computeBorderPreferredRangeCap(Mob host, LivingEntity target, double dist, WorldBorder border) {
        if (host == null || target == null || border == null) return Double.POSITIVE_INFINITY;
        double size = border.m_61959_();
        if (size <= 0.0 || Double.isInfinite(size) || Double.isNaN(size)) return Double.POSITIVE_INFINITY;

        // For sizes of 4 or less the margin drops to 0. Above 4 the half-size limit is at least
        // 1.45, so the 0.75 margin stays as it is.
        double margin = 0.75;
        if (size <= 4.0) {
            margin = 0.0;
        } else {
            double maxMargin = Math.max(0.0, (size * 0.5) - 0.55);
            if (margin > maxMargin) margin = maxMargin;
        }

        double minX = border.m_61955_() + margin;
        double maxX = border.m_61957_() - margin;
        double minZ = border.m_61956_() + margin;
        double maxZ = border.m_61958_() - margin;

        double hx = host.m_20185_();
        double hz = host.m_20189_();
        double tx = target.m_20185_();
        double tz = target.m_20189_();

        double ax = hx - tx;
        double az = hz - tz;
        double al = Math.sqrt(ax * ax + az * az);
        // When host and target share a position there is no backing direction, so the cap equals
        // the current distance.
        if (al < 1e-6) return dist;
        double dx = ax / al;
        double dz = az / al;

        double tMax = Double.POSITIVE_INFINITY;

        // Per axis, t is the distance along the unit direction to the wall on the side the host is
        // moving toward. A negative t (host already past that inset wall) is ignored, and the
        // smaller t wins because the first wall reached stops the retreat.
        if (Math.abs(dx) > 1e-6) {
            double t = dx > 0.0 ? ((maxX - hx) / dx) : ((minX - hx) / dx);
            if (t >= 0.0) tMax = Math.min(tMax, t);
        }
        if (Math.abs(dz) > 1e-6) {
            double t = dz > 0.0 ? ((maxZ - hz) / dz) : ((minZ - hz) / dz);
            if (t >= 0.0) tMax = Math.min(tMax, t);
        }

        // If neither axis gave a usable t, the free length is 0, so the cap collapses to the
        // current distance.
        if (!Double.isFinite(tMax) || tMax < 0.0) tMax = 0.0;
        double cap = dist + Math.max(0.0, tMax);

        if (cap < dist) cap = dist;

        // In borders of 8 or less the host may back off only 0.25 beyond its current distance,
        // even if the ray found more room.
        if (size <= 8.0) {
            cap = Math.min(cap, dist + 0.25);
            if (cap < dist) cap = dist;
        }

        return cap;
    }

    /**
     * Runs every tactics tick and keeps the goal's preferred range reachable inside the world
     * border, restoring the original value once clamping is no longer needed. There are two modes.
     * In a small border (32 or less) with line of sight, when the distance has stayed still for 20
     * ticks, the range is pinned to the current distance. Otherwise the range is lowered to
     * tm_computeBorderPreferredRangeCap whenever it exceeds the cap. The goal's value is saved on
     * the first clamp and again whenever the gun id changes, so a clamped value is never saved as
     * if it were the original.
     */
    private void tm_maybeClampPreferredRangeForWorldBorder(Mob host, LivingEntity target, double dist) {
        Field f = tm_getTaczPreferredRangeField();
        if (f == null || host == null || target == null) return;
        // Hosts whose m_19880_ set contains tm_sudden_death, and hosts that are not squad
        // participants, are left completely untouched, including any saved value.
        if (host.m_19880_().contains("tm_sudden_death")) return;
        if (!TeamParticipationPolicy.isSquadParticipant(host)) return;

        WorldBorder border = null;
        try {
            if (host.m_9236_() instanceof ServerLevel sl) {
                border = sl.m_6857_();
            }
        } catch (Throwable ignored) {}
        // Without a border, any clamp is undone and the save is cleared, so a later clamp takes a
        // fresh snapshot.
        if (border == null) {
            if (tm_taczPreferredRangeClamped && tm_taczPreferredRangeSaved > 0.0) {
                tm_setFieldNumber(f, this, tm_taczPreferredRangeSaved);
            }
            tm_taczPreferredRangeClamped = false;
            tm_taczPreferredRangeSaved = -1.0;
            tm_taczPreferredRangeSavedGunId = null;
            return;
        }

        double size = 0.0;
        try { size = border.m_61959_(); } catch (Throwable ignored) {}
        // Sizes of 5.9999967E07 and above are treated exactly like having no border. This branch
        // also resets the stuck counters, which the no-border branch above does not.
        if (size >= 5.9999967E07) {
            if (tm_taczPreferredRangeClamped && tm_taczPreferredRangeSaved > 0.0) {
                tm_setFieldNumber(f, this, tm_taczPreferredRangeSaved);
            }
            tm_taczPreferredRangeClamped = false;
            tm_taczPreferredRangeSaved = -1.0;
            tm_taczPreferredRangeSavedGunId = null;
            tm_taczBorderRangeStuckTicks = 0;
            tm_taczBorderRangeLastDist = -1.0;
            return;
        }

        boolean hasLos = false;
        try {
            hasLos = (DetectionUtil.hasSmartLineOfSight(host, target)
                    || LineOfFirePolicy.isBreakableGlassDirectFire(host, target));
        } catch (Throwable ignored) {}

        boolean smallArena = size > 0.0 && size <= 32.0;
        if (smallArena && hasLos) {
            // The counter grows while the distance changes by less than 0.15 per tick, for example
            // 6.40 then 6.48. A jump of 0.2 resets it, and leaving the small-arena or
            // line-of-sight condition resets both counter and last distance.
            if (tm_taczBorderRangeLastDist >= 0.0 && Math.abs(dist - tm_taczBorderRangeLastDist) < 0.15) {
                tm_taczBorderRangeStuckTicks = Math.min(tm_taczBorderRangeStuckTicks + 1, 2000);
            } else {
                tm_taczBorderRangeStuckTicks = 0;
            }
            tm_taczBorderRangeLastDist = dist;
        } else {
            tm_taczBorderRangeStuckTicks = 0;
            tm_taczBorderRangeLastDist = -1.0;
        }

        // The stuck counters are updated before this read, so they keep tracking even when the
        // goal's current range is missing or unusable and no clamp happens.
        double cur = tm_getFieldAsDouble(f, this);
        if (cur <= 0.0 || Double.isNaN(cur) || Double.isInfinite(cur)) return;

        // Pin mode: once 20 still ticks have passed, the preferred range is set to the current
        // distance so the goal stops trying to reach a spot the border does not allow.
        if (smallArena && hasLos && tm_taczBorderRangeStuckTicks >= 20) {
            String gunId = tm_taczGunIdStr;
            // A null gun id skips the weapon-change test, so the first snapshot is kept until the
            // clamp is released.
            if (!tm_taczPreferredRangeClamped || (gunId != null && !gunId.equals(tm_taczPreferredRangeSavedGunId))) {
                tm_taczPreferredRangeSaved = cur;
                tm_taczPreferredRangeSavedGunId = gunId;
            }
            tm_taczPreferredRangeClamped = true;
            // The 0.05 tolerance avoids rewriting the field every tick for distance changes too
            // small to matter.
            if (Math.abs(cur - dist) > 0.05) {
                tm_setFieldNumber(f, this, dist);
            }
            return;
        }

        double cap = tm_computeBorderPreferredRangeCap(host, target, dist, border);
        // An infinite cap never triggers a clamp. The 1e-3 slack stops float noise from toggling
        // between clamped and restored.
        boolean needClamp = cap >= 0.0 && cur > cap + 1e-3;
        if (needClamp) {
            String gunId = tm_taczGunIdStr;
            if (!tm_taczPreferredRangeClamped || (gunId != null && !gunId.equals(tm_taczPreferredRangeSavedGunId))) {
                tm_taczPreferredRangeSaved = cur;
                tm_taczPreferredRangeSavedGunId = gunId;
            }
            tm_taczPreferredRangeClamped = true;
            tm_setFieldNumber(f, this, cap);
        } else if (tm_taczPreferredRangeClamped) {
            if (tm_taczPreferredRangeSaved > 0.0) {
                tm_setFieldNumber(f, this, tm_taczPreferredRangeSaved);
            }
            tm_taczPreferredRangeClamped = false;
            tm_taczPreferredRangeSaved = -1.0;
            tm_taczPreferredRangeSavedGunId = null;
        }
    }

    /**
     * Runs before the goal's own tick. Checks are ordered by priority and each one that matches
     * cancels the goal tick for this game tick: downed, strategic climb, gap jump, then reviving
     * lock and hold fire. Slide physics run after the climb and jump checks but before the
     * reviving and hold-fire checks, so a running slide keeps moving under those two. Only when
     * nothing cancels do the suppression-target forcing and applyGunTactics run, followed by the
     * goal's own tick.
     */
    @Inject(
            method = { "tick", "m_8037_" },
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private void onTickStart(CallbackInfo ci) {
        logOnce();
        try {
            Mob host = getHostMob();
            // A downed host ends every tactic: bhop and sprint boost are cleared, the slide flag
            // is dropped and all clients are told the slide ended, and a SWIMMING pose left over
            // from sliding is reset to STANDING. Each following call has its own try, so one
            // failure does not skip the rest.
            if (host != null && DownedManager.isDowned(host)) {
                tm_clearBhop(host);
                tm_applySprintifyBoost(host, false);
                tm_isSliding = false;
                if (host instanceof ITmEntityMixin mixin) {
                    mixin.tm_setVisualSliding(false);
                    NetworkHandler.broadcastToAll(new S2CSyncSlideState(host.m_19879_(), false));
                }
                try { host.m_20282_(false); } catch (Throwable ignored) {}
                if (host.m_20089_() == Pose.SWIMMING) {
                    host.m_20124_(Pose.STANDING);
                }
                try { host.m_21573_().m_26573_(); } catch (Throwable ignored) {}
                try { host.m_21561_(false); } catch (Throwable ignored) {}
                try { host.m_6710_(null); } catch (Throwable ignored) {}
                try { if (host.m_6117_()) host.m_5810_(); } catch (Throwable ignored) {}
                // Cancelling skips the goal's own tick, so it cannot fire or path for the downed
                // host this tick.
                try { ci.cancel(); } catch (Throwable ignored) {}
                return;
            }
        } catch (Throwable ignored) {}
        // Skip gun tactics while a strategic climb is requested
        try {
            Mob host = getHostMob();
            // A pending strategic climb must not be overridden by strafing or navigation
            // suppression, so navigation is released (not suppressed) and the goal tick is
            // skipped.
            boolean isClimbing = (host != null && StrategicClimbManager.isClimbRequested(host));
            if (isClimbing) {
                tm_clearBhop(host);
                tm_suppressNavigation = false;
                try { if (host != null && host.m_6117_()) host.m_5810_(); } catch (Throwable ignored) {}
                try { ci.cancel(); } catch (Throwable ignored) {}
                return;
            }
        } catch (Throwable ignored) {}
        // Skip gun tactics while a gap jump is requested
        try {
            Mob host = getHostMob();
            // Same handling as the climb check, for a pending gap jump.
            boolean isJumping = (host != null && GapJumpManager.isJumpRequested(host));
            if (isJumping) {
                tm_clearBhop(host);
                tm_suppressNavigation = false;
                try { if (host != null && host.m_6117_()) host.m_5810_(); } catch (Throwable ignored) {}
                try { ci.cancel(); } catch (Throwable ignored) {}
                return;
            }
        } catch (Throwable ignored) {}
        // Slide physics advance here every goal tick that is not cancelled above, independent of
        // whether tactics run later.
        try { tm_tickSlide(getHostMob()); } catch (Throwable ignored) {}
        try {
            Mob host = getHostMob();
            // A host whose m_19880_ set contains tm_reviving_lock gets the same movement and
            // targeting reset as a downed host, apart from the slide handling.
            if (host != null && host.m_19880_().contains("tm_reviving_lock")) {
                tm_clearBhop(host);
                tm_applySprintifyBoost(host, false);
                try { host.m_21573_().m_26573_(); } catch (Throwable ignored) {}
                try { host.m_21561_(false); } catch (Throwable ignored) {}
                try { host.m_6710_(null); } catch (Throwable ignored) {}
                try { if (host.m_6117_()) host.m_5810_(); } catch (Throwable ignored) {}
                try { ci.cancel(); } catch (Throwable ignored) {}
                return;
            }
            // When FireDisciplineController.applyHoldFire returns true, the goal tick is skipped
            // so the goal cannot fire this tick.
            if (host != null && FireDisciplineController.applyHoldFire(host)) {
                try { ci.cancel(); } catch (Throwable ignored) {}
                return;
            }
        } catch (Throwable ignored) {}
        // Forcing runs before the tactics so the goal fields it adjusts are already set when the
        // goal's tick runs after this hook.
        forceGunAttackForSuppressionTarget();
        applyGunTactics();
    }

    /**
     * Drives the external sprint boost. When the integration is disabled in config the boost is
     * actively cleared. When the integration is enabled but SprintifyCompat reports the other side
     * absent, only the counter is reset. When active, the counter grows by one per call and is
     * passed on with the step-height setting.
     */
    private void tm_applySprintifyBoost(Mob host, boolean active) {
        if (host == null) return;
        if (!TeamConfig.COMMON.enableSprintifyIntegration.get()) {
            tm_sprintTicks = 0;
            SprintifyCompat.clearBoost(host);
            return;
        }
        if (!SprintifyCompat.isPresent()) {
            tm_sprintTicks = 0;
            return;
        }
        if (active) {
            tm_sprintTicks = Math.min(tm_sprintTicks + 1, Integer.MAX_VALUE);
            SprintifyCompat.applyBoost(host, tm_sprintTicks, TeamConfig.COMMON.sprintifyApplyStepHeight.get());
        } else {
            tm_sprintTicks = 0;
            SprintifyCompat.clearBoost(host);
        }
    }

    /**
     * Refuses to start the goal for a downed host or one whose m_19880_ set contains
     * tm_reviving_lock. Otherwise the goal's own answer stands, and suppression-target forcing
     * runs so the goal's fields already favour firing if it starts.
     */
    @Inject(
            method = { "canUse", "m_8036_" },
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private void onCanUse(CallbackInfoReturnable<Boolean> cir) {
        logOnce();
        try {
            Mob host = getHostMob();
            if (host != null && DownedManager.isDowned(host)) {
                cir.setReturnValue(false);
                return;
            }
        } catch (Throwable ignored) {}
        try {
            Mob host = getHostMob();
            if (host != null && host.m_19880_().contains("tm_reviving_lock")) {
                cir.setReturnValue(false);
                return;
            }
        } catch (Throwable ignored) {}
        forceGunAttackForSuppressionTarget();
    }

    /**
     * Same gating as onCanUse, applied to keeping an already running goal alive.
     */
    @Inject(
            method = { "canContinueToUse", "m_8045_" },
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private void onCanContinueToUse(CallbackInfoReturnable<Boolean> cir) {
        logOnce();
        try {
            Mob host = getHostMob();
            if (host != null && DownedManager.isDowned(host)) {
                cir.setReturnValue(false);
                return;
            }
        } catch (Throwable ignored) {}
        try {
            Mob host = getHostMob();
            if (host != null && host.m_19880_().contains("tm_reviving_lock")) {
                cir.setReturnValue(false);
                return;
            }
        } catch (Throwable ignored) {}
        // 干预对压制目标的强制攻击
        forceGunAttackForSuppressionTarget();
    }

    /**
     * Leaves the goal's answer unchanged. It is used only as a frequent hook to repeat
     * suppression-target forcing.
     */
    @Inject(
            method = { "requiresUpdateEveryTick", "m_183429_" },
            at = @At("HEAD"),
            require = 0,
            remap = false
    )
    private void onRequiresUpdateEveryTick(CallbackInfoReturnable<Boolean> cir) {
        logOnce();
        forceGunAttackForSuppressionTarget();
    }

    /**
     * When the goal stops, bhop and sprint boost are cleared and an active slide is ended, both on
     * the host and in every client's visuals. Otherwise the SWIMMING slide pose could outlive the
     * goal.
     */
    @Inject(method = { "stop", "m_8041_" }, at = @At("HEAD"), require = 0, remap = false)
    private void onStop(CallbackInfo ci) {
        logOnce();
        tm_clearBhop(getHostMob());
        tm_applySprintifyBoost(getHostMob(), false);
        // 结束滑铲状态
        Mob host = getHostMob();
        if (host != null && tm_isSliding) {
            tm_isSliding = false;
            try { host.m_6858_(false); } catch (Throwable ignored) {}
            if (host instanceof ITmEntityMixin mixin) {
                mixin.tm_setVisualSliding(false);
                NetworkHandler.broadcastToAll(new S2CSyncSlideState(host.m_19879_(), false));
            }
            try { host.m_20282_(false); } catch (Throwable ignored) {}
            if (host.m_20089_() == Pose.SWIMMING) {
                host.m_20124_(Pose.STANDING);
            }
        }
    }

    /**
     * Logs the load message at most once, and only when debug is on at that moment.
     */
    private void logOnce() {
        if (!mixinLogged) {
            mixinLogged = true;
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.info("[TaczGunAttackMixin] MIXIN LOADED AND ACTIVE!");
            }
        }
    }

    /**
     * A target counts as a suppression target when SuppressionDummyUtil marks it, or when its team
     * id is the negative encoding of the mob's positive team. For example mob team 3 matches
     * entity team -(3 + 1) = -4. A mob team of 0 or below never matches by team.
     */
    private boolean isSuppressionTarget(LivingEntity entity, Mob mob) {
        if (entity == null || mob == null) return false;
        
        // 检查压制假目标
        if (SuppressionDummyUtil.isSuppressionDummy(entity)) return true;
        
        // 检查敌对团队的压制假目标
        int entityTeam = TeamManager.getTeamId(entity.m_20148_());
        int mobTeam = TeamManager.getTeamId(mob.m_20148_());
        
        if (mobTeam > 0 && entityTeam == -(mobTeam + 1)) {
            return true;
        }
        
        return false;
    }

    /**
     * For squad participants whose target is a suppression target, pushes the goal toward firing
     * at once through reflection. It calls m_21561_(true), starts using the main hand if not
     * already, tries setChargingCrossbow(true), sets the goal's seeTime or seeTimeTicks to 20,
     * raises attackRadiusSqr to cover the current distance and lowers attackDelay or attackTime to
     * 1. Each step is optional: a missing member skips only that step.
     */
    private void forceGunAttackForSuppressionTarget() {
        Mob m = getHostMob();
        if (m == null) return;
        if (!TeamParticipationPolicy.isSquadParticipant(m)) return;
        LivingEntity target = m.m_5448_();
        if (target == null || !isSuppressionTarget(target, m)) return;

        try {
            m.m_21561_(true);
            // 强制保持瞄准状态
            try {
                if (!m.m_6117_()) m.m_6672_(InteractionHand.MAIN_HAND);
            } catch (Throwable ignored) {}
            
            // 尝试设置 TACZ 装填标志
            try {
                // getMethod finds only public methods, including inherited ones. Hosts without
                // this method skip the step.
                Method setCharging = m.getClass().getMethod("setChargingCrossbow", boolean.class);
                setCharging.setAccessible(true);
                setCharging.invoke(m, true);
            } catch (Throwable ignored) {}
            
            // 强制更新目标可见性时间（尝试反射字段 seeTime）
            Field fSee = null;
            // Walks up from the goal class, and the first class that declares either name ends the
            // search.
            for (Class<?> c = this.getClass(); c != null && fSee == null; c = c.getSuperclass()) {
                try { fSee = c.getDeclaredField("seeTime"); } catch (Throwable ignored) {}
                if (fSee == null) {
                    try { fSee = c.getDeclaredField("seeTimeTicks"); } catch (Throwable ignored) {}
                }
            }
            Integer oldSeeTime = null;
            if (fSee != null) {
                fSee.setAccessible(true);
                // The old value is read only for the debug log. A field that is not an Integer
                // leaves it null, which logs as "?".
                try { oldSeeTime = (Integer) fSee.get(this); } catch (Throwable ignored) {}
                // 保持一段可见时间，20游戏刻（1秒）
                fSee.set(this, 20);
            }
            
            // 确保攻击半径足够
            Field fRad = null;
            // 64 is used when the radius field is missing or holds neither a Float nor a Double.
            // In that case the radius cannot be raised and far stays as computed against 64.
            double radiusSqr = 64.0; // 默认 8^2
            try {
                for (Class<?> c = this.getClass(); c != null && fRad == null; c = c.getSuperclass()) {
                    try { fRad = c.getDeclaredField("attackRadiusSqr"); } catch (Throwable ignored) {}
                }
                if (fRad != null) {
                    fRad.setAccessible(true);
                    Object v = fRad.get(this);
                    if (v instanceof Float) radiusSqr = ((Float) v).doubleValue();
                    else if (v instanceof Double) radiusSqr = (Double) v;
                }
            } catch (Throwable ignored) {}

            double d2 = m.m_20280_(target);
            boolean far = d2 > radiusSqr;
            try {
                // Raises the radius to just past the current squared distance. Example: target 10
                // blocks away gives d2 100; a radius of 64 becomes 101 and far turns false. The
                // value is written as float or double to match the field.
                if (fRad != null && far) {
                    // 抬高攻击半径以覆盖当前距离
                    double need = d2 + 1.0;
                    if (radiusSqr < need) {
                        if (fRad.getType() == float.class || fRad.getType() == Float.class) {
                            fRad.set(this, (float) need);
                        } else {
                            fRad.set(this, need);
                        }
                        radiusSqr = need;
                        far = false;
                    }
                }
            } catch (Throwable ignored) {}
            
            // 将攻击冷却压到 1
            Field fDelay = null;
            for (Class<?> c = this.getClass(); c != null && fDelay == null; c = c.getSuperclass()) {
                try { fDelay = c.getDeclaredField("attackDelay"); } catch (Throwable ignored) {}
                if (fDelay == null) {
                    try { fDelay = c.getDeclaredField("attackTime"); } catch (Throwable ignored) {}
                }
            }
            if (fDelay != null) {
                fDelay.setAccessible(true);
                int old = 0;
                try { old = (Integer) fDelay.get(this); } catch (Throwable ignored) {}
                // 根据距离调节每次尝试的间隔，但最多为1以保持连贯
                if (far && old == 0) {
                    fDelay.set(this, 1);
                } else if (!far && old > 1) {
                    fDelay.set(this, 1);
                }
            }

            // Logs only when f_19797_ is a multiple of 40, so each host logs about once per 40 of
            // its ticks.
            if (TeamConfig.COMMON.debug.get() && m.f_19797_ % 40 == 0) {
                TeamManagementMod.LOGGER.info("[SuppressionFix] TACZ: {} targeting {} - seeTime: {} -> {}",
                    m.m_7755_().getString(), target.m_7755_().getString(), oldSeeTime != null ? oldSeeTime : "?", 20);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Replaces one sensing call inside the goal's tick. The original result wins when true;
     * otherwise a target behind breakable glass on a direct fire line also counts as seen, so the
     * goal keeps aiming and firing through the glass.
     */
    @Redirect(
            method = { "tick", "m_8037_" },
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/sensing/Sensing;m_148306_(Lnet/minecraft/world/entity/Entity;)Z"),
            remap = false,
            require = 0
    )
    private boolean tm_treatBreakableGlassAsGunLineOfSight(Sensing sensing, Entity entity) {
        try {
            if (sensing.m_148306_(entity)) return true;
        } catch (Throwable ignored) {}

        try {
            Mob host = getHostMob();
            if (host == null || !(entity instanceof LivingEntity target)) return false;
            return LineOfFirePolicy.isBreakableGlassDirectFire(host, target);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * When the target is reachable by direct fire through breakable glass, sets the goal's seeTime
     * or seeTimeTicks to 20, clears the no-line-of-sight counter and turns the head toward the
     * target at the configured speeds. The goal then behaves as if the target were visible.
     */
    private void tm_primeBreakableGlassDirectFire(Mob host, LivingEntity target) {
        if (host == null || target == null) return;
        try {
            if (!LineOfFirePolicy.isBreakableGlassDirectFire(host, target)) return;

            Field fSee = null;
            for (Class<?> c = this.getClass(); c != null && fSee == null; c = c.getSuperclass()) {
                try { fSee = c.getDeclaredField("seeTime"); } catch (Throwable ignored) {}
                if (fSee == null) {
                    try { fSee = c.getDeclaredField("seeTimeTicks"); } catch (Throwable ignored) {}
                }
            }
            if (fSee != null) {
                fSee.setAccessible(true);
                fSee.set(this, 20);
            }

            tm_gunNoLosTicks = 0;
            try {
                host.m_21563_().m_24960_(
                        target,
                        TeamConfig.COMMON.rangedLookYawSpeed.get().floatValue(),
                        TeamConfig.COMMON.rangedLookPitchSpeed.get().floatValue()
                );
            } catch (Throwable ignored) {}
        } catch (Throwable ignored) {}
    }

    /**
     * Chooses this tick's movement before the goal's own tick runs. An early return hands control
     * back to that tick with whatever navigation gate was set. Steps in order: participation and
     * offscreen gates, cortex decision, team order, glass priming, sprint boost and navigation
     * gating, climb and gap checks, intent navigation, stuck sampling, continuing an active
     * skirmish, rush chasing, small-border stuck recovery, gun range tuning and border clamp,
     * range chasing, threat assessment, cover posture, cover or sidestep retreat, and finally
     * strafing and eye contact.
     */
    private void applyGunTactics() {
        Mob host = getHostMob();
        if (host == null) return;
        // Non-participants get every tactic cleared and navigation released, so the goal runs
        // unchanged.
        if (!TeamParticipationPolicy.isSquadParticipant(host)) {
            tm_clearBhop(host);
            tm_applySprintifyBoost(host, false);
            tm_suppressNavigation = false;
            tm_allowNavOnce = false;
            return;
        }
        // Close-combat flags are read once here and reused by the cortex range override below.
        // tm_applyFeintStrafe reads them again for itself.
        CortexTacticalState.TacticalFlags closeFlags = CortexTacticalState.get(host.m_20148_());
        try {
            // When OffscreenAiUtil says combat tactics should be off, all movement state is
            // cleared and the goal runs unchanged.
            if (OffscreenAiUtil.shouldDisableCombatTactics(host)) {
                tm_clearBhop(host);
                tm_applySprintifyBoost(host, false);
                tm_suppressNavigation = false;
                tm_allowNavOnce = false;
                return;
            }
        } catch (Throwable ignored) {}

        // --- TacticalCortex Instinct Integration ---
        try {
            // Maps the cortex decision onto local state: strafe decisions fix the side and
            // suppress navigation, SLIDE forces a slide when off cooldown, BHOP opens a bhop
            // window, and CLIMB_HIGH requests a climb. Later steps in this tick can still override
            // these choices.
            TacticalCortex.CortexAction decision = TacticalCortex.getCurrentDecision(host);
            if (decision != TacticalCortex.CortexAction.NONE) {
                if (decision == TacticalCortex.CortexAction.STRAFE_LEFT) {
                    tm_gunStrafeRight = false;
                    tm_suppressNavigation = true;
                } else if (decision == TacticalCortex.CortexAction.STRAFE_RIGHT) {
                    tm_gunStrafeRight = true;
                    tm_suppressNavigation = true;
                } else if (decision == TacticalCortex.CortexAction.SLIDE) {
                    if (!tm_isSliding && tm_slideCooldown <= 0) {
                        // The large multiplier turns any small configured chance into one of 1 or
                        // more, so the roll in tm_tryTriggerSlide almost surely passes. The guard
                        // here still respects the slide cooldown.
                        tm_tryTriggerSlide(host, 1000.0); // 强制触发
                    }
                } else if (decision == TacticalCortex.CortexAction.BHOP) {
                    tm_forceStartBhop(host);
                } else if (decision == TacticalCortex.CortexAction.CLIMB_HIGH) {
                    StrategicClimbManager.requestClimb(host);
                }

                // Dynamic range override based on decision
                if (decision == TacticalCortex.CortexAction.CLOSE_RANGE ||
                    decision == TacticalCortex.CortexAction.LONG_RANGE ||
                    decision == TacticalCortex.CortexAction.MEDIUM_RANGE) {
                        // Range decisions map to 5, 16 or 35 blocks. A cortex overrideRangeMax
                        // replaces that value, and during close combat preferredRangeMax wins over
                        // both. The field is written only when it differs by more than 1.
                        // getDouble works for primitive float and double fields; other field types
                        // throw and are skipped.
                        Field fRange = tm_getTaczPreferredRangeField();
                        if (fRange != null) {
                            double targetRange = (decision == TacticalCortex.CortexAction.CLOSE_RANGE) ? 5.0 : 
                                                 (decision == TacticalCortex.CortexAction.LONG_RANGE) ? 35.0 : 16.0;
                            if (closeFlags != null && closeFlags.overrideRangeMax != null) {
                                targetRange = closeFlags.overrideRangeMax;
                            }
                            if (closeFlags != null && closeFlags.closeCombatActive && closeFlags.preferredRangeMax != null) {
                                targetRange = closeFlags.preferredRangeMax;
                            }
                            try {
                                double current = fRange.getDouble(this);
                                if (Math.abs(current - targetRange) > 1.0) fRange.set(this, targetRange);
                            } catch (Exception ignored) {}
                        }
                }

                if (decision == TacticalCortex.CortexAction.STRAFE_LEFT) {
                } else if (decision == TacticalCortex.CortexAction.STRAFE_RIGHT) {
                }
            }
        } catch (Throwable ignored) {}
        // -------------------------------------------

        CompoundTag tag = host.getPersistentData();
        // AMBUSH holds position: no reloading posture, skirmishing, chasing, stuck recovery or
        // strafing. MARCH and the rush orders (ONSLAUGHT, PINCER) keep tactics running even
        // without a target.
        boolean ambushHold = false;
        TeamOrders.Order tm_order = null;
        try {
            int teamId = TeamManager.getTeamId(host.m_20148_());
            tm_order = TeamOrders.getOrder(teamId);
            ambushHold = (tm_order == TeamOrders.Order.AMBUSH);
        } catch (Throwable ignored) {}
        boolean tm_marchDirective = (tm_order == TeamOrders.Order.MARCH);
        boolean tm_rushDirective = (tm_order == TeamOrders.Order.ONSLAUGHT || tm_order == TeamOrders.Order.PINCER);

        LivingEntity target = host.m_5448_();

        // 无目标时只有 RUSH/MARCH 指令继续
        if (target == null && !tm_rushDirective && !tm_marchDirective) return;
        // Priming runs before any line-of-sight test in this tick, so a glass-blocked target is
        // not counted as lost.
        if (target != null) {
            tm_primeBreakableGlassDirectFire(host, target);
        }
        
        // The sprint boost stays on for every remaining path this tick; only the early exits above
        // clear it.
        tm_applySprintifyBoost(host, true);

        // Reset gating each tick; branches below will opt-in to allow navigation for this tick.
        tm_allowNavOnce = false;
        // Cancel navigation each tick while in active combat/skirmish/cover AI; navigation guard blocks all moveTo calls unless explicitly allowed.
        tm_suppressNavigation = true;
        // Keep TACZ goal running by clearing its stop flag
        try {
            // The goal's stopped field is cleared by reflection. Only NoSuchFieldException moves
            // the search to the superclass; any other failure ends it through the outer catch.
            Field fStopped = null;
            for (Class<?> c = this.getClass(); c != null && fStopped == null; c = c.getSuperclass()) {
                try { fStopped = c.getDeclaredField("stopped"); } catch (NoSuchFieldException ignored) {}
            }
            if (fStopped != null) {
                fStopped.setAccessible(true);
                fStopped.setBoolean(this, false);
            }
        } catch (Throwable ignored) {}

        // --- Strategic Climb interaction (Guns) ---
        try {
            // 1. Check Intent Path Nodes first
            Vec3 climbTarget = IntentPathFollower.getUpcomingClimbTarget(host, 3.0);
            
            // 2. Fallback: scan the surroundings for a combat climb target
            if (climbTarget == null) {
                // Without an upcoming climb node on the intent path, a local scan within 3 blocks
                // may still find a climb target.
                climbTarget = IntentPathFollower.scanForCombatClimbTarget(host, 3.0);
            }

            // Only climb-capable team mobs get a climb request. The target point itself is used
            // only for the debug message.
            if (climbTarget != null && StrategicClimbManager.isClimbCapableTeamMob(host)) {
                StrategicClimbManager.requestClimb(host);
                if (TeamConfig.COMMON.debug.get()) {
                    TeamManagementMod.LOGGER.debug("[IntentPath] Started climb execution to {}", climbTarget);
                }
            }
            // Gap jump checks run every tactics tick, whether or not a climb was requested.
            IntentPathFollower.checkAndTriggerGapJump(host);
        } catch (Throwable ignored) {}
        
        // Intent-based navigation to regain Line of Sight
        if (tm_intentNavActive && (target == null || !target.m_6084_())) {
            // An active intent path is dropped when the target is null or fails m_6084_, with no
            // cooldown and no memory record.
            IntentNavigator.cancel(host);
            tm_intentNavActive = false;
        }
        // Start intent navigation if we have a target but no LOS for extended period
        if (target != null && !tm_intentNavActive && tm_intentNavCooldown <= 0) {
            // A new intent path starts only after gunNoLos ticks reach intentNavLosThresholdTicks.
            // The mode comes from learned cortex memory or a coin flip between AGGRESSIVE and
            // TACTICAL.
            try {
                if (TeamConfig.COMMON.intentNavEnabled.get()) {
                    // Check if we've been without LOS long enough
                    if (tm_gunNoLosTicks >= TeamConfig.COMMON.intentNavLosThresholdTicks.get()) {
                        IntentPathfinder.IntentMode mode;
                        if (TeamConfig.COMMON.intentNavLearnMode.get()) {
                            // Use cortex memory to select best mode
                            mode = IntentCortexMemory.selectMode(host);
                        } else {
                            // Use default: random between AGGRESSIVE and TACTICAL
                            mode = host.m_217043_().m_188499_() 
                                ? IntentPathfinder.IntentMode.AGGRESSIVE
                                : IntentPathfinder.IntentMode.TACTICAL;
                        }
                        double maxDist = TeamConfig.COMMON.intentNavMaxDistance.get();
                        // tm_intentNavActive is set only when IntentNavigator accepts the path, so
                        // a refused start retries on the next tick without any cooldown.
                        if (IntentNavigator.startPath(host, target, mode, maxDist)) {
                            tm_intentNavActive = true;
                            if (TeamConfig.COMMON.debug.get()) {
                                TeamManagementMod.LOGGER.debug("[IntentNav] Started {} navigation to regain LOS", mode);
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {}
        }
        // Continue intent navigation
        if (tm_intentNavActive) {
            try {
                // SUCCESS and FAILED end the path, set a cooldown (20 ticks longer after failure)
                // and record the mode's result for learning. Any other state means the path is in
                // progress: the method returns so no other movement competes with it, and
                // decrements the cooldown here because the decrement below is skipped.
                IntentNavigator.NavState navState = IntentNavigator.tick(host);
                if (navState == IntentNavigator.NavState.SUCCESS) {
                    tm_intentNavActive = false;
                    tm_intentNavCooldown = TeamConfig.COMMON.intentCooldownTicks.get();
                    // Record success in memory
                    IntentPathfinder.IntentMode usedMode = IntentNavigator.getCurrentMode(host);
                    if (usedMode != null) {
                        IntentCortexMemory.recordResult(
                            host, usedMode, IntentCortexMemory.IntentResult.SUCCESS);
                    }
                } else if (navState == IntentNavigator.NavState.FAILED) {
                    tm_intentNavActive = false;
                    tm_intentNavCooldown = TeamConfig.COMMON.intentCooldownTicks.get() + 20; // Extra cooldown on failure
                    // Record failure in memory
                    IntentPathfinder.IntentMode usedMode = IntentNavigator.getCurrentMode(host);
                    if (usedMode != null) {
                        IntentCortexMemory.recordResult(
                            host, usedMode, IntentCortexMemory.IntentResult.FAILED);
                    }
                } else {
                    // Navigation in progress - continue without other movement
                    if (tm_intentNavCooldown > 0) tm_intentNavCooldown--;
                    return;
                }
            } catch (Throwable ignored) {
                // An exception ends intent navigation without a cooldown or memory record, so it
                // may restart on the next eligible tick.
                tm_intentNavActive = false;
            }
        }
        // Counts the cooldown down on every tick that reaches this point.
        if (tm_intentNavCooldown > 0) tm_intentNavCooldown--;

        // Resolve a stable "track" position even when LOS is momentarily lost.
        Vec3 targetPos = (target != null) ? target.m_20182_() : host.m_20182_().m_82549_(host.m_20154_().m_82490_(10.0));

        // Marks the target's position in the shared heatmap, which later feeds tm_getMalice and
        // tm_avoidMalice.
        try { if (target != null) MaliceHeatmap.markEnemy(host.m_9236_(), target); } catch (Throwable ignored) {}
        long now = 0L;
        try { now = host.m_9236_().m_46467_(); } catch (Throwable ignored) {}
        // Position is sampled once per world time. Moving less than 0.03 blocks horizontally
        // (squared under 0.0009) counts as stuck, for example 0.02 gives 0.0004. Any larger move
        // resets the count.
        if (now != tm_lastStuckCheckTick) {
            tm_lastStuckCheckTick = now;
            double sx = host.m_20185_();
            double sz = host.m_20189_();
            double mdx = sx - tm_lastStuckX;
            double mdz = sz - tm_lastStuckZ;
            if (!Double.isNaN(tm_lastStuckX) && !Double.isNaN(tm_lastStuckZ) && (mdx * mdx + mdz * mdz) < 0.0009) {
                tm_stuckPosTicks = Math.min(tm_stuckPosTicks + 1, 2000);
            } else {
                tm_stuckPosTicks = 0;
            }
            tm_lastStuckX = sx;
            tm_lastStuckZ = sz;
        }
        // 保持 TACZ 的装填状态，埋伏时除外
        try { 
            if (!ambushHold && !host.m_6117_()) {
                host.m_6672_(InteractionHand.MAIN_HAND); 
            }
        } catch (Throwable ignored) {}

        // A stored skirmish lasts while the world time is at or before TM_GunSkirmishUntil. During
        // it the host keeps heading to the stored point instead of re-evaluating threats. A
        // missing key gives 0, which ends at once.
        long skirmishUntil = 0L;
        try { skirmishUntil = tag.m_128454_("TM_GunSkirmishUntil"); } catch (Throwable ignored) {}
        if (!ambushHold && now <= skirmishUntil) {
            boolean postureHiding = false;
            try {
                // Hiding means a cover anchor exists and its hide window is still open. m_5810_ is
                // called during hiding, and hiding decides whether a successful move ends the tick
                // below.
                postureHiding = GunnerCombatPostureController.hasCoverAnchor(tag)
                        && now <= tag.m_128454_("TM_GunCoverHideUntil");
                if (postureHiding) host.m_5810_();
            } catch (Throwable ignored) {}
            // The stored point is clamped and written back, so every later tick of this skirmish
            // starts from the in-border position.
            double tx = tag.m_128459_("TM_GunSkirmishX"), ty = tag.m_128459_("TM_GunSkirmishY"), tz = tag.m_128459_("TM_GunSkirmishZ");
            Vec3 sk = new Vec3(tx, ty, tz);
            sk = tm_clampToWorldBorder(host, sk, 0.75);
            try {
                tag.m_128347_("TM_GunSkirmishX", sk.f_82479_);
                tag.m_128347_("TM_GunSkirmishY", sk.f_82480_);
                tag.m_128347_("TM_GunSkirmishZ", sk.f_82481_);
            } catch (Throwable ignored) {}
            MacroPathPlanner.DriveResult driveResult = MacroPathPlanner.DriveResult.FAILED;
            try {
                double v = Math.abs(sk.f_82480_ - host.m_20186_());
                // The macro planner is used only for a height gap over 0.5, when f_19862_ is set,
                // or after 10 stuck ticks. Otherwise driveResult keeps its FAILED default.
                if (v > 0.5 || host.f_19862_ || tm_stuckPosTicks >= 10) {
                    driveResult = MacroPathPlanner.tryDriveTowardsDetailed(host, sk, host.m_6113_());
                    if (MacroPathPlanner.shouldUseLocalFallback(driveResult)
                            && (sk.f_82480_ - host.m_20186_()) > 0.5
                            && StrategicClimbManager.isClimbCapableTeamMob(host)) {
                        StrategicClimbManager.requestClimb(host);
                    }
                }
            } catch (Throwable ignored) {}
            boolean moved = false;
            // When the planner result asks for local handling, navigation is stopped and one
            // guarded moveTo is allowed, then a direct combat move is tried unless the host or the
            // point is in the checked fluid.
            boolean allowLocalFallback = MacroPathPlanner.shouldUseLocalFallback(driveResult);
            if (allowLocalFallback) {
                tm_stopNavigation(host);
                tm_allowNavOnce = true;
                // 如果太靠近水面，不移动
                try { 
                    if (tm_isInOrAboveWater(host) || tm_isWaterAt(host, sk)) {
                        // 保持行为但不移动
                    } else {
                        moved = tm_tryCombatMove(host, sk.f_82479_, sk.f_82480_, sk.f_82481_, TeamConfig.COMMON.gunSkirmishNavSpeed.get());
                    }
                } catch (Throwable ignored) {}
            }
            // With predictive aiming, the head turns to the computed intercept point (aimed at
            // mid-height of the target) only while the target is visible or glass-reachable;
            // otherwise it looks at the target itself.
            if (TeamConfig.COMMON.rangedMaintainEyeContact.get()) {
                try {
                    float yaw = TeamConfig.COMMON.rangedLookYawSpeed.get().floatValue();
                    float pitch = TeamConfig.COMMON.rangedLookPitchSpeed.get().floatValue();
                    if (target != null && TeamConfig.COMMON.predictiveAimingEnabled.get()) {
                        double speed = PredictiveAimingUtil.getProjectileSpeed(host);
                        Vec3 aim = PredictiveAimingUtil.getInterceptPoint(host.m_146892_(), target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0), target.m_20184_(), speed);
                        // 检查是否在可见范围内
                        if (host.m_142582_(target) || DetectionUtil.hasSmartLineOfSight(host, target)
                                || LineOfFirePolicy.isBreakableGlassDirectFire(host, target)) {
                            host.m_21563_().m_24950_(aim.f_82479_, aim.f_82480_, aim.f_82481_, yaw, pitch);
                        } else {
                            host.m_21563_().m_24960_(target, yaw, pitch);
                        }
                    } else {
                        host.m_21563_().m_24960_(target, yaw, pitch);
                    }
                } catch (Throwable ignored) {}
            }
            // A non-FAILED planner result owns movement this tick. A hiding host that moved also
            // stops here. Every other case strafes in place, with navigation left running because
            // fromSkirmish is true.
            if (driveResult != MacroPathPlanner.DriveResult.FAILED) {
                return;
            }
            if (postureHiding && moved) {
                return;
            }
            // 动态侧移不依赖导航
            tm_applyFeintStrafe(host, target, true);
            return;
        }

        boolean hasLos = false;
        try { 
            hasLos = DetectionUtil.hasSmartLineOfSight(host, target)
                    || LineOfFirePolicy.isBreakableGlassDirectFire(host, target);
        } catch (Throwable ignored) {}
        
        // Ticks without sight, counting glass direct fire as sight, feed the intent-navigation and
        // skirmish thresholds.
        if (!hasLos) tm_gunNoLosTicks++; else tm_gunNoLosTicks = 0;

        // dist is horizontal only. inRange needs a positive detection range, so an unknown range
        // never counts as in range.
        double detectionRange = 0.0;
        try { detectionRange = DetectionUtil.getDetectionRange(host, target); } catch (Throwable ignored) {}
        double dxAll = targetPos.f_82479_ - host.m_20185_();
        double dzAll = targetPos.f_82481_ - host.m_20189_();
        double dist = Math.sqrt(dxAll*dxAll + dzAll*dzAll);
        boolean inRange = (detectionRange > 0 && dist <= detectionRange);
        boolean hasFov = false;
        try {
            if (target != null) hasFov = DetectionUtil.isTargetInFov(host, target);
        } catch (Throwable ignored) {}

        // RUSH: 强制枪械单位接近（避免卡在远距离站桩）
        if (!ambushHold && tm_rushDirective) {
            // The chase threshold is 85% of detection range with a floor of 6, or 12 when the
            // range is unknown. Example: range 40 gives 34; range 5 gives 6.
            double chaseThresh = (detectionRange > 0.0) ? Math.max(6.0, detectionRange * 0.85) : 12.0;
            if (dist > chaseThresh) {
                Vec3 dest = targetPos;
                try {
                    // For PINCER, the destination is a point on a ring around the pincer anchor.
                    // The middle direction is the reversed base direction, and each flank rotates
                    // it by the configured angle (left positive, right negative). Example: base
                    // (0,0,1), 45 degrees, left flank, radius 10 gives anchor plus about (7.07, 0,
                    // -7.07).
                    if (tm_order == TeamOrders.Order.PINCER) {
                        int teamId = TeamManager.getTeamId(host.m_20148_());
                        TeamOrders.PincerState s = TeamOrders.getPincerState(teamId);
                        if (s != null && s.pincerAnchorPos != null && s.pincerBaseDir != null) {
                            Vec3 anchor = s.pincerAnchorPos;
                            Vec3 base = s.pincerBaseDir;
                            Vec3 baseXZ = new Vec3(base.f_82479_, 0.0, base.f_82481_);
                            // A base direction with no horizontal length falls back to +Z so
                            // normalising it cannot divide by zero.
                            if (baseXZ.m_82556_() < 1.0E-6) baseXZ = new Vec3(0.0, 0.0, 1.0);
                            Vec3 middleDir = baseXZ.m_82541_().m_82490_(-1.0);
                            double thetaRad = Math.toRadians(TeamConfig.COMMON.pincerFlankAngleDegrees.get().doubleValue());
                            TeamOrders.PincerPlank plank = TeamOrders.getPincerPlank(teamId, host.m_20148_());
                            Vec3 dir;
                            if (plank == TeamOrders.PincerPlank.LEFT) {
                                dir = tm_rotateXZ(middleDir, thetaRad);
                            } else if (plank == TeamOrders.PincerPlank.RIGHT) {
                                dir = tm_rotateXZ(middleDir, -thetaRad);
                            } else {
                                dir = middleDir;
                            }
                            double ringRadius = TeamConfig.COMMON.pincerRingRadiusBlocks.get().doubleValue();
                            dest = anchor.m_82549_(dir.m_82490_(ringRadius));
                        }
                    }
                } catch (Throwable ignored) {}
                dest = tm_clampToWorldBorder(host, dest, 0.75);
                MacroPathPlanner.DriveResult driveResult = MacroPathPlanner.DriveResult.FAILED;
                try {
                    double v = Math.abs(dest.f_82480_ - host.m_20186_());
                    if (v > 0.5 || host.f_19862_ || tm_stuckPosTicks >= 10) {
                        driveResult = MacroPathPlanner.tryDriveTowardsDetailed(host, dest, host.m_6113_());
                        if (MacroPathPlanner.shouldUseLocalFallback(driveResult)
                                && (dest.f_82480_ - host.m_20186_()) > 0.5
                                && StrategicClimbManager.isClimbCapableTeamMob(host)) {
                            StrategicClimbManager.requestClimb(host);
                        }
                    }
                } catch (Throwable ignored) {}
                // Local fallback here releases navigation entirely, instead of stopping it, and
                // also grants one guarded moveTo.
                if (MacroPathPlanner.shouldUseLocalFallback(driveResult)) {
                    tm_suppressNavigation = false;
                    tm_allowNavOnce = true;
                    try { 
                        if (!tm_isInOrAboveWater(host) && !tm_isWaterAt(host, dest)) {
                            tm_tryCombatMove(host, dest.f_82479_, dest.f_82480_, dest.f_82481_, TeamConfig.COMMON.gunSkirmishNavSpeed.get());
                        }
                    } catch (Throwable ignored) {}
                }
                // Either way the rush branch ends the tick, so once the target is beyond the chase
                // threshold no skirmish, cover or strafe logic runs.
                if (driveResult != MacroPathPlanner.DriveResult.FAILED) {
                    if (TeamConfig.COMMON.rangedMaintainEyeContact.get()) {
                        try {
                            float yaw = TeamConfig.COMMON.rangedLookYawSpeed.get().floatValue();
                            float pitch = TeamConfig.COMMON.rangedLookPitchSpeed.get().floatValue();
                            if (target != null) host.m_21563_().m_24960_(target, yaw, pitch);
                            else host.m_21563_().m_24950_(dest.f_82479_, dest.f_82480_, dest.f_82481_, yaw, pitch);
                        } catch (Throwable ignored) {}
                    }
                    return;
                }
                if (TeamConfig.COMMON.rangedMaintainEyeContact.get()) {
                    try {
                        float yaw = TeamConfig.COMMON.rangedLookYawSpeed.get().floatValue();
                        float pitch = TeamConfig.COMMON.rangedLookPitchSpeed.get().floatValue();
                        if (target != null) host.m_21563_().m_24960_(target, yaw, pitch);
                        else host.m_21563_().m_24950_(dest.f_82479_, dest.f_82480_, dest.f_82481_, yaw, pitch);
                    } catch (Throwable ignored) {}
                }
                return;
            }
        }

        // Stuck recovery (小型世界边界内卡住时做一次轻量脱困，不影响压制状态)
        if (!ambushHold && tm_stuckPosTicks >= 20) {
            try {
                if (host.m_9236_() instanceof ServerLevel sl) {
                    WorldBorder wb = sl.m_6857_();
                    if (wb != null) {
                        double bSize = wb.m_61959_();
                        if (bSize > 0.0 && bSize <= 32.0 && bSize < 5.9999967E07) {
                            double ax = host.m_20185_() - targetPos.f_82479_;
                            double az = host.m_20189_() - targetPos.f_82481_;
                            double al = Math.sqrt(ax * ax + az * az);
                            if (al < 1.0E-4) {
                                double ang = host.m_217043_().m_188500_() * Math.PI * 2.0;
                                ax = Math.cos(ang);
                                az = Math.sin(ang);
                                al = 1.0;
                            }
                            ax /= al;
                            az /= al;
                            double perpX = -az;
                            double perpZ = ax;
                            double side = host.m_217043_().m_188499_() ? 1.0 : -1.0;

                            double away = 3.5;
                            double sideStep = 2.0;
                            Vec3 dest = new Vec3(
                                    host.m_20185_() + ax * away + perpX * sideStep * side,
                                    host.m_20186_(),
                                    host.m_20189_() + az * away + perpZ * sideStep * side
                            );
                            dest = tm_clampToWorldBorder(host, dest, 0.75);
                            // Recovery runs only if the clamped point is more than 1 block away
                            // (squared over 1); otherwise the border leaves nothing to gain.
                            if (dest.m_82557_(host.m_20182_()) > 1.0) {
                                MacroPathPlanner.DriveResult driveResult = MacroPathPlanner.DriveResult.FAILED;
                                try {
                                    double v = Math.abs(dest.f_82480_ - host.m_20186_());
                                    if (v > 0.5 || host.f_19862_ || tm_stuckPosTicks >= 10) {
                                        driveResult = MacroPathPlanner.tryDriveTowardsDetailed(host, dest, host.m_6113_());
                                        if (MacroPathPlanner.shouldUseLocalFallback(driveResult)
                                                && (dest.f_82480_ - host.m_20186_()) > 0.5
                                                && StrategicClimbManager.isClimbCapableTeamMob(host)) {
                                            StrategicClimbManager.requestClimb(host);
                                        }
                                    }
                                } catch (Throwable ignored) {}

                                // The recovery point is stored as a 20-tick skirmish, so the
                                // following ticks keep heading there through the skirmish branch.
                                try {
                                    tag.m_128356_("TM_GunSkirmishUntil", now + 20L);
                                    tag.m_128347_("TM_GunSkirmishX", dest.f_82479_);
                                    tag.m_128347_("TM_GunSkirmishY", dest.f_82480_);
                                    tag.m_128347_("TM_GunSkirmishZ", dest.f_82481_);
                                } catch (Throwable ignored) {}

                                boolean moved = false;
                                if (MacroPathPlanner.shouldUseLocalFallback(driveResult)) {
                                    tm_stopNavigation(host);
                                    tm_allowNavOnce = true;
                                    try {
                                        if (!tm_isInOrAboveWater(host) && !tm_isWaterAt(host, dest)) {
                                            moved = tm_tryCombatMove(host, dest.f_82479_, dest.f_82480_, dest.f_82481_, TeamConfig.COMMON.gunSkirmishNavSpeed.get());
                                        }
                                    } catch (Throwable ignored) {
                                        moved = false;
                                    }
                                }

                                if (TeamConfig.COMMON.rangedMaintainEyeContact.get()) {
                                    try {
                                        float yaw = TeamConfig.COMMON.rangedLookYawSpeed.get().floatValue();
                                        float pitch = TeamConfig.COMMON.rangedLookPitchSpeed.get().floatValue();
                                        if (target != null) host.m_21563_().m_24960_(target, yaw, pitch);
                                        else host.m_21563_().m_24950_(dest.f_82479_, dest.f_82480_, dest.f_82481_, yaw, pitch);
                                    } catch (Throwable ignored) {}
                                }

                                // Resetting the counter means another recovery needs 20 fresh
                                // stuck ticks. When nothing moved, the tick falls through to the
                                // normal tactics.
                                tm_stuckPosTicks = 0;
                                if (driveResult != MacroPathPlanner.DriveResult.FAILED) {
                                    return;
                                }
                                if (moved) {
                                    return;
                                }
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {}
        }

        // TACZ preferred range: close-range guns chase when too far, long-range guns back off harder when too close
        boolean taczAllowChaseForRange = false;
        // Set only for the chase case below; when true the tactics hand movement to the goal for
        // this tick.
        boolean taczRangeTooClose = false;
        try {
            // Refreshes gun type, fire rate and the derived scales, then buckets the distance
            // against a per-type band. The band is detectionRange times the type's min and max
            // fractions, clamped to the absolute limits.
            tm_updateTaczGunTuning(host);
            if (tm_taczHasData
                    && TeamConfig.COMMON.taczGunTacticsEnabled.get()
                    && TeamConfig.COMMON.taczGunPreferredRangeEnabled.get()) {
                boolean requireDet = TeamConfig.COMMON.taczGunPreferredRangeRequireDetectionRange.get();
                // With requireDet on and no detection range, no band is computed and no range
                // flags are set.
                if (requireDet && detectionRange <= 0.0) {
                    // Can't reliably bucket range without detection range -> do nothing.
                } else {
                    // An unlisted type keeps both fractions at 0, so both band edges clamp to
                    // absMin.
                    String type = tm_taczType;
                    double minFrac = 0.0, maxFrac = 0.0;
                    if ("shotgun".equals(type)) {
                        minFrac = TeamConfig.COMMON.taczGunRangeShotgunMinFrac.get();
                        maxFrac = TeamConfig.COMMON.taczGunRangeShotgunMaxFrac.get();
                    } else if ("smg".equals(type)) {
                        minFrac = TeamConfig.COMMON.taczGunRangeSmgMinFrac.get();
                        maxFrac = TeamConfig.COMMON.taczGunRangeSmgMaxFrac.get();
                    } else if ("pistol".equals(type)) {
                        minFrac = TeamConfig.COMMON.taczGunRangePistolMinFrac.get();
                        maxFrac = TeamConfig.COMMON.taczGunRangePistolMaxFrac.get();
                    } else if ("rifle".equals(type)) {
                        minFrac = TeamConfig.COMMON.taczGunRangeRifleMinFrac.get();
                        maxFrac = TeamConfig.COMMON.taczGunRangeRifleMaxFrac.get();
                    } else if ("mg".equals(type)) {
                        minFrac = TeamConfig.COMMON.taczGunRangeMgMinFrac.get();
                        maxFrac = TeamConfig.COMMON.taczGunRangeMgMaxFrac.get();
                    } else if ("sniper".equals(type)) {
                        minFrac = TeamConfig.COMMON.taczGunRangeSniperMinFrac.get();
                        maxFrac = TeamConfig.COMMON.taczGunRangeSniperMaxFrac.get();
                    } else if ("rpg".equals(type)) {
                        minFrac = TeamConfig.COMMON.taczGunRangeRpgMinFrac.get();
                        maxFrac = TeamConfig.COMMON.taczGunRangeRpgMaxFrac.get();
                    }

                    double absMin = TeamConfig.COMMON.taczGunPreferredRangeAbsMin.get();
                    double absMax = TeamConfig.COMMON.taczGunPreferredRangeAbsMax.get();
                    // absMax is lowered to the border size when a real border is smaller, so a
                    // desired distance never exceeds the arena.
                    try {
                        if (host.m_9236_() instanceof ServerLevel sl) {
                            WorldBorder wb = sl.m_6857_();
                            if (wb != null) {
                                double bSize = wb.m_61959_();
                                if (bSize < 5.9999967E07 && bSize > 0.0 && absMax > bSize) {
                                    absMax = bSize;
                                }
                            }
                        }
                    } catch (Throwable ignored) {}
                    // Reversed config limits are swapped so tm_clamp gets a valid range.
                    if (absMax < absMin) {
                        double tmp = absMax;
                        absMax = absMin;
                        absMin = tmp;
                    }
                    if (absMax < absMin) absMax = absMin;

                    // Example: detection 40 with fractions 0.3 and 0.8 gives a band of 12 to 32
                    // before the absolute clamp. -1 means no band.
                    double desiredMin = -1.0, desiredMax = -1.0;
                    if (detectionRange > 0.0) {
                        desiredMin = tm_clamp(detectionRange * minFrac, absMin, absMax);
                        desiredMax = tm_clamp(detectionRange * maxFrac, absMin, absMax);
                    }

                    // Shotgun, SMG and pistol chase when beyond the band and in sight. Sniper, RPG
                    // and MG back off harder when inside the minimum. Rifles and other types set
                    // neither flag.
                    boolean closeRangeType = ("shotgun".equals(type) || "smg".equals(type) || "pistol".equals(type));
                    boolean longRangeType = ("sniper".equals(type) || "rpg".equals(type) || "mg".equals(type));

                    if (desiredMin > 0.0 && desiredMax > 0.0) {
                        if (closeRangeType && dist > desiredMax && hasLos) {
                            // Too far -> close in
                            taczAllowChaseForRange = true;
                        }
                        if (longRangeType && dist < desiredMin) {
                            // Too close -> back off harder
                            taczRangeTooClose = true;
                        }
                    }

                    tm_maybeLogTaczTuning(host, dist, detectionRange, desiredMin, desiredMax);
                }
            }
        } catch (Throwable ignored) {
            // Any failure resets tuning to neutral so stale scales are not applied.
            tm_resetTaczGunTuning();
        }

        try {
            // Runs every tick regardless of the tuning result, because the border clamp also
            // restores previously clamped values.
            tm_maybeClampPreferredRangeForWorldBorder(host, target, dist);
        } catch (Throwable ignored) {}

        // Read by tm_applyFeintStrafe this same tick. A long-range gun that is too close backs off
        // 10% more.
        tm_taczBackoffScale = taczRangeTooClose ? 1.1f : 1.0f;

        // Range chase leaves navigation unsuppressed and returns, so the goal's own movement
        // closes the distance. The macro planner is used only for height gaps, collisions or stuck
        // hosts, and may request a climb.
        if (!ambushHold && taczAllowChaseForRange) {
             try {
                 double v = Math.abs(target.m_20186_() - host.m_20186_());
                 if (v > 0.5 || host.f_19862_ || tm_stuckPosTicks >= 10) {
                     MacroPathPlanner.DriveResult driveResult =
                             MacroPathPlanner.tryDriveTowardsDetailed(host, target.m_20182_(), host.m_6113_());
                     if (MacroPathPlanner.shouldUseLocalFallback(driveResult)
                             && (target.m_20186_() - host.m_20186_()) > 0.5
                             && StrategicClimbManager.isClimbCapableTeamMob(host)) {
                         StrategicClimbManager.requestClimb(host);
                     }
                 }
             } catch (Throwable ignored) {}
             tm_suppressNavigation = false;
             try {
                 if (TeamConfig.COMMON.rangedMaintainEyeContact.get()) {
                     float yaw = TeamConfig.COMMON.rangedLookYawSpeed.get().floatValue();
                     float pitch = TeamConfig.COMMON.rangedLookPitchSpeed.get().floatValue();
                     host.m_21563_().m_24960_(target, yaw, pitch);
                 }
             } catch (Throwable ignored) {}
             return; // hand off to vanilla TACZ goal to approach and attack
        }

        // Decide if we should disengage to skirmish
        LivingEntity attacker = null;
        // Under fire means the last attacker, from m_21188_, passes m_6084_ and hurt the host
        // within the window, measured as f_19797_ minus the m_21213_ stamp. Example: window 60 and
        // a hit 30 ticks ago counts.
        boolean underFire = false;
        try {
            if (!ambushHold && TeamConfig.COMMON.gunUnderFireEnabled.get()) {
                int window = TeamConfig.COMMON.gunUnderFireWindowTicks.get();
                if (window > 0) {
                    attacker = host.m_21188_();
                    if (attacker != null && attacker.m_6084_()) {
                        int stamp = host.m_21213_();
                        if ((host.f_19797_ - stamp) <= window) {
                            // Damage from own team or allies is not treated as a threat
                            underFire = true;
                            try {
                                int myTeam = TeamManager.getTeamId(host.m_20148_());
                                int otherTeam = TeamManager.getTeamId(attacker.m_20148_());
                                // Same-team damage, and damage from allies that are not secretly
                                // hostile, does not count. Team 0 on either side skips both
                                // exemptions.
                                if (myTeam != 0 && otherTeam == myTeam) {
                                    underFire = false; // team damage is ignored
                                } else if (myTeam != 0 && otherTeam != 0 && AllianceManager.isAllied(myTeam, otherTeam)
                                        && !AllianceManager.isSecretHostile(myTeam, otherTeam)) {
                                    underFire = false; // alliance damage is ignored (unless secret hostile)
                                }
                            } catch (Throwable ignored) {}
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}
        // For a mob target, it must have the host in its view cone and in sight. For any other
        // target, the host's own sight of it is used instead.
        boolean enemySeesMe = false;
        try {
            if (target instanceof Mob m2) {
                boolean enemyFov = DetectionUtil.isTargetInFov(m2, host);
                boolean enemyLos = DetectionUtil.hasSmartLineOfSight(m2, host);
                enemySeesMe = (enemyFov && enemyLos);
            } else {
                enemySeesMe = DetectionUtil.hasSmartLineOfSight(host, target);
            }
        } catch (Throwable ignored) {}
        if (enemySeesMe) tm_enemySeesMeTicks++; else tm_enemySeesMeTicks = 0;
        boolean outOfAmmo = false;
        try { outOfAmmo = tm_isOutOfAmmo(host); } catch (Throwable ignored) {}
        // Both having no view of the target and being out of detection range are needed to force a
        // retreat on their own.
        boolean lostFovOutOfRange = (!hasFov && !inRange);
        int cantShootMask = 0;
        boolean preferSkirmishWhenCantShoot = false;
        try { preferSkirmishWhenCantShoot = TeamConfig.COMMON.taczGunPreferSkirmishWhenCantShoot.get(); } catch (Throwable ignored) {}
        // The cannot-shoot mask is read only when config prefers skirmishing while unable to fire
        // and the squad is not in ambush; otherwise it stays 0.
        if (!ambushHold && preferSkirmishWhenCantShoot) {
            try { cantShootMask = tm_getTaczCantShootMask(host); } catch (Throwable ignored) {}
            tm_maybeLogTaczCantShoot(host, cantShootMask);
        }
        boolean cantShoot = cantShootMask != 0;
        // Out of ammo or lost target always trigger a retreat, even under rush orders. Without a
        // rush order, long loss of sight, being watched, being unable to fire and being under fire
        // also do. Cover search skips the cannot-shoot case, so a reload or cooldown alone leads
        // to a sidestep instead of a cover search.
        boolean shouldSkirmish = outOfAmmo || lostFovOutOfRange; // 弹药不足或跟丢并超出视野才后撤
        boolean allowCoverSearch = outOfAmmo || lostFovOutOfRange;
        if (!tm_rushDirective) {
            shouldSkirmish = shouldSkirmish || tm_gunNoLosTicks >= TeamConfig.COMMON.gunNoLosThresholdTicks.get()
                    || tm_enemySeesMeTicks >= TeamConfig.COMMON.gunEnemySeesMeThresholdTicks.get()
                    || cantShoot
                    || underFire;
            allowCoverSearch = allowCoverSearch || tm_gunNoLosTicks >= TeamConfig.COMMON.gunNoLosThresholdTicks.get()
                    || tm_enemySeesMeTicks >= TeamConfig.COMMON.gunEnemySeesMeThresholdTicks.get()
                    || underFire;
        }

        // The cover hide and peek cycle takes priority. When it moved the host this tick, nothing
        // else runs.
        if (tm_tryCoverPosture(host, target, targetPos, tag, now, ambushHold, tm_rushDirective, tm_marchDirective,
                hasLos, hasFov, inRange, underFire)) {
            return;
        }

        // 触发后撤（默认逻辑），优先寻找掩体并沿掩体两侧移动
        if (!ambushHold && shouldSkirmish) {
            // Under fire, cover is placed against the attacker's position rather than the current
            // target's.
            Vec3 cover = null;
            Vec3 threatPosForCover = targetPos;
            LivingEntity evadeRef = target;
            try {
                if (underFire && attacker != null && attacker.m_6084_()) {
                    evadeRef = attacker;
                    threatPosForCover = attacker.m_20182_();
                }
            } catch (Throwable ignored) {}
            if (allowCoverSearch) {
                double radius = TeamConfig.COMMON.fleeCoverSearchRadius.get();
                int minH = TeamConfig.COMMON.fleeCoverMinBlockingHeight.get();
                int samples = TeamConfig.COMMON.fleeCoverMaxSamples.get();
                int tmTeam = 0;
                try { tmTeam = TeamManager.getTeamId(host.m_20148_()); } catch (Throwable ignored2) {}
                // A positive team id uses the team-aware cover search; other hosts use the plain
                // one.
                if (tmTeam > 0) {
                    cover = CoverFinder.findCoverForTeam(host, tmTeam, host.m_20182_(),
                            threatPosForCover, radius, minH, samples);
                } else {
                    cover = CoverFinder.findCover(host, host.m_20182_(),
                            threatPosForCover, radius, minH, samples);
                }
            }

            // The cover point is shifted 0.6 to 1.2 blocks perpendicular to the threat line toward
            // the current strafe side. Distance is re-kept after the heatmap shift, because that
            // shift may bring the point closer to the target, and the result is clamped to the
            // border.
            if (cover != null) {
                double dx = threatPosForCover.f_82479_ - host.m_20185_();
                double dz = threatPosForCover.f_82481_ - host.m_20189_();
                double ang = Math.atan2(dz, dx);
                double perp = ang + (tm_gunStrafeRight ? (Math.PI / 2.0) : (-Math.PI / 2.0));
                double amp = 0.6 + host.m_217043_().m_188500_() * 0.6;
                Vec3 coverAdj = new Vec3(
                        cover.f_82479_ + Math.cos(perp) * amp, cover.f_82480_,
                        cover.f_82481_ + Math.sin(perp) * amp
                );
                coverAdj = tm_keepDistance(host, target, coverAdj);
                coverAdj = tm_avoidMalice(host, coverAdj, targetPos);
                coverAdj = tm_keepDistance(host, target, coverAdj);
                coverAdj = tm_clampToWorldBorder(host, coverAdj, 0.75);
                try {
                    // The cover point becomes a stored skirmish whose length is the configured
                    // cover duration scaled by fire rate. Later ticks follow it through the
                    // skirmish branch.
                    int dur = tm_scaleDurationTicks(TeamConfig.COMMON.gunSkirmishCoverDurationTicks.get(), tm_taczSkirmishDurationScale);
                    tag.m_128356_("TM_GunSkirmishUntil", now + dur);
                    tag.m_128347_("TM_GunSkirmishX", coverAdj.f_82479_);
                    tag.m_128347_("TM_GunSkirmishY", coverAdj.f_82480_);
                    tag.m_128347_("TM_GunSkirmishZ", coverAdj.f_82481_);
                } catch (Throwable ignored) {}

                tm_stopNavigation(host);
                tm_allowNavOnce = true; // 强制导航走向明确掩体点
                boolean moved = false;
                // 只有不在水里且目标不靠近水才允许执行位移
                try { 
                    if (tm_isInOrAboveWater(host) || tm_isWaterAt(host, coverAdj)) {
                        // 令其保持行为但不移动，避免划水
                    } else {
                        moved = tm_tryCombatMove(host, coverAdj.f_82479_, coverAdj.f_82480_, coverAdj.f_82481_, TeamConfig.COMMON.gunSkirmishNavSpeed.get());
                    }
                } catch (Throwable ignored) {
                    moved = false;
                }
                // 即使找掩体也要持续尝试装弹
                if (outOfAmmo || lostFovOutOfRange) {
                    try { if (!host.m_6117_()) host.m_6672_(InteractionHand.MAIN_HAND); } catch (Throwable ignored) {}
                    tm_tryReload(host);
                }
                if (TeamConfig.COMMON.rangedMaintainEyeContact.get()) {
                    try {
                        float yaw = TeamConfig.COMMON.rangedLookYawSpeed.get().floatValue();
                        float pitch = TeamConfig.COMMON.rangedLookPitchSpeed.get().floatValue();
                        if (target != null) host.m_21563_().m_24960_(target, yaw, pitch);
                        else tm_lookAtPos(host, threatPosForCover, yaw, pitch);
                    } catch (Throwable ignored) {}
                }
                // If the host could not move to cover, execution continues so the strafe below
                // still moves it.
                if (moved) return;
                // 若无法移动到掩体点，继续往下走以便执行侧移逻辑
            } else {
                // 无掩体：沿威胁连线的法向侧移一段距离
                double dx = threatPosForCover.f_82479_ - host.m_20185_();
                double dz = threatPosForCover.f_82481_ - host.m_20189_();
                double ang = Math.atan2(dz, dx);
                double sidestep = (cantShoot ? 3.0 : 4.0) + host.m_217043_().m_188500_() * (cantShoot ? 2.0 : 2.5);
                double leftAng = ang + (Math.PI / 2.0);
                double rightAng = ang - (Math.PI / 2.0);
                Vec3 left = new Vec3(host.m_20185_() + Math.cos(leftAng) * sidestep, host.m_20186_(), host.m_20189_() + Math.sin(leftAng) * sidestep);
                Vec3 right = new Vec3(host.m_20185_() + Math.cos(rightAng) * sidestep, host.m_20186_(), host.m_20189_() + Math.sin(rightAng) * sidestep);
                left = tm_keepDistance(host, target, tm_avoidMalice(host, left, targetPos));
                right = tm_keepDistance(host, target, tm_avoidMalice(host, right, targetPos));
                double leftPenalty = tm_getMalice(host, left), rightPenalty = tm_getMalice(host, right);
                Vec3 chosen = (leftPenalty + 1.0E-3 < rightPenalty) ? left : (rightPenalty + 1.0E-3 < leftPenalty) ? right : (tm_gunStrafeRight ? right : left);
                chosen = tm_clampToWorldBorder(host, chosen, 0.75);
                try {
                    // The sidestep is stored as a skirmish of the configured side duration, scaled
                    // by fire rate.
                    int dur = tm_scaleDurationTicks(TeamConfig.COMMON.gunSkirmishSideDurationTicks.get(), tm_taczSkirmishDurationScale);
                    tag.m_128356_("TM_GunSkirmishUntil", now + dur);
                    tag.m_128347_("TM_GunSkirmishX", chosen.f_82479_);
                    tag.m_128347_("TM_GunSkirmishY", chosen.f_82480_);
                    tag.m_128347_("TM_GunSkirmishZ", chosen.f_82481_);
                } catch (Throwable ignored) {}
                tm_stopNavigation(host);
                tm_allowNavOnce = true; // 强制导航完成侧移
                boolean moved = false;
                // 只有不在水里且目标不靠近水才允许执行位移
                try { 
                    if (tm_isInOrAboveWater(host) || tm_isWaterAt(host, chosen)) {
                        // 令其保持行为但不移动，避免划水
                    } else {
                        moved = tm_tryCombatMove(host, chosen.f_82479_, chosen.f_82480_, chosen.f_82481_, TeamConfig.COMMON.gunSkirmishNavSpeed.get());
                    }
                } catch (Throwable ignored) {
                    moved = false;
                }
                // 即使在移动也要继续尝试装弹
                if (outOfAmmo || lostFovOutOfRange) {
                    try { if (!host.m_6117_()) host.m_6672_(InteractionHand.MAIN_HAND); } catch (Throwable ignored) {}
                    tm_tryReload(host);
                }
                if (TeamConfig.COMMON.rangedMaintainEyeContact.get()) {
                    try {
                        float yaw = TeamConfig.COMMON.rangedLookYawSpeed.get().floatValue();
                        float pitch = TeamConfig.COMMON.rangedLookPitchSpeed.get().floatValue();
                        if (target != null) host.m_21563_().m_24960_(target, yaw, pitch);
                        else tm_lookAtPos(host, threatPosForCover, yaw, pitch);
                    } catch (Throwable ignored) {}
                }
                if (moved) return;
                // 若移动失败，继续向下执行
            }
        }

        // 有视线（或视野外但在范围内）且能射击时：侧移
        if (!ambushHold && (hasLos || (!hasFov && inRange)) && (!cantShoot || !preferSkirmishWhenCantShoot)) {
            // Strafing needs sight, or an in-range target outside the view cone. It is skipped
            // only when the gun cannot fire and config prefers skirmishing in that case.
            tm_applyFeintStrafe(host, target, false);
        }
        // If the look call throws, m_148051_ is tried instead. Body and head yaw are then set
        // directly to face the target: atan2 in degrees minus 90, so a target due +X gives -90.
        if (TeamConfig.COMMON.rangedMaintainEyeContact.get()) {
            try {
                float yaw = TeamConfig.COMMON.rangedLookYawSpeed.get().floatValue();
                float pitch = TeamConfig.COMMON.rangedLookPitchSpeed.get().floatValue();
                try {
                    if (target != null) host.m_21563_().m_24960_(target, yaw, pitch);
                    else if (targetPos != null) tm_lookAtPos(host, targetPos, yaw, pitch);
                } catch (Throwable t) {
                    if (target != null) host.m_21563_().m_148051_(target);
                }
                try {
                    if (target != null) {
                        double dx2 = target.m_20185_() - host.m_20185_();
                        double dz2 = target.m_20189_() - host.m_20189_();
                        float yawDeg2 = (float) (Math.atan2(dz2, dx2) * (180f / Math.PI)) - 90f;
                        host.m_146922_(yawDeg2);
                        host.m_5618_(yawDeg2);
                        host.m_5616_(yawDeg2);
                    }
                } catch (Throwable ignored2) {}
            } catch (Throwable ignored) {}
        }
        if (ambushHold) {
            return;
        }
        // 放行由原版接管射击
    }

    /**
     * min is checked first, so when min exceeds max the result is min.
     */
    private static double tm_clamp(double v, double min, double max) {
        if (v < min) return min;
        if (v > max) return max;
        return v;
    }

    /**
     * Looks up the host's public synced-state getters by name. The fast path needs the four core
     * getters; the sprint-time getter is optional. Returns true when at least one getter exists.
     * The handles are static, so they are resolved from the first host passed in and reused for
     * all later hosts.
     */
    private static boolean tm_initTaczSyncedStateReflection(Mob host) {
        if (tm_taczSynGetReloadState != null
                && tm_taczSynGetIsBolting != null
                && tm_taczSynGetDrawCoolDown != null
                && tm_taczSynGetShootCoolDown != null) {
            return true;
        }
        if (host == null) return false;
        try {
            if (tm_taczSynGetReloadState == null) {
                tm_taczSynGetReloadState = host.getClass().getMethod("getSynReloadState");
            }
        } catch (Throwable ignored) {}
        try {
            if (tm_taczSynGetIsBolting == null) {
                tm_taczSynGetIsBolting = host.getClass().getMethod("getSynIsBolting");
            }
        } catch (Throwable ignored) {}
        try {
            if (tm_taczSynGetDrawCoolDown == null) {
                tm_taczSynGetDrawCoolDown = host.getClass().getMethod("getSynDrawCoolDown");
            }
        } catch (Throwable ignored) {}
        try {
            if (tm_taczSynGetShootCoolDown == null) {
                tm_taczSynGetShootCoolDown = host.getClass().getMethod("getSynShootCoolDown");
            }
        } catch (Throwable ignored) {}
        try {
            if (tm_taczSynGetSprintTime == null) {
                tm_taczSynGetSprintTime = host.getClass().getMethod("getSynSprintTime");
            }
        } catch (Throwable ignored) {}
        return (tm_taczSynGetReloadState != null
                || tm_taczSynGetIsBolting != null
                || tm_taczSynGetDrawCoolDown != null
                || tm_taczSynGetShootCoolDown != null
                || tm_taczSynGetSprintTime != null);
    }

    /**
     * Builds the cannot-shoot mask from whatever getters exist. Reload uses
     * getStateType().isReloading(), with a name test as fallback. Bolting uses a Boolean. Draw
     * cooldown counts when nonzero, shot cooldown when positive, sprint time when above 0. A
     * failing getter leaves its bit clear.
     */
    private int tm_getTaczCantShootMask(Mob host) {
        if (host == null) return 0;
        if (!tm_initTaczSyncedStateReflection(host)) return 0;
        int mask = 0;
        try {
            if (tm_taczSynGetReloadState != null) {
                Object reloadState = tm_taczSynGetReloadState.invoke(host);
                if (reloadState != null) {
                    try {
                        Method getStateType = reloadState.getClass().getMethod("getStateType");
                        Object st = getStateType.invoke(reloadState);
                        if (st != null) {
                            try {
                                Method isReloading = st.getClass().getMethod("isReloading");
                                Object v = isReloading.invoke(st);
                                if (v instanceof Boolean b && b.booleanValue()) mask |= TM_TACZ_CANTSHOOT_RELOADING;
                            } catch (Throwable ignored) {
                                // Fallback by name: any state whose text lacks NOT_RELOADING
                                // counts as reloading.
                                String n = st.toString();
                                if (n != null && !n.contains("NOT_RELOADING")) mask |= TM_TACZ_CANTSHOOT_RELOADING;
                            }
                        }
                    } catch (Throwable ignored) {
                        String n = reloadState.toString();
                        if (n != null && !n.contains("NOT_RELOADING")) mask |= TM_TACZ_CANTSHOOT_RELOADING;
                    }
                }
            }
        } catch (Throwable ignored) {}
        try {
            if (tm_taczSynGetIsBolting != null) {
                Object v = tm_taczSynGetIsBolting.invoke(host);
                if (v instanceof Boolean b && b.booleanValue()) mask |= TM_TACZ_CANTSHOOT_BOLTING;
            }
        } catch (Throwable ignored) {}
        try {
            if (tm_taczSynGetDrawCoolDown != null) {
                Object v = tm_taczSynGetDrawCoolDown.invoke(host);
                if (v instanceof Number n && n.longValue() != 0L) mask |= TM_TACZ_CANTSHOOT_DRAWING;
            }
        } catch (Throwable ignored) {}
        try {
            if (tm_taczSynGetShootCoolDown != null) {
                Object v = tm_taczSynGetShootCoolDown.invoke(host);
                if (v instanceof Number n && n.longValue() > 0L) mask |= TM_TACZ_CANTSHOOT_COOLDOWN;
            }
        } catch (Throwable ignored) {}
        try {
            if (tm_taczSynGetSprintTime != null) {
                Object v = tm_taczSynGetSprintTime.invoke(host);
                if (v instanceof Number n && n.floatValue() > 0.0f) mask |= TM_TACZ_CANTSHOOT_SPRINTING;
            }
        } catch (Throwable ignored) {}
        return mask;
    }

    /**
     * Debug-only. Logs each change of the cannot-shoot state, then repeats at most once per
     * interval while blocked. Example: interval 40 gives one repeat per 40 world ticks.
     */
    private void tm_maybeLogTaczCantShoot(Mob host, int cantShootMask) {
        try {
            if (host == null) return;
            if (!TeamConfig.COMMON.debug.get()) return;
            int interval = TeamConfig.COMMON.taczGunTacticsDebugLogIntervalTicks.get();
            if (interval <= 0) return;

            boolean cantShoot = cantShootMask != 0;
            long now = host.m_9236_().m_46467_();
            boolean changed = cantShoot != tm_taczLastCantShoot;
            if (!changed) {
                if (!cantShoot) return;
                if (tm_taczLastCantShootLogTick >= 0 && now - tm_taczLastCantShootLogTick < interval) return;
            }
            tm_taczLastCantShoot = cantShoot;
            tm_taczLastCantShootLogTick = now;

            StringBuilder sb = new StringBuilder();
            if ((cantShootMask & TM_TACZ_CANTSHOOT_RELOADING) != 0) sb.append("reloading,");
            if ((cantShootMask & TM_TACZ_CANTSHOOT_BOLTING) != 0) sb.append("bolting,");
            if ((cantShootMask & TM_TACZ_CANTSHOOT_DRAWING) != 0) sb.append("drawing,");
            if ((cantShootMask & TM_TACZ_CANTSHOOT_COOLDOWN) != 0) sb.append("cooldown,");
            if ((cantShootMask & TM_TACZ_CANTSHOOT_SPRINTING) != 0) sb.append("sprinting,");
            // Drops the trailing comma from the reason list; an empty mask yields an empty string.
            String reasons = sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.info("[TaczGunTactics] {} cantShoot={} reasons={}", host.m_7755_().getString(), cantShoot, reasons);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Scales a tick duration, treating a non-positive or invalid scale as 1 and clamping the
     * result to 0..6000. Example: base 60 and scale 1.3 give 78, and base 10000 gives 6000. A
     * non-positive base returns 0.
     */
    private int tm_scaleDurationTicks(int base, float scale) {
        try {
            if (base <= 0) return 0;
            if (!(scale > 0.0f) || Float.isNaN(scale) || Float.isInfinite(scale)) scale = 1.0f;
            int scaled = (int) Math.round(base * (double) scale);
            if (scaled < 0) scaled = 0;
            if (scaled > 6000) scaled = 6000;
            return scaled;
        } catch (Throwable ignored) {
            return base;
        }
    }

    /**
     * Resets only the flag and the scales. The cached gun id and refresh tick stay, so a later
     * call for the same gun inside the refresh window returns early and keeps these neutral values
     * until the window ends.
     */
    private void tm_resetTaczGunTuning() {
        tm_taczHasData = false;
        tm_taczStrafeScale = 1.0f;
        tm_taczToggleIntervalScale = 1.0f;
        tm_taczSkirmishDurationScale = 1.0f;
        tm_taczBackoffScale = 1.0f;
    }

    private static boolean tm_taczReflectionInitTried = false;
    private static Class<?> tm_taczIGunClass;
    private static Method tm_taczGetGunId;
    private static Method tm_taczGetCommonGunIndex;
    private static Method tm_taczIndexGetType;
    private static Method tm_taczIndexGetGunData;
    private static Method tm_taczGunDataGetRoundsPerMinute;
    private static Method tm_taczGunDataGetBoltActionTime;
    private static Method tm_taczGunDataGetBoltFeedTime;

    private static Method tm_taczSynGetReloadState;
    private static Method tm_taczSynGetIsBolting;
    private static Method tm_taczSynGetDrawCoolDown;
    private static Method tm_taczSynGetShootCoolDown;
    private static Method tm_taczSynGetSprintTime;

    /**
     * Resolves the gun interface, its getGunId method and the static getCommonGunIndex method
     * once. Later calls only report whether all three were found.
     */
    private static boolean tm_initTaczReflection() {
        if (tm_taczReflectionInitTried) {
            return tm_taczIGunClass != null && tm_taczGetGunId != null && tm_taczGetCommonGunIndex != null;
        }
        tm_taczReflectionInitTried = true;
        try {
            tm_taczIGunClass = Class.forName("com.tacz.guns.api.item.IGun");
            tm_taczGetGunId = tm_taczIGunClass.getMethod("getGunId", ItemStack.class);

            Class<?> timelessApi = Class.forName("com.tacz.guns.api.TimelessAPI");
            tm_taczGetCommonGunIndex = timelessApi.getMethod(
                    "getCommonGunIndex",
                    ResourceLocation.class
            );
            return true;
        } catch (Throwable t) {
            tm_taczIGunClass = null;
            tm_taczGetGunId = null;
            tm_taczGetCommonGunIndex = null;
            return false;
        }
    }

    /**
     * Refreshes gun tuning from the main-hand item. It resolves the gun id, looks up the gun index
     * for type and data, reads rounds per minute and bolt times, then maps them to strafe, toggle
     * and skirmish scales. Any missing step resets tuning to neutral. A refresh for the same gun
     * is skipped until the configured interval (at least 1, default 40) has passed.
     */
    private void tm_updateTaczGunTuning(Mob host) {
        if (host == null) {
            tm_resetTaczGunTuning();
            return;
        }
        if (!TeamConfig.COMMON.taczGunTacticsEnabled.get()) {
            tm_resetTaczGunTuning();
            return;
        }
        if (!tm_initTaczReflection()) {
            tm_resetTaczGunTuning();
            return;
        }

        long now = 0L;
        try { now = host.m_9236_().m_46467_(); } catch (Throwable ignored) {}
        int refresh = 40;
        try { refresh = TeamConfig.COMMON.taczGunTacticsRefreshIntervalTicks.get(); } catch (Throwable ignored) {}
        if (refresh < 1) refresh = 1;

        try {
            ItemStack stack = host.m_21205_();
            if (stack == null || stack.m_41619_()) {
                tm_resetTaczGunTuning();
                return;
            }
            Object item = stack.m_41720_();
            if (item == null || !tm_taczIGunClass.isInstance(item)) {
                tm_resetTaczGunTuning();
                return;
            }

            Object gunIdObj = tm_taczGetGunId.invoke(item, stack);
            if (!(gunIdObj instanceof ResourceLocation gunId)) {
                tm_resetTaczGunTuning();
                return;
            }
            String gunIdStr = gunId.toString();
            // The same gun within the refresh window keeps the previous result, including neutral
            // values after a reset.
            if (gunIdStr.equals(tm_taczGunIdStr) && tm_taczLastRefreshTick >= 0 && now - tm_taczLastRefreshTick < refresh) {
                return; // Cached
            }
            tm_taczGunIdStr = gunIdStr;
            tm_taczLastRefreshTick = now;

            Object optObj = tm_taczGetCommonGunIndex.invoke(null, gunId);
            if (!(optObj instanceof Optional<?> opt) || opt.isEmpty()) {
                tm_resetTaczGunTuning();
                return;
            }
            Object index = opt.get();
            if (index == null) {
                tm_resetTaczGunTuning();
                return;
            }

            // Index and data getters are resolved lazily from the first objects seen and reused
            // for all later guns.
            if (tm_taczIndexGetType == null) tm_taczIndexGetType = index.getClass().getMethod("getType");
            if (tm_taczIndexGetGunData == null) tm_taczIndexGetGunData = index.getClass().getMethod("getGunData");

            Object typeObj = tm_taczIndexGetType.invoke(index);
            // The type is lowercased to match the literals used for range bands; a non-string type
            // ends tuning.
            String type = (typeObj instanceof String s) ? s.toLowerCase(Locale.ROOT) : null;

            Object gunData = tm_taczIndexGetGunData.invoke(index);
            if (gunData == null || type == null || type.isEmpty()) {
                tm_resetTaczGunTuning();
                return;
            }

            if (tm_taczGunDataGetRoundsPerMinute == null) tm_taczGunDataGetRoundsPerMinute = gunData.getClass().getMethod("getRoundsPerMinute");
            if (tm_taczGunDataGetBoltActionTime == null) tm_taczGunDataGetBoltActionTime = gunData.getClass().getMethod("getBoltActionTime");
            if (tm_taczGunDataGetBoltFeedTime == null) tm_taczGunDataGetBoltFeedTime = gunData.getClass().getMethod("getBoltFeedTime");

            int rpm = 0;
            try {
                Object rpmObj = tm_taczGunDataGetRoundsPerMinute.invoke(gunData);
                if (rpmObj instanceof Integer i) rpm = i;
                if (rpmObj instanceof Number n) rpm = n.intValue();
            } catch (Throwable ignored) {}

            float boltAction = 0.0f;
            float boltFeed = 0.0f;
            try {
                Object ba = tm_taczGunDataGetBoltActionTime.invoke(gunData);
                if (ba instanceof Number n) boltAction = n.floatValue();
            } catch (Throwable ignored) {}
            try {
                Object bf = tm_taczGunDataGetBoltFeedTime.invoke(gunData);
                if (bf instanceof Number n) boltFeed = n.floatValue();
            } catch (Throwable ignored) {}

            tm_taczType = type;
            tm_taczRpm = rpm;
            tm_taczBoltActionTime = boltAction;
            tm_taczBoltFeedTime = boltFeed;
            // Tuning applies only with a positive rate. A zero rate resets the scales while
            // leaving the type and rate fields as read.
            tm_taczHasData = rpm > 0;

            if (!tm_taczHasData) {
                tm_resetTaczGunTuning();
                return;
            }

            int rpmMin = TeamConfig.COMMON.taczGunTacticsRpmMin.get();
            int rpmMax = TeamConfig.COMMON.taczGunTacticsRpmMax.get();
            // A non-increasing rate range cannot be normalised, so tuning resets.
            if (rpmMax <= rpmMin) {
                tm_resetTaczGunTuning();
                return;
            }
            // Example: rpm 600 with limits 300 and 900 gives 0.5. A strafe range of 0.8 to 1.2
            // then gives 1.0. Rates outside the limits clamp to 0 or 1.
            double norm = ((double) rpm - (double) rpmMin) / ((double) rpmMax - (double) rpmMin);
            if (norm < 0.0) norm = 0.0;
            if (norm > 1.0) norm = 1.0;

            double strafeMin = TeamConfig.COMMON.taczGunTacticsStrafeScaleMin.get();
            double strafeMax = TeamConfig.COMMON.taczGunTacticsStrafeScaleMax.get();
            double toggleSlow = TeamConfig.COMMON.taczGunTacticsToggleIntervalScaleSlow.get();
            double toggleFast = TeamConfig.COMMON.taczGunTacticsToggleIntervalScaleFast.get();
            double skirmishSlow = TeamConfig.COMMON.taczGunTacticsSkirmishDurationScaleSlow.get();
            double skirmishFast = TeamConfig.COMMON.taczGunTacticsSkirmishDurationScaleFast.get();

            double strafeScale = strafeMin + (strafeMax - strafeMin) * norm;
            double toggleScale = toggleSlow + (toggleFast - toggleSlow) * norm;
            double skirmishScale = skirmishSlow + (skirmishFast - skirmishSlow) * norm;

            // Bolt time in seconds is normalised against 1.2. Example: action 0.6 plus feed 0.3
            // gives 0.75, so strafe is multiplied by 0.8125, toggle by 1.375 and skirmish by
            // 1.225. Negative parts are ignored.
            double boltSeconds = 0.0;
            if (boltAction > 0.0f) boltSeconds += boltAction;
            if (boltFeed > 0.0f) boltSeconds += boltFeed;
            double boltNorm = boltSeconds / 1.2;
            if (boltNorm < 0.0) boltNorm = 0.0;
            if (boltNorm > 1.0) boltNorm = 1.0;

            if (boltNorm > 0.0) {
                strafeScale *= (1.0 - 0.25 * boltNorm);
                toggleScale *= (1.0 + 0.50 * boltNorm);
                skirmishScale *= (1.0 + 0.30 * boltNorm);
            }

            // Caps keep scales in range: strafe at most 3, toggle and skirmish at most 5.
            tm_taczStrafeScale = (float) tm_clamp(strafeScale, 0.0, 3.0);
            tm_taczToggleIntervalScale = (float) tm_clamp(toggleScale, 0.0, 5.0);
            tm_taczSkirmishDurationScale = (float) tm_clamp(skirmishScale, 0.0, 5.0);
        } catch (Throwable t) {
            tm_resetTaczGunTuning();
        }
    }

    /**
     * Debug-only tuning dump, throttled to once per configured interval per goal instance.
     */
    private void tm_maybeLogTaczTuning(Mob host, double dist, double detectionRange, double desiredMin, double desiredMax) {
        try {
            if (!TeamConfig.COMMON.debug.get()) return;
            int interval = TeamConfig.COMMON.taczGunTacticsDebugLogIntervalTicks.get();
            if (interval <= 0) return;
            long now = host.m_9236_().m_46467_();
            if (tm_taczLastDebugLogTick >= 0 && now - tm_taczLastDebugLogTick < interval) return;
            tm_taczLastDebugLogTick = now;
            TeamManagementMod.LOGGER.info(
                    "[TaczGunTactics] {} gun={} type={} rpm={} bolt=({}, {}) strafeScale={} toggleScale={} skirmishScale={} detRange={} desired=[{},{}] dist={}",
                    host.m_7755_().getString(),
                    tm_taczGunIdStr,
                    tm_taczType,
                    tm_taczRpm,
                    tm_taczBoltActionTime,
                    tm_taczBoltFeedTime,
                    tm_taczStrafeScale,
                    tm_taczToggleIntervalScale,
                    tm_taczSkirmishDurationScale,
                    detectionRange,
                    desiredMin,
                    desiredMax,
                    dist
            );
        } catch (Throwable ignored) {}
    }

    // 防止原版目标对导航的强制中断
    @Redirect(
            method = { "tick", "m_8037_" },
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/navigation/PathNavigation;m_26573_()V"),
            remap = false,
            require = 0
    )
    private void tm_preventForcedStop(PathNavigation navigation) {
        // Replaces the goal's navigation stop. Inside attackRadiusSqr (plus 1e-3) it stops as
        // usual. Otherwise, with sight and within detection range plus a buffer of 15% (at least
        // 4), it leaves the path running. Example: range 30 gives a buffer of 4.5, so sighted
        // targets up to 34.5 away keep the host moving. A missing or dead target falls through to
        // the normal stop.
        try {
            Mob host = getHostMob();
            if (host != null) {
                LivingEntity target = host.m_5448_();
                if (target != null && target.m_6084_()) {
                    try {
                        double distSqr = host.m_20280_(target);
                        Field fRad = null;
                        for (Class<?> c = this.getClass(); c != null && fRad == null; c = c.getSuperclass()) {
                            try { fRad = c.getDeclaredField("attackRadiusSqr"); } catch (Throwable ignored) {}
                        }
                        if (fRad != null) {
                            fRad.setAccessible(true);
                            double radiusSqr = 0.0;
                            Object v = fRad.get(this);
                            if (v instanceof Float f) radiusSqr = f.doubleValue();
                            else if (v instanceof Double d) radiusSqr = d;
                            if (radiusSqr > 0.0 && distSqr <= radiusSqr + 1.0E-3) {
                                // 在攻击范围内，允许停下攻击
                                navigation.m_26573_();
                                return;
                            }
                        }
                    } catch (Throwable ignored) {}

                    // 动态计算停驻距离
                    boolean hasLos = DetectionUtil.hasSmartLineOfSight(host, target)
                            || LineOfFirePolicy.isBreakableGlassDirectFire(host, target);
                    double distSqr = host.m_20280_(target);
                    
                    double detectionRange = DetectionUtil.getDetectionRange(host, target);
                    // Debug output here runs on every redirected call with no throttle.
                    if (TeamConfig.COMMON.debug.get()) {
                        TeamManagementMod.LOGGER.info(
                                "[TaczGunAttackGoalMixin] {} range: {}",
                                host.m_7755_().getString(), detectionRange
                        );
                    }
                    
                    if (detectionRange > 0) {
                        // 有视线且在探测范围 + 缓冲区内时，不停止导航
                        double buffer = Math.max(4.0, detectionRange * 0.15); // 探测范围的15%作为缓冲，至少4格
                        double max = detectionRange + buffer;
                        
                        if (hasLos && distSqr <= (max * max)) {
                            return;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}
        // 默认行为
        navigation.m_26573_();
    }

    /**
     * Stops the current path if any. Errors are swallowed so callers can use it unconditionally.
     */
    private void tm_stopNavigation(Mob host) {
        try {
            PathNavigation nav = host.m_21573_();
            if (nav != null) nav.m_26573_();
        } catch (Throwable ignored) {}
    }

    /**
     * True when m_20072_ reports true, or when the fluid at the host's block or the block below
     * carries the checked fluid tag. Every retreat and strafe move checks this first.
     */
    private boolean tm_isInOrAboveWater(Mob host) {
        if (host == null) return false;
        try {
            if (host.m_20072_()) return true;
        } catch (Throwable ignored) {}
        try {
            Level lvl = host.m_9236_();
            if (lvl == null) return false;
            BlockPos bp = host.m_20183_();
            if (lvl.m_6425_(bp).m_205070_(FluidTags.f_13131_)) return true;
            // 若脚下也是水，视为在水面上
            if (lvl.m_6425_(bp.m_7495_()).m_205070_(FluidTags.f_13131_)) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    // 判断某坐标位置是否在水体内
    private boolean tm_isWaterAt(Mob host, Vec3 pos) {
        // Checks the fluid tag only at the block containing the given point, not below it.
        if (host == null || pos == null) return false;
        try {
            Level lvl = host.m_9236_();
            if (lvl == null) return false;
            BlockPos bp = BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
            return lvl.m_6425_(bp).m_205070_(FluidTags.f_13131_);
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Pulls a point inside the world border shrunk by the margin, keeping its height. Example:
     * border -10..10, margin 0.75, x 12 becomes 9.25. No clamp is applied for hosts whose m_19880_
     * set contains tm_sudden_death, for sizes of 5.9999967E07 and above, or for shrinking borders
     * of 8 or less. An inverted inset box collapses to its midpoint. The same instance is returned
     * when nothing changed, which tm_clampDeltaToWorldBorder checks by identity.
     */
    private Vec3 tm_clampToWorldBorder(Mob host, Vec3 candidate, double margin) {
        if (host == null || candidate == null) return candidate;
        if (host.m_19880_().contains("tm_sudden_death")) return candidate;
        if (!(margin > 0.0) || Double.isNaN(margin) || Double.isInfinite(margin)) margin = 0.75;

        try {
            if (!(host.m_9236_() instanceof ServerLevel sl)) return candidate;
            WorldBorder border = sl.m_6857_();
            if (border == null) return candidate;

            double size = border.m_61959_();
            if (!(size > 0.0) || Double.isNaN(size) || Double.isInfinite(size)) return candidate;
            if (size >= 5.9999967E07) return candidate;

            BorderStatus st = null;
            try { st = border.m_61954_(); } catch (Throwable ignored) {}
            boolean shrinking = st == BorderStatus.SHRINKING;
            if (shrinking && size <= 8.0) return candidate;

            if (size <= 4.0) {
                margin = 0.0;
            } else {
                double maxMargin = Math.max(0.0, (size * 0.5) - 0.55);
                if (margin > maxMargin) margin = maxMargin;
            }

            double minX = border.m_61955_() + margin;
            double maxX = border.m_61957_() - margin;
            double minZ = border.m_61956_() + margin;
            double maxZ = border.m_61958_() - margin;
            if (minX > maxX) { double mid = (minX + maxX) * 0.5; minX = mid; maxX = mid; }
            if (minZ > maxZ) { double mid = (minZ + maxZ) * 0.5; minZ = mid; maxZ = mid; }

            double x = candidate.f_82479_;
            double z = candidate.f_82481_;
            if (x < minX) x = minX;
            if (x > maxX) x = maxX;
            if (z < minZ) z = minZ;
            if (z > maxZ) z = maxZ;
            if (x == candidate.f_82479_ && z == candidate.f_82481_) return candidate;
            return new Vec3(x, candidate.f_82480_, z);
        } catch (Throwable ignored) {
            return candidate;
        }
    }

    /**
     * Turns the head toward a point; a null host or point does nothing.
     */
    private void tm_lookAtPos(Mob host, Vec3 pos, float yaw, float pitch) {
        if (host == null || pos == null) return;
        try {
            host.m_21563_().m_24950_(pos.f_82479_, pos.f_82480_, pos.f_82481_, yaw, pitch);
        } catch (Throwable ignored) {}
    }

    /**
     * Rotates a horizontal vector by the angle and drops the vertical part. Example: (1, 0)
     * rotated by 90 degrees gives (0, 1).
     */
    private static Vec3 tm_rotateXZ(Vec3 v, double radians) {
        if (v == null) return null;
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        double x = v.f_82479_ * cos - v.f_82481_ * sin;
        double z = v.f_82479_ * sin + v.f_82481_ * cos;
        return new Vec3(x, 0.0, z);
    }

    /**
     * Clamps a horizontal velocity so that one step from the current position stays inside the
     * inset border. The vertical part is kept. Example: host at x 9, delta 0.5, inset edge 9.25
     * gives a new delta of 0.25.
     */
    private Vec3 tm_clampDeltaToWorldBorder(Mob host, Vec3 delta, double margin) {
        if (host == null || delta == null) return delta;
        try {
            Vec3 nextPos = new Vec3(
                    host.m_20185_() + delta.f_82479_,
                    host.m_20186_(),
                    host.m_20189_() + delta.f_82481_
            );
            Vec3 clamped = tm_clampToWorldBorder(host, nextPos, margin);
            if (clamped == nextPos || (clamped.f_82479_ == nextPos.f_82479_ && clamped.f_82481_ == nextPos.f_82481_)) {
                return delta;
            }
            return new Vec3(
                    clamped.f_82479_ - host.m_20185_(),
                    delta.f_82480_,
                    clamped.f_82481_ - host.m_20189_()
            );
        } catch (Throwable ignored) {
            return delta;
        }
    }

    /**
     * The single-use pass is consumed by the first guarded moveTo that asks. Later calls in the
     * same tick fall back to the suppression flag.
     */
    private boolean tm_shouldAllowNavigation() {
        if (tm_allowNavOnce) {
            tm_allowNavOnce = false;
            return true;
        }
        return !tm_suppressNavigation;
    }


    /**
     * Moves the host with direct strafing rather than pathing, while keeping it aimed. The
     * direction comes from the target, or from the look vector without one. It updates feint
     * phases and bhop, builds sideways and backward speeds from config, gun tuning, close-combat
     * flags and jitter, then sends them to the move control. It also writes a blended,
     * speed-capped, border-clamped velocity, recovers from standstill and flips the strafe side on
     * a jittered timer. fromSkirmish keeps any running path alive.
     */
    private void tm_applyFeintStrafe(Mob host, LivingEntity target, boolean fromSkirmish) {
        if (host == null) return;

        double dx;
        double dz;
        if (target != null) {
            dx = target.m_20185_() - host.m_20185_();
            dz = target.m_20189_() - host.m_20189_();
        } else {
            Vec3 look = host.m_20154_();
            dx = look.f_82479_;
            dz = look.f_82481_;
        }

        // --- Pincer Asymmetry Rule ---
        try {
            int teamId = TeamManager.getTeamId(host.m_20148_());
            TeamOrders.Order o = TeamOrders.getOrder(teamId);
            // Under PINCER, outside a feint cycle, the strafe side follows the host's plank.
            if (o == TeamOrders.Order.PINCER && tm_feintTicks <= 0 && tm_feintPhase == 0) {
                // If not already in a custom feint phase, stick to plank preference
                TeamOrders.PincerPlank plank = TeamOrders.getPincerPlank(teamId, host.m_20148_());
                if (plank == TeamOrders.PincerPlank.LEFT) {
                    tm_gunStrafeRight = false;
                } else if (plank == TeamOrders.PincerPlank.RIGHT) {
                    tm_gunStrafeRight = true;
                }
            }
        } catch (Throwable ignored) {}

        // 在或靠近水里时，暂停移动相关逻辑，避免持续划水动画
        try {
            // In or above the checked fluid, strafing and boost stop entirely.
            if (tm_isInOrAboveWater(host)) {
                tm_applySprintifyBoost(host, false);
                tm_stopNavigation(host);
                return;
            }
        } catch (Throwable ignored) {}
        // A running slide owns velocity, so strafing only stops navigation and exits.
        if (tm_isSliding) {
            tm_stopNavigation(host);
            return;
        }
        boolean bhopActive = false;
        // Bhop advances before the strafe counter, and the result decides gravity, speed cap and
        // whether the side toggle runs.
        try { bhopActive = tm_tickBhop(host); } catch (Throwable ignored) { bhopActive = false; }
        tm_gunStrafeTicks++;

        boolean feintEnabled = false;
        try { feintEnabled = TeamConfig.COMMON.gunFeintEnabled.get(); } catch (Throwable ignored) {}
        if (feintEnabled) {
            // When a phase ends, soft switches to hard, flipping the side, and hard switches back
            // to soft. The new length is min plus a random term bounded by span + 1, with max
            // forced to at least min so span is never negative.
            if (tm_feintTicks <= 0) {
                if (tm_feintPhase == 0) {
                    tm_feintPhase = 1;
                    int min = TeamConfig.COMMON.gunFeintHardTicksMin.get();
                    int max = Math.max(min, TeamConfig.COMMON.gunFeintHardTicksMax.get());
                    int span = Math.max(0, max - min);
                    tm_feintTicks = min + host.m_217043_().m_188503_(span + 1);
                    tm_gunStrafeRight = !tm_gunStrafeRight;
                } else {
                    tm_feintPhase = 0;
                    int min = TeamConfig.COMMON.gunFeintSoftTicksMin.get();
                    int max = Math.max(min, TeamConfig.COMMON.gunFeintSoftTicksMax.get());
                    int span = Math.max(0, max - min);
                    tm_feintTicks = min + host.m_217043_().m_188503_(span + 1);
                }
            } else {
                tm_feintTicks--;
            }
        }

        double detectionRange = 0.0;
        if (target != null) {
            try { detectionRange = DetectionUtil.getDetectionRange(host, target); } catch (Throwable ignored) {}
            // With a target but no detection range, at least 8 blocks (or the m_20270_ distance if
            // larger) is used. So with a target present this is positive unless the fallback
            // throws.
            if (detectionRange <= 0) {
                try { detectionRange = Math.max(8.0, host.m_20270_(target)); } catch (Throwable ignored) {}
            }
        }
        // Without a range, normally because there is no target, strafing outside a skirmish
        // happens only under ONSLAUGHT, PINCER or MARCH. Otherwise the strafe counter resets and
        // the tick ends.
        if (detectionRange <= 0 && !fromSkirmish) {
            boolean rush = false;
            try {
                int teamId = TeamManager.getTeamId(host.m_20148_());
                TeamOrders.Order o = TeamOrders.getOrder(teamId);
                rush = (o == TeamOrders.Order.ONSLAUGHT
                        || o == TeamOrders.Order.PINCER
                        || o == TeamOrders.Order.MARCH);
            } catch (Throwable ignored) {}
            if (!rush) {
                tm_gunStrafeTicks = 0;
                return;
            }
        }

        double dist = Math.sqrt(dx * dx + dz * dz);
        CortexTacticalState.TacticalFlags closeFlags = CortexTacticalState.get(host.m_20148_());
        float baseSide = TeamConfig.COMMON.gunStrafeSidewaysPush.get().floatValue();
        float baseFwd = TeamConfig.COMMON.gunStrafeForwardPush.get().floatValue();

        // Fire-rate scaling widens or narrows both pushes, and backoff scaling (1.1 when a
        // long-range gun is too close) adds only to the backward push. Invalid values fall back to
        // 1.
        float taczScale = (tm_taczHasData ? tm_taczStrafeScale : 1.0f);
        if (Float.isNaN(taczScale) || Float.isInfinite(taczScale) || taczScale < 0.0f) taczScale = 1.0f;
        baseSide *= taczScale;
        float backoff = (tm_taczHasData ? tm_taczBackoffScale : 1.0f);
        if (Float.isNaN(backoff) || Float.isInfinite(backoff) || backoff <= 0.0f) backoff = 1.0f;
        baseFwd *= taczScale * backoff;

        // Two independent jitters in 0.9..1.1 keep strafe width and depth from repeating exactly.
        float sideRand = 0.9f + host.m_217043_().m_188501_() * 0.2f; // 0.9~1.1 抖动
        float fwdRand = 0.9f + host.m_217043_().m_188501_() * 0.2f;

        // Sideways speed is capped at 0.6 times the gun scale before jitter, so a scale of 1.5
        // allows at most 0.9.
        float sidewaysCap = 0.6f * taczScale;
        if (sidewaysCap < 0.0f) sidewaysCap = 0.0f;
        float sideways = Math.min(sidewaysCap, baseSide * sideRand);
        float backwardMag = baseFwd * (0.9f + host.m_217043_().m_188501_() * 0.8f) * fwdRand;
        
        // Close combat may cap strafe width, force a backpedal of at least 1.35 times the base,
        // and pin the side toward a peek direction.
        if (closeFlags != null && closeFlags.closeCombatActive) {
            if (closeFlags.maxStrafeWidth != null) {
                sideways = (float) Math.min(sideways, closeFlags.maxStrafeWidth);
            }
            if (closeFlags.preferBackpedal) {
                backwardMag = Math.max(backwardMag, baseFwd * 1.35f);
            }
            if (closeFlags.peekLeft) {
                tm_gunStrafeRight = false;
            } else if (closeFlags.peekRight) {
                tm_gunStrafeRight = true;
            }
        }
        
        // apply timed feint modulation
        if (feintEnabled) {
            // Soft phase: sideways is scaled, and backoff is scaled but kept at least 0.6 times
            // the base. Hard phase: sideways is capped at gunFeintSideCap, and backoff is capped
            // by the hard forward cap but kept at least 1.4 times the base. Without feints,
            // backoff is kept at least 0.8 times the base.
            double sideCap = TeamConfig.COMMON.gunFeintSideCap.get();
            if (tm_feintPhase == 0) {
                double sScale = TeamConfig.COMMON.gunFeintSoftSideScale.get();
                double fScale = TeamConfig.COMMON.gunFeintSoftForwardScale.get();
                sideways *= (float) sScale;
                backwardMag = Math.max(backwardMag * (float) fScale, baseFwd * 0.6f); // 降低假动作时的后撤但不完全停
            } else {
                double sScale = TeamConfig.COMMON.gunFeintHardSideScale.get();
                double fScale = TeamConfig.COMMON.gunFeintHardForwardScale.get();
                double fCap = TeamConfig.COMMON.gunFeintHardForwardCap.get();
                sideways = (float) Math.min(sideCap, sideways * sScale);
                double scaled = Math.min(fCap, backwardMag * fScale);
                backwardMag = Math.max((float) scaled, baseFwd * 1.4f); // hard 阶段后撤更强
            }
        } else {
            backwardMag = Math.max(backwardMag, baseFwd * 0.8f);
        }
        // An extra random depth of 0.35 to 0.8 times the base is always added, so backoff never
        // settles at its floor.
        backwardMag += baseFwd * (0.35f + host.m_217043_().m_188501_()*0.45f); // 额外随机后撤深度

        // The first strafe tick of a session makes a full-chance slide attempt.
        if (!tm_isSliding && tm_gunStrafeTicks == 1) {
            tm_tryTriggerSlide(host, 1.0);
        }
        boolean rushDirective = false;
        try {
            int teamId = TeamManager.getTeamId(host.m_20148_());
            TeamOrders.Order o = TeamOrders.getOrder(teamId);
            rushDirective = o == TeamOrders.Order.ONSLAUGHT
                    || o == TeamOrders.Order.PINCER;
        } catch (Throwable ignored) {}

        // Backing off is the default. Under ONSLAUGHT or PINCER, forward is 0 within 2.75 blocks
        // and otherwise a gentle push of at most 0.35. Example: dist 2 gives 0.
        float forward = -backwardMag;                      // 默认后撤
        if (rushDirective) {
            // ONSLAUGHT/PINCER: keep mostly strafe and avoid overshooting into the target center.
            if (dist < 2.75) {
                forward = 0.0f;
            } else {
                forward = Math.min(0.35f, backwardMag); // gentle close-in pressure
            }
        }
        // A close-combat backpedal overrides rush pressure with at least the base push backwards.
        if (closeFlags != null && closeFlags.closeCombatActive && closeFlags.preferBackpedal) {
            forward = -Math.max(backwardMag, baseFwd); // 确保后撤有实质效果
        }
        
        // 随机触发滑铲以混淆时机
        if (tm_isOnGround(host) && (Math.abs(backwardMag) > 0.05f || Math.abs(sideways) > 0.05f)) {
             // While on the ground and moving, every fifth strafe tick rolls a half-chance slide.
             if (tm_gunStrafeTicks % 5 == 0) { // 每5ticks检查一次
                 tm_tryTriggerSlide(host, 0.5); // 原有概率的50%
             }
        }

        // BHOP-style air control: increase strafe influence while airborne.
        if (!tm_isOnGround(host)) {
            // Airborne bhop strafing multiplies sideways speed by the configured scale, limited to
            // 0..1.2.
            boolean bhopEnabled = false;
            try { bhopEnabled = TeamConfig.COMMON.gunBhopEnabled.get(); } catch (Throwable ignored) { bhopEnabled = false; }
            if (bhopEnabled) {
                double scale = 1.0;
                try { scale = TeamConfig.COMMON.gunBhopAirStrafeScale.get(); } catch (Throwable ignored) { scale = 1.0; }
                if (!(scale > 0.0) || Double.isNaN(scale) || Double.isInfinite(scale)) scale = 1.0;
                sideways = (float) Math.max(0.0, Math.min(1.2, sideways * scale));
            }
        }

        try {
            // Aims through predictive aiming with optional inaccuracy, or at the target, or along
            // the strafe direction. Body and head yaw are then forced to the target bearing: atan2
            // in degrees minus 90.
            if (TeamConfig.COMMON.rangedMaintainEyeContact.get()) {
                float yawSpeed = TeamConfig.COMMON.rangedLookYawSpeed.get().floatValue();
                float pitchSpeed = TeamConfig.COMMON.rangedLookPitchSpeed.get().floatValue();
                if (target != null) {
                    if (TeamConfig.COMMON.predictiveAimingEnabled.get()) {
                        double speed = PredictiveAimingUtil.getProjectileSpeed(host);
                        Vec3 aim = PredictiveAimingUtil.getInterceptPoint(host.m_146892_(), target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0), target.m_20184_(), speed);
                        
                        // 注入瞄准误差
                        double inaccuracy = TeamConfig.COMMON.predictiveAimingInaccuracy.get();
                        if (inaccuracy > 0) {
                            aim = PredictiveAimingUtil.applyInaccuracy(aim, inaccuracy, host.m_217043_());
                        }

                        if (!host.m_142582_(target) && !DetectionUtil.hasSmartLineOfSight(host, target)
                                && !LineOfFirePolicy.isBreakableGlassDirectFire(host, target)) {
                            // 无直视时退回普通看向
                            host.m_21563_().m_24960_(target, yawSpeed, pitchSpeed);
                        } else {
                            host.m_21563_().m_24950_(aim.f_82479_, aim.f_82480_, aim.f_82481_, yawSpeed, pitchSpeed);
                        }
                    } else {
                        host.m_21563_().m_24960_(target, yawSpeed, pitchSpeed);
                    }
                } else {
                    Vec3 lookTgt = host.m_20182_().m_82520_(dx, 0, dz);
                    host.m_21563_().m_24950_(lookTgt.f_82479_, lookTgt.f_82480_, lookTgt.f_82481_, yawSpeed, pitchSpeed);
                }
                float yawDeg = (float) (Math.atan2(dz, dx) * (180f / Math.PI)) - 90f;
                host.m_146922_(yawDeg);
                host.m_5618_(yawDeg);
                host.m_5616_(yawDeg);
            }
        } catch (Throwable ignored) {}

        // Outside a skirmish the path is stopped so move control alone drives the host; a skirmish
        // keeps its path.
        if (!fromSkirmish) tm_stopNavigation(host);
        try {
            // Forward is limited to 0 or more under rush and to 0 or less otherwise, so a rush
            // never backs off and other orders never advance. The sideways sign follows the strafe
            // side.
            float fwd = rushDirective ? Math.max(0.0f, forward) : Math.min(0.0f, forward);
            host.m_21566_().m_24988_(fwd, tm_gunStrafeRight ? sideways : -sideways);
        } catch (Throwable ignored) {}
        try {
            // The new velocity keeps 60% of the current horizontal speed and adds 25% of the
            // desired move. Example: current 0.1 plus desired 0.4 on one axis gives 0.06 + 0.1 =
            // 0.16. Gravity of 0.08 is applied unless bhopping.
            double ang = Math.atan2(dz, dx);
            double fvx = Math.cos(ang) * forward;
            double fvz = Math.sin(ang) * forward;
            double svx = Math.cos(ang + Math.PI / 2.0) * (tm_gunStrafeRight ? sideways : -sideways);
            double svz = Math.sin(ang + Math.PI / 2.0) * (tm_gunStrafeRight ? sideways : -sideways);
            Vec3 cur = host.m_20184_();
            // 非 bhop 时施加重力
            double nextY = bhopActive ? cur.f_82480_ : (cur.f_82480_ - 0.08);
            Vec3 next = new Vec3(
                    cur.f_82479_ * 0.6 + (fvx + svx) * 0.25,
                    nextY,
                    cur.f_82481_ * 0.6 + (fvz + svz) * 0.25
            );

            // The velocity is clamped to the border before and after the speed cap, because
            // scaling changes the step that is checked.
            next = tm_clampDeltaToWorldBorder(host, next, 0.75);

            // The horizontal speed cap is 0.18, or the configured bhop cap (0.24 if unreadable).
            // Example: speed 0.3 under a cap of 0.18 is scaled by 0.6.
            double h = Math.sqrt(next.f_82479_ * next.f_82479_ + next.f_82481_ * next.f_82481_);
            double maxH = 0.18;
            if (bhopActive) {
                try { maxH = TeamConfig.COMMON.gunBhopMaxHorizontalSpeed.get(); } catch (Throwable ignored) { maxH = 0.24; }
            }
            if (!(maxH >= 0.0) || Double.isNaN(maxH) || Double.isInfinite(maxH)) maxH = 0.18;
            if (h > maxH && h > 1.0E-6) {
                double s = maxH / h;
                next = new Vec3(next.f_82479_ * s, next.f_82480_, next.f_82481_ * s);
            }

            next = tm_clampDeltaToWorldBorder(host, next, 0.75);
            host.m_20256_(next);

            // 卡住检测：如果速度几乎为零，尝试上台阶或侧移脱困
            double speed = (next.f_82479_ * next.f_82479_ + next.f_82481_ * next.f_82481_);
            if (speed < 0.0009) tm_standstillTicks++; else tm_standstillTicks = 0;
            if (tm_standstillTicks >= 5) {
                Vec3 stepTarget = new Vec3(
                        host.m_20185_() + Math.cos(ang) * 0.5,
                        host.m_20186_() + 0.5,
                        host.m_20189_() + Math.sin(ang) * 0.5
                );
                if (!CombatMovementHelper.tryStepUp(host, stepTarget)) {
                    tm_suppressNavigation = false;
                    tm_allowNavOnce = true;
                    double boost = 0.35;
                    // 侧移脱困：offset perpendicular direction
                    double bsvx = Math.cos(ang + 1.5707963267948966) * (tm_gunStrafeRight ? boost : -boost);
                    double bsvz = Math.sin(ang + 1.5707963267948966) * (tm_gunStrafeRight ? boost : -boost);
                    Vec3 boosted = new Vec3(
                            next.f_82479_ * 0.4 + bsvx,
                            next.f_82480_,
                            next.f_82481_ * 0.4 + bsvz
                    );
                    boosted = tm_clampDeltaToWorldBorder(host, boosted, 0.75);
                    host.m_20256_(boosted);
                }
            }
        } catch (Throwable ignored) {}
        // The goal's stopped field is cleared again at the end of strafing; the first class
        // declaring it ends the search.
        try {
            // 清除 TACZ goal 的 stopped 标志
            Class<?> c = this.getClass();
            while (c != null) {
                try {
                    Field f = c.getDeclaredField("stopped");
                    f.setAccessible(true);
                    f.setBoolean(this, false);
                    break;
                } catch (NoSuchFieldException ignored) {
                    c = c.getSuperclass();
                }
            }
        } catch (Throwable ignored) {}

        // The side toggle is skipped while bhopping, since landings flip the side then. The
        // interval is at least 6, is scaled by fire rate and jittered between 0.75 and 1.25.
        // Example: 20 with scale 1.5 gives 30, jittered to about 22..38. Close combat holds the
        // side by keeping the countdown at least 3.
        if (!bhopActive) {
            int baseToggle = Math.max(6, TeamConfig.COMMON.gunStrafeToggleInterval.get());
            float toggleScale = (tm_taczHasData ? tm_taczToggleIntervalScale : 1.0f);
            if (Float.isNaN(toggleScale) || Float.isInfinite(toggleScale) || toggleScale <= 0.0f) toggleScale = 1.0f;
            baseToggle = Math.max(1, (int) Math.round(baseToggle * (double) toggleScale));
            if (closeFlags != null && closeFlags.closeCombatActive) {
                tm_strafeToggleTicksLeft = Math.max(tm_strafeToggleTicksLeft, 3);
            } else {
                if (tm_strafeToggleTicksLeft <= 0) {
                    int jitter = (int) Math.round(baseToggle * (0.75 + host.m_217043_().m_188500_()*0.5));
                    tm_strafeToggleTicksLeft = Math.max(1, jitter);
                    tm_gunStrafeRight = !tm_gunStrafeRight;
                } else {
                    tm_strafeToggleTicksLeft--;
                }
            }
        }
    }

    /**
     * Runs a hide and peek cycle around a cover anchor stored in the host's tag and returns true
     * when it moved the host this tick. An anchor whose peek window has passed is cleared with a
     * 20-tick cooldown. New cover is searched only outside rush or march orders and ambush, with a
     * target, when threatened, with no anchor and off cooldown. A failed search also sets the
     * 20-tick cooldown. GunnerCombatPosturePlanner then picks moving to cover, hiding or peeking.
     */
    private boolean tm_tryCoverPosture(Mob host,
                                       LivingEntity target,
                                       Vec3 targetPos,
                                       CompoundTag tag,
                                       long now,
                                       boolean ambushHold,
                                       boolean rushDirective,
                                       boolean marchDirective,
                                       boolean hasLos,
                                       boolean hasFov,
                                       boolean inRange,
                                       boolean underFire) {
        if (host == null || tag == null) return false;

        boolean directiveControlled = rushDirective || marchDirective;
        boolean hasAnchor = GunnerCombatPostureController.hasCoverAnchor(tag);
        long hideUntil = 0L;
        long peekUntil = 0L;
        try {
            hideUntil = tag.m_128454_("TM_GunCoverHideUntil");
            peekUntil = tag.m_128454_("TM_GunCoverPeekUntil");
        } catch (Throwable ignored) {}
        if (hasAnchor && now > peekUntil) {
            GunnerCombatPostureController.clear(tag);
            tag.m_128356_("TM_GunCoverCooldownUntil", now + 20L);
            hasAnchor = false;
        }

        // Threatened covers sight, an in-range target outside view, being under fire, or either
        // threshold counter reaching its limit.
        boolean threatened = hasLos || (!hasFov && inRange) || underFire;
        try {
            threatened = threatened
                    || tm_gunNoLosTicks >= TeamConfig.COMMON.gunNoLosThresholdTicks.get()
                    || tm_enemySeesMeTicks >= TeamConfig.COMMON.gunEnemySeesMeThresholdTicks.get();
        } catch (Throwable ignored) {}

        Vec3 cover = null;
        boolean cooldown = false;
        try {
            cooldown = now < tag.m_128454_("TM_GunCoverCooldownUntil");
        } catch (Throwable ignored) {}
        if (!directiveControlled && !ambushHold && target != null && threatened && !hasAnchor && !cooldown) {
            try {
                double radius = TeamConfig.COMMON.fleeCoverSearchRadius.get();
                int minH = TeamConfig.COMMON.fleeCoverMinBlockingHeight.get();
                int samples = TeamConfig.COMMON.fleeCoverMaxSamples.get();
                int teamId = TeamManager.getTeamId(host.m_20148_());
                cover = teamId > 0
                        ? CoverFinder.findCoverForTeam(host, teamId, host.m_20182_(), targetPos, radius, minH, samples)
                        : CoverFinder.findCover(host, host.m_20182_(), targetPos, radius, minH, samples);
            } catch (Throwable ignored) {
                cover = null;
            }
            if (cover == null) {
                tag.m_128356_("TM_GunCoverCooldownUntil", now + 20L);
            }
        }

        GunnerCombatPosturePlanner.Decision decision = GunnerCombatPosturePlanner.decide(
                new GunnerCombatPosturePlanner.Input(
                        directiveControlled,
                        ambushHold,
                        target != null,
                        true,
                        hasAnchor,
                        hasAnchor && now > hideUntil && now <= peekUntil,
                        threatened,
                        cover != null,
                        now,
                        hideUntil,
                        peekUntil
                )
        );

        // Entering cover: the point is shifted off the heatmap, distance-kept and border-clamped.
        // Hide lasts a third of the scaled cover duration with a minimum of 10 ticks, for example
        // 60 gives 20. Peek lasts the suppression peek lead with a minimum of 8.
        if (decision == GunnerCombatPosturePlanner.Decision.MOVE_TO_COVER && cover != null) {
            cover = tm_clampToWorldBorder(host, tm_keepDistance(host, target, tm_avoidMalice(host, cover, targetPos)),
                    0.75);
            int hideTicks = 30;
            int peekTicks = 18;
            try {
                hideTicks = Math.max(10, tm_scaleDurationTicks(TeamConfig.COMMON.gunSkirmishCoverDurationTicks.get(),
                        tm_taczSkirmishDurationScale) / 3);
            } catch (Throwable ignored) {}
            try {
                peekTicks = Math.max(8, TeamConfig.COMMON.suppressionPeekLead.get());
            } catch (Throwable ignored) {}
            GunnerCombatPostureController.beginCoverCycle(
                    tag, cover, targetPos, tm_gunStrafeRight, now, hideTicks, peekTicks);
            tm_stopNavigation(host);
            tm_allowNavOnce = true;
            try {
                if (!tm_isInOrAboveWater(host) && !tm_isWaterAt(host, cover)) {
                    tm_tryCombatMove(host, cover.f_82479_, cover.f_82480_, cover.f_82481_, TeamConfig.COMMON.gunSkirmishNavSpeed.get());
                }
            } catch (Throwable ignored) {}
            return true;
        }

        // While hiding, the skirmish target is set to the cover point until the hide window ends,
        // m_5810_ is called and a direct move toward the point is tried.
        if (decision == GunnerCombatPosturePlanner.Decision.HIDE_BEHIND_COVER) {
            Vec3 coverTarget = GunnerCombatPostureController.coverTarget(tag);
            GunnerCombatPostureController.setSkirmishTarget(tag, coverTarget, hideUntil);
            try { host.m_5810_(); } catch (Throwable ignored) {}
            tm_stopNavigation(host);
            tm_allowNavOnce = true;
            try {
                if (!tm_isInOrAboveWater(host) && !tm_isWaterAt(host, coverTarget)) {
                    tm_tryCombatMove(host, coverTarget.f_82479_, coverTarget.f_82480_, coverTarget.f_82481_,
                            TeamConfig.COMMON.gunSkirmishNavSpeed.get());
                }
            } catch (Throwable ignored) {}
            return true;
        }

        // While peeking, the host moves toward the peek point only while more than 1.5 blocks away
        // (squared 2.25). Once there it returns false, so normal strafing and firing continue.
        if (decision == GunnerCombatPosturePlanner.Decision.PEEK_FROM_COVER) {
            Vec3 peek = GunnerCombatPostureController.peekTarget(tag);
            GunnerCombatPostureController.setSkirmishTarget(tag, peek, peekUntil);
            if (host.m_20182_().m_82557_(peek) > 2.25) {
                tm_stopNavigation(host);
                tm_allowNavOnce = true;
                try {
                    if (!tm_isInOrAboveWater(host) && !tm_isWaterAt(host, peek)) {
                        tm_tryCombatMove(host, peek.f_82479_, peek.f_82480_, peek.f_82481_, TeamConfig.COMMON.gunSkirmishNavSpeed.get());
                    }
                } catch (Throwable ignored) {}
                return true;
            }
        }

        return false;
    }

    /**
     * Runs one bhop tick and reports whether a window is active. Post-landing crouching counts
     * down first. An expired window becomes a cooldown. A new window opens only off cooldown and
     * on a random roll under gunBhopStartChance. Inside a window, each landing rolls a slide,
     * flips the strafe side, starts the crouch and jumps again once the jump cooldown allows.
     */
    private boolean tm_tickBhop(Mob host) {
        if (host == null) return false;
        boolean enabled = false;
        try { enabled = TeamConfig.COMMON.gunBhopEnabled.get(); } catch (Throwable ignored) { enabled = false; }
        if (!enabled) {
            tm_clearBhop(host);
            return false;
        }

        Level lvl;
        try { lvl = host.m_9236_(); } catch (Throwable ignored) { lvl = null; }
        if (lvl == null) return false;
        long now = 0L;
        try { now = lvl.m_46467_(); } catch (Throwable ignored) { now = 0L; }

        boolean onGround = tm_isOnGround(host);

        if (tm_bhopCrouchTicksLeft > 0) {
            tm_bhopCrouchTicksLeft--;
            tm_setSneaking(host, true);
        } else {
            tm_setSneaking(host, false);
        }

        boolean active = (tm_bhopUntilTick > 0L && now <= tm_bhopUntilTick);
        // On expiry the cooldown becomes at least now plus the configured ticks, and all window
        // state and sneaking are reset.
        if (!active && tm_bhopUntilTick > 0L && now > tm_bhopUntilTick) {
            int cd = 0;
            try { cd = TeamConfig.COMMON.gunBhopCooldownTicks.get(); } catch (Throwable ignored) { cd = 0; }
            tm_bhopCooldownUntilTick = Math.max(tm_bhopCooldownUntilTick, now + Math.max(0, cd));
            tm_bhopUntilTick = 0L;
            tm_bhopJumpCooldownLeft = 0;
            tm_bhopLastOnGround = true;
            tm_bhopCrouchTicksLeft = 0;
            tm_setSneaking(host, false);
        }

        if (!active) {
            if (now < tm_bhopCooldownUntilTick) return false;
            double chance = 0.0;
            try { chance = TeamConfig.COMMON.gunBhopStartChance.get(); } catch (Throwable ignored) { chance = 0.0; }
            if (!(chance > 0.0) || Double.isNaN(chance) || Double.isInfinite(chance)) return false;
            try {
                // The roll passes only when the draw is below the chance, so a chance of 0.1
                // starts about one window in ten calls.
                if (host.m_217043_().m_188500_() >= chance) return false;
            } catch (Throwable ignored) {
                return false;
            }

            int win = 0;
            try { win = TeamConfig.COMMON.gunBhopWindowTicks.get(); } catch (Throwable ignored) { win = 0; }
            win = Math.max(1, win);
            tm_bhopUntilTick = now + win;
            tm_bhopJumpCooldownLeft = 0;
            tm_bhopLastOnGround = false;
            active = true;
        }

        if (tm_bhopJumpCooldownLeft > 0) tm_bhopJumpCooldownLeft--;

        // Landing is the edge from airborne to grounded. A fresh window sets the last state to
        // airborne, so the first grounded tick counts as a landing and jumps right away.
        if (onGround && !tm_bhopLastOnGround) {
             // Landing: try a slide, flip strafe direction, crouch briefly
             double slideChance = 0.0;
             try { slideChance = TeamConfig.COMMON.gunBhopChanceBeforeSlide.get(); } catch (Throwable ignored) {}
             
             tm_tryTriggerSlide(host, slideChance);
             
             // 切换侧移方向
             tm_gunStrafeRight = !tm_gunStrafeRight;

             int crouch = 0;
             try { crouch = TeamConfig.COMMON.gunBhopCrouchTicksOnLand.get(); } catch (Throwable ignored) { crouch = 0; }
             if (crouch > 0) {
                 tm_bhopCrouchTicksLeft = Math.max(tm_bhopCrouchTicksLeft, crouch);
             }
        }

        int jumpCd = 0;
        try { jumpCd = TeamConfig.COMMON.gunBhopJumpCooldownTicks.get(); } catch (Throwable ignored) { jumpCd = 0; }
        jumpCd = Math.max(0, jumpCd);

        boolean justLanded = (onGround && !tm_bhopLastOnGround);
        
        // 落地后立即起跳（跳跃冷却允许时）
        if (justLanded && tm_bhopJumpCooldownLeft <= 0) {
            // The jump cooldown is set only after a jump, so landings during the cooldown do not
            // jump.
            tm_triggerJump(host);
            tm_bhopJumpCooldownLeft = jumpCd;
        }

        tm_bhopLastOnGround = onGround;

        return active;
    }

    /**
     * Opens a bhop window at once, ignoring the cooldown and the start roll, when bhop is enabled.
     * The window length is the configured one, at least 1 tick.
     */
    private void tm_forceStartBhop(Mob host) {
        if (host == null) return;
        boolean enabled = false;
        try { enabled = TeamConfig.COMMON.gunBhopEnabled.get(); } catch (Throwable ignored) {}
        if (!enabled) return;
        
        long now = host.m_9236_().m_46467_();
        int win = 0;
        try { win = TeamConfig.COMMON.gunBhopWindowTicks.get(); } catch (Throwable ignored) { win = 0; }
        win = Math.max(1, win);
        tm_bhopUntilTick = now + win;
        tm_bhopJumpCooldownLeft = 0;
        tm_bhopLastOnGround = false;
    }

    /**
     * Clears every bhop field, including the cooldown, and stops sneaking so no crouch pose
     * lingers.
     */
    private void tm_clearBhop(Mob host) {
        tm_bhopUntilTick = 0L;
        tm_bhopCooldownUntilTick = 0L;
        tm_bhopJumpCooldownLeft = 0;
        tm_bhopCrouchTicksLeft = 0;
        tm_bhopLastOnGround = true;
        if (host != null) tm_setSneaking(host, false);
    }

    /**
     * Uses a public setShiftKeyDown(boolean) found once by reflection. Without it, the pose is set
     * to CROUCHING or STANDING instead.
     */
    private void tm_setSneaking(Mob host, boolean sneaking) {
        if (host == null) return;
        try {
            if (!TM_SET_SHIFT_KEY_DOWN_TRIED) {
                TM_SET_SHIFT_KEY_DOWN_TRIED = true;
                try {
                    TM_SET_SHIFT_KEY_DOWN = Entity.class.getMethod("setShiftKeyDown", boolean.class);
                } catch (Throwable ignored) {
                    TM_SET_SHIFT_KEY_DOWN = null;
                }
            }
            if (TM_SET_SHIFT_KEY_DOWN != null) {
                TM_SET_SHIFT_KEY_DOWN.invoke(host, sneaking);
            } else {
                try { host.m_20124_(sneaking ? Pose.CROUCHING : Pose.STANDING); } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Reads the declared onGround field of Entity by reflection. A null host counts as grounded. A
     * missing field or failed read counts as airborne, so landing edges would never be seen.
     */
    private boolean tm_isOnGround(Mob host) {
        if (host == null) return true;
        try {
            if (!TM_ON_GROUND_FIELD_TRIED) {
                TM_ON_GROUND_FIELD_TRIED = true;
                try {
                    TM_ON_GROUND_FIELD = Entity.class.getDeclaredField("onGround");
                    TM_ON_GROUND_FIELD.setAccessible(true);
                } catch (Throwable ignored) {
                    TM_ON_GROUND_FIELD = null;
                }
            }
            if (TM_ON_GROUND_FIELD == null) return false;
            Object v = TM_ON_GROUND_FIELD.get(host);
            if (!(v instanceof Boolean b)) return false;
            return b;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Invokes a public jump() on the m_21569_ object when found, then raises vertical speed to at
     * least the configured jump height (0.42 if invalid), keeping any larger upward speed. Without
     * that method, only the vertical speed is raised.
     */
    private void tm_triggerJump(Mob host) {
        if (host == null) return;
        try {
            Object jc = host.m_21569_();
            if (jc != null) {
                if (!TM_JUMP_CONTROL_JUMP_TRIED) {
                    TM_JUMP_CONTROL_JUMP_TRIED = true;
                    try {
                        TM_JUMP_CONTROL_JUMP = jc.getClass().getMethod("jump");
                    } catch (Throwable ignored) {
                        TM_JUMP_CONTROL_JUMP = null;
                    }
                }
                if (TM_JUMP_CONTROL_JUMP != null) {
                    TM_JUMP_CONTROL_JUMP.invoke(jc);
                    double jumpY = 0.42;
                    try {
                        try { jumpY = TeamConfig.COMMON.gunBhopJumpY.get(); } catch (Throwable ignored) { jumpY = 0.42; }
                        if (!(jumpY >= 0.0) || Double.isNaN(jumpY) || Double.isInfinite(jumpY)) jumpY = 0.42;
                        Vec3 v = host.m_20184_();
                        if (v == null) v = new Vec3(0.0, 0.0, 0.0);
                        host.m_20334_(v.f_82479_, Math.max(v.f_82480_, jumpY), v.f_82481_);
                    } catch (Throwable ignored) {}
                    return;
                }
            }
        } catch (Throwable ignored) {}

        // Fallback: set vertical velocity directly
        try {
            Vec3 v = host.m_20184_();
            if (v == null) v = new Vec3(0.0, 0.0, 0.0);
            double jumpY = 0.42;
            try { jumpY = TeamConfig.COMMON.gunBhopJumpY.get(); } catch (Throwable ignored) { jumpY = 0.42; }
            if (!(jumpY >= 0.0) || Double.isNaN(jumpY) || Double.isInfinite(jumpY)) jumpY = 0.42;
            host.m_20334_(v.f_82479_, Math.max(v.f_82480_, jumpY), v.f_82481_);
        } catch (Throwable ignored) {}
    }

    /**
     * Heatmap penalty at a point. It is 0 when the heatmap is disabled, and Double.MAX_VALUE on a
     * null input or failure, so a failed side always loses the comparison.
     */
    private double tm_getMalice(Mob host, Vec3 pos) {
        if (host == null || pos == null) return Double.MAX_VALUE;
        if (!TeamConfig.COMMON.enableMalice.get()) return 0.0;
        try { return MaliceHeatmap.penaltyAt(host.m_9236_(), pos); }
        catch (Throwable ignored) { return Double.MAX_VALUE; }
    }

    /**
     * Moves a point to a nearby lower-penalty spot. It probes three rings of 0.75, 1.5 and 2.25
     * blocks at six angles measured from the direction away from the threat, at most 18 probes.
     * Each gain must exceed 1e-4, and a near-zero penalty returns at once. A point already under
     * 1e-3 is kept.
     */
    private Vec3 tm_avoidMalice(Mob host, Vec3 candidate, Vec3 threatPos) {
        if (candidate == null || host == null) return candidate;
        if (!TeamConfig.COMMON.enableMalice.get()) return candidate;
        Level lvl = host.m_9236_();
        if (lvl == null) return candidate;
        double bestPenalty = MaliceHeatmap.penaltyAt(lvl, candidate);
        if (bestPenalty <= 1.0E-3) return candidate;
        Vec3 best = candidate;
        double baseAngle = 0.0;
        if (threatPos != null) {
            baseAngle = Math.atan2(candidate.f_82481_ - threatPos.f_82481_, candidate.f_82479_ - threatPos.f_82479_);
        }
        double[] offsets = new double[]{0.0, Math.PI / 2.0, -Math.PI / 2.0, Math.PI, Math.PI / 4.0, -Math.PI / 4.0};
        for (int step = 1; step <= 3; step++) {
            double dist = 0.75 * step;
            for (double offset : offsets) {
                double ang = baseAngle + offset;
                Vec3 test = new Vec3(candidate.f_82479_ + Math.cos(ang) * dist, candidate.f_82480_, candidate.f_82481_ + Math.sin(ang) * dist);
                double pen = MaliceHeatmap.penaltyAt(lvl, test);
                if (pen + 1.0E-4 < bestPenalty) {
                    bestPenalty = pen;
                    best = test;
                    if (bestPenalty <= 1.0E-4) return best;
                }
            }
        }
        return best;
    }

    /**
     * Ensures a point is not closer to the target than the host is now. A closer point is pushed
     * out along the target-to-point line by the shortfall plus 0.25. Example: host 8 away and
     * point 6 away gives a push of 2.25, to about 8.25.
     */
    private Vec3 tm_keepDistance(Mob host, LivingEntity target, Vec3 candidate) {
        if (host == null || target == null || candidate == null) return candidate;
        Vec3 adjusted = candidate;
        try {
            double dx = target.m_20185_() - host.m_20185_();
            double dz = target.m_20189_() - host.m_20189_();
            double curDist = Math.sqrt(dx * dx + dz * dz);
            double cdx = target.m_20185_() - adjusted.f_82479_;
            double cdz = target.m_20189_() - adjusted.f_82481_;
            double newDist = Math.sqrt(cdx * cdx + cdz * cdz);
            if (newDist + 0.01 < curDist) {
                double ax = adjusted.f_82479_ - target.m_20185_();
                double az = adjusted.f_82481_ - target.m_20189_();
                double al = Math.sqrt(ax * ax + az * az);
                if (al > 1.0E-3) {
                    double push = (curDist - newDist) + 0.25;
                    adjusted = new Vec3(adjusted.f_82479_ + (ax / al) * push, adjusted.f_82480_, adjusted.f_82481_ + (az / al) * push);
                }
            }
        } catch (Throwable ignored) {}
        return adjusted;
    }

    /**
     * Advances an active slide by one tick and counts the slide cooldown down every call. The
     * slide continues while ticks remain, there is no collision and no fluid contact: it sets the
     * SWIMMING pose, syncs visuals once, stops the path, limits air time and manages speed. When
     * the slide ends the pose is restored, and a slide that simply ran out of time may chain into
     * a bhop.
     */
    private void tm_tickSlide(Mob host) {
        if (host == null) return;
        if (tm_slideCooldown > 0) tm_slideCooldown--;
        
        if (tm_isSliding) {
            tm_slideTicks--;
            int duration = 15;
            try { duration = Math.max(1, TeamConfig.COMMON.gunTacticalSlideDuration.get()); } catch (Throwable ignored) {}
            int grace = 5;
            try { grace = TeamConfig.COMMON.gunSlideGraceTicks.get(); } catch (Throwable ignored) {}

            boolean collision = host.f_19862_;
            // Collisions are ignored during the first grace ticks. Example: duration 15 and grace
            // 5 ignore them while slideTicks is 10 or more.
            if (duration - tm_slideTicks <= grace) {
                collision = false;
            }

            // 滑铲继续：时间未耗尽、未撞墙且未入水
            if (tm_slideTicks > 0 && !collision && !tm_isInOrAboveWater(host)) {
                // Visuals are broadcast only on the change to sliding, not every tick.
                if (host instanceof ITmEntityMixin mixin && !mixin.tm_isVisualSliding()) {
                    mixin.tm_setVisualSliding(true);
                    NetworkHandler.broadcastToAll(
                        new S2CSyncSlideState(host.m_19879_(), true)
                    );
                }
                // 强制修改视觉姿态为 SWIMMING
                host.m_20124_(Pose.SWIMMING);
                
                try { host.m_20282_(true); } catch (Throwable ignored) {}
                host.m_6858_(true);
                if (host.m_21573_() != null) host.m_21573_().m_26573_();

                // Check air time
                if (!host.m_20096_() && !host.m_20069_()) {
                    // Airborne ticks beyond the slide duration end the slide at once, without the
                    // bhop chain.
                    tm_slideAirTicks++;
                    if (tm_slideAirTicks > duration) {
                        // Interrupt if airborne too long (clean up)
                        tm_isSliding = false;
                        if (host instanceof ITmEntityMixin mixin) {
                            mixin.tm_setVisualSliding(false);
                            NetworkHandler.broadcastToAll(
                                new S2CSyncSlideState(host.m_19879_(), false)
                            );
                        }
                        try { host.m_20282_(false); } catch (Throwable ignored) {}
                        if (host.m_20089_() == Pose.SWIMMING) host.m_20124_(Pose.STANDING);
                        return;
                    }
                } else {
                     tm_slideAirTicks = 0;
                }

                // 物理驱动：只提供速度
                Vec3 v = host.m_20184_();
                double friction = 0.98;
                try { friction = TeamConfig.COMMON.gunSlideFriction.get(); } catch (Throwable ignored) {}
                
                // Elapsed time is duration minus slideTicks. Past 3 ticks, a speed under 0.08 with
                // f_19812_ clear forces slideTicks to 0, so the next tick ends the slide. A speed
                // under 0.15 in the first 5 ticks is replaced by the look vector times half the
                // impulse. Otherwise speed decays by the friction factor.
                double speed = v.m_82553_();
                if (speed < 0.08 && !host.f_19812_ && (duration - tm_slideTicks) > 3) {
                    // 速度非常低时提前退出，防止卡住
                    if (TeamConfig.COMMON.debug.get()) System.out.println("Aborting slide due to low speed/stuck: " + speed);
                    tm_slideTicks = 0; // Force stop
                } else if (speed < 0.15) {
                    // 仅在滑铲开始阶段补充冲量
                    if (duration - tm_slideTicks < 5) {
                        double impulse = 1.2;
                        try { impulse = TeamConfig.COMMON.gunSlideImpulse.get(); } catch (Throwable ignored) {}
                        Vec3 look = host.m_20154_();
                        v = look.m_82490_(impulse * 0.5);
                    }
                } else {
                    // 按摩擦系数衰减速度
                    v = v.m_82490_(friction);
                }
                
                // f_19812_ is set to true after every velocity write during the slide.
                host.m_20334_(v.f_82479_, v.f_82480_, v.f_82481_);
                host.f_19812_ = true;
            } else {
                // 滑行终止条件满足了 (时间用尽/撞墙/入水)
                if (TeamConfig.COMMON.debug.get()) System.out.println("Stopping slide: ticks=" + tm_slideTicks + ", collision=" + collision + ", water=" + tm_isInOrAboveWater(host));
                tm_isSliding = false;
                try { host.m_6858_(false); } catch (Throwable ignored) {}
                
                if (host instanceof ITmEntityMixin mixin) {
                    mixin.tm_setVisualSliding(false);
                    NetworkHandler.broadcastToAll(
                        new S2CSyncSlideState(host.m_19879_(), false)
                    );
                }
                try { host.m_20282_(false); } catch (Throwable ignored) {}
                if (host.m_20089_() == Pose.SWIMMING) host.m_20124_(Pose.STANDING);
                
                // Chain into a bhop when the slide ran out of time without a collision
                if (tm_slideTicks <= 0 && !collision) {
                    // Only a slide that ran out of ticks without a collision may chain into a
                    // bhop, with probability gunBhopChanceAfterSlide.
                    double chainChance = 0.0;
                    try { chainChance = TeamConfig.COMMON.gunBhopChanceAfterSlide.get(); } catch (Throwable ignored) {}
                    if (chainChance > 0.0 && host.m_217043_().m_188500_() < chainChance) {
                        tm_forceStartBhop(host);
                    }
                }
            }
        }
    }

    /**
     * Starts a slide with probability gunTacticalSlideChance times chanceMult, when enabled, idle
     * and off cooldown. It sets the duration and cooldown (15 and 100 when unreadable) and
     * replaces horizontal speed with the look vector times the impulse, keeping vertical speed.
     */
    private void tm_tryTriggerSlide(Mob host, double chanceMult) {
        if (tm_isSliding || tm_slideCooldown > 0) return;
        boolean enabled = false;
        try { enabled = TeamConfig.COMMON.gunTacticalSlideEnabled.get(); } catch (Throwable ignored) {}
        if (!enabled) return;

        double chance = 0.5;
        try { chance = TeamConfig.COMMON.gunTacticalSlideChance.get(); } catch (Throwable ignored) {}
        chance *= chanceMult;

        if (host.m_217043_().m_188500_() < chance) {
            tm_isSliding = true;
            try { tm_slideTicks = Math.max(1, TeamConfig.COMMON.gunTacticalSlideDuration.get()); } catch (Throwable ignored) { tm_slideTicks = 15; }
            try { tm_slideCooldown = Math.max(1, TeamConfig.COMMON.gunTacticalSlideInterval.get()); } catch (Throwable ignored) { tm_slideCooldown = 100; }
            if (TeamConfig.COMMON.debug.get()) System.out.println("Triggering slide for " + host.m_7755_().getString());
            
            // Initial boost
            double impulse = 1.2;
            try { impulse = TeamConfig.COMMON.gunSlideImpulse.get(); } catch (Throwable ignored) {}
            Vec3 v = host.m_20184_();
            Vec3 look = host.m_20154_();
            host.m_20334_(look.f_82479_ * impulse, v.f_82480_, look.f_82481_ * impulse);
            host.f_19812_ = true;
        }
    }

    @Redirect(
        method = { "tick", "m_8037_" },
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/navigation/PathNavigation;moveTo(Lnet/minecraft/world/level/pathfinder/Path;D)Z"),
        remap = false,
        require = 0
    )
    private boolean tm_guardMoveToPath(PathNavigation navigation, Path path, double speed) {
        // The three moveTo guards share one rule: when tm_shouldAllowNavigation refuses, the path
        // is stopped and false is returned to the goal; otherwise the call goes through.
        Mob host = getHostMob();
        if (host != null && !tm_shouldAllowNavigation()) {
            tm_stopNavigation(host);
            return false;
        }
        return navigation.m_26536_(path, speed);
    }

    @Redirect(
        method = { "tick", "m_8037_" },
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/navigation/PathNavigation;moveTo(Lnet/minecraft/world/entity/Entity;D)Z"),
        remap = false,
        require = 0
    )
    private boolean tm_guardMoveToEntity(PathNavigation navigation, Entity entity, double speed) {
        // Guard for the entity overload of moveTo.
        Mob host = getHostMob();
        if (host != null && !tm_shouldAllowNavigation()) {
            tm_stopNavigation(host);
            return false;
        }
        return navigation.m_5624_(entity, speed);
    }

    @Redirect(
        method = { "tick", "m_8037_" },
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/navigation/PathNavigation;moveTo(DDDD)Z"),
        remap = false,
        require = 0
    )
    private boolean tm_guardMoveToPos(PathNavigation navigation, double x, double y, double z, double speed) {
        // Guard for the coordinate overload of moveTo.
        Mob host = getHostMob();
        if (host != null && !tm_shouldAllowNavigation()) {
            tm_stopNavigation(host);
            return false;
        }
        return navigation.m_26519_(x, y, z, speed);
    }

    /**
     * Decides whether the held gun is empty by calling cached candidate methods by reflection,
     * with the result cached per world tick. An empty hand returns true without caching. Each
     * candidate is called with the first argument shape it fits: (stack, host), (host), (stack) or
     * no arguments. The first boolean or int answer of its kind decides. When no candidate
     * answers, false is cached so the host is not pushed into retreat.
     */
    private boolean tm_isOutOfAmmo(Mob host) {
        // 同一 tick 内复用上次结果
        try {
            long now = host == null ? -1L : host.m_9236_().m_46467_();
            if (now >= 0 && now == tm_lastAmmoCheckTick) {
                return tm_lastOutOfAmmo;
            }
        } catch (Throwable ignored) {}
        try {
            ItemStack stack = host.m_21205_();
            if (stack == null || stack.m_41619_()) {
                // 无主手物品时视为无弹药
                return true;
            }
            Object item = stack.m_41720_();
            List<Map.Entry<Method, Integer>> candidates = TM_AMMO_METHODS_CACHE.computeIfAbsent(item.getClass(), TaczGunAttackGoalMixin::tm_buildAmmoMethods);
            for (Map.Entry<Method, Integer> e : candidates) {
                Method m = e.getKey();
                int kind = 0;
                try { kind = e.getValue() == null ? 0 : e.getValue(); } catch (Throwable ignored) {}
                try {
                    Object res;
                    if (m.getParameterCount() == 2 && m.getParameterTypes()[0].isInstance(stack) && m.getParameterTypes()[1].isInstance(host)) {
                        res = m.invoke(item, stack, host);
                    } else if (m.getParameterCount() == 1 && m.getParameterTypes()[0].isInstance(host)) {
                        res = m.invoke(item, host);
                    } else if (m.getParameterCount() == 1 && m.getParameterTypes()[0].isInstance(stack)) {
                        res = m.invoke(item, stack);
                    } else if (m.getParameterCount() == 0) {
                        res = m.invoke(item);
                    } else {
                        continue;
                    }

                    // Boolean kinds report presence, so the result is negated; int kinds count out
                    // of ammo at 0 or below.
                    if ((kind == TM_AMMO_KIND_HAS_AMMO_BOOL || kind == TM_AMMO_KIND_IS_LOADED_BOOL) && res instanceof Boolean b) {
                        boolean out = !b;
                        try {
                            long now = host.m_9236_().m_46467_();
                            tm_lastAmmoCheckTick = now;
                            tm_lastOutOfAmmo = out;
                        } catch (Throwable ignored) {}
                        return out;
                    }
                    if (kind == TM_AMMO_KIND_GET_AMMO_INT && res instanceof Integer i) {
                        boolean out = i <= 0;
                        try {
                            long now = host.m_9236_().m_46467_();
                            tm_lastAmmoCheckTick = now;
                            tm_lastOutOfAmmo = out;
                        } catch (Throwable ignored) {}
                        return out;
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        // 无法判断则不强制脱离
        try { long now = host == null ? -1L : host.m_9236_().m_46467_(); if (now >= 0) { tm_lastAmmoCheckTick = now; tm_lastOutOfAmmo = false; } } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Collects public methods whose lowercased names suggest an ammo query and whose return types
     * match the kind. Example: hasAmmoInGun returning boolean becomes the has-ammo kind, and
     * getClipSize returning int becomes the count kind.
     */
    private static List<Map.Entry<Method, Integer>> tm_buildAmmoMethods(Class<?> itemClass) {
        ArrayList<Map.Entry<Method, Integer>> out = new ArrayList<>();
        try {
            for (Method m : itemClass.getMethods()) {
                try {
                    String n = m.getName();
                    if (n == null) continue;
                    String ln = n.toLowerCase(Locale.ROOT);
                    Class<?> rt = m.getReturnType();
                    int kind = 0;
                    if ((ln.contains("hasammo") || ln.contains("has_bullets") || ln.equals("hasammo")) && rt == boolean.class) {
                        kind = TM_AMMO_KIND_HAS_AMMO_BOOL;
                    } else if ((ln.contains("isloaded") || ln.equals("isloaded")) && rt == boolean.class) {
                        kind = TM_AMMO_KIND_IS_LOADED_BOOL;
                    } else if ((ln.contains("getammo") || ln.contains("remainingammo") || ln.contains("getmag") || ln.contains("getclip")) && (rt == int.class || rt == Integer.class)) {
                        kind = TM_AMMO_KIND_GET_AMMO_INT;
                    }
                    if (kind != 0) {
                        try { m.setAccessible(true); } catch (Throwable ignored) {}
                        out.add(new AbstractMap.SimpleEntry<>(m, kind));
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * Calls the cached reload method with the first argument shape it fits and ignores the result.
     * A class with no match does nothing.
     */
    private void tm_tryReload(Mob host) {
        try {
            ItemStack stack = host.m_21205_();
            if (stack == null || stack.m_41619_()) return;
            Object item = stack.m_41720_();
            Optional<Method> opt = TM_RELOAD_METHOD_CACHE.computeIfAbsent(item.getClass(), TaczGunAttackGoalMixin::tm_findReloadMethod);
            if (opt.isEmpty()) return;
            Method mth = opt.get();
            try {
                if (mth.getParameterCount() == 2 && mth.getParameterTypes()[0].isInstance(stack) && mth.getParameterTypes()[1].isInstance(host)) {
                    mth.invoke(item, stack, host);
                } else if (mth.getParameterCount() == 1 && mth.getParameterTypes()[0].isInstance(host)) {
                    mth.invoke(item, host);
                } else if (mth.getParameterCount() == 1 && mth.getParameterTypes()[0].isInstance(stack)) {
                    mth.invoke(item, stack);
                } else if (mth.getParameterCount() == 0) {
                    mth.invoke(item);
                }
            } catch (Throwable ignored) {}
        } catch (Throwable ignored) {}
    }

    /**
     * Takes the first public method whose lowercased name contains "reload". The order of
     * getMethods is not specified, so with several matches any one may win.
     */
    private static Optional<Method> tm_findReloadMethod(Class<?> itemClass) {
        try {
            for (Method mth : itemClass.getMethods()) {
                try {
                    String n = mth.getName();
                    if (n == null) continue;
                    String ln = n.toLowerCase(Locale.ROOT);
                    if (ln.contains("reload")) {
                        try { mth.setAccessible(true); } catch (Throwable ignored) {}
                        return Optional.of(mth);
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        return Optional.empty();
    }

    /**
     * Finds the goal's host by reading a field named mob up the class chain. A mob field that is
     * found but holds no Mob ends that search. The fallback then scans every declared field for
     * any Mob value. This runs reflectively on every call.
     */
    private Mob getHostMob() {
        try {
            // 沿类层级向上查找 mob 字段
            Class<?> clz = this.getClass();
            while (clz != null) {
                try {
                    Field f = clz.getDeclaredField("mob");
                    f.setAccessible(true);
                    Object val = f.get(this);
                    if (val instanceof Mob mm) return mm;
                    break;
                } catch (NoSuchFieldException ignored) {
                    clz = clz.getSuperclass();
                }
            }
        } catch (Throwable ignored) {}
        // 反射兜底：向上寻找任何类型为 Mob 的字段
        try {
            for (Class<?> c = this.getClass(); c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    try {
                        f.setAccessible(true);
                        Object val = f.get(this);
                        if (val instanceof Mob mm) return mm;
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Moves toward a point in order of preference. First a step-up when one is needed and
     * succeeds. Then a climb request when the point is more than 0.5 higher and the host can
     * climb, which returns true without moving. Then direct move control when the squared distance
     * is between 0.5 and 100, within about 10 blocks. Otherwise it uses NavLimiter. Returns
     * whether some movement was issued.
     */
    private boolean tm_tryCombatMove(Mob mob, double x, double y, double z, double speed) {
        if (mob == null) return false;
        // 1. Check Step Up (Jump-to-Vault)
        Vec3 targetPos = new Vec3(x, y, z);
        if (CombatMovementHelper.requiresStepUp(mob, targetPos)) {
            if (CombatMovementHelper.tryStepUp(mob, targetPos)) {
                return true;
            }
        }

        // 1.5 Check Climb (Strategic Climb), before the NavLimiter
        double dx = x - mob.m_20185_();
        double dy = y - mob.m_20186_();
        double dz = z - mob.m_20189_();
        if (dy > 0.5 && StrategicClimbManager.isClimbCapableTeamMob(mob)) {
            StrategicClimbManager.requestClimb(mob);
            return true;
        }

        // 2. Short range: direct move control
        double d2 = dx * dx + dy * dy + dz * dz;
        if (d2 < 100.0 && d2 > 0.5) {
            mob.m_21566_().m_6849_(x, y, z, speed);
            // 如果撞墙了，尝试尽快跳跃
            if (mob.f_19862_ && mob.m_20096_()) {
                 mob.m_21569_().m_24901_();
            }
            return true;
        }

        // 3. 使用限流器保护导航调用
        return NavLimiter.maybeMoveTo(mob, x, y, z, speed);
    }

    @Redirect(
        method = { "tick", "m_8037_" },
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/navigation/PathNavigation;m_5624_(Lnet/minecraft/world/entity/Entity;D)Z"),
        remap = false
    )
    private boolean tm_throttleMoveTo(PathNavigation instance, Entity target, double speed) {
        // Full path updates pass only when f_19797_ is a multiple of 10. In between, the call
        // refreshes early only when the target moved more than 2 blocks (squared 4) from the
        // stored position. Example: 3 blocks gives 9, which refreshes. Otherwise true is returned
        // with no path change. The stored position is updated only on early refreshes.
        try {
            var host = getHostMob();
            if (host != null) {
                // 每10个tick只更新一次全路径
                if (host.f_19797_ % 10 == 0) {
                    return instance.m_5624_(target, speed);
                } else {
                    // 保持现有路径，只有目标移动得太快时才提前更新
                    double lastX = host.getPersistentData().m_128459_("tm_tacz_last_target_x");
                    double lastY = host.getPersistentData().m_128459_("tm_tacz_last_target_y");
                    double lastZ = host.getPersistentData().m_128459_("tm_tacz_last_target_z");
                    
                    double distSqr = (target.m_20185_() - lastX) * (target.m_20185_() - lastX) + 
                                     (target.m_20186_() - lastY) * (target.m_20186_() - lastY) + 
                                     (target.m_20189_() - lastZ) * (target.m_20189_() - lastZ);
                    
                    if (distSqr > 4.0) { // 目标移动超过2格，提前刷新路径
                        host.getPersistentData().m_128347_("tm_tacz_last_target_x", target.m_20185_());
                        host.getPersistentData().m_128347_("tm_tacz_last_target_y", target.m_20186_());
                        host.getPersistentData().m_128347_("tm_tacz_last_target_z", target.m_20189_());
                        return instance.m_5624_(target, speed);
                    }
                    return true; // 模拟寻路成功，维持原有路径
                }
            }
        } catch (Throwable ignored) {}
        return instance.m_5624_(target, speed);
    }

    @Redirect(
        method = { "tick", "m_8037_" },
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/navigation/PathNavigation;m_26519_(DDDD)Z"),
        remap = false
    )
    private boolean tm_throttleMoveToXYZ(PathNavigation instance, double x, double y, double z, double speed) {
        // Coordinate moveTo calls pass only when f_19797_ is a multiple of 10; on other ticks true
        // is returned without calling navigation.
        try {
            var host = getHostMob();
            if (host != null) {
                if (host.f_19797_ % 10 != 0) {
                    return true; // 跳过本次 moveTo 调用
                }
                return instance.m_26519_(x, y, z, speed);
            }
        } catch (Throwable ignored) {}
        return instance.m_26519_(x, y, z, speed);
    }

}
