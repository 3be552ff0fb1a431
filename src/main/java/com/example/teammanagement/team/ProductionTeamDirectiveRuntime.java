/*
 * Implements TeamDirectiveRuntime over the static TeamManager, TeamOrders, TeamConfig and
 * TeamSuppressionGoal state. Most methods forward straight through. The exceptions are the leader
 * liveness and identity check, the null-actor rules on requests, a fallback when the config lookup
 * fails, a copy of pincer state into a snapshot, and a server-level requirement before suppression
 * is set up.
 */
package com.example.teammanagement.team;

import com.example.teammanagement.ai.TeamSuppressionGoal;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.orders.TeamOrders;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

final class ProductionTeamDirectiveRuntime implements TeamDirectiveRuntime {
    @Override
    public UUID leaderUuid(int teamId) {
        return TeamManager.getLeaderUUID(teamId);
    }

    @Override
    public boolean leaderAliveAndLoaded(int teamId, UUID expected) {
        LivingEntity leader = TeamManager.getLeaderEntity(teamId);
        // True only when a leader entity resolves, passes m_6084_, and reports the same UUID as
        // expected; a null expected always fails, and so does a leader whose UUID differs from the
        // one the caller holds.
        return leader != null && leader.m_6084_() && expected != null && expected.equals(leader.m_20148_());
    }

    @Override
    public int teamId(UUID id) {
        return TeamManager.getTeamId(id);
    }

    @Override
    public TeamRole role(UUID id) {
        return TeamManager.getRole(id);
    }

    @Override
    public boolean dumbTeam(int teamId) {
        return TeamManager.isDumbTeam(teamId);
    }

    @Override
    public boolean requestActorAlive(TeamDirectiveRequest request) {
        // A null actor counts as alive here, while requestActorInServerLevel treats null as false,
        // so an actorless request passes this check and fails that one.
        return request.actor == null || request.actor.m_6084_();
    }

    @Override
    public boolean requestActorInServerLevel(TeamDirectiveRequest request) {
        return request.actor != null && request.actor.m_9236_() instanceof ServerLevel;
    }

    @Override
    public boolean directiveEnabled(TeamOrders.Order order) {
        // Any throwable from the config lookup makes the directive count as enabled, so it is not
        // blocked.
        try {
            return TeamConfig.COMMON.isDirectiveEnabled(order);
        } catch (Throwable ignored) {
            return true;
        }
    }

    @Override
    public TeamOrders.Order order(int teamId) {
        return TeamOrders.getOrder(teamId);
    }

    @Override
    public TeamOrders.OrderSource source(int teamId) {
        return TeamOrders.getLastOrderSource(teamId);
    }

    @Override
    public UUID issuer(int teamId) {
        return TeamOrders.getLastOrderIssuer(teamId);
    }

    @Override
    public TeamOrders.ThreatInfo threat(int teamId) {
        return TeamOrders.getLastThreat(teamId);
    }

    @Override
    public UUID marchCommander(int teamId) {
        return TeamOrders.getMarchCommander(teamId);
    }

    @Override
    public UUID retreatTarget(int teamId) {
        return TeamOrders.getRetreatTarget(teamId);
    }

    @Override
    public TeamDirectiveRuntime.PincerSnapshot pincer(int teamId) {
        // The three pincer fields are copied into a snapshot; missing state maps to null rather
        // than an empty snapshot, so callers must check for null.
        TeamOrders.PincerState pincer = TeamOrders.getPincerState(teamId);
        return pincer == null ? null : new TeamDirectiveRuntime.PincerSnapshot(
                pincer.pincerTargetUuid,
                pincer.pincerAnchorPos,
                pincer.pincerBaseDir);
    }

    @Override
    public Vec3 suppressionZone(int teamId) {
        return TeamSuppressionGoal.getFireZoneForTeam(teamId);
    }

    @Override
    public void setOrderFromCommander(int teamId, TeamOrders.Order order, UUID commander, long now) {
        TeamOrders.setOrderFromCommander(teamId, order, commander, now);
    }

    @Override
    public void setMarchOrderFromCommander(int teamId, UUID commander, long now) {
        TeamOrders.setMarchOrderFromCommander(teamId, commander, now);
    }

    @Override
    public void setRetreatOrderFromCommander(int teamId, UUID commander, long now) {
        TeamOrders.setRetreatOrderFromCommander(teamId, commander, now);
    }

    @Override
    public void setPincerOrderFromCommander(int teamId,
                                            UUID target,
                                            Vec3 anchor,
                                            Vec3 baseDir,
                                            UUID commander,
                                            long now) {
        TeamOrders.setPincerOrderFromCommander(teamId, target, anchor, baseDir, commander, now);
    }

    @Override
    public void clearFromCommander(int teamId, UUID commander, long now) {
        TeamOrders.clearFromCommander(teamId, commander, now);
    }

    @Override
    public void prepareSuppression(int teamId, Vec3 zone, @Nullable LivingEntity actor) {
        // The pattern variable binds the server level; a null actor or any other level throws
        // before the fire-zone state is written.
        if (actor == null || !(actor.m_9236_() instanceof ServerLevel level)) {
            throw new IllegalArgumentException("server actor required");
        }
        // The zone is stored before targets are spawned into that level for it.
        TeamSuppressionGoal.setFireZoneForTeam(teamId, zone);
        TeamSuppressionGoal.spawnSuppressionTargets(teamId, zone, level);
    }
}
