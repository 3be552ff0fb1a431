/*
 * Keeps squad coordination state per team in a static map keyed by team id. Each board holds a
 * phase, a primary target, member tasks and task tickets, reserved tactical slots, commit windows
 * and an optional border relocation plan. Noting a target, an order or a relocation plan
 * recomputes the phase through refreshPhase. Reserving a slot writes the slot, a fresh ticket and
 * the matching task together. Mover code then reads that ticket to drive the mob toward its slot
 * through the regional planner or a local waypoint. Tickets move among ASSIGNED, READY and FAILED,
 * and the readiness counts built on them gate team-wide actions.
 */
package com.example.teammanagement.team;

import com.example.teammanagement.ai.MacroPathPlanner;
import com.example.teammanagement.ai.NavLimiter;
import com.example.teammanagement.ai.NodeRouter;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.orders.TeamOrders;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public final class SquadCoordinator {

    /**
     * Team-wide mode chosen by refreshPhase from the current order, the primary target, the team's
     * members and any active border relocation plan.
     */
    public enum Phase { IDLE, COVERAGE, FOCUS, SUPPRESSION, PINCER, RETREAT }

    public enum TaskType { NONE, COVER, FOCUS, SUPPRESS, PINCER, MELEE_FINISH, RETREAT, REVIVE }

    public enum SlotType { NONE, FIRING_LANE, COVER_NODE, FLANK_LEFT, FLANK_RIGHT, MELEE_STAGING, REGROUP_POINT, RETREAT_POINT, RESERVE }

    /**
     * ASSIGNED and READY count as active for assigned counts, for reservation contests and for
     * expiry. failCurrentTicket leaves FAILED and COMPLETE tickets as they are.
     */
    public enum TaskStatus { ASSIGNED, READY, FAILED, COMPLETE }

    /**
     * Immutable record of one reserved position. A reservation replaces the whole entry in
     * board.slots and keeps slotId when an existing slot is reused. reserveSlotInternal sets
     * reachable, lineOfSight and laneSafe to true.
     */
    public static final class TacticalSlot {
        public final UUID slotId;
        public final int teamId;
        public final SlotType type;
        public final Vec3 position;
        @Nullable public final UUID targetUuid;
        /**
         * Owner uuid holding the slot. Another member may take the slot once this owner has no
         * ASSIGNED or READY ticket.
         */
        @Nullable public final UUID reservedBy;
        public final long lastValidatedTick;
        public final boolean reachable;
        public final boolean lineOfSight;
        public final boolean laneSafe;

        private TacticalSlot(UUID slotId,
                             int teamId,
                             SlotType type,
                             Vec3 position,
                             @Nullable UUID targetUuid,
                             @Nullable UUID reservedBy,
                             long lastValidatedTick,
                             boolean reachable,
                             boolean lineOfSight,
                             boolean laneSafe) {
            this.slotId = slotId;
            this.teamId = teamId;
            this.type = type;
            this.position = position;
            this.targetUuid = targetUuid;
            this.reservedBy = reservedBy;
            this.lastValidatedTick = lastValidatedTick;
            this.reachable = reachable;
            this.lineOfSight = lineOfSight;
            this.laneSafe = laneSafe;
        }
    }

    /**
     * Immutable, so a status change replaces the map entry through copyWithStatus. That copy keeps
     * startTick, so timeouts still count from the original assignment.
     */
    public static final class TaskTicket {
        public final UUID ownerUuid;
        public final TaskType taskType;
        public final SlotType slotType;
        @Nullable public final Vec3 slotPos;
        @Nullable public final UUID targetUuid;
        public final long startTick;
        /**
         * At least 1 when built by createTaskTicket. expireStaleTickets fails the ticket once more
         * than this many ticks have passed since startTick.
         */
        public final int timeoutTicks;
        public final TaskStatus status;

        private TaskTicket(UUID ownerUuid,
                           TaskType taskType,
                           SlotType slotType,
                           @Nullable Vec3 slotPos,
                           @Nullable UUID targetUuid,
                           long startTick,
                           int timeoutTicks,
                           TaskStatus status) {
            this.ownerUuid = ownerUuid;
            this.taskType = taskType;
            this.slotType = slotType;
            this.slotPos = slotPos;
            this.targetUuid = targetUuid;
            this.startTick = startTick;
            this.timeoutTicks = timeoutTicks;
            this.status = status;
        }
    }

    /**
     * Read-only copy of a board's phase and target, returned by snapshot.
     */
    public static final class Blackboard {
        public final int teamId;
        public final Phase phase;
        @Nullable public final UUID primaryTargetUuid;
        @Nullable public final Vec3 primaryTargetPos;
        public final long lastUpdateTick;

        private Blackboard(int teamId,
                           Phase phase,
                           @Nullable UUID primaryTargetUuid,
                           @Nullable Vec3 primaryTargetPos,
                           long lastUpdateTick) {
            this.teamId = teamId;
            this.phase = phase;
            this.primaryTargetUuid = primaryTargetUuid;
            this.primaryTargetPos = primaryTargetPos;
            this.lastUpdateTick = lastUpdateTick;
        }
    }

    /**
     * Mutable per-team state; boards are created only through board() and only for positive team
     * ids.
     */
    private static final class MutableBlackboard {
        private Phase phase = Phase.IDLE;
        private UUID primaryTargetUuid;
        private Vec3 primaryTargetPos;
        private long lastUpdateTick;
        /**
         * Task type per member uuid. assignTask can set it without creating a ticket, and
         * reserveSlotInternal keeps it in step with the ticket it writes.
         */
        private final Map<UUID, TaskType> tasks = new ConcurrentHashMap<>();
        /**
         * At most one ticket per owner; each new reservation replaces the previous ticket with a
         * fresh startTick.
         */
        private final Map<UUID, TaskTicket> taskTickets = new ConcurrentHashMap<>();
        private final Map<UUID, TacticalSlot> slots = new ConcurrentHashMap<>();
        /**
         * Last tick, inclusive, of the commit window for each task type.
         */
        private final Map<TaskType, Long> commitUntilTicks = new EnumMap<>(TaskType.class);
        /**
         * Null when there is no plan; it is dropped lazily by getBorderRelocationPlan once the
         * plan is no longer active.
         */
        private BorderRelocationPlanner.Plan borderRelocationPlan;
    }

    /**
     * Writers create boards only after rejecting non-positive ids, while readers use get and never
     * create a board.
     */
    private static final Map<Integer, MutableBlackboard> TEAMS = new ConcurrentHashMap<>();

    private SquadCoordinator() {}

    /**
     * After this, readers report IDLE, no target, NONE tasks and zero counts until something
     * writes again.
     */
    public static void clear() {
        TEAMS.clear();
    }

    /**
     * Non-positive ids are ignored because no board is ever created for them.
     */
    public static void clear(int teamId) {
        if (teamId <= 0) {
            return;
        }
        TEAMS.remove(teamId);
    }

    public static boolean shouldIncludeParticipant(TeamRole role, boolean dumbTeam) {
        return TeamParticipationPolicy.canReceiveSquadTask(role, dumbTeam);
    }

    /**
     * Role policy is checked first, then requester presence, then the holder. A free slot or one
     * already held by the requester passes. For example, reservedBy A with requester A gives true,
     * and with requester B gives false. reserveSlotInternal clears reservedBy beforehand when the
     * holder has no active ticket.
     */
    public static boolean canReserveSlot(TeamRole role,
                                         boolean dumbTeam,
                                         @Nullable UUID reservedBy,
                                         UUID requester) {
        if (!TeamParticipationPolicy.canReceiveSquadTask(role, dumbTeam)) {
            return false;
        }
        if (requester == null) {
            return false;
        }
        return reservedBy == null || reservedBy.equals(requester);
    }

    /**
     * Null task and slot types become NONE, and the timeout is clamped to at least 1, so 0 or -5
     * both become 1. Every new ticket starts ASSIGNED at now.
     */
    public static TaskTicket createTaskTicket(UUID ownerUuid,
                                              TaskType taskType,
                                              SlotType slotType,
                                              @Nullable Vec3 slotPos,
                                              @Nullable UUID targetUuid,
                                              long now,
                                              int timeoutTicks) {
        return new TaskTicket(ownerUuid,
                taskType == null ? TaskType.NONE : taskType,
                slotType == null ? SlotType.NONE : slotType,
                slotPos,
                targetUuid,
                now,
                Math.max(1, timeoutTicks),
                TaskStatus.ASSIGNED);
    }

    /**
     * Returns false when the ticket, its slot position or the owner position is missing. Otherwise
     * TacticalReadinessPolicy decides.
     */
    public static boolean isTaskReady(@Nullable TaskTicket ticket,
                                      @Nullable Vec3 ownerPos,
                                      double readyRadiusSqr,
                                      boolean hasLineOfSight,
                                      boolean laneSafe) {
        if (ticket == null || ticket.slotPos == null || ownerPos == null) {
            return false;
        }
        return TacticalReadinessPolicy.isReady(ownerPos, ticket.slotPos, readyRadiusSqr, hasLineOfSight, laneSafe);
    }

    /**
     * The threshold is clamped to at least 4 blocks and compared squared against the m_82557_
     * value between the two positions. For example, 32 gives true from 1024 upward, and a
     * threshold of 2 is treated as 4, giving 16.
     */
    public static boolean shouldUseRegionalMovement(@Nullable Vec3 ownerPos,
                                                    @Nullable Vec3 slotPos,
                                                    double thresholdBlocks) {
        if (ownerPos == null || slotPos == null) {
            return false;
        }
        double threshold = Math.max(4.0, thresholdBlocks);
        return ownerPos.m_82557_(slotPos) >= threshold * threshold;
    }

    /**
     * Uses the configured long-distance threshold, or 32 if reading the config throws.
     */
    public static boolean shouldUseRegionalMovement(@Nullable Vec3 ownerPos, @Nullable Vec3 slotPos) {
        return shouldUseRegionalMovement(ownerPos, slotPos, longDistanceThreshold());
    }

    /**
     * Applies no ticket filters and allows the local fallback.
     */
    public static boolean moveTaskOwnerToTicket(Mob mob, double speed) {
        return moveTaskOwnerToTicket(mob, speed, null, null, true);
    }

    public static boolean moveTaskOwnerToTicket(Mob mob,
                                                double speed,
                                                @Nullable TaskType expectedTaskType,
                                                @Nullable SlotType expectedSlotType,
                                                boolean allowLocalFallback) {
        return moveTaskOwnerToTicket(mob, speed, expectedTaskType, expectedSlotType, null, allowLocalFallback);
    }

    /**
     * Returns true only when movement was issued: either the regional planner reports MOVING, or
     * the local waypoint move is accepted by NavLimiter. A missing ticket, a ticket without a
     * slot, or a filter mismatch returns false before any pathing.
     */
    public static boolean moveTaskOwnerToTicket(Mob mob,
                                                double speed,
                                                @Nullable TaskType expectedTaskType,
                                                @Nullable SlotType expectedSlotType,
                                                @Nullable Vec3 expectedSlotPos,
                                                boolean allowLocalFallback) {
        if (mob == null) {
            return false;
        }
        // The ticket is found through the mob's team, or by scanning all boards when the mob has
        // no team.
        TaskTicket ticket = getTaskTicket(mob.m_20148_());
        if (ticket == null || ticket.slotPos == null) {
            return false;
        }
        if (!ticketMatches(ticket, expectedTaskType, expectedSlotType, expectedSlotPos)) {
            return false;
        }

        Vec3 slotPos = ticket.slotPos;
        // Long distances go through the regional planner first; local pathing is only a fallback.
        if (shouldUseRegionalMovement(mob.m_20182_(), slotPos)) {
            MacroPathPlanner.DriveResult regionalResult = MacroPathPlanner.tryDriveTowardsDetailed(mob, slotPos, speed);
            if (regionalResult == MacroPathPlanner.DriveResult.MOVING) {
                return true;
            }
            // If the planner neither moves nor permits the local fallback, stop here and skip
            // local pathing altogether.
            if (!MacroPathPlanner.shouldUseLocalFallback(regionalResult)) {
                return false;
            }
        }

        // Reached when the slot is near, or when the regional result allowed the fallback; the
        // caller can still forbid local movement.
        if (!allowLocalFallback) {
            return false;
        }

        // Any throwable from routing or movement counts as no movement rather than propagating
        // into the caller's tick.
        try {
            Vec3 waypoint = NodeRouter.getWaypoint(mob, slotPos);
            return NavLimiter.maybeMoveTo(mob, waypoint.f_82479_, waypoint.f_82480_, waypoint.f_82481_, speed);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Matches type filters only; slot position is not compared.
     */
    public static boolean ticketMatches(@Nullable TaskTicket ticket,
                                        @Nullable TaskType expectedTaskType,
                                        @Nullable SlotType expectedSlotType) {
        return ticketMatches(ticket, expectedTaskType, expectedSlotType, null);
    }

    /**
     * Null expectations act as wildcards. The position test accepts an m_82557_ value up to 0.25,
     * the same tolerance findReusableSlot uses, so a reused slot still matches.
     */
    public static boolean ticketMatches(@Nullable TaskTicket ticket,
                                        @Nullable TaskType expectedTaskType,
                                        @Nullable SlotType expectedSlotType,
                                        @Nullable Vec3 expectedSlotPos) {
        if (ticket == null) {
            return false;
        }
        if (expectedTaskType != null && ticket.taskType != expectedTaskType) {
            return false;
        }
        if (expectedSlotType != null && ticket.slotType != expectedSlotType) {
            return false;
        }
        if (expectedSlotPos != null) {
            if (ticket.slotPos == null) {
                return false;
            }
            if (ticket.slotPos.m_82557_(expectedSlotPos) > 0.25) {
                return false;
            }
        }
        return true;
    }

    /**
     * RETREAT, SUPPRESSION and PINCER orders win outright, in that order. Any other order falls
     * through to the target and member checks. For example, PINCER with a target gives PINCER,
     * while NONE with a target gives FOCUS, and NONE with no target but members gives COVERAGE.
     */
    public static Phase resolvePhase(TeamOrders.Order order,
                                     boolean hasPrimaryTarget,
                                     boolean hasParticipants) {
        if (order == TeamOrders.Order.RETREAT) {
            return Phase.RETREAT;
        }
        if (order == TeamOrders.Order.SUPPRESSION) {
            return Phase.SUPPRESSION;
        }
        if (order == TeamOrders.Order.PINCER) {
            return Phase.PINCER;
        }
        if (hasPrimaryTarget) {
            return Phase.FOCUS;
        }
        return hasParticipants ? Phase.COVERAGE : Phase.IDLE;
    }

    /**
     * A null target is ignored; otherwise its m_20148_ uuid and m_20182_ position are recorded.
     */
    public static void notePrimaryTarget(int teamId, LivingEntity target, long now) {
        if (target == null) {
            return;
        }
        notePrimaryTarget(teamId, target.m_20148_(), target.m_20182_(), now);
    }

    /**
     * Creates the board if needed. A null position is stored as given. The phase is recomputed
     * using the team's current order from TeamOrders.
     */
    public static void notePrimaryTarget(int teamId, UUID targetUuid, Vec3 targetPos, long now) {
        if (teamId <= 0 || targetUuid == null) {
            return;
        }
        MutableBlackboard board = board(teamId);
        board.primaryTargetUuid = targetUuid;
        board.primaryTargetPos = targetPos;
        board.lastUpdateTick = now;
        refreshPhase(teamId, board);
    }

    /**
     * Creates the board even when none existed, so the update tick is recorded and the phase moves
     * to COVERAGE or IDLE unless an order or plan decides otherwise.
     */
    public static void clearPrimaryTarget(int teamId, long now) {
        if (teamId <= 0) {
            return;
        }
        MutableBlackboard board = board(teamId);
        board.primaryTargetUuid = null;
        board.primaryTargetPos = null;
        board.lastUpdateTick = now;
        refreshPhase(teamId, board);
    }

    /**
     * Rejects plans with no target and plans with null or NONE urgency. lastUpdateTick becomes the
     * plan's creation tick, and refreshPhase judges whether the plan is active at that tick, not
     * at the current time.
     */
    public static boolean noteBorderRelocation(int teamId, BorderRelocationPlanner.Plan plan) {
        if (teamId <= 0 || plan == null || plan.target() == null
                || plan.urgency() == null || plan.urgency() == BorderRelocationPlanner.Urgency.NONE) {
            return false;
        }
        MutableBlackboard board = board(teamId);
        board.borderRelocationPlan = plan;
        board.lastUpdateTick = plan.createdAtTick();
        refreshPhase(teamId, board);
        return true;
    }

    /**
     * Does not create a board, so clearing a plan for an unknown team does nothing.
     */
    public static void clearBorderRelocation(int teamId) {
        if (teamId <= 0) {
            return;
        }
        MutableBlackboard board = TEAMS.get(teamId);
        if (board == null) {
            return;
        }
        board.borderRelocationPlan = null;
        refreshPhase(teamId, board);
    }

    /**
     * Reading can change state. A plan that is not active at now is dropped and the phase
     * recomputed, so a RETREAT phase caused by the plan ends on the first read after it lapses.
     */
    @Nullable
    public static BorderRelocationPlanner.Plan getBorderRelocationPlan(int teamId, long now) {
        MutableBlackboard board = TEAMS.get(teamId);
        if (board == null || board.borderRelocationPlan == null) {
            return null;
        }
        if (!board.borderRelocationPlan.activeAt(now)) {
            board.borderRelocationPlan = null;
            refreshPhase(teamId, board);
            return null;
        }
        return board.borderRelocationPlan;
    }

    @Nullable
    public static Vec3 getBorderRelocationTarget(int teamId, long now) {
        BorderRelocationPlanner.Plan plan = getBorderRelocationPlan(teamId, now);
        return plan == null ? null : plan.target();
    }

    /**
     * Passes the given order straight to refreshPhase instead of reading it from TeamOrders.
     */
    public static void noteOrder(int teamId, TeamOrders.Order order, long now) {
        if (teamId <= 0) {
            return;
        }
        MutableBlackboard board = board(teamId);
        board.lastUpdateTick = now;
        refreshPhase(teamId, board, order);
    }

    public static Phase getPhase(int teamId) {
        MutableBlackboard board = TEAMS.get(teamId);
        return board == null ? Phase.IDLE : board.phase;
    }

    @Nullable
    public static UUID getPrimaryTargetUuid(int teamId) {
        MutableBlackboard board = TEAMS.get(teamId);
        return board == null ? null : board.primaryTargetUuid;
    }

    @Nullable
    public static Vec3 getPrimaryTargetPos(int teamId) {
        MutableBlackboard board = TEAMS.get(teamId);
        return board == null ? null : board.primaryTargetPos;
    }

    /**
     * Copies the current fields into a new record. A team without a board yields IDLE, no target
     * and tick 0, without creating a board.
     */
    public static Blackboard snapshot(int teamId) {
        MutableBlackboard board = TEAMS.get(teamId);
        if (board == null) {
            return new Blackboard(teamId, Phase.IDLE, null, null, 0L);
        }
        return new Blackboard(teamId, board.phase, board.primaryTargetUuid, board.primaryTargetPos, board.lastUpdateTick);
    }

    /**
     * Members the policy rejects and members without a positive team get false. A null or NONE
     * task removes the task, the ticket and every slot the member holds. Any other type only sets
     * the task and leaves any existing ticket as it is. A task with no ticket still gives false
     * from moveTaskOwnerToTicket.
     */
    public static boolean assignTask(LivingEntity entity, TaskType taskType) {
        if (!TeamParticipationPolicy.canReceiveSquadTask(entity)) {
            return false;
        }
        int teamId = TeamManager.getTeamId(entity.m_20148_());
        if (teamId <= 0) {
            return false;
        }
        MutableBlackboard board = board(teamId);
        if (taskType == null || taskType == TaskType.NONE) {
            board.tasks.remove(entity.m_20148_());
            board.taskTickets.remove(entity.m_20148_());
            releaseSlotsReservedBy(board, entity.m_20148_(), null);
        } else {
            board.tasks.put(entity.m_20148_(), taskType);
        }
        return true;
    }

    /**
     * Role and dumb-team flag are looked up from TeamManager, then reserveSlotInternal applies
     * canReserveSlot with them.
     */
    @Nullable
    public static TacticalSlot reserveSlot(int teamId,
                                           LivingEntity entity,
                                           TaskType taskType,
                                           SlotType slotType,
                                           Vec3 position,
                                           @Nullable UUID targetUuid,
                                           long now,
                                           int timeoutTicks) {
        if (entity == null) {
            return null;
        }
        if (!TeamParticipationPolicy.canReceiveSquadTask(entity)) {
            return null;
        }
        return reserveSlotInternal(teamId,
                entity.m_20148_(),
                TeamManager.getRole(entity.m_20148_()),
                TeamManager.isDumbTeam(teamId),
                taskType,
                slotType,
                position,
                targetUuid,
                now,
                timeoutTicks);
    }

    /**
     * Takes the role and dumb-team flag directly instead of reading them from an entity and
     * TeamManager.
     */
    @Nullable
    public static TacticalSlot reserveSlotForTest(int teamId,
                                                  UUID ownerUuid,
                                                  TeamRole role,
                                                  boolean dumbTeam,
                                                  TaskType taskType,
                                                  SlotType slotType,
                                                  Vec3 position,
                                                  @Nullable UUID targetUuid,
                                                  long now,
                                                  int timeoutTicks) {
        return reserveSlotInternal(teamId, ownerUuid, role, dumbTeam, taskType, slotType, position, targetUuid, now, timeoutTicks);
    }

    /**
     * Finds or creates a slot, claims it for the owner, releases the owner's other slots, then
     * writes a fresh ticket and task. On refusal only the requester's current ticket changes, to
     * FAILED.
     */
    private static TacticalSlot reserveSlotInternal(int teamId,
                                                    UUID ownerUuid,
                                                    TeamRole role,
                                                    boolean dumbTeam,
                                                    TaskType taskType,
                                                    SlotType slotType,
                                                    Vec3 position,
                                                    @Nullable UUID targetUuid,
                                                    long now,
                                                    int timeoutTicks) {
        if (teamId <= 0 || ownerUuid == null || position == null) {
            return null;
        }
        MutableBlackboard board = board(teamId);
        // Reuses a slot of the same type with the same target (two null targets also match) whose
        // m_82557_ value to position is at most 0.25.
        TacticalSlot existing = findReusableSlot(board, slotType, position, targetUuid);
        UUID reservedBy = existing == null ? null : existing.reservedBy;
        // A holder without an ASSIGNED or READY ticket loses the claim. For example, if holder B's
        // ticket expired to FAILED, requester A may take the slot.
        if (reservedBy != null && !reservedBy.equals(ownerUuid) && !holdsActiveTicket(board, reservedBy)) {
            reservedBy = null;
        }
        if (!canReserveSlot(role, dumbTeam, reservedBy, ownerUuid)) {
            failCurrentTicket(board, ownerUuid);
            return null;
        }
        // Keeping the existing id means the put below overwrites the old entry instead of adding a
        // duplicate slot at the same spot.
        UUID slotId = existing == null ? UUID.randomUUID() : existing.slotId;
        TacticalSlot slot = new TacticalSlot(slotId,
                teamId,
                slotType == null ? SlotType.NONE : slotType,
                position,
                targetUuid,
                ownerUuid,
                now,
                true,
                true,
                true);
        // Runs before the put so that, afterwards, the owner holds exactly this one slot.
        releaseSlotsReservedBy(board, ownerUuid, slotId);
        board.slots.put(slotId, slot);

        // Uses the normalised slot type from the slot, so the ticket and slot always agree, even
        // when slotType was null.
        TaskTicket ticket = createTaskTicket(ownerUuid, taskType, slot.type, position, targetUuid, now, timeoutTicks);
        board.taskTickets.put(ownerUuid, ticket);
        // Keeps the task map in step with the ticket just written; a NONE ticket leaves no task
        // entry.
        if (ticket.taskType == TaskType.NONE) {
            board.tasks.remove(ownerUuid);
        } else {
            board.tasks.put(ownerUuid, ticket.taskType);
        }
        return slot;
    }

    /**
     * Returns NONE for a null id, when no board is found, and when the member has no entry.
     */
    public static TaskType getTask(UUID entityId) {
        if (entityId == null) {
            return TaskType.NONE;
        }
        int teamId = TeamManager.getTeamId(entityId);
        MutableBlackboard board = findBoardForEntity(teamId, entityId);
        if (board == null) {
            return TaskType.NONE;
        }
        return board.tasks.getOrDefault(entityId, TaskType.NONE);
    }

    @Nullable
    public static TaskTicket getTaskTicket(UUID entityId) {
        if (entityId == null) {
            return null;
        }
        int teamId = TeamManager.getTeamId(entityId);
        MutableBlackboard board = findBoardForEntity(teamId, entityId);
        return board == null ? null : board.taskTickets.get(entityId);
    }

    /**
     * Does nothing when there is no ticket or it is already READY. Any other status, FAILED
     * included, becomes READY, and startTick is kept, so expiry still counts from assignment.
     */
    public static void markTaskReady(UUID entityId) {
        if (entityId == null) {
            return;
        }
        TaskTicket current = getTaskTicket(entityId);
        if (current == null || current.status == TaskStatus.READY) {
            return;
        }
        int teamId = TeamManager.getTeamId(entityId);
        MutableBlackboard board = findBoardForEntity(teamId, entityId);
        if (board == null) {
            return;
        }
        board.taskTickets.put(entityId, copyWithStatus(current, TaskStatus.READY));
    }

    /**
     * Does nothing when there is no ticket or it is already FAILED; COMPLETE tickets are also
     * overwritten with FAILED here.
     */
    public static void markTaskFailed(UUID entityId) {
        if (entityId == null) {
            return;
        }
        TaskTicket current = getTaskTicket(entityId);
        if (current == null || current.status == TaskStatus.FAILED) {
            return;
        }
        int teamId = TeamManager.getTeamId(entityId);
        MutableBlackboard board = findBoardForEntity(teamId, entityId);
        if (board == null) {
            return;
        }
        board.taskTickets.put(entityId, copyWithStatus(current, TaskStatus.FAILED));
    }

    /**
     * Counts only READY tickets of exactly this type; an unknown team gives 0.
     */
    public static int countReadyTasks(int teamId, TaskType taskType) {
        MutableBlackboard board = TEAMS.get(teamId);
        if (board == null) {
            return 0;
        }
        int count = 0;
        for (TaskTicket ticket : board.taskTickets.values()) {
            if (ticket != null && ticket.taskType == taskType && ticket.status == TaskStatus.READY) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts ASSIGNED and READY tickets, so READY tickets are also counted in this total.
     */
    public static int countAssignedTasks(int teamId, TaskType taskType) {
        MutableBlackboard board = TEAMS.get(teamId);
        if (board == null) {
            return 0;
        }
        int count = 0;
        for (TaskTicket ticket : board.taskTickets.values()) {
            if (isActiveTask(ticket, taskType)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Divides READY by active tickets of the type. For example, 3 ready of 4 active gives 0.75,
     * and no active tickets gives 0.0 instead of dividing by zero.
     */
    public static double getReadinessRatio(int teamId, TaskType taskType) {
        int assigned = countAssignedTasks(teamId, taskType);
        if (assigned <= 0) {
            return 0.0;
        }
        return (double) countReadyTasks(teamId, taskType) / assigned;
    }

    /**
     * Both gates must pass, and negative limits clamp to 0. With minReady 2 and minRatio 0.5, 3
     * ready of 4 passes, while 1 ready of 1 fails the count. With both limits at 0, an empty team
     * passes.
     */
    public static boolean isTaskForceReady(int teamId, TaskType taskType, int minReady, double minRatio) {
        int ready = countReadyTasks(teamId, taskType);
        if (ready < Math.max(0, minReady)) {
            return false;
        }
        return getReadinessRatio(teamId, taskType) >= Math.max(0.0, minRatio);
    }

    /**
     * Only ASSIGNED and READY tickets can expire. Expired tickets become FAILED in place while
     * their tasks and slots stay, and those slots become open to others through
     * reserveSlotInternal.
     */
    public static int expireStaleTickets(int teamId, long now) {
        MutableBlackboard board = TEAMS.get(teamId);
        if (board == null) {
            return 0;
        }
        int expired = 0;
        for (Map.Entry<UUID, TaskTicket> entry : board.taskTickets.entrySet()) {
            TaskTicket ticket = entry.getValue();
            if (ticket == null || (ticket.status != TaskStatus.ASSIGNED && ticket.status != TaskStatus.READY)) {
                continue;
            }
            // Expiry is strict: startTick 100 with timeout 40 is still active at 140 and fails at
            // 141.
            if (now - ticket.startTick <= ticket.timeoutTicks) {
                continue;
            }
            // setValue on a ConcurrentHashMap entry writes through to the map.
            entry.setValue(copyWithStatus(ticket, TaskStatus.FAILED));
            expired++;
        }
        return expired;
    }

    /**
     * Duration is clamped to at least 1 tick. For example, now 100 with duration 20 gives 120, and
     * a later call at 105 with duration 10 gives 115, so 120 is kept.
     */
    public static void beginCommitWindow(int teamId, TaskType taskType, long now, int durationTicks) {
        if (teamId <= 0 || taskType == null || taskType == TaskType.NONE) {
            return;
        }
        MutableBlackboard board = board(teamId);
        long until = now + Math.max(1, durationTicks);
        Long current = board.commitUntilTicks.get(taskType);
        // Only ever extend an existing window, never shorten it.
        if (current == null || until > current.longValue()) {
            board.commitUntilTicks.put(taskType, until);
        }
    }

    /**
     * Inclusive end: a window ending at 120 is still active at tick 120 and over at 121.
     */
    public static boolean isCommitWindowActive(int teamId, TaskType taskType, long now) {
        if (teamId <= 0 || taskType == null || taskType == TaskType.NONE) {
            return false;
        }
        MutableBlackboard board = TEAMS.get(teamId);
        if (board == null) {
            return false;
        }
        Long until = board.commitUntilTicks.get(taskType);
        return until != null && now <= until.longValue();
    }

    private static boolean isActiveTask(@Nullable TaskTicket ticket, TaskType taskType) {
        if (ticket == null || ticket.taskType != taskType) {
            return false;
        }
        return ticket.status == TaskStatus.ASSIGNED || ticket.status == TaskStatus.READY;
    }

    /**
     * Keeps startTick and timeoutTicks, so a status change never restarts the timeout.
     */
    private static TaskTicket copyWithStatus(TaskTicket current, TaskStatus status) {
        return new TaskTicket(current.ownerUuid,
                current.taskType,
                current.slotType,
                current.slotPos,
                current.targetUuid,
                current.startTick,
                current.timeoutTicks,
                status);
    }

    private static boolean holdsActiveTicket(MutableBlackboard board, UUID ownerUuid) {
        TaskTicket ticket = board.taskTickets.get(ownerUuid);
        return ticket != null && (ticket.status == TaskStatus.ASSIGNED || ticket.status == TaskStatus.READY);
    }

    /**
     * Removes every slot held by the owner except keepSlotId, and a null keepSlotId removes all of
     * them. removeIf on the values view removes the entries from the map.
     */
    private static void releaseSlotsReservedBy(MutableBlackboard board, UUID ownerUuid, @Nullable UUID keepSlotId) {
        board.slots.values().removeIf(s -> s != null && ownerUuid.equals(s.reservedBy) && !s.slotId.equals(keepSlotId));
    }

    /**
     * FAILED and COMPLETE are left alone, so a refused reservation never overwrites a finished
     * ticket.
     */
    private static void failCurrentTicket(MutableBlackboard board, UUID ownerUuid) {
        if (board == null || ownerUuid == null) {
            return;
        }
        TaskTicket current = board.taskTickets.get(ownerUuid);
        if (current == null || current.status == TaskStatus.FAILED || current.status == TaskStatus.COMPLETE) {
            return;
        }
        board.taskTickets.put(ownerUuid, copyWithStatus(current, TaskStatus.FAILED));
    }

    /**
     * A positive team id uses only that team's board, which may be absent, without falling back to
     * a scan.
     */
    private static MutableBlackboard findBoardForEntity(int teamId, UUID entityId) {
        if (teamId > 0) {
            return TEAMS.get(teamId);
        }
        // Entity has no team anymore: look for any board still holding its task state.
        for (MutableBlackboard board : TEAMS.values()) {
            if (board == null) {
                continue;
            }
            if (board.tasks.containsKey(entityId) || board.taskTickets.containsKey(entityId)) {
                return board;
            }
        }
        return null;
    }

    /**
     * When several slots qualify, the first one in map iteration order is returned.
     */
    private static @Nullable TacticalSlot findReusableSlot(MutableBlackboard board,
                                                           SlotType slotType,
                                                           Vec3 position,
                                                           @Nullable UUID targetUuid) {
        SlotType effective = slotType == null ? SlotType.NONE : slotType;
        for (TacticalSlot slot : board.slots.values()) {
            if (slot == null || slot.type != effective) {
                continue;
            }
            // A null target matches only slots with no target, and a non-null target needs an
            // equal target uuid.
            if (targetUuid == null ? slot.targetUuid != null : !targetUuid.equals(slot.targetUuid)) {
                continue;
            }
            if (slot.position.m_82557_(position) <= 0.25) {
                return slot;
            }
        }
        return null;
    }

    /**
     * computeIfAbsent on ConcurrentHashMap creates at most one board per team id even under
     * concurrent callers.
     */
    private static MutableBlackboard board(int teamId) {
        return TEAMS.computeIfAbsent(teamId, ignored -> new MutableBlackboard());
    }

    /**
     * Any throwable while reading the config falls back to 32 blocks.
     */
    private static double longDistanceThreshold() {
        try {
            return TeamConfig.COMMON.longDistanceThreshold.get();
        } catch (Throwable ignored) {
            return 32.0;
        }
    }

    /**
     * Looks up the team's current order from TeamOrders.
     */
    private static void refreshPhase(int teamId, MutableBlackboard board) {
        refreshPhase(teamId, board, TeamOrders.getOrder(teamId));
    }

    /**
     * A relocation plan that is active at lastUpdateTick overrides normal resolution. RETREAT
     * urgency forces RETREAT whatever the order. Other urgencies force COVERAGE only when there is
     * no order and the team has participants. For example, an active non-retreat plan, order NONE,
     * a target and three members gives COVERAGE instead of FOCUS.
     */
    private static void refreshPhase(int teamId, MutableBlackboard board, TeamOrders.Order order) {
        boolean hasTarget = board.primaryTargetUuid != null;
        boolean hasParticipants = false;
        try {
            // Participants need a size above 0 and a team that is not dumb; any throwable from
            // TeamManager counts as no participants.
            hasParticipants = TeamManager.getTeamSize(teamId) > 0 && !TeamManager.isDumbTeam(teamId);
        } catch (Throwable ignored) {
            hasParticipants = false;
        }
        if (board.borderRelocationPlan != null && board.borderRelocationPlan.activeAt(board.lastUpdateTick)) {
            if (board.borderRelocationPlan.urgency() == BorderRelocationPlanner.Urgency.RETREAT) {
                board.phase = Phase.RETREAT;
                return;
            }
            if (order == TeamOrders.Order.NONE && hasParticipants) {
                board.phase = Phase.COVERAGE;
                return;
            }
        }
        // Reached when there is no active plan, or when the plan's urgency is not RETREAT and the
        // order or empty team leaves the choice to resolvePhase.
        board.phase = resolvePhase(order, hasTarget, hasParticipants);
    }
}
