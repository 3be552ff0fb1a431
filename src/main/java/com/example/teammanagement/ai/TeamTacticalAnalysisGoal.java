/*
 * Lets a team member or edge fighter that has a target pick a suggested order now and then and
 * publish it as a threat report for its team. Each run is a single analysis: the entry check waits
 * on a world-time schedule, the start method reschedules and then analyses, and the continue check
 * ends the run at once.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * 战术分析目标
 * 周期性地让散兵评估当前局势，并通过威胁报告提议命令（建议 Order）。
 * 仅在生物拥有目标时运行。
 */
public class TeamTacticalAnalysisGoal extends Goal {
    private final Mob mob;
    /**
     * World time before which the entry check refuses.
     */
    private long nextCheckTick = 0;

    public TeamTacticalAnalysisGoal(Mob mob) {
        this.mob = mob;
        // 允许与其他目标并行运行
        this.m_7021_(EnumSet.noneOf(Flag.class));
    }

    @Override
    public boolean m_8036_() {
        if (!mob.m_6084_()) return false;
        // 仅在有目标时分析
        if (mob.m_5448_() == null) return false;
        
        long now = mob.m_9236_().m_46467_();
        if (now < nextCheckTick) return false;
        
        // 配置检查
        try {
            if (!TeamConfig.COMMON.ordersEnabled.get()) return false;
        } catch (Throwable ignored) { return false; }

        // 只有散兵需要进行战术思考
        try {
            TeamRole role = TeamManager.getRole(mob.m_20148_());
            // 队长与逃兵不参与
            if (role == TeamRole.LEADER || role == TeamRole.DESERTER) return false;
            // Only MEMBER and EDGE pass; any other role, or any exception, yields false.
            if (role == TeamRole.MEMBER || role == TeamRole.EDGE) return true;
        } catch (Throwable ignored) { return false; }

        return false; // 默认为关闭
    }

    @Override
    public void m_8056_() {
        long now = mob.m_9236_().m_46467_();
        // 将下次检查随机推迟 2..3 秒
        nextCheckTick = now + 40 + mob.m_217043_().m_188503_(20); 
        try {
            performAnalysis(now);
        } catch (Throwable ignored) {}
    }

    @Override
    public boolean m_8045_() {
        return false; // 一次性执行块
    }

    private void performAnalysis(long now) {
        LivingEntity target = mob.m_5448_();
        if (target == null || !target.m_6084_()) return;
        
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        if (teamId <= 0) return;

        // 检测特定模式
        TeamOrders.Order suggestion = TeamOrders.Order.NONE;

        // Patterns are checked in priority order and the first match wins; if none matches,
        // nothing is reported.
        if (TeamOrders.shouldSuggestOnslaught(mob, target)) {
            suggestion = TeamOrders.Order.ONSLAUGHT;
        } else if (TeamOrders.shouldSuggestPincer(mob, target)) {
            suggestion = TeamOrders.Order.PINCER;
        } else if (TeamOrders.shouldSuggestAmbush(mob, target)) {
            suggestion = TeamOrders.Order.AMBUSH;
        }

        if (suggestion != TeamOrders.Order.NONE) {
             if ((boolean)TeamConfig.COMMON.debug.get()) {
                 TeamManagementMod.LOGGER.debug("[Tactical] {} suggesting {} against {}", mob.m_7755_().getString(), suggestion, target.m_7755_().getString());
             }
             // 通过报告系统发布威胁/警报
             TeamOrders.reportThreat(teamId, target.m_20182_(), target.m_7755_().getString(), now, target.m_20148_(), suggestion);
        }
    }
}
