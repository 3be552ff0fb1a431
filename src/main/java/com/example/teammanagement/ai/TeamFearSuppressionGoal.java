/*
 * Gates itself on team id, squad participation, coordination phase and a scan of the mob's own
 * running goals. The continue check repeats these conditions, so the goal stops as soon as the
 * fear goal ends or the phase changes. While it runs, each tick rechecks participation and then
 * drops any suppression-dummy target held by a non-ranged mob.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.team.SquadCoordinator;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamParticipationPolicy;
import com.example.teammanagement.util.SuppressionDummyUtil;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.monster.RangedAttackMob;

/**
 * Runs while a fear_of_sound fear goal is active on a squad member during an active
 * coordination phase (FOCUS, SUPPRESSION, PINCER, RETREAT).
 *
 * While running, it keeps non-ranged mobs from targeting suppression dummies.
 */
public class TeamFearSuppressionGoal extends Goal {
    private final Mob mob;
    private boolean wasActive = false;

    public TeamFearSuppressionGoal(Mob mob) {
        this.mob = mob;
        // Claims the MOVE and LOOK flags, which the goal selector uses to keep goals with
        // overlapping flags from running at the same time.
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        // Teamless (0) and negative ids never qualify.
        if (teamId <= 0) return false;
        if (!TeamParticipationPolicy.isSquadParticipant(mob)) return false;
        if (!isActiveCoordinationPhase(teamId)) return false;
        
        boolean hasFearGoal = false;
        // Only goals that are running count; a fear goal that is registered but idle does not
        // start this one.
        for (WrappedGoal wrapped : mob.f_21345_.m_148105_()) {
            if (!wrapped.m_7620_()) continue;
            Goal goal = wrapped.m_26015_();
            String goalClassName = goal.getClass().getName();
            // Matches the exact class name, or any class name that contains fear_of_sound,
            // contains fear in any case, and ends with Goal.
            if (goalClassName.equals("com.example.fear_of_sound.ai.FearGoal") ||
                (goalClassName.contains("fear_of_sound") && goalClassName.toLowerCase().contains("fear") && goalClassName.endsWith("Goal"))) {
                hasFearGoal = true;
                break;
            }
        }
        if (!hasFearGoal) return false;
        return true;
    }

    @Override
    public boolean m_8045_() {
        // Same conditions as the start check, except that participation is tested before the team
        // lookup.
        if (!TeamParticipationPolicy.isSquadParticipant(mob)) return false;
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        if (teamId <= 0 || !isActiveCoordinationPhase(teamId)) return false;
        
        boolean hasFearGoal = false;
        for (WrappedGoal wrapped : mob.f_21345_.m_148105_()) {
            if (!wrapped.m_7620_()) continue;
            Goal goal = wrapped.m_26015_();
            String goalClassName = goal.getClass().getName();
            if (goalClassName.equals("com.example.fear_of_sound.ai.FearGoal") ||
                (goalClassName.contains("fear_of_sound") && goalClassName.toLowerCase().contains("fear") && goalClassName.endsWith("Goal"))) {
                hasFearGoal = true;
                break;
            }
        }
        return hasFearGoal;
    }

    @Override
    public void m_8056_() {
        this.wasActive = true;
    }

    @Override
    public void m_8037_() {
        if (!TeamParticipationPolicy.isSquadParticipant(mob)) return;
        preventMeleeSuppressionTargeting();
    }

    @Override
    public void m_8041_() {
        this.wasActive = false;
    }

    /**
     * Проверяет, является ли goal team management goal.
     */
    @SuppressWarnings("unused")
    private boolean isTeamManagementGoal(Goal goal) {
        if (goal instanceof TeamFearSuppressionGoal) return false;
        String packageName = goal.getClass().getPackage().getName();
        return packageName.startsWith("com.example.teammanagement.ai");
    }

    private void preventMeleeSuppressionTargeting() {
        // Ranged attackers keep suppression dummies as targets; only other mobs are stopped.
        if (mob instanceof RangedAttackMob) {
            return;
        }
        LivingEntity target = mob.m_5448_();
        if (target == null) {
            return;
        }
        if (!SuppressionDummyUtil.isSuppressionDummy(target)) {
            return;
        }
        // Clearing the target alone would leave the mob flagged aggressive and still following its
        // path, so both are reset as well. Each reset is guarded separately so that one failure
        // does not skip the other.
        mob.m_6710_(null);
        try {
            mob.m_21561_(false);
        } catch (Throwable ignored) {
        }
        try {
            mob.m_21573_().m_26573_();
        } catch (Throwable ignored) {
        }
    }

    private static boolean isActiveCoordinationPhase(int teamId) {
        SquadCoordinator.Phase phase = SquadCoordinator.getPhase(teamId);
        return phase == SquadCoordinator.Phase.FOCUS
                || phase == SquadCoordinator.Phase.SUPPRESSION
                || phase == SquadCoordinator.Phase.PINCER
                || phase == SquadCoordinator.Phase.RETREAT;
    }
}
