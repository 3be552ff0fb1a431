/*
 * Keeps one movement plan per mob and, on each call, drives the mob along that plan one segment at
 * a time toward a target. tryDriveTowardsDetailed drops a plan in three cases: it has passed its
 * tick lifetime, its target has moved more than 8 blocks, or it has hit its retry limit. It then
 * builds a new plan when the scheduler grants a path attempt. Building first asks a per-mob
 * NavigationArbiter which layer to use. A non-IMMEDIATE layer tries a reserved regional route;
 * otherwise edges from IntentPlanner or MacroAStar are compacted into typed segments. Plans and
 * arbiters live in weak maps keyed by mob, and removing a plan releases its regional reservation
 * when it holds one.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.ai.intent.IntentContext;
import com.example.teammanagement.ai.intent.IntentPlanner;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.nav.MobTraversalProfile;
import com.example.teammanagement.nav.NavEdge;
import com.example.teammanagement.nav.NavNode;
import com.example.teammanagement.nav.NavResolutionPolicy;
import com.example.teammanagement.nav.NavigationArbiter;
import com.example.teammanagement.nav.RegionalRoute;
import com.example.teammanagement.nav.RegionalRoutePlanner;
import com.example.teammanagement.nav.RegionalTrafficCoordinator;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Macro Path Planner.
 *
 * Layers a segment-aware macro-planning FSM on top of MacroAStar / IntentAStar.
 * Converts low-level GraphEdge sequences into typed movement Segments and
 * drives them one at a time (WALK, CLIMB, FALL, GAP_JUMP, WINDOW).
 *
 * <p>Also handles:
 * <ul>
 *   <li>Plan TTL / stale cleanup</li>
 *   <li>Periodic replanning (rebuild when target moves > 8 blocks)</li>
 *   <li>Regional-first planning for long-distance targets before macro layers</li>
 * </ul>
 *
 * <p><b>Offscreen authority:</b> all planning respects
 * {@link OffscreenAiUtil#isOffscreen} — offscreen mobs do zero planning or
 * movement.</p>
 */
public final class MacroPathPlanner {

    // ─── Types ─────────────────────────────────────────────────

    /** Movement segment kind — determines how the planner drives the mob. */
    public enum SegmentKind {
        /**
         * Each value comes from compact, which maps graph edge kinds, or from toSegmentKind, which
         * maps regional edge kinds. CLIMB and FALL are the only kinds whose arrival check also
         * requires vertical closeness.
         */
        WALK, CLIMB, FALL, GAP_JUMP, WINDOW
    }

    /**
     * MOVING means a segment was driven on this call. BLOCKED_BY_RESERVATION means a regional
     * route existed but its reservation was refused. FAILED covers every other case: offscreen, no
     * plan, a finished plan or a failed drive.
     */
    public enum DriveResult {
        MOVING,
        BLOCKED_BY_RESERVATION,
        FAILED
    }

    /** A single movement segment in the macro plan. */
    public static final class Segment {
        public final SegmentKind kind;
        public final Vec3 from;
        /**
         * For the last segment of any plan this is the caller's exact target rather than a cell or
         * node center.
         */
        public final Vec3 to;
        /**
         * One of three values: the sum of merged WALK edge costs, a single edge's cost, or, for
         * regional segments, node distance plus hazard penalty.
         */
        public final double estimatedCost;

        public Segment(SegmentKind kind, Vec3 from, Vec3 to, double estimatedCost) {
            this.kind = kind;
            this.from = from;
            this.to = to;
            this.estimatedCost = estimatedCost;
        }
    }

    /** Planning state for one mob (transient, rebuilt after stale). */
    static final class MacroPlan {
        final List<Segment> segments;
        final Vec3          originalTarget;
        /**
         * Absolute tick after which isStale rejects the plan; it equals the creation tick plus the
         * TTL.
         */
        final long          expiresAt;
        /**
         * True only for plans built from a regional route whose reservation was accepted;
         * removePlan releases the reservation only in that case.
         */
        final boolean       regionalReservation;
        /**
         * Index of the segment being driven. advanceIfArrived increments it, and a value equal to
         * segments.size() means the plan is finished.
         */
        int                 currentIdx;
        /**
         * Reset to zero on every arrival; isStale forces a rebuild once it reaches 2.
         */
        int                 segmentRetryCount;

        /**
         * Shorthand for a plan that holds no regional reservation.
         */
        MacroPlan(List<Segment> segments, Vec3 originalTarget, long createdAt, long ttl) {
            this(segments, originalTarget, createdAt, ttl, false);
        }

        MacroPlan(List<Segment> segments, Vec3 originalTarget, long createdAt, long ttl, boolean regionalReservation) {
            this.segments       = segments;
            this.originalTarget = originalTarget;
            this.expiresAt      = createdAt + ttl;
            this.regionalReservation = regionalReservation;
            this.currentIdx     = 0;
            this.segmentRetryCount = 0;
        }
    }

    // ──── State ─────────────────────────────────────────────────

    private static final WeakHashMap<Mob, MacroPlan> STATE =
            new WeakHashMap<>();
    /**
     * One NavigationArbiter per mob, created lazily by arbiterFor. Entries are never removed here;
     * the weak keys let them go away with the mob.
     */
    private static final WeakHashMap<Mob, NavigationArbiter> ARBITERS =
            new WeakHashMap<>();

    /** Plan TTL in ticks. */
    private static final long PLAN_TTL_TICKS = 100L; // 5 seconds
    /** Target movement threshold to invalidate plan. */
    private static final double TARGET_MOVED_THRESHOLD_SQ = 8.0 * 8.0; // 8 blocks

    private MacroPathPlanner() {}

    // ──── Public API ─────────────────────────────────────────────

    /**
     * Try to plan+start movement along a macro route toward {@code target}.
     * Segment-aware: climb segments route to StrategicClimbManager,
     * fall segments use NodeRouter, walk segments use NodeRouter.
     */
    public static boolean tryDriveTowards(Mob mob, Vec3 target, double speed) {
        // Collapses the detailed result, so BLOCKED_BY_RESERVATION counts as not moving, the same
        // as FAILED.
        return tryDriveTowardsDetailed(mob, target, speed) == DriveResult.MOVING;
    }

    /**
     * Example: a plan built at tick 1000 expires after tick 1100. A call at tick 1101 with the
     * same target removes that plan and builds a fresh one if the scheduler allows.
     */
    public static DriveResult tryDriveTowardsDetailed(Mob mob, Vec3 target, double speed) {
        boolean offscreen;
        // Any exception thrown by the offscreen check is reported as FAILED instead of
        // propagating.
        try { offscreen = isOffscreen(mob); } catch (Throwable t) { return DriveResult.FAILED; }
        // Offscreen mobs get no planning or movement, but an existing plan is kept, along with any
        // reservation it holds.
        if (offscreen) return DriveResult.FAILED;
        if (mob == null || mob.m_9236_() == null) return DriveResult.FAILED;

        // now is compared against expiresAt and also becomes the creation tick of a newly built
        // plan.
        long now = mob.m_9236_().m_46467_();
        MacroPlan plan = STATE.get(mob);

        // Check staleness
        if (plan != null && isStale(plan, target, now)) {
            // Stale plans go through removePlan so that a held regional reservation is released
            // before the rebuild.
            removePlan(mob);
            plan = null;
        }

        // Build new plan if needed
        if (plan == null) {
            // Plan building is rate-limited by the scheduler; when no attempt is available, this
            // call fails without touching any state.
            if (!PathTaskScheduler.tryConsumePathAttempt(mob.m_9236_())) {
                return DriveResult.FAILED;
            }
            PlanBuildResult built = buildPlan(mob, target);
            PFStats.countMacroPlan(!built.segments().isEmpty());
            if (built.segments().isEmpty()) {
                // An empty build result is not stored, so the next call tries to plan again.
                return built.blockedByReservation() ? DriveResult.BLOCKED_BY_RESERVATION : DriveResult.FAILED;
            }
            // The target passed on this call becomes originalTarget; later targets are measured
            // against it for the 8-block check.
            plan = new MacroPlan(built.segments(), target, now, PLAN_TTL_TICKS, built.regionalReservation());
            STATE.put(mob, plan);
        }

        // Drive the current segment
        Segment current = plan.currentIdx < plan.segments.size()
                ? plan.segments.get(plan.currentIdx) : null;
        // Defensive check: a stored plan whose index has run past the end is dropped.
        if (current == null) {
            removePlan(mob);
            return DriveResult.FAILED;
        }

        Vec3 mobPos = mob.m_20182_();

        // Check segment arrival (generous threshold — 1.5 blocks)
        if (advanceIfArrived(plan, mobPos)) {
            // Arriving at the last segment ends the plan and reports FAILED, which
            // shouldUseLocalFallback treats as a fallback case.
            if (plan.currentIdx >= plan.segments.size()) {
                removePlan(mob);
                return DriveResult.FAILED;
            }
            current = plan.segments.get(plan.currentIdx);
        }

        // Route to the segment's target point
        if (!driveSegment(mob, current, speed)) {
            removePlan(mob);
            return DriveResult.FAILED;
        }
        return DriveResult.MOVING;
    }

    /**
     * Only FAILED asks for local fallback; BLOCKED_BY_RESERVATION does not.
     */
    public static boolean shouldUseLocalFallback(DriveResult result) {
        return result == DriveResult.FAILED;
    }

    // ──── Internal ──────────────────────────────────────────────

    /** Remove plan and release its regional reservation, if any. */
    private static void removePlan(Mob mob) {
        // The plan is removed first. The UUID lookup is guarded, so an exception there skips the
        // release instead of escaping.
        MacroPlan removed = STATE.remove(mob);
        UUID ownerUuid = null;
        try { ownerUuid = mob.m_20148_(); } catch (Throwable ignored) {}
        releaseReservationForPlan(ownerUuid, removed);
    }

    private static void releaseReservationForPlan(UUID ownerUuid, MacroPlan removed) {
        // A missing plan, a missing owner or a plan without a regional reservation makes this a
        // no-op.
        if (ownerUuid == null || removed == null || !removed.regionalReservation) return;
        try {
            // Exceptions from the coordinator are swallowed, so removal always completes.
            RegionalTrafficCoordinator.release(ownerUuid);
        } catch (Throwable ignored) {
        }
    }

    /** Check if a plan is stale and needs rebuild. */
    private static boolean isStale(MacroPlan plan, Vec3 newTarget, long now) {
        // The comparison is strict: a plan created at tick 1000 with a TTL of 100 is still valid
        // at tick 1100.
        if (now > plan.expiresAt) return true;
        // Squared distance is compared against 64. A target that moved exactly 8 blocks keeps the
        // plan; one that moved 8.1 blocks rebuilds it.
        if (plan.originalTarget.m_82557_(newTarget) >
                TARGET_MOVED_THRESHOLD_SQ) return true;
        if (plan.segmentRetryCount >= 2) return true; // allow 2 segment retries before full rebuild
        return false;
    }

    /**
     * Build a macro plan by invoking the IntentAStar/MacroAStar pipeline.
     * The result is split into typed Segments.
     */
    private static PlanBuildResult buildPlan(Mob mob, Vec3 target) {
        // Goal coordinates are floored, so a target coordinate of -0.5 maps to block -1 rather
        // than 0.
        BlockPos start = mob.m_20183_();
        BlockPos goal  = new BlockPos(
                (int) Math.floor(target.f_82479_),
                (int) Math.floor(target.f_82480_),
                (int) Math.floor(target.f_82481_));

        // If the arbiter call throws, selectedMappedLayer returns IMMEDIATE, which skips regional
        // planning entirely.
        NavResolutionPolicy.Layer mappedLayer = selectedMappedLayer(mob, target);
        if (mappedLayer != NavResolutionPolicy.Layer.IMMEDIATE) {
            RegionalPlanAttempt regional = tryBuildRegionalPlan(mob, target, mappedLayer);
            // A refused reservation ends planning here; the local planners are not tried.
            if (regional.blockedByReservation()) {
                return PlanBuildResult.blocked();
            }
            if (!regional.segments().isEmpty()) {
                // Regional segments mark the plan as holding a reservation, so removal later
                // releases it.
                return new PlanBuildResult(regional.segments(), true, false);
            }
        }

        // Stage 1: Build intent context
        IntentContext ctx = IntentPlanner.buildContext(mob, target, true, false);
        // Reached when the layer is IMMEDIATE, or when regional planning found no usable route.
        IntentPlanner.PlannerSelection sel =
                IntentPlanner.selectPlanner(mob, start, goal, ctx);

        List<WalkabilityGraph.GraphEdge> edges;
        // IntentAStar edges are used only when that planner was chosen and returned a non-null
        // list. Otherwise MacroAStar searches from the mob's block to the floored goal.
        if (sel.kind() == IntentPlanner.PlannerKind.INTENT_ASTAR
                && sel.edges() != null) {
            edges = sel.edges();
        } else {
            // Stage 2: Plain MacroAStar fallback
            edges = MacroAStar.search(mob, start, goal);
        }

        // An empty edge list compacts to no segments, which the caller reports as FAILED.
        return new PlanBuildResult(compact(edges, target), false, false);
    }

    /**
     * Example: a mob at (0,64,0) with a target at (30,70,40) passes 2500 as the squared horizontal
     * distance and 6 as the vertical difference, along with the configured threshold.
     */
    private static NavResolutionPolicy.Layer selectedMappedLayer(Mob mob, Vec3 target) {
        try {
            Vec3 pos = mob.m_20182_();
            double dx = pos.f_82479_ - target.f_82479_;
            double dz = pos.f_82481_ - target.f_82481_;
            double horizontalDistanceSq = dx * dx + dz * dz;
            double verticalDeltaAbs = Math.abs(pos.f_82480_ - target.f_82480_);
            // A missing world gives the arbiter tick 0.
            long now = mob.m_9236_() == null ? 0L : mob.m_9236_().m_46467_();
            return arbiterFor(mob).select(
                    horizontalDistanceSq,
                    verticalDeltaAbs,
                    regionalDistanceThreshold(),
                    now);
        } catch (Throwable ignored) {
            return NavResolutionPolicy.Layer.IMMEDIATE;
        }
    }

    private static NavigationArbiter arbiterFor(Mob mob) {
        return ARBITERS.computeIfAbsent(mob, ignored -> new NavigationArbiter());
    }

    /**
     * Uses the configured threshold, or 32 if reading the config throws, and never returns less
     * than 4; for example, a configured 2 becomes 4.
     */
    private static double regionalDistanceThreshold() {
        double threshold;
        try {
            threshold = TeamConfig.COMMON.longDistanceThreshold.get();
        } catch (Throwable ignored) {
            threshold = 32.0;
        }
        return Math.max(4.0, threshold);
    }

    private static RegionalPlanAttempt tryBuildRegionalPlan(Mob mob, Vec3 target, NavResolutionPolicy.Layer layer) {
        try {
            // The dimension id string selects which registered regional graph to search.
            String dimensionKey = mob.m_9236_().m_46472_().m_135782_().toString();
            MobTraversalProfile profile = MobTraversalProfile.from(mob);
            return RegionalRoutePlanner.routeRegisteredGraph(dimensionKey, mob.m_20182_(), target, profile)
                    .map(route -> {
                        // Success is recorded as soon as a route is found, before the reservation
                        // is tried, so a refused reservation still counts as a layer success.
                        arbiterFor(mob).recordSuccess(layer);
                        return reserveRegionalRoute(mob.m_20148_(), route, mob.m_9236_().m_46467_(), target);
                    })
                    .orElseGet(() -> {
                        // No route counts as a layer failure at the current tick.
                        arbiterFor(mob).recordFailure(layer, mob.m_9236_().m_46467_());
                        return RegionalPlanAttempt.noRoute();
                    });
        } catch (Throwable ignored) {
            // Any exception also counts as a layer failure. Recording it is guarded separately so
            // that nothing escapes.
            try {
                long now = mob == null || mob.m_9236_() == null ? 0L : mob.m_9236_().m_46467_();
                arbiterFor(mob).recordFailure(layer, now);
            } catch (Throwable ignoredRecord) {
            }
            return RegionalPlanAttempt.noRoute();
        }
    }

    private static RegionalPlanAttempt reserveRegionalRoute(UUID ownerUuid, RegionalRoute route, long now, Vec3 target) {
        boolean reserved = false;
        try {
            // The reservation lasts the larger of 120 ticks and the plan TTL; with a TTL of 100 it
            // runs for 120 ticks.
            boolean accepted = RegionalTrafficCoordinator
                    .tryReserve(ownerUuid, route, now, (int) Math.max(120, PLAN_TTL_TICKS))
                    .accepted();
            if (!accepted) {
                return RegionalPlanAttempt.blocked();
            }
            // Set before segment conversion so the catch block knows whether a release is owed.
            reserved = true;
            List<Segment> segments = fromRegionalRoute(route, target);
            // An accepted route that yields no segments gives its reservation back and is reported
            // as no route, not as blocked.
            if (segments.isEmpty()) {
                RegionalTrafficCoordinator.release(ownerUuid);
                reserved = false;
                return RegionalPlanAttempt.noRoute();
            }
            return RegionalPlanAttempt.reserved(segments);
        } catch (Throwable ignored) {
            // Exceptions after a successful reservation release it before reporting no route.
            if (reserved) {
                RegionalTrafficCoordinator.release(ownerUuid);
            }
            return RegionalPlanAttempt.noRoute();
        }
    }

    /** Advance to next segment if mob reached current segment target. */
    private static boolean advanceIfArrived(MacroPlan plan, Vec3 mobPos) {
        // There is nothing to advance once the plan is finished.
        if (plan.currentIdx >= plan.segments.size()) return false;
        Segment s = plan.segments.get(plan.currentIdx);
        double dx = s.to.f_82479_ - mobPos.f_82479_;
        double dz = s.to.f_82481_ - mobPos.f_82481_;
        // Arrival needs a horizontal distance under 1.5; height is checked only for CLIMB and
        // FALL. Example: for a WALK target at (10,64,10), a mob at (9,70,10) has arrived
        // (horizontal distance 1, height ignored). As a CLIMB the same mob has not arrived,
        // because the height difference is 6.
        double horiz = Math.sqrt(dx * dx + dz * dz);
        double dy = Math.abs(s.to.f_82480_ - mobPos.f_82480_);
        boolean vertical = s.kind == SegmentKind.CLIMB || s.kind == SegmentKind.FALL;
        if (horiz < 1.5 && (!vertical || dy < 1.5)) {
            plan.currentIdx++;
            // Each new segment starts with a clean retry count.
            plan.segmentRetryCount = 0;
            return true;
        }
        return false;
    }

    /** Drive mob toward current segment's target using appropriate method. */
    private static boolean driveSegment(Mob mob, Segment seg, double speed) {
        // Returns whether movement was started; a false result makes the caller drop the whole
        // plan.
        switch (seg.kind) {
            case WALK: {
                // Walk segments: route via NodeRouter
                try {
                    // NodeRouter supplies a waypoint toward the segment end, and NavLimiter's
                    // result is returned directly as the drive result.
                    Vec3 wp = NodeRouter.getWaypoint(mob, seg.to);
                    return NavLimiter.maybeMoveTo(mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, speed);
                } catch (Throwable ignored) { return false; }
            }
            case FALL: {
                // Fall segments: route via NodeRouter
                try {
                    Vec3 wp = NodeRouter.getWaypoint(mob, seg.to);
                    return NavLimiter.maybeMoveTo(mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, speed);
                } catch (Throwable ignored) { return false; }
            }
            // GAP_JUMP and WINDOW segments are driven exactly the way WALK and FALL segments are.
            case GAP_JUMP: {
                try {
                    Vec3 wp = NodeRouter.getWaypoint(mob, seg.to);
                    return NavLimiter.maybeMoveTo(mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, speed);
                } catch (Throwable ignored) { return false; }
            }
            case WINDOW: {
                try {
                    Vec3 wp = NodeRouter.getWaypoint(mob, seg.to);
                    return NavLimiter.maybeMoveTo(mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, speed);
                } catch (Throwable ignored) { return false; }
            }
            case CLIMB: {
                // Climb segments: delegate to StrategicClimbManager
                if (StrategicClimbManager.isClimbCapableTeamMob(mob)) {
                    StrategicClimbManager.requestClimb(mob);
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Offscreen check; the test oracle overrides the real check when set.
     */
    private static boolean isOffscreen(Mob mob) {
        // The volatile field is read once into a local, so the null check and the returned value
        // always match.
        Boolean oracle = OFFSCREEN_ORACLE;
        if (oracle != null) return oracle;
        return OffscreenAiUtil.isOffscreen(mob);
    }

    // ──── Segment Compaction ────────────────────────────────────

    /**
     * Compact a list of GraphEdge into typed Segments. Consecutive WALK edges
     * are merged into one WALK segment. Each non-walk edge becomes its own
     * typed segment with from-cell and to-cell.
     */
    static List<Segment> compact(List<WalkabilityGraph.GraphEdge> edges, Vec3 finalTarget) {
        List<Segment> out = new ArrayList<>();
        // An empty edge list gives an empty, modifiable list.
        if (edges.isEmpty()) return out;

        int i = 0;
        while (i < edges.size()) {
            WalkabilityGraph.GraphEdge e = edges.get(i);
            if (e.kind == WalkabilityGraph.EdgeKind.WALK) {
                // Merge consecutive WALK edges
                int j = i;
                double cost = 0;
                // Example: edges WALK, WALK, CLIMB_UP, WALK produce three segments, WALK, CLIMB
                // and WALK. The first WALK costs the sum of both merged edges.
                while (j < edges.size() && edges.get(j).kind == WalkabilityGraph.EdgeKind.WALK) {
                    cost += edges.get(j).cost;
                    j++;
                }
                // Only edge end cells are read. A segment starts at the previous edge's end cell,
                // and the first segment starts at the first edge's own end cell.
                BlockPos fromCell = (i == 0)
                        ? edges.get(0).to
                        : edges.get(i - 1).to;
                // The merged WALK segment ends at the end cell of its last WALK edge.
                BlockPos toCell = edges.get(j - 1).to;
                out.add(new Segment(
                        SegmentKind.WALK,
                        Vec3.m_82539_(fromCell),
                        Vec3.m_82539_(toCell),
                        cost));
                i = j;
            } else {
                SegmentKind kind;
                // Unrecognized edge kinds become WALK segments, but they are never merged with
                // neighboring WALK edges.
                switch (e.kind) {
                    case CLIMB_UP:    kind = SegmentKind.CLIMB;   break;
                    case FALL_DOWN:   kind = SegmentKind.FALL;    break;
                    case GAP_JUMP:    kind = SegmentKind.GAP_JUMP; break;
                    case WINDOW:      kind = SegmentKind.WINDOW;  break;
                    default:          kind = SegmentKind.WALK;    break;
                }
                SegmentKind k = kind;
                BlockPos fromCell = (i == 0)
                        ? e.to
                        : edges.get(i - 1).to;
                out.add(new Segment(k,
                        Vec3.m_82539_(fromCell),
                        Vec3.m_82539_(e.to),
                        e.cost));
                i++;
            }
        }
        // Last segment target: use the actual finalTarget, not a cell center
        if (!out.isEmpty()) {
            // Replacing the last target with finalTarget makes the final arrival check measure
            // against the exact requested point; the cost is unchanged.
            Segment last = out.get(out.size() - 1);
            out.set(out.size() - 1, new Segment(last.kind, last.from, finalTarget,
                    last.estimatedCost));
        }
        return out;
    }

    // ──── Test Hooks ─────────────────────────────────────────────

    /** Package-private: create a synthetic plan for testing. */
    static MacroPlan makePlanForTest(List<Segment> segs, Vec3 target, long now) {
        return new MacroPlan(segs, target, now, PLAN_TTL_TICKS);
    }

    /** Plan TTL in ticks, exposed for tests. */
    public static long planTtlTicksForTest() { return PLAN_TTL_TICKS; }

    static MacroPlan makePlanForTest(
            List<Segment> segs, Vec3 target, long now, boolean regionalReservation) {
        return new MacroPlan(segs, target, now, PLAN_TTL_TICKS, regionalReservation);
    }

    static void releaseReservationForPlanForTest(UUID ownerUuid, MacroPlan plan) {
        releaseReservationForPlan(ownerUuid, plan);
    }

    static RegionalPlanAttempt reserveRegionalRouteForTest(UUID ownerUuid, RegionalRoute route, long now) {
        // Uses the last node's position as the target, or Vec3.f_82478_ when the route is null or
        // has no nodes.
        Vec3 target = route == null || route.nodes().isEmpty()
                ? Vec3.f_82478_
                : nodePosition(route.nodes().get(route.nodes().size() - 1));
        return reserveRegionalRoute(ownerUuid, route, now, target);
    }

    static List<Segment> fromRegionalRouteForTest(RegionalRoute route, Vec3 finalTarget) {
        return fromRegionalRoute(route, finalTarget);
    }

    /**
     * Empty segments with blockedByReservation false mean no route. reserved stores an
     * unmodifiable copy of the segment list.
     */
    record RegionalPlanAttempt(List<Segment> segments, boolean blockedByReservation) {
        private static RegionalPlanAttempt noRoute() {
            return new RegionalPlanAttempt(List.of(), false);
        }

        private static RegionalPlanAttempt blocked() {
            return new RegionalPlanAttempt(List.of(), true);
        }

        private static RegionalPlanAttempt reserved(List<Segment> segments) {
            return new RegionalPlanAttempt(List.copyOf(segments), false);
        }
    }

    /**
     * regionalReservation is true only for regional plans, and blocked results always carry no
     * segments.
     */
    private record PlanBuildResult(List<Segment> segments, boolean regionalReservation, boolean blockedByReservation) {
        private static PlanBuildResult blocked() {
            return new PlanBuildResult(List.of(), false, true);
        }
    }

    /**
     * Edge i joins node i to node i+1, so the route must hold one more node than edges. The last
     * segment ends at finalTarget instead of its node.
     */
    private static List<Segment> fromRegionalRoute(RegionalRoute route, Vec3 finalTarget) {
        if (route == null || route.edges().isEmpty()) return List.of();
        List<Segment> out = new ArrayList<>();
        for (int i = 0; i < route.edges().size(); i++) {
            NavEdge edge = route.edges().get(i);
            NavNode from = route.nodes().get(i);
            NavNode to = route.nodes().get(i + 1);
            Vec3 fromPos = nodePosition(from);
            Vec3 toPos = i == route.edges().size() - 1 ? finalTarget : nodePosition(to);
            out.add(new Segment(toSegmentKind(edge.kind()), fromPos, toPos, regionalSegmentCost(edge, from, to)));
        }
        return out;
    }

    private static SegmentKind toSegmentKind(NavEdge.Kind kind) {
        // The mapping is one-to-one. The switch expression has no default, so each NavEdge.Kind it
        // sees must be one of the listed values.
        return switch (kind) {
            case WALK -> SegmentKind.WALK;
            case CLIMB -> SegmentKind.CLIMB;
            case FALL -> SegmentKind.FALL;
            case GAP_JUMP -> SegmentKind.GAP_JUMP;
            case WINDOW -> SegmentKind.WINDOW;
        };
    }

    private static Vec3 nodePosition(NavNode node) {
        // Centers the node horizontally and keeps its y unchanged; for example, node (3,64,-2)
        // becomes (3.5,64,-1.5).
        return new Vec3(node.x() + 0.5, node.y(), node.z() + 0.5);
    }

    private static double regionalSegmentCost(NavEdge edge, NavNode from, NavNode to) {
        double dx = from.x() - to.x();
        double dy = from.y() - to.y();
        double dz = from.z() - to.z();
        // Example: nodes 3 apart horizontally and 4 apart vertically with a hazard penalty of 2
        // cost 5 + 2 = 7. A negative penalty adds nothing, and identical nodes cost 0.001.
        return Math.max(0.001, Math.sqrt(dx * dx + dy * dy + dz * dz))
                + Math.max(0.0, edge.hazardPenalty());
    }

    /** Package-private: check segment advancement on synthetic plan. */
    static boolean checkSegmentArrivalForTest(MacroPlan plan, Vec3 mobPos) {
        return advanceIfArrived(plan, mobPos);
    }

    // ── Gate-safe offscreen override (tests only) ──
    private static volatile Boolean OFFSCREEN_ORACLE = null;

    /**
     * While set, the oracle's value replaces the real offscreen check in isOffscreen.
     */
    static void setOffscreenOracleForTest(boolean val) { OFFSCREEN_ORACLE = val; }
    static void clearOffscreenOracleForTest() { OFFSCREEN_ORACLE = null; }

    // ── Debug diagnostics ──

    private static String fmt(Vec3 v) {
        // Formats each component to one decimal place; for example, (1.26, 64, -3) becomes
        // "1.3,64.0,-3.0".
        if (v == null) return "null";
        return String.format("%.1f,%.1f,%.1f", v.f_82479_, v.f_82480_, v.f_82481_);
    }

    private static String kindCounts(List<WalkabilityGraph.GraphEdge> edges) {
        // Produces a summary such as W:3,C:1,F:0,G:0,WIN:0. Edge kinds outside these five are not
        // counted.
        int w = 0, c = 0, f = 0, g = 0, win = 0;
        for (var e : edges) {
            switch (e.kind) {
                case WALK: w++; break;
                case CLIMB_UP: c++; break;
                case FALL_DOWN: f++; break;
                case GAP_JUMP: g++; break;
                case WINDOW: win++; break;
            }
        }
        return "W:" + w + ",C:" + c + ",F:" + f + ",G:" + g + ",WIN:" + win;
    }

    /**
     * Repeats isStale's checks in the same order and labels the first one that matches.
     */
    private static String staleReason(MacroPlan plan, Vec3 newTarget, long now) {
        if (now > plan.expiresAt) return "stale-ttl";
        if (plan.originalTarget.m_82557_(newTarget) > TARGET_MOVED_THRESHOLD_SQ) return "stale-target-moved";
        if (plan.segmentRetryCount >= 2) return "stale-retries";
        return "fresh";
    }
}
