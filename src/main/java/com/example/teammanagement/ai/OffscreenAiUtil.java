package com.example.teammanagement.ai;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.team.TeamDirectiveGatingPolicy;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.util.FakePlayer;

/**
 * Determines whether a mob is far away from all players in the same dimension.
 */
public final class OffscreenAiUtil {
    private OffscreenAiUtil() {
    }

    /**
     * One decision per dimension, shared by every mob in it. `disabled` carries across ticks so
     * the hysteresis can remember the previous state.
     */
    private static final class DisableTeamSystemsCache {
        long tick;
        boolean disabled;
        // The TPS threshold used for the bypassOffscreen switching decision.
        // This is max(saOffscreenDistanceTierMaxTps, saOffscreenThrottleTierMaxTps, saOffscreenFallbackTierMaxTps)
        // and is independent from the effective-offscreen TPS tier ladder.
        double startThreshold;
    }

    // Cache per level so multiple callers share consistent decisions within a tick.
    private static final ConcurrentHashMap<ResourceKey<Level>, DisableTeamSystemsCache> DISABLE_TEAM_SYSTEMS_CACHE =
            new ConcurrentHashMap<>();

    /**
     * Yields 20 when the server is null, the read throws or ms/tick is non-positive, and never
     * more than 20. For example, 25 ms gives 40, capped to 20, and 100 ms gives 10.
     */
    private static double sampleServerTps(MinecraftServer server) {
        // TPS is derived from the smoothed ms/tick value.
        if (server == null) {
            return 20.0D;
        }
        double mspt = 50.0D;
        try {
            mspt = server.m_129903_();
        } catch (Throwable ignored) {
            mspt = 50.0D;
        }
        if (mspt <= 0.0D) {
            return 20.0D;
        }
        return Math.min(20.0D, 1000.0D / mspt);
    }

    /**
     * Compares the exact class name, so the Curtain classes need not be on the classpath.
     */
    private static boolean isCurtainFakePlayer(ServerPlayer sp) {
        if (sp == null) {
            return false;
        }
        try {
            // Curtain fake player class:
            // dev.dubhe.curtain.features.player.patches.EntityPlayerMPFake
            return "dev.dubhe.curtain.features.player.patches.EntityPlayerMPFake".equals(sp.getClass().getName());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * dimension is kept so cleanup can look the mob up in the right level.
     */
    private static final class CacheEntry {
        long tick;
        boolean offscreen;
        ResourceKey<Level> dimension;
    }

    /**
     * Keyed by mob UUID so each mob is computed at most once per server tick.
     */
    private static final ConcurrentHashMap<UUID, CacheEntry> CACHE = new ConcurrentHashMap<>();
    /**
     * 2400 ticks. An entry not refreshed for longer is pruned at the next cleanup.
     */
    private static final long CACHE_TTL_TICKS = 40L * 60L;
    // Periodic cleanup prevents unbounded cache growth from dead entities
    private static final long CLEANUP_INTERVAL_TICKS = 40L; // 2s
    /**
     * 0 means cleanup has not run yet, so the next call runs immediately.
     */
    private static volatile long lastCleanupTick = 0L;

    /**
     * Every early exit returns false, meaning the mob is treated as near and keeps its full AI.
     */
    public static boolean isOffscreen(Mob mob) {
        if (mob == null) {
            return false;
        }
        if (!(mob.m_9236_() instanceof ServerLevel sl)) {
            return false;
        }
        if (!isEnabled()) {
            return false;
        }

        MinecraftServer server = sl.m_7654_();
        if (server == null) {
            return false;
        }

        long now = server.m_129921_();
        UUID id = mob.m_20148_();
        CacheEntry ce = CACHE.get(id);
        if (ce != null && ce.tick == now) {
            return ce.offscreen;
        }

        boolean off = computeOffscreen(sl, mob.m_20185_(), mob.m_20186_(), mob.m_20189_());
        if (ce == null) {
            ce = new CacheEntry();
            CACHE.put(id, ce);
        }
        ce.tick = now;
        ce.offscreen = off;
        try {
            // A null dimension makes the entry removable at the next cleanup.
            ce.dimension = sl.m_46472_();
        } catch (Throwable ignored) {
            ce.dimension = null;
        }
        return off;
    }

    /**
     * Effective-offscreen targeting switch.
     * When true, AI targeting should behave as vanilla: throttle/disable team overrides and use vanilla attack goals.
     */
    public static boolean shouldUseVanillaTargeting(Mob mob) {
        if (mob == null) {
            return false;
        }
        if (!(mob.m_9236_() instanceof ServerLevel sl)) {
            return false;
        }
        if (!isEnabled()) {
            return false;
        }

        if (!shouldApplySaTpsGating(mob)) {
            return false;
        }

        MinecraftServer server = sl.m_7654_();
        if (server == null) {
            return false;
        }

        double tps = sampleServerTps(server);
        // Vanilla targeting applies only when TPS is at or below the fallback tier threshold.
        double fallback = 0.0D;
        try {
            fallback = TeamConfig.COMMON.saOffscreenFallbackTierMaxTps.get();
        } catch (Throwable ignored) {
            fallback = 0.0D;
        }
        // A fallback of 0 or less turns vanilla targeting off whatever the TPS. With fallback 12,
        // a TPS of 11.5 switches to vanilla and 12.5 does not.
        return fallback > 0.0D && tps <= fallback;
    }

    /**
     * Determines whether SA-side TPS gating should apply for this mob.
     * Always true when bypassOffscreen is enabled; otherwise true only when the mob is offscreen,
     * i.e. outside the view-distance-based range of all counted players.
     */
    public static boolean shouldApplySaTpsGating(Mob mob) {
        if (mob == null) {
            return false;
        }
        if (!(mob.m_9236_() instanceof ServerLevel)) {
            return false;
        }
        if (!isEnabled()) {
            return false;
        }

        boolean bypass;
        try {
            bypass = TeamConfig.COMMON.saBypassOffscreen.get();
        } catch (Throwable ignored) {
            bypass = false;
        }
        if (bypass) {
            return true;
        }

        return isOffscreen(mob);
    }

    /**
     * Combat-related tactics flags (guard/assist/retreat/focus/flank) should only be used when NOT offscreen.
     * This intentionally does NOT gate directive-following (hold/follow/patrol/return).
     */
    public static boolean shouldDisableCombatTactics(Mob mob) {
        return isOffscreen(mob);
    }

    /**
     * Directive-following goals are disabled when disableTeamSystems is active.
     * Note: This does NOT disable combat tactics goals (guard/assist/retreat/focus/flank), which are gated
     * separately by {@link #shouldDisableCombatTactics(Mob)}.
     */
    public static boolean shouldDisableDirectiveGoals(Mob mob) {
        return shouldDisableTeamSystems(mob);
    }

    public static boolean shouldDisableDirectiveGoals(Mob mob, TeamOrders.Order order) {
        boolean marchBypass;
        try {
            marchBypass = TeamConfig.COMMON.marchBypassesDirectiveTpsGating.get();
        } catch (Throwable ignored) {
            marchBypass = false;
        }
        // The march exemption is checked before any offscreen or TPS work.
        if (TeamDirectiveGatingPolicy.marchBypassesDirectiveDisable(order, marchBypass)) {
            return false;
        }
        return shouldDisableDirectiveGoals(mob);
    }

    public static void clear() {
        CACHE.clear();
        DISABLE_TEAM_SYSTEMS_CACHE.clear();
        // Resetting to 0 forces the next tickCleanup to prune at once.
        lastCleanupTick = 0L;
    }

    /**
     * Periodic cleanup of dead/stale cache entries.
     * Call this once per server tick from the main tick handler.
     */
    public static void tickCleanup(MinecraftServer server) {
        if (server == null) {
            return;
        }
        long now = server.m_129921_();
        long last = lastCleanupTick;
        // Skips until 40 ticks have passed. If the tick counter went backwards, now >= last fails,
        // so cleanup runs and re-baselines.
        if (last > 0 && now >= last && (now - last) < CLEANUP_INTERVAL_TICKS) {
            return;
        }
        lastCleanupTick = now;

        // Prune expired and dead entities
        CACHE.entrySet().removeIf(entry -> shouldRemoveEntry(entry, server, now));
    }

    /**
     * Invalidates a specific mob from the cache.
     * Should be called when a mob dies.
     */
    public static void invalidate(Mob mob) {
        if (mob == null) {
            return;
        }
        invalidate(mob.m_20148_());
    }

    public static void invalidate(UUID id) {
        if (id == null) {
            return;
        }
        CACHE.remove(id);
    }

    private static boolean isEnabled() {
        try {
            return TeamConfig.COMMON.offscreenOptimizationEnabled.get();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * True only if no counted player in this same level is within range. With no counted players,
     * every mob is offscreen.
     */
    private static boolean computeOffscreen(ServerLevel level, double x, double y, double z) {
        if (level == null) {
            return false;
        }
        MinecraftServer server = level.m_7654_();
        if (server == null) {
            return false;
        }

        int viewDistanceChunks = 10;
        try {
            viewDistanceChunks = server.m_6846_().m_11312_();
        } catch (Throwable ignored) {
        }

        int marginBlocks = 16;
        try {
            marginBlocks = Math.max(0, TeamConfig.COMMON.offscreenOptimizationMarginBlocks.get());
        } catch (Throwable ignored) {
        }

        TierBoost boost = computeTpsBoost(server);
        // Boosts may be negative. View distance is clamped to at least 2 chunks and the margin to
        // at least 0. For example, 10 chunks and 16 blocks with a boost of +2 chunks and +8 blocks
        // give a range of 12*16+24 = 216.
        viewDistanceChunks = Math.max(2, viewDistanceChunks + boost.viewChunks);
        marginBlocks = Math.max(0, marginBlocks + boost.marginBlocks);

        // Client render radius ~= view_distance(chunks) * 16 blocks.
        double range = (double) viewDistanceChunks * 16.0D + (double) marginBlocks;

        double rangeSqr = range * range;

        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            if (!shouldCountPlayer(sp)) {
                continue;
            }
            if (sp.m_9236_() != level) {
                continue;
            }
            double dx = sp.m_20185_() - x;
            double dy = sp.m_20186_() - y;
            double dz = sp.m_20189_() - z;
            // A 3D spherical distance, height included, compared squared so no square root is
            // needed.
            double d2 = dx * dx + dy * dy + dz * dz;
            if (d2 <= rangeSqr) {
                return false;
            }
        }
        return true;
    }

    private static TierBoost computeTpsBoost(MinecraftServer server) {
        if (server == null) {
            return TierBoost.EMPTY;
        }
        // Sample TPS: TPS = 1000 / MSPT
        double mspt = 50.0D;
        try {
            mspt = server.m_129903_();
        } catch (Throwable ignored) {
            mspt = 50.0D;
        }
        // Same conversion as sampleServerTps. A failed read yields 20.
        double tps = mspt > 0.0 ? Math.min(20.0D, 1000.0D / mspt) : 20.0D;

        return new TierBoost(resolveTierMarginBoost(tps), resolveTierViewBoost(tps));
    }

    /**
     * Checks tier 5 down to tier 1 and the first match wins. A tier whose MaxTps is 0 or less is
     * skipped. Any config read failure gives 0.
     */
    private static int resolveTierMarginBoost(double tps) {
        // Pick the highest tier matched by TPS threshold.
        try {
            TeamConfig.Common cfg = TeamConfig.COMMON;
            if (cfg.offscreenTpsTier5MaxTps.get() > 0.0D && tps <= cfg.offscreenTpsTier5MaxTps.get()) {
                return cfg.offscreenTpsTier5MarginBoostBlocks.get();
            }
            if (cfg.offscreenTpsTier4MaxTps.get() > 0.0D && tps <= cfg.offscreenTpsTier4MaxTps.get()) {
                return cfg.offscreenTpsTier4MarginBoostBlocks.get();
            }
            if (cfg.offscreenTpsTier3MaxTps.get() > 0.0D && tps <= cfg.offscreenTpsTier3MaxTps.get()) {
                return cfg.offscreenTpsTier3MarginBoostBlocks.get();
            }
            if (cfg.offscreenTpsTier2MaxTps.get() > 0.0D && tps <= cfg.offscreenTpsTier2MaxTps.get()) {
                return cfg.offscreenTpsTier2MarginBoostBlocks.get();
            }
            if (cfg.offscreenTpsTier1MaxTps.get() > 0.0D && tps <= cfg.offscreenTpsTier1MaxTps.get()) {
                return cfg.offscreenTpsTier1MarginBoostBlocks.get();
            }
        } catch (Throwable ignored) {
        }
        return 0;
    }

    /**
     * Uses the same tier order and thresholds as resolveTierMarginBoost, but returns the chunk
     * boost.
     */
    private static int resolveTierViewBoost(double tps) {
        try {
            TeamConfig.Common cfg = TeamConfig.COMMON;
            if (cfg.offscreenTpsTier5MaxTps.get() > 0.0D && tps <= cfg.offscreenTpsTier5MaxTps.get()) {
                return cfg.offscreenTpsTier5ViewBoostChunks.get();
            }
            if (cfg.offscreenTpsTier4MaxTps.get() > 0.0D && tps <= cfg.offscreenTpsTier4MaxTps.get()) {
                return cfg.offscreenTpsTier4ViewBoostChunks.get();
            }
            if (cfg.offscreenTpsTier3MaxTps.get() > 0.0D && tps <= cfg.offscreenTpsTier3MaxTps.get()) {
                return cfg.offscreenTpsTier3ViewBoostChunks.get();
            }
            if (cfg.offscreenTpsTier2MaxTps.get() > 0.0D && tps <= cfg.offscreenTpsTier2MaxTps.get()) {
                return cfg.offscreenTpsTier2ViewBoostChunks.get();
            }
            if (cfg.offscreenTpsTier1MaxTps.get() > 0.0D && tps <= cfg.offscreenTpsTier1MaxTps.get()) {
                return cfg.offscreenTpsTier1ViewBoostChunks.get();
            }
        } catch (Throwable ignored) {
        }
        return 0;
    }

    private static final class TierBoost {
        private static final TierBoost EMPTY = new TierBoost(0, 0);
        private final int marginBlocks;
        private final int viewChunks;

        private TierBoost(int marginBlocks, int viewChunks) {
            this.marginBlocks = marginBlocks;
            this.viewChunks = viewChunks;
        }
    }

    /**
     * Offscreen alone is enough. A near mob is disabled only when bypassOffscreen is on and the
     * per-dimension TPS check trips.
     */
    private static boolean shouldDisableTeamSystems(Mob mob) {
        if (mob == null) {
            return false;
        }
        if (!(mob.m_9236_() instanceof ServerLevel sl)) {
            return false;
        }
        if (!isEnabled()) {
            return false;
        }

        // Offscreen mobs always have team systems disabled.
        if (isOffscreen(mob)) {
            return true;
        }

        // Otherwise, team systems are only disabled by TPS when bypassOffscreen is enabled.
        boolean bypass;
        try {
            bypass = TeamConfig.COMMON.saBypassOffscreen.get();
        } catch (Throwable ignored) {
            bypass = false;
        }
        if (!bypass) {
            return false;
        }

        MinecraftServer server = sl.m_7654_();
        if (server == null) {
            return false;
        }

        long now = server.m_129921_();
        ResourceKey<Level> dim;
        try {
            dim = sl.m_46472_();
        } catch (Throwable ignored) {
            dim = null;
        }
        if (dim == null) {
            return false;
        }

        // Recomputed at most once per tick per dimension. Later mobs in the same tick reuse the
        // stored result.
        DisableTeamSystemsCache c =
                DISABLE_TEAM_SYSTEMS_CACHE.computeIfAbsent(dim, k -> new DisableTeamSystemsCache());
        if (c.tick != now) {
            c.tick = now;
            // Sample TPS once per tick per level; threshold uses the max of the three SA tiers.
            double distance = 0.0D;
            double throttle = 0.0D;
            double fallback = 0.0D;
            try {
                distance = TeamConfig.COMMON.saOffscreenDistanceTierMaxTps.get();
            } catch (Throwable ignored) {
                distance = 0.0D;
            }
            try {
                throttle = TeamConfig.COMMON.saOffscreenThrottleTierMaxTps.get();
            } catch (Throwable ignored) {
                throttle = 0.0D;
            }
            try {
                fallback = TeamConfig.COMMON.saOffscreenFallbackTierMaxTps.get();
            } catch (Throwable ignored) {
                fallback = 0.0D;
            }
            // For example, distance 15, throttle 12 and fallback 8 give a threshold of 15. A tier
            // set to 0 drops out of the max.
            c.startThreshold = Math.max(distance, Math.max(throttle, fallback));

            double tps = sampleServerTps(server);
            double hyst = 0.0D;
            try {
                hyst = Math.max(0.0D, TeamConfig.COMMON.offscreenTpsHysteresisTps.get());
            } catch (Throwable ignored) {
                hyst = 0.0D;
            }

            // Written as !(x > 0) so that NaN also leaves the systems enabled.
            if (!(c.startThreshold > 0.0D)) {
                c.disabled = false;
            } else {
                // Hysteresis: once disabled, stay disabled until TPS recovers above threshold + hysteresis
                if (c.disabled) {
                    // With threshold 15 and hysteresis 2, the systems turn off at 15 TPS, stay off
                    // at 17.0 and turn back on only above 17.0.
                    c.disabled = !(tps > (c.startThreshold + hyst));
                } else {
                    c.disabled = tps <= c.startThreshold;
                }
            }
        }
        return c.disabled;
    }

    /**
     * A player whose removed check throws is still counted.
     */
    private static boolean shouldCountPlayer(ServerPlayer sp) {
        if (sp == null) {
            return false;
        }
        try {
            if (sp.m_213877_()) {
                return false;
            }
        } catch (Throwable ignored) {
        }
        // Exclude fake players from the "real players" count so they don't
        // keep all mobs in "near" state.
        if (isFakePlayer(sp)) {
            return false;
        }
        return true;
    }

    private static boolean isFakePlayer(ServerPlayer sp) {
        if (sp == null) {
            return false;
        }
        // Forge FakePlayer
        if (sp instanceof FakePlayer) {
            return true;
        }
        // Curtain fake player
        if (isCurtainFakePlayer(sp)) {
            return true;
        }
        // Generic mod fake players, detected by class name
        try {
            String name = sp.getClass().getName();
            // Matches any class whose name contains "fakeplayer", in any letter case.
            if (name != null && name.toLowerCase(Locale.ROOT).contains("fakeplayer")) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        // Heuristic: players without a connection are treated as fake.
        try {
            // A player whose f_8906_ is null is treated as fake.
            return sp.f_8906_ == null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Keeps an entry only while a live, non-removed Mob with that UUID is found in the stored
     * dimension. An unfound or non-Mob entity drops it.
     */
    private static boolean shouldRemoveEntry(Map.Entry<UUID, CacheEntry> entry, MinecraftServer server, long now) {
        if (entry == null) {
            return true;
        }
        CacheEntry ce = entry.getValue();
        if (ce == null) {
            return true;
        }

        // 1. Remove if Cache TTL expired
        if (now - ce.tick > CACHE_TTL_TICKS) {
            return true;
        }

        // 2. Remove if Dimension missing
        if (ce.dimension == null) {
            return true;
        }

        // 3. Remove if Level missing
        ServerLevel level = server.m_129880_(ce.dimension);
        if (level == null) {
            return true;
        }

        // 4. Remove if Mob is dead or removed
        UUID id = entry.getKey();
        if (id == null) {
            return true;
        }
        Entity entity = level.m_8791_(id);
        if (entity instanceof Mob mob) {
            if (!mob.m_6084_() || mob.m_213877_()) {
                return true;
            }
            return false;
        }
        return true;
    }
}
