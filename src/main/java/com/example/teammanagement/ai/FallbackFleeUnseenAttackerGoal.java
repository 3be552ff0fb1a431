/*
 * Moves a mob away from an attacker that recently hurt it but that it cannot see, and may turn a
 * fleeing deserter back to its leader. The start check rejects friendly or visible attackers and
 * picks a walkable destination with findFleeDestination; the attacker and destination stay in
 * fields that the tick and continuation checks reuse. During the flee, checkDeserterReturn may set
 * returnLeader, after which movement and continuation follow the leader instead of the flee point.
 * Every move goes through NodeRouter waypoints and NavLimiter throttling, and m_8041_ stops
 * navigation and clears the state.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * The mod's own copy of Sound Attract's FleeFromUnseenAttackerGoal: a mob hurt (within
 * {@link #HURT_WINDOW_TICKS}) by a hostile attacker it cannot see runs away from it, to a standable point about
 * {@link #FLEE_DISTANCE} blocks away on the far side, for at most {@link #MAX_FLEE_TICKS}.
 *
 * <p>It keeps fleeing while both the threat (attacker alive and still unseen) and the destination (not reached)
 * exist ({@link FleeFallbackPolicy#shouldKeepFleeing}). A fleeing DESERTER that stays farther than
 * {@link #DESERTER_RETURN_DISTANCE} from its team leader for {@link #DESERTER_RETURN_GRACE_TICKS} stops fleeing
 * and heads back to the leader ({@link FleeFallbackPolicy#shouldPromoteDeserterByDistance}).
 */
public class FallbackFleeUnseenAttackerGoal extends Goal {
    private static final int HURT_WINDOW_TICKS = 60;
    private static final double FLEE_DISTANCE = 16.0;
    private static final int MAX_FLEE_TICKS = 100;
    /**
     * Squared, so the destination counts as reached within 2 blocks.
     */
    private static final double ARRIVED_DIST_SQ = 2.0 * 2.0;
    /**
     * Straight away from the attacker first, then alternating sides at growing angles up to a
     * right angle.
     */
    private static final double[] FLEE_DEGREES = { 0.0, 30.0, -30.0, 60.0, -60.0, 90.0, -90.0 };
    /**
     * Heights are tried nearest first, up to 4 blocks above or below the mob's feet.
     */
    private static final int[] GROUND_SEARCH_DY = { 0, 1, -1, 2, -2, 3, -3, 4, -4 };
    private static final boolean DESERTER_RETURN_ENABLED = true;
    private static final int DESERTER_RETURN_GRACE_TICKS = 40;
    private static final double DESERTER_RETURN_DISTANCE = 32.0;
    private static final double RETURN_ARRIVED_DIST = 6.0;

    private final Mob mob;
    private final double speed;
    private LivingEntity attacker;
    private Vec3 fleeDest;
    private int fleeTicks;
    private int tooFarTicks;
    private LivingEntity returnLeader;

    public FallbackFleeUnseenAttackerGoal(Mob mob, double speed) {
        this.mob = mob;
        this.speed = speed;
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (mob == null || mob.m_21525_() || mob.m_9236_() == null) return false;
        try { if (DownedManager.isDowned(mob)) return false; } catch (Throwable ignored) {}
        LivingEntity atk = mob.m_21188_();
        if (atk == null || !atk.m_6084_()) return false;
        if (mob.f_19797_ - mob.m_21213_() > HURT_WINDOW_TICKS) return false;
        if (isFriendly(atk)) return false;
        // A visible attacker is left to other goals; this one covers only unseen hits.
        if (DetectionUtil.isSeenBy(mob, atk)) return false;
        Vec3 dest = findFleeDestination(atk.m_20182_());
        // With no walkable point among the candidates, the goal does not start.
        if (dest == null) return false;
        attacker = atk;
        fleeDest = dest;
        return true;
    }

    private boolean isFriendly(LivingEntity atk) {
        int myTeam = TeamManager.getTeamId(mob.m_20148_());
        // An unteamed mob treats every attacker as unfriendly.
        if (myTeam == 0) return false;
        int atkTeam = TeamManager.getTeamId(atk.m_20148_());
        if (atkTeam == myTeam) return true;
        // An unteamed attacker is never friendly; an allied team is, unless marked secretly
        // hostile.
        return atkTeam != 0 && AllianceManager.isAllied(myTeam, atkTeam) && !AllianceManager.isSecretHostile(myTeam, atkTeam);
    }

    /** A standable point about FLEE_DISTANCE away from the threat, preferring straight away from it. */
    private Vec3 findFleeDestination(Vec3 threat) {
        Vec3 pos = mob.m_20182_();
        double ax = pos.f_82479_ - threat.f_82479_;
        double az = pos.f_82481_ - threat.f_82481_;
        // The angle points from the threat to the mob in the x-z plane, so cos moves along x and
        // sin along z; below 0.01 squared blocks of separation the mob's facing is used instead.
        double base = (ax * ax + az * az < 1.0E-4)
                ? Math.toRadians(mob.m_146908_() - 90.0) // on top of us: flee backwards
                : Math.atan2(az, ax);
        // The full distance is tried before half of it, giving at most 2 × 7 × 9 = 126 walkability
        // checks.
        for (double dist : new double[] { FLEE_DISTANCE, FLEE_DISTANCE * 0.5 }) {
            for (double deg : FLEE_DEGREES) {
                double a = base + Math.toRadians(deg);
                // For a mob at x 10, z 0 and a threat at x 0, z 0, base is 0 and the first
                // candidate is x 26.5, z 0.5, the centre of the block 16 away.
                double x = Math.floor(pos.f_82479_ + Math.cos(a) * dist) + 0.5;
                double z = Math.floor(pos.f_82481_ + Math.sin(a) * dist) + 0.5;
                int y0 = (int) Math.floor(pos.f_82480_);
                for (int dy : GROUND_SEARCH_DY) {
                    Vec3 cand = new Vec3(x, y0 + dy, z);
                    if (NodeRouter.isWalkable(mob, cand)) return cand;
                }
            }
        }
        return null;
    }

    @Override
    public void m_8056_() {
        fleeTicks = 0;
        tooFarTicks = 0;
        returnLeader = null;
        moveTo(fleeDest);
    }

    @Override
    public boolean m_8045_() {
        // fleeTicks is reset on promotion to return, so the way back gets its own MAX_FLEE_TICKS.
        if (fleeTicks >= MAX_FLEE_TICKS) return false;
        try { if (DownedManager.isDowned(mob)) return false; } catch (Throwable ignored) {}
        if (returnLeader != null) {
            // Once returning, the attacker and flee point no longer matter; only a living leader
            // farther than RETURN_ARRIVED_DIST keeps the goal going.
            return returnLeader.m_6084_() && mob.m_20270_(returnLeader) > RETURN_ARRIVED_DIST;
        }
        boolean threatExists = attacker != null && attacker.m_6084_() && !DetectionUtil.isSeenBy(mob, attacker);
        boolean destinationExists = fleeDest != null && mob.m_20182_().m_82557_(fleeDest) > ARRIVED_DIST_SQ;
        return FleeFallbackPolicy.shouldKeepFleeing(threatExists, destinationExists);
    }

    @Override
    public void m_8037_() {
        fleeTicks++;
        // Promotion is checked only until it happens; after that the mob keeps heading for the
        // same leader.
        if (returnLeader == null) checkDeserterReturn();
        if (returnLeader != null) {
            moveTo(returnLeader.m_20182_());
        } else {
            moveTo(fleeDest);
        }
    }

    /** Deserters that fled too far for too long turn back to the leader. */
    private void checkDeserterReturn() {
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        if (teamId <= 0 || TeamManager.getRole(mob.m_20148_()) != TeamRole.DESERTER) return;
        LivingEntity leader = TeamManager.getLeaderEntity(teamId);
        // A leader in another level counts as unavailable, which also resets the counter.
        boolean leaderAvailable = leader != null && leader.m_6084_() && leader.m_9236_() == mob.m_9236_();
        double d = leaderAvailable ? mob.m_20270_(leader) : 0.0;
        // The counter holds consecutive ticks beyond DESERTER_RETURN_DISTANCE; one tick within
        // range, or with no available leader, sets it back to 0.
        tooFarTicks = (leaderAvailable && d > DESERTER_RETURN_DISTANCE) ? tooFarTicks + 1 : 0;
        if (FleeFallbackPolicy.shouldPromoteDeserterByDistance(DESERTER_RETURN_ENABLED, leaderAvailable,
                tooFarTicks, DESERTER_RETURN_GRACE_TICKS, DESERTER_RETURN_DISTANCE, d)) {
            returnLeader = leader;
            fleeTicks = 0;
        }
    }

    private void moveTo(Vec3 p) {
        if (p == null) return;
        try {
            Vec3 wp = NodeRouter.getWaypoint(mob, p);
            // Whether the move was issued is ignored; the next tick simply asks again.
            NavLimiter.maybeMoveTo(mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, speed);
        } catch (Throwable ignored) {}
    }

    @Override
    public void m_8041_() {
        // Navigation is stopped unconditionally, cancelling any path set while this goal ran.
        mob.m_21573_().m_26573_();
        attacker = null;
        fleeDest = null;
        returnLeader = null;
        tooFarTicks = 0;
    }
}
