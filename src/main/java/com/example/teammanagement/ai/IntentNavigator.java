/*
 * Keeps one navigation session per mob in a static weak map and advances it one step on each call
 * to tick. startPath asks IntentPathfinder for a waypoint list and stores a session aimed at the
 * second waypoint. Each later tick either ends the session as SUCCESS or FAILED, or steers the mob
 * toward the current waypoint. Steering first looks for a feasible climbable wall in the way and
 * either walks to its foot or hands off to StrategicClimbManager; otherwise it requests a climb
 * for higher waypoints or moves straight there. isNavigating, getCurrentMode and cancel all read
 * or clear the same map entry.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.config.TeamConfig;

import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * 意图导航器 - 移动执行系统
 *
 * 执行路径查询结果，处理卡住检测和超时。
 */
public final class IntentNavigator {
    /**
     * Result of one tick call. INACTIVE means the mob has no session; SUCCESS and FAILED are
     * returned only on the call that removes the session.
     */
    public enum NavState {
        INACTIVE, NAVIGATING, SUCCESS, FAILED
    }

    private IntentNavigator() {
    }

    /**
     * Mutable per-mob progress. currentWaypoint indexes path.waypoints, and lastPos and stuckTicks
     * change only on stuck-sampling ticks.
     */
    private static class NavSession {
        IntentPathfinder.PathResult path;
        int currentWaypoint;
        long startTick;
        long lastProgressTick;
        Vec3 lastPos;
        int stuckTicks;
    }

    /**
     * Weak keys let a session be discarded once its mob is no longer strongly referenced
     * elsewhere, even without cancel.
     */
    private static final WeakHashMap<Mob, NavSession> SESSIONS = new WeakHashMap<>();
    private static final double WAYPOINT_ARRIVE_DIST = 1.5;

    /**
     * Returns false and leaves any existing session untouched when either entity is null, or when
     * the pathfinder gives no path or fewer than two waypoints. Otherwise it replaces the mob's
     * session. Index 0 is the starting position, so following begins at index 1.
     */
    public static boolean startPath(Mob mob, LivingEntity target, IntentPathfinder.IntentMode mode, double maxDistance) {
        if (mob == null || target == null)
            return false;
        IntentPathfinder.PathResult path = IntentPathfinder.findIntentPath(mob, target, mode, maxDistance);
        if (path == null || path.waypoints.size() < 2)
            return false;

        NavSession session = new NavSession();
        session.path = path;
        session.currentWaypoint = 1;
        session.startTick = getTick(mob);
        session.lastProgressTick = session.startTick;
        session.lastPos = mob.m_20182_();
        session.stuckTicks = 0;
        SESSIONS.put(mob, session);
        return true;
    }

    /**
     * Any throwable yields tick 0. Every later call then also sees 0, so the timeout never fires
     * and stuck sampling runs on every call.
     */
    private static long getTick(Mob mob) {
        try {
            return mob.m_9236_().m_46467_();
        } catch (Throwable t) {
            return 0L;
        }
    }

    /**
     * The timeout is checked first so a session ends even when no waypoint is ever reached.
     * Example: with a configured timeout of 200, a session started at tick 1000 fails on the first
     * call after tick 1200.
     */
    public static NavState tick(Mob mob) {
        NavSession session = SESSIONS.get(mob);
        if (session == null)
            return NavState.INACTIVE;

        long now = getTick(mob);
        int timeoutTicks = TeamConfig.COMMON.intentNavTimeoutTicks.get();
        if (now - session.startTick > timeoutTicks) {
            SESSIONS.remove(mob);
            return NavState.FAILED;
        }

        // 检查当前路径点
        if (session.currentWaypoint >= session.path.waypoints.size()) {
            SESSIONS.remove(mob);
            return NavState.SUCCESS;
        }

        Vec3 targetWaypoint = session.path.waypoints.get(session.currentWaypoint);
        Vec3 mobPos = mob.m_20182_();

        // 检查是否到达路径点
        if (mobPos.m_82557_(targetWaypoint) < WAYPOINT_ARRIVE_DIST * WAYPOINT_ARRIVE_DIST) {
            // Advancing on arrival lets this same call steer toward the next waypoint instead of
            // idling at the one just reached.
            session.currentWaypoint++;
            session.lastProgressTick = now;
            if (session.currentWaypoint >= session.path.waypoints.size()) {
                SESSIONS.remove(mob);
                return NavState.SUCCESS;
            }
            targetWaypoint = session.path.waypoints.get(session.currentWaypoint);
        }

        // 卡住检测
        if (now % 20 == 0) {
            // Sampling happens only on ticks divisible by 20 and compares against the previous
            // sample, so a call that skips such a tick skips that sample. Squared movement under
            // 0.1 adds 20 to stuckTicks, and larger movement resets it. Example: with a threshold
            // of 60, four still samples reach 80 and the session fails.
            if (mobPos.m_82557_(session.lastPos) < 0.1) {
                session.stuckTicks += 20;
            } else {
                session.stuckTicks = 0;
                session.lastProgressTick = now;
            }
            session.lastPos = mobPos;
        }

        int stuckThreshold = TeamConfig.COMMON.intentStuckTickThreshold.get();
        if (session.stuckTicks > stuckThreshold) {
            SESSIONS.remove(mob);
            return NavState.FAILED;
        }

        // 移动到目标路径点
        moveToWaypoint(mob, targetWaypoint);
        return NavState.NAVIGATING;
    }

    /**
     * Makes exactly one movement decision per call: a walk toward a wall's foot, a climb request,
     * or a direct move to the waypoint.
     */
    private static void moveToWaypoint(Mob mob, Vec3 waypoint) {
        Vec3 mobPos = mob.m_20182_();
        double dy = waypoint.f_82480_ - mobPos.f_82480_;

        if (com.example.teammanagement.config.TeamConfig.COMMON.debug.get()) {
            com.example.teammanagement.TeamManagementMod.LOGGER.debug(
                "[IntentNav] moveToWaypoint: mob={} pos={},{},{} waypoint={},{},{} dy={}",
                mob.m_7755_().getString(),
                mobPos.f_82479_, mobPos.f_82480_, mobPos.f_82481_,
                waypoint.f_82479_, waypoint.f_82480_, waypoint.f_82481_,
                dy);
        }

        // 水平方向接近墙壁时，尝试爬墙
        Vec3 horizontalTarget = new Vec3(waypoint.f_82479_, mobPos.f_82480_, waypoint.f_82481_);
        double horizontalDist = mobPos.m_82554_(horizontalTarget);
        // horizontalTarget shares the mob's height, so this distance is purely horizontal. The
        // wall scan runs only between 0.5 and 8 blocks.
        if (horizontalDist > 0.5 && horizontalDist < 8.0) {
            try {
                Optional<BlockPos> wallOpt = DdaVoxelLos.firstClimbableWallBase(
                    mob.m_9236_(), mobPos, horizontalTarget, mob);
                if (com.example.teammanagement.config.TeamConfig.COMMON.debug.get()) {
                    com.example.teammanagement.TeamManagementMod.LOGGER.debug(
                        "[IntentNav] wall scan: dist={} wallFound={}", horizontalDist, wallOpt.isPresent());
                }
                if (wallOpt.isPresent()) {
                    BlockPos wallTop = wallOpt.get();
                    // 计算墙壁实际高度
                    int wallTopY = wallTop.m_123342_();
                    int wallBaseY = wallTopY;
                    // Walks down from the top block and stops when the block below passes the
                    // shape check, or at the higher of the level's m_141937_ value and the mob's
                    // feet row. Example: with the top at 68, feet in row 64 and no block passing
                    // the check, the base ends at 64 and height is 68 - 64 + 1 = 5.
                    while (wallBaseY > Math.max(mob.m_9236_().m_141937_(), (int) Math.floor(mobPos.f_82480_))) {
                        BlockPos below = new BlockPos(wallTop.m_123341_(), wallBaseY - 1, wallTop.m_123343_());
                        if (mob.m_9236_().m_8055_(below).m_60812_(mob.m_9236_(), below).m_83281_()) {
                            break;
                        }
                        wallBaseY--;
                    }
                    int height = wallTopY - wallBaseY + 1;
                    BlockPos wallBase = new BlockPos(wallTop.m_123341_(), wallBaseY, wallTop.m_123343_());
                    // An infeasible wall falls through to the height check and the direct move
                    // below.
                    boolean feasible = ClimbFeasibilityChecker.isClimbFeasible(mob, wallBase, height);
                    if (com.example.teammanagement.config.TeamConfig.COMMON.debug.get()) {
                        com.example.teammanagement.TeamManagementMod.LOGGER.debug(
                            "[IntentNav] wall: topY={} baseY={} height={} feasible={}",
                            wallTopY, wallBaseY, height, feasible);
                    }
                    if (feasible) {
                    // 计算到墙壁的水平方向
                    Vec3 toWall = new Vec3(wallTop.m_123341_() + 0.5 - mobPos.f_82479_, 0,
                                          wallTop.m_123343_() + 0.5 - mobPos.f_82481_);
                    double distToWall = Math.hypot(toWall.f_82479_, toWall.f_82481_);
                    // Farther than 1.5 blocks from the wall column's centre, the mob is sent to a
                    // point 0.8 blocks in front of it on the mob's side, at base height. Example:
                    // a wall centre 4 blocks along +x gives an approach point 0.8 short of that
                    // centre.
                    if (distToWall > 1.5) {
                        // 还在墙壁前走廊，继续接近
                        Vec3 approachPos = new Vec3(
                            wallTop.m_123341_() + 0.5 - (toWall.f_82479_ / distToWall) * 0.8,
                            wallBaseY,
                            wallTop.m_123343_() + 0.5 - (toWall.f_82481_ / distToWall) * 0.8
                        );
                        if (com.example.teammanagement.config.TeamConfig.COMMON.debug.get()) {
                            com.example.teammanagement.TeamManagementMod.LOGGER.debug(
                                "[IntentNav] approaching wall: approachPos={},{},{} dist={}",
                                approachPos.f_82479_, approachPos.f_82480_, approachPos.f_82481_, distToWall);
                        }
                        mob.m_21566_().m_6849_(approachPos.f_82479_, approachPos.f_82480_, approachPos.f_82481_, mob.m_6113_());
                        return;
                    }
                    // 站在墙壁边，开始爬墙
                    Vec3 climbTarget = new Vec3(
                        wallTop.m_123341_() + 0.5,
                        wallTopY + 1,
                        wallTop.m_123343_() + 0.5
                    );
                    // Near the wall, a climb-capable mob gets a climb request and no move this
                    // call; climbTarget is only logged. Other mobs fall through to the code below.
                    if (StrategicClimbManager.isClimbCapableTeamMob(mob)) {
                        StrategicClimbManager.requestClimb(mob);
                        if (com.example.teammanagement.config.TeamConfig.COMMON.debug.get()) {
                            com.example.teammanagement.TeamManagementMod.LOGGER.debug(
                                "[IntentNav] climb started: target={},{},{}", climbTarget.f_82479_, climbTarget.f_82480_, climbTarget.f_82481_);
                        }
                        return;
                    }
                    }
                }
            } catch (Throwable t) {
                // Wall-scan errors are swallowed, so steering falls back to the height check and
                // the direct move.
                if (com.example.teammanagement.config.TeamConfig.COMMON.debug.get()) {
                    com.example.teammanagement.TeamManagementMod.LOGGER.debug(
                        "[IntentNav] wall scan error: {}", t.getMessage());
                }
            }
        }

        // 垂直移动需要爬墙
        if (dy > 0.5 && StrategicClimbManager.isClimbCapableTeamMob(mob)) {
            // A waypoint more than 0.5 above the mob still triggers a climb request for
            // climb-capable mobs when no wall handled it.
            StrategicClimbManager.requestClimb(mob);
            return;
        }

        // 直接朝路径点移动
        mob.m_21566_().m_6849_(waypoint.f_82479_, waypoint.f_82480_, waypoint.f_82481_, mob.m_6113_());
    }

    /**
     * Stays true until some call removes the session, even when the next tick will end it.
     */
    public static boolean isNavigating(Mob mob) {
        NavSession session = SESSIONS.get(mob);
        return session != null;
    }

    public static IntentPathfinder.IntentMode getCurrentMode(Mob mob) {
        NavSession session = SESSIONS.get(mob);
        return (session != null && session.path != null) ? session.path.mode : null;
    }

    public static void cancel(Mob mob) {
        SESSIONS.remove(mob);
    }
}
