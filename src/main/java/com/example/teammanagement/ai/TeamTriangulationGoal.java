/*
 * Drives a team leader toward a destination chosen by TeamTriangulationManager while its team's
 * order is MARCH and it cannot see a living target. The m_8036_ check validates the mob: it must
 * be on a server level, not downed, without the reviving-lock tag, allowed directive goals, and
 * the leader of a positive team id. It then scans for a destination on a throttled interval.
 * m_8045_ repeats most guards and ends within 1.5 blocks of the destination. Movement runs on a
 * separate repath throttle, and m_8041_ clears every cached field so the next activation rescans.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.ai.gap.GapJumpManager;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.orders.TeamTriangulationManager;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.Vec3;

/**
 * Team leader goal under a MARCH order: while the current target is not seen,
 * periodically scans for a triangulation target and paths toward it.
 */
public class TeamTriangulationGoal extends Goal {

    private final Mob mob;

    /**
     * Cached by m_8036_ and reused by m_8045_, which ends the goal once the mob's team id no
     * longer matches it.
     */
    private int teamId;
    private Vec3 dest;
    private long lastScanTick = -1L;
    private long lastRepathTick = -1L;

    public TeamTriangulationGoal(Mob mob) {
        this.mob = mob;
        // Claims only the MOVE flag, so goals using other flags can run alongside this one.
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;
        try {
            // An exception from the downed check is swallowed, so the mob is treated as not
            // downed.
            if (DownedManager.isEnabled() && DownedManager.isDowned(mob)) return false;
        } catch (Throwable ignored) {}
        try {
            if (mob.m_19880_().contains("tm_reviving_lock")) return false;
        } catch (Throwable ignored) {}
        if (OffscreenAiUtil.shouldDisableDirectiveGoals(mob)) return false;
        teamId = TeamManager.getTeamId(mob.m_20148_());
        if (teamId <= 0) return false;
        if (TeamManager.getRole(mob.m_20148_()) != TeamRole.LEADER) return false;

        LivingEntity leaderEnt = TeamManager.getLeaderEntity(teamId);
        // The registered leader entity must be this very mob, not just any mob holding the LEADER
        // role.
        if (!(leaderEnt instanceof Mob) || leaderEnt != mob) return false;

        TeamOrders.Order order = TeamOrders.getOrder(teamId);
        if (order != TeamOrders.Order.MARCH) return false;

        LivingEntity cur = mob.m_5448_();
        if (cur != null && cur.m_6084_()) {
            try {
                // While a live target is seen, the goal does not run; a dead, absent or unseen
                // target does not block it, and a detection failure counts as unseen.
                if (DetectionUtil.isSeenBy(mob, cur)) return false;
            } catch (Throwable ignored) {}
        }

        long now = sl.m_46467_();
        int scanInterval = 40;
        try {
            scanInterval = Math.max(1, TeamConfig.COMMON.triangulationScanIntervalTicks.get());
        } catch (Throwable ignored) {}

        // Rescans when there is no destination, no scan has happened yet, or the interval has
        // elapsed. With interval 40 and lastScanTick 100, tick 139 keeps dest and tick 140
        // rescans. A null result clears dest and refuses to start.
        if (dest == null || lastScanTick < 0L || now - lastScanTick >= scanInterval) {
            Vec3 next = TeamTriangulationManager.findTriangulationTarget(sl, mob, teamId, now, mob.m_217043_());
            lastScanTick = now;
            if (next == null) {
                dest = null;
                return false;
            }
            dest = next;
        }

        return dest != null;
    }

    @Override
    public boolean m_8045_() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;
        try {
            if (DownedManager.isEnabled() && DownedManager.isDowned(mob)) return false;
        } catch (Throwable ignored) {}
        try {
            if (mob.m_19880_().contains("tm_reviving_lock")) return false;
        } catch (Throwable ignored) {}
        if (OffscreenAiUtil.shouldDisableDirectiveGoals(mob)) return false;
        if (teamId <= 0) return false;
        if (TeamManager.getTeamId(mob.m_20148_()) != teamId) return false;
        if (TeamOrders.getOrder(teamId) != TeamOrders.Order.MARCH) return false;

        LivingEntity cur = mob.m_5448_();
        if (cur != null && cur.m_6084_()) {
            try {
                if (DetectionUtil.isSeenBy(mob, cur)) return false;
            } catch (Throwable ignored) {}
        }

        if (dest == null) return false;
        // The value is compared against 1.5 * 1.5 = 2.25, and at or below it the goal ends.
        if (mob.m_20182_().m_82554_(dest) <= 1.5 * 1.5) return false;
        return true;
    }

    @Override
    public void m_8056_() {
        // Resetting to -1 bypasses the repath throttle, so the m_8037_ call below issues movement
        // immediately.
        lastRepathTick = -1L;
        m_8037_();
    }

    @Override
    public void m_8037_() {
        // Yields while a gap jump is pending and leaves lastRepathTick untouched, so movement
        // resumes as soon as the request clears.
        if (GapJumpManager.isJumpRequested(mob)) return;

        if (!(mob.m_9236_() instanceof ServerLevel sl)) return;
        if (dest == null) return;

        long now = sl.m_46467_();
        int repathInterval = 20;
        try {
            repathInterval = Math.max(1, TeamConfig.COMMON.triangulationRepathIntervalTicks.get());
        } catch (Throwable ignored) {}

        // With interval 20 and lastRepathTick 200, ticks 201 to 219 are skipped and tick 220
        // repaths.
        if (lastRepathTick >= 0L && (now - lastRepathTick) < repathInterval) return;
        lastRepathTick = now;

        double speed = 1.15;
        try {
            speed = TeamConfig.COMMON.triangulationMoveSpeed.get();
        } catch (Throwable ignored) {}

        // Falls back to the raw destination if border clamping throws.
        Vec3 clamped = dest;
        try {
            clamped = clampToWorldBorder(dest);
        } catch (Throwable ignored) {}

        Vec3 wp;
        try {
            // If routing throws, the clamped destination itself becomes the waypoint.
            wp = NodeRouter.getWaypoint(mob, clamped);
        } catch (Throwable ignored) {
            wp = clamped;
        }

        try {
            // A border nudge replaces this tick's movement entirely.
            if (WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, speed)) return;
            MacroPathPlanner.DriveResult driveResult = MacroPathPlanner.tryDriveTowardsDetailed(mob, wp, speed);
            if (MacroPathPlanner.shouldUseLocalFallback(driveResult)) {
                // For climb-capable team mobs, a climb is requested before the local move when the
                // waypoint sits more than 0.5 above the value from m_20186_.
                if ((wp.f_82480_ - mob.m_20186_()) > 0.5 && StrategicClimbManager.isClimbCapableTeamMob(mob)) {
                    StrategicClimbManager.requestClimb(mob);
                }
                NavLimiter.maybeMoveTo(mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, speed);
            }
        } catch (Throwable ignored) {
            // Any exception in the nudge or planner chain falls back to a plain NavLimiter move
            // toward the waypoint.
            try {
                NavLimiter.maybeMoveTo(mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, speed);
            } catch (Throwable ignored2) {}
        }
    }

    @Override
    public void m_8041_() {
        try {
            // Failures while stopping navigation are ignored so the field resets below always run.
            mob.m_21573_().m_26573_();
        } catch (Throwable ignored) {}
        dest = null;
        teamId = 0;
        lastScanTick = -1L;
        lastRepathTick = -1L;
    }

    /**
     * Keeps the target 0.75 inside the world border. Returns the position unchanged outside a
     * ServerLevel or if the border query throws.
     */
    private Vec3 clampToWorldBorder(Vec3 pos) {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return pos;
        try {
            WorldBorder border = sl.m_6857_();
            return WorldBorderHelper.clampToInside(border, pos, 0.75, true);
        } catch (Throwable ignored) {
            return pos;
        }
    }
}
