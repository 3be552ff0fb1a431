/*
 * Steers a non-leader team mob through the pincer order. It runs only when orders, pincer and team
 * pings are enabled in config, the team's order is PINCER in the PINCER squad phase, and the
 * team's PincerState holds an anchor and a base direction. On start and on each tick that passes
 * its early checks, it rebuilds a deterministic LEFT/MIDDLE/RIGHT plank split of eligible members
 * inside the shared PincerState. Each tick turns this mob's plank into a destination near the
 * anchor, clamps it to the world border and reserves a slot. It then moves by ticket navigation, a
 * flow field or a waypoint router, and may open team commit windows that shrink the ring.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.ai.TacticalAttackPlanner.AttackPlan;
import com.example.teammanagement.ai.gap.GapJumpManager;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.integration.SoundAttractIntegrator;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.orders.TeamOrders.Order;
import com.example.teammanagement.orders.TeamOrders.PincerPlank;
import com.example.teammanagement.orders.TeamOrders.PincerState;
import com.example.teammanagement.team.SquadCoordinator;
import com.example.teammanagement.team.TacticalReadinessPolicy;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamParticipationPolicy;
import com.example.teammanagement.team.TeamRole;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.Vec3;

public class TeamPincerGoal extends Goal {

    private final Mob mob;
    /**
     * Cached by the start check and zeroed on stop; the continuation check and every helper use
     * this cached value, so a value of 0 or less ends the goal.
     */
    private int teamId;

    public TeamPincerGoal(Mob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // Any failed check returns false. A failure reading the ping-system setting also returns
        // false, while failures in the off-screen, downed and revive-lock checks are swallowed and
        // do not block the goal.
        if (!TeamConfig.COMMON.ordersEnabled.get()) return false;
        if (!TeamConfig.COMMON.pincerEnabled.get()) return false;
        try {
            if (OffscreenAiUtil.shouldDisableDirectiveGoals(mob)) return false;
        } catch (Throwable ignored) {}
        try {
            if (!TeamConfig.COMMON.enableTeamPingSystem.get()) return false;
        } catch (Throwable ignored) {
            return false;
        }
        try {
            if (DownedManager.isEnabled() && DownedManager.isDowned(mob)) return false;
        } catch (Throwable ignored) {}
        try {
            if (mob.m_19880_().contains("tm_reviving_lock")) return false;
        } catch (Throwable ignored) {}

        // The team id is read once here and cached; later methods do not look it up again.
        UUID uuid = mob.m_20148_();
        this.teamId = TeamManager.getTeamId(uuid);
        if (teamId <= 0) return false;
        if (!TeamParticipationPolicy.canReceiveSquadTask(mob)) return false;

        TeamRole role = TeamManager.getRole(uuid);
        if (role == TeamRole.LEADER) return false;
        Order order = TeamOrders.getOrder(teamId);
        if (order != Order.PINCER) return false;
        if (SquadCoordinator.getPhase(teamId) != SquadCoordinator.Phase.PINCER) return false;
        if (!ReactionController.canReactToDirective(mob, Order.PINCER)) return false;

        // Both the anchor and the base direction are required because the tick's ring geometry is
        // built from them.
        PincerState state = TeamOrders.getPincerState(teamId);
        if (state == null) return false;
        if (state.pincerAnchorPos == null) return false;
        if (state.pincerBaseDir == null) return false;
        return true;
    }

    @Override
    public boolean m_8045_() {
        // Repeats the start checks except the orders-enabled, leader-role and reaction checks, and
        // reuses the cached teamId.
        if (!TeamConfig.COMMON.pincerEnabled.get()) return false;
        try {
            if (OffscreenAiUtil.shouldDisableDirectiveGoals(mob)) return false;
        } catch (Throwable ignored) {}
        try {
            if (!TeamConfig.COMMON.enableTeamPingSystem.get()) return false;
        } catch (Throwable ignored) {
            return false;
        }
        try {
            if (DownedManager.isEnabled() && DownedManager.isDowned(mob)) return false;
        } catch (Throwable ignored) {}
        try {
            if (mob.m_19880_().contains("tm_reviving_lock")) return false;
        } catch (Throwable ignored) {}
        if (teamId <= 0) return false;
        if (!TeamParticipationPolicy.canReceiveSquadTask(mob)) return false;
        Order order = TeamOrders.getOrder(teamId);
        if (order != Order.PINCER) return false;
        if (SquadCoordinator.getPhase(teamId) != SquadCoordinator.Phase.PINCER) return false;

        PincerState state = TeamOrders.getPincerState(teamId);
        if (state == null) return false;
        if (state.pincerAnchorPos == null) return false;
        if (state.pincerBaseDir == null) return false;
        return true;
    }

    @Override
    public void m_8056_() {
        // Planks are assigned before the first tick, and stuck tracking restarts from the mob's
        // current position.
        ensureAssignments();
        lastPos = mob.m_20182_();
        stuckTicks = 0;
    }

    /**
     * stuckTicks counts consecutive ticks in which the mob stayed within a squared distance of
     * 0.01 of lastPos; lastPos moves only when that test fails.
     */
    private Vec3 lastPos = Vec3.f_82478_;
    private int stuckTicks = 0;

    @Override
    public void m_8037_() {
        if (!TeamParticipationPolicy.canReceiveSquadTask(mob)) return;
        // While a gap jump is requested, the whole tick is skipped so pincer steering does not run
        // over the jump.
        if (GapJumpManager.isJumpRequested(mob)) return;
        PincerState state = TeamOrders.getPincerState(teamId);
        if (state == null) return;
        if (state.pincerAnchorPos == null || state.pincerBaseDir == null) return;
        ensureAssignments();

        Vec3 anchor = state.pincerAnchorPos;
        Vec3 base = state.pincerBaseDir;

        LivingEntity currentTarget = mob.m_5448_();
        if (currentTarget != null && currentTarget.m_6084_()) {
            if (mob.m_9236_() instanceof ServerLevel sl) {
                boolean tracking = mob.getPersistentData().m_128471_("tm_tracking_scent");

                // With the scent-tracking flag set, a dynamic scent anchor replaces the team
                // anchor, and base is re-aimed from the mob toward it when the offset passes the
                // 1.0 check.
                if (tracking) {
                    double minScent = TeamConfig.COMMON.trackingScentMinStrength.get();
                    // A negative configured minimum strength falls back to 10.0.
                    if (minScent < 0) minScent = 10.0;
                    Vec3 dynamicAnchor = SoundAttractIntegrator.getDynamicScentAnchor(
                            sl,
                            currentTarget,
                            new ChunkPos(mob.m_20183_()),
                            minScent,
                            100,
                            2.0
                    );
                    if (dynamicAnchor != null) {
                        anchor = dynamicAnchor;
                        Vec3 toPred = dynamicAnchor.m_82546_(mob.m_20182_());
                        if (toPred.m_82556_() > 1.0) {
                            base = toPred.m_82541_();
                        }
                    }
                }
            }
        }

        PincerPlank plank = TeamOrders.getPincerPlank(teamId, mob.m_20148_());

        // During an active PINCER commit window the radius drops to 45% with a floor of 4; for
        // example, 20 becomes 9, and 6 gives 2.7, which is raised to 4.
        double ringR = TeamConfig.COMMON.pincerRingRadiusBlocks.get();
        if (SquadCoordinator.isCommitWindowActive(teamId, SquadCoordinator.TaskType.PINCER, currentGameTime())) {
            ringR = Math.max(4.0, ringR * 0.45);
        }
        double theta = Math.toRadians(TeamConfig.COMMON.pincerFlankAngleDegrees.get());

        // Lateral spread is |sin θ|·R; with θ = 60° and R = 20, leftR ≈ 17.3.
        double leftR = Math.abs(Math.sin(theta)) * ringR;
        double midR = ringR;

        // MIDDLE uses the full radius; flanks use |cos θ|·R with a floor of 4, so θ = 60° and R =
        // 20 gives 10.
        double dist = plank == PincerPlank.MIDDLE ? midR : Math.max(4.0, Math.abs(Math.cos(theta)) * ringR);

        // b keeps only base's X and Z; when the 1.0e-6 check fails it falls back to (0, 0, 1), so
        // a vertical or zero base still yields a usable direction.
        Vec3 b = new Vec3(base.f_82479_, 0.0, base.f_82481_);
        if (b.m_82556_() < 1.0e-6) b = new Vec3(0.0, 0.0, 1.0);
        b = b.m_82541_();

        Vec3 center = anchor.m_82546_(b.m_82490_(ringR));

        // The plank picks the planner mode, and the plan's destination becomes the point this mob
        // steers toward.
        AttackPlan plan = TacticalAttackPlanner.pincerPlan(
                TacticalAttackPlanner.pincerModeForPlank(plank), mob.m_20182_(), center, anchor, leftR, dist);
        Vec3 desired = plan.destination();

        // Anti-stuck
        Vec3 cur = mob.m_20182_();
        // A tick with almost no movement raises the counter; any real movement resets it and
        // re-bases lastPos.
        if (cur.m_82557_(lastPos) < 0.01) stuckTicks++;
        else {
            stuckTicks = 0;
            lastPos = cur;
        }

        // Clamping happens before slot reservation, so the reserved slot position lies inside the
        // border margin of 1.0.
        desired = clampToWorldBorder(desired);

        SquadCoordinator.TacticalSlot slot = reservePincerSlot(state, plank, desired);

        double spd = TeamConfig.COMMON.pincerSpeed.get();
        // Ticket navigation needs all three: a reserved slot, the coordinator advising regional
        // movement for this trip, and the coordinator accepting the move to the slot position.
        // When it succeeds, local steering is skipped for this tick.
        boolean ticketNav = slot != null
                && SquadCoordinator.shouldUseRegionalMovement(mob.m_20182_(), desired)
                && SquadCoordinator.moveTaskOwnerToTicket(
                mob, spd, SquadCoordinator.TaskType.PINCER, slotTypeFor(plank), slot.position, false);
        if (ticketNav) {
            try { mob.m_21563_().m_24950_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, 25.0f, 25.0f); } catch (Throwable ignored) {}
            markPincerReadiness(slot);
            return;
        }

        // Follower: Use FlowField if available, otherwise NodeRouter -> NavLimiter
        Vec3 stepDir = FlowFieldManager.getNextStep(mob, teamId, desired);
        // A flow-field step is projected 4 blocks ahead of the mob and used as the move target at
        // pincer speed.
        if (stepDir != null) {
            Vec3 nextPos = mob.m_20182_().m_82549_(stepDir.m_82490_(4.0));
            mob.m_21566_().m_6849_(nextPos.f_82479_, nextPos.f_82480_, nextPos.f_82481_, spd);

            if (mob.f_19862_ && mob.m_20096_()) {
                mob.m_21569_().m_24901_();
            } else {
                // Outside the collision case, IntentPathFollower decides whether a gap jump is
                // needed.
                IntentPathFollower.checkAndTriggerGapJump(mob);
            }
        } else {
            // Without a flow-field step, the mob heads for a NodeRouter waypoint toward the
            // destination, issued through NavLimiter.
            Vec3 wp = NodeRouter.getWaypoint(mob, desired);
            NavLimiter.maybeMoveTo(mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, spd);
        }

        try {
            mob.m_21563_().m_24950_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, 25.0f, 25.0f);
        } catch (Throwable ignored) {}
        // Readiness is marked after both local steering paths as well as after ticket navigation.
        markPincerReadiness(slot);
    }

    @Override
    public void m_8041_() {
        mob.m_21573_().m_26573_();
        // Zeroing teamId makes the continuation check fail until the start check caches it again.
        teamId = 0;
    }

    /**
     * Eligibility here mirrors the start check for the whole team: living Mob members that are not
     * leaders, can take squad tasks, and are neither downed nor revive-locked.
     */
    private void ensureAssignments() {
        PincerState state = TeamOrders.getPincerState(teamId);
        if (state == null) return;
        List<UUID> members = new ArrayList<>();
        TeamManager.forEachMemberEntity(teamId, e -> {
            if (!(e instanceof Mob m)) return;
            if (!m.m_6084_()) return;
            UUID id = m.m_20148_();
            TeamRole role = TeamManager.getRole(id);
            if (role == TeamRole.LEADER) return;
            if (!TeamParticipationPolicy.canReceiveSquadTask(m)) return;
            try { if (DownedManager.isEnabled() && DownedManager.isDowned(m)) return; } catch (Throwable ignored) {}
            try { if (m.m_19880_().contains("tm_reviving_lock")) return; } catch (Throwable ignored) {}
            members.add(id);
        });
        // Assignments for members who left or became ineligible are dropped, and a removal forces
        // a full reassignment.
        boolean removed = state.plankAssignments.keySet().removeIf(u -> !members.contains(u));

        // Sorting by UUID string gives every member the same order, so each mob computes the same
        // split independently.
        members.sort(Comparator.comparing(UUID::toString));

        // If membership hasn't changed and everyone already has an assignment, keep it stable.
        boolean assignmentsValid = !removed && state.plankAssignments.size() == members.size();
        if (assignmentsValid) {
            for (UUID u : members) {
                if (!state.plankAssignments.containsKey(u)) {
                    assignmentsValid = false;
                    break;
                }
            }
            if (assignmentsValid) return;
        }

        int n = members.size();
        // With no eligible members, the shared assignment map is emptied and nothing further is
        // assigned.
        if (n <= 0) {
            if (!state.plankAssignments.isEmpty()) {
                state.plankAssignments.clear();
            }
            return;
        }

        // Distribution policy:
        // - Even n splits evenly between LEFT and RIGHT, with no MIDDLE.
        // - Odd n splits in thirds; a remainder of 1 goes to MIDDLE, a remainder of 2 to LEFT and RIGHT.
        int middleCount;
        int leftCount;
        int rightCount;
        // Examples: n = 4 gives 2/0/2; n = 3 gives 1/1/1; n = 5 has base 1 and remainder 2, giving
        // 2/1/2; n = 7 has base 2 and remainder 1, giving 2/3/2.
        if ((n & 1) == 0) {
            middleCount = 0;
            leftCount = n / 2;
            rightCount = n / 2;
        } else {
            int base = n / 3;
            int rem = n % 3;
            leftCount = base + (rem == 2 ? 1 : 0);
            middleCount = base + (rem == 1 ? 1 : 0);
            rightCount = base + (rem == 2 ? 1 : 0);
        }

        // If leader is in our team, put them in the middle segment (if present).
        UUID leaderUuid = null;
        // The leader counts only if its UUID resolves to a Mob in this server level; any failure
        // leaves leaderUuid null.
        try {
            UUID lid = TeamManager.getLeaderUUID(teamId);
            if (lid != null && mob.m_9236_() instanceof ServerLevel sl) {
                Entity le = sl.m_8791_(lid);
                if (le instanceof Mob) {
                    leaderUuid = lid;
                }
            }
        } catch (Throwable ignored) {}

        // If leader is in the list, force them into MID segment by swapping.
        int midStart = leftCount;
        // midEnd is -1 when there is no middle segment, and the swap is then skipped by the
        // middleCount check.
        int midEnd = (middleCount > 0) ? (leftCount + middleCount - 1) : -1;
        if (leaderUuid != null && middleCount > 0) {
            int li = members.indexOf(leaderUuid);
            // The leader swaps with whoever sits at midStart; for example, with n = 5, a leader at
            // index 4 trades places with index 2.
            if (li >= 0 && (li < midStart || li > midEnd)) {
                UUID tmp = members.get(midStart);
                members.set(midStart, leaderUuid);
                members.set(li, tmp);
            }
        }

        // The map is rewritten in list order: the first leftCount entries become LEFT, the next
        // middleCount become MIDDLE and the rest become RIGHT.
        state.plankAssignments.clear();
        for (int i = 0; i < n; i++) {
            PincerPlank p;
            if (i < leftCount) p = PincerPlank.LEFT;
            else if (i < leftCount + middleCount) p = PincerPlank.MIDDLE;
            else p = PincerPlank.RIGHT;

            state.plankAssignments.put(members.get(i), p);
        }
    }

    private Vec3 clampToWorldBorder(Vec3 pos) {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return pos;
        WorldBorder wb = sl.m_6857_();
        return WorldBorderHelper.clampToInside(wb, pos, 1.0, true);
    }

    private SquadCoordinator.TacticalSlot reservePincerSlot(PincerState state, PincerPlank plank, Vec3 desired) {
        if (state == null || desired == null) return null;
        // The confirmed pincer target is preferred, with the candidate focus as the fallback; the
        // target may be null.
        UUID target = state.pincerTargetUuid != null ? state.pincerTargetUuid : state.candidateFocusUuid;
        long now = 0L;
        try {
            // If reading the game time fails, the reservation uses time 0.
            now = mob.m_9236_().m_46467_();
        } catch (Throwable ignored) {}
        return SquadCoordinator.reserveSlot(
                teamId,
                mob,
                SquadCoordinator.TaskType.PINCER,
                slotTypeFor(plank),
                desired,
                target,
                now,
                200);
    }

    /**
     * Runs only when this mob's ticket still matches the reserved slot's task type, slot type and
     * position, so a stale or foreign ticket never marks readiness.
     */
    private void markPincerReadiness(SquadCoordinator.TacticalSlot slot) {
        if (slot == null) return;
        SquadCoordinator.TaskTicket ticket = SquadCoordinator.getTaskTicket(mob.m_20148_());
        if (!SquadCoordinator.ticketMatches(
                ticket,
                SquadCoordinator.TaskType.PINCER,
                slot.type,
                slot.position)) {
            return;
        }

        LivingEntity target = resolveTarget(ticket.targetUuid);
        boolean targetVisible = target != null && DetectionUtil.hasSmartLineOfSight(mob, target);
        // When the target cannot be resolved, the lane check aims at the ticket's slot position.
        Vec3 targetPos = target != null ? target.m_20299_(1.0f) : ticket.slotPos;
        // The lane counts as safe when no friendly body position lies within 1.25 of the line from
        // this mob's eye position to the target.
        boolean laneSafe = TacticalReadinessPolicy.isLaneSafe(
                mob.m_20299_(1.0f),
                targetPos,
                friendlyLanePositions(),
                1.25);
        if (SquadCoordinator.isTaskReady(ticket, mob.m_20182_(), 9.0, targetVisible, laneSafe)) {
            SquadCoordinator.markTaskReady(mob.m_20148_());
            long now = currentGameTime();
            // Stale tickets are expired before the team's readiness is counted, so departed
            // members do not inflate the count.
            SquadCoordinator.expireStaleTickets(teamId, now);
            // Once the team passes the readiness test with arguments 2 and 0.50, a PINCER window
            // of 80 and a MELEE_FINISH window of 60 open from now; the tick reads the PINCER
            // window to shrink the ring.
            if (SquadCoordinator.isTaskForceReady(
                    teamId,
                    SquadCoordinator.TaskType.PINCER,
                    2,
                    0.50d)) {
                SquadCoordinator.beginCommitWindow(teamId, SquadCoordinator.TaskType.PINCER, now, 80);
                SquadCoordinator.beginCommitWindow(teamId, SquadCoordinator.TaskType.MELEE_FINISH, now, 60);
            }
        }
    }

    /**
     * Falls back to 0 if reading the level time throws.
     */
    private long currentGameTime() {
        try {
            return mob.m_9236_().m_46467_();
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * Returns null for a null UUID, a non-server level, a missing, non-living or dead entity, or a
     * lookup that throws.
     */
    private LivingEntity resolveTarget(UUID targetUuid) {
        if (targetUuid == null || !(mob.m_9236_() instanceof ServerLevel level)) return null;
        try {
            Entity target = level.m_8791_(targetUuid);
            return target instanceof LivingEntity living && living.m_6084_() ? living : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Collects the mid-height positions of other living, eligible, non-downed, non-revive-locked
     * team members; this mob is excluded.
     */
    private List<Vec3> friendlyLanePositions() {
        List<Vec3> positions = new ArrayList<>();
        TeamManager.forEachMemberEntity(teamId, e -> {
            LivingEntity living = e;
            if (living == mob || !living.m_6084_()) return;
            if (!TeamParticipationPolicy.canReceiveSquadTask(living)) return;
            try { if (DownedManager.isEnabled() && DownedManager.isDowned(living)) return; } catch (Throwable ignored) {}
            try { if (living.m_19880_().contains("tm_reviving_lock")) return; } catch (Throwable ignored) {}
            positions.add(living.m_20182_().m_82520_(0.0, living.m_20206_() * 0.50, 0.0));
        });
        return positions;
    }

    /**
     * MIDDLE, and any other value including null, maps to RESERVE.
     */
    private static SquadCoordinator.SlotType slotTypeFor(PincerPlank plank) {
        if (plank == PincerPlank.LEFT) return SquadCoordinator.SlotType.FLANK_LEFT;
        if (plank == PincerPlank.RIGHT) return SquadCoordinator.SlotType.FLANK_RIGHT;
        return SquadCoordinator.SlotType.RESERVE;
    }
}
