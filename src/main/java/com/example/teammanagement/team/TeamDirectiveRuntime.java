/*
 * Seam through which the coordinator reads all team state and performs all writes, with
 * ProductionTeamDirectiveRuntime as the instance used by the public entry points. submit makes
 * every read before its single write call, and for SUPPRESSION it calls prepareSuppression before
 * setOrderFromCommander.
 */
package com.example.teammanagement.team;

import com.example.teammanagement.orders.TeamOrders;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Server-runtime seam for directive validation and application. */
interface TeamDirectiveRuntime {
    @Nullable UUID leaderUuid(int teamId);
    /**
     * expectedLeaderUuid comes from leaderUuid and may be null.
     */
    boolean leaderAliveAndLoaded(int teamId, UUID expectedLeaderUuid);
    int teamId(UUID memberUuid);
    TeamRole role(UUID memberUuid);
    boolean dumbTeam(int teamId);
    boolean requestActorAlive(TeamDirectiveRequest request);
    boolean requestActorInServerLevel(TeamDirectiveRequest request);
    boolean directiveEnabled(TeamOrders.Order order);
    TeamOrders.Order order(int teamId);
    TeamOrders.OrderSource source(int teamId);
    @Nullable UUID issuer(int teamId);
    @Nullable TeamOrders.ThreatInfo threat(int teamId);
    @Nullable UUID marchCommander(int teamId);
    @Nullable UUID retreatTarget(int teamId);
    @Nullable PincerSnapshot pincer(int teamId);
    @Nullable Vec3 suppressionZone(int teamId);
    void setOrderFromCommander(int teamId, TeamOrders.Order order, UUID commander, long now);
    void setMarchOrderFromCommander(int teamId, UUID commander, long now);
    void setRetreatOrderFromCommander(int teamId, UUID commander, long now);
    void setPincerOrderFromCommander(int teamId, @Nullable UUID targetUuid, @Nullable Vec3 anchor,
                                     @Nullable Vec3 baseDir, UUID commander, long now);
    void clearFromCommander(int teamId, UUID commander, long now);
    /**
     * Called only when an anchor resolved, just before the suppression order is set.
     */
    void prepareSuppression(int teamId, Vec3 zone, @Nullable LivingEntity actor);

    /**
     * Read by sameDirectiveState to decide whether a PINCER request repeats the stored one.
     */
    record PincerSnapshot(@Nullable UUID targetUuid, @Nullable Vec3 anchor, @Nullable Vec3 baseDir) {}
}
