/*
 * Makes a team member follow a leader while its team's order is MARCH, holding a per-mob slot
 * behind that leader. m_8036_ checks config switches, team membership, a non-leader role, the
 * absence of a lookout and the MARCH order, then picks the leader: the march commander UUID if one
 * is set, otherwise the team leader. m_8045_ repeats most of these checks and also stops on a seen
 * target, an unseen hostile attacker or a leader change. m_8056_ seeds the direction and resets
 * the counters, m_8037_ steers, handles stalls and scans for enemies, and m_8041_ clears the
 * shared fields.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.team.BorderRelocationPlanner;
import com.example.teammanagement.team.SquadCoordinator;
import com.example.teammanagement.team.TeamManager;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * March Goal: 队伍行军
 * 
 * 教学要点：
 * 1. 跟随领军者（Leader）移动，保持队形
 * 2. 通过队伍ID和领军者UUID识别同队友军
 * 3. 从配置中读取参数：跟随半径、跟随速度、行军速度、交战半径
 * 4. 支持指定的行军指挥者，否则跟随队伍 leader
 */
public class TeamMarchGoal extends Goal {

    private final Mob mob; // 行军实体：这个生物将跟随领军者行军
    private int teamId; // 队伍ID：用于识别同队友军（从实体UUID解析）
    private LivingEntity leader; // 领军者：要跟随的目标实体（行军指挥者或队伍 leader）
    /**
     * Leader position sampled on each refresh interval; m_8037_ subtracts it from the current
     * position, so it must be set (m_8056_ does this) before the first refresh.
     */
    private Vec3 lastLeaderPos;
    
    // 行军方向（用于保持队形）
    private Vec3 marchDirection;

    // 更新计时器
    // 教学要点：控制更新频率，避免每 tick 都重新计算路径，减少性能开销
    private int updateTicks = 0;

    // 目标位置（计算出的跟随位置）
    private Vec3 targetPosition;


    // 默认行军方向（始终不为 null）
    private static final Vec3 DEFAULT_DIRECTION = new Vec3(0, 0, 1);

    /**
     * Baseline for stall detection; MAX_VALUE makes the first tick in m_8037_ fall into the reset
     * branch, which stores the real distance as the baseline.
     */
    private double lastDistToLeader = Double.MAX_VALUE;
    /**
     * Counts ticks spent outside the follow radius without closing in by more than 0.1; above 20 a
     * gap jump is tried, and above 45 direct following starts.
     */
    private int noProgressTicks = 0;
    /**
     * Game time until which m_8037_ skips slot logic and walks straight at the leader; 0 means no
     * window is open.
     */
    private long entityFollowUntilTick = 0L;

    /**
     * 构造函数
     * 
     * @param mob 行军实体：将跟随领军者的生物
     */
    public TeamMarchGoal(Mob mob) {
        this.mob = mob;
        // MOVE and LOOK are both claimed because the goal issues navigation moves and also sets
        // look positions.
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // 教学要点：canUse() 条件（可读版 3 个守卫）
        // 1) 功能开关。
        // 2) 队伍成员。
        // 3) 命令 = MARCH 且派发者可行军。
        
        // Guard 1: 功能启用
        if (!TeamConfig.COMMON.ordersEnabled.get()) return false;
        // m_8036_ requires both ordersEnabled and marchEnabled, but m_8045_ rechecks only
        // marchEnabled.
        if (!TeamConfig.COMMON.marchEnabled.get()) return false;

        // An exception from these helper checks is swallowed and treated as not blocking, so the
        // remaining guards still decide.
        try {
            if (OffscreenAiUtil.shouldDisableDirectiveGoals(mob, com.example.teammanagement.orders.TeamOrders.Order.MARCH)) return false;
        } catch (Throwable ignored) {}

        // 倒地时跳过
        try {
            if (com.example.teammanagement.downed.DownedManager.isEnabled() 
                    && com.example.teammanagement.downed.DownedManager.isDowned(mob)) return false;
        } catch (Throwable ignored) {}

        // Guard 2: 队伍成员
        UUID id = mob.m_20148_();
        // teamId is cached here and is not looked up again in m_8045_ or m_8037_; they rely on the
        // order and leader checks to notice team changes.
        this.teamId = TeamManager.getTeamId(id);
        // Zero means no team; negative ids also occur, for example -(team+1) for zombified
        // members, as m_8056_ checks.
        if (teamId <= 0) return false; // 不是队伍成员，不能参加行军

        // 领队不需要行军（领队自己决定方向）
        if (TeamManager.getRole(id) == com.example.teammanagement.team.TeamRole.LEADER) return false;

        // Guard 3: 无瞭望命令，命令 = MARCH，且可响应指令
        try { if (com.example.teammanagement.orders.LookoutManager.get(teamId) != null) return false; } catch (Throwable ignored2) {}
        // The order is stored per team, so every member of a team reads the same order.
        com.example.teammanagement.orders.TeamOrders.Order ord = com.example.teammanagement.orders.TeamOrders.getOrder(teamId);
        if (ord != com.example.teammanagement.orders.TeamOrders.Order.MARCH) return false;
        
        // Even with a MARCH order, ReactionController can veto the goal for this particular mob.
        if (!ReactionController
                .canReactToDirective(this.mob, com.example.teammanagement.orders.TeamOrders.Order.MARCH)) return false;

        // 获取领军者：优先使用行军指挥者，其次使用队伍 leader
        java.util.UUID marchCommander = com.example.teammanagement.orders.TeamOrders.getMarchCommander(teamId);
        // An explicit commander takes precedence and is searched across all server levels, while
        // the team leader comes from TeamManager.
        if (marchCommander != null) {
            // 使用行军指挥者作为领军者
            leader = findEntityByUuid(marchCommander);
        } else {
            // 使用队伍 leader 作为默认领军者
            leader = TeamManager.getLeaderEntity(teamId);
        }
        
        // A missing or dead leader blocks the goal; the next m_8036_ call resolves the leader
        // again.
        if (leader == null || !leader.m_6084_()) return false;

        // 行军仅在同维度跟随，避免跨维度寻路开销
        if (!this.mob.m_9236_().m_46472_().equals(leader.m_9236_().m_46472_())) return false;

        return true;
    }

    @Override
    public boolean m_8045_() {
        // 教学要点：canContinueToUse() 条件
        // 1) 功能开关启用。
        // 2) 队伍成员有效且命令 = MARCH。
        // 3) 没有可见敌人或未处理的攻击者。
        // 4) 有 leader 且处于同维度并存活。
        if (!TeamConfig.COMMON.marchEnabled.get()) return false; // 配置禁用，停止行军

        // Same swallowed-exception policy as in m_8036_.
        try {
            if (OffscreenAiUtil.shouldDisableDirectiveGoals(mob, com.example.teammanagement.orders.TeamOrders.Order.MARCH)) return false;
        } catch (Throwable ignored) {}

        // 倒地时停止行军
        try {
            if (com.example.teammanagement.downed.DownedManager.isEnabled() 
                    && com.example.teammanagement.downed.DownedManager.isDowned(mob)) return false;
        } catch (Throwable ignored) {}

        // Guard 2: 队伍成员有效且命令 = MARCH
        if (teamId <= 0) return false;
        // The order is read again on every check, so cancelling MARCH ends the goal at the next
        // check.
        com.example.teammanagement.orders.TeamOrders.Order o = com.example.teammanagement.orders.TeamOrders.getOrder(teamId);
        if (o != com.example.teammanagement.orders.TeamOrders.Order.MARCH) return false; // 命令被取消

        // Guard 3: 当前目标可见时停止行军
        try {
            // Only a live target the mob can currently see ends the march; an unseen target is
            // handled by the engage-radius check further down.
            net.minecraft.world.entity.LivingEntity t = mob.m_5448_();
            if (t != null && t.m_6084_()) {
                // If we can already see an enemy, stop marching immediately.
                boolean seen = com.example.teammanagement.ai.DetectionUtil.isSeenBy(mob, t);
                if (seen) return false;
            }
        } catch (Throwable ignored) {}

        // 受到看不见的敌对攻击者攻击：停止 MARCH；可响应时先上报威胁。
        net.minecraft.world.entity.LivingEntity lastAttacker = mob.m_21188_();
        // Only a live attacker that is not seen gets here; a visible attacker falls through to the
        // later checks.
        if (lastAttacker != null && lastAttacker.m_6084_() && !com.example.teammanagement.ai.DetectionUtil.isSeenBy(mob, lastAttacker)) {
            boolean enemy;
            // Teamless attackers count as enemies because allyAttacker needs a non-zero team.
            // Example: teamId 3, attacker team 0 gives enemy = true. Attacker team 5, allied with
            // 3 and not secretly hostile, gives enemy = false, so marching continues.
            int t2 = TeamManager.getTeamId(lastAttacker.m_20148_());
            boolean sameTeamAttacker = (t2 == teamId);
            boolean neutralAttacker = (t2 == 0);
            boolean allyAttacker = !sameTeamAttacker && !neutralAttacker && TeamConfig.COMMON.ordersEnabled.get()
                    && com.example.teammanagement.alliance.AllianceManager.isAllied(teamId, t2)
                    && !com.example.teammanagement.alliance.AllianceManager.isSecretHostile(teamId, t2);
            enemy = !sameTeamAttacker && !allyAttacker;
            if (enemy) {
                // Both branches stop the march; when the mob can react, it first reports the
                // attacker's position, name, game time and UUID to the team, then resets its enemy
                // state.
                boolean canReact = ReactionController.canReactToEnemy(this.mob, lastAttacker);
                if (!canReact) {
                    return false;
                } else {
                    com.example.teammanagement.orders.TeamOrders.reportThreat(
                            teamId,
                            lastAttacker.m_20182_(),
                            lastAttacker.m_7755_().getString(),
                            this.mob.m_9236_().m_46467_(),
                            lastAttacker.m_20148_()
                    );
                    ReactionController.resetEnemy(this.mob);
                    return false;
                }
            }
        }

        // 有瞭望命令时停止 MARCH。
        try { if (com.example.teammanagement.orders.LookoutManager.get(teamId) != null) return false; } catch (Throwable ignored2) {}

        // 每次 tick 避免使用 world.getEntityByPlayer（低效）。
        // 缓存的是领军者实体（如果领军者是玩家，还存在于世界中）。
        if (leader == null || !leader.m_6084_()) {
            // Leader 丢失时：尝试重新查找（针对维度切换/传送等情况）。
            // 注意：只解析 UUID -> 实体，不执行跨维度传送。
            var cmd2 = com.example.teammanagement.orders.TeamOrders.getMarchCommander(teamId);
            if (cmd2 != null) {
                this.leader = findEntityByUuid(cmd2);
            } else {
                this.leader = TeamManager.getLeaderEntity(teamId);
            }
            if (leader == null || !leader.m_6084_()) return false;
        }

        // 防护：行军仅在同维度继续，若维度不一致则停止行军。
        if (!this.mob.m_9236_().m_46472_().equals(leader.m_9236_().m_46472_())) return false;

        // With a commander set, the cached leader must still be that exact UUID, so reassigning
        // the commander ends the goal and m_8036_ picks up the new one.
        var cmd = com.example.teammanagement.orders.TeamOrders.getMarchCommander(teamId);
        if (cmd != null) {
            if (!leader.m_20148_().equals(cmd)) return false; // 领军者被改变
            // A player commander who can no longer command this team ends the march.
            if (leader instanceof ServerPlayer sp) {
                if (!com.example.teammanagement.orders.TeamOrders.canCommandTeam(sp, teamId)) return false; // 玩家失去权限
            }
        } else {
            // 队伍 leader：验证队伍ID
            int leaderTeamId = TeamManager.getTeamId(leader.m_20148_());
            if (leaderTeamId != teamId) return false; // Leader 队伍ID不一致，停止行军
        }

        // 目标存活且在交战半径内时停止行军。
        if (mob.m_5448_() != null) {
            LivingEntity target = mob.m_5448_();
            if (target.m_6084_() && mob.m_20270_(target) <= TeamConfig.COMMON.marchEngageRadius.get()) {
                return false; // 停止行军，交给战斗
            }
        }


        return true;
    }

    @Override
    public void m_8056_() {
        // start()：在 canUse() 成功后调用一次。
        // 初始化行军：记录 leader 位置，计算行军方向，重置计时器。
        
        if (leader == null) return;

        // 清除盔甲架、压制假人或本队僵尸化成员这类无效目标
        try {
            // Drops a target that is an armor stand, a suppression dummy or on this team's
            // zombified id. Example: team 4 maps to -5. Otherwise the march would begin while
            // locked onto it.
            if (mob.m_5448_() != null) {
                net.minecraft.world.entity.LivingEntity cur = mob.m_5448_();
                boolean isStand = cur instanceof net.minecraft.world.entity.decoration.ArmorStand 
                        || com.example.teammanagement.util.SuppressionDummyUtil.isSuppressionDummy(cur);
                int et = com.example.teammanagement.team.TeamManager.getTeamId(cur.m_20148_());
                int mt0 = com.example.teammanagement.team.TeamManager.getTeamId(mob.m_20148_());
                boolean isZombieTeam = mt0 > 0 && et == -(mt0 + 1);
                if (isStand || isZombieTeam) {
                    mob.m_6710_(null);
                    mob.m_21561_(false);
                }
            }
        } catch (Throwable ignored) {}

        // 缓存 leader 当前位置（初始化防护）
        this.lastLeaderPos = leader.m_20182_();

        // 从领军者朝向预估行军方向
        try {
            // A squared length above 0.01 means a look vector longer than 0.1; a shorter one is
            // not normalized, and the default +Z direction is used instead.
            Vec3 lookAngle = leader.m_20154_();
            if (lookAngle != null && lookAngle.m_82556_() > 0.01) {
                // 教学要点：安全检查 lookAngle，否则使用默认方向
                this.marchDirection = lookAngle.m_82541_();
            } else {
                this.marchDirection = DEFAULT_DIRECTION;
            }
        } catch (Exception e) {
            // 教学要点：任何异常都使用默认方向，确保 marchDirection 始终不为 null
            this.marchDirection = DEFAULT_DIRECTION;
        }

        // Resetting the counters starts each march fresh; with targetPosition null, ticks between
        // recomputes issue no move until the first slot is computed.
        this.updateTicks = 0;
        this.targetPosition = null;
        this.lastDistToLeader = Double.MAX_VALUE;
        this.noProgressTicks = 0;
        this.entityFollowUntilTick = 0L;
    }

    @Override
    public void m_8037_() {
        // tick()：每 tick 调用，控制导航和行军移动。
        // 教学要点：最小版流程 = 缓存 leader 位置 -> 计算方向 -> 计算跟随点 -> 使用导航器.
        if (com.example.teammanagement.ai.gap.GapJumpManager.isJumpRequested(this.mob)) return;

        // Guard Clause 1: Leader 有效性检查
        if (leader == null || !leader.m_6084_()) return; // Leader 无效或死亡，停止行军

        // 遇到敌人：交战半径内不移动；半径外则继续行军。
        if (mob.m_5448_() != null) {
            LivingEntity target = mob.m_5448_();
            // Inside the engage radius the mob stands still and leaves movement to combat; beyond
            // it, marching continues even with a target.
            if (target.m_6084_() && mob.m_20270_(target) < TeamConfig.COMMON.marchEngageRadius.get()) return;
        }

        // 更新领军者位置
        this.updateTicks++;
        // updateTicks cycles 1..interval-1 and then 0, and the later %10 and %20 tests read it.
        // Example: interval 5 gives only 0 as a multiple, so slots and scans run every 5 ticks;
        // interval 30 recomputes slots at 10, 20 and 0.
        int updateInterval = TeamConfig.COMMON.marchUpdateInterval.get();
        if (updateTicks >= updateInterval) {
            this.updateTicks = 0;

            // 计算领军者当前朝向/移动
            Vec3 currentLeaderPos = leader.m_20182_();
            // Movement across a whole interval; a squared length above 0.01 means the leader moved
            // more than 0.1 blocks.
            Vec3 leaderMovement = currentLeaderPos.m_82546_(lastLeaderPos);
            if (leaderMovement.m_82556_() > 0.01) {
                // 教学要点：领军者在移动，使用移动方向更新行军方向
                this.marchDirection = leaderMovement.m_82541_();
            } else {
                // 领军者没动，使用朝向
                try {
                    // A stationary leader's look vector is used only if it is long enough;
                    // otherwise the previous direction stays.
                    Vec3 lookAngle = leader.m_20154_();
                    if (lookAngle != null && lookAngle.m_82556_() > 0.01) {
                        this.marchDirection = lookAngle.m_82541_();
                    }
                } catch (Exception e) {
                    // 教学要点：使用之前计算的方向
                }
            }

            // The sample is refreshed only on interval ticks, so each movement vector spans a full
            // interval.
            this.lastLeaderPos = currentLeaderPos;
        }

        // 确保行军方向不为 null
        if (marchDirection == null) {
            marchDirection = DEFAULT_DIRECTION; // 如果都没初始化，使用默认方向
        }

        // 没有目标时朝行军方向看。
        try {
            if (mob.m_5448_() == null) {
                // With no target, the mob looks at a point 12 blocks ahead along the march
                // direction.
                Vec3 lookPos = mob.m_20182_().m_82549_(marchDirection.m_82490_(12.0));
                mob.m_21563_().m_24950_(lookPos.f_82479_, lookPos.f_82480_, lookPos.f_82481_, 25.0f, 25.0f);
            }
        } catch (Throwable ignored) {}
        
        // 计算跟随目标位置
        // 使用配置中的跟随半径和跟随速度
        double followRadius = TeamConfig.COMMON.marchFollowRadius.get();
        double distToLeader = mob.m_20270_(leader);
        long now = mob.m_9236_().m_46467_();
        double catchupSpeed = TeamConfig.COMMON.marchCatchupSpeed.get();
        double forwardSpeed = TeamConfig.COMMON.marchForwardSpeed.get();
        double bandSpeed = TeamConfig.COMMON.marchBandSpeed.get();
        double entitySpeed = TeamConfig.COMMON.marchFollowLeaderSpeed.get();

        // 只有在“没有进展”时累计卡住计时。
        if (distToLeader > lastDistToLeader + 0.25) {
            noProgressTicks = 0;
            lastDistToLeader = distToLeader;
        } else if (distToLeader > followRadius && distToLeader >= lastDistToLeader - 0.1) {
            noProgressTicks++;
        } else {
            noProgressTicks = 0;
            lastDistToLeader = distToLeader;
        }

        // 卡住后的直接跟随窗口内：直接朝 leader 移动。
        if (now < entityFollowUntilTick) {
            try {
                Vec3 p = leader.m_20182_();
                NavLimiter.maybeMoveTo(this.mob, p.f_82479_, p.f_82480_, p.f_82481_, entitySpeed);
            } catch (Throwable ignored) {}
            return;
        }

        // 有边界迁移计划时优先：移动到计划目标周围的个人槽位。
        BorderRelocationPlanner.Plan borderPlan = SquadCoordinator.getBorderRelocationPlan(teamId, now);
        // A border relocation plan overrides formation; RETREAT urgency uses catch-up speed, and
        // any other urgency uses band speed.
        if (borderPlan != null) {
            this.targetPosition = borderRelocationSlot(borderPlan.target());
            double moveSpeed = borderPlan.urgency() == BorderRelocationPlanner.Urgency.RETREAT ? catchupSpeed : bandSpeed;
            if (targetPosition != null) {
                // For long moves the macro planner drives first; when it is not MOVING, the local
                // fallback runs only if shouldUseLocalFallback allows it, otherwise the tick ends.
                if (SquadCoordinator.shouldUseRegionalMovement(mob.m_20182_(), targetPosition)) {
                    MacroPathPlanner.DriveResult regional = MacroPathPlanner.tryDriveTowardsDetailed(mob, targetPosition, moveSpeed);
                    if (regional == MacroPathPlanner.DriveResult.MOVING) {
                        return;
                    }
                    if (!MacroPathPlanner.shouldUseLocalFallback(regional)) {
                        return;
                    }
                }
                // If NodeRouter throws, the mob moves straight to the slot instead.
                try {
                    Vec3 waypoint = NodeRouter.getWaypoint(mob, targetPosition);
                    NavLimiter.maybeMoveTo(this.mob, waypoint.f_82479_, waypoint.f_82480_, waypoint.f_82481_, moveSpeed);
                } catch (Throwable ignored) {
                    NavLimiter.maybeMoveTo(this.mob, targetPosition.f_82479_, targetPosition.f_82480_, targetPosition.f_82481_, moveSpeed);
                }
                // Returning here skips formation, stall handling and the enemy scan while a plan
                // is active.
                return;
            }
        }

        Vec3 dir = marchDirection;
        if (dir == null) dir = DEFAULT_DIRECTION;
        // Rotates dir 90 degrees in the horizontal plane to get a sideways axis. Example: dir
        // (0,0,1) gives side (-1,0,0).
        Vec3 side = new Vec3(-dir.f_82481_, 0.0, dir.f_82479_);
        // The lowest UUID-hash bit picks the side and the next bits pick a width of 1.5, 2.2, 2.9
        // or 3.6. Example: hash 6 gives sign -1 and (6>>1)%4 = 3, so width 3.6. hash>>1 is never
        // Integer.MIN_VALUE, so Math.abs stays non-negative.
        double sideSign = (mob.m_20148_().hashCode() & 1) == 0 ? -1.0 : 1.0;
        double sideMag = 1.5 + (Math.abs(mob.m_20148_().hashCode() >> 1) % 4) * 0.7;
        Vec3 slotOffset = side.m_82490_(sideSign * sideMag);
        // along is the projection of the mob's offset from the leader onto dir; dir has unit
        // length, so along > 0 means the mob is ahead of the leader.
        Vec3 rel = mob.m_20182_().m_82546_(leader.m_20182_());
        double along;
        try {
            along = rel.m_82526_(dir);
        } catch (Throwable ignored) {
            along = 0.0;
        }

        // Smoothing: issue moveTo less frequently and always with a leader anchor.
        if (distToLeader > followRadius) {
            // Catch-up: move to a slot behind the leader.
            if (updateTicks % 10 == 0) {
                // If the world-border nudge moves the mob, targetPosition is not replaced, and
                // later ticks keep reissuing the previous slot.
                if (!WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, catchupSpeed)) {
                    targetPosition = leader.m_20182_()
                            .m_82549_(dir.m_82490_(-2.0))
                            .m_82549_(slotOffset);
                    NavLimiter.maybeMoveTo(this.mob, targetPosition.f_82479_, targetPosition.f_82480_, targetPosition.f_82481_, catchupSpeed);
                }
            } else if (targetPosition != null) {
                // Between recomputes, the last slot is sent again at the same speed.
                NavLimiter.maybeMoveTo(this.mob, targetPosition.f_82479_, targetPosition.f_82480_, targetPosition.f_82481_, catchupSpeed);
            }
        } else if (distToLeader < followRadius * 0.5) {
            if (updateTicks % 10 == 0) {
                if (!WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, forwardSpeed)) {
                    // If ahead of the leader along the march direction, fall further back.
                    if (along > 0.5) {
                        targetPosition = leader.m_20182_()
                                .m_82549_(dir.m_82490_(-2.5))
                                .m_82549_(slotOffset);
                    } else {
                        targetPosition = leader.m_20182_()
                                .m_82549_(dir.m_82490_(-1.5))
                                .m_82549_(slotOffset);
                    }
                    NavLimiter.maybeMoveTo(this.mob, targetPosition.f_82479_, targetPosition.f_82480_, targetPosition.f_82481_, forwardSpeed);
                }
            } else if (targetPosition != null) {
                NavLimiter.maybeMoveTo(this.mob, targetPosition.f_82479_, targetPosition.f_82480_, targetPosition.f_82481_, forwardSpeed);
            }
        } else {
            // In formation: refresh the slot with a small random offset.
            if (updateTicks % 10 == 0) {
                if (!WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, bandSpeed)) {
                    // Each jitter value lies in [-2, 2): the random value in [0,1) minus 0.5,
                    // times 4.
                    double offsetX = (mob.m_217043_().m_188500_() - 0.5) * 4.0;
                    double offsetZ = (mob.m_217043_().m_188500_() - 0.5) * 4.0;
                    Vec3 offset = new Vec3(offsetX, 0, offsetZ);
                    targetPosition = leader.m_20182_()
                            .m_82549_(dir.m_82490_(-1.5))
                            .m_82549_(slotOffset)
                            .m_82549_(offset);
                    NavLimiter.maybeMoveTo(this.mob, targetPosition.f_82479_, targetPosition.f_82480_, targetPosition.f_82481_, bandSpeed);
                }
            } else if (targetPosition != null) {
                NavLimiter.maybeMoveTo(this.mob, targetPosition.f_82479_, targetPosition.f_82480_, targetPosition.f_82481_, bandSpeed);
            }
        }

        // Stall: attempt a gap jump toward the leader
        if (noProgressTicks > 20 && com.example.teammanagement.ai.gap.GapJumpManager.isGapCapableTeamMob(mob)) {
            Vec3 moveDir = leader.m_20182_().m_82546_(mob.m_20182_()).m_82541_();
            com.example.teammanagement.ai.gap.GapJumpContext ctx =
                    com.example.teammanagement.ai.intent.GapDetector.scanForComplexGap(mob, mob.m_20183_(), moveDir, 5);
            if (ctx != null) {
                com.example.teammanagement.ai.gap.GapJumpManager.requestGapJump(mob, ctx);
                return;
            }
        }

        // Extended stall: follow the leader directly for a short while.
        if (noProgressTicks > 45) {
            entityFollowUntilTick = now + 60L;
            try {
                Vec3 p = leader.m_20182_();
                NavLimiter.maybeMoveTo(this.mob, p.f_82479_, p.f_82480_, p.f_82481_, entitySpeed);
            } catch (Throwable ignored) {}
            noProgressTicks = 0;
            lastDistToLeader = distToLeader;
        }

        // Periodic scan for nearby visible enemies to engage.
        if (mob.m_5448_() == null && (updateTicks % 20) == 0 && mob.m_9236_() instanceof net.minecraft.server.level.ServerLevel sl) {
            double engageRadius = TeamConfig.COMMON.marchEngageRadius.get();
            try {
                // Being refused by the team budget ends the whole tick; an exception from the
                // budget check is ignored and the scan goes ahead.
                if (!com.example.teammanagement.perf.TeamTickBudget.tryConsume(sl, teamId)) return;
            } catch (Throwable ignored) {}
            boolean useEnemyCache = false;
            try {
                useEnemyCache = TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfTickEnemyCacheEnabled.get();
            } catch (Throwable ignored) { useEnemyCache = false; }

            boolean useTickCache = false;
            try {
                useTickCache = TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfTickEntityCacheEnabled.get();
            } catch (Throwable ignored) { useTickCache = false; }

            var box = mob.m_20191_().m_82400_(engageRadius);
            // The enemy cache takes precedence over the tick entity cache, which takes precedence
            // over a direct level query; only the direct query filters inline.
            java.util.List<net.minecraft.world.entity.LivingEntity> nearbyEntities = useEnemyCache
                ? com.example.teammanagement.perf.TeamEnemyQueryCache.getEnemies(sl, teamId, mob.m_20182_(), engageRadius, 16, 512)
                : (useTickCache
                    ? com.example.teammanagement.perf.TickEntityQueryCache.getLiving(sl, mob.m_20182_(), engageRadius, 16, 512)
                    : sl.m_6443_(net.minecraft.world.entity.LivingEntity.class, box, 
                        e -> e != mob && e.m_6084_() && isValidTarget(e) && com.example.teammanagement.ai.DetectionUtil.isSeenBy(mob, e)));
            if (!nearbyEntities.isEmpty()) {
                // 缓存结果需要再次检查边界和视线。
                net.minecraft.world.entity.LivingEntity closest = null;
                double closestDist = Double.MAX_VALUE;
                for (var entity : nearbyEntities) {
                    if (entity == null || !entity.m_6084_()) continue;
                    if (entity == mob) continue;
                    // Cached results are filtered again: tick-cache entries must intersect the
                    // search box, and entries from either cache must be valid and seen.
                    if (useTickCache && !entity.m_20191_().m_82381_(box)) continue;
                    if (!isValidTarget(entity)) continue;
                    if ((useEnemyCache || useTickCache) && !com.example.teammanagement.ai.DetectionUtil.isSeenBy(mob, entity)) continue;

                    // The square root is taken only at the end, so the loop compares squared
                    // distances.
                    double dist = mob.m_20280_(entity);
                    if (dist < closestDist) {
                        closestDist = dist;
                        closest = entity;
                    }
                }
                if (closest != null) {
                    double finalDist = Math.sqrt(closestDist);
                    // The box is inflated by the radius, so its corners reach beyond it. Example:
                    // radius 10 and an offset of (8,0,8) is about 11.3 away, so that entity is not
                    // engaged.
                    if (finalDist <= engageRadius) {
                        mob.m_6710_(closest); // 锁定最近目标
                        mob.m_21561_(true); // 进入攻击状态
                    }
                }
            }
        }
    }

    @Override
    public void m_8041_() {
        // stop()：任务结束时清理：清空缓存，停止寻路。
        this.marchDirection = null;
        this.targetPosition = null;
        this.lastLeaderPos = null;
        this.leader = null;

        mob.m_21573_().m_26573_();

        this.lastDistToLeader = Double.MAX_VALUE;
        this.noProgressTicks = 0;
        this.entityFollowUntilTick = 0L;
    }

    /**
     * 通过 UUID 在所有维度中查找存活的实体
     */
    private LivingEntity findEntityByUuid(java.util.UUID uuid) {
        // Off a server level there are no levels to search, so null is returned.
        if (!(this.mob.m_9236_() instanceof net.minecraft.server.level.ServerLevel serverLevel)) {
            return null;
        }

        try {
            // 通过 MinecraftServer 实例来访问所有维度
            net.minecraft.server.MinecraftServer server = serverLevel.m_7654_();
            if (server == null) return null;

            // 在所有维度中查找实体
            for (net.minecraft.server.level.ServerLevel level : server.m_129785_()) {
                net.minecraft.world.entity.Entity entity = level.m_8791_(uuid);
                if (entity instanceof LivingEntity living && living.m_6084_()) {
                    return living;
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * 按 UUID 哈希在迁移目标周围分配个人槽位，避免实体挤在同一点。
     */
    private Vec3 borderRelocationSlot(Vec3 anchor) {
        if (anchor == null) return null;
        int hash = mob.m_20148_().hashCode();
        // The low 16 hash bits set the angle around the full circle, and the high bits set a
        // radius from 4 to 8. Example: low bits 0x8000 give an angle of about pi, and high bits 3
        // give radius 7, so the slot is about anchor + (-7, 0, 0). Y is kept from the anchor.
        double angle = ((hash & 0xFFFF) / 65535.0) * Math.PI * 2.0;
        double radius = 4.0 + (Math.abs(hash >> 16) % 5);
        return new Vec3(
                anchor.f_82479_ + Math.cos(angle) * radius,
                anchor.f_82480_,
                anchor.f_82481_ + Math.sin(angle) * radius
        );
    }

    /**
     * 判断实体是否为可交战目标
     */
    private boolean isValidTarget(LivingEntity entity) {
        // The mob itself and its leader are never targets.
        if (entity == mob) return false;
        if (entity == leader) return false;

        if (entity instanceof Player player) {
            // Players for which m_5833_ or m_7500_ is true are excluded.
            if (player.m_5833_() || player.m_7500_()) return false;
            int targetTeam = TeamManager.getTeamId(player.m_20148_());
            if (targetTeam == teamId) return false;
            if (teamId != 0 && targetTeam != 0 && com.example.teammanagement.alliance.AllianceManager.isAllied(teamId, targetTeam)
                    && !com.example.teammanagement.alliance.AllianceManager.isSecretHostile(teamId, targetTeam)) return false;
            // A player on another team that is not an ally is a target; otherwise, when
            // preventPassiveTargeting is on, only the player held as m_21188_ qualifies.
            if (teamId != 0 && targetTeam != 0) return true;
            boolean preventPassive = false;
            try {
                preventPassive = TeamConfig.COMMON.preventPassiveTargeting.get();
            } catch (Throwable ignored) {}
            if (preventPassive) {
                return mob.m_21188_() == player;
            }
            return true;
        }

        // Non-players use the same same-team and ally exclusions as players.
        int targetTeam = TeamManager.getTeamId(entity.m_20148_());
        if (targetTeam == teamId) return false;
        if (teamId != 0 && targetTeam != 0 && com.example.teammanagement.alliance.AllianceManager.isAllied(teamId, targetTeam)
                && !com.example.teammanagement.alliance.AllianceManager.isSecretHostile(teamId, targetTeam)) return false;

        // Monster instances and any Enemy are accepted; every other entity is rejected.
        if (entity instanceof Monster) return true;
        if (entity instanceof Enemy) {
            try {
                if (mob.m_21188_() == entity) return true;
                if (entity instanceof Mob mobEntity && mobEntity.m_5448_() != null) return true;
                return true;
            } catch (Exception ignored) {
                return true;
            }
        }
        return false;
    }
}
