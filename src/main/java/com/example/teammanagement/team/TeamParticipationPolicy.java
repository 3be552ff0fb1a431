/*
 * Decides whether a team member may take part in each team behaviour, such as learning, pings,
 * revives, downing, squad tasks and combat movement. The overloads that take a role and a
 * dumb-team flag decide only from those inputs. The entity and UUID overloads first look up the
 * team id, role and dumb flag through TeamManager, and they refuse null input and any team id of 0
 * or below. Every capability reduces to canUseTeamSystems, so a member of a dumb team or one with
 * the DESERTER role is refused all of them.
 */
package com.example.teammanagement.team;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;

public final class TeamParticipationPolicy {
    /**
     * Lets withRole apply any of the role-and-flag checks through a method reference.
     */
    private interface RoleDecision {
        boolean test(TeamRole role, boolean dumbTeam);
    }

    private TeamParticipationPolicy() {
    }

    public static boolean isHardDisabled(TeamRole role, boolean dumbTeam) {
        // Either condition alone disables the member, whatever the other value is.
        return dumbTeam || role == TeamRole.DESERTER;
    }

    public static boolean canUseTeamSystems(TeamRole role, boolean dumbTeam) {
        return !isHardDisabled(role, dumbTeam);
    }

    public static boolean canUseDirectiveGoal(TeamRole role, boolean dumbTeam) {
        return canUseTeamSystems(role, dumbTeam);
    }

    public static boolean canLearn(TeamRole role, boolean dumbTeam) {
        return canUseTeamSystems(role, dumbTeam);
    }

    public static boolean canEmitPing(TeamRole role, boolean dumbTeam) {
        return canUseTeamSystems(role, dumbTeam);
    }

    public static boolean canRevive(TeamRole role, boolean dumbTeam) {
        return canUseTeamSystems(role, dumbTeam);
    }

    public static boolean canBeRevived(TeamRole role, boolean dumbTeam) {
        return canUseTeamSystems(role, dumbTeam);
    }

    public static boolean canBeDowned(TeamRole role, boolean dumbTeam) {
        return canUseTeamSystems(role, dumbTeam);
    }

    public static boolean canReceiveSquadTask(TeamRole role, boolean dumbTeam) {
        return canUseTeamSystems(role, dumbTeam);
    }

    public static boolean canUseCombatMovement(TeamRole role, boolean dumbTeam) {
        return canUseTeamSystems(role, dumbTeam);
    }

    /**
     * Applies the same guards as withRole but calls canUseTeamSystems directly. Team ids of 0 and
     * below, including negative ones, never participate.
     */
    public static boolean isSquadParticipant(LivingEntity entity) {
        if (entity == null || !entity.m_6084_()) {
            return false;
        }
        int teamId = TeamManager.getTeamId(entity.m_20148_());
        if (teamId <= 0) {
            return false;
        }
        return canUseTeamSystems(TeamManager.getRole(entity.m_20148_()), TeamManager.isDumbTeam(teamId));
    }

    public static boolean canUseDirectiveGoal(LivingEntity entity) {
        return withRole(entity, TeamParticipationPolicy::canUseDirectiveGoal);
    }

    public static boolean canLearn(LivingEntity entity) {
        return withRole(entity, TeamParticipationPolicy::canLearn);
    }

    public static boolean canEmitPing(LivingEntity entity) {
        return withRole(entity, TeamParticipationPolicy::canEmitPing);
    }

    public static boolean canRevive(LivingEntity entity) {
        return withRole(entity, TeamParticipationPolicy::canRevive);
    }

    public static boolean canBeRevived(LivingEntity entity) {
        return withRole(entity, TeamParticipationPolicy::canBeRevived);
    }

    public static boolean canBeDowned(LivingEntity entity) {
        return withRole(entity, TeamParticipationPolicy::canBeDowned);
    }

    public static boolean canReceiveSquadTask(LivingEntity entity) {
        return withRole(entity, TeamParticipationPolicy::canReceiveSquadTask);
    }

    public static boolean canUseCombatMovement(LivingEntity entity) {
        return withRole(entity, TeamParticipationPolicy::canUseCombatMovement);
    }

    /**
     * Only an id is given here, so unlike the entity overloads there is no m_6084_ check, and only
     * team membership, role and dumb flag are consulted.
     */
    public static boolean canReceiveSquadTask(UUID entityId) {
        if (entityId == null) {
            return false;
        }
        int teamId = TeamManager.getTeamId(entityId);
        if (teamId <= 0) {
            return false;
        }
        return canReceiveSquadTask(TeamManager.getRole(entityId), TeamManager.isDumbTeam(teamId));
    }

    /**
     * The guards run in a fixed order: a null or m_6084_-failing entity, then a missing or
     * non-positive team id, and each returns false before the role is looked up.
     */
    private static boolean withRole(LivingEntity entity, RoleDecision decision) {
        if (entity == null || !entity.m_6084_()) {
            return false;
        }
        int teamId = TeamManager.getTeamId(entity.m_20148_());
        if (teamId <= 0) {
            return false;
        }
        return decision.test(TeamManager.getRole(entity.m_20148_()), TeamManager.isDumbTeam(teamId));
    }
}
