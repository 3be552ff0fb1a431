/*
 * Caches and combines the stealth perception checks that AI goals run for mobs: line of sight,
 * field of view, player and mob detection, and a team-wide "seen" decision. Forced reveals are
 * checked first where they apply: team visibility through LineOfFirePolicy and suppression
 * targets. Next comes a per-(owner, target) cache entry, which expires at the level's m_46467_
 * value plus the SoundAttractHelper stealth check interval. Only on a miss does the code call
 * SoundAttractHelper, passing a vanilla check as fallback. isSeenBy chains canDetectPlayer or
 * canDetectMob, isTargetInFov and hasSmartLineOfSight, and lets a sampled subset of a team publish
 * positive sightings for teammates. All caches are static and shared across levels and threads;
 * tickCleanup must be called regularly to drop expired entries, and clear resets everything.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.perf.TeamTickBudget;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.util.SuppressionDummyUtil;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Wrapper utility around stealth/perception systems used by AI goals.
 *
 * Goals:
 * - Reduce the number of direct calls scattered across many goals/classes.
 * - Add small caches to avoid repeated detection/FOV/raytrace work within short tick windows.
 */
public final class DetectionUtil {

    /**
     * Static-only holder; all state lives in the static maps and fields below.
     */
    private DetectionUtil() {}

    // short-lived caches for player/mob detection results to avoid repeated raytraces/checks
    private static final java.util.Map<DetectionKey, DetectionEntry> PLAYER_DETECTION_CACHE =
            new ConcurrentHashMap<>();
    /**
     * Keyed by directional owner/target UUID pair and written only by canDetectMob; the map above
     * is the canDetectPlayer counterpart.
     */
    private static final java.util.Map<DetectionKey, DetectionEntry> MOB_DETECTION_CACHE =
            new ConcurrentHashMap<>();
    /**
     * Holds the final isTargetInFov answer per owner/target pair, including results that came from
     * the fallback cone test.
     */
    private static final java.util.Map<DetectionKey, DetectionEntry> FOV_CACHE = new ConcurrentHashMap<>();
    /**
     * Written by hasSmartLineOfSight(Mob, LivingEntity); the LivingEntity overload reaches it only
     * when the looker is a mob.
     */
    private static final java.util.Map<DetectionKey, DetectionEntry> LOS_CACHE = new ConcurrentHashMap<>();
    /**
     * Holds canDetectPlayer results per team, target and detection type, both true and false, only
     * in the DISTANCE_GATE tier or above; size is capped by saOffscreenSharedCacheMaxEntries.
     */
    private static final java.util.Map<SharedDetectionKey, DetectionEntry> TEAM_SHARED_CACHE =
            new ConcurrentHashMap<>();

    /**
     * Shared "team-seen" cache to avoid heavy checks per mob.
     * Keyed by (teamId, player/target UUID). Updated by sampled mobs.
     */
    private static final java.util.Map<SharedSeenKey, DetectionEntry> TEAM_SHARED_SEEN_CACHE =
            new ConcurrentHashMap<>();

    // TPS-aware throttles cached per tick.
    private static volatile long lastSampledTpsTick = Long.MIN_VALUE;
    /**
     * Starts at 20 so an unsampled state reads as a full-speed server; lastSampledTpsTick at
     * Long.MIN_VALUE forces the first sampleServerTps call to compute.
     */
    private static volatile double lastSampledTps = 20.0;

    // time-based cleanup so caches can't grow without bound
    private static final long CLEANUP_INTERVAL_TICKS = 200L; // ~10s
    /**
     * Zero means no cleanup has run yet, which tickCleanup treats as due immediately.
     */
    private static volatile long lastCleanupTick = 0L;

    /**
     * Clear all detection caches.
     */
    public static void clear() {
        // Clearing every map plus the three sampling fields restores the start state, so the next
        // tickCleanup sweeps at once and the next TPS sample is recomputed.
        PLAYER_DETECTION_CACHE.clear();
        MOB_DETECTION_CACHE.clear();
        FOV_CACHE.clear();
        LOS_CACHE.clear();
        TEAM_SHARED_CACHE.clear();
        TEAM_SHARED_SEEN_CACHE.clear();
        lastCleanupTick = 0L;
        lastSampledTpsTick = Long.MIN_VALUE;
        lastSampledTps = 20.0;
    }

    /**
     * Periodic cleanup hook; does work at most once per cleanup interval.
     */
    public static void tickCleanup(MinecraftServer server) {
        if (server == null) return;

        // This counter from m_129921_ only rate-limits the sweep; entry expiry is compared against
        // a different clock further down.
        long nowTick = 0L;
        try {
            nowTick = server.m_129921_();
        } catch (Throwable ignored) {
            nowTick = 0L;
        }

        long last = lastCleanupTick;
        // Skips while fewer than 200 ticks have passed since the last run. Example: last 1000, now
        // 1150 skips; now 1200 runs. A zero on either side, or a counter lower than the last one,
        // lets the run proceed so cleanup cannot stall.
        if (last > 0L && nowTick > 0L && nowTick >= last && (nowTick - last) < CLEANUP_INTERVAL_TICKS) {
            return;
        }
        // Recorded before the sweep, so a sweep that throws part-way still counts as this
        // interval's run.
        lastCleanupTick = nowTick;

        // Cache expiry uses level game time (same clock that stores expiryTick).
        long nowGameTime = 0L;
        try {
            // The m_46467_ value of the level from m_129783_ is the single expiry clock used for
            // all six maps.
            ServerLevel ow = server.m_129783_();
            if (ow != null) nowGameTime = ow.m_46467_();
        } catch (Throwable ignored) {
            nowGameTime = 0L;
        }
        // Without a positive clock reading nothing is removed; every entry stays until a later
        // call gets one.
        if (nowGameTime <= 0L) return;

        // The removeIf lambdas need an effectively final copy of the clock.
        final long nowFinal = nowGameTime;

        // Remove expired entries.
        try {
            // Entries whose expiryTick equals now are kept, matching getValidEntry's inclusive
            // nowTick <= expiryTick test. Each map is swept in its own try, so a failure in one
            // still lets the others be cleaned.
            PLAYER_DETECTION_CACHE.entrySet().removeIf(
                    e -> e == null || e.getValue() == null || e.getValue().expiryTick() < nowFinal);
        } catch (Throwable ignored) {}
        try {
            MOB_DETECTION_CACHE.entrySet().removeIf(
                    e -> e == null || e.getValue() == null || e.getValue().expiryTick() < nowFinal);
        } catch (Throwable ignored) {}
        try {
            FOV_CACHE.entrySet().removeIf(
                    e -> e == null || e.getValue() == null || e.getValue().expiryTick() < nowFinal);
        } catch (Throwable ignored) {}
        try {
            LOS_CACHE.entrySet().removeIf(
                    e -> e == null || e.getValue() == null || e.getValue().expiryTick() < nowFinal);
        } catch (Throwable ignored) {}
        try {
            TEAM_SHARED_CACHE.entrySet().removeIf(
                    e -> e == null || e.getValue() == null || e.getValue().expiryTick() < nowFinal);
        } catch (Throwable ignored) {}

        try {
            TEAM_SHARED_SEEN_CACHE.entrySet().removeIf(
                    e -> e == null || e.getValue() == null || e.getValue().expiryTick() < nowFinal);
        } catch (Throwable ignored) {}
    }

    /**
     * Line-of-sight check; mob observers go through the cached SoundAttractHelper path.
     */
    public static boolean hasSmartLineOfSight(LivingEntity looker, LivingEntity target) {
        // Null on either side means not visible, with no cache access.
        if (looker == null || target == null) return false;

        // Prefer SA logic when a mob is the observer.
        if (looker instanceof Mob mob) {
            // The pattern variable has static type Mob, so this resolves to the Mob overload
            // rather than recursing into this method.
            return hasSmartLineOfSight(mob, target);
        }

        // Non-mob observer: vanilla line of sight.
        try {
            // Non-mob lookers get no caching and no reveal checks; any exception counts as
            // blocked.
            return looker.m_142582_(target);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Cached line-of-sight check for a mob observer, using SoundAttractHelper with vanilla
     * line of sight as fallback. Team-revealed and suppression targets are always visible.
     */
    public static boolean hasSmartLineOfSight(Mob owner, LivingEntity target) {
        // Reveals are tested before the cache, so a reveal takes effect at once even while a stale
        // false is cached.
        if (isExposedToOwnerTeam(owner, target)) return true;
        if (isSuppressionTarget(target, owner)) return true;
        // Caching needs a level for the clock; with owner or target null the call still goes to
        // SoundAttractHelper, uncached.
        boolean useCache = owner != null && owner.m_9236_() != null && target != null;
        int ttl = SoundAttractHelper.getStealthCheckIntervalTicks();
        // A stealth check interval of zero or less disables caching; DetectionKey.of can also
        // return null when a UUID is missing.
        DetectionKey key = useCache && ttl > 0 ? DetectionKey.of(owner, target) : null;
        if (key != null) {
            DetectionEntry cached = getValidEntry(LOS_CACHE, key, owner.m_9236_().m_46467_());
            if (cached != null) {
                return cached.result();
            }
        }

        // SoundAttractHelper receives the vanilla m_142582_ check as a supplier, wrapped so an
        // exception yields false.
        boolean result = SoundAttractHelper.hasSmartLineOfSight(owner, target,
                () -> {
                    try {
                        return owner.m_142582_(target);
                    } catch (Throwable t) {
                        return false;
                    }
                });
        if (key != null) {
            // Example: now 500 and interval 10 give expiry 510, so reads from tick 500 through 510
            // reuse this answer.
            long expiry = owner.m_9236_().m_46467_() + Math.max(1, ttl);
            LOS_CACHE.put(key, new DetectionEntry(result, expiry));
        }
        return result;
    }

    // cached wrappers

    public static boolean canDetectPlayer(Mob owner, Player player) {
        // When the mob explicitly does not want offscreen AI, vanilla targeting is authoritative.
        try {
            // Mobs on vanilla targeting report no SA detection at all, leaving the decision to
            // their vanilla goals; if this probe throws, the SA path continues.
            if (OffscreenAiUtil.shouldUseVanillaTargeting(owner)) {
                return false;
            }
        } catch (Throwable ignored) {}

        // Null players, and players for which m_5833_ or m_7500_ returns true, are rejected before
        // reveals or caching, so even a team-revealed such player is undetectable.
        if (player == null || player.m_5833_() || player.m_7500_()) return false;

        // Targets revealed to the owner's team are always detectable.
        if (isExposedToOwnerTeam(owner, player)) return true;

        // The tier comes from sampled server TPS and stays NORMAL unless TPS gating applies to
        // this mob.
        OffscreenDetectionTier tier = resolveOffscreenTier(owner);
        if (tier == OffscreenDetectionTier.VANILLA) {
            // The VANILLA tier bypasses both caches and SoundAttractHelper and uses only the cheap
            // vanilla check.
            return vanillaPlayerDetection(owner, player);
        }

        boolean useCache = owner != null && owner.m_9236_() != null;
        long now = useCache ? owner.m_9236_().m_46467_() : 0L;
        int ttl = SoundAttractHelper.getStealthCheckIntervalTicks();

        // Build key for cache (if enabled).
        DetectionKey key = useCache && ttl > 0 ? DetectionKey.of(owner, player) : null;
        // A cached owner/player answer is returned before the tier gates run, so a stored result
        // outlives a tier change until it expires.
        if (key != null) {
            DetectionEntry cached = getValidEntry(PLAYER_DETECTION_CACHE, key, now);
            if (cached != null) return cached.result();
        }

        // Relies on enum order NORMAL < DISTANCE_GATE < THROTTLED < VANILLA: DISTANCE_GATE and
        // THROTTLED both apply the distance gate here; reordering the enum changes which tiers are
        // gated.
        if (tier.ordinal() >= OffscreenDetectionTier.DISTANCE_GATE.ordinal()) {
            // Gate rejections are not cached and are re-evaluated on every call.
            if (!passesDistanceGate(owner, player)) return false;
        }

        if (tier == OffscreenDetectionTier.THROTTLED) {
            // Under THROTTLED, a mob that already targets a different entity ignores this player,
            // provided saOffscreenThrottleRequireTarget is set.
            if (shouldThrottleToCurrentTarget(owner, player)) return false;
        }

        // Team-shared answers are used only in degraded tiers and only while the shared TTL is
        // positive.
        boolean allowShared = tier.ordinal() >= OffscreenDetectionTier.DISTANCE_GATE.ordinal()
                && TeamConfig.COMMON.saOffscreenSharedCacheTtlTicks.get() > 0;
        SharedDetectionKey sharedKey = null;
        if (allowShared) {
            // Null when the owner has no team, which turns sharing off for this call.
            sharedKey = SharedDetectionKey.of(owner, player, SharedDetectionType.PLAYER);
            DetectionEntry shared = getValidSharedEntry(sharedKey, now);
            // A teammate's answer, true or false, is returned without refreshing this mob's own
            // cache entry.
            if (shared != null) return shared.result();
        }

        // Full detection through SoundAttractHelper, with vanilla detection as fallback.
        boolean result = SoundAttractHelper.canMobDetectPlayer(owner, player,
                () -> vanillaPlayerDetection(owner, player));

        // Both caches receive the result; the shared entry uses its own TTL from
        // saOffscreenSharedCacheTtlTicks.
        if (key != null) {
            long expiry = now + Math.max(1, ttl);
            PLAYER_DETECTION_CACHE.put(key, new DetectionEntry(result, expiry));
        }
        if (sharedKey != null) {
            putSharedEntry(sharedKey, result, now);
        }

        return result;
    }

    /**
     * Decides mob-on-mob detection purely as a distance test against SoundAttractHelper's stealth
     * range, with no line-of-sight or FOV step; results are cached per owner/target for the
     * stealth interval.
     */
    public static boolean canDetectMob(Mob owner, Mob target) {
        try {
            if (OffscreenAiUtil.shouldUseVanillaTargeting(owner)) {
                return false;
            }
        } catch (Throwable ignored) {}

        // The null check follows the vanilla targeting probe, whose exceptions are swallowed.
        if (owner == null || target == null) return false;
        if (isExposedToOwnerTeam(owner, target)) return true;
        boolean useCache = owner.m_9236_() != null;
        long now = useCache ? owner.m_9236_().m_46467_() : 0L;
        int ttl = SoundAttractHelper.getStealthCheckIntervalTicks();

        DetectionKey key = useCache && ttl > 0 ? DetectionKey.of(owner, target) : null;
        if (key != null) {
            DetectionEntry cached = getValidEntry(MOB_DETECTION_CACHE, key, now);
            if (cached != null) return cached.result();
        }

        boolean result = false;
        try {
            if (owner.m_9236_() != null) {
                // The fallback supplier returns 0, so an unavailable range means undetected.
                double range = SoundAttractHelper.getRealisticStealthDetectionRange(target, owner, owner.m_9236_(), () -> 0.0);
                if (range <= 0.0) {
                    result = false;
                } else {
                    // The comparison is inclusive. Example: with range 12, an m_20270_ value of
                    // 12.0 still detects, while 12.1 does not.
                    double dist = owner.m_20270_(target);
                    result = dist <= range;
                }
            }
        } catch (Throwable ignored) {
            // A failure yields false, which is cached like any other result.
            result = false;
        }

        if (key != null) {
            long expiry = now + Math.max(1, ttl);
            MOB_DETECTION_CACHE.put(key, new DetectionEntry(result, expiry));
        }

        return result;
    }

    /**
     * Returns the mob-style "detection range" used by AI goals.
     * If detection is disabled or unavailable, returns 0.0.
     */
    public static double getDetectionRange(Mob owner, LivingEntity target) {
        if (owner == null || target == null) return 0.0;

        // Vanilla-only mobs opt out of SA logic entirely.
        try {
            if (OffscreenAiUtil.shouldUseVanillaTargeting(owner)) {
                return 0.0;
            }
        } catch (Throwable ignored) {}

        try {
            // Player path.
            if (target instanceof Player pl) {
                // Player targets get a floor of 8 once the computed range is positive. Example:
                // computed 5 returns 8, computed 14 returns 14, and computed 0 returns 0 with no
                // floor.
                double computed = SoundAttractHelper.getRealisticStealthDetectionRange(pl, owner, owner.m_9236_(), () -> 0.0);
                if (computed <= 0.0) return 0.0;
                return Math.max(8.0, computed);
            }

            // Mob path.
            if (!(target instanceof Mob mobTarget)) return 0.0;
            if (owner.m_9236_() == null) return 0.0;

            double range = SoundAttractHelper.getRealisticStealthDetectionRange(mobTarget, owner, owner.m_9236_(), () -> 0.0);
            if (range <= 0.0) return 0.0;
            // Mob targets use a lower floor of 6. Example: range 4 returns 6.
            return Math.max(6.0, range);
        } catch (Throwable ignored) {
            return 0.0;
        }
    }

    /**
     * Unlike the detection checks, this returns true for vanilla-targeting mobs, so FOV never
     * blocks them; reveals and suppression targets also pass.
     */
    public static boolean isTargetInFov(Mob owner, LivingEntity target) {
        if (isExposedToOwnerTeam(owner, target)) return true;
        if (isSuppressionTarget(target, owner)) return true;

        try {
            if (OffscreenAiUtil.shouldUseVanillaTargeting(owner)) {
                return true;
            }
        } catch (Throwable ignored) {}

        // Close-range bypass: very near targets always count as inside the FOV.
        try {
            // A failed config read disables the bypass instead of aborting the check.
            double close = 0.0;
            try {
                close = TeamConfig.COMMON.saFovCloseRangeBypassBlocks.get();
            } catch (Throwable ignored) {
                close = 0.0;
            }
            // Squared distances avoid a square root. Example: a bypass of 3 gives threshold 9, so
            // a target whose m_20280_ is 8.5 passes regardless of facing.
            if (close > 0.0 && owner != null && target != null) {
                double d2 = owner.m_20280_(target);
                if (d2 <= close * close) {
                    return true;
                }
            }
        } catch (Throwable ignored) {}
        boolean useCache = owner != null && owner.m_9236_() != null && target != null;
        long now = useCache ? owner.m_9236_().m_46467_() : 0L;
        int ttl = SoundAttractHelper.getStealthCheckIntervalTicks();
        DetectionKey key = useCache && ttl > 0 ? DetectionKey.of(owner, target) : null;
        if (key != null) {
            DetectionEntry cached = getValidEntry(FOV_CACHE, key, now);
            if (cached != null) return cached.result();
        }

        // The lambda is only the fallback cone test; SoundAttractHelper decides when to use it.
        boolean fromSA = SoundAttractHelper.isTargetInFov(owner, target, true,
                () -> {
                    try {
                        Vec3 look = owner.m_20252_(1.0f);
                        Vec3 to = target.m_20299_(1.0f).m_82546_(owner.m_20299_(1.0f));
                        // A target at the owner's eye position counts as in view, which avoids
                        // normalising a zero vector.
                        if (to.m_82556_() <= 1e-6) return true;
                        look = look.m_82541_();
                        to = to.m_82541_();
                        double dot = look.m_82526_(to);
                        // A dot product above 0.2 between unit vectors means an angle under about
                        // 78 degrees from the look direction, a cone roughly 157 degrees wide.
                        return dot > 0.2;
                    } catch (Throwable ignored) {
                        // Failure counts as in view.
                        return true;
                    }
                });
        if (key != null) {
            long expiry = now + Math.max(1, ttl);
            FOV_CACHE.put(key, new DetectionEntry(fromSA, expiry));
        }
        return fromSA;
    }

    /**
     * Generic "can observer see target" helper.
     *
     * Mob observers are delegated to the mob overload. For other observers it:
     * - checks team-forced reveal windows
     * - performs a cheap line-of-sight probe against a few target anchor points
     * - requires the target to be inside the observer's view cone
     */
    public static boolean isSeenBy(LivingEntity observer, LivingEntity target) {
        // Mob observers take the Mob overload, which adds caching, detection and team sampling.
        if (observer instanceof Mob mob) {
            return isSeenBy(mob, target);
        }
        if (observer == null || target == null) return false;
        // Reveal windows use the observer's team, the same rule that applies to mobs.
        if (isExposedToObserverTeam(observer, target)) return true;

        // 1) Approx LOS: try a small set of target anchor points.
        boolean hasLineOfSight = false;
        Vec3 start = observer.m_20299_(1.0f);
        Vec3 eye = target.m_20299_(1.0f);
        // Three probe points are used: eye, half height, and feet raised by 15% of height but at
        // least 0.1. Example: height 1.8 gives center +0.9 and feet +0.27; height 0.5 gives feet
        // +0.1.
        Vec3 center = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0);
        Vec3 feet = target.m_20182_().m_82520_(0.0, Math.max(0.1, target.m_20206_() * 0.15), 0.0);

        // Stops at the first probe point with a clear line; the fourth argument is passed as null.
        if (SoundAttractHelper.optimizedLineOfSight(observer.m_9236_(), start, eye, null)
                || SoundAttractHelper.optimizedLineOfSight(observer.m_9236_(), start, center, null)
                || SoundAttractHelper.optimizedLineOfSight(observer.m_9236_(), start, feet, null)) {
            hasLineOfSight = true;
        }
        if (!hasLineOfSight) return false;

        // 2) Require the target to be inside the observer's view cone (mob-style heuristic).
        try {
            // Uses the same 0.2 dot threshold as the isTargetInFov fallback.
            Vec3 look = observer.m_20252_(1.0f).m_82541_();
            Vec3 to = target.m_20299_(1.0f).m_82546_(start);
            if (to.m_82556_() <= 1e-6) return true;
            to = to.m_82541_();
            return look.m_82526_(to) > 0.2;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Combines detection, FOV and line of sight. The heavy line-of-sight step is limited by team
     * sampling, the shared seen cache and a per-team tick budget, and only positive sightings are
     * shared.
     */
    public static boolean isSeenBy(Mob owner, LivingEntity attacker) {
        // Targets revealed to the owner's team count as seen.
        if (isExposedToOwnerTeam(owner, attacker)) return true;
        if (isSuppressionTarget(attacker, owner)) return true;

        // Team membership used for team-scoped optimizations (shared cache + tick budgeting).
        int teamId = 0;
        int teamSize = 0;
        long nowTick = 0L;
        try {
            // A team id of 0 or less means no team, which disables the shared path below.
            teamId = TeamManager.getTeamId(owner.m_20148_());
            teamSize = (teamId > 0) ? TeamManager.getTeamSize(teamId) : 0;
        } catch (Throwable ignored) {
            teamId = 0;
            teamSize = 0;
        }
        try {
            if (owner != null && owner.m_9236_() != null) nowTick = owner.m_9236_().m_46467_();
        } catch (Throwable ignored) {
            nowTick = 0L;
        }

        // Close-range bypass:
        // If the attacker is the mob that last hurt this mob and within a small radius, always treat as seen.
        try {
            // The self-defence bypass applies only when the attacker is the entity from the
            // owner's m_21188_ and lies within the configured radius. Example: radius 4 compares
            // against squared distance 16.
            double close = 0.0;
            try {
                close = TeamConfig.COMMON.saSelfDefenseCloseRangeBlocks.get();
            } catch (Throwable ignored) {
                close = 0.0;
            }
            if (close > 0.0 && owner != null && attacker != null) {
                LivingEntity last = null;
                try {
                    last = owner.m_21188_();
                } catch (Throwable ignored) {
                    last = null;
                }
                if (last != null && last == attacker) {
                    double d2 = owner.m_20280_(attacker);
                    if (d2 <= close * close) {
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) {}

        // -----------------------------------------------------------------
        // Shared team-seen cache
        //
        // Instead of having all team members run expensive checks every tick,
        // only a sample of the team (chosen by entity id and tick) does the work.
        // Positive results are cached per (team, target) so teammates can reuse them.
        // -----------------------------------------------------------------
        boolean allowSharedSeen = false;
        int sharedTtl = 0;
        int minTeam = 0;
        int sampleCount = 0;
        double shareRadius = 0.0;
        try {
            sharedTtl = com.example.teammanagement.config.TeamConfig.COMMON.saSharedSeenCacheTtlTicks.get();
            minTeam = com.example.teammanagement.config.TeamConfig.COMMON.saSharedSeenMinTeamSize.get();
            sampleCount = com.example.teammanagement.config.TeamConfig.COMMON.saSharedSeenSampleCount.get();
            shareRadius = com.example.teammanagement.config.TeamConfig.COMMON.saSharedSeenShareRadiusBlocks.get();
            // Sharing needs a positive TTL, a team, and at least saSharedSeenMinTeamSize members;
            // a minimum of 0 or less is treated as 1.
            allowSharedSeen = sharedTtl > 0 && teamId > 0 && teamSize >= Math.max(1, minTeam);
        } catch (Throwable ignored) {
            allowSharedSeen = false;
        }

        SharedSeenKey sharedKey = null;
        boolean shareDistanceOk = false;
        if (allowSharedSeen) {
            // shareRadius <= 0 means no distance constraint.
            try {
                // Negative radii are clamped to zero, which means no distance limit.
                double r = Math.max(0.0, shareRadius);
                if (r <= 0.0) {
                    shareDistanceOk = true;
                } else {
                    // Beyond the radius sharedKey stays null, so this mob neither reads nor writes
                    // the shared entry; if it is not sampling it then returns false after
                    // detection and FOV.
                    shareDistanceOk = owner.m_20280_(attacker) <= r * r;
                }
            } catch (Throwable ignored) {
                shareDistanceOk = false;
            }

            if (shareDistanceOk) {
                sharedKey = SharedSeenKey.of(teamId, attacker);
                DetectionEntry shared = getValidEntry(TEAM_SHARED_SEEN_CACHE, sharedKey, nowTick);
                // Only positive shared entries short-circuit; a cached true skips detection, FOV
                // and line of sight entirely.
                if (shared != null && shared.result()) {
                    return true;
                }
            }
        }

        boolean shouldSample = true;
        if (allowSharedSeen) {
            int sc = Math.max(1, sampleCount);
            // Stride spreads team members over sampleCount samplers. Example: team 10 and sample 3
            // give stride ceil(10/3) = 4, so each mob samples on about one tick in four.
            int stride = Math.max(1, (teamSize + sc - 1) / sc); // ceil(teamSize / sc)
            int oid = 0;
            try { oid = owner.m_19879_(); } catch (Throwable ignored) { oid = 0; }
            // Example: entity id 37 at tick 1003 with stride 4 gives 1040 % 4 = 0, so this mob
            // samples.
            shouldSample = ((oid + (int) nowTick) % stride) == 0;
        }

        // Non-samplers do not run the full line-of-sight check this tick;
        // they only reuse a shared cached value if one exists.

        // Detection + FOV. Keep it here as `seen` logic.
        boolean detected = true;
        // Players and mobs must pass their detection check first; other target types skip it.
        if (attacker instanceof Player pl) {
            if (!canDetectPlayer(owner, pl)) return false;
            detected = true;
        } else if (attacker instanceof Mob mobTarget) {
            if (!canDetectMob(owner, mobTarget)) return false;
            detected = true;
        }

        // Apply FOV check (uses cache inside).
        boolean fov = isTargetInFov(owner, attacker);
        // A failed FOV check returns false for samplers too, before any budget is consumed.
        if (!fov) return false;

        // Non-samplers never run line of sight: they return true only from a still-valid positive
        // shared entry, and otherwise false until their sampling tick or a teammate publishes.
        if (!shouldSample) {
            if (sharedKey != null && shareDistanceOk) {
                DetectionEntry shared = getValidEntry(TEAM_SHARED_SEEN_CACHE, sharedKey, nowTick);
                if (shared != null && shared.result()) {
                    return true;
                }
            }
            return false;
        }

        // If we are entitled to use shared cache, also enforce a tick budget per team.
        // When we are over budget and no shared value exists yet => **pause this target** (do not run heavy LOS).
        try {
            // Budget is consumed only by samplers that are eligible to publish; when over budget,
            // an existing shared entry is returned as is, and otherwise the target is treated as
            // unseen this tick.
            if (allowSharedSeen && sharedKey != null && shareDistanceOk) {
                if (!TeamTickBudget.tryConsume(owner.m_9236_(), teamId)) {
                    DetectionEntry shared = getValidEntry(TEAM_SHARED_SEEN_CACHE, sharedKey, nowTick);
                    if (shared == null) {
                        return false; // paused (no heavy raytrace, no shared refresh)
                    }
                    return shared.result();
                }
            }
        } catch (Throwable ignored) {}

        // Heavy part only on sampling ticks.
        boolean los = hasSmartLineOfSight(owner, attacker);

        // Only true results are published; a teammate's sighting therefore stays valid until
        // expiry even if this mob loses sight.
        boolean seen = detected && los;
        if (seen && sharedKey != null && shareDistanceOk) {
            // Example: tick 2000 with TTL 20 keeps the sighting valid through tick 2020.
            long expiry = nowTick + Math.max(1, sharedTtl);
            TEAM_SHARED_SEEN_CACHE.put(sharedKey, new DetectionEntry(true, expiry));

            // Dynamic memory overhead guard:
            int maxEntries = 0;
            try {
                maxEntries = TeamConfig.COMMON.saOffscreenSharedCacheMaxEntries.get();
            } catch (Throwable ignored) {
                maxEntries = 0;
            }
            // Over the cap, keys are removed in the map's iteration order, not by age, until the
            // size fits; the entry just written can be among them.
            if (maxEntries > 0 && TEAM_SHARED_SEEN_CACHE.size() > maxEntries) {
                java.util.Iterator<SharedSeenKey> it = TEAM_SHARED_SEEN_CACHE.keySet().iterator();
                while (TEAM_SHARED_SEEN_CACHE.size() > Math.max(0, maxEntries) && it.hasNext()) {
                    SharedSeenKey k = it.next();
                    it.remove();
                }
            }
        }

        return seen;
    }

    /**
     * A target counts as a suppression target if it is a suppression dummy, or if its team id
     * encodes the owner's team as a negative value.
     */
    private static boolean isSuppressionTarget(LivingEntity entity, Mob owner) {
        if (entity == null || owner == null) return false;
        if (SuppressionDummyUtil.isSuppressionDummy(entity)) {
            return true;
        }
        int targetTeam = com.example.teammanagement.team.TeamManager.getTeamId(entity.m_20148_());
        int sourceTeam = com.example.teammanagement.team.TeamManager.getTeamId(owner.m_20148_());
        // Example: owner team 3 matches a target whose team id is -4.
        if (sourceTeam > 0 && targetTeam == (-(sourceTeam + 1))) {
            return true;
        }
        return false;
    }

    /**
     * If a lookup fails, team 0 and tick 0 are still passed on, and LineOfFirePolicy makes the
     * decision.
     */
    private static boolean isExposedToOwnerTeam(Mob owner, LivingEntity target) {
        if (owner == null || target == null) return false;
        int teamId = 0;
        long nowTick = 0L;
        try {
            teamId = TeamManager.getTeamId(owner.m_20148_());
        } catch (Throwable ignored) {
            teamId = 0;
        }
        try {
            if (owner.m_9236_() != null) {
                nowTick = owner.m_9236_().m_46467_();
            }
        } catch (Throwable ignored) {
            nowTick = 0L;
        }
        return LineOfFirePolicy.isVisibleToTeamThroughWall(target, teamId, nowTick);
    }

    /**
     * Same lookup as isExposedToOwnerTeam, but accepts any living observer rather than only a Mob.
     */
    private static boolean isExposedToObserverTeam(LivingEntity observer, LivingEntity target) {
        if (observer == null || target == null) return false;
        int teamId = 0;
        long nowTick = 0L;
        try {
            teamId = TeamManager.getTeamId(observer.m_20148_());
        } catch (Throwable ignored) {
            teamId = 0;
        }
        try {
            if (observer.m_9236_() != null) {
                nowTick = observer.m_9236_().m_46467_();
            }
        } catch (Throwable ignored) {
            nowTick = 0L;
        }
        return LineOfFirePolicy.isVisibleToTeamThroughWall(target, teamId, nowTick);
    }

    /**
     * Returns the entry while nowTick <= expiryTick. Expired entries are removed lazily via
     * remove(key, entry), so an entry another thread has just replaced is not deleted.
     */
    private static <K> DetectionEntry getValidEntry(java.util.Map<K, DetectionEntry> cache, K key, long nowTick) {
        if (cache == null || key == null) return null;
        DetectionEntry entry = cache.get(key);
        if (entry == null) return null;
        if (nowTick <= entry.expiryTick()) {
            return entry;
        }
        cache.remove(key, entry);
        return null;
    }

    /**
     * Same inclusive expiry and conditional removal as getValidEntry, fixed to TEAM_SHARED_CACHE.
     */
    private static DetectionEntry getValidSharedEntry(SharedDetectionKey key, long nowTick) {
        if (key == null) return null;
        DetectionEntry entry = TEAM_SHARED_CACHE.get(key);
        if (entry == null) return null;
        if (nowTick <= entry.expiryTick()) {
            return entry;
        }
        TEAM_SHARED_CACHE.remove(key, entry);
        return null;
    }

    private static void putSharedEntry(SharedDetectionKey key, boolean result, long nowTick) {
        if (key == null) return;
        // The TTL is floored at 1; canDetectPlayer calls this only after finding the configured
        // TTL positive.
        int ttl = Math.max(1, TeamConfig.COMMON.saOffscreenSharedCacheTtlTicks.get());
        long expiry = nowTick + ttl;
        TEAM_SHARED_CACHE.put(key, new DetectionEntry(result, expiry));

        int maxEntries = TeamConfig.COMMON.saOffscreenSharedCacheMaxEntries.get();
        // A cap of 0 or less disables trimming.
        if (maxEntries > 0 && TEAM_SHARED_CACHE.size() > maxEntries) {
            trimSharedCache(maxEntries);
        }
    }

    /**
     * Removes keys in ConcurrentHashMap iteration order, which follows neither insertion nor age,
     * until the size reaches the cap.
     */
    private static void trimSharedCache(int maxEntries) {
        int targetSize = Math.max(0, maxEntries);
        if (TEAM_SHARED_CACHE.size() <= targetSize) return;

        java.util.Iterator<SharedDetectionKey> it = TEAM_SHARED_CACHE.keySet().iterator();
        while (TEAM_SHARED_CACHE.size() > targetSize && it.hasNext()) {
            SharedDetectionKey key = it.next();
            it.remove();
        }
    }

    // Tiered optimization based on sampled server TPS.
    private static OffscreenDetectionTier resolveOffscreenTier(Mob owner) {
        // Null owners and non-server levels get full SA detection.
        if (owner == null) return OffscreenDetectionTier.NORMAL;
        if (!(owner.m_9236_() instanceof ServerLevel sl)) return OffscreenDetectionTier.NORMAL;

        // Only apply TPS gating when it is enabled for this mob.
        if (!OffscreenAiUtil.shouldApplySaTpsGating(owner)) {
            return OffscreenDetectionTier.NORMAL;
        }

        MinecraftServer server = sl.m_7654_();
        if (server == null) return OffscreenDetectionTier.NORMAL;

        double tps = sampleServerTps(server);

        // Thresholds are checked from the lowest TPS upward, so the most degraded matching tier
        // wins, and a threshold of 0 or less disables its tier. Example: fallback 10, throttle 15
        // and distance 18 give THROTTLED at 14 TPS, DISTANCE_GATE at 17 and NORMAL at 19.
        double fallback = TeamConfig.COMMON.saOffscreenFallbackTierMaxTps.get();
        if (fallback > 0.0 && tps <= fallback) {
            return OffscreenDetectionTier.VANILLA;
        }

        double throttle = TeamConfig.COMMON.saOffscreenThrottleTierMaxTps.get();
        if (throttle > 0.0 && tps <= throttle) {
            return OffscreenDetectionTier.THROTTLED;
        }

        double distance = TeamConfig.COMMON.saOffscreenDistanceTierMaxTps.get();
        if (distance > 0.0 && tps <= distance) {
            return OffscreenDetectionTier.DISTANCE_GATE;
        }

        return OffscreenDetectionTier.NORMAL;
    }

    /**
     * Memoises one TPS value per server tick counter, so all mobs checked in the same tick share
     * one computation.
     */
    private static double sampleServerTps(MinecraftServer server) {
        if (server == null) return 20.0;
        long tick = server.m_129921_();
        if (tick == lastSampledTpsTick) {
            return lastSampledTps;
        }

        double mspt = 50.0;
        try {
            mspt = server.m_129903_();
        } catch (Throwable ignored) {
            mspt = 50.0;
        }
        // TPS is 1000 divided by the m_129903_ value, capped at 20. Example: 80 gives 12.5; 40
        // would give 25 and is capped to 20; zero or negative gives 20.
        double tps = mspt > 0.0 ? Math.min(20.0, 1000.0 / mspt) : 20.0;
        lastSampledTpsTick = tick;
        lastSampledTps = tps;
        return tps;
    }

    private static boolean passesDistanceGate(Mob owner, LivingEntity target) {
        if (owner == null || target == null) return false;
        double gate = TeamConfig.COMMON.saOffscreenDistanceGateBlocks.get();
        // A gate of 0 or less disables distance gating.
        if (gate <= 0.0) return true;
        double gateSqr = gate * gate;
        try {
            // Example: a gate of 48 compares m_20280_ against 2304.
            return owner.m_20280_(target) <= gateSqr;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * True means skip this player, which happens only when saOffscreenThrottleRequireTarget is set
     * and m_5448_ returns some other entity.
     */
    private static boolean shouldThrottleToCurrentTarget(Mob owner, LivingEntity target) {
        if (owner == null || target == null) return false;
        if (!TeamConfig.COMMON.saOffscreenThrottleRequireTarget.get()) return false;
        LivingEntity current = owner.m_5448_();
        if (current == null) return false;
        return current != target;
    }

    /**
     * m_142582_ must pass, then the m_20270_ value must be at most 32. An exception in the first
     * check is ignored, leaving the decision to the distance cap alone.
     */
    private static boolean vanillaPlayerDetection(Mob owner, Player player) {
        if (owner == null || player == null) return false;
        try {
            if (!owner.m_142582_(player)) return false;
        } catch (Throwable ignored) {}
        try {
            double dist = owner.m_20270_(player);
            // Keep the fallback conservative: rely on vanilla line-of-sight + a modest distance cap.
            return dist <= 32.0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A directional owner/target UUID pair: swapping the two gives a different key. The hash is
     * computed once at construction and returned by hashCode.
     */
    private static final class DetectionKey {
        private final java.util.UUID ownerId;
        private final java.util.UUID targetId;
        private final int hash;

        private DetectionKey(java.util.UUID ownerId, java.util.UUID targetId) {
            this.ownerId = ownerId;
            this.targetId = targetId;
            this.hash = 31 * ownerId.hashCode() + targetId.hashCode();
        }

        /**
         * Returns null instead of throwing; callers treat a null key as caching disabled for that
         * call.
         */
        static DetectionKey of(LivingEntity owner, LivingEntity target) {
            if (owner == null || target == null) return null;
            try {
                java.util.UUID ownerUuid = owner.m_20148_();
                java.util.UUID targetUuid = target.m_20148_();
                if (ownerUuid == null || targetUuid == null) return null;
                return new DetectionKey(ownerUuid, targetUuid);
            } catch (Throwable ignored) {
                return null;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof DetectionKey key)) return false;
            return ownerId.equals(key.ownerId) && targetId.equals(key.targetId);
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    /**
     * An immutable cached answer whose expiryTick is inclusive, as both getValidEntry and the
     * cleanup sweep read it.
     */
    private record DetectionEntry(boolean result, long expiryTick) {}

    /**
     * A team-scoped key, so every mob in one team shares a single result per target and type,
     * whichever mob computed it.
     */
    private static final class SharedDetectionKey {
        private final int teamId;
        private final java.util.UUID targetId;
        private final SharedDetectionType type;
        private final int hash;

        private SharedDetectionKey(int teamId, java.util.UUID targetId, SharedDetectionType type) {
            this.teamId = teamId;
            this.targetId = targetId;
            this.type = type;
            int h = 31 * teamId + type.hashCode();
            this.hash = 31 * h + targetId.hashCode();
        }

        static SharedDetectionKey of(Mob owner, LivingEntity target, SharedDetectionType type) {
            if (owner == null || target == null || type == null) return null;

            // Only mobs in a team share entries, scoped to that team.
            int teamId;
            try {
                teamId = com.example.teammanagement.team.TeamManager.getTeamId(owner.m_20148_());
            } catch (Throwable ignored) {
                teamId = 0;
            }
            // A team id of 0 or less means no team; returning null turns sharing off for that mob.
            if (teamId <= 0) return null;

            try {
                java.util.UUID targetUuid = target.m_20148_();
                if (targetUuid == null) return null;
                return new SharedDetectionKey(teamId, targetUuid, type);
            } catch (Throwable ignored) {
                return null;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SharedDetectionKey key)) return false;
            return teamId == key.teamId && type == key.type && targetId.equals(key.targetId);
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    /**
     * The type field takes part in equals and hash, so entries of different types never collide.
     */
    private enum SharedDetectionType {
        PLAYER
    }

    /**
     * Keys TEAM_SHARED_SEEN_CACHE by team and target only; unlike SharedDetectionKey it has no
     * type and is built from an already-resolved team id.
     */
    private static final class SharedSeenKey {
        private final int teamId;
        private final java.util.UUID targetId;
        private final int hash;

        private SharedSeenKey(int teamId, java.util.UUID targetId) {
            this.teamId = teamId;
            this.targetId = targetId;
            this.hash = 31 * teamId + targetId.hashCode();
        }

        static SharedSeenKey of(int teamId, LivingEntity target) {
            if (teamId <= 0 || target == null) return null;
            try {
                java.util.UUID u = target.m_20148_();
                if (u == null) return null;
                return new SharedSeenKey(teamId, u);
            } catch (Throwable ignored) {
                return null;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SharedSeenKey key)) return false;
            return teamId == key.teamId && targetId.equals(key.targetId);
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    /**
     * Order matters: canDetectPlayer compares ordinals, so DISTANCE_GATE and every tier declared
     * after it get distance gating and shared caching.
     */
    private enum OffscreenDetectionTier {
        NORMAL,
        DISTANCE_GATE,
        THROTTLED,
        VANILLA
    }
}
