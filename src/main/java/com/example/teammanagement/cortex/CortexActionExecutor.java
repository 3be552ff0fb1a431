package com.example.teammanagement.cortex;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.cortex.TacticalCortex.CortexAction;
import com.example.teammanagement.team.TeamDirectiveCoordinator;
import com.example.teammanagement.team.TeamManager;

import java.util.UUID;

import net.minecraft.world.entity.Mob;

/**
 * Action Executor for Cortex decisions.
 *
 * - Routes action requests to a coordinator or applies tactical state updates.
 * - Never attempts to move entities or write Brain memories from the Cortex tick.
 * - Defensive and tolerant: all operations are best-effort and error-handled.
 */
public class CortexActionExecutor {

    /**
     * Execute the selected action.
     *
     * @param mob     the mob to which the action applies
     * @param action  the CortexAction selected
     * @param state   current CortexSensors.State
     */
    public static void execute(Mob mob, CortexAction action, CortexSensors.State state) {
        if (mob == null || action == null) return;
        if (mob.m_9236_().m_5776_()) return; // client-side guard

        // Throwable is caught so a failing action only logs a warning and never escapes into the
        // calling tick.
        try {
            // Strategic actions affect team-level intent.
            if (action.isStrategic()) {
                // The checks run in this order and are exclusive; an action matching none of them
                // is dropped without a log.
                executeStrategic(mob, action, state);
            }
            // Tactical actions are per-entity hints.
            else if (action.isTactical()) {
                executeTactical(mob, action, state);
            }
            // Movement abilities.
            else if (action.isMovementAbility()) {
                executeMovementAbility(mob, action);
            }
        } catch (Throwable t) {
            TeamManagementMod.LOGGER.warn("Cortex executor failed for mob {}: {}", mob.m_20148_(), t.getMessage());
        }
    }

    /**
     * Strategic actions push a high-level intent to the TeamDirectiveCoordinator.
     */
    private static void executeStrategic(Mob mob, CortexAction action, CortexSensors.State state) {
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        // Ids of zero or below skip strategic intent entirely.
        if (teamId <= 0) return;

        // Only the team leader requests strategic coordination.
        UUID leaderUuid = TeamManager.getLeaderUUID(teamId);
        // Non-leaders, and mobs whose team has no leader, fall through without submitting
        // anything.
        if (leaderUuid != null && leaderUuid.equals(mob.m_20148_())) {
            // Submit Cortex intent; coordinator will decide how to propagate to team.
            long now = 0L;
            // If the time read throws, the intent is still submitted with time 0.
            try { now = mob.m_9236_().m_46467_(); } catch (Throwable ignored) {}
            TeamDirectiveCoordinator.submitCortexIntent(mob, action, state, now);
            return;
        }
    }

    /**
     * Tactical actions set a per-entity hint in CortexTacticalState.
     */
    private static void executeTactical(Mob mob, CortexAction action, CortexSensors.State state) {
        CortexTacticalState.set(mob.m_20148_(), action, state);
    }

    /**
     * Movement abilities are currently a no-op.
     */
    private static void executeMovementAbility(Mob mob, CortexAction action) {
    }

}
