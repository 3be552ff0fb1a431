/*
 * Decides whether a squad-member mob with a live target should hold fire, and records the decision
 * as tick deadlines in the mob's persistent data. applyHoldFire is the entry point. If
 * LineOfFirePolicy reports the shot blocked and allows routing around,
 * holdDirectFireAndRouteAround blocks direct fire at that target and suggests an ONSLAUGHT order
 * to the team. Otherwise squad commit windows, the friendly-lane check and the suppression-target
 * test go to FireDisciplinePolicy.shouldHoldFire. isHoldingFire and isDirectFireBlockedFor only
 * read back deadlines that applyHoldFire wrote earlier.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.team.FireDisciplinePolicy;
import com.example.teammanagement.team.SquadCoordinator;
import com.example.teammanagement.team.SquadCoordinator.TaskType;
import com.example.teammanagement.team.TacticalReadinessPolicy;
import com.example.teammanagement.team.TeamDirectiveCoordinator;
import com.example.teammanagement.team.TeamDirectiveRequest;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamParticipationPolicy;
import com.example.teammanagement.util.SuppressionDummyUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public final class FireDisciplineController {
    private FireDisciplineController() {
    }

    /**
     * Returns true only when a hold was applied. It returns false early for a null host, a
     * non-participant, a downed or revive-locked host, a missing or failed target check, or a team
     * id of zero or below.
     */
    public static boolean applyHoldFire(Mob host) {
        if (host == null)
            return false;
        if (!TeamParticipationPolicy.isSquadParticipant(host))
            return false;
        if (isDownedOrReviveLocked(host))
            return false;
        LivingEntity target = host.m_5448_();
        if (target == null || !target.m_6084_())
            return false;
        int teamId = TeamManager.getTeamId(host.m_20148_());
        if (teamId <= 0)
            return false;

        // If reading the world tick throws, now stays 0 and every deadline is written relative to
        // 0; for example, the hold would end at tick 8.
        long now = 0L;
        try {
            now = host.m_9236_().m_46467_();
        } catch (Throwable ignored) {
        }

        LineOfFirePolicy.DirectFireResult directFire = LineOfFirePolicy.evaluateDirectFire(host, target);
        // A blocked line that may be routed around takes precedence: it returns true without
        // consulting commit windows or the fire policy.
        if (!directFire.clear() && directFire.routeAround()) {
            holdDirectFireAndRouteAround(host, target, teamId, now);
            return true;
        }

        boolean pincerCommit = SquadCoordinator.isCommitWindowActive(teamId, TaskType.PINCER, now);
        boolean meleeCommit = SquadCoordinator.isCommitWindowActive(teamId, TaskType.MELEE_FINISH, now);
        boolean targetIsSuppressionDummy = isSuppressionTarget(target, host);
        TaskType ownerTask = SquadCoordinator.getTask(host.m_20148_());
        // MELEE_FINISH is preferred when both commit windows are active at once.
        TaskType commitTask = meleeCommit ? TaskType.MELEE_FINISH : TaskType.PINCER;
        // The lane is checked against every eligible teammate's raised position, with a clearance
        // of 1.25 blocks.
        boolean laneSafe = TacticalReadinessPolicy.isLaneSafe(
                host.m_20299_(1.0F),
                target.m_20299_(1.0F),
                friendlyLanePositions(teamId, host),
                FRIENDLY_LANE_CLEARANCE_BLOCKS);

        boolean hold = FireDisciplinePolicy.shouldHoldFire(
                meleeCommit || pincerCommit, laneSafe, targetIsSuppressionDummy, ownerTask, commitTask);
        if (!hold)
            return false;

        // Each step has its own try, so one failing step does not skip the later ones. The hold
        // deadline is now plus 8 ticks.
        try {
            host.m_5810_();
        } catch (Throwable ignored) {
        }
        try {
            host.m_21561_(false);
        } catch (Throwable ignored) {
        }
        try {
            host.getPersistentData().m_128356_("TM_HoldFireUntil", now + HOLD_FIRE_TICKS);
        } catch (Throwable ignored) {
        }
        return true;
    }

    public static boolean isDirectFireBlockedFor(Mob host, LivingEntity target) {
        if (host == null || target == null || host.m_9236_() == null)
            return false;
        try {
            var tag = host.getPersistentData();
            long until = tag.m_128454_(DIRECT_FIRE_BLOCKED_UNTIL);
            // The deadline is inclusive: a block written at tick 100 lasts up to tick 140, and it
            // expires at tick 141.
            if (until < host.m_9236_().m_46467_())
                return false;
            String blocked = tag.m_128461_(DIRECT_FIRE_BLOCKED_TARGET);
            // Only the target whose UUID string was recorded is blocked; any other target returns
            // false.
            return target.m_20148_().toString().equals(blocked);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isHoldingFire(Mob host) {
        if (host == null || host.m_9236_() == null)
            return false;
        try {
            // The deadline is inclusive: a hold written at tick 100 stores 108, so this returns
            // true up to tick 108.
            return host.getPersistentData().m_128454_("TM_HoldFireUntil") >= host.m_9236_().m_46467_();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static final int HOLD_FIRE_TICKS = 8;
    private static final double FRIENDLY_LANE_CLEARANCE_BLOCKS = 1.25D;
    private static final String DIRECT_FIRE_BLOCKED_UNTIL = "TM_DirectFireBlockedUntil";
    private static final String DIRECT_FIRE_BLOCKED_TARGET = "TM_DirectFireBlockedTarget";

    /**
     * Applies the same hold as applyHoldFire, also passes null to m_6710_, and blocks direct fire
     * at this target for 40 ticks, five times the hold length.
     */
    private static void holdDirectFireAndRouteAround(Mob host, LivingEntity target, int teamId, long now) {
        try {
            host.m_5810_();
        } catch (Throwable ignored) {
        }
        try {
            host.m_21561_(false);
        } catch (Throwable ignored) {
        }
        try {
            host.m_6710_(null);
        } catch (Throwable ignored) {
        }
        try {
            host.getPersistentData().m_128356_("TM_HoldFireUntil", now + HOLD_FIRE_TICKS);
        } catch (Throwable ignored) {
        }
        try {
            host.getPersistentData().m_128356_(DIRECT_FIRE_BLOCKED_UNTIL, now + 40L);
        } catch (Throwable ignored) {
        }
        try {
            host.getPersistentData().m_128359_(DIRECT_FIRE_BLOCKED_TARGET, target.m_20148_().toString());
        } catch (Throwable ignored) {
        }
        try {
            // No suggestion is made while the team order is RETREAT. Both calls share one try, so
            // if recording the threat throws, the request is not submitted.
            if (TeamOrders.getOrder(teamId) != TeamOrders.Order.RETREAT) {
                TeamDirectiveCoordinator.recordThreatSuggestion(
                        teamId,
                        target.m_20182_(),
                        target.m_7755_().getString(),
                        now,
                        target.m_20148_(),
                        TeamOrders.Order.ONSLAUGHT);
                TeamDirectiveCoordinator.submit(TeamDirectiveRequest.builder(
                        TeamDirectiveRequest.Source.SUGGESTION, teamId, TeamOrders.Order.ONSLAUGHT)
                        .actor(host)
                        .threatEntity(target)
                        .threatPos(target.m_20182_())
                        .suggestion(TeamOrders.Order.ONSLAUGHT)
                        .now(now)
                        .build());
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Skips the host itself, members failing the m_6084_ check, members that cannot receive squad
     * tasks, and downed or revive-locked members. Each remaining position is raised by half of
     * m_20206_().
     */
    private static List<Vec3> friendlyLanePositions(int teamId, Mob host) {
        List<Vec3> positions = new ArrayList<>();
        TeamManager.forEachMemberEntity(teamId, living -> {
            if (living == host || !living.m_6084_())
                return;
            if (!TeamParticipationPolicy.canReceiveSquadTask(living))
                return;
            if (isDownedOrReviveLocked(living))
                return;
            positions.add(living.m_20182_().m_82520_(0.0D, living.m_20206_() * 0.5D, 0.0D));
        });
        return positions;
    }

    /**
     * A target counts if it is a suppression dummy, or if its team id encodes the host's team. For
     * example, host team 3 matches target id -4. The host's team must be positive.
     */
    private static boolean isSuppressionTarget(LivingEntity entity, Mob host) {
        if (entity == null || host == null)
            return false;
        if (SuppressionDummyUtil.isSuppressionDummy(entity))
            return true;
        int targetTeam = TeamManager.getTeamId(entity.m_20148_());
        int hostTeam = TeamManager.getTeamId(host.m_20148_());
        // A team id of -(team + 1) marks a suppression target belonging to that team.
        if (hostTeam > 0 && targetTeam == -(hostTeam + 1))
            return true;
        return false;
    }

    private static boolean isDownedOrReviveLocked(LivingEntity entity) {
        if (entity == null)
            return false;
        try {
            // The downed check applies only while DownedManager is enabled. If it throws, the code
            // falls through to the revive-lock tag check.
            if (DownedManager.isEnabled() && DownedManager.isDowned(entity))
                return true;
        } catch (Throwable ignored) {
        }
        try {
            return entity.m_19880_().contains("tm_reviving_lock");
        } catch (Throwable ignored) {
        }
        return false;
    }
}
