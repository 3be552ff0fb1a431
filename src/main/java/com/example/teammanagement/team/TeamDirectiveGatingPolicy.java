package com.example.teammanagement.team;

import com.example.teammanagement.orders.TeamOrders;

/**
 * Pure capability gates deciding whether a particular order remains legal at the present
 * aggregate capability.
 */
public final class TeamDirectiveGatingPolicy {

    private TeamDirectiveGatingPolicy() {}

    /**
     * Constrain a requested order when only route-only marching is currently permitted.
     * Retreat is the sole exception; every other request, including none, becomes march.
     */
    public static TeamOrders.Order applyMarchOnly(TeamOrders.Order requested) {
        // Retreat passes unchanged. Any combat order, and NONE, becomes MARCH. From submit, NONE
        // never arrives because it returns earlier.
        if (requested == TeamOrders.Order.RETREAT) return TeamOrders.Order.RETREAT;
        return TeamOrders.Order.MARCH;
    }

    /** True only when the bypass is enabled and the order is march. */
    public static boolean marchBypassesDirectiveDisable(TeamOrders.Order order, boolean enabled) {
        return enabled && order == TeamOrders.Order.MARCH;
    }
}
