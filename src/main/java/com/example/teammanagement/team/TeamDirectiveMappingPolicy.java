package com.example.teammanagement.team;

import com.example.teammanagement.cortex.TacticalCortex;
import com.example.teammanagement.orders.TeamOrders;

/**
 * Stateless translation from a local tactical-cortex action to a governed team order.
 * The coordinator still anchors, validates, and applies the order through the authority gate.
 */
public final class TeamDirectiveMappingPolicy {
    private TeamDirectiveMappingPolicy() {}

    public static TeamOrders.Order fromCortexAction(TacticalCortex.CortexAction action) {
        if (action == null) return TeamOrders.Order.NONE;
        // AGGRESSIVE and RUSH map to ONSLAUGHT, DEFENSIVE to SUPPRESSION, RETREAT_TO_SAFETY to
        // RETREAT. ONSLAUGHT and SUPPRESSION are later rejected without a valid threat.
        return switch (action) {
            case AGGRESSIVE, RUSH -> TeamOrders.Order.ONSLAUGHT;
            case DEFENSIVE, RETREAT_TO_SAFETY -> action == TacticalCortex.CortexAction.DEFENSIVE
                    ? TeamOrders.Order.SUPPRESSION : TeamOrders.Order.RETREAT;
            default -> TeamOrders.Order.NONE;
        };
    }
}
