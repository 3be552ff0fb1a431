/*
 * Keeps per-team runtime order state in static concurrent maps keyed by team id: the current
 * order, who issued it and when, retreat and march helpers, pincer state and the last reported
 * threat. Every order setter follows the same path. It rejects the order if its directive is
 * disabled, stores it, records source, issuer and tick and passes them to SquadCoordinator, then
 * drops most side state of orders no longer active and clears lookout data. Threat reports are
 * de-duplicated, stored for the team, forwarded to allied teams and announced to player leaders,
 * and getLastThreat expires them lazily when read. Further helpers decide which teams a player may
 * command and whether a mob should suggest ONSLAUGHT, PINCER or AMBUSH.
 */
package com.example.teammanagement.orders;

import com.example.teammanagement.ai.DetectionUtil;
import com.example.teammanagement.ai.TeamSuppressionGoal;
import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.compat.BatteryShieldCompat;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.team.EnemyPressurePolicy;
import com.example.teammanagement.team.SquadCoordinator;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.util.SuppressionDummyUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Runtime team orders, threat memory and pincer state.
 */
public final class TeamOrders {

    private TeamOrders() {}

    /**
     * Order kinds a team can hold; NONE is returned whenever a team has no entry in the
     * current-order map, and the same values serve as the suggestion carried by a threat report.
     */
    public enum Order {
        NONE,
        RETREAT,
        ONSLAUGHT,
        AMBUSH,
        MARCH,
        SUPPRESSION,
        PINCER
    }

    /** Flank assignment of a member within a pincer order. */
    public enum PincerPlank {
        LEFT,
        MIDDLE,
        RIGHT
    }

    /**
     * Mutable pincer data per team, created lazily and removed only by clearAll or
     * clearRuntimeState; clearPincer resets its fields but keeps the object and its cooldown. Only
     * the plank map is a concurrent collection, the other fields are plain public fields.
     */
    public static final class PincerState {
        // Candidate tracking.
        public UUID candidateFocusUuid;
        /**
         * Reset to 0 together with the other candidate fields by clearPincerCandidate.
         */
        public long candidateStartTick;
        public long lastSampleTick;
        public Vec3 candidateAnchorPos;

        // Cooldown.
        public long cooldownUntilTick;

        // Active order.
        public UUID pincerTargetUuid;
        public Vec3 pincerAnchorPos;
        public long pincerIssuedTick;
        public Vec3 pincerBaseDir; // optional

        // Plank assignments for currently managed members.
        public final Map<UUID, PincerPlank> plankAssignments = new ConcurrentHashMap<>();
    }

    /**
     * Last reported threat for a team, with an optional tactical suggestion.
     */
    public static final class ThreatInfo {
        public final Vec3 pos;
        public final String name;
        /**
         * Tick the threat was recorded at; getLastThreat measures age from it unless an ONSLAUGHT
         * order tick is later.
         */
        public final long time;
        public final UUID entityUuid;
        public final Order suggestion;

        public ThreatInfo(Vec3 pos, String name, long time, UUID entityUuid) {
            this(pos, name, time, entityUuid, Order.NONE);
        }

        public ThreatInfo(Vec3 pos, String name, long time, UUID entityUuid, Order suggestion) {
            this.pos = pos;
            this.name = name;
            this.time = time;
            this.entityUuid = entityUuid;
            // Null suggestions become NONE, so readers never see a null suggestion.
            this.suggestion = (suggestion != null ? suggestion : Order.NONE);
        }
    }

    /** Who set the last order for a team (runtime-only). */
    public enum OrderSource {
        /**
         * Recorded when no source is known and by the unattributed setters setOrder,
         * setRetreatOrder and setMarchOrder.
         */
        UNKNOWN,
        PLAYER,
        COMMANDER
    }

    /**
     * Team ids at or below zero are never written, since every order setter returns early for
     * them.
     */
    private static final Map<Integer, Order> CURRENT = new ConcurrentHashMap<>();
    private static final Map<Integer, ThreatInfo> LAST_THREAT = new ConcurrentHashMap<>();
    // Retreat rally target per team.
    private static final Map<Integer, UUID> RETREAT_TARGET = new ConcurrentHashMap<>();

    // Optional MARCH commander per team (runtime-only).
    private static final Map<Integer, UUID> MARCH_COMMANDER = new ConcurrentHashMap<>();

    // Runtime-only: last order source, tick and issuer per team.
    private static final Map<Integer, OrderSource> LAST_ORDER_SOURCE = new ConcurrentHashMap<>();
    /**
     * Falls back to the current server tick when the caller passes no positive tick, so it can
     * hold 0 when no server is running.
     */
    private static final Map<Integer, Long> LAST_ORDER_TICK = new ConcurrentHashMap<>();
    /**
     * Removed when an order is set without an issuer, so a stale issuer from an earlier order is
     * not reported.
     */
    private static final Map<Integer, UUID> LAST_ORDER_ISSUER = new ConcurrentHashMap<>();

    // Pincer runtime state (cooldown + candidate + assignments + active order).
    private static final Map<Integer, PincerState> PINCER = new ConcurrentHashMap<>();

    /** Cache for finding entities efficiently without scanning all worlds excessively. */
    private static final class EntityCacheEntry {
        /**
         * Weak so the cache does not keep an entity in memory; a cleared reference simply forces a
         * fresh lookup.
         */
        private WeakReference<LivingEntity> ref;
        /**
         * Dimension where the entity was last found, tried before scanning every level.
         */
        private ResourceKey<Level> dimension;
        /**
         * The cached reference is reused only within this same tick; on later ticks the lookup
         * goes through the level again.
         */
        private long lastTick;
    }
    /**
     * Keyed by entity UUID, not by team, so clearRuntimeState leaves it alone; only clearAll
     * empties it.
     */
    private static final Map<UUID, EntityCacheEntry> ENTITY_CACHE = new ConcurrentHashMap<>();

    // Rate-limit allied threat broadcasts per leader (ticks).
    private static final Map<UUID, Long> LAST_ALLIED_THREAT_MESSAGE_TICK = new ConcurrentHashMap<>();
    // Optional: remember last reported entity to allow immediate change notifications.
    private static final Map<UUID, UUID> LAST_ALLIED_THREAT_MESSAGE_ENTITY = new ConcurrentHashMap<>();

    /** Clears all runtime state. */
    public static void clearAll() {
        // Also empties the UUID-keyed entity cache and message throttles and all SquadCoordinator
        // state; unlike clearRuntimeState it does not call LookoutManager or TeamSuppressionGoal.
        CURRENT.clear();
        LAST_THREAT.clear();
        RETREAT_TARGET.clear();
        MARCH_COMMANDER.clear();
        LAST_ORDER_SOURCE.clear();
        LAST_ORDER_TICK.clear();
        LAST_ORDER_ISSUER.clear();
        PINCER.clear();
        ENTITY_CACHE.clear();
        LAST_ALLIED_THREAT_MESSAGE_TICK.clear();
        LAST_ALLIED_THREAT_MESSAGE_ENTITY.clear();
        SquadCoordinator.clear();
    }

    /**
     * Clears runtime-only per-team state, including lookout data and suppression targets.
     */
    public static void clearRuntimeState(int teamId) {
        // Non-positive ids are ignored. The UUID-keyed maps (entity cache and allied message
        // throttles) are left untouched because they are not per team.
        if (teamId <= 0) return;
        CURRENT.remove(teamId);
        LAST_THREAT.remove(teamId);
        RETREAT_TARGET.remove(teamId);
        MARCH_COMMANDER.remove(teamId);
        LAST_ORDER_SOURCE.remove(teamId);
        LAST_ORDER_TICK.remove(teamId);
        LAST_ORDER_ISSUER.remove(teamId);
        PINCER.remove(teamId);
        LookoutManager.clear(teamId);
        TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
        SquadCoordinator.clear(teamId);
    }

    /**
     * Reads the tick through ServerLifecycleHooks and yields 0 when there is no server, no level
     * or any throwable; callers treat 0 as an unknown time.
     */
    private static long tm_now() {
        try {
            var server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
            if (server == null) return 0L;
            var lvl = server.m_129783_();
            return lvl != null ? lvl.m_46467_() : 0L;
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * A failing config read counts as enabled, so config errors never block or hide an order.
     */
    private static boolean isDirectiveEnabled(Order order) {
        try {
            return TeamConfig.COMMON.isDirectiveEnabled(order);
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Returns false, letting the caller go on, for null, NONE or an enabled order. For a disabled
     * order it removes the team's current order entirely together with the side state that order
     * owns, then returns true so the caller stores nothing and records no audit entry. Example: a
     * disabled PINCER request leaves the team with no order and no pincer target, planks or
     * candidate.
     */
    private static boolean rejectDisabledDirective(int teamId, Order order) {
        if (order == null || order == Order.NONE || isDirectiveEnabled(order)) return false;
        CURRENT.remove(teamId);
        if (order == Order.RETREAT) RETREAT_TARGET.remove(teamId);
        if (order == Order.MARCH) MARCH_COMMANDER.remove(teamId);
        if (order == Order.PINCER) clearPincer(teamId);
        if (order == Order.SUPPRESSION) TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
        return true;
    }

    /**
     * Audit step run after each accepted order. A null source is stored as UNKNOWN, and the tick
     * is the caller's when positive, otherwise the server tick.
     */
    private static void tm_noteOrderChange(int teamId, Order order, OrderSource source, UUID issuer, long now) {
        if (teamId <= 0) return;
        OrderSource src = (source != null ? source : OrderSource.UNKNOWN);
        LAST_ORDER_SOURCE.put(teamId, src);
        if (now > 0L) {
            LAST_ORDER_TICK.put(teamId, now);
        } else {
            LAST_ORDER_TICK.put(teamId, tm_now());
        }
        if (issuer != null) {
            LAST_ORDER_ISSUER.put(teamId, issuer);
        } else {
            LAST_ORDER_ISSUER.remove(teamId);
        }
        // Reads back the tick stored just above, so SquadCoordinator receives the same value that
        // getLastOrderTick reports.
        SquadCoordinator.noteOrder(teamId, order, LAST_ORDER_TICK.getOrDefault(teamId, tm_now()));
    }

    /**
     * UNKNOWN when no order change has been recorded for the team.
     */
    public static OrderSource getLastOrderSource(int teamId) {
        return LAST_ORDER_SOURCE.getOrDefault(teamId, OrderSource.UNKNOWN);
    }

    /**
     * 0 when no order change has been recorded.
     */
    public static long getLastOrderTick(int teamId) {
        return LAST_ORDER_TICK.getOrDefault(teamId, 0L);
    }

    /**
     * Null when no order was recorded or the last one had no issuer.
     */
    public static java.util.UUID getLastOrderIssuer(int teamId) {
        return LAST_ORDER_ISSUER.get(teamId);
    }

    /**
     * setOrder with NONE is never rejected, so the order is always cleared and logged with source
     * UNKNOWN and no issuer; suppression targets are dropped there as well.
     */
    public static void clear(int teamId) {
        setOrder(teamId, Order.NONE);
        RETREAT_TARGET.remove(teamId);
        MARCH_COMMANDER.remove(teamId);
        clearPincer(teamId);
        LookoutManager.clear(teamId);
    }

    /** Cancel an order with an explicit audit record of the actor. */
    public static void clearFromPlayer(int teamId, java.util.UUID playerUuid, long now) {
        // Records NONE with source PLAYER, so getLastOrderIssuer afterwards reports the player who
        // cancelled.
        setOrderFromPlayer(teamId, Order.NONE, playerUuid, now);
    }

    /** Cancel an order with an explicit audit record of the actor. */
    public static void clearFromCommander(int teamId, java.util.UUID commanderUuid, long now) {
        setOrderFromCommander(teamId, Order.NONE, commanderUuid, now);
    }

    /**
     * The order is stored before the audit record, then the retreat target, march commander,
     * suppression targets and pincer state are each cleared unless the new order owns them, and
     * lookout data is cleared on every accepted order. Passing RETREAT or MARCH here keeps any
     * previously stored retreat target or march commander instead of setting a new one.
     */
    public static void setOrderFromPlayer(int teamId, Order order, java.util.UUID playerUuid, long now) {
        if (teamId <= 0) return;
        if (rejectDisabledDirective(teamId, order)) return;
        CURRENT.put(teamId, order);
        tm_noteOrderChange(teamId, order, OrderSource.PLAYER, playerUuid, now);
        if (order != Order.RETREAT) RETREAT_TARGET.remove(teamId);
        if (order != Order.MARCH) MARCH_COMMANDER.remove(teamId);
        if (order != Order.SUPPRESSION) TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
        if (order != Order.PINCER) clearPincer(teamId);
        LookoutManager.clear(teamId);
    }

    /**
     * Same steps as setOrderFromPlayer, with source COMMANDER and the given UUID as the recorded
     * issuer.
     */
    public static void setOrderFromCommander(int teamId, Order order, java.util.UUID commanderUuid, long now) {
        if (teamId <= 0) return;
        if (rejectDisabledDirective(teamId, order)) return;
        CURRENT.put(teamId, order);
        tm_noteOrderChange(teamId, order, OrderSource.COMMANDER, commanderUuid, now);
        if (order != Order.RETREAT) RETREAT_TARGET.remove(teamId);
        if (order != Order.MARCH) MARCH_COMMANDER.remove(teamId);
        if (order != Order.SUPPRESSION) TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
        if (order != Order.PINCER) clearPincer(teamId);
        LookoutManager.clear(teamId);
    }

    /**
     * Unattributed variant: source UNKNOWN and no issuer, so any stored issuer is removed, and the
     * tick comes from the server.
     */
    public static void setOrder(int teamId, Order order) {
        if (teamId <= 0) return;
        if (rejectDisabledDirective(teamId, order)) return;
        CURRENT.put(teamId, order);
        tm_noteOrderChange(teamId, order, OrderSource.UNKNOWN, null, 0L);
        if (order != Order.RETREAT) RETREAT_TARGET.remove(teamId);
        if (order != Order.MARCH) MARCH_COMMANDER.remove(teamId);
        if (order != Order.SUPPRESSION) TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
        if (order != Order.PINCER) clearPincer(teamId);
        LookoutManager.clear(teamId);
    }

    /** Sets RETREAT and stores the rally target entity UUID (optional). */
    public static void setRetreatOrder(int teamId, java.util.UUID commanderUuid) {
        // The same UUID is stored as the rally target and as the recorded issuer, with source
        // UNKNOWN. Unlike setOrder with RETREAT, the march commander is not removed here.
        if (teamId <= 0) return;
        if (rejectDisabledDirective(teamId, Order.RETREAT)) return;
        CURRENT.put(teamId, Order.RETREAT);
        RETREAT_TARGET.put(teamId, commanderUuid);
        tm_noteOrderChange(teamId, Order.RETREAT, OrderSource.UNKNOWN, commanderUuid, 0L);
        TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
        clearPincer(teamId);
        LookoutManager.clear(teamId);
    }

    /**
     * Null when no retreat order stored a target or another order has since removed it.
     */
    public static java.util.UUID getRetreatTarget(int teamId) {
        return RETREAT_TARGET.get(teamId);
    }

    /** Sets RETREAT with an explicit rally target UUID and audit record. */
    public static void setRetreatOrderFromPlayer(int teamId, java.util.UUID retreatTargetUuid, java.util.UUID playerUuid, long now) {
        // Rally target and issuer are separate: the target goes to the retreat map and the player
        // UUID only to the audit record.
        if (teamId <= 0) return;
        if (rejectDisabledDirective(teamId, Order.RETREAT)) return;
        CURRENT.put(teamId, Order.RETREAT);
        RETREAT_TARGET.put(teamId, retreatTargetUuid);
        tm_noteOrderChange(teamId, Order.RETREAT, OrderSource.PLAYER, playerUuid, now);
        TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
        clearPincer(teamId);
        LookoutManager.clear(teamId);
    }

    /**
     * There is no separate issuer parameter: the retreat target UUID is also recorded as the
     * issuer, with source COMMANDER.
     */
    public static void setRetreatOrderFromCommander(int teamId, java.util.UUID retreatTargetUuid, long now) {
        if (teamId <= 0) return;
        if (rejectDisabledDirective(teamId, Order.RETREAT)) return;
        CURRENT.put(teamId, Order.RETREAT);
        RETREAT_TARGET.put(teamId, retreatTargetUuid);
        tm_noteOrderChange(teamId, Order.RETREAT, OrderSource.COMMANDER, retreatTargetUuid, now);
        TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
        clearPincer(teamId);
        LookoutManager.clear(teamId);
    }

    /**
     * Sets MARCH and optionally stores the commander UUID.
     */
    public static void setMarchOrder(int teamId, java.util.UUID commanderUuid) {
        // A null commander leaves any previously stored march commander in place rather than
        // removing it; the retreat target is not removed here either.
        if (teamId <= 0) return;
        if (rejectDisabledDirective(teamId, Order.MARCH)) return;
        CURRENT.put(teamId, Order.MARCH);
        if (commanderUuid != null) {
            MARCH_COMMANDER.put(teamId, commanderUuid);
        }
        tm_noteOrderChange(teamId, Order.MARCH, OrderSource.UNKNOWN, commanderUuid, 0L);
        TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
        clearPincer(teamId);
        LookoutManager.clear(teamId);
    }

    /** Returns optional stored MARCH commander UUID. */
    public static java.util.UUID getMarchCommander(int teamId) {
        // Null if none was ever stored or a non-MARCH order has removed it.
        return MARCH_COMMANDER.get(teamId);
    }

    // ===== Audit-aware MARCH API =====

    /** Sets MARCH with an optional commander UUID and audit record. */
    public static void setMarchOrderFromPlayer(int teamId, java.util.UUID commanderUuid, java.util.UUID playerUuid, long now) {
        // The commander UUID is only the march reference; the player UUID is what the audit record
        // keeps as issuer.
        if (teamId <= 0) return;
        if (rejectDisabledDirective(teamId, Order.MARCH)) return;
        CURRENT.put(teamId, Order.MARCH);
        if (commanderUuid != null) MARCH_COMMANDER.put(teamId, commanderUuid);
        tm_noteOrderChange(teamId, Order.MARCH, OrderSource.PLAYER, playerUuid, now);
        TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
        clearPincer(teamId);
        LookoutManager.clear(teamId);
    }

    /**
     * The commander UUID serves as both the stored march commander and the recorded issuer.
     */
    public static void setMarchOrderFromCommander(int teamId, java.util.UUID commanderUuid, long now) {
        if (teamId <= 0) return;
        if (rejectDisabledDirective(teamId, Order.MARCH)) return;
        CURRENT.put(teamId, Order.MARCH);
        if (commanderUuid != null) MARCH_COMMANDER.put(teamId, commanderUuid);
        tm_noteOrderChange(teamId, Order.MARCH, OrderSource.COMMANDER, commanderUuid, now);
        TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
        clearPincer(teamId);
        LookoutManager.clear(teamId);
    }

    // ---------------------------------------------------------------------
    // Pincer supervisor state (runtime-only)
    // ---------------------------------------------------------------------

    private static PincerState getOrCreatePincer(int teamId) {
        // computeIfAbsent keeps one state per team even when several threads ask for it at once.
        return PINCER.computeIfAbsent(teamId, k -> new PincerState());
    }

    /** Returns the pincer state, creating it if needed; null for invalid team ids. */
    public static PincerState getOrCreatePincerState(int teamId) {
        if (teamId <= 0) return null;
        return getOrCreatePincer(teamId);
    }

    /**
     * Never creates state, so it returns null for teams that have not used pincer yet.
     */
    public static PincerState getPincerState(int teamId) {
        return PINCER.get(teamId);
    }

    /**
     * 0 when the team has no pincer state.
     */
    public static long getPincerCooldownUntilTick(int teamId) {
        PincerState s = PINCER.get(teamId);
        return s == null ? 0L : s.cooldownUntilTick;
    }

    /**
     * Negative ticks clamp to 0, e.g. -40 becomes 0. The state is created if needed, and
     * clearPincer does not reset this field, so a cooldown outlives the order.
     */
    public static void setPincerCooldownUntilTick(int teamId, long tick) {
        if (teamId <= 0) return;
        PincerState s = getOrCreatePincer(teamId);
        s.cooldownUntilTick = Math.max(0L, tick);
    }

    /**
     * Resets only the candidate fields; the active target, anchor, planks and cooldown remain.
     */
    public static void clearPincerCandidate(int teamId) {
        PincerState s = PINCER.get(teamId);
        if (s == null) return;
        s.candidateFocusUuid = null;
        s.candidateStartTick = 0L;
        s.lastSampleTick = 0L;
        s.candidateAnchorPos = null;
    }

    /**
     * No-op when the team has no pincer state; the cooldown is left as it is.
     */
    public static void clearPincer(int teamId) {
        PincerState s = PINCER.get(teamId);
        if (s == null) return;

        s.pincerTargetUuid = null;
        s.pincerAnchorPos = null;
        s.pincerIssuedTick = 0L;
        s.pincerBaseDir = null;
        s.plankAssignments.clear();

        // Candidate is separate from "active order"; clear it when the team leaves PINCER.
        clearPincerCandidate(teamId);
    }

    /** Sets PINCER with an explicit audit record of the actor. */
    public static void setPincerOrderFromPlayer(
            int teamId,
            UUID targetUuid,
            Vec3 anchorPos,
            Vec3 baseDir,
            UUID playerUuid,
            long now
    ) {
        // After the shared audit step, the state of other orders is dropped before the pincer
        // fields are written. The issue tick is the caller's when positive, otherwise the server
        // tick, which may be 0 without a server. Plank assignments from an earlier pincer are
        // cleared, so members must be assigned again through setPincerPlank.
        if (teamId <= 0) return;
        if (rejectDisabledDirective(teamId, Order.PINCER)) return;
        CURRENT.put(teamId, Order.PINCER);
        tm_noteOrderChange(teamId, Order.PINCER, OrderSource.PLAYER, playerUuid, now);

        // Defensive cleanup
        RETREAT_TARGET.remove(teamId);
        MARCH_COMMANDER.remove(teamId);
        TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
        LookoutManager.clear(teamId);

        long t = now > 0 ? now : tm_now();
        PincerState s = getOrCreatePincer(teamId);
        s.pincerTargetUuid = targetUuid;
        s.pincerAnchorPos = anchorPos;
        s.pincerIssuedTick = t;
        s.pincerBaseDir = baseDir;
        s.plankAssignments.clear();

        // Candidate is cleared once an order is issued.
        clearPincerCandidate(teamId);
    }

    public static void setPincerOrderFromCommander(
            int teamId,
            UUID targetUuid,
            Vec3 anchorPos,
            Vec3 baseDir,
            UUID commanderUuid,
            long now
    ) {
        // Same steps as setPincerOrderFromPlayer, with source COMMANDER and the commander as
        // recorded issuer.
        if (teamId <= 0) return;
        if (rejectDisabledDirective(teamId, Order.PINCER)) return;
        CURRENT.put(teamId, Order.PINCER);
        tm_noteOrderChange(teamId, Order.PINCER, OrderSource.COMMANDER, commanderUuid, now);

        // Defensive cleanup
        RETREAT_TARGET.remove(teamId);
        MARCH_COMMANDER.remove(teamId);
        TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
        LookoutManager.clear(teamId);

        long t = now > 0 ? now : tm_now();
        PincerState s = getOrCreatePincer(teamId);
        s.pincerTargetUuid = targetUuid;
        s.pincerAnchorPos = anchorPos;
        s.pincerIssuedTick = t;
        s.pincerBaseDir = baseDir;
        s.plankAssignments.clear();

        clearPincerCandidate(teamId);
    }

    /**
     * Falls back to MIDDLE for a null mob, a team without pincer state or an unassigned mob; the
     * team id is not checked, so an unknown id also yields MIDDLE.
     */
    public static PincerPlank getPincerPlank(int teamId, UUID mobUuid) {
        if (mobUuid == null) return PincerPlank.MIDDLE;
        PincerState s = PINCER.get(teamId);
        if (s == null) return PincerPlank.MIDDLE;
        return s.plankAssignments.getOrDefault(mobUuid, PincerPlank.MIDDLE);
    }

    /**
     * A null plank is stored as MIDDLE, matching the getter's default.
     */
    public static void setPincerPlank(int teamId, UUID mobUuid, PincerPlank plank) {
        if (teamId <= 0) return;
        if (mobUuid == null) return;
        if (plank == null) plank = PincerPlank.MIDDLE;
        PincerState s = getOrCreatePincer(teamId);
        s.plankAssignments.put(mobUuid, plank);
    }

    /** Returns the current order, or NONE if unset or its directive is disabled. */
    public static Order getOrder(int teamId) {
        // A disabled directive is hidden at read time while the map still holds it, so enabling
        // the directive again makes the stored order visible.
        Order order = CURRENT.getOrDefault(teamId, Order.NONE);
        return isDirectiveEnabled(order) ? order : Order.NONE;
    }

    /** Reports a threat with no suggestion. */
    public static void reportThreat(int teamId, Vec3 pos, String name, long time, UUID entityUuid) {
        reportThreat(teamId, pos, name, time, entityUuid, Order.NONE);
    }

    /**
     * Records a threat for the team and its allies, optionally with a tactical suggestion,
     * and notifies player leaders.
     */
    public static void reportThreat(
            int teamId,
            Vec3 pos,
            String name,
            long time,
            UUID entityUuid,
            Order suggestion
    ) {
        // Invalid team ids return before anything is stored or forwarded.
        if (teamId <= 0) return;

        // A suggestion for a disabled directive becomes NONE, so it is neither stored nor
        // announced.
        if (!isDirectiveEnabled(suggestion)) suggestion = Order.NONE;

        // If time is not provided, use the current server tick.
        long now = (time > 0L) ? time : tm_now();

        // De-dup: drop near-identical reports.
        // Keep if: target entity changed, position moved meaningfully, or suggestion changed.
        try {
            // Same identity means equal UUIDs, or both null. Example: previous report at tick 100
            // at (0,64,0), new one at tick 105 at (2,64,1) with no new suggestion: squared
            // distance 5 is at most 9, so it is dropped; at tick 110 the 10-tick window has passed
            // and it is kept.
            ThreatInfo prev = LAST_THREAT.get(teamId);
            if (prev != null) {
                boolean sameEntity = (entityUuid != null && entityUuid.equals(prev.entityUuid))
                        || (entityUuid == null && prev.entityUuid == null);

                // Only consider suppressing if it's basically the same "identity" and recently duplicated.
                if (sameEntity && (now - prev.time) < 10L) {
                    // With a missing position on either side the movement cannot be measured, so a
                    // same-identity report inside the window is dropped.
                    if (pos == null || prev.pos == null) {
                        return;
                    }
                    double dx = pos.f_82479_ - prev.pos.f_82479_;
                    double dy = pos.f_82480_ - prev.pos.f_82480_;
                    double dz = pos.f_82481_ - prev.pos.f_82481_;

                    // 9.0 is a squared distance, so movement within 3 blocks counts as none; a
                    // different non-NONE suggestion still passes without any movement.
                    if ((dx * dx + dy * dy + dz * dz) <= 9.0D && (suggestion == Order.NONE || suggestion == prev.suggestion)) {
                        return;
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        // Name suppression dummies "Suppression Target"
        String effectiveName = name;
        // The entity is resolved through the cached lookup; any failure keeps the caller's name.
        try {
            if (entityUuid != null) {
                LivingEntity e = findEntityByUuid(entityUuid);
                if (e != null) {
                    if (SuppressionDummyUtil.isSuppressionDummy(e)) {
                        effectiveName = "Suppression Target";
                    }
                    // Fallback: Check if team ID is negative suppression team
                    int tTeam = TeamManager.getTeamId(e.m_20148_());
                    // Example: for team 4 the team id checked is -5.
                    if (teamId > 0 && tTeam == -(teamId + 1)) {
                        effectiveName = "Suppression Target";
                    }
                }
            }
        } catch (Throwable ignored) {}

        // Stores the resolved tick, so getLastThreat measures age from the server tick when the
        // caller passed no time.
        ThreatInfo threat = new ThreatInfo(pos, effectiveName, now, entityUuid, suggestion);

        // Always record locally.
        LAST_THREAT.put(teamId, threat);

        // Seed "Primary Focus" for squad coordination
        if (entityUuid != null && pos != null) {
            // Needs both a UUID and a position; a threat missing either is stored but seeds no
            // focus.
            SquadCoordinator.notePrimaryTarget(teamId, entityUuid, pos, now);
        }

        // Report tactical suggestion to local leader if present
        if (suggestion != null && suggestion != Order.NONE) {
            try {
                // Only a player leader gets the message, and lookups or sends that throw are
                // ignored so forwarding to allies still runs.
                LivingEntity leader = TeamManager.getLeaderEntity(teamId);
                if (leader instanceof ServerPlayer player) {
                    String msg = "§c[Tactical] Target " + (effectiveName != null ? effectiveName : "Unknown") +
                            " vulnerable to " + suggestion.name() + "!";
                    player.m_5661_(Component.m_237113_(msg), true);
                }
            } catch (Throwable t) {
                // ignore
            }
        }

        // Large teams: skip forwarding to allies.
        try {
            // Example: with the limit at 8 and a team of 8 members the report stays local and
            // allies hear nothing. A limit of 0 or less disables this check, and a failing size
            // lookup counts as 0.
            int disableAt = TeamConfig.COMMON.pingDisableWhenTeamSizeAtLeast.get();
            if (disableAt > 0) {
                int sz = 0;
                try { sz = TeamManager.getTeamSize(teamId); } catch (Throwable ignored) { sz = 0; }
                if (sz >= disableAt) return;
            }
        } catch (Throwable ignored) {
        }

        // Forward to allied teams.
        Set<Integer> allies = AllianceManager.getAllianceMembers(teamId);

        // Each ally gets the same ThreatInfo object, replacing its own last threat, and that
        // ally's getLastThreat then expires it against the ally's own order and TTL.
        for (Integer allyTeamId : allies) {
            // Unboxes to an int comparison, so the reporting team is skipped if it appears in its
            // own alliance set.
            if (allyTeamId == teamId) continue;
            
            // Forward threat to allied team supervisors (aggregated knowledge)
            LAST_THREAT.put(allyTeamId, threat);
            
            // Seed focus for allies too
            if (entityUuid != null && pos != null) {
                SquadCoordinator.notePrimaryTarget(allyTeamId, entityUuid, pos, now);
            }

            // Also send chat notice if leader is player
            LivingEntity allyLeader = TeamManager.getLeaderEntity(allyTeamId);
            if (allyLeader instanceof ServerPlayer player) {
                // Throttle keyed by the leader's UUID and shared across all reporting teams.
                long lastMsg = LAST_ALLIED_THREAT_MESSAGE_TICK.getOrDefault(player.m_20148_(), 0L);
                UUID lastEnt = LAST_ALLIED_THREAT_MESSAGE_ENTITY.get(player.m_20148_());
                // Example: last message at tick 100 about entity A; a report at 110 about A stays
                // silent, one at 110 about B is sent, and any report at 120 or later is sent. A
                // report without a UUID inside the window stays silent.
                boolean allow = (now - lastMsg) >= 20L;
                if (!allow && entityUuid != null && (lastEnt == null || !entityUuid.equals(lastEnt))) {
                    allow = true;
                }
                if (allow) {
                    LAST_ALLIED_THREAT_MESSAGE_TICK.put(player.m_20148_(), now);
                    // Forgetting the entity when the report has none lets the next report with any
                    // UUID bypass the 20-tick wait.
                    if (entityUuid != null) {
                        LAST_ALLIED_THREAT_MESSAGE_ENTITY.put(player.m_20148_(), entityUuid);
                    } else {
                            LAST_ALLIED_THREAT_MESSAGE_ENTITY.remove(player.m_20148_());
                    }
                    
                    Vec3 leaderPos = player.m_20182_();
                    // Horizontal distance only; height is ignored and the value is cut to whole
                    // metres in the message.
                    double dx = pos.f_82479_ - leaderPos.f_82479_;
                    double dz = pos.f_82481_ - leaderPos.f_82481_;
                    double dist = Math.sqrt(dx * dx + dz * dz);
                    String dir = getDirection(dx, dz);
                    
                    String msg = "§6[Allied] Threat " + dir + " (" + (int)dist + "m)" + 
                                 (effectiveName != null && !effectiveName.isEmpty() ? ": " + effectiveName : "");
                    if (suggestion != null && suggestion != Order.NONE) {
                        msg += " §e(" + suggestion.name() + ")";
                    }
                    
                    player.m_5661_(Component.m_237113_(msg), true);
                }
            }
        }
    }

    /**
     * Turns the offset into a bearing in degrees with dx=0, dz>0 at 0, shifts it by 22.5 so each
     * label covers a 45-degree sector centred on it, and & 7 wraps 8 back to 0. Examples: dx=0,
     * dz=10 gives 0, index 0, "N"; dx=-10, dz=0 gives 90, index 2, "E"; a bearing of 350 gives
     * floor(372.5/45)=8, and 8 & 7 = 0, "N".
     */
    private static String getDirection(double dx, double dz) {
        double ang = Math.toDegrees(Math.atan2(-dx, dz));
        if (ang < 0) ang += 360;
        int idx = (int) Math.floor((ang + 22.5) / 45.0) & 7;
        return switch (idx) {
            case 0 -> "N";
            case 1 -> "NE";
            case 2 -> "E";
            case 3 -> "SE";
            case 4 -> "S";
            case 5 -> "SW";
            case 6 -> "W";
            default -> "NW";
        };
    }

    /** Records the entity as a threat with no tactical suggestion. */
    public static void reportThreat(int teamId, LivingEntity entity, long time) {
        // Position, display name and UUID come from the entity; passing time 0 uses the server
        // tick.
        if (teamId <= 0) return;
        if (entity == null) return;
        reportThreat(teamId, entity.m_20182_(), entity.m_7755_().getString(), time, entity.m_20148_());
    }

    /**
     * Expiry happens here on read: every path that returns null also removes the stored threat.
     */
    public static ThreatInfo getLastThreat(int teamId) {
        ThreatInfo t = LAST_THREAT.get(teamId);
        if (t == null) return null;

        // ONSLAUGHT may remember unresolved targets longer than the contact TTL.
        Order order = getOrder(teamId);

        // Stays 0 outside ONSLAUGHT; negative config values clamp to 0.
        long rememberTicks = 0L;
        try {
            if (order == Order.ONSLAUGHT) {
                rememberTicks = Math.max(0L, TeamConfig.COMMON.onslaughtRememberTargetTicks.get());
            }
        } catch (Throwable ignored) {
            rememberTicks = 0L;
        }

        long ttl = 0L;
        try {
            ttl = TeamConfig.COMMON.orderContactTtlTicks.get();
        } catch (Throwable ignored) {
            ttl = 0L;
        }

        // Example: ttl 200 and remember 600 under ONSLAUGHT give 600; under any other order it
        // stays 200. A TTL of 0 or less disables the hard expiry below.
        long effectiveTtl = ttl;
        if (order == Order.ONSLAUGHT && rememberTicks > 0) {
            effectiveTtl = Math.max(ttl, rememberTicks);
        }

        // now stays 0 without a server, which skips the hard TTL and denies ONSLAUGHT memory for
        // unresolved entities.
        long now = 0L;
        try {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null && server.m_129783_() != null) {
                now = server.m_129783_().m_46467_();
            }
        } catch (Throwable ignored) {
            now = 0L;
        }

        // Under ONSLAUGHT, measure remembered threats from no earlier than the most recent order tick.
        long baseTime = t.time;
        // Example: threat at tick 1000, ONSLAUGHT issued at 1300, remember 600: age counts from
        // 1300, so at 1800 (age 500) the threat is kept and at 2000 (age 700) it is dropped.
        if (order == Order.ONSLAUGHT && rememberTicks > 0) {
            try {
                long orderTick = getLastOrderTick(teamId);
                if (orderTick > 0) {
                    baseTime = Math.max(baseTime, orderTick);
                }
            } catch (Throwable ignored) {
                // ignore
            }
        }

        // If we can resolve the entity, expire when it's dead.
        // If the entity cannot be resolved, optionally allow memory for ONSLAUGHT.
        if (t.entityUuid != null) {
            LivingEntity entity = findEntityByUuid(t.entityUuid);
            // A found entity that fails m_6084_ ends the threat at once, whatever the order.
            if (entity != null && !entity.m_6084_()) {
                LAST_THREAT.remove(teamId);
                return null;
            }

            // Unresolved entities are dropped unless ONSLAUGHT memory covers them; threats without
            // a UUID skip this block and face only the TTL.
            if (entity == null) {
                boolean allowRemember = (order == Order.ONSLAUGHT && rememberTicks > 0 && now > 0
                        && (now - baseTime) <= rememberTicks);
                if (!allowRemember) {
                    LAST_THREAT.remove(teamId);
                    return null;
                }
            }
        }

        // Hard TTL based on server time since the baseline.
        if (effectiveTtl > 0 && now > 0 && (now - baseTime) > effectiveTtl) {
            LAST_THREAT.remove(teamId);
            return null;
        }

        return t;
    }

    /**
     * Tries three sources in order: the cached reference if stored this very tick, then the cached
     * dimension, then every level. The first two return only entities passing m_6084_, while the
     * full scan returns any LivingEntity with that UUID. Any exception yields null, and a UUID
     * found nowhere is not cached.
     */
    private static LivingEntity findEntityByUuid(UUID uuid) {
        try {
            MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
            if (server == null) return null;

            // This tick, from m_129921_, keys the per-tick cache; it comes from a different call
            // than the one tm_now uses.
            long nowTick = server.m_129921_();

            EntityCacheEntry ce = ENTITY_CACHE.get(uuid);
            if (ce != null && ce.lastTick == nowTick) {
                WeakReference<LivingEntity> ref = ce.ref;
                LivingEntity cached = (ref == null) ? null : ref.get();
                if (cached != null && cached.m_6084_()) return cached;
            }

            // ce was read from the map, so updating it in place keeps the cached entry current
            // without another put.
            if (ce != null && ce.dimension != null) {
                try {
                    ServerLevel level = server.m_129880_(ce.dimension);
                    if (level != null) {
                        Entity entity = level.m_8791_(uuid);
                        if (entity instanceof LivingEntity living && living.m_6084_()) {
                            ce.ref = new WeakReference<>(living);
                            ce.lastTick = nowTick;
                            return living;
                        }
                    }
                } catch (Throwable ignored) {
                }
            }

            // A hit here creates or refreshes the cache entry with the level's dimension, so the
            // next lookup can skip the scan.
            for (ServerLevel level : server.m_129785_()) {
                Entity entity = level.m_8791_(uuid);
                if (entity instanceof LivingEntity living) {
                    ce = (ce == null) ? new EntityCacheEntry() : ce;
                    ce.dimension = level.m_46472_();
                    ce.ref = new WeakReference<>(living);
                    ce.lastTick = nowTick;
                    ENTITY_CACHE.put(uuid, ce);
                    return living;
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True only when the player's team id is positive and that team's leader UUID equals the
     * player's own UUID.
     */
    public static boolean isLeader(ServerPlayer player) {
        int teamId = TeamManager.getTeamId(player.m_20148_());
        if (teamId <= 0) return false;
        UUID leader = TeamManager.getLeaderUUID(teamId);
        return leader != null && leader.equals(player.m_20148_());
    }

    /**
     * Returns all teams this player can command:
     * if the player is LEADER of their own team, includes their own team id
     * plus any allied teams whose leader is a NON-PLAYER entity.
     */
    public static List<Integer> getControllableTeams(ServerPlayer player) {
        // Non-leaders get an empty list, and the own team is always first. An allied team is added
        // only if its leader entity resolves and is not a ServerPlayer, so allies led by players
        // or with no resolvable leader are left out.
        List<Integer> result = new ArrayList<>();
        int ownTeam = TeamManager.getTeamId(player.m_20148_());
        if (ownTeam <= 0) return result;

        UUID ownLeader = TeamManager.getLeaderUUID(ownTeam);
        if (ownLeader == null || !ownLeader.equals(player.m_20148_())) {
            return result; // Not a leader.
        }

        result.add(ownTeam);

        Set<Integer> allies = AllianceManager.getAllianceMembers(ownTeam);
        for (Integer allyTeamId : allies) {
            // Integer equality on boxed values, skipping the own team inside its alliance set.
            if (allyTeamId.equals(ownTeam)) continue;

            LivingEntity leader = TeamManager.getLeaderEntity(allyTeamId);
            if (leader == null || leader instanceof ServerPlayer) {
                continue;
            }

            result.add(allyTeamId);
        }

        return result;
    }

    /**
     * Single-team form of getControllableTeams: the player must lead their own team, which is
     * always commandable, and an ally qualifies only when AllianceManager reports it allied and
     * its leader resolves to a non-player entity.
     */
    public static boolean canCommandTeam(ServerPlayer player, int teamId) {
        int ownTeam = TeamManager.getTeamId(player.m_20148_());
        if (ownTeam <= 0) return false;

        UUID ownLeader = TeamManager.getLeaderUUID(ownTeam);
        if (ownLeader == null || !ownLeader.equals(player.m_20148_())) return false;

        if (teamId == ownTeam) return true;

        if (!AllianceManager.isAllied(ownTeam, teamId)) return false;

        LivingEntity allyLeader = TeamManager.getLeaderEntity(teamId);
        return allyLeader != null && !(allyLeader instanceof ServerPlayer);
    }
    /**
     * Tracks target health across calls in the mob's persistent data. The stored health counts
     * only when the stored target id matches this target and a health value exists; otherwise the
     * current health stands in and previousKnown is false. After EnemyPressurePolicy decides, the
     * current target and health are written back for the next comparison. Shield is 0 when the
     * compat data is absent or the lookup throws, and negative shield clamps to 0.
     */
    public static boolean shouldSuggestOnslaught(LivingEntity mob, LivingEntity target) {
        if (!isDirectiveEnabled(Order.ONSLAUGHT)) return false;
        if (mob == null || target == null || !target.m_6084_()) return false;
        float hp = target.m_21223_();
        float max = target.m_21233_();
        float shield = 0.0F;
        try {
            var shieldData = BatteryShieldCompat.getShieldData(target);
            if (shieldData.isPresent()) {
                shield = Math.max(0.0F, shieldData.get().shield());
            }
        } catch (Throwable ignored) {
            shield = 0.0F;
        }

        // If reading the target UUID throws, nothing is read from or written to the stored
        // pressure data for this call.
        String targetId = "";
        try {
            targetId = target.m_20148_().toString();
        } catch (Throwable ignored) {
            targetId = "";
        }
        CompoundTag data = mob.getPersistentData();
        String previousTarget = data.m_128461_("TM_OnslaughtPressureTarget");
        boolean previousKnown = !targetId.isEmpty()
                && targetId.equals(previousTarget)
                && data.m_128441_("TM_OnslaughtPressureHealth");
        float previousHealth = previousKnown ? data.m_128457_("TM_OnslaughtPressureHealth") : hp;
        boolean suggest = EnemyPressurePolicy.shouldSuggestOnslaught(
                hp, max, shield, previousHealth, previousKnown
        );
        if (!targetId.isEmpty()) {
            data.m_128359_("TM_OnslaughtPressureTarget", targetId);
            data.m_128350_("TM_OnslaughtPressureHealth", hp);
        }
        return suggest;
    }

    /**
     * Checks run in order: players always qualify, then targets failing m_6072_, then targets
     * above 60% health. Example: 13 of 20 health is 0.65 and qualifies; 12 of 20 is exactly 0.6,
     * not above, so false. A max of 0 or less never passes the health test.
     */
    public static boolean shouldSuggestPincer(LivingEntity mob, LivingEntity target) {
        if (!isDirectiveEnabled(Order.PINCER)) return false;
        if (mob == null || target == null || !target.m_6084_()) return false;

        // Always valid vs Players.
        if (target instanceof Player) return true;

        if (!target.m_6072_()) return true;

        // Or mostly healthy targets.
        float hp = target.m_21223_();
        float max = target.m_21233_();
        if (max > 0 && (hp / max) > 0.6f) return true;

        return false;
    }

    /**
     * Suggests when DetectionUtil.isSeenBy(target, mob) is false, or when it is true but the mob
     * is below 40% health while the target is above 20%. Example: mob at 6/20 (0.3) against a
     * target at 10/40 (0.25) gives true; a target at 8/40 (0.2) gives false. If the detection
     * check throws, seen stays false and ambush is suggested.
     */
    public static boolean shouldSuggestAmbush(LivingEntity mob, LivingEntity target) {
        if (!isDirectiveEnabled(Order.AMBUSH)) return false;
        if (mob == null || target == null || !target.m_6084_()) return false;
        
        boolean seen = false;

        try {
            seen = DetectionUtil.isSeenBy(target, mob);
        } catch (Throwable ignored) {}
        
        if (!seen) return true; // Flanking/Stealth
        
        // Rapid disengage if hopelessly outmatched (Hit and Run)
        float myHp = mob.m_21223_();
        float myMax = mob.m_21233_();
        if (myMax > 0 && (myHp / myMax) < 0.4f) {
            float tHp = target.m_21223_();
            float tMax = target.m_21233_();
            if (tMax > 0 && (tHp / tMax) > 0.2f) return true; // We are crushed, they are fresh
        }

        return false;
    }
}
