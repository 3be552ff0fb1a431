/*
 * Keeps at most one lookout point per team in a shared concurrent map keyed by team id, and lets a
 * single member UUID claim it. A commander calls set to post or replace the point, edges call
 * attemptClaim and later isAssignedTo to check they still hold it, and clear drops it. While the
 * config switch is off, get, attemptClaim and isAssignedTo behave as if no order exists and set
 * removes the team's entry; if the config cannot be read, the feature counts as enabled.
 */
package com.example.teammanagement.orders;

import com.example.teammanagement.config.TeamConfig;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.phys.Vec3;

/**
 * Lightweight per-team "lookout" directive: commander defines a point of interest
 * that a single edge member can claim.
 */
public final class LookoutManager {
    private LookoutManager() {}

    public static final class LookoutOrder {
        public final Vec3 pos;
        /**
         * Volatile so a claim written under the order's lock is visible to the unlocked reads in
         * attemptClaim and isAssignedTo.
         */
        public volatile UUID assigned; // who currently covers this lookout
        public final long createdTick;
        public final UUID commanderUUID;
        public final int commanderTeamId;
        public LookoutOrder(Vec3 pos, long createdTick, UUID commanderUUID, int commanderTeamId) {
            this.pos = pos;
            this.createdTick = createdTick;
            this.commanderUUID = commanderUUID;
            this.commanderTeamId = commanderTeamId;
        }
    }

    private static final Map<Integer, LookoutOrder> ORDERS = new ConcurrentHashMap<>();

    public static void set(int teamId, Vec3 pos, long now, UUID commanderUUID, int commanderTeamId) {
        // Team ids of zero or below are ignored.
        if (teamId <= 0 || pos == null) return;
        if (!isLookoutEnabled()) {
            clear(teamId);
            return;
        }
        LookoutOrder old = ORDERS.get(teamId);
        // Unassigning the replaced order means code still holding that old object sees it as
        // unclaimed; the new order always starts with no assignee.
        if (old != null && old.assigned != null) {
            old.assigned = null;
        }
        ORDERS.put(teamId, new LookoutOrder(pos, now, commanderUUID, commanderTeamId));
    }

    public static LookoutOrder get(int teamId) {
        if (!isLookoutEnabled()) return null;
        return ORDERS.get(teamId);
    }

    public static void clear(int teamId) {
        ORDERS.remove(teamId);
    }

    /**
     * Attempt to atomically assign a LOOKOUT to the specified edge.
     * @return true if this edge successfully claimed or already holds the assignment.
     */
    public static boolean attemptClaim(int teamId, UUID edgeUuid) {
        if (!isLookoutEnabled()) return false;
        LookoutOrder lo = ORDERS.get(teamId);
        if (lo == null) return false;
        // Double-checked claim: the unlocked read skips the lock once someone holds the order, and
        // the recheck under the lock stops two edges racing on a free order from both winning.
        // Example: A and B both read null, A locks first and is assigned, then B locks, sees A and
        // gets false.
        if (lo.assigned == null) {
            synchronized (lo) {
                if (lo.assigned == null) {
                    lo.assigned = edgeUuid;
                    return true;
                }
                return edgeUuid.equals(lo.assigned);
            }
        }
        return edgeUuid.equals(lo.assigned);
    }

    public static boolean isAssignedTo(int teamId, UUID edgeUuid) {
        if (!isLookoutEnabled()) return false;
        LookoutOrder lo = ORDERS.get(teamId);
        return lo != null && edgeUuid.equals(lo.assigned);
    }

    private static boolean isLookoutEnabled() {
        try {
            return TeamConfig.COMMON.isLookoutDirectiveEnabled();
        } catch (Throwable ignored) {
            return true;
        }
    }
}
