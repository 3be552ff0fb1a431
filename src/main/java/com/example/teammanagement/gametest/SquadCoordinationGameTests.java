/*
 * Game tests that run on the flank_parallel_cover structure and call the mod's static team, order
 * and squad registries directly. Each check passes a condition and a message to m_246336_, and
 * each test ends by calling m_177412_. One test submits a MARCH directive from a mob team leader
 * and checks that the order, its attribution and the diagnostics were recorded. Another checks
 * that squad slot reservation is refused for a deserter role and for a dumb-team member but
 * granted to an active member. A third marks two pincer flankers ready and checks readiness and
 * the commit windows. The last checks the melee-entry gate's counterpart in fire discipline: which
 * task types hold fire while a commit is active.
 */
package com.example.teammanagement.gametest;

import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.team.FireDisciplinePolicy;
import com.example.teammanagement.team.MeleeEntryPolicy;
import com.example.teammanagement.team.SquadCoordinator;
import com.example.teammanagement.team.TeamDirectiveCoordinator;
import com.example.teammanagement.team.TeamDirectiveDiagnostics;
import com.example.teammanagement.team.TeamDirectiveOutcome;
import com.example.teammanagement.team.TeamDirectiveRequest;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Minimal real-game smoke tests for squad-order and squad-coordination plumbing.
 */
@GameTestHolder("teammanagement")
@PrefixGameTestTemplate(false)
public final class SquadCoordinationGameTests {

	private static final String TEMPLATE = "flank_parallel_cover";

	private SquadCoordinationGameTests() {
	}

	@GameTest(templateNamespace = "teammanagement", m_177046_ = TEMPLATE, m_177042_ = 40)
	public static void realTeamLeaderMarchUsesCommanderAttribution(GameTestHelper helper) {
		// Each test uses its own team id (901, 902, 903), since the registries key their state by
		// id. Diagnostics and orders for 903 are cleared before assignment so that records left by
		// an earlier run cannot satisfy the checks.
		int teamId = 903;
		Pillager leader = helper.m_177168_(EntityType.f_20513_, 1, 2, 1);
		TeamDirectiveDiagnostics.clear(teamId);
		TeamOrders.clear(teamId);

		// The first argument is null. Any result other than INVALID counts as success, and the
		// first mob assigned is expected to become the leader.
		helper.m_246336_(TeamManager.assignToTeam(null, leader, teamId, "directive-smoke") != TeamManager.AssignResult.INVALID,
			"leader assignment should succeed");
		helper.m_246336_(leader.m_20148_().equals(TeamManager.getLeaderUUID(teamId)), "first mob should become team leader");

		// The request's source is MOB_LEADER, yet the checks below expect the recorded source to
		// be COMMANDER and the leader's UUID to be both the issuer and the march commander.
		TeamDirectiveOutcome outcome = TeamDirectiveCoordinator.submit(TeamDirectiveRequest.builder(
			TeamDirectiveRequest.Source.MOB_LEADER,
			teamId,
			TeamOrders.Order.MARCH
		).actor(leader).now(helper.m_177436_()).build());

		helper.m_246336_(outcome == TeamDirectiveOutcome.ACCEPTED, "March should be accepted");
		helper.m_246336_(TeamOrders.getOrder(teamId) == TeamOrders.Order.MARCH, "order should be March");
		helper.m_246336_(TeamOrders.getLastOrderSource(teamId) == TeamOrders.OrderSource.COMMANDER, "source should be Commander");
		helper.m_246336_(leader.m_20148_().equals(TeamOrders.getLastOrderIssuer(teamId)), "issuer should be leader");
		helper.m_246336_(leader.m_20148_().equals(TeamOrders.getMarchCommander(teamId)), "March commander should be leader");
		helper.m_246336_(TeamDirectiveDiagnostics.get(teamId) != null
			&& TeamDirectiveDiagnostics.get(teamId).outcome == TeamDirectiveOutcome.ACCEPTED, "diagnostics should record acceptance");

		// The leader is unassigned before removeEmptyTeam, so team 903 is empty when it is
		// removed.
		TeamManager.unassign(leader);
		TeamManager.removeEmptyTeam(teamId);
		helper.m_177412_();
	}

	@GameTest(templateNamespace = "teammanagement", m_177046_ = TEMPLATE, m_177042_ = 20)
	public static void desertersCannotReserveSquadSlots(GameTestHelper helper) {
		// SquadCoordinator holds static state, so it is cleared first so that reservations left by
		// other tests cannot interfere.
		SquadCoordinator.clear();
		UUID deserter = UUID.randomUUID();
		UUID dumbMember = UUID.randomUUID();
		UUID activeMember = UUID.randomUUID();

		// All three reservations use team 901, a null target, the current tick and 40. They differ
		// in role, in the boolean fourth argument, and in task and slot. Only the MEMBER whose
		// flag is false expects a non-null result.
		helper.m_246336_(SquadCoordinator.reserveSlotForTest(
			901,
			deserter,
			TeamRole.DESERTER,
			false,
			SquadCoordinator.TaskType.PINCER,
			SquadCoordinator.SlotType.FLANK_LEFT,
			new Vec3(1.0D, 1.0D, 1.0D),
			null,
			helper.m_177436_(),
			40
		) == null, "deserter should not reserve pincer slots");
		helper.m_246336_(SquadCoordinator.reserveSlotForTest(
			901,
			dumbMember,
			TeamRole.MEMBER,
			true,
			SquadCoordinator.TaskType.SUPPRESS,
			SquadCoordinator.SlotType.FIRING_LANE,
			new Vec3(2.0D, 1.0D, 1.0D),
			null,
			helper.m_177436_(),
			40
		) == null, "dumb-team member should not reserve tactical slots");
		helper.m_246336_(SquadCoordinator.reserveSlotForTest(
			901,
			activeMember,
			TeamRole.MEMBER,
			false,
			SquadCoordinator.TaskType.PINCER,
			SquadCoordinator.SlotType.FLANK_RIGHT,
			new Vec3(3.0D, 1.0D, 1.0D),
			null,
			helper.m_177436_(),
			40
		) != null, "active member should reserve pincer slots");
		helper.m_177412_();
	}

	@GameTest(templateNamespace = "teammanagement", m_177046_ = TEMPLATE, m_177042_ = 20)
	public static void pincerReadinessOpensMeleeEntryCommit(GameTestHelper helper) {
		SquadCoordinator.clear();
		int teamId = 902;
		UUID left = UUID.randomUUID();
		UUID right = UUID.randomUUID();
		UUID target = UUID.randomUUID();
		long now = helper.m_177436_();

		// The left flanker is a MEMBER and the right flanker is an EDGE. Both aim at the same
		// random target UUID, and both are marked ready before the readiness query.
		SquadCoordinator.reserveSlotForTest(teamId, left, TeamRole.MEMBER, false, SquadCoordinator.TaskType.PINCER,
			SquadCoordinator.SlotType.FLANK_LEFT, new Vec3(1.0D, 1.0D, 1.0D), target, now, 40);
		SquadCoordinator.reserveSlotForTest(teamId, right, TeamRole.EDGE, false, SquadCoordinator.TaskType.PINCER,
			SquadCoordinator.SlotType.FLANK_RIGHT, new Vec3(2.0D, 1.0D, 1.0D), target, now, 40);
		SquadCoordinator.markTaskReady(left);
		SquadCoordinator.markTaskReady(right);

		// Called with 2 and 0.5D; two reserved flankers, both ready, are expected to pass.
		helper.m_246336_(SquadCoordinator.isTaskForceReady(teamId, SquadCoordinator.TaskType.PINCER, 2, 0.5D),
			"two ready flankers should satisfy pincer readiness");
		// Both windows open at the same tick, with lengths 80 and 60, and are checked at that same
		// tick, so either length keeps them active.
		SquadCoordinator.beginCommitWindow(teamId, SquadCoordinator.TaskType.PINCER, now, 80);
		SquadCoordinator.beginCommitWindow(teamId, SquadCoordinator.TaskType.MELEE_FINISH, now, 60);
		helper.m_246336_(SquadCoordinator.isCommitWindowActive(teamId, SquadCoordinator.TaskType.PINCER, now),
			"pincer commit window should be active");
		helper.m_246336_(SquadCoordinator.isCommitWindowActive(teamId, SquadCoordinator.TaskType.MELEE_FINISH, now),
			"melee entry commit window should be active after pincer readiness");
		helper.m_246336_(MeleeEntryPolicy.isEntryGateOpen(true, false, true, true),
			"melee entry gate should open for safe pincer commit with a target");
		helper.m_177412_();
	}

	@GameTest(templateNamespace = "teammanagement", m_177046_ = TEMPLATE, m_177042_ = 20)
	public static void meleeEntryCommitShiftsRangedFire(GameTestHelper helper) {
		// Both calls pass the same three flags and MELEE_FINISH as the last argument. Only the
		// fourth argument changes: PINCER must hold fire, while MELEE_FINISH itself must not.
		helper.m_246336_(FireDisciplinePolicy.shouldHoldFire(true, true, false,
			SquadCoordinator.TaskType.PINCER, SquadCoordinator.TaskType.MELEE_FINISH),
			"pincer fire should hold while melee finish is the active commit");
		helper.m_246336_(!FireDisciplinePolicy.shouldHoldFire(true, true, false,
			SquadCoordinator.TaskType.MELEE_FINISH, SquadCoordinator.TaskType.MELEE_FINISH),
			"melee finish owner should not be held by its own commit");
		helper.m_177412_();
	}
}
