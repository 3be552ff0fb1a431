/*
 * Two stateless checks decide whether a player-issued order resists being overridden and whether
 * an actor may submit a directive for a team.
 */
package com.example.teammanagement.team;

import com.example.teammanagement.orders.TeamOrders;

import java.util.UUID;

public final class TeamDirectiveAuthorityPolicy {
    private TeamDirectiveAuthorityPolicy() {}

    /**
     * Only PLAYER-sourced orders are protected. MARCH and RETREAT always are; PINCER, ONSLAUGHT,
     * AMBUSH and SUPPRESSION only while threatStillValid is true; any other order, or null, is
     * not.
     */
    public static boolean protectsPlayerOrder(TeamOrders.Order currentOrder,
                                              TeamOrders.OrderSource currentSource,
                                              boolean threatStillValid) {
        if (currentSource != TeamOrders.OrderSource.PLAYER) return false;
        if (currentOrder == TeamOrders.Order.MARCH || currentOrder == TeamOrders.Order.RETREAT) return true;
        if (currentOrder == TeamOrders.Order.PINCER) return threatStillValid;
        if (currentOrder == TeamOrders.Order.ONSLAUGHT
                || currentOrder == TeamOrders.Order.AMBUSH
                || currentOrder == TeamOrders.Order.SUPPRESSION) {
            return threatStillValid;
        }
        return false;
    }

    /**
     * Rejects null inputs and any actor whose team id is not positive or differs from
     * requestedTeamId, such as actor team 3 asking for team 4. Past that, a SUGGESTION may come
     * from any team member, while other sources need the actor to be the leader.
     */
    public static boolean isAuthorizedSubmitter(TeamDirectiveRequest.Source source,
                                                UUID actorUuid,
                                                int actorTeamId,
                                                int requestedTeamId,
                                                UUID leaderUuid) {
        if (source == null || actorUuid == null || leaderUuid == null) return false;
        if (actorTeamId <= 0 || actorTeamId != requestedTeamId) return false;
        return source == TeamDirectiveRequest.Source.SUGGESTION || leaderUuid.equals(actorUuid);
    }
}
