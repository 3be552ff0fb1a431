/*
 * Builds a retreat plan with an optional nearby cover stop before a longer-range destination, then
 * tells callers which leg a mob should follow now. planTwoStageRetreat runs two team cover
 * searches against the same threat point: one around the mob and one around the strategic
 * destination. activeStage and activeTarget recheck the plan on each call against the mob's
 * current position. They switch to the strategic leg once the mob is inside the arrival radius of
 * the immediate cover. Integer.MIN_VALUE marks a score for which no search result exists.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.config.TeamConfig;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Two-stage retreat planner: first a nearby cover spot, then the strategic retreat target.
 */
public final class TacticalRetreatPlanner {
    private TacticalRetreatPlanner() {}

    public enum Stage {
        IMMEDIATE_COVER,
        STRATEGIC_RETREAT
    }

    /**
     * @param immediateCover short local cover search result; null means only the strategic stage applies
     * @param strategicDestination long retreat target selected by the caller
     * @param fallbackCover final fallback target
     */
    public record SafetyPlan(Vec3 immediateCover,
                             Vec3 strategicDestination,
                             Vec3 fallbackCover,
                             int immediateCoverScore,
                             int strategicCoverScore,
                             String reason) {
        /**
         * True only when both legs are set; the fallback field plays no part.
         */
        public boolean twoStage() {
            return immediateCover != null && strategicDestination != null;
        }
    }

    public static SafetyPlan planTwoStageRetreat(Mob mob,
                                                 int teamId,
                                                 Vec3 strategicDestination,
                                                 Vec3 threatPos,
                                                 double immediateRadius,
                                                 double strategicRadius,
                                                 int minBlockingHeight,
                                                 int maxSamples) {
        if (mob == null) {
            // Without a mob no search runs, and the caller's destination is passed through
            // unchanged.
            return new SafetyPlan(null, strategicDestination, null, Integer.MIN_VALUE, Integer.MIN_VALUE, "no mob");
        }
        Vec3 mobPos = mob.m_20182_();
        // With no threat given, a point 4 blocks behind the mob along its look vector is used as
        // the threat.
        Vec3 effectiveThreat = threatPos != null ? threatPos : mobPos.m_82546_(mob.m_20154_().m_82490_(4.0));
        // Blocking height and sample count are raised to at least 1 before either search.
        int minH = Math.max(1, minBlockingHeight);
        int samples = Math.max(1, maxSamples);

        CoverFinder.CoverResult immediate = CoverFinder.findCoverForTeamDetailed(
                mob, teamId, mobPos, effectiveThreat, sanitizeRadius(immediateRadius), minH, samples);
        // The strategic search is skipped when no destination is given; the immediate search
        // always runs.
        CoverFinder.CoverResult strategic = strategicDestination == null ? null : CoverFinder.findCoverForTeamDetailed(
                mob, teamId, strategicDestination, effectiveThreat, sanitizeRadius(strategicRadius), minH, samples);

        Vec3 immediateTarget = immediate == null ? null : immediate.position();
        // If the strategic search returns no result, the raw destination is kept, and the fallback
        // field repeats this value.
        Vec3 strategicTarget = strategic == null ? strategicDestination : strategic.position();
        String reason = immediateTarget != null ? "immediate cover then strategic regroup" : "strategic regroup only";
        return new SafetyPlan(
                immediateTarget,
                strategicTarget,
                strategicTarget,
                immediate == null ? Integer.MIN_VALUE : immediate.score(),
                strategic == null ? Integer.MIN_VALUE : strategic.score(),
                reason);
    }

    /** Keeps the caller's existing destination and only wraps it as the final stage. */
    public static SafetyPlan strategicOnlyPlan(Vec3 strategicDestination, String reason) {
        return new SafetyPlan(null, strategicDestination, strategicDestination,
                Integer.MIN_VALUE, Integer.MIN_VALUE, reason);
    }

    public static Stage activeStage(SafetyPlan plan, Vec3 mobPos, double immediateArrivalRadiusSqr) {
        if (plan == null) return Stage.STRATEGIC_RETREAT;
        Vec3 immediate = plan.immediateCover();
        if (immediate == null || mobPos == null) return Stage.STRATEGIC_RETREAT;
        // The squared arrival radius has a floor of 0.25, which is half a block. Example: with the
        // default 4.0 (2 blocks), a mob 1.5 blocks from the cover (2.25 squared) counts as arrived
        // and gets STRATEGIC_RETREAT.
        double radiusSqr = Math.max(0.25, immediateArrivalRadiusSqr);
        return mobPos.m_82557_(immediate) < radiusSqr ? Stage.STRATEGIC_RETREAT : Stage.IMMEDIATE_COVER;
    }

    public static Vec3 activeTarget(SafetyPlan plan, Vec3 mobPos, double immediateArrivalRadiusSqr) {
        if (plan == null) return null;
        if (activeStage(plan, mobPos, immediateArrivalRadiusSqr) == Stage.IMMEDIATE_COVER) {
            return plan.immediateCover();
        }
        // After arrival the order is: strategic destination, then fallback, then the immediate
        // cover when nothing else is set.
        if (plan.strategicDestination() != null) return plan.strategicDestination();
        if (plan.fallbackCover() != null) return plan.fallbackCover();
        return plan.immediateCover();
    }

    /** Same local-step policy as the cover movement helper. */
    public static boolean shouldUseRetreatLocalFallback(MacroPathPlanner.DriveResult result) {
        return result != null && result != MacroPathPlanner.DriveResult.MOVING;
    }

    public static double immediateArrivalRadiusSqr() {
        return 4.0D;
    }

    public static double defaultImmediateRadius() {
        try {
            return TeamConfig.COMMON.fleeCoverSearchRadius.get();
        } catch (Throwable ignored) {
            return 16.0D;
        }
    }

    public static double defaultStrategicRadius() {
        try {
            // The strategic radius is three quarters of the flee radius with a floor of 8. A flee
            // radius of 16 gives 12, and a flee radius of 8 gives 8.
            return Math.max(8.0D, TeamConfig.COMMON.fleeCoverSearchRadius.get() * 0.75D);
        } catch (Throwable ignored) {
            return 12.0D;
        }
    }

    private static double sanitizeRadius(double radius) {
        // NaN, infinite, zero or negative radii become 8.
        return (Double.isNaN(radius) || Double.isInfinite(radius) || radius <= 0.0D) ? 8.0D : radius;
    }
}
