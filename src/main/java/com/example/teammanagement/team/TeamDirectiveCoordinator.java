/*
 * Arbitrates team-wide order requests. submit runs one fixed sequence of gates: submitter
 * validity, empty orders, low-TPS march-only gating, directive enablement, suppression actor
 * context, protection of player orders, threat requirement and no-op detection. Only then does it
 * write the order through a TeamDirectiveRuntime. Every path past the first null and team-id check
 * records a snapshot in TeamDirectiveDiagnostics, carrying the outcome and either the applied
 * order or the team's unchanged current order. ensureMarch and submitCortexIntent build requests
 * and go through the production runtime. recordThreatSuggestion skips arbitration entirely.
 */
package com.example.teammanagement.team;

import com.example.teammanagement.cortex.CortexSensors;
import com.example.teammanagement.cortex.TacticalCortex;
import com.example.teammanagement.orders.TeamOrders;

import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Single authority for team-wide strategic directives. */
public final class TeamDirectiveCoordinator {
    /**
     * Shared runtime behind the public submit, so ensureMarch and submitCortexIntent also act on
     * it.
     */
    private static final TeamDirectiveRuntime PRODUCTION_RUNTIME = new ProductionTeamDirectiveRuntime();

    private TeamDirectiveCoordinator() {}

    public static TeamDirectiveOutcome submit(TeamDirectiveRequest request) {
        return submit(request, PRODUCTION_RUNTIME);
    }

    static TeamDirectiveOutcome submit(TeamDirectiveRequest request, TeamDirectiveRuntime runtime) {
        // Returns without recording, since there is no request to log or no team id that
        // diagnostics would keep.
        if (request == null || request.teamId <= 0 || runtime == null) {
            return TeamDirectiveOutcome.REJECTED_INVALID_ACTOR;
        }
        // The team's leader UUID, possibly null. It is passed to every record call and every write
        // as the commander.
        UUID commander = runtime.leaderUuid(request.teamId);
        if (!isValidSubmitter(request, commander, runtime)) {
            // On rejection the recorded order is the team's current order, because nothing was
            // changed.
            record(request, TeamDirectiveOutcome.REJECTED_INVALID_ACTOR, runtime.order(request.teamId), commander);
            return TeamDirectiveOutcome.REJECTED_INVALID_ACTOR;
        }
        TeamOrders.Order requested = request.desiredOrder == null ? TeamOrders.Order.NONE : request.desiredOrder;
        // An empty request records NO_CHANGE and leaves the team untouched, before any gating or
        // threat checks.
        if (requested == TeamOrders.Order.NONE) {
            record(request, TeamDirectiveOutcome.NO_CHANGE, runtime.order(request.teamId), commander);
            return TeamDirectiveOutcome.NO_CHANGE;
        }
        TeamOrders.Order applied = requested;
        TeamDirectiveOutcome outcome = TeamDirectiveOutcome.ACCEPTED;
        // Example: ONSLAUGHT becomes MARCH and the outcome becomes DOWNGRADED_TO_MARCH, while
        // RETREAT and MARCH pass through as ACCEPTED. That outcome is returned only if every later
        // gate passes.
        if (request.lowTpsMarchOnly) {
            TeamOrders.Order gated = TeamDirectiveGatingPolicy.applyMarchOnly(requested);
            if (gated != requested) {
                outcome = TeamDirectiveOutcome.DOWNGRADED_TO_MARCH;
            }
            applied = gated;
        }
        TeamOrders.Order current = runtime.order(request.teamId);
        // Enablement is judged on the gated order, so under low TPS a request for ONSLAUGHT is
        // checked as MARCH.
        if (!runtime.directiveEnabled(applied)) {
            record(request, TeamDirectiveOutcome.REJECTED_DISABLED, current, commander);
            return TeamDirectiveOutcome.REJECTED_DISABLED;
        }
        boolean actorAlive = runtime.requestActorAlive(request);
        boolean actorInServerLevel = runtime.requestActorInServerLevel(request);
        // Only SUPPRESSION needs an actor that is alive and in a server level; every other order
        // passes this gate.
        if (!hasValidSuppressionContext(applied, actorAlive, actorInServerLevel)) {
            record(request, TeamDirectiveOutcome.REJECTED_INVALID_ACTOR, current, commander);
            return TeamDirectiveOutcome.REJECTED_INVALID_ACTOR;
        }
        TeamOrders.OrderSource currentSource = runtime.source(request.teamId);
        TeamOrders.ThreatInfo currentThreat = runtime.threat(request.teamId);
        // The threat counts as valid when the request has an entity passing m_6084_, or any
        // threatPos, or a ThreatInfo that is the very same instance as the team's current one. An
        // older ThreatInfo object therefore fails.
        boolean liveThreatEntity = request.threatEntity != null && request.threatEntity.m_6084_();
        boolean threatStillValid = isThreatValidForRequest(
                request.threat, currentThreat, liveThreatEntity, request.threatPos != null);
        // Only SAFETY requests override a protected player order. This runs before the threat
        // requirement, so a deferral is reported in place of REJECTED_NO_THREAT.
        if (TeamDirectiveAuthorityPolicy.protectsPlayerOrder(current, currentSource, threatStillValid)
                && request.source != TeamDirectiveRequest.Source.SAFETY) {
            record(request, TeamDirectiveOutcome.DEFERRED_PLAYER_ORDER, current, commander);
            return TeamDirectiveOutcome.DEFERRED_PLAYER_ORDER;
        }
        if (requiresThreat(applied) && !threatStillValid) {
            record(request, TeamDirectiveOutcome.REJECTED_NO_THREAT, current, commander);
            return TeamDirectiveOutcome.REJECTED_NO_THREAT;
        }
        // Counts as a no-op only when the order matches and was issued by this same commander with
        // commander source. For MARCH and RETREAT the stored march commander or retreat target
        // must also match. Zone and pincer parameters must match as well; otherwise the order is
        // written again.
        if (applied == current && hasMatchingCommanderAttribution(applied, currentSource,
                runtime.issuer(request.teamId), commander,
                applied == TeamOrders.Order.MARCH ? runtime.marchCommander(request.teamId) : null,
                applied == TeamOrders.Order.RETREAT ? runtime.retreatTarget(request.teamId) : null)
                && sameDirectiveState(request, currentThreat, applied, runtime)) {
            record(request, TeamDirectiveOutcome.NO_CHANGE, current, commander);
            return TeamDirectiveOutcome.NO_CHANGE;
        }
        // The one path that writes. The recorded order is the gated one, and the outcome may be
        // DOWNGRADED_TO_MARCH.
        applyCommanderOrder(request, currentThreat, applied, commander, runtime);
        record(request, outcome, applied, commander);
        return outcome;
    }

    /**
     * Builds a MARCH request that carries only an actor UUID, with no actor entity and low-TPS
     * gating off, and then submits it.
     */
    public static TeamDirectiveOutcome ensureMarch(int teamId, @Nullable UUID commanderUuid, long now,
                                                   TeamDirectiveRequest.Source source) {
        TeamDirectiveRequest request = TeamDirectiveRequest.builder(source, teamId, TeamOrders.Order.MARCH)
                .actorUuid(commanderUuid)
                .now(now)
                .build();
        return submit(request);
    }

    public static TeamDirectiveOutcome submitCortexIntent(Mob leader, TacticalCortex.CortexAction action,
                                                          CortexSensors.State state, long now) {
        // Returns NO_CHANGE or REJECTED_INVALID_ACTOR here without recording, because no request
        // has been built yet.
        if (leader == null) return TeamDirectiveOutcome.REJECTED_INVALID_ACTOR;
        int teamId = TeamManager.getTeamId(leader.m_20148_());
        TeamOrders.Order desired = TeamDirectiveMappingPolicy.fromCortexAction(action);
        if (desired == TeamOrders.Order.NONE) return TeamDirectiveOutcome.NO_CHANGE;
        // A target failing m_6084_ is dropped. When one is kept, its m_20182_ becomes threatPos,
        // and that alone satisfies the threat check.
        LivingEntity target = leader.m_5448_();
        if (target != null && !target.m_6084_()) target = null;
        TeamDirectiveRequest request = TeamDirectiveRequest.builder(
                        TeamDirectiveRequest.Source.CORTEX, teamId, desired)
                .actor(leader)
                .cortex(action, state)
                .threat(TeamOrders.getLastThreat(teamId))
                .threatEntity(target)
                .threatPos(target == null ? null : target.m_20182_())
                .now(now)
                .build();
        return submit(request);
    }

    public static void recordThreatSuggestion(int teamId, Vec3 pos, String name, long now,
                                              UUID entityUuid, TeamOrders.Order suggestion) {
        // Forwards threat intel directly, without going through directive arbitration.
        TeamOrders.reportThreat(teamId, pos, name, now, entityUuid, suggestion);
    }

    /**
     * MARCH and RETREAT are the orders that can be applied without a threat.
     */
    private static boolean requiresThreat(TeamOrders.Order order) {
        return order == TeamOrders.Order.ONSLAUGHT
                || order == TeamOrders.Order.AMBUSH
                || order == TeamOrders.Order.SUPPRESSION
                || order == TeamOrders.Order.PINCER;
    }

    /**
     * Example: no request ThreatInfo, no entity and no position gives false. A request ThreatInfo
     * equal by equals but not the same object also gives false.
     */
    static boolean isThreatValidForRequest(@Nullable TeamOrders.ThreatInfo requestedThreat,
            @Nullable TeamOrders.ThreatInfo currentThreat, boolean hasLiveThreatEntity,
            boolean hasImmediateThreatPos) {
        return hasLiveThreatEntity || hasImmediateThreatPos
                || (requestedThreat != null && requestedThreat == currentThreat);
    }

    /**
     * Example: a MARCH issued by commander A whose stored march commander is B gives false, so the
     * march is written again under A.
     */
    static boolean hasMatchingCommanderAttribution(TeamOrders.Order order, TeamOrders.OrderSource currentSource,
            @Nullable UUID currentIssuer, @Nullable UUID commanderUuid,
            @Nullable UUID marchCommander, @Nullable UUID retreatTarget) {
        if (currentSource != TeamOrders.OrderSource.COMMANDER || commanderUuid == null
                || !commanderUuid.equals(currentIssuer)) {
            return false;
        }
        if (order == TeamOrders.Order.MARCH) return commanderUuid.equals(marchCommander);
        if (order == TeamOrders.Order.RETREAT) return commanderUuid.equals(retreatTarget);
        return true;
    }

    static boolean hasValidSuppressionContext(TeamOrders.Order order, boolean actorAlive,
            boolean actorInServerLevel) {
        return order != TeamOrders.Order.SUPPRESSION || (actorAlive && actorInServerLevel);
    }

    /**
     * A null commander UUID, or a leader that is not alive, always gives false.
     */
    static boolean isMatchingLiveCommander(@Nullable UUID commanderUuid, @Nullable UUID resolvedLeaderUuid,
            boolean leaderAlive) {
        return leaderAlive && commanderUuid != null && commanderUuid.equals(resolvedLeaderUuid);
    }

    /**
     * For SUPPRESSION, an unresolvable anchor counts as unchanged; otherwise the stored zone's
     * m_82554_ against it must be at most 1.0. For PINCER, targets must be equal, with both null
     * counting as equal. A given anchor must be within 1.0 and a given base direction within 0.01.
     * Any other order counts as unchanged.
     */
    private static boolean sameDirectiveState(TeamDirectiveRequest request,
            @Nullable TeamOrders.ThreatInfo currentThreat, TeamOrders.Order order,
            TeamDirectiveRuntime runtime) {
        if (order == TeamOrders.Order.SUPPRESSION) {
            Vec3 requestedZone = resolveAnchor(request, currentThreat);
            Vec3 currentZone = runtime.suppressionZone(request.teamId);
            return requestedZone == null || (currentZone != null && currentZone.m_82554_(requestedZone) <= 1.0);
        }
        if (order == TeamOrders.Order.PINCER) {
            TeamDirectiveRuntime.PincerSnapshot current = runtime.pincer(request.teamId);
            UUID requestedTarget = resolveTargetUuid(request, currentThreat);
            Vec3 requestedAnchor = resolveAnchor(request, currentThreat);
            if (current == null || !Objects.equals(current.targetUuid(), requestedTarget)) return false;
            if (requestedAnchor != null && (current.anchor() == null || current.anchor().m_82554_(requestedAnchor) > 1.0)) return false;
            return request.pincerBaseDir == null || (current.baseDir() != null
                    && current.baseDir().m_82554_(request.pincerBaseDir) <= 0.01);
        }
        return true;
    }

    private static void applyCommanderOrder(TeamDirectiveRequest request,
            @Nullable TeamOrders.ThreatInfo currentThreat, TeamOrders.Order order,
            UUID commander, TeamDirectiveRuntime runtime) {
        long now = request.now;
        switch (order) {
            case RETREAT -> runtime.setRetreatOrderFromCommander(request.teamId, commander, now);
            case MARCH -> runtime.setMarchOrderFromCommander(request.teamId, commander, now);
            case PINCER -> runtime.setPincerOrderFromCommander(request.teamId,
                    resolveTargetUuid(request, currentThreat), resolveAnchor(request, currentThreat),
                    request.pincerBaseDir, commander, now);
            // The zone is prepared before the order is set. When no anchor resolves, the order is
            // set without any preparation.
            case SUPPRESSION -> {
                Vec3 zone = resolveAnchor(request, currentThreat);
                if (zone != null) runtime.prepareSuppression(request.teamId, zone, request.actor);
                runtime.setOrderFromCommander(request.teamId, order, commander, now);
            }
            case ONSLAUGHT, AMBUSH -> runtime.setOrderFromCommander(request.teamId, order, commander, now);
            // Takes every order not listed above and clears it.
            default -> runtime.clearFromCommander(request.teamId, commander, now);
        }
    }

    /**
     * Priority is the request's threatPos, then a threat entity passing m_6084_, then the current
     * threat's position, used only when the request holds that same ThreatInfo instance.
     */
    private static Vec3 resolveAnchor(TeamDirectiveRequest request,
            @Nullable TeamOrders.ThreatInfo currentThreat) {
        if (request.threatPos != null) return request.threatPos;
        if (request.threatEntity != null && request.threatEntity.m_6084_()) return request.threatEntity.m_20182_();
        return request.threat != null && request.threat == currentThreat ? currentThreat.pos : null;
    }

    /**
     * Uses the same priority as resolveAnchor, with explicit targetUuid first.
     */
    private static UUID resolveTargetUuid(TeamDirectiveRequest request,
            @Nullable TeamOrders.ThreatInfo currentThreat) {
        if (request.targetUuid != null) return request.targetUuid;
        if (request.threatEntity != null && request.threatEntity.m_6084_()) return request.threatEntity.m_20148_();
        return request.threat != null && request.threat == currentThreat ? currentThreat.entityUuid : null;
    }

    /**
     * Checks run cheapest first: an actor UUID must be present, the leader must be alive and
     * loaded, and the actor must be alive. Authority is checked against the actor's own team id,
     * and then participation by role and the team's dumbTeam flag.
     */
    private static boolean isValidSubmitter(TeamDirectiveRequest request, @Nullable UUID commander,
            TeamDirectiveRuntime runtime) {
        if (request.actorUuid == null || !runtime.leaderAliveAndLoaded(request.teamId, commander)) return false;
        if (!runtime.requestActorAlive(request)) return false;
        int actorTeamId = runtime.teamId(request.actorUuid);
        if (!TeamDirectiveAuthorityPolicy.isAuthorizedSubmitter(
                request.source, request.actorUuid, actorTeamId, request.teamId, commander)) return false;
        return TeamParticipationPolicy.canUseTeamSystems(runtime.role(request.actorUuid),
                runtime.dumbTeam(request.teamId));
    }

    private static void record(TeamDirectiveRequest request, TeamDirectiveOutcome outcome,
                               TeamOrders.Order applied, @Nullable UUID commander) {
        TeamDirectiveDiagnostics.record(request, outcome, applied, commander);
    }
}
