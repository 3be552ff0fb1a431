/*
 * Chooses the team order a leader mob asks for, and sends each order request as a MOB_LEADER
 * request through TeamDirectiveCoordinator. m_8036_ and m_8045_ limit the goal to a server-side
 * mob that TeamManager lists as its team's LEADER, that lacks the tm_reviving_lock tag and that is
 * not downed or disabled by OffscreenAiUtil; m_8036_ also caches teamId for the later calls. Each
 * m_8037_ call first makes sure a MARCH exists and winds down stale unknown-source ONSLAUGHT. It
 * then picks a PerfTier from sampled server TPS, which limits how often and how much of the
 * remaining work runs. That work reacts to a newer ThreatInfo from TeamOrders, or else to enemies
 * the leader finds itself, and ends SUPPRESSION once its zone stays clear. The debounce timers are
 * per-instance fields, while the TPS sample cache is static and shared by every leader goal.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.orders.LookoutManager;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.orders.TeamPingManager;
import com.example.teammanagement.team.TeamDirectiveCoordinator;
import com.example.teammanagement.team.TeamDirectiveOutcome;
import com.example.teammanagement.team.TeamDirectiveRequest;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * 团队指令目标：仅由身为团队长的 Mob 根据威胁情报与局势下达 MARCH / ONSLAUGHT / AMBUSH / SUPPRESSION / PINCER 指令。
 */
public class MobLeaderDirectiveGoal extends Goal {
    private final Mob mob;
    /**
     * Set by m_8036_ and used by every TeamOrders and coordinator call in m_8037_; m_8045_ ends
     * the goal as soon as TeamManager reports a different id for this mob.
     */
    private int teamId;
    /**
     * World time of the last ThreatInfo acted on. A report is handled only when its time is
     * strictly greater, so each report is processed at most once. It starts at -1 so that a report
     * stamped 0 still counts.
     */
    private long lastThreatHandledTime = -1;
    /**
     * Holds a value of the mob's f_19797_ counter, not world time, and paces self-detection at
     * more than 60 counts, or 140 under REDUCED.
     */
    private long lastSelfDetectTime = 0;
    // 周期性放置 Lookout 的上次时间
    private long lastLookoutTick = 0;
    /**
     * The mob's own random source, used only for the 5% lookout roll.
     */
    private final RandomSource rng;
    // Track how long we've observed an empty suppression zone for debounce
    private long suppressionClearSinceTick = -1;
    // Debounce when the leader loses an active threat entity
    private UUID focusLostUuid = null;
    /**
     * Paired with focusLostUuid; -1 means no lost-focus timer is running.
     */
    private long focusLostSinceTick = -1;

    /**
     * Track what the LEADER currently "sees" as its primary enemy target.
     * Used by onslaughtRequireLostTargetTicks to create "lost target" window.
     */
    private UUID tm_lastKnownTargetUuid = null;
    /** Tick when leader lost its CURRENT visible target. */
    private long tm_lostTargetSinceTick = -1L;

    /**
     * Keeps tm_lostTargetSinceTick at the world time from which the leader's target has been out
     * of view. There are four cases. A target that is present and seen clears the timer to -1. A
     * target that is present but unseen starts the timer if it is not running. No target after one
     * was once known starts or keeps the timer. No target ever known clears it. For example, if
     * the target is hidden at 1000 and dropped at 1040, the timer stays at 1000. Non-positive
     * times change nothing.
     */
    private void tm_updateLostTargetState(long now) {
        if (now <= 0) return;

        LivingEntity t = null;
        // A throw while reading the target is treated as having no target.
        try { t = mob.m_5448_(); } catch (Throwable ignored) { t = null; }

        boolean has = (t != null && t.m_6084_());
        boolean seen = false;
        if (has) {
            try { seen = DetectionUtil.isSeenBy(mob, t); } catch (Throwable ignored) { seen = false; }
            // tm_lastKnownTargetUuid is only ever overwritten, never reset to null, so once any
            // target has been seen, the no-target case below keeps the timer running.
            try { tm_lastKnownTargetUuid = t.m_20148_(); } catch (Throwable e) { /* ignore */ }
        }

        // Visible => clear timer
        if (seen) {
            tm_lostTargetSinceTick = -1L;
            return;
        }

        // Have target but NOT seen => start timer
        if (has) {
            if (tm_lostTargetSinceTick < 0) tm_lostTargetSinceTick = now;
            return;
        }

        // No target at all:
        // - If we previously had one, keep the timer (so leaving screen doesn't instantly forget).
        // - If never had one, clear.
        if (tm_lastKnownTargetUuid == null) {
            tm_lostTargetSinceTick = -1L;
        } else {
            if (tm_lostTargetSinceTick < 0) tm_lostTargetSinceTick = now;
        }
    }

    /**
     * Lost-target gate for Onslaught. A required length of zero or less, or a failed config read,
     * turns the gate off. Otherwise the timer must have run for at least req ticks. For example,
     * with req 100 and a timer started at 1000, now 1099 gives false and now 1100 gives true.
     */
    private boolean tm_canTriggerOnslaught(long now) {
        int req = 0;
        try { req = Math.max(0, TeamConfig.COMMON.onslaughtRequireLostTargetTicks.get()); } catch (Throwable ignored) { req = 0; }
        if (req <= 0) return true;

        if (now <= 0) return false;
        if (tm_lostTargetSinceTick < 0) return false;
        return (now - tm_lostTargetSinceTick) >= req;
    }

    /**
     * Health gate, ANDed into both canEngage checks below: the result is true only when hp/max is
     * at or under the threshold clamped to [0,1]. For example, with threshold 0.35, 7/20 = 0.35
     * passes and 8/20 = 0.4 fails. A threshold of 0, which a failed read also gives, makes those
     * two paths never start Onslaught.
     */
    private boolean tm_shouldExecuteOnslaught(LivingEntity threat) {
        if (threat == null) return false;
        double thresh = 0.0;
        try { thresh = TeamConfig.COMMON.onslaughtExecuteHpFraction.get(); } catch (Throwable ignored) { thresh = 0.0; }
        thresh = Mth.m_14008_(thresh, 0.0, 1.0);
        if (thresh <= 0.0) return false; // disabled

        double max = 0.0;
        double hp = 0.0;
        try {
            max = threat.m_21233_();
            hp = threat.m_21223_();
        } catch (Throwable ignored) { return false; }

        // Written as a negation so that a NaN maximum is also rejected, along with zero; this
        // keeps the division below safe.
        if (!(max > 0.0)) return false;
        double frac = hp / max;
        return frac <= thresh;
    }

    /**
     * Falls back to 32 blocks when the config read throws. A negative setting becomes 0, so only a
     * distance of 0 would pass the dist <= engageDist test.
     */
    private double tm_resolveOnslaughtEngageDistance() {
        double dist = 32.0;
        try {
            dist = Math.max(0.0, TeamConfig.COMMON.onslaughtEngageDistance.get());
        } catch (Throwable ignored) { dist = 32.0; }
        return dist;
    }

    // Per-tick TPS sample cache to avoid repeated MSPT queries within the same tick.
    private static volatile long tm_lastSampledTpsTick = -1L;
    /**
     * Static, so every leader goal shares one sample per server tick; it starts at 20 TPS.
     */
    private static volatile double tm_lastSampledTps = 20.0;

    /**
     * Turns the value read from m_129903_, which is treated as milliseconds per tick, into TPS =
     * 1000/mspt capped at 20. For example, 80 gives 12.5, while 40 gives 25, which is capped to
     * 20. A zero or negative value, or a null server, yields 20. A sample is reused when m_129921_
     * returns the same tick; if that read fails, the tick is -1 and the cache is bypassed every
     * time.
     */
    private static double tm_sampleServerTps(MinecraftServer server) {
        if (server == null) return 20.0;

        long tick;
        try { tick = server.m_129921_(); } catch (Throwable t) { tick = -1L; }

        if (tick >= 0 && tick == tm_lastSampledTpsTick) {
            return tm_lastSampledTps;
        }

        double mspt = 50.0; // fallback MSPT (20 TPS)
        try { mspt = server.m_129903_(); } catch (Throwable ignored) { }

        double tps = (mspt > 0.0) ? Math.min(20.0, (1000.0 / mspt)) : 20.0;

        tm_lastSampledTpsTick = tick;
        tm_lastSampledTps = tps;
        return tps;
    }

    /**
     * Ordered from least to most degraded. FULL runs every call, REDUCED every 5th, LIMITED every
     * 20th, and MARCH_ONLY only keeps the team marching.
     */
    private enum PerfTier { FULL, REDUCED, LIMITED, MARCH_ONLY }

    /**
     * Thresholds are tested from tier 4 downward, so the most degraded tier whose threshold is at
     * or above the TPS wins; a threshold of 0 or below is skipped. For example, with t2=15, t3=10
     * and t4=5, TPS 8 gives LIMITED and TPS 12 gives REDUCED. If one read throws, that threshold
     * and every later one stay 0.
     */
    private PerfTier resolvePerfTier(ServerLevel sl) {
        MinecraftServer server;
        try { server = sl.m_7654_(); } catch (Throwable t) { server = null; }
        double tps = tm_sampleServerTps(server);

        double t1 = 0.0, t2 = 0.0, t3 = 0.0, t4 = 0.0;
        try {
            t1 = TeamConfig.COMMON.offscreenTpsTier1MaxTps.get();
            t2 = TeamConfig.COMMON.offscreenTpsTier2MaxTps.get();
            t3 = TeamConfig.COMMON.offscreenTpsTier3MaxTps.get();
            t4 = TeamConfig.COMMON.offscreenTpsTier4MaxTps.get();
        } catch (Throwable ignored) { }

        if (t4 > 0.0 && tps <= t4) return PerfTier.MARCH_ONLY;
        if (t3 > 0.0 && tps <= t3) return PerfTier.LIMITED;
        if (t2 > 0.0 && tps <= t2) return PerfTier.REDUCED;
        if (t1 > 0.0 && tps <= t1) return PerfTier.FULL;

        return PerfTier.FULL;
    }

    // Lower tiers run only every N ticks, staggered by entity id.
    private boolean shouldRunThisTick(PerfTier tier) {
        // Staggers degraded tiers across leaders. The offset comes from m_19879_, masked to be
        // non-negative. For example, with LIMITED (interval 20) and id 47 the offset is 7, so work
        // runs when f_19797_ % 20 == 7.
        int interval;
        if (tier == PerfTier.FULL) {
            interval = 1;
        } else if (tier == PerfTier.REDUCED) {
            interval = 5;
        } else if (tier == PerfTier.LIMITED) {
            interval = 20;
        } else {
            interval = 40;
        }
        if (interval <= 1) return true;
        int offset = (mob.m_19879_() & 0x7fffffff) % interval;
        return (mob.f_19797_ % interval) == offset;
    }

    public MobLeaderDirectiveGoal(Mob mob) {
        this.mob = mob;
        // 作为纯逻辑 Goal：无任何 Flag，避免打断其它行为。
        this.m_7021_(java.util.EnumSet.noneOf(Goal.Flag.class));
        // Taken from the mob so that lookout rolls use the mob's own random stream.
        this.rng = mob.m_217043_();
    }

    /**
     * Builds a MOB_LEADER request that carries the team's current last ThreatInfo and the world
     * time; threatEntity and threatPos may be null. Only the MARCH_ONLY path passes
     * lowTpsMarchOnly as true. The returned outcome is the coordinator's verdict, and
     * directiveApplied checks it where cleanup depends on it.
     */
    private TeamDirectiveOutcome submitDirective(TeamOrders.Order desired, LivingEntity threatEntity, Vec3 threatPos, boolean lowTpsMarchOnly) {
        return TeamDirectiveCoordinator.submit(TeamDirectiveRequest.builder(TeamDirectiveRequest.Source.MOB_LEADER, teamId, desired)
            .actor(mob)
            .threat(TeamOrders.getLastThreat(teamId))
            .threatEntity(threatEntity)
            .threatPos(threatPos)
            .now(mob.m_9236_().m_46467_())
            .lowTpsMarchOnly(lowTpsMarchOnly)
            .build());
    }

    private TeamDirectiveOutcome requestMarchDirective() {
        return submitDirective(TeamOrders.Order.MARCH, null, null, false);
    }

    /**
     * Both ACCEPTED and DOWNGRADED_TO_MARCH count as applied; callers use this to decide whether
     * to clear suppression and pincer state after asking for MARCH.
     */
    private static boolean directiveApplied(TeamDirectiveOutcome outcome) {
        return outcome == TeamDirectiveOutcome.ACCEPTED || outcome == TeamDirectiveOutcome.DOWNGRADED_TO_MARCH;
    }

    /**
     * Like submitDirective, but it sends a target UUID, uses the anchor as threatPos and adds a
     * horizontal base direction, which is null on the suggestion path. The outcome is discarded.
     */
    private void submitPincer(UUID targetUuid, Vec3 anchor, Vec3 baseDir) {
        TeamDirectiveCoordinator.submit(TeamDirectiveRequest.builder(TeamDirectiveRequest.Source.MOB_LEADER, teamId, TeamOrders.Order.PINCER)
            .actor(mob)
            .threat(TeamOrders.getLastThreat(teamId))
            .targetUuid(targetUuid)
            .threatPos(anchor)
            .pincerBaseDir(baseDir)
            .now(mob.m_9236_().m_46467_())
            .build());
    }

    /**
     * When MARCH is disabled, it returns NONE without a request, even if the team holds another
     * order, so the ONSLAUGHT wind-down in m_8037_ is skipped. NONE, or a MARCH commanded by
     * someone else or by nobody, leads to a MARCH request. The order is then read again because
     * the coordinator may refuse. Any other order is returned unchanged.
     */
    private TeamOrders.Order ensureMarchDirective(TeamOrders.Order order) {
        if (!TeamConfig.COMMON.isDirectiveEnabled(TeamOrders.Order.MARCH)) {
            return TeamOrders.Order.NONE;
        }
        if (order == TeamOrders.Order.NONE) {
            requestMarchDirective();
            return TeamOrders.getOrder(teamId);
        }
        if (order == TeamOrders.Order.MARCH) {
            UUID commander = TeamOrders.getMarchCommander(teamId);
            if (commander == null || !commander.equals(mob.m_20148_())) {
                requestMarchDirective();
                return TeamOrders.getOrder(teamId);
            }
        }
        return order;
    }

    /**
     * Cheap checks come first. A throw inside the offscreen, tag or downed checks is ignored and
     * counts as passing. The leader entity must be this exact mob, so a player leader or another
     * mob fails.
     */
    @Override
    public boolean m_8036_() {
        if (!TeamConfig.COMMON.ordersEnabled.get()) return false;
        if (mob.m_9236_().m_5776_()) return false;
        try { if (OffscreenAiUtil.shouldDisableDirectiveGoals(mob)) return false; } catch (Throwable ignored) {}
        try { if (mob.m_19880_().contains("tm_reviving_lock")) return false; } catch (Throwable ignored) {}
        try { if (com.example.teammanagement.downed.DownedManager.isEnabled() && com.example.teammanagement.downed.DownedManager.isDowned(mob)) return false; } catch (Throwable ignored) {}
        // teamId is assigned before it is validated, so a rejected call still overwrites the
        // cached value.
        this.teamId = TeamManager.getTeamId(mob.m_20148_());
        if (teamId <= 0) return false;
        if (TeamManager.getRole(mob.m_20148_()) != TeamRole.LEADER) return false;
        LivingEntity leader = TeamManager.getLeaderEntity(teamId);
        if (!(leader instanceof Mob) || leader != mob) return false;
        return true;
    }

    /**
     * Repeats the gates of m_8036_, but compares against the cached teamId instead of storing a
     * new one, and checks only the role, not the leader entity's identity.
     */
    @Override
    public boolean m_8045_() {
        if (!TeamConfig.COMMON.ordersEnabled.get()) return false;
        if (mob.m_9236_().m_5776_()) return false;
        try { if (OffscreenAiUtil.shouldDisableDirectiveGoals(mob)) return false; } catch (Throwable ignored) {}
        try { if (mob.m_19880_().contains("tm_reviving_lock")) return false; } catch (Throwable ignored) {}
        try { if (com.example.teammanagement.downed.DownedManager.isEnabled() && com.example.teammanagement.downed.DownedManager.isDowned(mob)) return false; } catch (Throwable ignored) {}
        if (TeamManager.getTeamId(mob.m_20148_()) != teamId) return false;
        if (TeamManager.getRole(mob.m_20148_()) != TeamRole.LEADER) return false;
        return true;
    }

    /**
     * The pipeline runs in this order: ensure MARCH, wind down ONSLAUGHT, update the lost-target
     * timer, resolve the tier, take the MARCH_ONLY shortcut, drop costly orders under LIMITED,
     * apply the cadence skip, try an auto pincer, read the order again, fall back on lost focus,
     * place a lookout, handle a threat or self-detect, nudge toward the border centre, and end
     * with suppression retreat. Several steps return early and skip everything after them.
     */
    @Override
    public void m_8037_() {
        // Client-side or non-server levels do nothing; the cast also binds sl for the rest of the
        // method.
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return;
        // Also respect reviving-lock immediately (start + continue)
        try { if (mob.m_19880_().contains("tm_reviving_lock")) return; } catch (Throwable ignored) {}
        TeamOrders.Order order = TeamOrders.getOrder(teamId);
        // From here, order may be NONE because MARCH is disabled, or a value read again after a
        // MARCH request.
        order = ensureMarchDirective(order);
        // (1) Onslaught lost-target fallback (leader only):
        // If the team is still in Onslaught due to UNKNOWN source, switch back to MARCH once the
        // remember window has expired. Additionally, if the last threat entity is alive and currently
        // visible to the leader, switch back to MARCH as well.
        if (order == TeamOrders.Order.ONSLAUGHT) {
            // Any throw inside this block abandons the wind-down quietly, and the rest of the call
            // continues.
            try {
                // Only auto-manage "unknown-source" onslaught. Manual/external leader orders should not be preempted here.
                TeamOrders.OrderSource src = TeamOrders.getLastOrderSource(teamId);
                if (src == TeamOrders.OrderSource.UNKNOWN) {
                long now = 0L;
                try { now = sl.m_46467_(); } catch (Throwable ignored) { now = mob.m_9236_().m_46467_(); }

                long rememberTicks = 0L;
                try { rememberTicks = Math.max(0L, TeamConfig.COMMON.onslaughtRememberTargetTicks.get()); } catch (Throwable ignored) { rememberTicks = 0L; }

                long orderTick = 0L;
                try { orderTick = TeamOrders.getLastOrderTick(teamId); } catch (Throwable ignored) { orderTick = 0L; }

                // A window needs a positive remember length, clock and order tick. For example,
                // with remember 600 and an order at 1000, the window expires at 1600. An order
                // stamped at tick 0 has no window.
                boolean hasWindow = rememberTicks > 0L && now > 0L && orderTick > 0L;
                boolean rememberExpired = hasWindow && (now - orderTick) >= rememberTicks;

                // Remember window expired => stop chasing and return to MARCH.
                if (rememberExpired) {
                    // The call ends right after the request, whatever the outcome, so none of the
                    // later steps run on this call.
                    requestMarchDirective();
                    return;
                }

                TeamOrders.ThreatInfo thr = TeamOrders.getLastThreat(teamId);
                // With no threat, ONSLAUGHT is kept while a window exists; without a window, MARCH
                // is requested. Either way, this call ends.
                if (thr == null) {
                    // No threat => keep current behavior until rememberExpired (already handled above).
                    // Do NOT immediately downshift unless we have no window.
                    if (!hasWindow) requestMarchDirective();
                    return;
                }

                if (thr.entityUuid != null) {
                    Entity ent = null;
                    try { ent = sl.m_8791_(thr.entityUuid); } catch (Throwable ignored) { ent = null; }

                    // Only a living threat entity that the leader sees again ends Onslaught early;
                    // if it is unseen or missing, the code falls through and keeps the order.
                    if (ent instanceof LivingEntity le && le.m_6084_()) {
                        boolean seen = false;
                        try { seen = DetectionUtil.isSeenBy(mob, le); } catch (Throwable ignored) { seen = false; }
                        if (seen) {
                            // Threat entity is visible again => return to MARCH and end.
                            requestMarchDirective();
                            return;
                        }
                    }
                }

                // No visible threat entity, but remember window still active => keep Onslaught as-is (no changes).
                }
            } catch (Throwable ignored) {}
            }

        // Update "lost target" tracking every tick-run
        long tm_now = 0L;
        // Falls back to the mob's level clock if reading from sl throws.
        try { tm_now = sl.m_46467_(); } catch (Throwable ignored) { tm_now = mob.m_9236_().m_46467_(); }
        // Runs on every call that reaches here, including MARCH_ONLY and off-cadence calls, so
        // both Onslaught gates read an up-to-date timer.
        tm_updateLostTargetState(tm_now);

        PerfTier tier;
        // A failure while resolving the tier is treated as FULL.
        try { tier = resolvePerfTier(sl); } catch (Throwable t) { tier = PerfTier.FULL; }

        // Under MARCH_ONLY, the only work is keeping MARCH, cleaning up after it is applied, and
        // nudging toward the border centre on each f_19797_ value divisible by 20.
        if (tier == PerfTier.MARCH_ONLY) {
            if (order != TeamOrders.Order.MARCH) {
                TeamDirectiveOutcome outcome = submitDirective(TeamOrders.Order.MARCH, null, null, true);
                // Cleanup runs only when MARCH actually took effect, so a refused request leaves
                // suppression targets and the pincer candidate in place.
                if (directiveApplied(outcome)) {
                    try { TeamSuppressionGoal.clearSuppressionForTeam(teamId); } catch (Throwable ignored) {}
                    try { com.example.teammanagement.ai.TeamSuppressionGoal.removeTeamSuppressionTargets(teamId); } catch (Throwable ignored) {}
                    try { TeamOrders.clearPincerCandidate(teamId); } catch (Throwable ignored) {}
                }
            }

            // Keep a light cadence for borders; no other work.
            if (mob.f_19797_ % 20 == 0) {
                try { WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, 1.05); } catch (Throwable ignored) {}
            }
            return;
        }

        // LIMITED drops SUPPRESSION, AMBUSH and PINCER, but leaves ONSLAUGHT and MARCH alone.
        if (tier == PerfTier.LIMITED
            && (order == TeamOrders.Order.SUPPRESSION || order == TeamOrders.Order.AMBUSH || order == TeamOrders.Order.PINCER)) {
            TeamDirectiveOutcome outcome = requestMarchDirective();
            if (directiveApplied(outcome)) {
                try { TeamSuppressionGoal.clearSuppressionForTeam(teamId); } catch (Throwable ignored) {}
                try { com.example.teammanagement.ai.TeamSuppressionGoal.removeTeamSuppressionTargets(teamId); } catch (Throwable ignored) {}
                try { TeamOrders.clearPincerCandidate(teamId); } catch (Throwable ignored) {}
            }
            // Read again because the coordinator may have refused or changed the request.
            order = TeamOrders.getOrder(teamId);
        }

        // Off-cadence calls do only the border nudge while marching; under FULL, every call
        // passes.
        if (!shouldRunThisTick(tier)) {
            if (order == TeamOrders.Order.MARCH) {
                try { WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, 1.05); } catch (Throwable ignored) {}
            }
            return;
        }

        // Automatic pincer generation runs only under FULL.
        if (tier == PerfTier.FULL) {
            // Also allow AUTOMATIC pincer generation when focus is being held across ticks.
            tryAutoPincerFromHoldingFocus(sl, order);
        }

        // Re-read the order; the steps above may have changed it.
        try { order = TeamOrders.getOrder(teamId); } catch (Throwable ignored) {}
        // While marching, fall back to Suppression if the leader loses sight of the team focus.
        if (order == TeamOrders.Order.MARCH) {
            // The lost-focus fallback runs only under FULL. Under other tiers, the timers are left
            // as they are while marching.
            if (tier == PerfTier.FULL) trySuppressionFallbackFromLostFocus(sl);
        } else {
            // Leaving MARCH clears the lost-focus debounce, so a later MARCH starts timing from
            // scratch.
            focusLostUuid = null;
            focusLostSinceTick = -1;
        }
        // 行军或无指令时，以小概率周期性放置“前哨（Lookout）”
        if (tier == PerfTier.FULL
            && TeamConfig.COMMON.isLookoutDirectiveEnabled()
            && (order == TeamOrders.Order.MARCH || order == TeamOrders.Order.NONE)
            && (mob.f_19797_ - lastLookoutTick) > 200L
            && rng.m_188501_() < 0.05f) {
            // 放置点为视线前方命中的方块面，未命中则取射线终点
            Vec3 from = mob.m_20299_(1.0f);
            Vec3 look = mob.m_20154_();
            // The lookout point is the first block face within 48 blocks along the look direction
            // from the eye, or the end of that ray.
            double reach = 48.0;
            Vec3 to = from.m_82549_(look.m_82490_(reach));
            HitResult hit = mob.m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(from, to,
                    net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, mob));
            Vec3 pos = (hit != null && hit.m_6662_() == HitResult.Type.BLOCK) ? hit.m_82450_() : to;
            long now = mob.m_9236_().m_46467_();
            LookoutManager.set(teamId, pos, now, null, teamId);
            // lastLookoutTick uses f_19797_ while LookoutManager gets world time. After the
            // 200-count gap, each FULL call has a 5% chance, so on average about 20 more calls
            // pass before a placement.
            lastLookoutTick = mob.f_19797_;
        }

        // Threat handling starts only for a ThreatInfo newer than the last one handled.
        TeamOrders.ThreatInfo t = TeamOrders.getLastThreat(teamId);
        if (t != null && t.time > lastThreatHandledTime) {
            // Only act on threats while we are marching; otherwise let ongoing order resolve
            if (order != TeamOrders.Order.MARCH && order != TeamOrders.Order.NONE) {
                // Marking the report as handled here means an order such as ONSLAUGHT does not see
                // this report again once it ends.
                lastThreatHandledTime = t.time;
                return;
            }
            // hasEntity reflects only whether the report carried a UUID, even if that UUID no
            // longer resolves; it also chooses where enemies are counted below.
            boolean hasEntity = (t.entityUuid != null);
            double dist = Double.MAX_VALUE;
            Vec3 threatPos = t.pos;
            LivingEntity threatEntity = null;
            if (hasEntity) {
                // If the UUID does not resolve to a living entity, distance is measured to the
                // reported position and threatEntity stays null, so the position-only branches
                // decide.
                Entity ent = sl.m_8791_(t.entityUuid);
                if (ent instanceof LivingEntity le) {
                    dist = mob.m_20270_(le);
                    threatPos = le.m_20182_();
                    threatEntity = le;
                } else {
                    dist = mob.m_20182_().m_82554_(t.pos);
                }
            } else {
                dist = mob.m_20182_().m_82554_(t.pos);
                // When the threat is zone-only, improve intel quality using the leader's look/raycast.
                if (tier == PerfTier.FULL) {
                    // Only under FULL, a hostile the leader is looking at upgrades a zone-only
                    // report into an entity threat.
                    LivingEntity looked = findLookedAtHostile(sl, 48.0);
                    if (looked != null) {
                        threatEntity = looked;
                        threatPos = looked.m_20182_();
                        dist = mob.m_20270_(looked);
                        // Reusing t.time keeps the refined report from looking newer than the one
                        // being handled, so once lastThreatHandledTime is set below it is not
                        // processed again.
                        TeamOrders.reportThreat(teamId, threatPos, looked.m_7755_().getString(), t.time, looked.m_20148_());
                    } else {
                        // With no hostile in sight, the look ray's block hit or end point replaces
                        // the reported position.
                        Vec3 lookPos = raycastLookPos(sl, 48.0);
                        if (lookPos != null) {
                            threatPos = lookPos;
                            dist = mob.m_20182_().m_82554_(threatPos);
                        }
                    }
                }
            }

            int allies = 0, enemies = 0;
            // Under LIMITED, both counts stay 0 because the force check is skipped for that tier
            // in canEngage.
            if (tier != PerfTier.LIMITED) {
                allies = countAllies(sl, mob.m_20182_(), 16.0);
                // Entity threats count enemies around the reported position rather than the
                // entity's current one; zone-only threats count them around the leader.
                enemies = countEnemies(sl, hasEntity ? t.pos : mob.m_20182_(), 16.0);
            }

            // Do not overwrite a freshly reported entity-threat (e.g., looked-at refinement) with zone-only payload.
            if (threatEntity == null) {
                // Stores the possibly refined position with the original time and UUID.
                TeamOrders.reportThreat(teamId, threatPos, t.name, t.time, t.entityUuid);
            }
            if (threatEntity != null) {
                // 团队长对威胁实体进行 Ping
                try { TeamPingManager.mobPing(mob, threatEntity); } catch (Throwable ignored) {}

                // 在 PINCER 执行中，如果目标尚未脱离包围圈附近，保持 PINCER；否则重新评估是否应切换到 ONSLAUGHT
                double engageDist = tm_resolveOnslaughtEngageDistance(); // Onslaught 接战距离上限
                boolean maintainPincer = false;
                if (order == TeamOrders.Order.PINCER) {
                    TeamOrders.PincerState ps = TeamOrders.getPincerState(teamId);
                    if (ps != null && ps.pincerAnchorPos != null) {
                        double distFromAnchor = threatEntity.m_20182_().m_82554_(ps.pincerAnchorPos);
                        double ringRadius = 20.0;
                        try { ringRadius = com.example.teammanagement.config.TeamConfig.COMMON.pincerHoldRadiusBlocks.get(); } catch (Throwable ignored) {}
                        // 仍在圈内附近（1.5×半径），保持 PINCER
                        if (distFromAnchor <= ringRadius * 1.5) {
                            maintainPincer = true;
                        }
                    }
                }
                if (!maintainPincer) {
                    boolean reloadFastTrack = tm_isTargetReloading(threatEntity);
                    // Onslaught needs four things. The target must be within engage distance.
                    // Allies must be at least equal to enemies, which LIMITED or a reloading
                    // target skips. The lost-target gate and the health gate must also pass. For
                    // example, at distance 20 with engage distance 32, allies 3, enemies 4 and no
                    // reload, the result is false and the team marches.
                    boolean canEngage = (dist <= engageDist)
                        && (tier == PerfTier.LIMITED || allies >= enemies || reloadFastTrack)
                        && tm_canTriggerOnslaught(tm_now)
                        && tm_shouldExecuteOnslaught(threatEntity);
                    if (canEngage) {
                        submitDirective(TeamOrders.Order.ONSLAUGHT, threatEntity, threatEntity.m_20182_(), false);
                    } else {
                        // Do not start Onslaught here; remove suppression targets and continue marching.
                        TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
                        // A failed engage check drops the team's suppression targets before asking
                        // for MARCH.
                        requestMarchDirective();
                    }
                }
            } else if (tier == PerfTier.FULL && dist >= 24.0) {
                // Distant position-only threat: set up an ambush
                submitDirective(TeamOrders.Order.AMBUSH, threatEntity, threatPos, false);
            } else if (tier == PerfTier.FULL) {
                // Nearby position-only threat: suppress the zone
                Vec3 zone = sanitizeSuppressionZone(sl, threatPos);
                // Position-only threats under FULL become AMBUSH at 24 blocks or more and
                // SUPPRESSION when nearer. For example, 30 blocks gives AMBUSH and 10 gives
                // SUPPRESSION. When SUPPRESSION is disabled, the team marches instead and the
                // report is marked handled.
                if (!TeamConfig.COMMON.isDirectiveEnabled(TeamOrders.Order.SUPPRESSION)) {
                    requestMarchDirective();
                    lastThreatHandledTime = t.time;
                    return;
                }
                // The zone sent with the request has its height corrected, while the stored report
                // keeps the uncorrected position.
                submitDirective(TeamOrders.Order.SUPPRESSION, threatEntity, zone, false);
            } else {
                // Under REDUCED or LIMITED, position-only threats just keep the team marching.
                requestMarchDirective();
            }
            // Each path through threat handling marks the report and ends the call, so
            // self-detection, the border nudge and suppression retreat are skipped on that call.
            lastThreatHandledTime = t.time;
            return;
        }

        // Self-detected enemies when no recent threat entry exists
        int selfInterval = (tier == PerfTier.REDUCED) ? 140 : 60;
        // LIMITED skips self-detection. Under REDUCED, enemy stays null because detection runs
        // only under FULL.
        if (tier != PerfTier.LIMITED && mob.f_19797_ - lastSelfDetectTime > selfInterval) {
            LivingEntity enemy = null;
            if (tier == PerfTier.FULL) {
                // Prefer look-based detection
                enemy = findLookedAtHostile(sl, 48.0);
                if (enemy == null) {
                    // Falls back to the nearest visible hostile within 32 blocks.
                    enemy = findNearestHostile(sl);
                }
            }
            if (enemy != null) {
                long now = mob.m_9236_().m_46467_();
                // Reports the enemy with the current time, then reads back the stored ThreatInfo
                // to use its suggestion.
                TeamOrders.reportThreat(teamId, enemy.m_20182_(), enemy.m_7755_().getString(), now, enemy.m_20148_());
                // Prefer using the computed threat suggestion when available
                TeamOrders.ThreatInfo latest = TeamOrders.getLastThreat(teamId);
                // A suggestion within 100 ticks of its own report time is acted on directly,
                // bypassing the engage distance, force, lost-target and health gates. A PINCER
                // here uses the report position as anchor and no base direction.
                if (latest != null && latest.suggestion != null && latest.suggestion != TeamOrders.Order.NONE) {
                    long elapsed = (now - latest.time);
                    if (elapsed < 100) { // near-term decision
                        if (latest.suggestion == TeamOrders.Order.ONSLAUGHT) {
                            submitDirective(TeamOrders.Order.ONSLAUGHT, enemy, enemy.m_20182_(), false);
                            lastSelfDetectTime = mob.f_19797_; return;
                        } else if (latest.suggestion == TeamOrders.Order.PINCER) {
                            submitPincer(latest.entityUuid, latest.pos, null);
                            lastSelfDetectTime = mob.f_19797_; return;
                        } else if (latest.suggestion == TeamOrders.Order.AMBUSH) {
                            submitDirective(TeamOrders.Order.AMBUSH, enemy, enemy.m_20182_(), false);
                            lastSelfDetectTime = mob.f_19797_; return;
                        }
                    }
                }
                // 对发现的敌人进行一次 Ping
                try { TeamPingManager.mobPing(mob, enemy); } catch (Throwable ignored) {}
                double dist = mob.m_20270_(enemy);
                // Allies are counted around the leader and enemies around the found enemy, each
                // within 16 blocks.
                int allies = countAllies(sl, mob.m_20182_(), 16.0);
                int enemies = countEnemies(sl, enemy.m_20182_(), 16.0);

                // PINCER 执行中如目标未脱离保持 PINCER，不抢占 Onslaught
                double engageDist = tm_resolveOnslaughtEngageDistance(); // Onslaught 接战距离上限
                boolean maintainPincer = false;
                // A running PINCER is kept while the enemy stays within 1.5 times the hold radius
                // of the anchor. For example, with radius 20 the limit is 30 blocks: 29 keeps
                // PINCER and 31 re-evaluates. Without pincer state or an anchor, the code
                // re-evaluates.
                if (order == TeamOrders.Order.PINCER) {
                    TeamOrders.PincerState ps = TeamOrders.getPincerState(teamId);
                    if (ps != null && ps.pincerAnchorPos != null) {
                        double distFromAnchor = enemy.m_20182_().m_82554_(ps.pincerAnchorPos);
                        double ringRadius = 20.0;
                        try { ringRadius = com.example.teammanagement.config.TeamConfig.COMMON.pincerHoldRadiusBlocks.get(); } catch (Throwable ignored) {}
                        if (distFromAnchor <= ringRadius * 1.5) {
                            maintainPincer = true;
                        }
                    }
                }
                if (!maintainPincer) {
                    boolean reloadFastTrack = tm_isTargetReloading(enemy);
                    // Same gates as in threat handling, without the LIMITED exemption, because
                    // LIMITED never reaches this point.
                    boolean canEngage = (dist <= engageDist)
                        && (allies >= enemies || reloadFastTrack)
                        && tm_canTriggerOnslaught(now)
                        && tm_shouldExecuteOnslaught(enemy);
                    if (canEngage) {
                        submitDirective(TeamOrders.Order.ONSLAUGHT, enemy, enemy.m_20182_(), false);
                    } else {
                        TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
                        requestMarchDirective();
                    }
                }
                // Updated only when an enemy was found, so after a miss every later FULL call
                // searches again until one is found.
                lastSelfDetectTime = mob.f_19797_;
            }
        }

        // Maintain border behavior by nudging toward world center
        if (order == TeamOrders.Order.MARCH) {
            // Uses the order read before threat handling, so a MARCH requested on this call does
            // not trigger the nudge until the next call.
            WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, 1.05);
        }

        // Suppression auto-retreat logic when no enemy recently or nearby
        try {
            // The current order is read fresh, because the steps above may have changed it.
            TeamOrders.Order cur = TeamOrders.getOrder(teamId);
            if (cur == TeamOrders.Order.SUPPRESSION) {
                // Under LIMITED, SUPPRESSION is dropped without checking the zone, and the
                // debounce is reset.
                if (tier == PerfTier.LIMITED) {
                    TeamDirectiveOutcome outcome = requestMarchDirective();
                    if (directiveApplied(outcome)) {
                        TeamSuppressionGoal.clearSuppressionForTeam(teamId);
                    }
                    suppressionClearSinceTick = -1;
                    return;
                }

                if (tier == PerfTier.REDUCED) {
                    // Under REDUCED, the zone check runs every 40 counts, staggered by id in the
                    // same way as shouldRunThisTick.
                    int interval = 40; // ~2s
                    int offset = (mob.m_19879_() & 0x7fffffff) % interval;
                    if ((mob.f_19797_ % interval) != offset) return;
                }
                // Evaluate hostility near suppression zone
                Vec3 zone = TeamSuppressionGoal.getFireZoneForTeam(teamId);
                // A team with no fire zone counts as clear.
                boolean areaClear = true;
                if (zone != null) {
                    // The box is a cube extending 18 blocks from the zone centre on every axis.
                    double r = 18.0;
                    AABB box = new AABB(zone.f_82479_ - r, zone.f_82480_ - r, zone.f_82481_ - r,
                        zone.f_82479_ + r, zone.f_82480_ + r, zone.f_82481_ + r);

                    boolean useEnemyCache = false;
                    try {
                        useEnemyCache = TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfTickEnemyCacheEnabled.get();
                    } catch (Throwable ignored) { useEnemyCache = false; }

                    boolean useTickCache = false;
                    try {
                        useTickCache = TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfTickEntityCacheEnabled.get();
                    } catch (Throwable ignored) { useTickCache = false; }

                    // When the team's budget is spent, the call ends without touching the
                    // debounce; a throw from the budget check lets the scan proceed.
                    try { if (!com.example.teammanagement.perf.TeamTickBudget.tryConsume(sl, teamId)) return; } catch (Throwable ignored) {}
                    List<LivingEntity> nearby;
                    // 优先使用 enemy cache（若启用），其次 tick cache，否则直接查询。
                    if (useEnemyCache) {
                        // Enemy-cache results are not re-checked for team hostility in the loop
                        // below.
                        nearby = com.example.teammanagement.perf.TeamEnemyQueryCache.getEnemies(sl, TeamManager.getTeamId(mob.m_20148_()), zone, r, 16, 512);
                    } else if (useTickCache) {
                        nearby = com.example.teammanagement.perf.TickEntityQueryCache.getLiving(sl, zone, r, 16, 512);
                    } else {
                        nearby = sl.m_6443_(LivingEntity.class, box, e -> e != null && e.m_6084_());
                    }
                    int myTeam = TeamManager.getTeamId(mob.m_20148_());
                    for (LivingEntity e : nearby) {
                        if (e == null || !e.m_6084_()) continue;
                        // Tick-cache results are kept only when their bounding box intersects the
                        // zone box.
                        if (useTickCache && !e.m_20191_().m_82381_(box)) continue;
                        if (e instanceof ArmorStand) continue; // ignore stands
                        if (!useEnemyCache) {
                            int et = TeamManager.getTeamId(e.m_20148_());
                            // The hostility rule works as follows. The same team is never an
                            // enemy. When both entities are on teams, the other is an enemy unless
                            // allied, or if secretly hostile. When one side has no team, the other
                            // is an enemy unless preventPassiveTargeting is on and et is 0. For
                            // example, with myTeam 3, et 0 and the flag on, the entity is not an
                            // enemy.
                            boolean isEnemy = (et == myTeam)
                                ? false
                                : ((myTeam != 0 && et != 0)
                                    ? (!AllianceManager.isAllied(myTeam, et) || AllianceManager.isSecretHostile(myTeam, et))
                                    : (!TeamConfig.COMMON.preventPassiveTargeting.get() || et != 0));
                            if (!isEnemy) continue;
                        }
                        // Only an enemy the leader sees marks the area as occupied; unseen enemies
                        // in the zone do not.
                        if (DetectionUtil.isSeenBy(mob, e)) {
                            areaClear = false; break;
                        }
                    }
                }
                // Conditions to auto-retreat:
                // - area seems clear
                // - AND no recent threat within TTL OR debounce satisfied
                TeamOrders.ThreatInfo recent = TeamOrders.getLastThreat(teamId);
                long now = mob.m_9236_().m_46467_();
                long ttl = TeamConfig.COMMON.orderContactTtlTicks.get();
                // A ttl of 0 or below means only a missing threat counts as expired.
                boolean threatExpired = (recent == null) || (ttl > 0 && (now - recent.time) > ttl);
                if (areaClear) {
                    if (suppressionClearSinceTick < 0) suppressionClearSinceTick = now;
                } else {
                    suppressionClearSinceTick = -1;
                }
                // For example, if the area turned clear at 1000, clearLongEnough becomes true at
                // 1080.
                boolean clearLongEnough = (suppressionClearSinceTick >= 0 && now - suppressionClearSinceTick >= 80);
                if (areaClear && (threatExpired || clearLongEnough)) {
                    TeamDirectiveOutcome outcome = requestMarchDirective();
                    if (directiveApplied(outcome)) {
                        TeamSuppressionGoal.clearSuppressionForTeam(teamId);
                    }
                    // The debounce resets even if MARCH was refused, so the 80-tick count starts
                    // over.
                    suppressionClearSinceTick = -1;
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Auto-generate a pincer directive if the team is under MARCH/ONSLAUGHT/SUPPRESSION and the team focus stays
     * on the same live target for a short window. Adds optional anchor stability checking and per-team cooldown.
     * pincerActivateAfterTicks=0 issues the pincer immediately as a special case.
     */
    private void tryAutoPincerFromHoldingFocus(ServerLevel sl, TeamOrders.Order order) {
        if (sl == null) return;
        // A disabled PINCER also clears the candidate, so a stale dwell window is not resumed
        // later.
        if (!TeamConfig.COMMON.isDirectiveEnabled(TeamOrders.Order.PINCER)) {
            try { TeamOrders.clearPincerCandidate(teamId); } catch (Throwable ignored) {}
            return;
        }
        // 配置门槛：读取失败时不启用。
        try {
            // A failed or false config read returns without clearing the candidate.
            if (!TeamConfig.COMMON.pincerEnabled.get()) return;
            if (!TeamConfig.COMMON.enableTeamPingSystem.get()) return;
        } catch (Throwable ignored) {
            return;
        }

        boolean allowFromDirective = (order == TeamOrders.Order.MARCH) || (order == TeamOrders.Order.ONSLAUGHT) || (order == TeamOrders.Order.SUPPRESSION);
        if (!allowFromDirective) {
            try { TeamOrders.clearPincerCandidate(teamId); } catch (Throwable ignored) {}
            return;
        }

        long now = 0L;
        try { now = sl.m_46467_(); } catch (Throwable ignored) { now = 0L; }

        // Candidate fields are written directly on this per-team state object.
        TeamOrders.PincerState ps = TeamOrders.getOrCreatePincerState(teamId);
        if (ps == null) return;
        // 冷却中：不生成新候选（避免频繁切锁）。
        if (now > 0L && ps.cooldownUntilTick > 0L && now < ps.cooldownUntilTick) {
            try { TeamOrders.clearPincerCandidate(teamId); } catch (Throwable ignored) {}
            return;
        }

        LivingEntity focus = null;
        try { focus = TeamPingManager.getActiveTargetEntity(teamId); } catch (Throwable ignored) { focus = null; }
        if (focus == null || !focus.m_6084_()) {
            try { TeamOrders.clearPincerCandidate(teamId); } catch (Throwable ignored) {}
            return;
        }

        // 排除 ArmorStand、压制 dummy 以及队伍编号为 -(teamId+1) 的实体。
        boolean bad = false;
        try {
            if (focus instanceof ArmorStand) bad = true;
            if (com.example.teammanagement.util.SuppressionDummyUtil.isSuppressionDummy(focus)) bad = true;
            int tt = TeamManager.getTeamId(focus.m_20148_());
            // For example, with teamId 4 an entity whose team id is -5 is excluded.
            if (teamId > 0 && tt == -(teamId + 1)) bad = true;
        } catch (Throwable ignored) {}
        if (bad) {
            try { TeamOrders.clearPincerCandidate(teamId); } catch (Throwable ignored) {}
            return;
        }

        UUID focusUuid = focus.m_20148_();
        Vec3 focusPos = focus.m_20182_();

        int sampleInterval = 50;
        int activateAfter = 200;
        double holdRadius = 20.0;
        try {
            sampleInterval = Math.max(1, TeamConfig.COMMON.pincerSampleIntervalTicks.get());
            activateAfter = Math.max(0, TeamConfig.COMMON.pincerActivateAfterTicks.get());
            // A throw keeps the defaults for that setting and every later one; sampleInterval is
            // at least 1, and activateAfter and holdRadius are at least 0.
            holdRadius = Math.max(0.0, TeamConfig.COMMON.pincerHoldRadiusBlocks.get());
        } catch (Throwable ignored) { }

        // 特例：activateAfter=0 表示立即发起 PINCER。
        if (activateAfter == 0) {
            Vec3 anchor = focus.m_20182_();
            // The base direction is the horizontal vector from anchor to leader, normalized, or +Z
            // when the leader is directly above or below. For example, leader (10,64,0) and anchor
            // (4,70,0) give (6,0,0), which becomes (1,0,0). Immediate mode submits on each FULL
            // call and leaves the candidate state untouched.
            Vec3 base = mob.m_20182_().m_82546_(anchor);
            base = new Vec3(base.f_82479_, 0.0, base.f_82481_);
            if (base.m_82556_() < 1.0e-6) base = new Vec3(0, 0, 1);
            base = base.m_82541_();
            submitPincer(focusUuid, anchor, base);
            return;
        }

        if (ps.candidateFocusUuid != null && ps.candidateFocusUuid.equals(focusUuid)) {
            // 锚点稳定性：若目标移动超过半径，则重置窗口。
            if (ps.candidateAnchorPos == null) {
                ps.candidateStartTick = now;
                ps.lastSampleTick = now;
                ps.candidateAnchorPos = focusPos;
                return;
            }
            // Anchor drift is checked once per sampleInterval. For example, with hold 20, a target
            // found 25 blocks from the anchor at a sample restarts the window there. A
            // lastSampleTick of 0 disables sampling.
            if (now > 0L && ps.lastSampleTick > 0L && (now - ps.lastSampleTick) >= sampleInterval) {
                ps.lastSampleTick = now;
                try {
                    if (focusPos.m_82554_(ps.candidateAnchorPos) > holdRadius) {
                        // 目标明显移动：重置窗口并以新位置为锚点。
                        ps.candidateStartTick = now;
                        ps.candidateAnchorPos = focusPos;
                        return;
                    }
                } catch (Throwable ignored) {
                    // A failed distance check is treated like movement and restarts the window.
                    ps.candidateStartTick = now;
                    ps.candidateAnchorPos = focusPos;
                    return;
                }
            }

            // Reload fast-track: skip the dwell window when the target is detected as reloading.
            boolean reloadFastTrack = tm_isTargetReloading(focus);
            // For example, a window started at 1000 with activateAfter 200 fires at 1200, or at
            // once if the target is reloading.
            if (reloadFastTrack || (now - ps.candidateStartTick) >= activateAfter) {
                Vec3 anchor = focus.m_20182_();
                Vec3 base = mob.m_20182_().m_82546_(anchor);
                base = new Vec3(base.f_82479_, 0.0, base.f_82481_);
                if (base.m_82556_() < 1.0e-6) base = new Vec3(0, 0, 1);
                base = base.m_82541_();
                submitPincer(focusUuid, anchor, base);
            }
            return;
        }

        // 新焦点：启动候选窗口计时。
        ps.candidateFocusUuid = focusUuid;
        // A new focus replaces the candidate and starts its window; nothing is submitted on this
        // call.
        ps.candidateStartTick = now;
        ps.lastSampleTick = now;
        ps.candidateAnchorPos = focusPos;
    }

    /**
     * Check if the target is currently reloading (cortex-level).
     * Fail-safe: returns false if the check fails.
     */
    private boolean tm_isTargetReloading(LivingEntity target) {
        if (target == null) return false;
        // If the config read throws, the observer is still consulted.
        try { if (!TeamConfig.COMMON.cortexEnemyReloadAwareness.get()) return false; } catch (Throwable ignored) {}
        try {
            return com.example.teammanagement.cortex.sensors.EnemyWeaponObserver.isReloading(target);
        } catch (Throwable ignored) { return false; }
    }
    /**
     * If the leader no longer sees the team's active focus target for a debounce window,
     * fall back to Suppression at the target's position.
     */
    private void trySuppressionFallbackFromLostFocus(ServerLevel sl) {
        // Each early exit that cannot evaluate the focus also clears the debounce.
        if (!TeamConfig.COMMON.isDirectiveEnabled(TeamOrders.Order.SUPPRESSION)) { focusLostUuid = null; focusLostSinceTick = -1; return; }
        try { if (!TeamConfig.COMMON.enableTeamPingSystem.get()) { focusLostUuid = null; focusLostSinceTick = -1; return; } } catch (Throwable ignored) { focusLostUuid = null; focusLostSinceTick = -1; return; }
        LivingEntity focus = null;
        try { focus = TeamPingManager.getActiveTargetEntity(teamId); } catch (Throwable ignored) { focus = null; }
        if (focus == null || !focus.m_6084_()) { focusLostUuid = null; focusLostSinceTick = -1; return; }
        long now = sl.m_46467_();
        UUID id = focus.m_20148_();
        boolean seen;
        try { seen = DetectionUtil.isSeenBy(mob, focus); } catch (Throwable ignored) { seen = false; }
        if (seen) { focusLostUuid = null; focusLostSinceTick = -1; return; }
        // Not seen: start/advance debounce
        if (focusLostUuid == null || !id.equals(focusLostUuid)) {
            focusLostUuid = id;
            focusLostSinceTick = now;
            return;
        }
        // Same target lost again: check delay (configurable)
        long delay = 60L;
        try { delay = TeamConfig.COMMON.suppressionFocusLostToSuppressionDelayTicks.get(); } catch (Throwable ignored) {}
        // A delay of 0 or below turns the fallback off.
        if (delay <= 0) return;
        if (focusLostSinceTick < 0) focusLostSinceTick = now;
        // For example, with delay 60 and focus lost at 2000, SUPPRESSION is requested at 2060.
        if (now - focusLostSinceTick < delay) return;
        // Fire Suppression at the focus's current position
        Vec3 pos = focus.m_20182_();
        Vec3 zone = sanitizeSuppressionZone(sl, pos);
        // Reports with the current time, so this becomes the team's newest threat.
        TeamOrders.reportThreat(teamId, pos, focus.m_7755_().getString(), now, focus.m_20148_());
        submitDirective(TeamOrders.Order.SUPPRESSION, focus, zone, false);
        // focusLostUuid is kept, so if the focus stays unseen the timer restarts at the next call
        // and the fallback can fire again after another delay.
        focusLostSinceTick = -1;
    }

    /** Returns the nearest hostile living entity within 32 blocks that the leader can see. */
    private LivingEntity findNearestHostile(ServerLevel sl) {
        double r = 32.0;
        // The search area is the mob's bounding box grown by 32 blocks on every side.
        AABB box = mob.m_20191_().m_82400_(r);

        boolean useTickCache = false;
        try { useTickCache = TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfTickEntityCacheEnabled.get(); } catch (Throwable ignored) { useTickCache = false; }

        List<LivingEntity> list;
        if (useTickCache) {
            list = com.example.teammanagement.perf.TickEntityQueryCache.getLiving(sl, mob.m_20182_(), r, 16, 512);
        } else {
            list = sl.m_6443_(LivingEntity.class, box, e -> {
                if (e == mob) return false;
                return e.m_6084_();
            });
        }
        LivingEntity best = null; double bestD2 = Double.MAX_VALUE;
        int myTeam = TeamManager.getTeamId(mob.m_20148_());
        for (LivingEntity e : list) {
            if (e == null || !e.m_6084_() || e == mob) continue;
            if (useTickCache && !e.m_20191_().m_82381_(box)) continue;
            // Players for which m_5833_ or m_7500_ holds are skipped.
            if (e instanceof Player pl && (pl.m_5833_() || pl.m_7500_())) continue;
            if (com.example.teammanagement.util.SuppressionDummyUtil.isSuppressionDummy(e)) continue;
            int et = TeamManager.getTeamId(e.m_20148_());
            // Same hostility rule as in suppression retreat, written in an equivalent negated
            // form.
            boolean isEnemy = (et == myTeam)
                ? false
                : ((myTeam != 0 && et != 0)
                    ? (!AllianceManager.isAllied(myTeam, et) || AllianceManager.isSecretHostile(myTeam, et))
                    : !(TeamConfig.COMMON.preventPassiveTargeting.get() && et == 0));
            if (!isEnemy) continue;
            if (!DetectionUtil.isSeenBy(mob, e)) continue;
            // Squared distances are compared, so no square root is needed.
            double d2 = mob.m_20280_(e);
            if (d2 < bestD2) { bestD2 = d2; best = e; }
        }
        return best;
    }

    /**
     * Casts a ray of length reach from the eye and stops at the first block. It gathers living
     * entities in the axis-aligned box from eye to end, grown by 0.75, so a diagonal look also
     * catches entities beside the ray. Candidates are filtered by hostility, distance, a second
     * ray to their eyes and isSeenBy, and the nearest one is returned. Any throw returns null.
     */
    private LivingEntity findLookedAtHostile(ServerLevel sl, double reach) {
        try {
            int myTeam = TeamManager.getTeamId(mob.m_20148_());
            Vec3 from = mob.m_20299_(1.0f);
            Vec3 look = mob.m_20154_();
            // A zero or missing look vector returns null before any ray is cast.
            if (look == null || look.m_82556_() < 1.0e-6) return null;
            Vec3 to = from.m_82549_(look.m_82490_(reach));
            net.minecraft.world.phys.HitResult hit = sl.m_45547_(new net.minecraft.world.level.ClipContext(from, to,
                    net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, mob));
            Vec3 end = (hit != null && hit.m_6662_() == net.minecraft.world.phys.HitResult.Type.BLOCK) ? hit.m_82450_() : to;
            net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(from, end).m_82400_(0.75);
            List<LivingEntity> entities = sl.m_6443_(LivingEntity.class, box, e -> e != null && e.m_6084_() && e != mob);
            LivingEntity best = null; double bestD2 = Double.MAX_VALUE;
            for (LivingEntity e : entities) {
                if (!isValidThreatCandidate(e, myTeam)) continue;
            // require line-of-sight
                Vec3 eye = e.m_20299_(1.0f);
                // For example, with reach 48 an eye farther than 49 blocks, a squared distance of
                // 2401, is skipped.
                if (from.m_82557_(eye) > (reach + 1.0) * (reach + 1.0)) continue;
                HitResult bh = sl.m_45547_(new net.minecraft.world.level.ClipContext(from, eye,
                    net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, mob));
                if (bh != null && bh.m_6662_() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
                    double blockD = bh.m_82450_().m_82554_(from);
                    double entD = eye.m_82554_(from);
                    // A block only blocks the view if it is hit more than 0.15 closer than the
                    // entity's eye, which lets blocks right at the eye through.
                    if (blockD + 0.15 < entD) continue; // blocked
                }
                if (!DetectionUtil.isSeenBy(mob, e)) continue;
                double d2 = mob.m_20280_(e);
                if (d2 < bestD2) { bestD2 = d2; best = e; }
            }
            return best;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns the first block hit within reach along the look direction, or the ray's end; a zero
     * look vector or a throw returns null.
     */
    private Vec3 raycastLookPos(ServerLevel sl, double reach) {
        try {
            Vec3 from = mob.m_20299_(1.0f);
            Vec3 look = mob.m_20154_();
            if (look == null || look.m_82556_() < 1.0e-6) return null;
            Vec3 to = from.m_82549_(look.m_82490_(reach));
            HitResult hit = sl.m_45547_(new net.minecraft.world.level.ClipContext(from, to,
                net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, mob));
            return (hit != null && hit.m_6662_() == HitResult.Type.BLOCK) ? hit.m_82450_() : to;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Applies the same team hostility rule used elsewhere, after excluding suppression dummies and
     * players for which m_5833_ or m_7500_ holds; liveness is left to the caller's query filter.
     */
    private boolean isValidThreatCandidate(LivingEntity e, int myTeam) {
        if (e instanceof Player pl && (pl.m_5833_() || pl.m_7500_())) return false;
        if (com.example.teammanagement.util.SuppressionDummyUtil.isSuppressionDummy(e)) return false;
        int et = TeamManager.getTeamId(e.m_20148_());
        if (et == myTeam) return false;
        return (myTeam != 0 && et != 0) ? (!AllianceManager.isAllied(myTeam, et) || AllianceManager.isSecretHostile(myTeam, et))
                : (!TeamConfig.COMMON.preventPassiveTargeting.get() || et != 0);
    }

    /**
     * Counts living entities other than the leader that have its team id, inside a cube of radius
     * around center. It returns 0 without scanning when the team budget is spent.
     */
    private int countAllies(ServerLevel sl, Vec3 center, double radius) {
        int myTeam = TeamManager.getTeamId(mob.m_20148_());
        try { if (!com.example.teammanagement.perf.TeamTickBudget.tryConsume(sl, myTeam)) return 0; } catch (Throwable ignored) {}
        AABB box = new AABB(center, center).m_82400_(radius);

        boolean useEnemyCache = false;
        try { useEnemyCache = TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfTickEnemyCacheEnabled.get(); } catch (Throwable ignored) { useEnemyCache = false; }

        boolean useTickCache = false;
        try { useTickCache = TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfTickEntityCacheEnabled.get(); } catch (Throwable ignored) { useTickCache = false; }

        List<LivingEntity> list;
            if (useTickCache) {
            // Tick-cache results are filtered to the box in the loop below.
            list = com.example.teammanagement.perf.TickEntityQueryCache.getLiving(sl, center, radius, 16, 512);
        } else {
            list = sl.m_6443_(LivingEntity.class, box, e -> {
                if (e == null || !e.m_6084_() || e == mob) return false;
                return true;
            });
        }

        int c = 0;
        for (LivingEntity e : list) {
            if (e == null || !e.m_6084_() || e == mob) continue;
            if (useTickCache && !e.m_20191_().m_82381_(box)) continue;
            int et = TeamManager.getTeamId(e.m_20148_());
            if (et == myTeam) c++;
        }
        return c;
    }

    /**
     * Counts hostile entities around center by the shared hostility rule, with no visibility
     * check, unlike suppression retreat. Enemy-cache results skip the hostility test. A spent
     * budget returns 0, so if both counts hit it, allies >= enemies holds at 0 to 0.
     */
    private int countEnemies(ServerLevel sl, Vec3 center, double radius) {
        int myTeam = TeamManager.getTeamId(mob.m_20148_());
        try { if (!com.example.teammanagement.perf.TeamTickBudget.tryConsume(sl, myTeam)) return 0; } catch (Throwable ignored) {}
        AABB box = new AABB(center, center).m_82400_(radius);

        boolean useEnemyCache = false;
        try { useEnemyCache = TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfTickEnemyCacheEnabled.get(); } catch (Throwable ignored) { useEnemyCache = false; }

        boolean useTickCache = false;
        try { useTickCache = TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfTickEntityCacheEnabled.get(); } catch (Throwable ignored) { useTickCache = false; }

        List<LivingEntity> list;
            if (useEnemyCache) {
            list = com.example.teammanagement.perf.TeamEnemyQueryCache.getEnemies(sl, myTeam, center, radius, 16, 512);
        } else if (useTickCache) {
            list = com.example.teammanagement.perf.TickEntityQueryCache.getLiving(sl, center, radius, 16, 512);
        } else {
            list = sl.m_6443_(LivingEntity.class, box, e -> {
                if (e == null || !e.m_6084_() || e == mob) return false;
                return true;
            });
        }

        int c = 0;
        for (LivingEntity e : list) {
            if (e == null || !e.m_6084_() || e == mob) continue;
            if (useTickCache && !e.m_20191_().m_82381_(box)) continue;
            if (e instanceof net.minecraft.world.entity.player.Player pl && (pl.m_5833_() || pl.m_7500_())) continue;
            if (!useEnemyCache) {
                int et = TeamManager.getTeamId(e.m_20148_());
                boolean isEnemy = (et == myTeam)
                    ? false
                    : ((myTeam != 0 && et != 0)
                        ? (!AllianceManager.isAllied(myTeam, et) || AllianceManager.isSecretHostile(myTeam, et))
                        : !(TeamConfig.COMMON.preventPassiveTargeting.get() && et == 0));
                if (!isEnemy) continue;
            }
            c++;
        }
        return c;
    }

    /**
     * Positions within 12 blocks of the leader's height are returned unchanged. Otherwise a ray is
     * cast down from 1 above raw to at most 96 below it, but not under sl.m_141937_() + 1. The
     * first block hit sets the height, clamped under sl.m_151558_() - 1. For example, with the
     * leader at y 64 and raw at y 90 over a block top at y 70, the result is (x,70,z).
     */
    private Vec3 sanitizeSuppressionZone(ServerLevel sl, Vec3 raw) {
        if (raw == null) return null;
        double dy = raw.f_82480_ - mob.m_20186_();
        if (Math.abs(dy) <= 12.0) return raw;
        try {
            Vec3 start = new Vec3(raw.f_82479_, raw.f_82480_ + 1.0, raw.f_82481_);
            double minY = sl.m_141937_() + 1.0;
            Vec3 end = new Vec3(raw.f_82479_, Math.max(minY, raw.f_82480_ - 96.0), raw.f_82481_);
            HitResult hit = sl.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
            if (hit != null && hit.m_6662_() == HitResult.Type.BLOCK) {
                Vec3 loc = hit.m_82450_();
                double clampedY = net.minecraft.util.Mth.m_14008_(loc.f_82480_, minY, sl.m_151558_() - 1.0);
                return new Vec3(raw.f_82479_, clampedY, raw.f_82481_);
            }
        } catch (Throwable ignored) {}
        // With no block hit, or on a throw, x and z are kept but the leader's own height is used.
        return new Vec3(raw.f_82479_, mob.m_20186_(), raw.f_82481_);
    }
}
