/*
 * Stateless helpers that turn synced team data into display values: a role parsed from its string,
 * a health colour picked by threshold, and a short task label for a team.
 */
package com.example.teammanagement.client;

import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.team.TeamRole;

import net.minecraft.world.entity.LivingEntity;

public final class ClientTeamDisplayUtil {
    private ClientTeamDisplayUtil() {
    }

    /**
     * Null gives MEMBER; an exact enum name is matched first, and anything valueOf rejects is
     * passed to TeamRole.fromString.
     */
    public static TeamRole parseRole(String role) {
        if (role == null) {
            return TeamRole.MEMBER;
        }
        try {
            return TeamRole.valueOf(role);
        } catch (Throwable ignored) {
            return TeamRole.fromString(role);
        }
    }

    /**
     * Both thresholds are strict, so exactly 0.6 falls into the middle colour and exactly 0.3 into
     * the last one.
     */
    public static int healthColor(float healthPercent) {
        if (healthPercent > 0.6F) {
            return 0xFF00FF00;
        }
        if (healthPercent > 0.3F) {
            return 0xFFFFFF00;
        }
        return 0xFFFF0000;
    }

    /**
     * Empty for teamId 0 or below; otherwise the team's order (NONE shown as Hold), then the last
     * command recorded by ClientInputHandler, then Idle.
     */
    public static String currentTask(LivingEntity entity, int teamId) {
        if (teamId <= 0) {
            return "";
        }
        TeamOrders.Order order = TeamOrders.getOrder(teamId);
        if (order != null) {
            if (order == TeamOrders.Order.NONE) {
                return "Hold";
            }
            return order.name();
        }
        String lastCommand = ClientInputHandler.getLastCommand(teamId);
        if (lastCommand != null) {
            return lastCommand;
        }
        return "Idle";
    }
}
