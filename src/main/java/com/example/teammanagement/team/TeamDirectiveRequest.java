/*
 * Immutable input to the coordinator, built only through Builder. Only source, team id and desired
 * order are required. The builder turns a null source into WATCHDOG and a null order into NONE, so
 * those fields are never null. Every optional field left unset stays null, zero or false, and the
 * coordinator treats null threat fields as absent.
 */
package com.example.teammanagement.team;

import com.example.teammanagement.cortex.CortexSensors;
import com.example.teammanagement.cortex.TacticalCortex;
import com.example.teammanagement.orders.TeamOrders;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Immutable input for team directive decisions. */
public final class TeamDirectiveRequest {
    public enum Source {
        WATCHDOG,
        MOB_LEADER,
        /**
         * Requests from submitCortexIntent use CORTEX.
         */
        CORTEX,
        SUGGESTION,
        /**
         * In the coordinator, SAFETY is the only source allowed past a protected player order.
         */
        SAFETY
    }

    public final Source source;
    public final int teamId;
    /**
     * May be set without actor, as ensureMarch does.
     */
    @Nullable public final UUID actorUuid;
    /** In-world actor, if the request came from a live entity. */
    @Nullable public final LivingEntity actor;
    public final TeamOrders.Order desiredOrder;
    /**
     * Matched by identity against the team's current ThreatInfo, not by value.
     */
    @Nullable public final TeamOrders.ThreatInfo threat;
    @Nullable public final LivingEntity threatEntity;
    /**
     * Any non-null value satisfies the coordinator's threat check and is the first choice of
     * anchor.
     */
    @Nullable public final Vec3 threatPos;
    /**
     * The first choice of pincer target, ahead of the threat entity's UUID.
     */
    @Nullable public final UUID targetUuid;
    /**
     * Compared with the stored pincer base direction within 0.01.
     */
    @Nullable public final Vec3 pincerBaseDir;
    @Nullable public final TeamOrders.Order suggestion;
    @Nullable public final TacticalCortex.CortexAction cortexAction;
    @Nullable public final CortexSensors.State cortexState;
    /**
     * Left at 0 if never set. It is stored as the diagnostics tick and passed to every write.
     */
    public final long now;
    /** When set, every order other than retreat is downgraded to march. */
    public final boolean lowTpsMarchOnly;

    private TeamDirectiveRequest(Builder builder) {
        this.source = builder.source;
        this.teamId = builder.teamId;
        this.actorUuid = builder.actorUuid;
        this.actor = builder.actor;
        this.desiredOrder = builder.desiredOrder;
        this.threat = builder.threat;
        this.threatEntity = builder.threatEntity;
        this.threatPos = builder.threatPos;
        this.targetUuid = builder.targetUuid;
        this.pincerBaseDir = builder.pincerBaseDir;
        this.suggestion = builder.suggestion;
        this.cortexAction = builder.cortexAction;
        this.cortexState = builder.cortexState;
        this.now = builder.now;
        this.lowTpsMarchOnly = builder.lowTpsMarchOnly;
    }

    /**
     * Looser than the coordinator's check: any ThreatInfo with a position counts, with no identity
     * comparison against the team's current threat.
     */
    public boolean hasThreat() {
        return (threatEntity != null && threatEntity.m_6084_())
                || (threat != null && threat.pos != null)
                || threatPos != null;
    }

    public static Builder builder(Source source, int teamId, TeamOrders.Order desiredOrder) {
        return new Builder(source, teamId, desiredOrder);
    }

    public static final class Builder {
        private final Source source;
        private final int teamId;
        private final TeamOrders.Order desiredOrder;
        private UUID actorUuid;
        private LivingEntity actor;
        private TeamOrders.ThreatInfo threat;
        private LivingEntity threatEntity;
        private Vec3 threatPos;
        private UUID targetUuid;
        private Vec3 pincerBaseDir;
        private TeamOrders.Order suggestion;
        private TacticalCortex.CortexAction cortexAction;
        private CortexSensors.State cortexState;
        private long now;
        private boolean lowTpsMarchOnly;

        private Builder(Source source, int teamId, TeamOrders.Order desiredOrder) {
            this.source = source == null ? Source.WATCHDOG : source;
            this.teamId = teamId;
            this.desiredOrder = desiredOrder == null ? TeamOrders.Order.NONE : desiredOrder;
        }

        /**
         * Also overwrites actorUuid, so a later actorUuid call replaces only the UUID and keeps
         * the entity.
         */
        public Builder actor(LivingEntity actor) {
            this.actor = actor;
            this.actorUuid = actor == null ? null : actor.m_20148_();
            return this;
        }
        public Builder actorUuid(UUID actorUuid) { this.actorUuid = actorUuid; return this; }
        public Builder threat(TeamOrders.ThreatInfo threat) { this.threat = threat; return this; }
        public Builder threatEntity(LivingEntity threatEntity) { this.threatEntity = threatEntity; return this; }
        public Builder threatPos(Vec3 threatPos) { this.threatPos = threatPos; return this; }
        public Builder targetUuid(UUID targetUuid) { this.targetUuid = targetUuid; return this; }
        public Builder pincerBaseDir(Vec3 pincerBaseDir) { this.pincerBaseDir = pincerBaseDir; return this; }
        public Builder suggestion(TeamOrders.Order suggestion) { this.suggestion = suggestion; return this; }
        public Builder cortex(TacticalCortex.CortexAction action, CortexSensors.State state) {
            this.cortexAction = action;
            this.cortexState = state;
            return this;
        }
        public Builder now(long now) { this.now = now; return this; }
        public Builder lowTpsMarchOnly(boolean lowTpsMarchOnly) {
            this.lowTpsMarchOnly = lowTpsMarchOnly;
            return this;
        }

        /**
         * Copies the current builder fields, so further builder calls do not change requests
         * already built.
         */
        public TeamDirectiveRequest build() { return new TeamDirectiveRequest(this); }
    }
}
