/*
 * Mixin for an external gun attack goal that vets, reshapes and sometimes replaces the goal's
 * per-tick behaviour for team mobs. At the head of the goal's tick it cancels the tick for downed,
 * reviving, hold-fire, climbing or gap-jumping hosts; otherwise it primes suppression-target fire
 * through reflective goal fields and runs applyGunTactics. applyGunTactics picks one movement plan
 * per tick: intent navigation, a stored skirmish point in the mob's persistent tag, an onslaught
 * or pincer rush, the cover hide and peek cycle, cover or side-step retreat, and otherwise the
 * feint strafe that writes velocity directly. Redirects inside the goal's tick gate its navigation
 * calls through tm_suppressNavigation and tm_allowNavOnce, skip some navigation stops and count
 * breakable glass as line of sight. Strafe, bunny hop, slide and ammo-cache state live in fields
 * of each goal instance, while reflective lookups sit in static fields shared by all instances.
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
import com.example.teammanagement.ai.MaliceHeatmap;
import com.example.teammanagement.ai.NavLimiter;
import com.example.teammanagement.ai.OffscreenAiUtil;
import com.example.teammanagement.ai.StrategicClimbManager;
import com.example.teammanagement.ai.TacticalAttackPlanner;
import com.example.teammanagement.ai.gap.GapJumpManager;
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
import com.example.teammanagement.util.ITmEntityMixin;
import com.example.teammanagement.util.SuppressionDummyUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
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
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.scarasol.pillagers_gun.entity.goal.GunAttackGoal", remap = false)
public class GunAttackGoalMixin {

    /**
     * Static, so the debug banner in logOnce is checked only on the first call across all goal
     * instances; if debug is off at that moment the flag is still set and the banner never appears
     * later.
     */
    private static boolean mixinLogged = false;
    // Per-mob strafing state to avoid cross-mob interference
    private int tm_gunStrafeTicks = 0;
    /**
     * Current lateral side for strafing and for offsetting cover points. It is flipped by the
     * feint hard phase, the jittered toggle and bunny-hop landings, and set outright by cortex
     * STRAFE decisions, pincer planks and close-combat peek flags.
     */
    private boolean tm_gunStrafeRight = true;
    /**
     * Consecutive applyGunTactics passes without smart or breakable-glass line of sight. It drops
     * back to 0 on sight or when glass direct fire is primed, and it is compared against both the
     * intent-navigation and the skirmish thresholds.
     */
    private int tm_gunNoLosTicks = 0;
    private long tm_gunPauseUntil = 0L;
    /**
     * Consecutive passes in which the target is judged to see this mob; compared with
     * gunEnemySeesMeThresholdTicks to trigger skirmish and cover posture.
     */
    private int tm_enemySeesMeTicks = 0;
    // Feint pattern state
    private int tm_feintTicks = 0;
    /**
     * Feint phase paired with tm_feintTicks: 0 is the soft phase, 1 the hard phase. Entering the
     * hard phase flips the strafe side, and the phase picks which scale settings apply to the
     * strafe push.
     */
    private int tm_feintPhase = 0; // 0=soft, 1=hard
    // Jitter to break standstills
    private int tm_standstillTicks = 0;
    // Strafe toggle timer (toggle roughly every N ticks)
    private int tm_strafeToggleTicksLeft = 0;
    // Navigation guard: suppress external pathing while we apply TM strafing.
    private boolean tm_suppressNavigation = false;
    /**
     * One-shot pass for the moveTo guards; tm_shouldAllowNavigation clears it on first use, and
     * applyGunTactics resets it at the start of each full pass, so at most one guarded navigation
     * call slips through per grant.
     */
    private boolean tm_allowNavOnce = false;
    // Sprintify integration: sustains boost momentum while applying strafe tactics
    private int tm_sprintTicks = 0;
    /**
     * True while IntentNavigator owns movement; while it is set applyGunTactics returns right
     * after ticking the navigator, skipping all skirmish and strafe logic.
     */
    private boolean tm_intentNavActive = false;
    /**
     * Ticks before another intent path may start. Set after SUCCESS or FAILED and decremented once
     * per applyGunTactics pass that reaches the intent block.
     */
    private int tm_intentNavCooldown = 0;
    
    // Bunny Hop state tracking (per-mob via fields)
    private long tm_bhopUntilTick = 0L;
    /**
     * Game tick before which a new bunny-hop window may not start; tm_tickBhop pushes it forward
     * by gunBhopCooldownTicks each time a window expires.
     */
    private long tm_bhopCooldownUntilTick = 0L;
    /**
     * Ticks remaining before another landing can trigger a jump inside the current bunny-hop
     * window.
     */
    private int tm_bhopJumpCooldownLeft = 0;
    /**
     * Ticks of crouching still owed after a landing; tm_tickBhop keeps sneaking on while this is
     * positive and turns it off otherwise.
     */
    private int tm_bhopCrouchTicksLeft = 0; // Crouch on landing delay
    /**
     * Ground state from the previous tm_tickBhop call; a false-to-true change is treated as a
     * landing.
     */
    private boolean tm_bhopLastOnGround = true;
    
    // Reflection helpers for sneak/jump (Entity field names vary by mappings)
    private static Method TM_SET_SHIFT_KEY_DOWN;
    /**
     * Each TRIED flag makes its reflective lookup one-shot for the whole class: if the lookup
     * fails the cached member stays null and the matching fallback path is used from then on.
     */
    private static boolean TM_SET_SHIFT_KEY_DOWN_TRIED = false;
    private static Field TM_ON_GROUND_FIELD;
    private static boolean TM_ON_GROUND_FIELD_TRIED = false;
    private static Method TM_JUMP_CONTROL_JUMP;
    private static boolean TM_JUMP_CONTROL_JUMP_TRIED = false;

    /**
     * Slide state: tm_isSliding marks an active slide, tm_slideTicks counts down its remaining
     * ticks, and tm_slideCooldown blocks a new slide until it reaches 0; tm_tickSlide advances all
     * three once per goal tick.
     */
    private boolean tm_isSliding = false;
    private int tm_slideTicks = 0;
    private int tm_slideCooldown = 0;
    
    /**
     * Game tick of the last cached ammo answer; -1 means nothing is cached yet, and
     * tm_lastOutOfAmmo holds that answer.
     */
    private long tm_lastAmmoCheckTick = -1L;
    private boolean tm_lastOutOfAmmo = false;
    /**
     * Ammo-query methods found per item class, each paired with one of the kind constants below;
     * built once per class by tm_buildAmmoMethods and shared by all instances.
     */
    private static final java.util.concurrent.ConcurrentHashMap<Class<?>, java.util.List<java.util.Map.Entry<java.lang.reflect.Method, Integer>>> TM_AMMO_METHODS_CACHE = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Reload method per item class; an empty Optional is cached as well, so a class without a
     * match is scanned only once.
     */
    private static final java.util.concurrent.ConcurrentHashMap<Class<?>, java.util.Optional<java.lang.reflect.Method>> TM_RELOAD_METHOD_CACHE = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Kinds 1 and 2 expect a boolean where true means ammo is present; kind 3 expects an int count
     * where 0 or less means empty. Kind 0 is never stored.
     */
    private static final int TM_AMMO_KIND_HAS_AMMO_BOOL = 1;
    private static final int TM_AMMO_KIND_IS_LOADED_BOOL = 2;
    private static final int TM_AMMO_KIND_GET_AMMO_INT = 3;

    /**
     * Runs before the goal's own tick body. Each guard that cancels returns at once, so
     * forceGunAttackForSuppressionTarget and applyGunTactics only run when no guard fired; any
     * exception in the guards is swallowed and the normal path continues.
     */
    @Inject(method = {"tick", "m_8037_"}, at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void onTickStart(CallbackInfo ci) {
        logOnce();
        
        // Suppression Mode & Intercept Checks
        try {
            Mob host = getHostMob();
            if (host != null) {
                // A downed host drops all combat state: bunny hop and sprint boost are cleared,
                // navigation is stopped, m_21561_ and the target are reset, the item in use is
                // released when m_6117_ reports true, and the goal tick is cancelled.
                if (DownedManager.isDowned(host)) {
                    tm_clearBhop(host);
                    tm_applySprintifyBoost(host, false);
                    try { host.m_21573_().m_26573_(); } catch (Throwable ignored) {}
                    try { host.m_21561_(false); } catch (Throwable ignored) {}
                    try { host.m_6710_(null); } catch (Throwable ignored) {}
                    try {
                        if (host.m_6117_()) host.m_5810_();
                    } catch (Throwable ignored) {}
                    try { ci.cancel(); } catch (Throwable ignored) {}
                    return;
                }
                // Slide advances before the revive-lock and later checks, so a running slide keeps
                // its velocity and pose updates even when the rest of this tick is cancelled by
                // hold fire, climbing or gap jumping.
                tm_tickSlide(host);
                if (host.m_19880_().contains("tm_reviving_lock")) {
                    tm_clearBhop(host);
                    tm_applySprintifyBoost(host, false);
                    try { host.m_21573_().m_26573_(); } catch (Throwable ignored) {}
                    try { host.m_21561_(false); } catch (Throwable ignored) {}
                    try { host.m_6710_(null); } catch (Throwable ignored) {}
                    try {
                        if (host.m_6117_()) host.m_5810_();
                    } catch (Throwable ignored) {}
                    try { ci.cancel(); } catch (Throwable ignored) {}
                    return;
                }
                // When applyHoldFire returns true it has handled the host itself; cancelling keeps
                // the goal's body from firing this tick.
                if (FireDisciplineController.applyHoldFire(host)) {
                    try { ci.cancel(); } catch (Throwable ignored) {}
                    return;
                }

                // Strategic climbing preempts shooting/pathing (ranged units).
                if (StrategicClimbManager.isClimbRequested(host)) {
                    // Clearing tm_suppressNavigation here keeps a stale suppression from blocking
                    // the goal's guarded moveTo calls once the climb ends and the goal ticks
                    // normally again.
                    tm_clearBhop(host);
                    tm_suppressNavigation = false;
                    try {
                        if (host.m_6117_()) host.m_5810_();
                    } catch (Throwable ignored) {}
                    try { ci.cancel(); } catch (Throwable ignored) {}
                    return;
                }

                // Same handling as a climb request: bunny hop is cleared, suppression released,
                // item use stopped and the goal tick skipped while the gap jump is pending.
                if (GapJumpManager.isJumpRequested(host)) {
                    tm_clearBhop(host);
                    tm_suppressNavigation = false;
                    try {
                        if (host.m_6117_()) host.m_5810_();
                    } catch (Throwable ignored) {}
                    try { ci.cancel(); } catch (Throwable ignored) {}
                    return;
                }
            }
        } catch (Throwable ignored) {}

        // Both run before the goal's body, so the seeTime, attackRadiusSqr, attackDelay and
        // stopped values written through reflection are read by that body in the same tick.
        forceGunAttackForSuppressionTarget();
        applyGunTactics();
    }

    /**
     * Clamps only X and Z into the world border inset by margin; Y is kept. The candidate is
     * returned unchanged on null input, for hosts tagged tm_sudden_death, off a ServerLevel, with
     * an invalid or huge border, or while a border of size 8 or less is shrinking. When nothing
     * moves the same instance is returned, which tm_clampDeltaToWorldBorder checks for. Example:
     * border size 10 centred on 0 with margin 0.75 gives x and z limits of -4.25 and 4.25, so a
     * candidate at x = 6 becomes x = 4.25.
     */
    private Vec3 tm_clampToWorldBorder(Mob host, Vec3 candidate, double margin) {
        if (host == null || candidate == null) return candidate;
        if (host.m_19880_().contains("tm_sudden_death")) return candidate;
        // Zero, negative, NaN and infinite margins fall back to 0.75.
        if (!(margin > 0.0) || Double.isNaN(margin) || Double.isInfinite(margin)) margin = 0.75;
        try {
            if (!(host.m_9236_() instanceof ServerLevel sl)) return candidate;
            net.minecraft.world.level.border.WorldBorder border = sl.m_6857_();
            if (border == null) return candidate;

            double size = border.m_61959_();
            if (!(size > 0.0) || Double.isNaN(size) || Double.isInfinite(size)) return candidate;
            // Skip vanilla extreme sentinel size
            if (size >= 5.9999967E7) return candidate;

            // During shrink emergencies on tiny borders, skip clamping.
            net.minecraft.world.level.border.BorderStatus st;
            try {
                st = border.m_61954_();
            } catch (Throwable ignored) {
                st = null;
            }
            if (st == net.minecraft.world.level.border.BorderStatus.SHRINKING && size <= 8.0) {
                return candidate;
            }

            // Adaptive margin: no inset on tiny borders, otherwise capped below half the border size.
            if (size <= 4.0) {
                margin = 0.0;
            } else {
                // The cap keeps both insets apart: for size 5 the cap is 2.5 - 0.55 = 1.95, so a
                // margin of 0.75 stays; for size 4 or less no inset is applied at all.
                double maxMargin = Math.max(0.0, (size * 0.5) - 0.55);
                if (margin > maxMargin) margin = maxMargin;
            }

            double minX = border.m_61955_() + margin;
            double maxX = border.m_61957_() - margin;
            double minZ = border.m_61956_() + margin;
            double maxZ = border.m_61958_() - margin;
            // If the insets still cross, both limits collapse to the midpoint so the clamp yields
            // a single valid coordinate instead of an inverted range.
            if (minX > maxX) { double mid = (minX + maxX) * 0.5; minX = mid; maxX = mid; }
            if (minZ > maxZ) { double mid = (minZ + maxZ) * 0.5; minZ = mid; maxZ = mid; }

            double x = candidate.f_82479_;
            double z = candidate.f_82481_;
            if (x < minX) x = minX;
            if (x > maxX) x = maxX;
            if (z < minZ) z = minZ;
            if (z > maxZ) z = maxZ;

            // A new Vec3 is built only when a coordinate changed; otherwise the original instance
            // goes back to the caller.
            if (x != candidate.f_82479_ || z != candidate.f_82481_) {
                return new Vec3(x, candidate.f_82480_, z);
            }
            return candidate;
        } catch (Throwable ignored) {
            return candidate;
        }
    }

    /**
     * Treats delta as this tick's horizontal displacement: it clamps the position the mob would
     * reach and converts back to a delta, keeping delta's Y. Example: mob at x = 4.0, inset limit
     * 4.25, delta x = 0.5; the next position 4.5 clamps to 4.25, so the returned delta x is 0.25.
     * Failures return the delta unchanged.
     */
    private Vec3 tm_clampDeltaToWorldBorder(Mob host, Vec3 delta, double margin) {
        if (host == null || delta == null) return delta;
        try {
            Vec3 nextPos = new Vec3(host.m_20185_() + delta.f_82479_, host.m_20186_(), host.m_20189_() + delta.f_82481_);
            Vec3 clamped = tm_clampToWorldBorder(host, nextPos, margin);
            // The identity test matches the unchanged-return path of tm_clampToWorldBorder; the
            // coordinate test also accepts an equal copy.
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
     * With the integration disabled the boost is cleared on the host; with SprintifyCompat absent
     * only the counter resets. While active the counter grows once per call and is passed as the
     * sustained duration together with the step-height setting; deactivation resets it and clears
     * the boost.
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
            SprintifyCompat.applyBoost(
                    host,
                    tm_sprintTicks,
                    TeamConfig.COMMON.sprintifyApplyStepHeight.get()
            );
        } else {
            tm_sprintTicks = 0;
            SprintifyCompat.clearBoost(host);
        }
    }

    /**
     * Determine if a mob using a PillagersGun GunItem is out of ammo.
     * 
     * <p>Optimized with caching:
     * - Ammo state cached per game tick to avoid repeated checks
     * - Uses constant kinds instead of strings (integer comparison is faster)
     * - Reflection methods pre-computed and cached
     */
    private boolean tm_isOutOfAmmo(Mob host) {
        // Check cache first - if we already checked this tick, return cached result
        try {
            // A second call in the same game tick returns the cached answer without reflection. A
            // null host yields -1 here, skips the cache, then fails in the main block and ends in
            // the fallback, which returns false.
            long now = (host == null) ? -1L : host.m_9236_().m_46467_();
            if (now >= 0 && now == tm_lastAmmoCheckTick) {
                return tm_lastOutOfAmmo;
            }
        } catch (Throwable ignored) {}
        
        try {
            ItemStack stack = host.m_21205_();
            // An empty main-hand stack counts as out of ammo; this early return does not write the
            // per-tick cache.
            if (stack == null || stack.m_41619_()) return true;
            Object item = stack.m_41720_();

            Class<?> cls = item.getClass();
            // Candidate methods are built once per item class and reused by every goal instance.
            java.util.List<java.util.Map.Entry<java.lang.reflect.Method, Integer>> candidates =
                TM_AMMO_METHODS_CACHE.computeIfAbsent(cls, GunAttackGoalMixin::tm_buildAmmoMethods);

            // Iterate candidates using integer kind comparison (faster than string matching)
            for (java.util.Map.Entry<java.lang.reflect.Method, Integer> e : candidates) {
                java.lang.reflect.Method m = e.getKey();
                int kind = 0;
                try {
                    kind = e.getValue() == null ? 0 : e.getValue();
                } catch (Throwable ignored) {
                }
                try {
                    Object res = null;
                    // Arguments are matched in a fixed order: (stack, host), (host), (stack), then
                    // none. Methods with any other signature are skipped. The first candidate
                    // whose result has the expected type decides the answer; since getMethods has
                    // no defined order, which one comes first is not fixed when several match.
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

                    // Boolean kinds are inverted: a true from a has-ammo or is-loaded query means
                    // not out of ammo.
                    if (kind == TM_AMMO_KIND_HAS_AMMO_BOOL || kind == TM_AMMO_KIND_IS_LOADED_BOOL) {
                        if (res instanceof Boolean b) {
                            boolean out = !b;
                            // Cache result
                            try {
                                long now = host.m_9236_().m_46467_();
                                tm_lastAmmoCheckTick = now;
                                tm_lastOutOfAmmo = out;
                            } catch (Throwable ignored) {}
                            return out;
                        }
                    }
                    if (kind == TM_AMMO_KIND_GET_AMMO_INT) {
                        if (res instanceof Integer i) {
                            // A count of 0 or less means out of ammo, e.g. 0 returns true and 3
                            // returns false; the answer is cached for this tick.
                            boolean out = i <= 0;
                            // Cache result
                            try {
                                long now = host.m_9236_().m_46467_();
                                tm_lastAmmoCheckTick = now;
                                tm_lastOutOfAmmo = out;
                            } catch (Throwable ignored) {}
                            return out;
                        }
                    }
                } catch (Throwable ignored) {
                    // ignore and continue
                }
            }
        } catch (Throwable ignored) {
        }

        // Fallback: assume has ammo
        try {
            // No candidate gave a usable result, so the gun is assumed loaded and false is cached
            // for this tick.
            long now = (host == null) ? -1L : host.m_9236_().m_46467_();
            if (now >= 0) {
                tm_lastAmmoCheckTick = now;
                tm_lastOutOfAmmo = false;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Scans public methods, inherited ones included, and classifies them by lower-case name and
     * return type. Example: hasAmmo returning boolean gets kind 1, isLoaded returning Boolean kind
     * 2, getAmmoCount returning int kind 3, while getAmmo returning long is skipped. An empty list
     * is still returned and cached, so the class is not rescanned.
     */
    private static java.util.List<java.util.Map.Entry<java.lang.reflect.Method, Integer>> tm_buildAmmoMethods(Class<?> cls) {
        java.util.List<java.util.Map.Entry<java.lang.reflect.Method, Integer>> out = new java.util.ArrayList<>();
        try {
            for (java.lang.reflect.Method m : cls.getMethods()) {
                try {
                    String n = m.getName();
                    if (n == null) continue;
                    String ln = n.toLowerCase(java.util.Locale.ROOT);
                    Class<?> rt = m.getReturnType();
                    int kind = 0;

                    boolean booleanRet = (rt == boolean.class || rt == Boolean.class);
                    boolean numberRet = (rt == int.class || rt == Integer.class);

                    if (booleanRet && (ln.contains("hasammo") || ln.contains("has_bullets") || ln.equals("hasammo"))) {
                        kind = TM_AMMO_KIND_HAS_AMMO_BOOL;
                    } else if (booleanRet && (ln.contains("isloaded") || ln.equals("isloaded"))) {
                        kind = TM_AMMO_KIND_IS_LOADED_BOOL;
                    } else if (numberRet && (ln.contains("getammo") || ln.contains("remainingammo") || ln.contains("getmag") || ln.contains("getclip"))) {
                        kind = TM_AMMO_KIND_GET_AMMO_INT;
                    }

                    if (kind == 0) continue;
                    try {
                        // A failed setAccessible does not drop the method; it is still added and
                        // may fail later at invoke, which the caller ignores.
                        m.setAccessible(true);
                    } catch (Throwable ignored) {
                    }
                    out.add(new java.util.AbstractMap.SimpleEntry<>(m, kind));
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    /**
     * Invokes the cached reload method with the same argument matching order as tm_isOutOfAmmo;
     * its result and any failure are ignored, and nothing happens for an empty stack or a class
     * without a match.
     */
    private void tm_tryReload(Mob host) {
        try {
            ItemStack stack = host.m_21205_();
            if (stack == null || stack.m_41619_()) return;
            Object item = stack.m_41720_();
            Class<?> cls = item.getClass();
            java.util.Optional<java.lang.reflect.Method> opt = TM_RELOAD_METHOD_CACHE.computeIfAbsent(cls, GunAttackGoalMixin::tm_findReloadMethod);
            if (opt.isEmpty()) return;
            java.lang.reflect.Method mth = opt.get();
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
            } catch (Throwable ignored) {
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the first public method whose lower-case name contains reload. Because getMethods
     * has no defined order, the choice is not fixed when several names match.
     */
    private static java.util.Optional<java.lang.reflect.Method> tm_findReloadMethod(Class<?> cls) {
        try {
            for (java.lang.reflect.Method mth : cls.getMethods()) {
                try {
                    String n = mth.getName();
                    if (n == null) continue;
                    String ln = n.toLowerCase(java.util.Locale.ROOT);
                    if (ln.contains("reload")) {
                        try { mth.setAccessible(true); } catch (Throwable ignored) {}
                        return java.util.Optional.of(mth);
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        return java.util.Optional.empty();
    }

    /**
     * Forces false while the host is downed or revive-locked. Otherwise the original canUse
     * decides, but suppression priming runs first so its field writes are in place when that check
     * reads them.
     */
    @Inject(method = "canUse", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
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
        // Don't modify return value - let original logic decide
        // Only applyGunTactics in tick()
    }

    /**
     * Same vetoes as onCanUse, so a goal already running ends as soon as its host is downed or
     * revive-locked.
     */
    @Inject(method = {"canContinueToUse", "m_8045_"}, at = @At("HEAD"), cancellable = true, require = 0, remap = false)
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
        forceGunAttackForSuppressionTarget();
        // Don't modify return value here
        // Only applyGunTactics in tick()
    }

    /**
     * Not cancellable; used only as one more hook point to prime suppression fire before the goal
     * runs.
     */
    @Inject(method = "requiresUpdateEveryTick", at = @At("HEAD"), require = 0, remap = false)
    private void onRequiresUpdateEveryTick(CallbackInfoReturnable<Boolean> cir) {
        logOnce();
        forceGunAttackForSuppressionTarget();
        // DO NOT modify return value
        // applyGunTactics() in tick() is enough
    }

    /**
     * getHostMob may return null here; tm_clearBhop then skips the sneaking reset and
     * tm_applySprintifyBoost returns at once.
     */
    @Inject(method = {"stop", "m_8041_"}, at = @At("HEAD"), require = 0, remap = false)
    private void onStop(CallbackInfo ci) {
        logOnce();
        Mob host = getHostMob();
        tm_clearBhop(host);
        tm_applySprintifyBoost(host, false);
    }

    /**
     * Matches only the constructor taking (Mob, double, float); it only triggers the one-time
     * banner.
     */
    @Inject(method = "<init>(Lnet/minecraft/world/entity/Mob;DF)V", at = @At("RETURN"), require = 0, remap = false)
    private void onCtor(net.minecraft.world.entity.Mob mob, double speed, float radius, CallbackInfo ci) {
        logOnce();
    }

    /**
     * Check if the target is a suppression target.
     */
    private boolean isSuppressionTarget(LivingEntity entity, Mob mob) {
        // Besides dummies, an entity counts when its team id equals -(mobTeam + 1), e.g. a mob on
        // team 3 treats an entity on team -4 as its suppression target. Mobs with team id 0 or
        // below never match this encoded check.
        if (entity == null || mob == null) return false;

        if (SuppressionDummyUtil.isSuppressionDummy(entity)) return true;
        
        int entityTeam = TeamManager.getTeamId(entity.m_20148_());
        int mobTeam = TeamManager.getTeamId(mob.m_20148_());

        if (mobTeam > 0 && entityTeam == -(mobTeam + 1)) return true;

        return false;
    }

    /**
     * The flag is set before the debug check, so the banner can only appear on the very first
     * call.
     */
    private void logOnce() {
        if (!mixinLogged) {
            mixinLogged = true;
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.info("[GunAttackMixin] ★★★ MIXIN LOADED AND ACTIVE! ★★★");
            }
        }
    }

    /**
     * AGGRESSIVELY force GunAttackGoal for suppression targets.
     * This is called MULTIPLE times per tick to ensure the goal's logic fires.
     */
    private void forceGunAttackForSuppressionTarget() {
        // Runs only for squad participants whose current target is a suppression target. It then
        // sets m_21561_(true), starts item use when m_6117_ is false, tries a public
        // setChargingCrossbow on the mob, pins seeTime to 20, stretches attackRadiusSqr to cover
        // the target, holds position under SUPPRESSION orders outside a peek window, and primes
        // attackDelay.
        net.minecraft.world.entity.Mob m = getHostMob();
        if (m == null) return;
        if (!com.example.teammanagement.team.TeamParticipationPolicy.isSquadParticipant(m)) return;

        LivingEntity target = m.m_5448_();
        if (target == null) return;

        if (!isSuppressionTarget(target, m)) return;

        try {
            // Force aggressive state
            m.m_21561_(true);

            // If the mob supports active usage (e.g. Crossbow), ensure it is using/charging.
            // This sets the USING_ITEM flag which is required by GunAttackGoal.
            try {
                if (!m.m_6117_()) {
                    m.m_6672_(InteractionHand.MAIN_HAND);
                }
            } catch (Throwable ignored) {}

            // If it's a Crossbow, we also want to set the charging state to be safe, 
            // although m_6672_ usually triggers the item logic. 
            // But GunAttackGoal checks `m_6117_` (isUsingItem) mostly.

            // Crossbow specific: setChargingCrossbow(true)
            try {
                // getMethod only sees public methods, inherited ones included; a mob class without
                // this method throws and the step is skipped.
                java.lang.reflect.Method setCharging = m.getClass().getMethod("setChargingCrossbow", boolean.class);
                setCharging.setAccessible(true);
                setCharging.invoke(m, true);
            } catch (Throwable ignored) {}

            // Access via reflection
            Integer oldSeeTime = null;
            java.lang.reflect.Field fSee = null;
            // getDeclaredField sees only a class's own fields, so the hierarchy is walked upward;
            // at each level seeTime is tried before seeTimeTicks.
            Class<?> c = getClass();
            while (c != null && fSee == null) {
                try { fSee = c.getDeclaredField("seeTime"); } catch (Throwable ignored) {}
                if (fSee == null) {
                    try { fSee = c.getDeclaredField("seeTimeTicks"); } catch (Throwable ignored) {}
                }
                c = c.getSuperclass();
            }

            if (fSee != null) {
                fSee.setAccessible(true);
                try { oldSeeTime = (Integer) fSee.get(this); } catch (Throwable ignored) {}
                // Written on every call, so the goal reads the target as seen for 20 ticks
                // regardless of actual sight.
                fSee.set(this, 20);
            }

            // Distance checks
            double attackRadiusSqr = 64.0; 
            java.lang.reflect.Field fRad = null;
            try {
                // Try to get attackRadiusSqr
                Class<?> cc = getClass();
                while (cc != null && fRad == null) {
                     try { fRad = cc.getDeclaredField("attackRadiusSqr"); } catch (Throwable ignored) {}
                     cc = cc.getSuperclass();
                }

                if (fRad != null) {
                     fRad.setAccessible(true);
                     Object v = fRad.get(this);
                     if (v instanceof Float) attackRadiusSqr = (double) ((Float) v);
                     else if (v instanceof Double) attackRadiusSqr = (double) v;
                }
            } catch (Throwable ignored) {}

            double d2 = m.m_20280_(target);
            boolean far = d2 > attackRadiusSqr;

            // Gun range guard: if target is just beyond attackRadiusSqr, nudge the radius up slightly
            try {
                // The radius only grows. Example: target at squared distance 100 with radius 64
                // writes 101, so far becomes false. The written value stays in the goal for later
                // ticks.
                if (fRad != null && far) {
                    double needed = d2 + 1.0; // small buffer beyond current distance
                    if (attackRadiusSqr < needed) {
                        if (fRad.getType() == float.class || fRad.getType() == Float.class) {
                            fRad.set(this, (float) needed);
                        } else {
                            fRad.set(this, needed);
                        }
                        attackRadiusSqr = needed;
                        far = false; // now in range
                    }
                }
            } catch (Throwable ignored) {}

            // Skirmish guard: under SUPPRESSION order, keep gunner in position unless a peek window is active.
            try {
                int teamId = TeamManager.getTeamId(m.m_20148_());
                TeamOrders.Order order = TeamOrders.getOrder(teamId);
                // Under SUPPRESSION the gunner holds its spot: navigation is stopped unless the
                // game time is at or before the cached peek deadline for this mob.
                if (order == TeamOrders.Order.SUPPRESSION) {
                    // If peek is armed, let navigation resume; otherwise hold position (maintain fire only).
                    long peekUntil = 0L;
                    try { peekUntil = com.example.teammanagement.ai.SuppressionPeekCache.get(m); } catch (Throwable ignored) { peekUntil = 0L; }
                    boolean allowNav = (m.m_9236_() != null && m.m_9236_().m_46467_() <= peekUntil);
                    
                    if (!allowNav) {
                        m.m_21573_().m_26573_();
                    }
                }
            } catch (Throwable ignored) {}

            // Prime attackDelay
            java.lang.reflect.Field fDelay = null;
            c = getClass();
            while (c != null && fDelay == null) {
                try { fDelay = c.getDeclaredField("attackDelay"); } catch (Throwable ignored) {}
                if (fDelay == null) {
                     try { fDelay = c.getDeclaredField("attackTime"); } catch (Throwable ignored) {}
                }
                c = c.getSuperclass();
            }

            // When fRad was found and far was true, the stretch above already set far to false, so
            // the priming branch is reached only when the radius field is missing or its write
            // failed. In range, a delay above 1 is cut to 1, e.g. 40 becomes 1, so the next shot
            // comes sooner.
            if (fDelay != null) {
                fDelay.setAccessible(true);
                int old = 0;
                // A field whose value cannot be cast to Integer leaves old at 0.
                try { old = (Integer) fDelay.get(this); } catch (Throwable ignored) {}

                if (far && old == 0) {
                    fDelay.set(this, 1);
                    if (TeamConfig.COMMON.debug.get()) {
                        TeamManagementMod.LOGGER.debug("[GunAttackMixin] {} - Priming attackDelay: 0 -> 1 at distance {} (radius^2={})",
                            m.m_7755_().getString(),
                            String.format("%.1f", Math.sqrt(d2)),
                            String.format("%.1f", attackRadiusSqr)
                        );
                    }
                } else if (!far && old > 1) {
                    fDelay.set(this, 1);
                }
            }

            // Throttled to one line per 40 ticks of the mob's own tick counter.
            if (TeamConfig.COMMON.debug.get() && m.f_19797_ % 40 == 0) {
                TeamManagementMod.LOGGER.info("[SuppressionFix] GUN: {} targeting {} - seeTime: {} -> {}", 
                    m.m_7755_().getString(), target.m_7755_().getString(),
                    oldSeeTime != null ? oldSeeTime : "?", 20);
            }

        } catch (Throwable ignored) {
        }
    }

    /**
     * Breakable glass is directly shootable by ranged AI. Vanilla target sensing treats it as no line of
     * sight, so patch only the PillagersGun goal's sensing checks to keep the existing shoot/navigate goals active.
     */
    @org.spongepowered.asm.mixin.injection.Redirect(
            method = {"tick", "m_8037_"},
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/ai/sensing/Sensing;m_148306_(Lnet/minecraft/world/entity/Entity;)Z"
            ),
            remap = false,
            require = 0
    )
    private boolean tm_treatBreakableGlassAsGunLineOfSight(Sensing sensing, Entity entity) {
        // Replaces the goal's own sensing check: the original answer is kept when true; otherwise
        // a living target behind breakable glass that LineOfFirePolicy accepts also counts as
        // seen. Any failure means not seen.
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
     * Only for targets behind breakable glass: pins seeTime to 20, resets the no-sight counter so
     * intent navigation and skirmish retreat do not start, and turns the head toward the target at
     * the configured look speeds.
     */
    private void tm_primeBreakableGlassDirectFire(Mob host, LivingEntity target) {
        if (host == null || target == null) return;
        try {
            if (!LineOfFirePolicy.isBreakableGlassDirectFire(host, target)) return;
            java.lang.reflect.Field fSee = null;
            java.lang.Class<?> c = getClass();
            while (c != null && fSee == null) {
                try { fSee = c.getDeclaredField("seeTime"); } catch (Throwable ignored) {}
                if (fSee == null) {
                    try { fSee = c.getDeclaredField("seeTimeTicks"); } catch (Throwable ignored) {}
                }
                c = c.getSuperclass();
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
     * Runs once per goal tick after the guards in onTickStart. Steps in order: non-participants
     * reset and return; lookahead climbs and gap jumps; the cortex decision; an offscreen return;
     * order flags; an early return without a target unless marching or rushing; intent navigation;
     * a stored skirmish point; a rush; cover posture; cover or side-step retreat; and finally
     * feint strafe and eye contact. Each return ends movement planning for this tick.
     */
    private void applyGunTactics() {
        Mob m = getHostMob();
        if (m == null) return;
        // Non-participants get every movement override released so the goal behaves as written.
        if (!com.example.teammanagement.team.TeamParticipationPolicy.isSquadParticipant(m)) {
            tm_clearBhop(m);
            tm_applySprintifyBoost(m, false);
            tm_suppressNavigation = false;
            tm_allowNavOnce = false;
            return;
        }

        // Intent Path Following (Climb/Jump) has priority over standard combat tactics
        try {
            // Scan for lookahead intent (blocks ahead)
            Vec3 climbTarget = IntentPathFollower.getUpcomingClimbTarget(m, 3.0);
            // A climb 3 blocks ahead on the current path is checked first; only if none is found
            // is the combat-proxy climb scan used.
            if (climbTarget == null) {
                // Fallback: scan for combat-proxy climbs (any path with BLOCK_CLIMB node)
                climbTarget = IntentPathFollower.scanForCombatClimbTarget(m, 3.0);
            }
            
            // Only climb-capable team mobs request a climb; the climb target itself is used only
            // for the debug line.
            if (climbTarget != null && StrategicClimbManager.isClimbCapableTeamMob(m)) {
                // Force intent: start climbing immediately
                StrategicClimbManager.requestClimb(m);
                if (TeamConfig.COMMON.debug.get()) {
                    TeamManagementMod.LOGGER.debug("[IntentPath] Started climb execution to {}", climbTarget);
                }
            }

            // Checked on every pass that gets past the participant test, whether or not a climb
            // was requested.
            IntentPathFollower.checkAndTriggerGapJump(m);

        } catch (Throwable ignored) {}

        // Read once and reused for the range override below; it may be null, which every use
        // checks.
        CortexTacticalState.TacticalFlags closeFlags = CortexTacticalState.get(m.m_20148_());

        // Apply Cortex Tactical Directive immediately
        try {
            TacticalCortex.CortexAction decision = TacticalCortex.getCurrentDecision(m);
            // Decisions other than NONE act right away: strafe decisions pick the side and
            // suppress goal navigation, SLIDE multiplies the configured slide chance by 1000, e.g.
            // 0.5 becomes 500, BHOP opens a bunny-hop window with no chance roll, and CLIMB_HIGH
            // requests a climb.
            if (decision != TacticalCortex.CortexAction.NONE) {
                // Apply strong bias to strafing direction and enable suppression
                if (decision == TacticalCortex.CortexAction.STRAFE_LEFT) {
                    tm_gunStrafeRight = false;
                    tm_suppressNavigation = true;
                } else if (decision == TacticalCortex.CortexAction.STRAFE_RIGHT) {
                    tm_gunStrafeRight = true;
                    tm_suppressNavigation = true;
                } else if (decision == TacticalCortex.CortexAction.SLIDE) {
                    // Force slide decision (high chance)
                    if (!tm_isSliding && tm_slideCooldown <= 0) {
                        tm_tryTriggerSlide(m, 1000.0); // massively boost chance
                    }
                } else if (decision == TacticalCortex.CortexAction.BHOP) {
                    // Force bhop state
                    tm_forceStartBhop(m);
                } else if (decision == TacticalCortex.CortexAction.CLIMB_HIGH) {
                    StrategicClimbManager.requestClimb(m);
                }

                // Adjust attack range based on distance category (Primitive hack)
                if (decision == TacticalCortex.CortexAction.CLOSE_RANGE || decision == TacticalCortex.CortexAction.LONG_RANGE || decision == TacticalCortex.CortexAction.MEDIUM_RANGE) {
                    // Set the goal's attackRadiusSqr field via reflection.
                    try {
                        // The 10.0 start is always overwritten: CLOSE_RANGE gives 5, LONG_RANGE
                        // 30, MEDIUM_RANGE 15. A cortex overrideRangeMax replaces that, and
                        // preferredRangeMax under active close combat replaces both. The squared
                        // value is stored, e.g. 15 becomes 225.
                        double targetRad = 10.0;
                        if (decision == TacticalCortex.CortexAction.CLOSE_RANGE) targetRad = 5.0;
                        else if (decision == TacticalCortex.CortexAction.LONG_RANGE) targetRad = 30.0;
                        else targetRad = 15.0;

                        if (closeFlags != null && closeFlags.overrideRangeMax != null) {
                            targetRad = closeFlags.overrideRangeMax;
                        }
                        if (closeFlags != null && closeFlags.closeCombatActive && closeFlags.preferredRangeMax != null) {
                            targetRad = closeFlags.preferredRangeMax;
                        }

                        double targetRadSqr = targetRad * targetRad;

                        java.lang.reflect.Field fRad = null;
                        Class<?> c = getClass();
                        while (c != null && fRad == null) {
                             try { fRad = c.getDeclaredField("attackRadiusSqr"); } catch (Throwable ignored) {}
                             c = c.getSuperclass();
                        }
                        if (fRad != null) {
                            fRad.setAccessible(true);
                            Object val = fRad.get(this);
                            // The written type follows the current value: Float stays float,
                            // anything else is written as a double.
                            if (val instanceof Float) fRad.set(this, (float) targetRadSqr);
                            else fRad.set(this, targetRadSqr);
                        }
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}

        // Skip strategic/tactical behaviors far from players (keep core AI only)
        try {
            // Far from players only core goal behaviour remains; every movement override is
            // released before returning.
            if (OffscreenAiUtil.shouldDisableCombatTactics(m)) {
                tm_clearBhop(m);
                tm_applySprintifyBoost(m, false);
                tm_suppressNavigation = false;
                tm_allowNavOnce = false;
                return;
            }
        } catch (Throwable ignored) {}
        // The persistent tag carries the skirmish point, skirmish deadline and cover cycle keys
        // between ticks.
        var tag = m.getPersistentData();

        // Respect AMBUSH orders: if ambush active, do not apply tactical reposition, feint, or forced chase.
        boolean ambushHold = false;
        TeamOrders.Order tm_order = null;
        try {
            int teamId = TeamManager.getTeamId(m.m_20148_());
            tm_order = TeamOrders.getOrder(teamId);
            ambushHold = (tm_order == TeamOrders.Order.AMBUSH);
        } catch (Throwable ignored) {}
        // MARCH, ONSLAUGHT and PINCER are the orders that keep tactics running without a target;
        // ONSLAUGHT and PINCER also enable the rush below.
        boolean tm_marchDirective = (tm_order == TeamOrders.Order.MARCH);
        boolean tm_rushDirective = (tm_order == TeamOrders.Order.ONSLAUGHT || tm_order == TeamOrders.Order.PINCER);

        LivingEntity target = m.m_5448_();
        // Without a target only marching or rushing mobs continue, and targetPos then becomes a
        // point 10 blocks along the look direction.
        if (target == null && !tm_rushDirective && !tm_marchDirective) return;

        if (target != null) {
            tm_primeBreakableGlassDirectFire(m, target);
        }

        // Set active on each pass that gets here, so the boost counter grows while tactics run and
        // resets on any path that calls it with false.
        tm_applySprintifyBoost(m, true);

        // Reset one-off allowance
        tm_allowNavOnce = false;
        
        // INTERRUPT GOAL OVERRIDE: 
        // GunAttackGoal's tick logic would otherwise stop or redirect pathing.
        // By suppressing the goal's navigation and driving movement manually,
        // we hijack the movement so PillagersGun goal won't override navigation.
        tm_suppressNavigation = true; // Normal tactic implies we suppress goal navigation

        // Force GunAttackGoal to continue updating by hacking 'stopped' flag
        try {
            // Walks the hierarchy until a class declares stopped; only NoSuchFieldException moves
            // up a level, any other failure ends the loop through the outer catch.
            Class<?> c = getClass();
            while (c != null) {
                try {
                    java.lang.reflect.Field f = c.getDeclaredField("stopped");
                    f.setAccessible(true);
                    f.setBoolean(this, false);
                    break;
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                }
            }
        } catch (Throwable ignored) {}

        // A missing or no-longer-alive target (m_6084_ false) cancels the running intent path.
        if (tm_intentNavActive && (target == null || !target.m_6084_())) {
            IntentNavigator.cancel(m);
            tm_intentNavActive = false;
        }

        // Intent Navigation:
        try {
             // An intent path starts only with a target, nothing already running, no cooldown, the
             // feature enabled and line of sight lost for at least the configured ticks. The mode
             // comes from learned memory when learn mode is on, otherwise from a random boolean
             // choosing AGGRESSIVE or TACTICAL.
             if (target != null
                     && !tm_intentNavActive
                     && tm_intentNavCooldown <= 0
                     && TeamConfig.COMMON.intentNavEnabled.get()
                     && tm_gunNoLosTicks >= TeamConfig.COMMON.intentNavLosThresholdTicks.get()) {
                 // Build intent mode
                 IntentPathfinder.IntentMode mode = TeamConfig.COMMON.intentNavLearnMode.get()
                         ? IntentCortexMemory.selectMode(m)
                         : (m.m_217043_().m_188499_()
                         ? IntentPathfinder.IntentMode.AGGRESSIVE
                         : IntentPathfinder.IntentMode.TACTICAL);
                 double maxDist = TeamConfig.COMMON.intentNavMaxDistance.get();
                 if (IntentNavigator.startPath(m, target, mode, maxDist)) {
                     tm_intentNavActive = true;
                     if (TeamConfig.COMMON.debug.get()) {
                         TeamManagementMod.LOGGER.debug("[IntentNav] Started {} navigation to regain LOS", mode);
                     }
                 }
             }
        } catch (Throwable ignored) {}

        if (tm_intentNavActive) {
             try {
                 // SUCCESS and FAILED both release the path, record the outcome for the mode in
                 // use and set a cooldown, with 20 extra ticks after a failure. Any other state
                 // returns at once after one cooldown decrement, so the decrement below is not
                 // applied twice.
                 IntentNavigator.NavState state = IntentNavigator.tick(m);
                 if (state == IntentNavigator.NavState.SUCCESS) {
                     tm_intentNavActive = false;
                     tm_intentNavCooldown = TeamConfig.COMMON.intentCooldownTicks.get();
                     IntentPathfinder.IntentMode m_mode = IntentNavigator.getCurrentMode(m);
                     if (m_mode != null) {
                         IntentCortexMemory.recordResult(m, m_mode, IntentCortexMemory.IntentResult.SUCCESS);
                     }
                 } else if (state == IntentNavigator.NavState.FAILED) {
                     tm_intentNavActive = false;
                     tm_intentNavCooldown = TeamConfig.COMMON.intentCooldownTicks.get() + 20; // Penalty on fail
                     IntentPathfinder.IntentMode m_mode = IntentNavigator.getCurrentMode(m);
                     if (m_mode != null) {
                         IntentCortexMemory.recordResult(m, m_mode, IntentCortexMemory.IntentResult.FAILED);
                     }
                 } else {
                     // Intent path still running: it owns movement this tick
                     if (tm_intentNavCooldown > 0) tm_intentNavCooldown--;
                     return;
                 }
             } catch (Throwable ignored) {
                 // A failure while ticking drops the path without recording a result or setting a
                 // cooldown.
                 tm_intentNavActive = false;
             }
        }
        
        // Decremented at most once per pass; the running-path branch above returns before reaching
        // this line.
        if (tm_intentNavCooldown > 0) tm_intentNavCooldown--;

        // The 10-block look-ahead point stands in for a target position under MARCH or rush orders
        // with no target.
        Vec3 targetPos = (target != null) ? target.m_20182_() : m.m_20182_().m_82549_(m.m_20154_().m_82490_(10.0));
        
        // Record spatial damage for Sudden Death Malice
        try {
            // The target's position is marked in the heatmap on each pass; tm_avoidMalice and
            // tm_getMalice later read the penalties stored there.
            if (target != null) MaliceHeatmap.markEnemy(m.m_9236_(), target);
        } catch (Throwable ignored) {}

        // If the level time cannot be read, now stays 0, which keeps every stored deadline
        // comparison on the side of not expired.
        long now = 0L;
        try {
            now = m.m_9236_().m_46467_();
        } catch (Throwable ignored) {}

        // Keep explicit active-use flag for ranged handlers.
        try {
            // Item use is restarted each pass unless an AMBUSH order holds fire.
            if (!ambushHold && !m.m_6117_()) {
                m.m_6672_(InteractionHand.MAIN_HAND);
            }
        } catch (Throwable ignored) {}

        // If already skirmishing, keep moving toward persistent target and skip new navigation.
        long skirmishUntil = 0L;
        try {
            skirmishUntil = tag.m_128454_("TM_GunSkirmishUntil");
        } catch (Throwable ignored) {}

        // While the stored skirmish deadline has not passed, the mob keeps heading to the stored
        // point instead of planning new movement.
        if (!ambushHold && now <= skirmishUntil) {
            boolean postureHiding = false;
            try {
                // Hiding means a cover anchor exists and the hide deadline has not passed; m_5810_
                // is called before moving.
                postureHiding = GunnerCombatPostureController.hasCoverAnchor(tag)
                        && now <= tag.m_128454_("TM_GunCoverHideUntil");
                if (postureHiding) {
                    m.m_5810_();
                }
            } catch (Throwable ignored) {}

            double tx = tag.m_128459_("TM_GunSkirmishX");
            double ty = tag.m_128459_("TM_GunSkirmishY");
            double tz = tag.m_128459_("TM_GunSkirmishZ");

            tm_stopNavigation(m);

            boolean moved = false;
            Vec3 sk = new Vec3(tx, ty, tz);
            // The stored point is clamped and written back on each pass, so a moving border keeps
            // pulling it inward.
            sk = tm_clampToWorldBorder(m, sk, 0.75);
            try {
                tag.m_128347_("TM_GunSkirmishX", sk.f_82479_);
                tag.m_128347_("TM_GunSkirmishY", sk.f_82480_);
                tag.m_128347_("TM_GunSkirmishZ", sk.f_82481_);
            } catch (Throwable ignored) {}

            com.example.teammanagement.ai.MacroPathPlanner.DriveResult driveResult =
                    com.example.teammanagement.ai.MacroPathPlanner.DriveResult.FAILED;
            // First try macro path following for vertical movement
            try {
                // The macro planner is tried only for a vertical gap above 0.5 or when f_19862_ is
                // set; otherwise driveResult stays FAILED, which lets the pass fall through to
                // tactical logic further down unless a move returned first.
                double v = Math.abs(sk.f_82480_ - m.m_20186_());
                if (v > 0.5 || m.f_19862_) {
                    driveResult = com.example.teammanagement.ai.MacroPathPlanner.tryDriveTowardsDetailed(
                            m,
                            sk,
                            m.m_6113_()
                    );
                    // When the planner hands back to local movement and the point is more than 0.5
                    // above, a climb-capable mob requests a climb.
                    if (com.example.teammanagement.ai.MacroPathPlanner.shouldUseLocalFallback(driveResult)
                            && sk.f_82480_ - m.m_20186_() > 0.5
                            && StrategicClimbManager.isClimbCapableTeamMob(m)) {
                        StrategicClimbManager.requestClimb(m);
                    }
                }
            } catch (Throwable ignored) {}

            // Fall back to local combat movement when the macro planner allows it
            boolean allowLocalFallback = com.example.teammanagement.ai.MacroPathPlanner.shouldUseLocalFallback(driveResult);
            // The one-shot pass lets a single guarded navigation call through for the local move;
            // no move is attempted when the mob or the destination is in water.
            if (allowLocalFallback) {
                tm_allowNavOnce = true;
                try {
                    if (!tm_isInOrAboveWater(m) && !tm_isWaterAt(m, sk)) {
                        moved = tm_tryCombatMove(m, sk.f_82479_, sk.f_82480_, sk.f_82481_, TeamConfig.COMMON.gunSkirmishNavSpeed.get());
                    }
                } catch (Throwable ignored) {
                    moved = false;
                }
            }
            // If the local move failed, suppression is released so the goal's own navigation may
            // run this tick.
            if (allowLocalFallback && !moved) {
                tm_suppressNavigation = false;
            }
            if (target != null) {
                if (TeamConfig.COMMON.rangedMaintainEyeContact.get()) {
                    try {
                        float yaw = TeamConfig.COMMON.rangedLookYawSpeed.get().floatValue();
                        float pitch = TeamConfig.COMMON.rangedLookPitchSpeed.get().floatValue();
                        // Aims at the predicted intercept of the target's mid-height point, with
                        // optional inaccuracy. If none of m_142582_, smart sight or glass direct
                        // fire hold, the head tracks the target entity instead of the predicted
                        // point.
                        if (target != null && TeamConfig.COMMON.predictiveAimingEnabled.get()) {
                            double speed = com.example.teammanagement.util.PredictiveAimingUtil.getProjectileSpeed(m);
                            Vec3 aim = com.example.teammanagement.util.PredictiveAimingUtil.getInterceptPoint(
                                    m.m_146892_(),
                                    target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0),
                                    target.m_20184_(),
                                    speed
                            );
                            
                            double inaccuracy = TeamConfig.COMMON.predictiveAimingInaccuracy.get();
                            if (inaccuracy > 0) {
                                aim = com.example.teammanagement.util.PredictiveAimingUtil.applyInaccuracy(aim, inaccuracy, m.m_217043_());
                            }
                            
                            if (!m.m_142582_(target) && !DetectionUtil.hasSmartLineOfSight(m, target)
                                    && !LineOfFirePolicy.isBreakableGlassDirectFire(m, target)) {
                                m.m_21563_().m_24960_(target, yaw, pitch);
                            } else {
                                m.m_21563_().m_24950_(aim.f_82479_, aim.f_82480_, aim.f_82481_, yaw, pitch);
                            }
                        } else {
                            m.m_21563_().m_24960_(target, yaw, pitch);
                        }
                    } catch (Throwable ignored) {}
                }
                // A hiding mob that moved returns without strafing so it stays behind cover.
                if (postureHiding && moved) {
                    return;
                }
                // fromSkirmish = true keeps the strafe running even when no detection range is
                // known.
                if (moved) {
                    tm_applyFeintStrafe(m, target, true);
                    return;
                }
            }
            // Keep the skirmish unless the macro drive failed; then fall through to tactical logic.
            if (driveResult != com.example.teammanagement.ai.MacroPathPlanner.DriveResult.FAILED) {
                return;
            }
            // With no target, a successful move ends the pass; otherwise the tactical logic below
            // runs.
            if (target == null && moved) {
                return;
            }
        }

        // Basic sensing: LOS / FOV / distance
        boolean hasLos = false;
        try {
            if (target != null) {
                hasLos = DetectionUtil.hasSmartLineOfSight(m, target)
                        || LineOfFirePolicy.isBreakableGlassDirectFire(m, target);
            }
        } catch (Throwable ignored) {}
        // Feeds the intent navigation, skirmish and cover thresholds; a null target counts as no
        // sight.
        if (!hasLos) tm_gunNoLosTicks++; else tm_gunNoLosTicks = 0;

        double detectionRange = 0.0;
        try {
            if (target != null) detectionRange = com.example.teammanagement.ai.DetectionUtil.getDetectionRange(m, target);
        } catch (Throwable ignored) {}

        // Precompute horizontal distance to the target position
        double dxAll = targetPos.f_82479_ - m.m_20185_();
        double dzAll = targetPos.f_82481_ - m.m_20189_();
        double distAll = Math.sqrt(dxAll * dxAll + dzAll * dzAll);

        // A missing range falls back to max(8, distance), e.g. a target 20 blocks away gives 20,
        // so inRange is true in that case; a target 5 blocks away gives 8.
        if (detectionRange <= 0.0) detectionRange = Math.max(8.0, distAll);
        boolean inRange = (detectionRange > 0.0) && (distAll <= detectionRange);

        boolean hasFov = false;
        try {
            if (target != null) hasFov = DetectionUtil.isTargetInFov(m, target);
        } catch (Throwable ignored) {}

        // Rush toward the target while outside detection range when ONSLAUGHT/PINCER
        if (!ambushHold && tm_rushDirective) {
            // A rush stops for out-of-ammo mobs so they fall through to retreat logic instead of
            // chasing.
            boolean outOfAmmoRush = false;
            try {
                outOfAmmoRush = tm_isOutOfAmmo(m);
            } catch (Throwable ignored) {
                outOfAmmoRush = false;
            }

            // If out of ammo, allow normal out-of-ammo skirmish behavior to run (do not chase)
            if (!outOfAmmoRush) {
                // The chase begins beyond 85 percent of the detection range, at least 6 blocks:
                // range 24 gives 20.4, range 5 gives 6.
                double chaseThresh = (detectionRange > 0.0) ? Math.max(6.0, detectionRange * 0.85) : 12.0;
                if (distAll > chaseThresh) {
                    Vec3 dest = targetPos;
                    try {
                        if (tm_order == TeamOrders.Order.PINCER) {
                            int teamId = TeamManager.getTeamId(m.m_20148_());
                            TeamOrders.PincerState s = TeamOrders.getPincerState(teamId);
                            // Pincer planks aim at a flank point instead of the target. Example:
                            // ring radius 10 and flank angle 60 degrees give a flank distance of
                            // sin 60 × 10 ≈ 8.66 and, for side planks, a standoff of max(4, cos 60
                            // × 10) = 5; the middle plank stands off the full 10. The planner
                            // anchor sits 10 blocks back from the anchor along the base direction,
                            // which falls back to +Z when its horizontal part is near zero.
                            if (s != null && s.pincerAnchorPos != null && s.pincerBaseDir != null) {
                                Vec3 anchor = s.pincerAnchorPos;
                                Vec3 base = s.pincerBaseDir;
                                Vec3 baseXZ = new Vec3(base.f_82479_, 0.0, base.f_82481_);
                                if (baseXZ.m_82556_() < 1.0e-6) {
                                    baseXZ = new Vec3(0.0, 0.0, 1.0);
                                }

                                TeamOrders.PincerPlank plank = TeamOrders.getPincerPlank(teamId, m.m_20148_());
                                double ringRadius = TeamConfig.COMMON.pincerRingRadiusBlocks.get();
                                double thetaRad = Math.toRadians(TeamConfig.COMMON.pincerFlankAngleDegrees.get());
                                double flankDistance = Math.abs(Math.sin(thetaRad)) * ringRadius;
                                double standoffDistance = (plank == TeamOrders.PincerPlank.MIDDLE)
                                        ? ringRadius
                                        : Math.max(4.0, Math.abs(Math.cos(thetaRad)) * ringRadius);
                                Vec3 plannerAnchor = anchor.m_82546_(baseXZ.m_82541_().m_82490_(ringRadius));
                                dest = TacticalAttackPlanner
                                        .pincerPlan(
                                                TacticalAttackPlanner.pincerModeForPlank(plank),
                                                m.m_20182_(),
                                                plannerAnchor,
                                                anchor,
                                                flankDistance,
                                                standoffDistance
                                        )
                                        .destination();
                            }
                        }
                    } catch (Throwable ignored) {}

                    // The rush uses NavLimiter with suppression released and a one-shot pass, and
                    // skips moving when the mob or the destination is in water.
                    dest = tm_clampToWorldBorder(m, dest, 0.75);
                    tm_suppressNavigation = false;
                    tm_allowNavOnce = true;
                    try {
                        if (!tm_isInOrAboveWater(m) && !tm_isWaterAt(m, dest)) {
                                NavLimiter.maybeMoveTo(
                                        m,
                                        dest.f_82479_,
                                        dest.f_82480_,
                                        dest.f_82481_,
                                        TeamConfig.COMMON.gunSkirmishNavSpeed.get()
                                );
                            }
                        } catch (Throwable ignored) {}
                    if (TeamConfig.COMMON.rangedMaintainEyeContact.get()) {
                        try {
                            float yaw = TeamConfig.COMMON.rangedLookYawSpeed.get().floatValue();
                            float pitch = TeamConfig.COMMON.rangedLookPitchSpeed.get().floatValue();
                            if (target != null) {
                                m.m_21563_().m_24960_(target, yaw, pitch);
                            } else {
                                m.m_21563_().m_24950_(dest.f_82479_, dest.f_82480_, dest.f_82481_, yaw, pitch);
                            }
                        } catch (Throwable ignored) {}
                    }
                    // A chasing mob skips cover, retreat and feint strafe for this pass.
                    return;
                }
            }
        }

        boolean enemySeesMe = false;
        try {
            // Mob targets must have this mob both in their field of view and in smart sight; for
            // other targets this mob's own sight of them is used as the measure.
            if (target instanceof Mob tm) {
                boolean enemyFov = DetectionUtil.isTargetInFov(tm, m);
                boolean enemyLos = DetectionUtil.hasSmartLineOfSight(tm, m);
                enemySeesMe = enemyFov && enemyLos;
            } else {
                enemySeesMe = DetectionUtil.hasSmartLineOfSight(m, target);
            }
        } catch (Throwable ignored) {}
        if (enemySeesMe) tm_enemySeesMeTicks++; else tm_enemySeesMeTicks = 0;

        boolean outOfAmmo = false;
        try {
            outOfAmmo = tm_isOutOfAmmo(m);
        } catch (Throwable ignored) {}

        // Losing the target from view while also out of range forces a retreat, as does running
        // out of ammo.
        boolean lostFovOutOfRange = (!hasFov && !inRange);

        // Default: out of ammo or lost FOV out of range always skirmishes (run to nearest cover, ignore thresholds).
        boolean shouldSkirmish = outOfAmmo || lostFovOutOfRange;

        // Cover posture runs before the threshold retreat and ends the pass when it drove
        // movement.
        if (tm_tryCoverPosture(m, target, targetPos, tag, now, ambushHold, tm_rushDirective, tm_marchDirective, hasLos, hasFov, inRange)) {
            return;
        }

        // Other skirmish triggers (local retreat) unless a rush directive is active.
        if (!tm_rushDirective) {
            // Rush orders skip the threshold triggers, so only ammo or lost view can force a
            // retreat then.
            shouldSkirmish = shouldSkirmish
                    || tm_gunNoLosTicks >= TeamConfig.COMMON.gunNoLosThresholdTicks.get()
                    || tm_enemySeesMeTicks >= TeamConfig.COMMON.gunEnemySeesMeThresholdTicks.get();
        }

        // Retreat searches for team-aware cover when the mob has a positive team id, otherwise for
        // plain cover, and stores the chosen point with a deadline that the continuation branch
        // above follows on later ticks.
        if (!ambushHold && shouldSkirmish) {
            double radius = TeamConfig.COMMON.fleeCoverSearchRadius.get();
            int minH = TeamConfig.COMMON.fleeCoverMinBlockingHeight.get();
            int samples = TeamConfig.COMMON.fleeCoverMaxSamples.get();
            int tmTeam = 0;
            try { tmTeam = TeamManager.getTeamId(m.m_20148_()); } catch (Throwable ignored) { tmTeam = 0; }
            Vec3 cover;
            if (tmTeam > 0) {
                cover = CoverFinder.findCoverForTeam(m, tmTeam, m.m_20182_(), targetPos, radius, minH, samples);
            } else {
                cover = CoverFinder.findCover(m, m.m_20182_(), targetPos, radius, minH, samples);
            }

            // The cover point is shifted sideways toward the strafe side by 0.6 plus a random
            // fraction of 0.6. tm_keepDistance runs again after tm_avoidMalice because the malice
            // probe can pull the point closer to the target; the border clamp comes last.
            if (cover != null) {
                double dx = targetPos.f_82479_ - m.m_20185_();
                double dz = targetPos.f_82481_ - m.m_20189_();
                double ang = Math.atan2(dz, dx);
                double perp = ang + (tm_gunStrafeRight ? Math.PI / 2.0 : -Math.PI / 2.0);
                double amp = 0.6 + m.m_217043_().m_188500_() * 0.6; // small lateral jitter
                Vec3 coverAdj = new Vec3(
                        cover.f_82479_ + Math.cos(perp) * amp,
                        cover.f_82480_,
                        cover.f_82481_ + Math.sin(perp) * amp
                );

                coverAdj = tm_keepDistance(m, target, coverAdj);
                coverAdj = tm_avoidMalice(m, coverAdj, targetPos);
                coverAdj = tm_keepDistance(m, target, coverAdj);
                coverAdj = tm_clampToWorldBorder(m, coverAdj, 0.75);

                try {
                    tag.m_128356_("TM_GunSkirmishUntil", now + TeamConfig.COMMON.gunSkirmishCoverDurationTicks.get());
                    tag.m_128347_("TM_GunSkirmishX", coverAdj.f_82479_);
                    tag.m_128347_("TM_GunSkirmishY", coverAdj.f_82480_);
                    tag.m_128347_("TM_GunSkirmishZ", coverAdj.f_82481_);
                } catch (Throwable ignored) {}

                // Stopping navigation first keeps an older path from fighting the new move.
                tm_stopNavigation(m);

                boolean moved = false;
                tm_allowNavOnce = true;
                try {
                    if (!tm_isInOrAboveWater(m) && !tm_isWaterAt(m, coverAdj)) {
                        moved = tm_tryCombatMove(m, coverAdj.f_82479_, coverAdj.f_82480_, coverAdj.f_82481_, TeamConfig.COMMON.gunSkirmishNavSpeed.get());
                    }
                } catch (Throwable ignored) {
                    moved = false;
                }

                // Ensure the gun can fire for fallbacks/LoF probes even before reload completes.
                if (outOfAmmo || lostFovOutOfRange) {
                    try {
                        if (!m.m_6117_()) m.m_6672_(InteractionHand.MAIN_HAND);
                    } catch (Throwable ignored) {}
                    tm_tryReload(m);
                }

                // Keep eye contact / aim toward target while repositioning.
                if (TeamConfig.COMMON.rangedMaintainEyeContact.get()) {
                    try {
                        float yaw = TeamConfig.COMMON.rangedLookYawSpeed.get().floatValue();
                        float pitch = TeamConfig.COMMON.rangedLookPitchSpeed.get().floatValue();
                        if (target != null) m.m_21563_().m_24960_(target, yaw, pitch);
                    } catch (Throwable ignored) {}
                }

                // Without a successful move, suppression is released and the pass continues into
                // feint strafe.
                if (moved) {
                    return;
                }
                tm_suppressNavigation = false;
            } else {
                // No cover: choose a side-step that reduces local malice (avoid seasoned corridors).
                double dx = targetPos.f_82479_ - m.m_20185_();
                double dz = targetPos.f_82481_ - m.m_20189_();
                double ang = Math.atan2(dz, dx);
                // The side-step spans 4 plus a random fraction of 2.5 blocks, to the left at +90
                // degrees and to the right at -90 degrees from the target direction.
                double dist = 4.0 + m.m_217043_().m_188500_() * 2.5;
                double leftAng = ang + Math.PI / 2.0;
                double rightAng = ang - Math.PI / 2.0;

                Vec3 left = new Vec3(
                        m.m_20185_() + Math.cos(leftAng) * dist,
                        m.m_20186_(),
                        m.m_20189_() + Math.sin(leftAng) * dist
                );
                Vec3 right = new Vec3(
                        m.m_20185_() + Math.cos(rightAng) * dist,
                        m.m_20186_(),
                        m.m_20189_() + Math.sin(rightAng) * dist
                );

                left = tm_keepDistance(m, target, tm_avoidMalice(m, left, targetPos));
                right = tm_keepDistance(m, target, tm_avoidMalice(m, right, targetPos));

                double leftPenalty = tm_getMalice(m, left);
                double rightPenalty = tm_getMalice(m, right);

                Vec3 chosen;
                // The side with lower malice wins only by more than 0.001; ties, including both 0
                // when malice is disabled, follow the current strafe side.
                if (leftPenalty + 1.0e-3 < rightPenalty) {
                    chosen = left;
                } else if (rightPenalty + 1.0e-3 < leftPenalty) {
                    chosen = right;
                } else {
                    chosen = tm_gunStrafeRight ? right : left;
                }
                chosen = tm_clampToWorldBorder(m, chosen, 0.75);

                try {
                    tag.m_128356_("TM_GunSkirmishUntil", now + TeamConfig.COMMON.gunSkirmishSideDurationTicks.get());
                    tag.m_128347_("TM_GunSkirmishX", chosen.f_82479_);
                    tag.m_128347_("TM_GunSkirmishY", chosen.f_82480_);
                    tag.m_128347_("TM_GunSkirmishZ", chosen.f_82481_);
                } catch (Throwable ignored) {}

                tm_stopNavigation(m);

                boolean moved = false;
                tm_allowNavOnce = true;
                try {
                    if (!tm_isInOrAboveWater(m) && !tm_isWaterAt(m, chosen)) {
                        moved = tm_tryCombatMove(m, chosen.f_82479_, chosen.f_82480_, chosen.f_82481_, TeamConfig.COMMON.gunSkirmishNavSpeed.get());
                    }
                } catch (Throwable ignored) {
                    moved = false;
                }

                if (outOfAmmo || lostFovOutOfRange) {
                    try {
                        if (!m.m_6117_()) m.m_6672_(InteractionHand.MAIN_HAND);
                    } catch (Throwable ignored) {}
                    tm_tryReload(m);
                }

                if (TeamConfig.COMMON.rangedMaintainEyeContact.get()) {
                    try {
                        float yaw = TeamConfig.COMMON.rangedLookYawSpeed.get().floatValue();
                        float pitch = TeamConfig.COMMON.rangedLookPitchSpeed.get().floatValue();
                        if (target != null) m.m_21563_().m_24960_(target, yaw, pitch);
                    } catch (Throwable ignored) {}
                }

                if (moved) return;
                tm_suppressNavigation = false;
            }
        }
        // Feint strafe when we have LOS or close FOV engagement
        if (!ambushHold && (hasLos || (!hasFov && inRange))) {
            tm_applyFeintStrafe(m, target, false);
        }

        // Keep eye contact with the target.
        if (TeamConfig.COMMON.rangedMaintainEyeContact.get()) {
            try {
                float yaw = TeamConfig.COMMON.rangedLookYawSpeed.get().floatValue();
                float pitch = TeamConfig.COMMON.rangedLookPitchSpeed.get().floatValue();
                if (target != null) {
                        try {
                            m.m_21563_().m_24960_(target, yaw, pitch);
                        } catch (Throwable t) {
                            // Fallback to simple look-at API if the 5-arg lookAt is not present in this mapping/version
                            m.m_21563_().m_148051_(target);
                        }

                        // Force the body to face the target as well (align yaw/body-rot to entity look direction)
                        try {
                            // Converts the horizontal direction to a body yaw: atan2 in degrees
                            // minus 90, e.g. a target straight along +Z gives 0 and one along +X
                            // gives -90.
                            double dx2 = target.m_20185_() - m.m_20185_();
                            double dz2 = target.m_20189_() - m.m_20189_();
                            float yawDeg2 = (float)(Math.atan2(dz2, dx2) * (180.0 / Math.PI)) - 90.0F;
                            m.m_146922_(yawDeg2);
                            m.m_5618_(yawDeg2);
                            m.m_5616_(yawDeg2);
                        } catch (Throwable ignored) {}
                    }
                } catch (Throwable ignored) {}
        }
        if (ambushHold) return;
    }

    /**
     * Keep the goal from stopping navigation while the target is visible and within detection range plus a buffer.
     */
    @org.spongepowered.asm.mixin.injection.Redirect(
            method = {"tick", "m_8037_"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/navigation/PathNavigation;m_26573_()V"),
            remap = false,
            require = 0
    )
    private void tm_preventForcedStop(PathNavigation navigation) {
        // Replaces the goal's navigation stop: the stop is skipped while a live target is in sight
        // and within detection range plus a buffer of max(4, 15 percent of range). Example: range
        // 32 gives a 4.8 buffer, so stops are skipped up to 36.8 blocks, compared as a squared
        // distance of 1354.24; range 16 allows 20 blocks.
        try {
            Mob m = getHostMob();
            if (m != null) {
                LivingEntity target = m.m_5448_();
                if (target != null && target.m_6084_()) {
                    boolean hasLos = DetectionUtil.hasSmartLineOfSight(m, target)
                            || LineOfFirePolicy.isBreakableGlassDirectFire(m, target);
                    double distSqr = m.m_20280_(target);
                    double detectionRange = DetectionUtil.getDetectionRange(m, target);
                    if (TeamConfig.COMMON.debug.get()) {
                        TeamManagementMod.LOGGER.info("Gun range: {} -> {}", m.m_7755_().getString(), detectionRange);
                    }
                    if (detectionRange > 0.0) {
                        double buffer = Math.max(4.0, detectionRange * 0.15);
                        double max = detectionRange + buffer;
                        if (hasLos && distSqr <= max * max) return;
                    }
                }
            }
        } catch (Throwable ignored) {}
        navigation.m_26573_();
    }

    /**
     * Writes strafe movement straight into the move control and velocity while goal navigation
     * stays stopped. Each call advances bunny hop and the feint phase, builds sideways and
     * backward magnitudes from config, randomness, cortex close-combat flags and the order, caps
     * horizontal speed, breaks standstills and flips the strafe side on a jittered timer.
     */
    private void tm_applyFeintStrafe(Mob m, LivingEntity target, boolean fromSkirmish) {
        if (m == null) return;

        double dx;
        double dz;
        if (target != null) {
            dx = target.m_20185_() - m.m_20185_();
            dz = target.m_20189_() - m.m_20189_();
        } else {
            Vec3 look = m.m_20154_();
            dx = look.f_82479_;
            dz = look.f_82481_;
        }

        // PINCER flanks strafe toward their assigned side at the start of a soft phase
        try {
            int teamId = TeamManager.getTeamId(m.m_20148_());
            TeamOrders.Order o = TeamOrders.getOrder(teamId);
            // A PINCER flank takes its plank's side only when a soft phase is about to end; the
            // MIDDLE plank keeps the current side.
            if (o == TeamOrders.Order.PINCER && tm_feintTicks <= 0 && tm_feintPhase == 0) {
                TeamOrders.PincerPlank plank = TeamOrders.getPincerPlank(teamId, m.m_20148_());
                if (plank == TeamOrders.PincerPlank.LEFT) {
                    tm_gunStrafeRight = false;
                } else if (plank == TeamOrders.PincerPlank.RIGHT) {
                    tm_gunStrafeRight = true;
                }
            }
        } catch (Throwable ignored) {}

        // No strafing in or above water
        try {
            // In or above water the strafe is abandoned and navigation suppression is released.
            if (tm_isInOrAboveWater(m)) {
                tm_applySprintifyBoost(m, false);
                tm_stopNavigation(m);
                tm_suppressNavigation = false;
                return;
            }
        } catch (Throwable ignored) {}

        // An active slide keeps its velocity; tm_tickSlide drives it instead.
        if (tm_isSliding) {
            tm_stopNavigation(m);
            return;
        }

        boolean bhopActive = false;
        try {
            // Bunny hop advances first so bhopActive can decide gravity and the speed cap below.
            bhopActive = tm_tickBhop(m);
        } catch (Throwable ignored) {
            bhopActive = false;
        }

        tm_gunStrafeTicks++;

        boolean feintEnabled = false;
        try { feintEnabled = TeamConfig.COMMON.gunFeintEnabled.get(); } catch (Throwable ignored) {}
        if (feintEnabled) {
            // When the counter runs out, soft switches to hard and flips the side, while hard
            // switches back to soft. The new length is min plus a random draw bounded by span + 1;
            // a max below min is lifted to min, e.g. min 6 with max 4 gives span 0.
            if (tm_feintTicks <= 0) {
                if (tm_feintPhase == 0) {
                    // Soft -> hard: flip strafe direction
                    tm_feintPhase = 1;
                    int min = TeamConfig.COMMON.gunFeintHardTicksMin.get();
                    int max = Math.max(min, TeamConfig.COMMON.gunFeintHardTicksMax.get());
                    int span = Math.max(0, max - min);
                    tm_feintTicks = min + m.m_217043_().m_188503_(span + 1);
                    tm_gunStrafeRight = !tm_gunStrafeRight;
                } else {
                    // Hard -> soft
                    tm_feintPhase = 0;
                    int min = TeamConfig.COMMON.gunFeintSoftTicksMin.get();
                    int max = Math.max(min, TeamConfig.COMMON.gunFeintSoftTicksMax.get());
                    int span = Math.max(0, max - min);
                    tm_feintTicks = min + m.m_217043_().m_188503_(span + 1);
                }
            } else {
                tm_feintTicks--;
            }
        }

        // Without a configured range the distance to the target, at least 8, is used; only a range
        // still at or below 0 outside skirmish ends the strafe.
        double detectionRange = 0.0;
        try { detectionRange = DetectionUtil.getDetectionRange(m, target); } catch (Throwable ignored) {}
        if (detectionRange <= 0.0) {
            try { detectionRange = Math.max(8.0, m.m_20270_(target)); } catch (Throwable ignored) {}
        }
        if (detectionRange <= 0.0 && !fromSkirmish) {
            tm_gunStrafeTicks = 0;
            return;
        }

        if (target != null) {
            dx = target.m_20185_() - m.m_20185_();
            dz = target.m_20189_() - m.m_20189_();
        }
        double dist = Math.sqrt(dx * dx + dz * dz);

        CortexTacticalState.TacticalFlags closeFlags = CortexTacticalState.get(m.m_20148_());
        // Each magnitude takes its config value times 0.9 plus 0.2 of a random float; sideways is
        // capped at 0.6, e.g. 0.8 × 1.0 gives 0.6.
        float baseSide = TeamConfig.COMMON.gunStrafeSidewaysPush.get().floatValue();
        float baseFwd = TeamConfig.COMMON.gunStrafeForwardPush.get().floatValue();
        float sideRand = 0.9F + m.m_217043_().m_188501_() * 0.2F;
        float fwdRand = 0.9F + m.m_217043_().m_188501_() * 0.2F;
        float sideways = Math.min(0.6F, baseSide * sideRand);
        float backwardMag = baseFwd * (0.9F + m.m_217043_().m_188501_() * 0.8F) * fwdRand;

        // Close-combat overrides from the cortex
        if (closeFlags != null && closeFlags.closeCombatActive) {
            if (closeFlags.maxStrafeWidth != null) {
                sideways = (float) Math.min(sideways, closeFlags.maxStrafeWidth.doubleValue());
            }
            if (closeFlags.preferBackpedal) {
                backwardMag = Math.max(backwardMag, baseFwd * 1.35F);
            }
            if (closeFlags.peekLeft) {
                tm_gunStrafeRight = false;
            } else if (closeFlags.peekRight) {
                tm_gunStrafeRight = true;
            }
        }

        // The soft phase scales both pushes down but keeps the backward push at least 0.6 × base;
        // the hard phase scales up within the side and forward caps, with at least 1.4 × base
        // backward. Without feints the backward push keeps at least 0.8 × base.
        if (feintEnabled) {
            double sideCap = TeamConfig.COMMON.gunFeintSideCap.get();
            if (tm_feintPhase == 0) {
                double sScale = TeamConfig.COMMON.gunFeintSoftSideScale.get();
                double fScale = TeamConfig.COMMON.gunFeintSoftForwardScale.get();
                sideways *= (float) sScale;
                backwardMag = Math.max(backwardMag * (float) fScale, baseFwd * 0.6F);
            } else {
                double sScale = TeamConfig.COMMON.gunFeintHardSideScale.get();
                double fScale = TeamConfig.COMMON.gunFeintHardForwardScale.get();
                double fCap = TeamConfig.COMMON.gunFeintHardForwardCap.get();
                sideways = (float) Math.min(sideCap, sideways * sScale);
                double scaled = Math.min(fCap, backwardMag * fScale);
                backwardMag = Math.max((float) scaled, baseFwd * 1.4F);
            }
        } else {
            backwardMag = Math.max(backwardMag, baseFwd * 0.8F);
        }
        backwardMag += baseFwd * (0.35F + m.m_217043_().m_188501_() * 0.45F);

        // A full-chance slide roll happens only on the first strafe tick after the counter was
        // reset.
        if (!tm_isSliding && tm_gunStrafeTicks == 1) {
            tm_tryTriggerSlide(m, 1.0);
        }

        boolean rushDirective = false;
        try {
            int teamId = TeamManager.getTeamId(m.m_20148_());
            TeamOrders.Order o = TeamOrders.getOrder(teamId);
            rushDirective = o == TeamOrders.Order.ONSLAUGHT || o == TeamOrders.Order.PINCER;
        } catch (Throwable ignored) {}

        // Back off by default; rush directives creep forward instead
        float forward = -backwardMag;
        // Rush orders creep forward instead, at most 0.35, and stop completely within 2.75 blocks
        // of the target.
        if (rushDirective) {
            if (dist < 2.75) {
                forward = 0.0F;
            } else {
                forward = Math.min(0.35F, backwardMag);
            }
        }
        // A close-combat backpedal flag overrides the rush creep with at least the base backward
        // push.
        if (closeFlags != null && closeFlags.closeCombatActive && closeFlags.preferBackpedal) {
            forward = -Math.max(backwardMag, baseFwd);
        }

        // In the air the sideways push is scaled by gunBhopAirStrafeScale and clamped to 0 through
        // 1.2 while bunny hop is enabled; on the ground a moving mob rolls a half-chance slide
        // every 5 strafe ticks.
        if (!tm_isOnGround(m)) {
            // Airborne: scale strafe while bunny hopping
            boolean bhopEnabled = false;
            try { bhopEnabled = TeamConfig.COMMON.gunBhopEnabled.get(); } catch (Throwable ignored) { bhopEnabled = false; }
            if (bhopEnabled) {
                double scale = 1.0;
                try { scale = TeamConfig.COMMON.gunBhopAirStrafeScale.get(); } catch (Throwable ignored) { scale = 1.0; }
                if (!(scale > 0.0) || Double.isNaN(scale) || Double.isInfinite(scale)) scale = 1.0;
                sideways = (float) Math.max(0.0, Math.min(1.2, sideways * scale));
            }
        } else if ((Math.abs(backwardMag) > 0.05F || Math.abs(sideways) > 0.05F) && tm_gunStrafeTicks % 5 == 0) {
            tm_tryTriggerSlide(m, 0.5);
        }

        try {
            if (TeamConfig.COMMON.rangedMaintainEyeContact.get()) {
                float yawSpeed = TeamConfig.COMMON.rangedLookYawSpeed.get().floatValue();
                float pitchSpeed = TeamConfig.COMMON.rangedLookPitchSpeed.get().floatValue();
                m.m_21563_().m_24960_(target, yawSpeed, pitchSpeed);
                float yawDeg = (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
                m.m_146922_(yawDeg);
                m.m_5618_(yawDeg);
                m.m_5616_(yawDeg);
            }
        } catch (Throwable ignored) {}

        tm_stopNavigation(m);

        try {
            // The move-control input is one-sided: at least 0 forward under rush orders, at most 0
            // otherwise.
            float fwd = rushDirective ? Math.max(0.0F, forward) : Math.min(0.0F, forward);
            m.m_21566_().m_24988_(fwd, tm_gunStrafeRight ? sideways : -sideways);
        } catch (Throwable ignored) {}

        // Apply strafe velocity directly, capped in horizontal speed and kept inside the world border
        try {
            // New velocity keeps 60 percent of the current one plus a quarter of the push.
            // Example: target along +X, forward -0.3, sideways 0.4 to the right, current
            // horizontal velocity 0 gives next x -0.075 and z 0.1, a horizontal speed of 0.125,
            // below the 0.18 cap.
            double ang = Math.atan2(dz, dx);
            double fvx = Math.cos(ang) * forward;
            double fvz = Math.sin(ang) * forward;
            double svx = Math.cos(ang + Math.PI / 2.0) * (tm_gunStrafeRight ? sideways : -sideways);
            double svz = Math.sin(ang + Math.PI / 2.0) * (tm_gunStrafeRight ? sideways : -sideways);
            Vec3 cur = m.m_20184_();
            // Gravity of 0.08 per tick is applied by hand except during bunny hop, where the jump
            // velocity is kept.
            double nextY = bhopActive ? cur.f_82480_ : cur.f_82480_ - 0.08;
            Vec3 next = new Vec3(
                    cur.f_82479_ * 0.6 + (fvx + svx) * 0.25,
                    nextY,
                    cur.f_82481_ * 0.6 + (fvz + svz) * 0.25
            );
            // Clamped both before and after the speed cap so the capped value also stays inside
            // the border.
            next = tm_clampDeltaToWorldBorder(m, next, 0.75);

            double h = Math.sqrt(next.f_82479_ * next.f_82479_ + next.f_82481_ * next.f_82481_);
            double maxH = 0.18;
            if (bhopActive) {
                try { maxH = TeamConfig.COMMON.gunBhopMaxHorizontalSpeed.get(); } catch (Throwable ignored) { maxH = 0.24; }
            }
            if (!(maxH >= 0.0) || Double.isNaN(maxH) || Double.isInfinite(maxH)) maxH = 0.18;
            // Over the cap the horizontal part is scaled down, e.g. 0.3 against a 0.18 cap scales
            // by 0.6.
            if (h > maxH && h > 1.0e-6) {
                double s = maxH / h;
                next = new Vec3(next.f_82479_ * s, next.f_82480_, next.f_82481_ * s);
            }
            next = tm_clampDeltaToWorldBorder(m, next, 0.75);
            m.m_20256_(next);

            // Break standstills: step up, or push sideways and let navigation run once
            double speed = next.f_82479_ * next.f_82479_ + next.f_82481_ * next.f_82481_;
            // A squared horizontal speed below 0.0009, about 0.03 per tick, counts as standing
            // still; five such calls in a row trigger the breakout.
            if (speed < 0.0009) tm_standstillTicks++; else tm_standstillTicks = 0;
            if (tm_standstillTicks >= 5) {
                Vec3 stepTarget = new Vec3(
                        m.m_20185_() + Math.cos(ang) * 0.5,
                        m.m_20186_() + 0.5,
                        m.m_20189_() + Math.sin(ang) * 0.5
                );
                // If no step-up is possible, navigation is released for one call and a 0.35
                // sideways push is added to 40 percent of the computed velocity.
                if (!CombatMovementHelper.tryStepUp(m, stepTarget)) {
                    tm_suppressNavigation = false;
                    tm_allowNavOnce = true;
                    double boost = 0.35;
                    double bsvx = Math.cos(ang + Math.PI / 2.0) * (tm_gunStrafeRight ? boost : -boost);
                    double bsvz = Math.sin(ang + Math.PI / 2.0) * (tm_gunStrafeRight ? boost : -boost);
                    Vec3 boosted = new Vec3(next.f_82479_ * 0.4 + bsvx, next.f_82480_, next.f_82481_ * 0.4 + bsvz);
                    boosted = tm_clampDeltaToWorldBorder(m, boosted, 0.75);
                    m.m_20256_(boosted);
                }
            }
        } catch (Throwable ignored) {}

        // Force GunAttackGoal to continue updating by hacking 'stopped' flag
        try {
            // Cleared again after movement; the same hierarchy walk as in applyGunTactics.
            Class<?> c = getClass();
            while (c != null) {
                try {
                    java.lang.reflect.Field f = c.getDeclaredField("stopped");
                    f.setAccessible(true);
                    f.setBoolean(this, false);
                    break;
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                }
            }
        } catch (Throwable ignored) {}

        // Toggle strafe direction on a jittered interval (landing toggles while bunny hopping)
        if (!bhopActive) {
            // The interval is at least 6 ticks, scaled by 0.75 plus half a random fraction, e.g.
            // base 20 gives about 15 to 25 ticks. Close combat keeps the timer at 3 or more
            // without counting down or flipping, so peek flags hold the side.
            int baseToggle = Math.max(6, TeamConfig.COMMON.gunStrafeToggleInterval.get());
            if (closeFlags != null && closeFlags.closeCombatActive) {
                tm_strafeToggleTicksLeft = Math.max(tm_strafeToggleTicksLeft, 3);
            } else if (tm_strafeToggleTicksLeft <= 0) {
                int jitter = (int) Math.round(baseToggle * (0.75 + m.m_217043_().m_188500_() * 0.5));
                tm_strafeToggleTicksLeft = Math.max(1, jitter);
                tm_gunStrafeRight = !tm_gunStrafeRight;
            } else {
                tm_strafeToggleTicksLeft--;
            }
        }
    }

    /**
     * Runs the hide and peek cycle around a stored cover anchor. It expires old anchors, searches
     * for new cover when threatened, asks GunnerCombatPosturePlanner for a decision and carries it
     * out. Returns true when it issued movement, so the caller ends its pass; false lets the
     * threshold retreat and strafe run.
     */
    private boolean tm_tryCoverPosture(
            Mob m,
            LivingEntity target,
            Vec3 targetPos,
            CompoundTag tag,
            long now,
            boolean ambushHold,
            boolean rushDirective,
            boolean marchDirective,
            boolean hasLos,
            boolean hasFov,
            boolean inRange
    ) {
        if (m == null || tag == null) return false;

        boolean directiveControlled = rushDirective || marchDirective;
        boolean hasAnchor = GunnerCombatPostureController.hasCoverAnchor(tag);
        long hideUntil = 0L;
        long peekUntil = 0L;
        try {
            hideUntil = tag.m_128454_("TM_GunCoverHideUntil");
            peekUntil = tag.m_128454_("TM_GunCoverPeekUntil");
        } catch (Throwable ignored) {}

        // An anchor whose peek window has passed is cleared, and a 20-tick cooldown blocks the
        // next cover search.
        if (hasAnchor && now > peekUntil) {
            GunnerCombatPostureController.clear(tag);
            tag.m_128356_("TM_GunCoverCooldownUntil", now + 20L);
            hasAnchor = false;
        }

        // Threat also counts long loss of sight or being watched past their thresholds, not only
        // current sight.
        boolean threatened = hasLos || (!hasFov && inRange);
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

        // Cover is searched only outside directives and ambush, with a target, under threat,
        // without an anchor and off cooldown; a failed search arms another 20-tick cooldown.
        if (!directiveControlled && !ambushHold && target != null && threatened && !hasAnchor && !cooldown) {
            try {
                double radius = TeamConfig.COMMON.fleeCoverSearchRadius.get();
                int minH = TeamConfig.COMMON.fleeCoverMinBlockingHeight.get();
                int samples = TeamConfig.COMMON.fleeCoverMaxSamples.get();
                int teamId = TeamManager.getTeamId(m.m_20148_());
                cover = teamId > 0
                        ? CoverFinder.findCoverForTeam(m, teamId, m.m_20182_(), targetPos, radius, minH, samples)
                        : CoverFinder.findCover(m, m.m_20182_(), targetPos, radius, minH, samples);
            } catch (Throwable ignored) {
                cover = null;
            }
            if (cover == null) {
                tag.m_128356_("TM_GunCoverCooldownUntil", now + 20L);
            }
        }

        // The fourth input is always true; the sixth is true only inside a stored peek window,
        // after hiding ended and before peeking ends.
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

        // Cover from the search is adjusted like retreat cover. Hide time is a third of the
        // skirmish cover duration, at least 10, e.g. 90 gives 30; peek time is
        // suppressionPeekLead, at least 8.
        if (decision == GunnerCombatPosturePlanner.Decision.MOVE_TO_COVER && cover != null) {
            cover = tm_keepDistance(m, target, tm_avoidMalice(m, cover, targetPos));
            cover = tm_clampToWorldBorder(m, cover, 0.75);

            int hideTicks = 30;
            int peekTicks = 18;
            try {
                hideTicks = Math.max(10, TeamConfig.COMMON.gunSkirmishCoverDurationTicks.get() / 3);
            } catch (Throwable ignored) {}
            try {
                peekTicks = Math.max(8, TeamConfig.COMMON.suppressionPeekLead.get());
            } catch (Throwable ignored) {}

            GunnerCombatPostureController.beginCoverCycle(tag, cover, targetPos, tm_gunStrafeRight, now, hideTicks, peekTicks);
            tm_stopNavigation(m);
            tm_allowNavOnce = true;
            try {
                if (!tm_isInOrAboveWater(m) && !tm_isWaterAt(m, cover)) {
                    tm_tryCombatMove(m, cover.f_82479_, cover.f_82480_, cover.f_82481_, TeamConfig.COMMON.gunSkirmishNavSpeed.get());
                }
            } catch (Throwable ignored) {}

            return true;
        }

        // Hiding repoints the skirmish target at the cover spot until the hide deadline, so the
        // continuation branch keeps the mob there on later ticks.
        if (decision == GunnerCombatPosturePlanner.Decision.HIDE_BEHIND_COVER) {
            Vec3 coverTarget = GunnerCombatPostureController.coverTarget(tag);
            GunnerCombatPostureController.setSkirmishTarget(tag, coverTarget, hideUntil);
            try {
                m.m_5810_();
            } catch (Throwable ignored) {}
            tm_stopNavigation(m);
            tm_allowNavOnce = true;
            try {
                if (!tm_isInOrAboveWater(m) && !tm_isWaterAt(m, coverTarget)) {
                    tm_tryCombatMove(m, coverTarget.f_82479_, coverTarget.f_82480_, coverTarget.f_82481_, TeamConfig.COMMON.gunSkirmishNavSpeed.get());
                }
            } catch (Throwable ignored) {}
            return true;
        }

        // Peeking sets the peek point as the skirmish target; the mob is driven there only while
        // the value from m_82557_ exceeds 2.25, otherwise false lets strafing and firing run from
        // the peek spot.
        if (decision == GunnerCombatPosturePlanner.Decision.PEEK_FROM_COVER) {
            Vec3 peek = GunnerCombatPostureController.peekTarget(tag);
            GunnerCombatPostureController.setSkirmishTarget(tag, peek, peekUntil);
            if (m.m_20182_().m_82557_(peek) > 2.25) {
                tm_stopNavigation(m);
                tm_allowNavOnce = true;
                try {
                    if (!tm_isInOrAboveWater(m) && !tm_isWaterAt(m, peek)) {
                        tm_tryCombatMove(m, peek.f_82479_, peek.f_82480_, peek.f_82481_, TeamConfig.COMMON.gunSkirmishNavSpeed.get());
                    }
                } catch (Throwable ignored) {}
                return true;
            }
        }

        return false;
    }

    // ==========================================
    // Bunny Hop Logic
    // ==========================================
    
    private boolean tm_tickBhop(Mob m) {
        // Returns whether a bunny-hop window is open this tick. Order: update crouch, expire an
        // old window into a cooldown, maybe open a new window by chance, count down the jump
        // cooldown, then on landing roll a slide, flip the strafe side, arm the crouch and jump.
        if (m == null) return false;
        boolean enabled = false;
        try { enabled = TeamConfig.COMMON.gunBhopEnabled.get(); } catch (Throwable ignored) { enabled = false; }
        if (!enabled) {
            tm_clearBhop(m);
            return false;
        }
        
        Level lvl;
        try {
            lvl = m.m_9236_();
        } catch (Throwable ignored) {
            lvl = null;
        }
        if (lvl == null) return false;
        
        long now = 0;
        try {
            now = lvl.m_46467_();
        } catch (Throwable ignored) {
            now = 0;
        }

        boolean onGround = tm_isOnGround(m);

        // Crouch timer logic
        if (tm_bhopCrouchTicksLeft > 0) {
            // Sneaking is reapplied each tick, so crouch ends the first tick the counter is 0.
            tm_bhopCrouchTicksLeft--;
            tm_setSneaking(m, true);
        } else {
            tm_setSneaking(m, false);
        }

        // A window that has passed arms the start cooldown and resets hop state; max keeps any
        // later cooldown already set.
        boolean active = tm_bhopUntilTick > 0L && now <= tm_bhopUntilTick;
        if (!active && tm_bhopUntilTick > 0L && now > tm_bhopUntilTick) {
            int cd = 0;
            try { cd = TeamConfig.COMMON.gunBhopCooldownTicks.get(); } catch (Throwable ignored) { cd = 0; }
            tm_bhopCooldownUntilTick = Math.max(tm_bhopCooldownUntilTick, now + Math.max(0, cd));
            tm_bhopUntilTick = 0L;
            tm_bhopJumpCooldownLeft = 0;
            tm_bhopLastOnGround = true;
            tm_bhopCrouchTicksLeft = 0;
            tm_setSneaking(m, false);
        }

        // A new window needs the cooldown passed and a random draw below gunBhopStartChance; a
        // chance of 0 or an invalid value never starts one. The window lasts at least 1 tick.
        if (!active) {
            if (now < tm_bhopCooldownUntilTick) return false;
            double chance = 0.0;
            try { chance = TeamConfig.COMMON.gunBhopStartChance.get(); } catch (Throwable ignored) { chance = 0.0; }
            if (!(chance > 0.0) || Double.isNaN(chance) || Double.isInfinite(chance)) return false;
            try {
                if (m.m_217043_().m_188500_() >= chance) return false;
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

        // Tick down jump cooldown
        if (tm_bhopJumpCooldownLeft > 0) {
            tm_bhopJumpCooldownLeft--;
        }

        // On ground detection for slide
        if (onGround && !tm_bhopLastOnGround) {
            // Landing rolls a slide scaled by gunBhopChanceBeforeSlide before the jump below.
            double slideChance = 0.0;
            try { slideChance = TeamConfig.COMMON.gunBhopChanceBeforeSlide.get(); } catch (Throwable ignored) {}
            tm_tryTriggerSlide(m, slideChance);

            // Toggle strafe direction on landing
            tm_gunStrafeRight = !tm_gunStrafeRight;
            
            // Trigger crouch on landing
            int crouch = 0;
            try { crouch = TeamConfig.COMMON.gunBhopCrouchTicksOnLand.get(); } catch (Throwable ignored) { crouch = 0; }
            if (crouch > 0) {
                tm_bhopCrouchTicksLeft = Math.max(tm_bhopCrouchTicksLeft, crouch);
            }
        }

        int jumpCd = 0;
        try { jumpCd = TeamConfig.COMMON.gunBhopJumpCooldownTicks.get(); } catch (Throwable ignored) { jumpCd = 0; }
        jumpCd = Math.max(0, jumpCd);

        // A new window sets tm_bhopLastOnGround to false, so a mob already on the ground counts as
        // landing and jumps on its first active tick.
        boolean justLanded = onGround && !tm_bhopLastOnGround;
        if (justLanded && tm_bhopJumpCooldownLeft <= 0) {
            tm_triggerJump(m);
            tm_bhopJumpCooldownLeft = jumpCd;
        }

        tm_bhopLastOnGround = onGround;
        return active;
    }
    
    /**
     * Opens a window right away, bypassing the start chance and cooldown; only the enabled flag is
     * checked.
     */
    private void tm_forceStartBhop(Mob m) {
        if (m == null) return;
        boolean enabled = false;
        try { enabled = TeamConfig.COMMON.gunBhopEnabled.get(); } catch (Throwable ignored) {}
        if (!enabled) return;
        long now = m.m_9236_().m_46467_();
        int win = 0;
        try { win = TeamConfig.COMMON.gunBhopWindowTicks.get(); } catch (Throwable ignored) { win = 0; }
        win = Math.max(1, win);
        tm_bhopUntilTick = now + win;
        tm_bhopJumpCooldownLeft = 0;
        tm_bhopLastOnGround = false;
    }

    /**
     * Resets every bunny-hop timer including the start cooldown, so a new window may open on the
     * next roll.
     */
    private void tm_clearBhop(Mob m) {
        tm_bhopUntilTick = 0L;
        tm_bhopCooldownUntilTick = 0L;
        tm_bhopJumpCooldownLeft = 0;
        tm_bhopCrouchTicksLeft = 0;
        tm_bhopLastOnGround = true;
        if (m != null) {
            tm_setSneaking(m, false);
        }
    }

    /**
     * Looks up a public setShiftKeyDown on Entity once; if it is missing, the pose is set to
     * CROUCHING or STANDING instead.
     */
    private void tm_setSneaking(Mob m, boolean sneaking) {
        if (m == null) return;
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
                TM_SET_SHIFT_KEY_DOWN.invoke(m, sneaking);
            } else {
                try {
                    m.m_20124_(sneaking ? Pose.CROUCHING : Pose.STANDING);
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }

    /**
     * A null mob reads as grounded, but any lookup or read failure reads as airborne, which
     * enables the air-strafe branch and blocks landing detection.
     */
    private boolean tm_isOnGround(Mob m) {
        if (m == null) return true;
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
            Object v = TM_ON_GROUND_FIELD.get(m);
            if (!(v instanceof Boolean b)) return false;
            return b;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The jump method is resolved from the first jump-control class seen and then cached for all
     * mobs. After it runs, vertical velocity is raised to at least gunBhopJumpY, 0.42 by default;
     * if the method is missing only the velocity is raised.
     */
    private void tm_triggerJump(Mob m) {
        if (m == null) return;
        try {
            Object jc = m.m_21569_();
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
                        Vec3 v = m.m_20184_();
                        if (v == null) v = new Vec3(0.0, 0.0, 0.0);
                        m.m_20334_(v.f_82479_, Math.max(v.f_82480_, jumpY), v.f_82481_);
                    } catch (Throwable ignored) {}
                    return;
                }
            }
        } catch (Throwable ignored) {}

        try {
            Vec3 v = m.m_20184_();
            if (v == null) v = new Vec3(0.0, 0.0, 0.0);
            double jumpY = 0.42;
            try { jumpY = TeamConfig.COMMON.gunBhopJumpY.get(); } catch (Throwable ignored) { jumpY = 0.42; }
            if (!(jumpY >= 0.0) || Double.isNaN(jumpY) || Double.isInfinite(jumpY)) jumpY = 0.42;
            m.m_20334_(v.f_82479_, Math.max(v.f_82480_, jumpY), v.f_82481_);
        } catch (Throwable ignored) {}
    }
    
    /**
     * Any failure, including a null mob, is swallowed.
     */
    private void tm_stopNavigation(Mob m) {
        try {
            PathNavigation nav = m.m_21573_();
            if (nav != null) nav.m_26573_();
        } catch (Throwable ignored) {}
    }

    /**
     * Counts as water when m_20072_ is true or water fluid fills the mob's block or the one below
     * it.
     */
    private boolean tm_isInOrAboveWater(Mob m) {
        if (m == null) return false;
        try {
            if (m.m_20072_()) return true;
        } catch (Throwable ignored) {}
        try {
            Level lvl = m.m_9236_();
            if (lvl == null) return false;
            BlockPos bp = m.m_20183_();
            if (lvl.m_6425_(bp).m_205070_(FluidTags.f_13131_)) return true;
            if (lvl.m_6425_(bp.m_7495_()).m_205070_(FluidTags.f_13131_)) return true;
        } catch (Throwable ignored) {
            return false;
        }
        return false;
    }

    /**
     * Checks only the block containing pos.
     */
    private boolean tm_isWaterAt(Mob m, Vec3 pos) {
        if (m == null || pos == null) return false;
        try {
            Level lvl = m.m_9236_();
            if (lvl == null) return false;
            BlockPos bp = BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
            return lvl.m_6425_(bp).m_205070_(FluidTags.f_13131_);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Null input or a heatmap failure gives the worst penalty, and disabled malice gives 0, so
     * ties in side choice fall to the strafe side.
     */
    private double tm_getMalice(Mob m, Vec3 pos) {
        if (m == null || pos == null) return Double.MAX_VALUE;
        if (!TeamConfig.COMMON.enableMalice.get()) return 0.0;
        try {
            return MaliceHeatmap.penaltyAt(m.m_9236_(), pos);
        } catch (Throwable ignored) {
            return Double.MAX_VALUE;
        }
    }

    /**
     * Probes up to 18 points: rings at 0.75, 1.5 and 2.25 blocks, each at six angles around the
     * direction from the threat to the candidate. A probe must beat the best by more than 0.0001,
     * and the search stops early once a penalty is near 0.
     */
    private Vec3 tm_avoidMalice(Mob m, Vec3 candidate, Vec3 threatPos) {
        if (candidate == null || m == null) return candidate;
        if (!TeamConfig.COMMON.enableMalice.get()) return candidate;
        Level lvl = m.m_9236_();
        if (lvl == null) return candidate;

        double bestPenalty = MaliceHeatmap.penaltyAt(lvl, candidate);
        if (bestPenalty <= 0.001) {
            return candidate;
        }

        Vec3 best = candidate;
        double baseAngle = 0.0;
        if (threatPos != null) {
            baseAngle = Math.atan2(candidate.f_82481_ - threatPos.f_82481_, candidate.f_82479_ - threatPos.f_82479_);
        }
        double[] offsets = new double[] {
                0.0,
                Math.PI / 2.0,
                -Math.PI / 2.0,
                Math.PI,
                Math.PI / 4.0,
                -Math.PI / 4.0
        };

        for (int step = 1; step <= 3; step++) {
            double dist = 0.75 * step;
            for (double offset : offsets) {
                double ang = baseAngle + offset;
                Vec3 test = new Vec3(
                        candidate.f_82479_ + Math.cos(ang) * dist,
                        candidate.f_82480_,
                        candidate.f_82481_ + Math.sin(ang) * dist
                );
                double pen = MaliceHeatmap.penaltyAt(lvl, test);
                if (pen + 1.0e-4 < bestPenalty) {
                    bestPenalty = pen;
                    best = test;
                    if (bestPenalty <= 1.0e-4) return best;
                }
            }
        }
        return best;
    }

    /**
     * Horizontal only: a candidate closer to the target than the mob is now is pushed outward
     * along the line from the target through the candidate. Example: mob 10 blocks away, candidate
     * 7 blocks away gives a push of 3.25, ending 10.25 away. A candidate on the target itself is
     * left as is.
     */
    private Vec3 tm_keepDistance(Mob m, LivingEntity target, Vec3 candidate) {
        if (m == null || target == null || candidate == null) return candidate;
        Vec3 adjusted = candidate;
        try {
            double dx = target.m_20185_() - m.m_20185_();
            double dz = target.m_20189_() - m.m_20189_();
            double curDist = Math.sqrt(dx * dx + dz * dz);

            double cdx = target.m_20185_() - adjusted.f_82479_;
            double cdz = target.m_20189_() - adjusted.f_82481_;
            double newDist = Math.sqrt(cdx * cdx + cdz * cdz);

            if (newDist + 0.01 < curDist) {
                double ax = adjusted.f_82479_ - target.m_20185_();
                double az = adjusted.f_82481_ - target.m_20189_();
                double al = Math.sqrt(ax * ax + az * az);
                if (al > 0.001) {
                    double push = (curDist - newDist) + 0.25;
                    adjusted = new Vec3(
                            adjusted.f_82479_ + (ax / al) * push,
                            adjusted.f_82480_,
                            adjusted.f_82481_ + (az / al) * push
                    );
                }
            }
        } catch (Throwable ignored) {}
        return adjusted;
    }

    /**
     * Consumes the one-shot pass first; otherwise navigation is allowed only while not suppressed.
     */
    private boolean tm_shouldAllowNavigation() {
        if (tm_allowNavOnce) {
            tm_allowNavOnce = false;
            return true;
        }
        return !tm_suppressNavigation;
    }

    /**
     * Blocks path moves while suppressed, stopping navigation and reporting failure to the goal; a
     * null host lets the call through.
     */
    @org.spongepowered.asm.mixin.injection.Redirect(
            method = {"tick", "m_8037_"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/navigation/PathNavigation;moveTo(Lnet/minecraft/world/level/pathfinder/Path;D)Z"),
            remap = false,
            require = 0
    )
    private boolean tm_guardMoveToPath(PathNavigation navigation, Path path, double speed) {
        Mob m = getHostMob();
        if (m != null && !tm_shouldAllowNavigation()) {
            tm_stopNavigation(m);
            return false;
        }
        return navigation.m_26536_(path, speed);
    }

    /**
     * Same guard for entity moves; it shares the one-shot pass, so only one guarded call per grant
     * gets through.
     */
    @org.spongepowered.asm.mixin.injection.Redirect(
            method = {"tick", "m_8037_"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/navigation/PathNavigation;moveTo(Lnet/minecraft/world/entity/Entity;D)Z"),
            remap = false,
            require = 0
    )
    private boolean tm_guardMoveToEntity(PathNavigation navigation, net.minecraft.world.entity.Entity entity, double speed) {
        Mob m = getHostMob();
        if (m != null && !tm_shouldAllowNavigation()) {
            tm_stopNavigation(m);
            return false;
        }
        return navigation.m_5624_(entity, speed);
    }

    /**
     * Same guard for coordinate moves.
     */
    @org.spongepowered.asm.mixin.injection.Redirect(
            method = {"tick", "m_8037_"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/navigation/PathNavigation;moveTo(DDDD)Z"),
            remap = false,
            require = 0
    )
    private boolean tm_guardMoveToPos(PathNavigation navigation, double x, double y, double z, double speed) {
        Mob m = getHostMob();
        if (m != null && !tm_shouldAllowNavigation()) {
            tm_stopNavigation(m);
            return false;
        }
        return navigation.m_26519_(x, y, z, speed);
    }

    /**
     * Counts the slide down each goal tick. Collisions are ignored during the grace period, e.g.
     * duration 15 and grace 5 ignore them until 6 ticks have passed. Speed blends from start to
     * end multiplier: with 1.8 and 0.8 and 5 of 15 ticks left, progress is 0.667, the multiplier
     * 1.133 and horizontal speed 0.283.
     */
    private void tm_tickSlide(Mob m) {
        if (m == null) return;
        if (tm_slideCooldown > 0) tm_slideCooldown--;

        if (tm_isSliding) {
            tm_slideTicks--;
            
            // Check for wall collision
            int duration = 15;
            try { duration = Math.max(1, TeamConfig.COMMON.gunTacticalSlideDuration.get()); } catch(Throwable t) {}

            int grace = 5;
            try { grace = TeamConfig.COMMON.gunSlideGraceTicks.get(); } catch (Throwable t) {}

            boolean collision = m.f_19862_;
            if ((duration - tm_slideTicks) <= grace) {
                collision = false;
            }
            
            if (tm_slideTicks > 0 && !collision && !tm_isInOrAboveWater(m)) {
                // The visual flag and its broadcast change only on transition, so clients get one
                // message per slide start.
                if (m instanceof ITmEntityMixin mixin && !mixin.tm_isVisualSliding()) {
                     mixin.tm_setVisualSliding(true);
                     NetworkHandler.broadcastToAll(new S2CSyncSlideState(m.m_19879_(), true));
                }
                m.m_20124_(Pose.SWIMMING);
                try { m.m_20282_(true); } catch (Throwable t) {}

                m.m_6858_(true);
                
                // Calculate current speed multiplier
                double speedStart = 1.8;
                double speedEnd = 0.8;
                try { speedStart = TeamConfig.COMMON.gunTacticalSlideSpeedStart.get(); } catch(Throwable t) {}
                try { speedEnd = TeamConfig.COMMON.gunTacticalSlideSpeedEnd.get(); } catch(Throwable t) {}
                try { duration = Math.max(1, TeamConfig.COMMON.gunTacticalSlideDuration.get()); } catch(Throwable t) {}

                double progress = 1.0 - ((double)tm_slideTicks / duration);
                double currentMult = speedStart + (speedEnd - speedStart) * progress;
                
                // Get current velocity or look direction
                Vec3 v = m.m_20184_();
                double spd = v.m_82553_();
                
                // If too slow, force forward direction (use look)
                if (spd < 0.05) {
                    // A nearly stopped slide takes the look direction with Y kept, so normalizing
                    // does not act on a near-zero vector.
                    Vec3 look = m.m_20154_();
                    v = new Vec3(look.f_82479_, v.f_82480_, look.f_82481_); 
                    spd = 0.2; 
                }
                
                // Horizontal slide speed scales with the interpolated multiplier
                double hScale = currentMult * 0.25; 
                
                // Set direction and speed directly (keep Y so gravity keeps working)
                Vec3 next = v.m_82541_().m_82490_(hScale);
                m.m_20334_(next.f_82479_, v.f_82480_, next.f_82481_);
                
            } else {
                // Slide ended
                if (TeamConfig.COMMON.debug.get()) {
                }
                // Ends the slide on timeout, collision or water, clears the flags, tells clients
                // and restores STANDING only if the pose is still SWIMMING.
                tm_isSliding = false;
                try { m.m_6858_(false); } catch (Throwable t) {}
                if (m instanceof ITmEntityMixin mixin) {
                    mixin.tm_setVisualSliding(false);
                    NetworkHandler.broadcastToAll(new S2CSyncSlideState(m.m_19879_(), false));
                }
                try { m.m_20282_(false); } catch (Throwable t) {}
                if (m.m_20089_() == Pose.SWIMMING) {
                    m.m_20124_(Pose.STANDING);
                }
                
                // Chain bhop after slide
                if (tm_slideTicks <= 0 && !collision) {
                    double chainChance = 0.0;
                    try { chainChance = TeamConfig.COMMON.gunBhopChanceAfterSlide.get(); } catch(Throwable t) {}
                    if (chainChance > 0.0 && m.m_217043_().m_188500_() < chainChance) {
                        tm_forceStartBhop(m);
                    }
                }
            }
        }
    }

    /**
     * Skipped while sliding or on cooldown. The configured chance is scaled, e.g. 0.5 × 0.5 = 0.25
     * for the ground roll. Success arms the duration and cooldown, falling back to 15 and 100, and
     * sets horizontal velocity to the look direction times the impulse.
     */
    private void tm_tryTriggerSlide(Mob m, double chanceMult) {
        if (tm_isSliding || tm_slideCooldown > 0) return;
        boolean enabled = false;
        try { enabled = TeamConfig.COMMON.gunTacticalSlideEnabled.get(); } catch(Throwable t) {}
        if (!enabled) return;
        
        double chance = 0.5;
        try { chance = TeamConfig.COMMON.gunTacticalSlideChance.get(); } catch(Throwable t) {}
        chance *= chanceMult;
        
        if (m.m_217043_().m_188500_() < chance) {
            tm_isSliding = true;
            try { 
                tm_slideTicks = Math.max(1, TeamConfig.COMMON.gunTacticalSlideDuration.get()); 
            } catch(Throwable ignored) { tm_slideTicks = 15; }
            try { 
                tm_slideCooldown = Math.max(1, TeamConfig.COMMON.gunTacticalSlideInterval.get()); 
            } catch(Throwable ignored) { tm_slideCooldown = 100; }
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.info("{} started sliding!", m.m_7755_().getString());
            }
            
            // Immediate burst along the look direction
            double impulse = 1.2;
            try { impulse = TeamConfig.COMMON.gunSlideImpulse.get(); } catch (Throwable t) {}
            Vec3 v = m.m_20184_();
            Vec3 look = m.m_20154_();
            m.m_20334_(look.f_82479_ * impulse, v.f_82480_, look.f_82481_ * impulse);
            m.f_19812_ = true; // Force move update
        }
    }

    /**
     * Attempt combat movement: step up or request a climb when needed, otherwise drive the move control
     * directly for nearby targets or fall back to throttled navigation.
     */
    private boolean tm_tryCombatMove(Mob mob, double x, double y, double z, double speed) {
        // Tries a step-up first, then a climb request for points more than 0.5 above, then the
        // move control for squared distances between 0.5 and 100, i.e. within 10 blocks; anything
        // else goes to NavLimiter. A climb request counts as moved.
        if (mob == null) return false;

        Vec3 targetPos = new Vec3(x, y, z);
        
        // Check for steps/ledges using precise helper
        if (CombatMovementHelper.requiresStepUp(mob, targetPos)) {
             if (CombatMovementHelper.tryStepUp(mob, targetPos)) {
                 return true;
             }
        }
        
        // Fallback: Check dy for climb nodes
        double dx = x - mob.m_20185_();
        double dy = y - mob.m_20186_();
        double dz = z - mob.m_20189_();

        if (dy > 0.5 && StrategicClimbManager.isClimbCapableTeamMob(mob)) {
            StrategicClimbManager.requestClimb(mob);
            return true;
        }
        
        // Nearby targets: drive the move control directly
        double d2 = dx * dx + dy * dy + dz * dz;
        if (d2 < 100.0 && d2 > 0.5) {
             mob.m_21566_().m_6849_(x, y, z, speed);
             // Jump when blocked by a wall while on the ground
             if (mob.f_19862_ && mob.m_20096_()) {
                 mob.m_21569_().m_24901_();
             }
             return true;
        }

        return NavLimiter.maybeMoveTo(mob, x, y, z, speed);
    }

    // Helper to retrieve host mob instance reflectively
    private Mob getHostMob() {
        // Prefers the field named mob, walking up the hierarchy; if that field holds no Mob, it
        // scans all fields of each class and returns the first Mob value. Reflection runs on each
        // call.
        try {
            // Try the goal's "mob" field first
            Class<?> cls = getClass();
            while (cls != null) {
                try {
                    java.lang.reflect.Field f = cls.getDeclaredField("mob");
                    f.setAccessible(true);
                    Object val = f.get(this);
                    if (val instanceof net.minecraft.world.entity.Mob mm) return mm;
                    break;
                } catch (NoSuchFieldException ignored) {
                    cls = cls.getSuperclass();
                }
            }
        } catch (Throwable ignored) {}

        try {
            // Generic scanning as last resort
            for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
                for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                    try {
                        f.setAccessible(true);
                        Object val = f.get(this);
                        if (val instanceof Mob mm) {
                            return mm;
                        }
                    } catch (Throwable ignored) {}
                }
            }

            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Entity repathing passes through on each tenth tick of the host's tick counter or when the
     * target has moved more than 2 blocks (squared 4) from the stored point, which is then
     * updated; otherwise true is returned without repathing, leaving the current path in place.
     */
    @org.spongepowered.asm.mixin.injection.Redirect(
            method = {"tick", "m_8037_"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/navigation/PathNavigation;m_5624_(Lnet/minecraft/world/entity/Entity;D)Z"),
            remap = false
    )
    private boolean tm_throttleMoveTo(PathNavigation instance, Entity target, double speed) {
        // Throttle pathfinding updates to reduce AI CPU usage
        try {
            Mob host = getHostMob();
            if (host != null) {
                host.m_9236_().m_46467_();

                // Repath every 10 ticks
                if ((host.f_19797_ % 10) == 0) {
                    return instance.m_5624_(target, speed);
                }
                
                // Otherwise only repath if the target moved beyond the threshold
                double lastX = host.getPersistentData().m_128459_("tm_gun_last_target_x");
                double lastY = host.getPersistentData().m_128459_("tm_gun_last_target_y");
                double lastZ = host.getPersistentData().m_128459_("tm_gun_last_target_z");
                
                double distSqr = (target.m_20185_() - lastX) * (target.m_20185_() - lastX) +
                                 (target.m_20186_() - lastY) * (target.m_20186_() - lastY) +
                                 (target.m_20189_() - lastZ) * (target.m_20189_() - lastZ);
                                 
                if (distSqr > 4.0) { // 2 blocks movement
                    // Update store
                    host.getPersistentData().m_128347_("tm_gun_last_target_x", target.m_20185_());
                    host.getPersistentData().m_128347_("tm_gun_last_target_y", target.m_20186_());
                    host.getPersistentData().m_128347_("tm_gun_last_target_z", target.m_20189_());
                    return instance.m_5624_(target, speed);
                }
                
                return true; // Pretend success, reuse old path
            }
        } catch (Throwable ignored) {}
        return instance.m_5624_(target, speed);
    }
}
