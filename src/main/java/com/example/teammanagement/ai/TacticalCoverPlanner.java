/*
 * Wraps cover searches with a per-mode quality filter and moves a mob toward a chosen cover point.
 * Both find methods delegate to the cover finder, team-aware or solo, and pass the raw result
 * through fromResult. fromResult drops results that lack a position or score below the mode's
 * minimum. moveToCover is separate from the search: it tries a world-border nudge first, then
 * regional macro pathing, then a local waypoint step.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.team.SquadCoordinator;

import java.util.Optional;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Shared cover policy for combat behaviors.
 *
 * Centralizes the reusable parts of cover handling:
 * team-aware search, solo search, cover quality, and defensive travel.
 */
public final class TacticalCoverPlanner {
    private TacticalCoverPlanner() {}

    /** Cover intent used for quality thresholds and readable diagnostics. */
    public enum Mode {
        AMBUSH,
        SUPPRESSION,
        DOWNED,
        FLEE
    }

    public record CoverPlan(Vec3 position, int score, Mode mode, String reason) {}

    public static Optional<CoverPlan> findTeamCover(Mob mob,
                                                    int teamId,
                                                    Mode mode,
                                                    Vec3 searchCenter,
                                                    Vec3 threatPos,
                                                    double radius,
                                                    int minBlockingHeight,
                                                    int maxSamples) {
        CoverFinder.CoverResult result = CoverFinder.findCoverForTeamDetailed(
                mob, teamId, searchCenter, threatPos, radius, minBlockingHeight, maxSamples);
        return fromResult(mode, result);
    }

    public static Optional<CoverPlan> findSoloCover(Mob mob,
                                                    Mode mode,
                                                    Vec3 searchCenter,
                                                    Vec3 threatPos,
                                                    double radius,
                                                    int minBlockingHeight,
                                                    int maxSamples) {
        CoverFinder.CoverResult result = CoverFinder.findCoverDetailed(
                mob, searchCenter, threatPos, radius, minBlockingHeight, maxSamples);
        return fromResult(mode, result);
    }

    public static Optional<CoverPlan> fromResult(Mode mode, CoverFinder.CoverResult result) {
        // A null mode, a null result or a result without a position all give empty, so callers
        // only need to check the Optional.
        if (mode == null || result == null || result.position() == null) return Optional.empty();
        int score = result.score();
        // Example: a score of 4 passes for DOWNED or FLEE (minimum 1) but is rejected for
        // SUPPRESSION (minimum 5).
        if (score < minimumScore(mode)) return Optional.empty();
        return Optional.of(new CoverPlan(result.position(), score, mode, reason(mode)));
    }

    public static boolean shouldUseCoverLocalFallback(MacroPathPlanner.DriveResult result) {
        // A null result gives false, so moveToCover stops instead of stepping locally. Every
        // non-null result other than MOVING allows the local step.
        return result != null && result != MacroPathPlanner.DriveResult.MOVING;
    }

    /** Moves toward cover, trying regional macro pathing before local waypoint navigation. */
    public static boolean moveToCover(Mob mob, Vec3 target, double speed) {
        if (mob == null || target == null) return false;
        // A border nudge counts as movement and skips all pathing for this call.
        if (WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, speed)) return true;
        if (SquadCoordinator.shouldUseRegionalMovement(mob.m_20182_(), target)) {
            MacroPathPlanner.DriveResult regional = MacroPathPlanner.tryDriveTowardsDetailed(mob, target, speed);
            if (regional == MacroPathPlanner.DriveResult.MOVING) return true;
            // Reached only when the regional drive did not move; a null drive result ends the call
            // here with false.
            if (!shouldUseCoverLocalFallback(regional)) return false;
        }
        // The local step heads for the next router waypoint. Any throwable from routing or from
        // that move falls back to a straight move to the target.
        try {
            Vec3 hop = NodeRouter.getWaypoint(mob, target);
            return NavLimiter.maybeMoveTo(mob, hop.f_82479_, hop.f_82480_, hop.f_82481_, speed);
        } catch (Throwable ignored) {
            return NavLimiter.maybeMoveTo(mob, target.f_82479_, target.f_82480_, target.f_82481_, speed);
        }
    }

    private static int minimumScore(Mode mode) {
        return switch (mode) {
            case AMBUSH -> ambushThreshold();
            // These minimums are fixed; only AMBUSH reads its threshold from config.
            case SUPPRESSION -> 5;
            case DOWNED, FLEE -> 1;
        };
    }

    private static int ambushThreshold() {
        try {
            return TeamConfig.COMMON.ambushCoverQualityThreshold.get();
        } catch (Throwable ignored) {
            // Used when the config value cannot be read.
            return 12;
        }
    }

    private static String reason(Mode mode) {
        return switch (mode) {
            case AMBUSH -> "ambush cover";
            case SUPPRESSION -> "suppression wave cover";
            case DOWNED -> "downed crawl cover";
            case FLEE -> "flee cover";
        };
    }
}
