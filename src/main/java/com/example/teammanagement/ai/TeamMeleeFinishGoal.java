/*
 * Drives a team member toward a staging point beside the team's pincer target while a PINCER order
 * stands. baseAllowed runs first on each check and stores the team id that every later coordinator
 * call uses. The target comes from a fixed chain of sources, and the entry gate combines squad
 * commit windows with a lane free of friendly members. Each tick re-reserves a MELEE_STAGING slot
 * and moves by the coordinator's ticket when it can, else straight at the target. The task is
 * marked ready once the ticket matches and the coordinator accepts position, sight and lane.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.ai.intent.RoleAwareCostModel;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.orders.TeamPingManager;
import com.example.teammanagement.team.MeleeEntryPolicy;
import com.example.teammanagement.team.SquadCoordinator;
import com.example.teammanagement.team.TacticalReadinessPolicy;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamParticipationPolicy;
import com.example.teammanagement.team.TeamRole;
import com.example.teammanagement.util.SuppressionDummyUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Moves a team member into a melee staging slot next to the pincer target while the team's
 * pincer order is active and the entry gate is open.
 *
 * <p>The goal checks commit windows, reserves a staging slot and marks the task ready once the
 * slot is reached with line of sight and a lane clear of friendly members.</p>
 */
public class TeamMeleeFinishGoal extends Goal {
    /**
     * Passed to reserveSlot as the reservation's timeout. Because the slot is reserved again on
     * start and on every tick, it is renewed while the goal runs.
     */
    private static final int SLOT_TIMEOUT_TICKS = 80;
    private static final double STAGING_DISTANCE = 2.75D;
    /**
     * Checks compare against this squared value, which is 2.5 squared. At or under it the goal
     * refuses to start or continue, leaving the close approach to other behaviour.
     */
    private static final double RELEASE_DISTANCE_SQR = 6.25D;
    /**
     * Clearance in blocks that each friendly position must keep from the line between this mob and
     * the target.
     */
    private static final double FRIENDLY_LANE_CLEARANCE_BLOCKS = 1.25D;

    private final Mob mob;
    /**
     * Written by baseAllowed as a side effect and cleared to 0 in m_8041_. Every method that reads
     * it depends on a baseAllowed call having run first.
     */
    private int teamId;
    private LivingEntity target;

    /**
     * Registers the MOVE and LOOK flags for the goal.
     */
    public TeamMeleeFinishGoal(final Mob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * The same gates as m_8045_, except that it also requires ReactionController to allow the
     * PINCER directive and always resolves a fresh target, storing it for m_8056_.
     */
    @Override
    public boolean m_8036_() {
        if (!this.baseAllowed()) {
            return false;
        }
        if (TeamOrders.getOrder(this.teamId) != TeamOrders.Order.PINCER) {
            return false;
        }
        if (!ReactionController.canReactToDirective(this.mob, TeamOrders.Order.PINCER)) {
            return false;
        }
        this.target = this.resolveTarget();
        if (this.target == null) {
            return false;
        }
        if (this.mob.m_20280_(this.target) <= RELEASE_DISTANCE_SQR) {
            return false;
        }
        return this.entryGateOpen(this.target);
    }

    /**
     * Keeps the stored target while it passes m_6084_, otherwise resolves again. The fresh result
     * is checked but not stored here; m_8037_ stores it.
     */
    @Override
    public boolean m_8045_() {
        if (!this.baseAllowed()) {
            return false;
        }
        if (TeamOrders.getOrder(this.teamId) != TeamOrders.Order.PINCER) {
            return false;
        }
        // Reuses the current target so that focus holds steady and the resolve chain is not walked
        // every check.
        final LivingEntity current = this.target != null && this.target.m_6084_() ? this.target : this.resolveTarget();
        if (current == null) {
            return false;
        }
        if (this.mob.m_20280_(current) <= RELEASE_DISTANCE_SQR) {
            return false;
        }
        return this.entryGateOpen(current);
    }

    /**
     * reserveMeleeSlot and lockTarget both read this.target set by m_8036_, and each returns early
     * when it is null or fails m_6084_.
     */
    @Override
    public void m_8056_() {
        this.reserveMeleeSlot();
        this.lockTarget();
    }

    @Override
    public void m_8037_() {
        if (!TeamParticipationPolicy.canReceiveSquadTask(this.mob)) {
            return;
        }
        // A target that fails m_6084_ is replaced by the resolve chain, so the team can switch
        // focus while the goal runs.
        final LivingEntity current = this.target != null && this.target.m_6084_() ? this.target : this.resolveTarget();
        if (current == null) {
            return;
        }
        this.target = current;
        this.lockTarget();

        final SquadCoordinator.TacticalSlot slot = this.reserveMeleeSlot();
        try {
            this.mob.m_21563_().m_24960_(current, 30.0F, 30.0F);
        } catch (Throwable ignored) {}

        // The configured pincer speed can only raise the 1.15 floor. A config value of 0.9 still
        // gives 1.15, while 1.4 gives 1.4.
        double speed = 1.15D;
        try {
            speed = Math.max(speed, TeamConfig.COMMON.pincerSpeed.get());
        } catch (Throwable ignored) {}

        // The direct move to the target is the fallback whenever any of these fail: no slot, no
        // ticket, regional movement not indicated for the distance to the ticket's slot, or the
        // ticketed move returning false.
        final SquadCoordinator.TaskTicket ticket = SquadCoordinator.getTaskTicket(this.mob.m_20148_());
        if (slot == null || ticket == null
                || !SquadCoordinator.shouldUseRegionalMovement(this.mob.m_20182_(), ticket.slotPos)
                || !SquadCoordinator.moveTaskOwnerToTicket(
                        this.mob,
                        speed,
                        SquadCoordinator.TaskType.MELEE_FINISH,
                        SquadCoordinator.SlotType.MELEE_STAGING,
                        slot.position,
                        true)) {
            NavLimiter.maybeMoveTo(this.mob, current.m_20185_(), current.m_20186_(), current.m_20189_(), speed);
        }
        this.markReadiness(current, slot);
    }

    /**
     * Stops navigation and clears the team id and target so the next start resolves both afresh.
     */
    @Override
    public void m_8041_() {
        this.mob.m_21573_().m_26573_();
        this.teamId = 0;
        this.target = null;
    }

    /**
     * Cheap config switches come first, and each guarded check is wrapped so that an exception
     * skips only that check rather than blocking the goal.
     */
    private boolean baseAllowed() {
        if (!TeamConfig.COMMON.ordersEnabled.get()) {
            return false;
        }
        if (!TeamConfig.COMMON.pincerEnabled.get()) {
            return false;
        }
        try {
            if (OffscreenAiUtil.shouldDisableDirectiveGoals(this.mob)) {
                return false;
            }
        } catch (Throwable ignored) {}
        try {
            if (DownedManager.isEnabled() && DownedManager.isDowned(this.mob)) {
                return false;
            }
        } catch (Throwable ignored) {}
        try {
            if (this.mob.m_19880_().contains("tm_reviving_lock")) {
                return false;
            }
        } catch (Throwable ignored) {}

        // A team id of zero or below means the mob has no team, so the goal stays off.
        final UUID id = this.mob.m_20148_();
        this.teamId = TeamManager.getTeamId(id);
        if (this.teamId <= 0) {
            return false;
        }
        if (!TeamParticipationPolicy.canReceiveSquadTask(this.mob)) {
            return false;
        }

        // The final say belongs to MeleeEntryPolicy, which weighs the mob's role, whether the team
        // is flagged dumb, and whether RoleAwareCostModel detects a ranged mob.
        final TeamRole role = TeamManager.getRole(id);
        final boolean dumbTeam = TeamManager.isDumbTeam(this.teamId);
        final boolean rangedCapable = RoleAwareCostModel.detect(this.mob) == RoleAwareCostModel.Role.RANGED;
        return MeleeEntryPolicy.canUseMeleeFinish(role, dumbTeam, rangedCapable);
    }

    /**
     * The PINCER and MELEE_FINISH windows count as one pincer commit. The SUPPRESS window is
     * reported separately, together with lane safety and whether a target exists.
     */
    private boolean entryGateOpen(final LivingEntity currentTarget) {
        final long now = this.currentGameTime();
        final boolean pincerCommit = SquadCoordinator.isCommitWindowActive(
                this.teamId,
                SquadCoordinator.TaskType.PINCER,
                now)
                || SquadCoordinator.isCommitWindowActive(
                this.teamId,
                SquadCoordinator.TaskType.MELEE_FINISH,
                now);
        final boolean suppressionCommit = SquadCoordinator.isCommitWindowActive(
                this.teamId,
                SquadCoordinator.TaskType.SUPPRESS,
                now);
        final boolean laneSafe = this.laneSafeTo(currentTarget);
        return MeleeEntryPolicy.isEntryGateOpen(
                pincerCommit,
                suppressionCommit,
                laneSafe,
                currentTarget != null);
    }

    /**
     * Sources are tried in order until one gives a result: the coordinator's primary target, the
     * active ping target, the pincer target, the pincer candidate focus, then the mob's own
     * m_5448_ value.
     */
    private LivingEntity resolveTarget() {
        LivingEntity resolved = this.resolveTarget(SquadCoordinator.getPrimaryTargetUuid(this.teamId));
        if (resolved == null) {
            try {
                resolved = TeamPingManager.getActiveTargetEntity(this.teamId);
            } catch (Throwable ignored) {}
        }
        if (resolved == null) {
            final TeamOrders.PincerState pincer = TeamOrders.getPincerState(this.teamId);
            if (pincer != null) {
                resolved = this.resolveTarget(pincer.pincerTargetUuid);
                if (resolved == null) {
                    resolved = this.resolveTarget(pincer.candidateFocusUuid);
                }
            }
        }
        if (resolved == null) {
            final LivingEntity current = this.mob.m_5448_();
            if (current != null && current.m_6084_()) {
                resolved = current;
            }
        }
        // A suppression dummy yields null instead of falling through to later sources, so one
        // dummy at the head of the chain blocks the goal even if a later source holds a real
        // enemy.
        if (resolved != null && resolved.m_6084_()) {
            if (SuppressionDummyUtil.isSuppressionDummy(resolved)) {
                return null;
            }
            return resolved;
        }
        return null;
    }

    /**
     * Returns null without a server level or on any lookup failure. Only a LivingEntity passing
     * m_6084_ is returned.
     */
    private LivingEntity resolveTarget(final UUID targetUuid) {
        if (targetUuid == null || !(this.mob.m_9236_() instanceof ServerLevel serverLevel)) {
            return null;
        }
        try {
            final Entity entity = serverLevel.m_8791_(targetUuid);
            return entity instanceof LivingEntity living && living.m_6084_() ? living : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Hands the target to the mob through m_6710_ and m_21561_, each guarded so that one failing
     * does not skip the other.
     */
    private void lockTarget() {
        if (this.target == null || !this.target.m_6084_()) {
            return;
        }
        try {
            this.mob.m_6710_(this.target);
        } catch (Throwable ignored) {}
        try {
            this.mob.m_21561_(true);
        } catch (Throwable ignored) {}
    }

    /**
     * The reservation is keyed to the target's UUID and a staging point recomputed from the
     * current positions, so it moves as the mob and target move.
     */
    private SquadCoordinator.TacticalSlot reserveMeleeSlot() {
        if (this.target == null || !this.target.m_6084_()) {
            return null;
        }
        final long now = this.currentGameTime();
        return SquadCoordinator.reserveSlot(
                this.teamId,
                this.mob,
                SquadCoordinator.TaskType.MELEE_FINISH,
                SquadCoordinator.SlotType.MELEE_STAGING,
                this.stagingPosition(this.target),
                this.target.m_20148_(),
                now,
                SLOT_TIMEOUT_TICKS);
    }

    /**
     * The offset from target to mob has its middle component zeroed. Whenever the offset is below
     * 1.0E-6 the unit first axis stands in, so the scaling never acts on a zero vector.
     */
    private Vec3 stagingPosition(final LivingEntity currentTarget) {
        Vec3 away = this.mob.m_20182_().m_82546_(currentTarget.m_20182_());
        if (away.m_82556_() < 1.0E-6D) {
            away = new Vec3(1.0D, 0.0D, 0.0D);
        }
        Vec3 flat = new Vec3(away.f_82479_, 0.0D, away.f_82481_);
        if (flat.m_82556_() < 1.0E-6D) {
            flat = new Vec3(1.0D, 0.0D, 0.0D);
        }
        // Example: with the mob at (10, 64, 0) and the target at (4, 64, 0), the flat offset is
        // (6, 0, 0). The point is then (6.75, 64, 0), 2.75 out from the target on the mob's side.
        return currentTarget.m_20182_().m_82549_(flat.m_82541_().m_82490_(STAGING_DISTANCE));
    }

    /**
     * Readiness is only marked for a ticket matching MELEE_FINISH, MELEE_STAGING and this tick's
     * slot position, so a stale or foreign ticket is never marked.
     */
    private void markReadiness(final LivingEntity currentTarget, final SquadCoordinator.TacticalSlot slot) {
        if (slot == null) {
            return;
        }
        final SquadCoordinator.TaskTicket ticket = SquadCoordinator.getTaskTicket(this.mob.m_20148_());
        if (!SquadCoordinator.ticketMatches(
                ticket,
                SquadCoordinator.TaskType.MELEE_FINISH,
                SquadCoordinator.SlotType.MELEE_STAGING,
                slot.position)) {
            return;
        }
        final boolean hasLineOfSight = DetectionUtil.hasSmartLineOfSight(this.mob, currentTarget);
        final boolean laneSafe = this.laneSafeTo(currentTarget);
        // The fixed 9.0 is passed to the coordinator along with this tick's sight and lane
        // results.
        if (SquadCoordinator.isTaskReady(ticket, this.mob.m_20182_(), 9.0D, hasLineOfSight, laneSafe)) {
            SquadCoordinator.markTaskReady(this.mob.m_20148_());
        }
    }

    /**
     * A null target never counts as a safe lane. The lane runs between the m_20299_(1.0F) points
     * of both entities.
     */
    private boolean laneSafeTo(final LivingEntity currentTarget) {
        if (currentTarget == null) {
            return false;
        }
        return TacticalReadinessPolicy.isLaneSafe(
                this.mob.m_20299_(1.0F),
                currentTarget.m_20299_(1.0F),
                this.friendlyLanePositions(),
                FRIENDLY_LANE_CLEARANCE_BLOCKS);
    }

    /**
     * Friendlies that cannot block the lane are skipped: this mob itself, members failing m_6084_,
     * members barred from squad tasks, downed members and members tagged tm_reviving_lock.
     */
    private List<Vec3> friendlyLanePositions() {
        final List<Vec3> positions = new ArrayList<>();
        TeamManager.forEachMemberEntity(this.teamId, member -> {
            if (member == this.mob || !member.m_6084_()) {
                return;
            }
            if (!TeamParticipationPolicy.canReceiveSquadTask(member)) {
                return;
            }
            try {
                if (DownedManager.isEnabled() && DownedManager.isDowned(member)) {
                    return;
                }
            } catch (Throwable ignored) {}
            try {
                if (member.m_19880_().contains("tm_reviving_lock")) {
                    return;
                }
            } catch (Throwable ignored) {}
            // Each point is raised by half the member's m_20206_ value before the clearance test.
            positions.add(member.m_20182_().m_82520_(0.0D, member.m_20206_() * 0.5D, 0.0D));
        });
        return positions;
    }

    /**
     * Any failure yields 0, which the commit-window checks and slot reservation then receive as
     * the current time.
     */
    private long currentGameTime() {
        try {
            return this.mob.m_9236_().m_46467_();
        } catch (Throwable ignored) {
            return 0L;
        }
    }
}
