package com.example.teammanagement.team;

import com.example.teammanagement.orders.TeamOrders;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * Ledger of the most recent strategic-order arbitration result for each team.
 * The coordinator writes one snapshot per submit.
 */
public final class TeamDirectiveDiagnostics {

    /** Immutable most-recent decision for one team. */
    public static final class Snapshot {
        public final TeamDirectiveRequest.Source source;
        public final TeamDirectiveOutcome outcome;
        /** Order as requested, before low-TPS gating. */
        public final TeamOrders.Order requestedOrder;
        /** Order that was applied, or the team's current order when the request was not applied. */
        public final TeamOrders.Order appliedOrder;
        @Nullable public final UUID actorUuid;
        @Nullable public final UUID commanderUuid;
        /**
         * Copied from request.now, which stays 0 when the builder was never given a tick.
         */
        public final long tick;

        private Snapshot(TeamDirectiveRequest.Source source, TeamDirectiveOutcome outcome,
                         TeamOrders.Order requestedOrder, TeamOrders.Order appliedOrder,
                         @Nullable UUID actorUuid, @Nullable UUID commanderUuid, long tick) {
            this.source = source;
            this.outcome = outcome;
            this.requestedOrder = requestedOrder;
            this.appliedOrder = appliedOrder;
            this.actorUuid = actorUuid;
            this.commanderUuid = commanderUuid;
            this.tick = tick;
        }
    }

    /**
     * One entry per team id; each record overwrites the last. The concurrent map lets readers on
     * other threads see snapshots without locking.
     */
    private static final Map<Integer, Snapshot> LAST = new ConcurrentHashMap<>();

    private TeamDirectiveDiagnostics() {}

    /** Record one coordinator decision; silently ignores impossible team ids. */
    public static void record(TeamDirectiveRequest request, TeamDirectiveOutcome outcome,
                              TeamOrders.Order appliedOrder, @Nullable UUID commanderUuid) {
        if (request == null || request.teamId <= 0) return;
        // desiredOrder is already non-null from the builder. A null applied order is stored as
        // NONE so readers never see null.
        LAST.put(request.teamId, new Snapshot(request.source, outcome, request.desiredOrder,
                appliedOrder == null ? TeamOrders.Order.NONE : appliedOrder,
                request.actorUuid, commanderUuid, request.now));
    }

    /** Most recent observed decision for a team, or null if it has submitted none yet. */
    @Nullable
    public static Snapshot get(int teamId) { return LAST.get(teamId); }

    public static void clear() { LAST.clear(); }
    /**
     * Removes only this team's snapshot; get then returns null until the next submit.
     */
    public static void clear(int teamId) { LAST.remove(teamId); }
}
