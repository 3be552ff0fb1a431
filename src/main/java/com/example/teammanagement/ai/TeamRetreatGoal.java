/*
 * Makes a team member fall back during a team retreat order, first to nearby cover and then to a
 * spot 6 to 8 blocks from the leader or from a border relocation target. The entry check picks the
 * retreat anchor and stores it in leader: this is an entity named by the order, or else the team
 * leader. The other overridden Goal methods all rely on that anchor, so the entry check must run
 * first. Each tick samples navigation progress, rebuilds the target through TacticalRetreatPlanner
 * from time to time, and moves through the world-border, regional or local routing chain in
 * moveToRetreatTarget. The run ends on arrival or on a stall or timeout failure, and a navigation
 * stall also sets a cooldown that blocks a restart.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.ai.gap.GapJumpContext;
import com.example.teammanagement.ai.gap.GapJumpManager;
import com.example.teammanagement.ai.intent.GapDetector;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.team.SquadCoordinator;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamParticipationPolicy;
import com.example.teammanagement.team.TeamRole;
import com.example.teammanagement.util.SuppressionDummyUtil;

import java.util.EnumSet;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;

/**
 * 战术性撤退目标
 *
 * 1. 两阶段撤退：先就近掩体，再到队长周围的间距位置
 * 2. 卡死处理：不取消订单，只暂停撤退
 * 3. 撤退冷却时间，防止快速重试
 * 4. 导航卡死时扫描障碍并请求跳跃
 */
public class TeamRetreatGoal extends Goal {
    private final Mob mob;
    /**
     * Retreat anchor chosen by the entry check and cleared on stop; the tick marks the run failed
     * while it is null.
     */
    private LivingEntity leader;
    private int approachStartTick = 0;
    /**
     * MAX_VALUE sentinel, so the first distance comparison in a run never counts as no progress.
     */
    private double lastTargetDist = Double.MAX_VALUE;
    /**
     * Shared by both stall checks in the tick: the navigation check counts it toward
     * NAV_STUCK_THRESHOLD and the distance check toward STUCK_THRESHOLD, and either one resets it
     * when it sees movement.
     */
    private int stuckTicks = 0;
    private static final int TIMEOUT_TICKS = 200; // 10秒超时
    private static final int STUCK_THRESHOLD = 60; // 3秒卡死检测
    private boolean reachedDestination = false; // 标记是否到达目的地
    private boolean failed = false; // 标记是否失败

    // 卡死与冷却管理
    private long retreatCooldownUntil = 0; // 撤退冷却时间戳
    /**
     * Position at the previous navigation sample, used to measure movement while the m_26572_
     * check holds.
     */
    private Vec3 lastCheckedPosition = Vec3.f_82478_;
    private static final int NAV_STUCK_THRESHOLD = 40; // 导航卡死阈值
    private static final int RETREAT_COOLDOWN = 200; // 10秒冷却

    // 间距控制
    private static final double MIN_SPACING = 6.0; // 最小间距
    private static final double MAX_SPACING = 8.0; // 最大间距

    // 撤退执行缓存点
    private Vec3 retreatPosition = null;
    private TacticalRetreatPlanner.SafetyPlan retreatPlan = null;
    /**
     * Set once the plan reports the strategic stage; later rebuilds then use a strategic-only
     * plan, so the mob does not head back to cover.
     */
    private boolean immediateCoverReached = false;

    public TeamRetreatGoal(Mob mob) {
        this.mob = mob;
        // Claims MOVE and LOOK, so goals that need those flags are not run alongside this one.
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /**
     * Entry check: orders must be enabled and the mob must not be downed or on cooldown. It needs
     * a team id above zero, squad participation and a non-leader role, a RETREAT order with the
     * coordinator also in RETREAT phase, and ReactionController consent. As a side effect it
     * stores the anchor.
     */
    @Override
    public boolean m_8036_() {
        // 检查配置是否启用
        if (!TeamConfig.COMMON.ordersEnabled.get()) return false;

        // 倒地状态检查
        try {
            // Any failure inside DownedManager is swallowed and treated as not downed.
            if (DownedManager.isEnabled() && DownedManager.isDowned(mob)) return false;
        } catch (Throwable ignored) {
        }

        // 检查冷却时间
        long now = mob.m_9236_().m_46467_();
        if (now < retreatCooldownUntil) {
            return false; // 冷却中
        }

        int teamId = TeamManager.getTeamId(mob.m_20148_());
        if (teamId <= 0) return false;
        if (!TeamParticipationPolicy.isSquadParticipant(mob)) return false;

        if (TeamManager.getRole(mob.m_20148_()) == TeamRole.LEADER) return false; // 队长不需要撤退

        TeamOrders.Order order = TeamOrders.getOrder(teamId);
        if (order != TeamOrders.Order.RETREAT) return false;
        if (SquadCoordinator.getPhase(teamId) != SquadCoordinator.Phase.RETREAT) return false;
        if (!ReactionController.canReactToDirective(mob, TeamOrders.Order.RETREAT)) return false;
        // If a recent attacker exists and passes m_6084_ but DetectionUtil reports that it does
        // not see this mob, the retreat does not start; with no such attacker the test is skipped.
        LivingEntity lastAttacker = mob.m_21188_();
        if (lastAttacker != null
                && lastAttacker.m_6084_()
                && !DetectionUtil.isSeenBy(mob, lastAttacker)) return false;

        // 支持 retreatTargetUuid，指定撤退目标
        java.util.UUID retreatTargetUuid = TeamOrders.getRetreatTarget(teamId);
        // A named retreat target wins over the leader; findEntityByUuid can return any living
        // entity, not only a teammate.
        if (retreatTargetUuid != null) {
            // 如果指定了特定撤退目标，直接使用该实体
            leader = findEntityByUuid(retreatTargetUuid);
        } else {
            // 否则，使用队伍队长
            leader = TeamManager.getLeaderEntity(teamId);
        }

        return leader != null && leader.m_6084_();
    }

    /**
     * Resets per-run state and drops placeholder targets, then computes a first retreat point and
     * issues a move order before the first tick.
     */
    @Override
    public void m_8056_() {
        approachStartTick = mob.f_19797_;
        lastTargetDist = Double.MAX_VALUE;
        stuckTicks = 0;
        reachedDestination = false;
        failed = false;
        // 重置撤退位置方案
        retreatPosition = null;
        retreatPlan = null;
        immediateCoverReached = false;

        // 安全的目标清理：只在目标是护甲架/假人/同队占位实体时才清理
        try {
            LivingEntity cur = mob.m_5448_();
            if (cur != null) {
                boolean isStand = cur instanceof ArmorStand || SuppressionDummyUtil.isSuppressionDummy(cur);
                int et = TeamManager.getTeamId(cur.m_20148_());
                int mt = TeamManager.getTeamId(mob.m_20148_());
                // A target counts when its team id equals -(this mob's id + 1): for team 3, a
                // target with id -4 matches, and a mob with id zero or below never matches.
                boolean isZombieTeam = (mt > 0 && et == -(mt + 1));
                if (isStand || isZombieTeam) {
                    // Both the target and the m_21561_ flag are reset so the mob stops pursuing
                    // the placeholder; any failure in this block is swallowed.
                    mob.m_6710_(null);
                    mob.m_21561_(false);
                }
            }
        } catch (Throwable ignored) {
        }

        if (leader != null) {
            // 停止当前导航并计算撤退位置
            mob.m_21573_().m_26573_();
            // 计算战术撤退位置
            retreatPosition = calculateTacticalRetreatPosition();
            if (retreatPosition != null) {
                double speed = TeamConfig.COMMON.retreatMoveSpeed.get();
                moveToRetreatTarget(retreatPosition, speed);
            } else {
                // 兜底：向队长移动
                double speed = TeamConfig.COMMON.retreatMoveSpeed.get();
                try {
                    moveToRetreatTarget(leader.m_20182_(), speed);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Continue check: unlike the entry check it skips the cooldown, team-id, reaction and
     * attacker-visibility tests. It does end the run once the tick has flagged arrival or failure,
     * and it re-validates the anchor on every call.
     */
    @Override
    public boolean m_8045_() {
        // 倒地检查
        try {
            if (DownedManager.isEnabled() && DownedManager.isDowned(mob)) return false;
        } catch (Throwable ignored) {
        }

        if (reachedDestination || failed) return false;

        int teamId = TeamManager.getTeamId(mob.m_20148_());
        if (!TeamParticipationPolicy.isSquadParticipant(mob)) return false;
        if (TeamOrders.getOrder(teamId) != TeamOrders.Order.RETREAT) return false;
        if (SquadCoordinator.getPhase(teamId) != SquadCoordinator.Phase.RETREAT) return false;

        // 检查撤退目标是否有效
        if (leader == null || !leader.m_6084_()) return false;

        // 验证撤退目标是否匹配指定的 retreatTargetUuid
        java.util.UUID retreatTargetUuid = TeamOrders.getRetreatTarget(teamId);
        if (retreatTargetUuid != null) {
            // 如果指定了特定撤退目标，验证该实体是否仍然有效且可命令
            if (!leader.m_20148_().equals(retreatTargetUuid))
                return false;
            // 验证发出命令的玩家是否有权限
            if (leader instanceof ServerPlayer player) {
                // A named player anchor must still be allowed to command the team, so losing that
                // right ends the retreat.
                if (!com.example.teammanagement.orders.TeamOrders.canCommandTeam(player, teamId))
                    return false;
            }
        } else {
            // 默认：验证撤退目标是否仍在同一队伍中
            int leaderTeamId = TeamManager.getTeamId(leader.m_20148_());
            // Without a named target the anchor must still be in this mob's team, so a leader who
            // changes team ends the run.
            if (leaderTeamId != teamId) return false;
        }

        return true;
    }

    /**
     * Per-tick step, in this order: participation and pending jump, navigation stall sample,
     * periodic rebuild, timeout, arrival tests, distance stall test, and finally the move order.
     */
    @Override
    public void m_8037_() {
        if (!TeamParticipationPolicy.isSquadParticipant(mob)) {
            failed = true;
            return;
        }
        if (GapJumpManager.isJumpRequested(mob)) {
            // A gap jump is pending; leave movement to the jump handling until it is processed.
            return;
        }
        if (leader == null) {
            failed = true;
            return;
        }

        // 检测导航停止并扫描障碍物
        if (mob.m_21573_().m_26572_()) {
            Vec3 currentPos = mob.m_20182_();
            double moved = currentPos.m_82554_(lastCheckedPosition);

            // Less than 0.15 blocks moved since the last sample counts as one stuck tick.
            if (moved < 0.15) {
                stuckTicks++;

                // 导航卡死时扫描障碍物
                if (stuckTicks > 10 && GapJumpManager.isGapCapableTeamMob(mob)) {
                    GapJumpContext context = GapDetector.scanForComplexGap(
                            mob,
                            mob.m_20183_(),
                            mob.m_20184_(),
                            5
                    );
                    if (context != null) {
                        GapJumpManager.requestGapJump(mob, context);
                        return;
                    }
                }

                // After 40 stuck ticks the run fails and a cooldown begins: if the stall happens
                // at world time 1000, the entry check refuses until 1200.
                if (stuckTicks >= NAV_STUCK_THRESHOLD) {
                    // 导航彻底卡死，设置冷却
                    mob.m_21573_().m_26573_();
                    retreatCooldownUntil = mob.m_9236_().m_46467_() + RETREAT_COOLDOWN;
                    failed = true;
                    stuckTicks = 0;
                    return;
                }
            } else {
                stuckTicks = 0;
            }
            // Updated only in this branch, so after a stretch without sampling the next comparison
            // uses an older position.
            lastCheckedPosition = currentPos;
        }

        double perimeter = TeamConfig.COMMON.retreatMinimumPerimeter.get();
        double distToLeader = mob.m_20270_(leader);

        // 重新计算撤退位置（定期更新）
        if (retreatPosition == null || mob.f_19797_ % 20 == 0) {
            retreatPosition = calculateTacticalRetreatPosition();
        }

        // 超时检查
        int elapsedTicks = mob.f_19797_ - approachStartTick;
        if (elapsedTicks > TIMEOUT_TICKS) {
            // 不取消命令，只标记失败
            notifyLeaderUnreachable();
            mob.m_21573_().m_26573_();
            failed = true;
            return;
        }

        // 优先检查撤退位置，如果到达，再检查距队长距离
        double distToRetreatPos = retreatPosition != null ? mob.m_20182_().m_82554_(retreatPosition) : Double.MAX_VALUE;
        // The strategic stage applies when there is no plan, or when the plan's active stage for
        // the current position is STRATEGIC_RETREAT. Arrival is accepted only in that stage, so
        // reaching the cover point alone never ends the run.
        boolean strategicStage = retreatPlan == null
                || TacticalRetreatPlanner.activeStage(
                        retreatPlan,
                        mob.m_20182_(),
                        TacticalRetreatPlanner.immediateArrivalRadiusSqr()) == TacticalRetreatPlanner.Stage.STRATEGIC_RETREAT;
        if (strategicStage) immediateCoverReached = true;

        // 优先判定：若已接近计算出的间距位置（<3格）且与队长距离在[6, 8]，则视为到达
        if (strategicStage && distToLeader >= MIN_SPACING && distToLeader <= MAX_SPACING && distToRetreatPos < 3.0) {
            mob.m_21573_().m_26573_();
            mob.m_21563_().m_148051_(leader);
            reachedDestination = true;
            return;
        }

        // 若已进入队长周边（<周长），原地停止；仍保留“到达目的地”结束态
        if (strategicStage && distToLeader < perimeter) {
            mob.m_21573_().m_26573_();
            mob.m_21563_().m_148051_(leader);
            reachedDestination = true;
            return;
        }

        // 卡死检测
        if (Math.abs(distToLeader - lastTargetDist) < 0.1) {
            stuckTicks++;
            if (stuckTicks >= STUCK_THRESHOLD) {
                // 不取消命令，只记录失败
                notifyLeaderUnreachable();
                mob.m_21573_().m_26573_();
                failed = true;
                return;
            }
        } else {
            stuckTicks = 0;
        }
        lastTargetDist = distToLeader;

        // 朝安全点移动
        mob.m_21563_().m_148051_(leader);

        // 使用计算出的战术撤退位置
        if (retreatPosition != null) {
            double speed = TeamConfig.COMMON.retreatMoveSpeed.get();
            moveToRetreatTarget(retreatPosition, speed);
        } else {
            // 兜底：向队长移动
            double speed = TeamConfig.COMMON.retreatMoveSpeed.get();
            try {
                moveToRetreatTarget(leader.m_20182_(), speed);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Clears all per-run state and the anchor, but leaves retreatCooldownUntil in place.
     */
    @Override
    public void m_8041_() {
        mob.m_21573_().m_26573_();
        leader = null;
        approachStartTick = 0;
        lastTargetDist = Double.MAX_VALUE;
        stuckTicks = 0;
        reachedDestination = false;
        failed = false;
        // 重置撤退位置方案
        retreatPosition = null;
        retreatPlan = null;
        immediateCoverReached = false;
        lastCheckedPosition = net.minecraft.world.phys.Vec3.f_82478_;
        // 不清除当前目标
    }

    /**
     * 查找特定 UUID 的实体（用于支持 retreatTargetUuid）
     */
    private LivingEntity findEntityByUuid(java.util.UUID uuid) {
        // Looks the UUID up in each server level and returns the first living match; a non-living
        // match is skipped and the search moves on. Returns null off the server side, with no
        // server, with no match, or on any exception.
        if (mob.m_9236_() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            try {
                net.minecraft.server.MinecraftServer server = serverLevel.m_7654_();
                if (server == null)
                    return null;
                for (net.minecraft.server.level.ServerLevel level : server.m_129785_()) {
                    net.minecraft.world.entity.Entity entity = level.m_8791_(uuid);
                    if (entity instanceof LivingEntity living) {
                        return living;
                    }
                }
                return null;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * 计算两阶段撤退的当前目标：先就近掩体，到达后改为队长周围的间距位置。
     */
    private Vec3 calculateTacticalRetreatPosition() {
        Vec3 strategic = calculateSpacedRetreatPosition();
        if (immediateCoverReached) {
            retreatPlan = TacticalRetreatPlanner.strategicOnlyPlan(strategic, "immediate cover already reached");
            return strategic;
        }

        int teamId = TeamManager.getTeamId(mob.m_20148_());
        Vec3 threatPos = currentThreatPosition(teamId);
        int minH = TeamConfig.COMMON.fleeCoverMinBlockingHeight.get();
        int samples = TeamConfig.COMMON.fleeCoverMaxSamples.get();
        retreatPlan = TacticalRetreatPlanner.planTwoStageRetreat(
                mob,
                teamId,
                strategic,
                threatPos,
                TacticalRetreatPlanner.defaultImmediateRadius(),
                TacticalRetreatPlanner.defaultStrategicRadius(),
                minH,
                samples);
        Vec3 active = TacticalRetreatPlanner.activeTarget(
                retreatPlan,
                mob.m_20182_(),
                TacticalRetreatPlanner.immediateArrivalRadiusSqr());
        return active != null ? active : strategic;
    }

    /**
     * Threat position fallback chain: the recent attacker, then the current target (each only if
     * it passes m_6084_), then the team's last reported threat. Failing those, it uses a point
     * offset 4 units from the mob along its look vector, with +Z substituted when that vector is
     * null or near zero.
     */
    private Vec3 currentThreatPosition(int teamId) {
        LivingEntity lastAttacker = mob.m_21188_();
        if (lastAttacker != null && lastAttacker.m_6084_()) return lastAttacker.m_20182_();
        LivingEntity target = mob.m_5448_();
        if (target != null && target.m_6084_()) return target.m_20182_();
        TeamOrders.ThreatInfo lastThreat = TeamOrders.getLastThreat(teamId);
        if (lastThreat != null && lastThreat.pos != null) return lastThreat.pos;
        Vec3 look = mob.m_20154_();
        if (look == null || look.m_82556_() < 1.0e-6) look = new Vec3(0.0, 0.0, 1.0);
        return mob.m_20182_().m_82546_(look.m_82541_().m_82490_(4.0));
    }

    /**
     * A world-border nudge takes precedence. Moves that SquadCoordinator marks as regional go
     * through MacroPathPlanner: MOVING ends the call, and other results fall through to local
     * routing only if TacticalRetreatPlanner allows it. Local routing uses a NodeRouter waypoint,
     * or the target itself if routing throws.
     */
    private boolean moveToRetreatTarget(Vec3 target, double speed) {
        if (target == null) return false;
        if (WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, speed)) return true;
        if (SquadCoordinator.shouldUseRegionalMovement(mob.m_20182_(), target)) {
            MacroPathPlanner.DriveResult regional = MacroPathPlanner.tryDriveTowardsDetailed(mob, target, speed);
            if (regional == MacroPathPlanner.DriveResult.MOVING) return true;
            if (!TacticalRetreatPlanner.shouldUseRetreatLocalFallback(regional)) return false;
        }
        try {
            Vec3 wp = NodeRouter.getWaypoint(mob, target);
            return NavLimiter.maybeMoveTo(mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, speed);
        } catch (Throwable ignored) {
            return NavLimiter.maybeMoveTo(mob, target.f_82479_, target.f_82480_, target.f_82481_, speed);
        }
    }

    /**
     * 计算间距位置而不是直接指向队长；有边界迁移目标时围绕该目标计算。
     */
    private Vec3 calculateSpacedRetreatPosition() {
        // While SquadCoordinator has a border relocation target, it replaces the leader as the
        // anchor.
        if (leader == null) return null;

        int teamId = TeamManager.getTeamId(mob.m_20148_());
        long now = mob.m_9236_() == null ? 0L : mob.m_9236_().m_46467_();
        Vec3 borderRelocation = SquadCoordinator.getBorderRelocationTarget(teamId, now);
        if (borderRelocation != null) return calculateSpacedPositionAround(borderRelocation);

        // 获取队长位置
        Vec3 leaderPos = leader.m_20182_();

        // 计算从队长到此生物的方向（用于间距分配）
        return calculateSpacedPositionAround(leaderPos);
    }

    /**
     * Keeps the mob on its current side of the anchor. The angle from anchor to mob gets a
     * UUID-seeded offset in [-π/8, π/8), and the distance is in [6, 8); both come out the same on
     * every call for the same mob. Example: for a mob due east, draws of 0.75 and 0.5 give about
     * 0.196 rad and 7 blocks, so the point lies roughly (6.87, 1.36) from the anchor.
     */
    private Vec3 calculateSpacedPositionAround(Vec3 anchorPos) {
        if (anchorPos == null)
            return null;
        Vec3 mobPos = mob.m_20182_();
        double dx = mobPos.f_82479_ - anchorPos.f_82479_;
        double dz = mobPos.f_82481_ - anchorPos.f_82481_;
        double angle = Math.atan2(dz, dx);

        // 根据mob的UUID产生稳定的随机角度偏移（±22.5度）
        long seed = mob.m_20148_().getMostSignificantBits();
        java.util.Random random = new java.util.Random(seed);
        double angleOffset = (random.nextDouble() - 0.5) * Math.PI / 4.0; // ±22.5度
        angle += angleOffset;

        // 计算间距位置：队长周围 MIN_SPACING 到 MAX_SPACING 距离内
        double distance = MIN_SPACING + random.nextDouble() * (MAX_SPACING - MIN_SPACING);
        double targetX = anchorPos.f_82479_ + Math.cos(angle) * distance;
        double targetZ = anchorPos.f_82481_ + Math.sin(angle) * distance;

        // 寻找地面脚点
        net.minecraft.core.BlockPos targetBlockPos = new net.minecraft.core.BlockPos(
                (int) targetX, (int) anchorPos.f_82480_, (int) targetZ);
        net.minecraft.core.BlockPos groundPos = findGround(targetBlockPos);

        if (groundPos != null) {
            return Vec3.m_82539_(groundPos);
        }

        // Without ground found, the raw point at the anchor's height is returned.
        return new Vec3(targetX, anchorPos.f_82480_, targetZ);
    }

    /**
     * Searches for a footing within 7 blocks, first downward from the start height, stopping at
     * the world's m_141937_ floor, and then upward. A match is a block that fails m_60795_ while
     * the two blocks above it pass it.
     */
    private net.minecraft.core.BlockPos findGround(net.minecraft.core.BlockPos start) {
        net.minecraft.core.BlockPos.MutableBlockPos pos = new net.minecraft.core.BlockPos.MutableBlockPos(
                start.m_123341_(), start.m_123342_(), start.m_123343_());

        int yMin = mob.m_9236_().m_141937_();

        // 探测向下
        for (int dy = 0; dy < 8; dy++) {
            int y = start.m_123342_() - dy;
            if (y <= yMin)
                break;
            pos.m_142448_(y);
            if (!mob.m_9236_().m_8055_(pos).m_60795_() &&
                    mob.m_9236_().m_8055_(pos.m_7494_()).m_60795_() &&
                    mob.m_9236_().m_8055_(pos.m_6630_(2)).m_60795_()) {
                return pos.m_7949_();
            }
        }

        // 探测向上
        for (int dy = 1; dy < 8; dy++) {
            int y = start.m_123342_() + dy;
            pos.m_142448_(y);
            if (!mob.m_9236_().m_8055_(pos).m_60795_() &&
                    mob.m_9236_().m_8055_(pos.m_7494_()).m_60795_() &&
                    mob.m_9236_().m_8055_(pos.m_6630_(2)).m_60795_()) {
                return pos.m_7949_();
            }
        }

        return null;
    }

    /**
     * 撤退受阻时的回调，目前不做任何处理，也不会取消命令
     */
    private void notifyLeaderUnreachable() {
    }
}
