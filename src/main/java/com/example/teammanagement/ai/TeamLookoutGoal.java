/*
 * Sends a team's EDGE-role mob on a lookout errand: it walks to the position in the team's
 * LookoutManager order, circles it while sweeping its view, then walks back to the leader and
 * reports. Fields hold the state across three phases: approach (scanning and returning both
 * false), orbit scan (scanning true) and the return leg (returning true). The return flag is also
 * written to the mob's persistent data, so a restarted goal picks the return leg up again. A
 * visible enemy, an attack, an unreachable target or finished scan passes all lead to
 * switchToReturning. finalizeReport then sends the message, clears the team's lookout entry and
 * wipes state through m_8041_.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.ai.gap.GapJumpManager;
import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.orders.LookoutManager;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.perf.TeamEnemyQueryCache;
import com.example.teammanagement.perf.TeamTickBudget;
import com.example.teammanagement.perf.TickEntityQueryCache;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Each instance is bound to the one mob given at construction. Its fields carry the errand between
 * calls: m_8036_ and m_8056_ fill them and m_8041_ wipes them.
 */
public class TeamLookoutGoal extends Goal {
    private final Mob mob;
    /**
     * Refreshed on every m_8036_ call; a value of 0 or less means no team, and then the goal
     * cannot start.
     */
    private int teamId;
    /**
     * Lookout order read from LookoutManager. Its pos is the target, and its commander fields
     * decide who hears the report in finalizeReport.
     */
    private LookoutManager.LookoutOrder order;
    private Vec3 targetPos;
    /**
     * Report destination. It is fetched again from TeamManager whenever it is null or m_213877_
     * returns true.
     */
    private LivingEntity leader;
    private long arrivedTick;
    /**
     * scanning marks the orbit phase and returning marks the walk back; neither set means
     * approach. active is what m_8045_ returns, so clearing it ends the goal.
     */
    private boolean scanning;
    private boolean active;
    private boolean returning;

    // simple scan orbit state
    private double orbitAngle;
    /**
     * Counter value at the last orbit step, cast to int. A new step is taken once ORBIT_STEP_TICKS
     * have passed since it.
     */
    private int lastOrbitTick;
    private static final double ORBIT_RADIUS = 2.75;
    private static final int ORBIT_STEP_TICKS = 6;
    /**
     * Added to or taken from the target Y for the look point; the direction switches after each
     * full pass.
     */
    private static final double LOOK_UP_OFFSET = 0.6;
    private static final double LOOK_DOWN_OFFSET = 0.6;
    private static final int MIN_SCAN_PASSES = 2; // full orbits before returning
    /**
     * Completed orbits, counted when orbitAngle reaches (passCount + 1) full turns.
     */
    private int passCount = 0;
    private boolean favorUp = true;

    // emergency reporting
    private boolean emergency = false;
    /**
     * Position and name of the spotted or attacking enemy. finalizeReport turns these into the
     * threat report and direction text, so they must survive until it runs.
     */
    private Vec3 emergencyPos = null;
    private String emergencyName = null;

    // watchdog for return leg
    private long returningSinceTick = 0L;
    /**
     * Best leader distance so far on the return leg, and how many checks in a row failed to beat
     * it by more than 0.25; see updateProgressWatchdog.
     */
    private double lastLeaderDist = Double.MAX_VALUE;
    private int noProgressTicks = 0;

    // approach watchdog for scouting to the marked position
    private long approachStartTick = 0L;
    /**
     * Best target distance during approach. stuckTicks counts checks that did not improve on it by
     * more than 0.5, and drives the climb, re-path and abort thresholds.
     */
    private double lastTargetDist = Double.MAX_VALUE;
    private int stuckTicks = 0;
    /**
     * losBlockedTicks counts blocked sight checks since the last clear one and gates the vantage
     * search at 6. losBlockedTotal widens the vantage radius from 2.5 to 4.0 once it reaches 24.
     * Both reset only when sight clears during approach, or in m_8056_.
     */
    private int losBlockedTicks = 0;
    private int losBlockedTotal = 0;
    @SuppressWarnings("unused")
    private long spottingStartTick = 0L;
    // Set once the goal adopts an updated lookout position.
    private boolean targetAcquired = false;

    /**
     * The flag set handed to m_7021_ covers moving, looking and targeting, all of which this goal
     * drives or clears.
     */
    public TeamLookoutGoal(Mob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.TARGET));
    }

    /**
     * Returns true only when orders are enabled, the mob is not offscreen-disabled, downed or
     * revive-locked, and it holds the EDGE role in a positive team. The team must also have a
     * lookout order and a living leader, and the mob must win the team's lookout claim. Along the
     * way it fills teamId, order, leader, targetPos and returning, which m_8056_ then uses.
     * Exceptions in the guarded checks are swallowed, so a throwing helper does not block the
     * start.
     */
    @Override
    public boolean m_8036_() {
        if (!Boolean.TRUE.equals(TeamConfig.COMMON.ordersEnabled.get())) return false;
        try { if (OffscreenAiUtil.shouldDisableDirectiveGoals(mob)) return false; } catch (Throwable ignored) {}
        // Downed handling / revive locks
        try {
            if (com.example.teammanagement.downed.DownedManager.isEnabled()
                    && com.example.teammanagement.downed.DownedManager.isDowned(mob)) return false;
        } catch (Throwable ignored) {}
        try { if (mob.m_19880_().contains("tm_reviving_lock")) return false; } catch (Throwable ignored) {}
        UUID id = mob.m_20148_();
        if (TeamManager.getRole(id) != TeamRole.EDGE) return false;
        teamId = TeamManager.getTeamId(id);
        if (teamId <= 0) return false;
        this.order = LookoutManager.get(teamId);
        if (order == null) return false;

        // Refresh leader on every check to avoid a stale reference
        leader = TeamManager.getLeaderEntity(teamId);
        if (leader == null || !leader.m_6084_()) return false;

        // Try to claim the single lookout slot for this team; if another is active, do not start.
        if (!LookoutManager.attemptClaim(teamId, id)) return false;

        this.targetPos = order.pos;
        // Resume if already returning
        this.returning = mob.getPersistentData().m_128471_("tm_lookout_returning");
        return targetPos != null;
    }

    /**
     * Resets both watchdogs and marks the mob as deserter. It then either resumes the return leg,
     * with one move and arrival check toward the leader, or sends the first move toward targetPos
     * and resets the orbit state. The return branch may call finalizeReport or m_8041_ at once, so
     * the goal can end on its first call.
     */
    @Override
    public void m_8056_() {
        scanning = false;
        active = true;
        // If state was previously marked as returning, keep it
        if (!mob.getPersistentData().m_128471_("tm_lookout_returning")) {
            returning = false;
        }
        // Initialize return-leg watchdog
        this.returningSinceTick = 0L;
        this.lastLeaderDist = Double.MAX_VALUE;
        this.noProgressTicks = 0;
        // Initialize approach watchdog
        this.approachStartTick = mob.m_9236_().m_46467_();
        this.lastTargetDist = Double.MAX_VALUE;
        this.stuckTicks = 0;
        this.losBlockedTicks = 0;
        this.losBlockedTotal = 0;
        // Mark as deserter while scouting/returning
        if (mob.m_9236_() instanceof ServerLevel sl) {
            try { com.example.teammanagement.integration.SoundAttractIntegrator.setDeserter(sl, mob, true); } catch (Throwable ignored) {}
        }
        if (returning) {
            // Resume simple return-to-report behavior
            if (leader == null || leader.m_213877_()) leader = TeamManager.getLeaderEntity(teamId);
            if (leader != null && leader.m_6084_()) {
                // The world-border nudge comes first: when it returns true, no path is requested
                // on this call.
                if (!WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, 1.30)) {
                    var res = MacroPathPlanner.tryDriveTowardsDetailed(mob, leader.m_20182_(), 1.30);
                    // When the planner result asks for a local fallback, the mob walks to a
                    // NodeRouter waypoint instead. If that waypoint is more than 0.5 above its
                    // feet and the mob can climb, a climb is requested first.
                    if (MacroPathPlanner.shouldUseLocalFallback(res)) {
                        Vec3 wp = NodeRouter.getWaypoint(mob, leader.m_20182_());
                        if (wp.f_82480_ - mob.m_20186_() > 0.5 && StrategicClimbManager.isClimbCapableTeamMob(mob)) {
                            StrategicClimbManager.requestClimb(mob);
                        }
                        NavLimiter.maybeMoveTo(mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, 1.30);
                    }
                }
                mob.m_21563_().m_148051_(leader);
                if (mob.m_5448_() != null) mob.m_6710_(null);
                double d = mob.m_20270_(leader);
                // Inside the configured arrival radius the report is delivered at once. Otherwise
                // the return watchdog starts counting.
                if (d <= TeamConfig.COMMON.edgeReportArrivalRadius.get()) {
                    finalizeReport();
                } else {
                    long now = mob.m_9236_().m_46467_();
                    if (this.returningSinceTick == 0L) this.returningSinceTick = now;
                    updateProgressWatchdog(d, now);
                }
            } else {
                active = false;
                m_8041_();
            }
            return;
        }

        arrivedTick = 0L;
        // Start moving immediately
        if (targetPos != null) {
            mob.m_21573_().m_26573_();
            if (!WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, 1.20)) {
                var res = MacroPathPlanner.tryDriveTowardsDetailed(mob, targetPos, 1.20);
                if (MacroPathPlanner.shouldUseLocalFallback(res)) {
                    Vec3 wp = NodeRouter.getWaypoint(mob, targetPos);
                    if (wp.f_82480_ - mob.m_20186_() > 0.5 && StrategicClimbManager.isClimbCapableTeamMob(mob)) {
                        StrategicClimbManager.requestClimb(mob);
                    }
                    NavLimiter.maybeMoveTo(mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, 1.20);
                }
            }
        }
        // reset orbit state
        this.orbitAngle = 0.0;
        // orbitAngle restarts at 0, so pass counting in the scan phase starts from zero full
        // turns.
        this.lastOrbitTick = (int) mob.m_9236_().m_46467_();
        // prevent combat override during observation
        mob.m_6710_(null);
        this.passCount = 0;
        this.favorUp = true;
    }

    /**
     * Keeps running while active is set, but stops at once when downed, revive-locked or
     * offscreen-disabled. Unlike m_8036_, it does not re-check the role, order or leader; m_8037_
     * handles those itself.
     */
    @Override
    public boolean m_8045_() {
        // Respect downed state / revive priority lock
        try {
            if (com.example.teammanagement.downed.DownedManager.isEnabled()
                    && com.example.teammanagement.downed.DownedManager.isDowned(mob)) return false;
        } catch (Throwable ignored) {}
        try { if (mob.m_19880_().contains("tm_reviving_lock")) return false; } catch (Throwable ignored) {}
        try { if (OffscreenAiUtil.shouldDisableDirectiveGoals(mob)) return false; } catch (Throwable ignored) {}
        return active;
    }

    /**
     * Returns the returning flag: false during approach and scan, true on the way back.
     */
    @Override
    public boolean m_6767_() { return returning; }

    /**
     * Runs one step of the errand, in a fixed order. A pending gap jump or a cleared target skips
     * the call, and a RETREAT order ends the goal. A newer lookout position is adopted next. Then
     * exactly one of the return, approach or scan branches runs, and an attacker is acted on only
     * if that branch falls through to the end.
     */
    @Override
    public void m_8037_() {
        // If a gap jump was requested, give it time to run; do not compete with locomotion.
        if (GapJumpManager.isJumpRequested(mob)) {
            return;
        }
        // If targetPos was cleared, avoid NPEs and keep goal inactive quietly.
        if (targetPos == null) {
            return;
        }
        // Respect higher-level orders: retreat overrides any lookout
        if (teamId > 0) {
            TeamOrders.Order tord = TeamOrders.getOrder(teamId);
            if (tord == TeamOrders.Order.RETREAT) { active = false; m_8041_(); return; }
        }
        // React to late-arriving claims: if LookoutManager now tracks an order for this team,
        // adopt it (and move) to avoid team splits from timing.
        if (!returning) {
            LookoutManager.LookoutOrder latest = LookoutManager.get(teamId);
            if (latest != null && latest.pos != null) {
                // Only a move of more than 5 switches target, so small re-marks of the same spot
                // do not restart the approach. Example: an m_82554_ value of 5.0 keeps the old
                // target; 6.0 adopts the new one.
                double dd = targetPos.m_82554_(latest.pos);
                if (dd > 5.0) {
                    // Switch to the new target and issue movement now
                    targetPos = latest.pos;
                    order = latest;
                    scanning = false;
                    arrivedTick = 0L;
                    // The approach watchdog and pass count restart for the new target, but the
                    // line-of-sight counters carry over.
                    approachStartTick = mob.m_9236_().m_46467_();
                    lastTargetDist = Double.MAX_VALUE;
                    stuckTicks = 0;
                    passCount = 0;
                    mob.m_21573_().m_26573_();
                    if (!WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, 1.20)) {
                        var res = MacroPathPlanner.tryDriveTowardsDetailed(mob, targetPos, 1.20);
                        if (MacroPathPlanner.shouldUseLocalFallback(res)) {
                            Vec3 wp = NodeRouter.getWaypoint(mob, targetPos);
                            if (wp.f_82480_ - mob.m_20186_() > 0.5 && StrategicClimbManager.isClimbCapableTeamMob(mob)) {
                                StrategicClimbManager.requestClimb(mob);
                            }
                            NavLimiter.maybeMoveTo(mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, 1.20);
                        }
                    }
                    targetAcquired = true;
                    spottingStartTick = mob.m_9236_().m_46467_();
                }
            }
        }
        // Unlike the one in m_8056_, this return branch skips the world-border nudge and always
        // asks MacroPathPlanner first.
        if (returning) {
            if (leader == null || leader.m_213877_()) leader = TeamManager.getLeaderEntity(teamId);
            if (leader != null && leader.m_6084_()) {
                var res = MacroPathPlanner.tryDriveTowardsDetailed(mob, leader.m_20182_(), 1.30);
                if (MacroPathPlanner.shouldUseLocalFallback(res)) {
                    Vec3 wp = NodeRouter.getWaypoint(mob, leader.m_20182_());
                    if (wp.f_82480_ - mob.m_20186_() > 0.5 && StrategicClimbManager.isClimbCapableTeamMob(mob)) {
                        StrategicClimbManager.requestClimb(mob);
                    }
                    NavLimiter.maybeMoveTo(mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, 1.30);
                }
                mob.m_21563_().m_148051_(leader);
                if (mob.m_5448_() != null) mob.m_6710_(null);
                double d = mob.m_20270_(leader);
                if (d <= TeamConfig.COMMON.edgeReportArrivalRadius.get()) {
                    finalizeReport();
                } else {
                    long now = mob.m_9236_().m_46467_();
                    if (this.returningSinceTick == 0L) this.returningSinceTick = now;
                    updateProgressWatchdog(d, now);
                }
            } else {
                // Leader gone: silently return to field state.
                active = false;
                m_8041_();
            }
            return;
        }

        // If the npc was attacked, abandon observation after this tick's work and return to report.
        LivingEntity attacker = mob.m_21188_();
        if (attacker == null) {
            var src = mob.m_21225_();
            if (src != null) {
                var srcEnt = src.m_7639_();
                if (srcEnt instanceof net.minecraft.world.entity.projectile.Projectile pr) {
                    if (pr.m_19749_() instanceof LivingEntity le) attacker = le;
                } else if (srcEnt instanceof LivingEntity le) {
                    attacker = le;
                }
            }
        }

        if (!scanning) {
            // Approach phase
            if (!WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, 1.20)) {
                var res = MacroPathPlanner.tryDriveTowardsDetailed(mob, targetPos, 1.20);
                if (MacroPathPlanner.shouldUseLocalFallback(res)) {
                    Vec3 wp = NodeRouter.getWaypoint(mob, targetPos);
                    if (wp.f_82480_ - mob.m_20186_() > 0.5 && StrategicClimbManager.isClimbCapableTeamMob(mob)) {
                        StrategicClimbManager.requestClimb(mob);
                    }
                    NavLimiter.maybeMoveTo(mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, 1.20);
                }
            }
            if (mob.m_5448_() != null) mob.m_6710_(null);

            // approach watchdog + require LOS to consider arrival
            double dTarget = mob.m_20238_(targetPos);
            double hd = Math.sqrt(Math.pow(mob.m_20185_() - targetPos.f_82479_, 2) + Math.pow(mob.m_20189_() - targetPos.f_82481_, 2));
            double vd = Math.abs(mob.m_20186_() - targetPos.f_82480_);
            // If we're horizontally close but vertically too far, try opportunistic climb rather than quitting immediately
            if (hd < 4.0 && vd > 2.5 && stuckTicks > 10) {
                StrategicClimbManager.requestClimb(mob);
            }
            // Arrival needs hd at most 2, vd at most 1.5 and a clear line from the eye to 1.5
            // above the target. A raycast that throws counts as blocked, because clear stays
            // false.
            if (hd <= 2.0 && vd <= 1.5) {
                // check eye LOS to the center plus 1.5
                boolean clear = false;
                try {
                    var eye = mob.m_146892_();
                    var dst = new Vec3(targetPos.f_82479_, targetPos.f_82480_ + 1.5, targetPos.f_82481_);
                    var hr = mob.m_9236_().m_45547_(new ClipContext(eye, dst, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
                    clear = hr == null || hr.m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS;
                } catch (Throwable ignored) {}
                if (clear) {
                    scanning = true;
                    arrivedTick = mob.m_9236_().m_46467_();
                    losBlockedTicks = 0;
                    losBlockedTotal = 0;
                } else {
                    // blocked: try to find a nearby vantage point with LOS
                    losBlockedTicks++;
                    losBlockedTotal++;
                    // Example: after 24 blocked checks the radius grows to 4.0, so pickVantageNear
                    // tries rings of 4.0 and 5.0 instead of 2.5 and 3.5.
                    double maxVantage = losBlockedTotal >= 24 ? 4.0 : 2.5;
                    // For the first 5 blocked checks the mob only re-paths to the target. From the
                    // 6th on, losBlockedTicks stays at 6 or more until sight clears, so a vantage
                    // search runs on every blocked check.
                    if (losBlockedTicks >= 6) {
                        Vec3 vantage = pickVantageNear(targetPos, maxVantage);
                        if (vantage != null) {
                            var wpV = NodeRouter.getWaypoint(mob, vantage);
                            if (!WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, 1.20)) {
                                NavLimiter.maybeMoveTo(mob, wpV.f_82479_, wpV.f_82480_, wpV.f_82481_, 1.20);
                            }
                        } else {
                            var wp = NodeRouter.getWaypoint(mob, targetPos);
                            if (!WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, 1.20)) {
                                NavLimiter.maybeMoveTo(mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, 1.20);
                            }
                        }
                    } else {
                        var wp = NodeRouter.getWaypoint(mob, targetPos);
                        if (!WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, 1.20)) {
                            NavLimiter.maybeMoveTo(mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, 1.20);
                        }
                    }
                }
            } else {
                long now = mob.m_9236_().m_46467_();
                // Progress means dTarget fell more than 0.5 below the best value, and only then is
                // the best value updated. The first check always counts as progress, because
                // lastTargetDist starts at Double.MAX_VALUE.
                if (dTarget >= (lastTargetDist - 0.5)) stuckTicks++; else { stuckTicks = 0; lastTargetDist = dTarget; }
                // ensure we're moving; if not navigating or stuck, nudge again
                if (mob.m_21573_().m_26571_() && (hd > 2.5 || vd > 1.5) || stuckTicks > 45) {
                    // Re-nudge pathing; prefer LOS vantage when very close
                    try {
                        // The condition above groups as (m_26571_ true while still outside 2.5
                        // horizontally or 1.5 vertically) or stuckTicks above 45. Within 4
                        // horizontally the mob prefers a vantage point, using the same 2.5 or 4.0
                        // radius as the sight branch.
                        Vec3 wp2;
                        if (hd <= 4.0) {
                            Vec3 vantage = pickVantageNear(targetPos, losBlockedTotal >= 24 ? 4.0 : 2.5);
                            wp2 = vantage != null
                                    ? NodeRouter.getWaypoint(mob, vantage)
                                    : NodeRouter.getWaypoint(mob, targetPos);
                        } else {
                            wp2 = NodeRouter.getWaypoint(mob, targetPos);
                        }
                        if (!WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, 1.20)) {
                            NavLimiter.maybeMoveTo(mob, wp2.f_82479_, wp2.f_82480_, wp2.f_82481_, 1.20);
                        }
                    } catch (Throwable ignored) {}
                }
                // Hard cap: if we're within 3m horizontally but more than 4m above/below target for a while, abort lookout and return.
                if (hd < 3.0 && vd > 4.0 && stuckTicks > 40) {
                    // stuckTicks must exceed 40 to get here. A mob that cannot climb aborts at
                    // once, while a climb-capable one keeps requesting climbs until stuckTicks
                    // passes 80.
                    boolean climbCapable = StrategicClimbManager.isClimbCapableTeamMob(mob);
                    if (climbCapable) {
                        StrategicClimbManager.requestClimb(mob);
                    }
                    // Give the climb a short grace window
                    if (climbCapable && stuckTicks <= 80) {
                        return;
                    }
                    if (leader instanceof ServerPlayer sp) {
                        sp.m_5661_(Component.m_237113_("\u00a7c[Lookout] Position unreachable (too high/low). Returning..."), true);
                    }
                    switchToReturning();
                    return;
                }
            }
            // detect early while approaching
            if (detectThreats()) return;
        } else {
            // Scanning phase in orbit
            int now = (int) mob.m_9236_().m_46467_();
            // One orbit step every ORBIT_STEP_TICKS: the angle advances by a sixteenth of a turn,
            // and the mob walks to the point ORBIT_RADIUS from the target centre at that angle and
            // at the target's Y. Sixteen steps of 6 make a pass of about 96, so the two required
            // passes take about 192.
            if (now - lastOrbitTick >= ORBIT_STEP_TICKS) {
                lastOrbitTick = now;
                orbitAngle += (Math.PI * 2) / 16.0; // ~22.5°, full circle in 16 steps
                double cx = targetPos.f_82479_;
                double cz = targetPos.f_82481_;
                double ox = Math.cos(orbitAngle) * ORBIT_RADIUS;
                double oz = Math.sin(orbitAngle) * ORBIT_RADIUS;
                Vec3 nextPos = new Vec3(cx + ox, targetPos.f_82480_, cz + oz);
                if (!WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, 1.10)) {
                    Vec3 wp = NodeRouter.getWaypoint(mob, nextPos);
                    NavLimiter.maybeMoveTo(mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, 1.10);
                }
                // Look up/down alternation for vertical sweep
                double lookY = targetPos.f_82480_ + (favorUp ? LOOK_UP_OFFSET : -LOOK_DOWN_OFFSET);
                // choose a far look point along yaw direction to stabilize pitch effect
                Vec3 look = new Vec3(targetPos.f_82479_ + Math.cos(orbitAngle) * 5.75, lookY, targetPos.f_82481_ + Math.sin(orbitAngle) * 5.75);
                // The look point lies 5.75 from the centre along the same angle, 3 beyond the
                // orbit radius, so the mob faces outward from the marked spot.
                mob.m_21563_().m_24964_(look);
                // track passes
                if (orbitAngle >= (passCount + 1) * (Math.PI * 2)) {
                    passCount++;
                    favorUp = !favorUp;
                }
            }
            if (mob.m_5448_() != null) mob.m_6710_(null); // observe
            if (detectThreats()) return;
            // finish scan after enough passes
            if (passCount >= MIN_SCAN_PASSES) {
                switchToReturning();
                return;
            }
        }

        // An attacker on the same team is ignored. Any other team counts as an emergency unless
        // both ids are non-zero and the teams are allied without secret hostility. Example: teamId
        // 3 with attacker team 0 always counts as a threat.
        if (attacker != null && attacker.m_6084_()) {
            int at = TeamManager.getTeamId(attacker.m_20148_());
            boolean allianceOk = teamId != 0 && at != 0 && AllianceManager.isAllied(teamId, at) && !AllianceManager.isSecretHostile(teamId, at);
            if (at != teamId && !allianceOk) {
                emergency = true;
                emergencyPos = attacker.m_20182_();
                try { emergencyName = attacker.m_5446_().getString(); } catch (Throwable ignored) {}
                switchToReturning();
            }
        }
    }

    /**
     * Wipes all errand state, including the emergency fields, so a report must be sent before this
     * runs. It also hands the persisted return key to m_128473_ and removes the deserter mark set
     * in m_8056_.
     */
    @Override
    public void m_8041_() {
        mob.m_21573_().m_26573_();
        order = null; leader = null; targetPos = null;
        scanning = false; returning = false; active = false;
        emergency = false; emergencyPos = null; emergencyName = null;
        mob.getPersistentData().m_128473_("tm_lookout_returning");
        // Clear deserter marker for scouting phase
        if (mob.m_9236_() instanceof ServerLevel sl) {
            try { com.example.teammanagement.integration.SoundAttractIntegrator.setDeserter(sl, mob, false); } catch (Throwable ignored) {}
        }
    }

    /**
     * Starts the return leg from any approach or scan path. It sets the persisted flag so a
     * restarted goal resumes, restarts the return watchdog from now, and sends one waypoint move
     * at 1.30 toward the leader with a gaze lock. The emergency fields are left untouched, so a
     * threat set just before stays pending for the report.
     */
    private void switchToReturning() {
        returning = true;
        scanning = false;
        mob.getPersistentData().m_128379_("tm_lookout_returning", true);
        // reset watchdog
        this.returningSinceTick = mob.m_9236_().m_46467_();
        this.lastLeaderDist = Double.MAX_VALUE;
        this.noProgressTicks = 0;
        // Refresh leader reference if stale
        if (leader == null || leader.m_213877_()) leader = TeamManager.getLeaderEntity(teamId);
        if (leader != null) {
            if (!WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, 1.30)) {
                Vec3 wp = NodeRouter.getWaypoint(mob, leader.m_20182_());
                NavLimiter.maybeMoveTo(mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, 1.30);
            }
            mob.m_21563_().m_148051_(leader);
        }
    }

    /**
     * Delivers the result and ends the errand. With an emergency, the threat goes to the
     * commander's team when that id is positive, and always to the mob's own team. Either way the
     * counter is stored under tm_edge_last_report. A player leader gets a message, and the
     * commanding player gets a separate one. The team's lookout entry is then cleared, and m_8041_
     * runs last, after every use of the emergency fields.
     */
    private void finalizeReport() {
        long gt = mob.m_9236_().m_46467_();
        UUID cmd = order != null ? order.commanderUUID : null;
        int commanderTeamId = order != null ? order.commanderTeamId : 0;

        // Report the threat to the commander's team (if any) and to our own team.
        if (emergency && emergencyPos != null) {
            if (commanderTeamId > 0) {
                TeamOrders.reportThreat(commanderTeamId, emergencyPos, emergencyName, gt, null);
            }
            // Always mark a recent edge report for our own team, even for dispatch scouting
            TeamOrders.reportThreat(teamId, emergencyPos, emergencyName, gt, null);
            mob.getPersistentData().m_128356_("tm_edge_last_report", gt);
        } else {
            mob.getPersistentData().m_128356_("tm_edge_last_report", gt);
        }

        if (leader instanceof ServerPlayer sp) {
            if (emergency && emergencyPos != null) {
                Vec3 v = leader.m_20182_();
                double dx = emergencyPos.f_82479_ - v.f_82479_;
                double dz = emergencyPos.f_82481_ - v.f_82481_;
                // Direction and distance are measured from the leader. Example: a threat 30 east
                // and 40 south gives dx 30, dz 40, dist 50 and direction SE, shown as Threat SE
                // (50m).
                double dist = Math.sqrt(dx*dx + dz*dz);
                String dir = dirFrom(dx, dz);
                String tail = (emergencyName != null && !emergencyName.isEmpty()) ? (": " + emergencyName) : "";
                sp.m_5661_(Component.m_237113_("Threat " + dir + " (" + (int)dist + "m)" + tail), true);
            } else {
                sp.m_5661_(Component.m_237113_("No enemy found."), true);
            }
        }
        // Separately notify the commanding player even if they are not the leader
        notifyCommandingPlayer(cmd, commanderTeamId);
        // Clear lookout claim
        LookoutManager.clear(teamId);
        active = false;
        m_8041_();
    }
    /**
     * Sends the commander a team-tagged copy of the report, with direction and distance measured
     * from the commander's own position. It does nothing outside a ServerLevel, without a UUID or
     * a positive commander team, or when the commander team is the mob's own (the leader message
     * covers that case). It also does nothing when the m_11259_ lookup returns null.
     */
    private void notifyCommandingPlayer(UUID cmd, int commanderTeamId) {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return;
        if (cmd == null || commanderTeamId <= 0) return;
        // Avoid duplicating messages if the commander is the same team
        if (commanderTeamId == teamId) return;
        ServerPlayer commander = sl.m_7654_().m_6846_().m_11259_(cmd);
        if (commander == null) return;
        if (emergency && emergencyPos != null) {
            Vec3 base = commander.m_20182_();
            double dx = emergencyPos.f_82479_ - base.f_82479_;
            double dz = emergencyPos.f_82481_ - base.f_82481_;
            double dist = Math.sqrt(dx*dx + dz*dz);
            String dir = dirFrom(dx, dz);
            String tail = (emergencyName != null && !emergencyName.isEmpty()) ? (": " + emergencyName) : "";
            commander.m_5661_(Component.m_237113_("\u00a7e[Team " + teamId + "] Threat " + dir + " (" + (int)dist + "m)" + tail), true);
        } else {
            commander.m_5661_(Component.m_237113_("\u00a7e[Team " + teamId + "] No enemy found."), true);
        }
    }
    /**
     * Called on the return leg while the leader is farther than the arrival radius. More than 40
     * checks without progress, or more than 200 since returningSinceTick, delivers the report from
     * wherever the mob stands. Example: with returning since 1000, at 1201 the difference is 201
     * and finalizeReport runs.
     */
    private void updateProgressWatchdog(double dist, long now) {
        if (dist >= lastLeaderDist - 0.25) {
            noProgressTicks++;
        } else {
            noProgressTicks = 0;
            lastLeaderDist = dist;
        }
        // On no progress or timeout, deliver the report from here and stop
        if (noProgressTicks > 40 || (now - (returningSinceTick)) > 200L) {
            finalizeReport();
        }
    }

    /**
     * Finds the nearest visible hostile within a 64 cube around the mob. On a hit it locks gaze on
     * it, records it as the emergency, switches to returning and returns true so the caller stops
     * this step. A false answer from TeamTickBudget skips the scan, and any exception yields
     * false.
     */
    private boolean detectThreats() {
        // Ignore detection while returning to the leader to avoid chasing during travel
        if (returning) return false;
        // Throttle threat detection to every 4th tick
        if ((mob.f_19797_ & 3) != 0) return false;
        try {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;
        // Per-team budget guard
        try { if (!TeamTickBudget.tryConsume(sl, teamId)) return false; } catch (Throwable ignored) {}
        double r = 64.0;
        AABB box = new AABB(mob.m_20185_()-r, mob.m_20186_()-r, mob.m_20189_()-r, mob.m_20185_()+r, mob.m_20186_()+r, mob.m_20189_()+r);
        // Use per-team cached enemy query first (when enabled). Falls back to per-tick entity cache, then AABB query.
        boolean enemyCacheOn = false;
        try { enemyCacheOn = Boolean.TRUE.equals(TeamConfig.COMMON.perfEnabled.get()) && Boolean.TRUE.equals(TeamConfig.COMMON.perfTickEnemyCacheEnabled.get()); } catch (Throwable ignored) {}
        // This branch returns its own answer and applies only the liveness, self, box and isSeenBy
        // checks shown. The team, alliance, armor stand and dummy filters are in the path below.
        if (enemyCacheOn) {
            java.util.List<LivingEntity> cands = TeamEnemyQueryCache.getEnemies(sl, teamId, mob.m_20182_(), r, 16, 512);
            LivingEntity aim = null; double best = Double.MAX_VALUE;
            for (LivingEntity le : cands) {
                if (le == null || !le.m_6084_() || le == mob) continue;
                if (!le.m_20191_().m_82381_(box)) continue;
                if (DetectionUtil.isSeenBy(mob, le)) { double d2 = mob.m_20280_(le); if (d2 < best) { best = d2; aim = le; } }
            }
            if (aim != null) {
                mob.m_21563_().m_148051_(aim);
                emergency = true; emergencyPos = aim.m_20182_(); try { emergencyName = aim.m_5446_().getString(); } catch (Throwable ignored) {}
                switchToReturning(); return true;
            }
            return false;
        }
        boolean perfOn = false;
        try { perfOn = Boolean.TRUE.equals(TeamConfig.COMMON.perfEnabled.get()) && Boolean.TRUE.equals(TeamConfig.COMMON.perfTickEntityCacheEnabled.get()); } catch (Throwable ignored) {}
        // Without the tick cache, the world query filters with the full rule set. With it, the
        // shared list is narrowed by the box in the loop. In both cases the loop re-applies the
        // filters and keeps the smallest m_20280_ value.
        java.util.List<LivingEntity> cands = perfOn
            ? TickEntityQueryCache.getLiving(sl, mob.m_20182_(), r, 16, 512)
            : sl.m_6443_(LivingEntity.class, box, le -> {
                if (le == null || !le.m_6084_() || le == mob) return false;
                if (le instanceof net.minecraft.world.entity.decoration.ArmorStand) return false;
                if (com.example.teammanagement.util.SuppressionDummyUtil.isSuppressionDummy(le)) return false;
                int et = TeamManager.getTeamId(le.m_20148_());
                if (et == teamId) return false;
                if (teamId != 0 && et != 0) {
                    if (AllianceManager.isAllied(teamId, et) && !AllianceManager.isSecretHostile(teamId, et)) return false;
                }
                return DetectionUtil.isSeenBy(mob, le);
            });
        LivingEntity aim = null; double best = Double.MAX_VALUE;
        for (LivingEntity le : cands) {
            if (le == null || !le.m_6084_() || le == mob) continue;
            if (perfOn && !le.m_20191_().m_82381_(box)) continue;
            if (le instanceof net.minecraft.world.entity.decoration.ArmorStand) continue;
            if (com.example.teammanagement.util.SuppressionDummyUtil.isSuppressionDummy(le)) continue;
            int et = TeamManager.getTeamId(le.m_20148_());
            if (et == teamId) continue;
            if (teamId != 0 && et != 0) {
                if (AllianceManager.isAllied(teamId, et) && !AllianceManager.isSecretHostile(teamId, et)) continue;
            }
            if (!DetectionUtil.isSeenBy(mob, le)) continue;
            double d2 = mob.m_20280_(le);
            if (d2 < best) { best = d2; aim = le; }
        }
        if (aim != null) {
            // lock gaze and return to report
            mob.m_21563_().m_148051_(aim);
            emergency = true; emergencyPos = aim.m_20182_(); try { emergencyName = aim.m_5446_().getString(); } catch (Throwable ignored) {}
            switchToReturning();
            return true;
        }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Maps an offset to one of eight compass labels. atan2(dx, -dz) is 0 toward negative z, which
     * is labelled N, and grows clockwise. Adding 22.5 centres each 45-degree sector, and the & 7
     * mask folds 360 back to 0. Examples: (0, -5) gives 0 degrees, N; (10, -10) gives 45, NE; 350
     * gives floor(8.28) = 8, masked to 0, N.
     */
    private static String dirFrom(double dx, double dz) {
        double ang = Math.toDegrees(Math.atan2(dx, -dz));
        if (ang < 0) ang += 360;
        // Map the angle to one of 8 compass sectors
        int idx = (int)Math.floor((ang + 22.5) / 45.0) & 7;
        return switch (idx) {
            case 0 -> "N";
            case 1 -> "NE";
            case 2 -> "E";
            case 3 -> "SE";
            case 4 -> "S";
            case 5 -> "SW";
            case 6 -> "W";
            default -> "NW";
        };
    }

    // Try to find a nearby standable block with LOS to the target within 'maxR'
    private Vec3 pickVantageNear(Vec3 target, double maxR) {
        // Tries 24 candidates: 12 evenly spaced on each of two rings, of radius max(1.5, maxR) and
        // one more, each placed on its heightmap column. A candidate survives only if three tests
        // pass. The line from 1.5 above it to 1.5 above the target must be clear, as must the line
        // from the mob at height m_20188_ to 1.2 above it, and NodeRouter must call it walkable.
        // Null means nothing passed or something threw.
        try {
            if (!(mob.m_9236_() instanceof ServerLevel sl)) return null;
            double r1 = Math.max(1.5, maxR);
            double r2 = r1 + 1.0;
            Vec3 from = mob.m_20182_();
            Vec3 best = null; double bestScore = Double.MAX_VALUE;
            for (int ring = 0; ring < 2; ring++) {
                double r = ring == 0 ? r1 : r2;
                for (int i = 0; i < 12; i++) {
                    double ang = (Math.PI * 2) * (i / 12.0);
                    double vx = target.f_82479_ + Math.cos(ang) * r;
                    double vz = target.f_82481_ + Math.sin(ang) * r;
                    int gx = (int)Math.floor(vx), gz = (int)Math.floor(vz);
                    int gy = sl.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, gx, gz);
                    Vec3 cand = new Vec3(gx + 0.5, gy, gz + 0.5);
                    // LOS from candidate to target eye and from us to candidate
                    HitResult toT = sl.m_45547_(new ClipContext(new Vec3(cand.f_82479_, cand.f_82480_ + 1.5, cand.f_82481_), new Vec3(target.f_82479_, target.f_82480_ + 1.5, target.f_82481_), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
                    if (toT != null && toT.m_6662_() != net.minecraft.world.phys.HitResult.Type.MISS) continue;
                    HitResult toC = sl.m_45547_(new ClipContext(new Vec3(from.f_82479_, mob.m_20188_(), from.f_82481_), new Vec3(cand.f_82479_, cand.f_82480_ + 1.2, cand.f_82481_), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
                    if (toC != null && toC.m_6662_() != net.minecraft.world.phys.HitResult.Type.MISS) continue;
                    if (!NodeRouter.isWalkable(mob, cand)) continue;
                    // Lower is better, and distance from the mob weighs twice the distance to the
                    // target. Example: m_82557_ values of 9 from the mob and 6.25 to the target
                    // give 0.9 + 0.3125 = 1.2125.
                    double score = from.m_82557_(cand) * 0.1 + cand.m_82557_(target) * 0.05;
                    if (score < bestScore) { bestScore = score; best = cand; }
                }
            }
            return best;
        } catch (Throwable ignored) {}
        return null;
    }
}
