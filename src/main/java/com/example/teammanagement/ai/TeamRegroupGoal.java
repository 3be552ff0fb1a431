package com.example.teammanagement.ai;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.orders.LookoutManager;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamParticipationPolicy;
import com.example.teammanagement.team.TeamRole;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Regroup ("coverage support"): a team mob that got separated from its squad walks back to its leader, or to the
 * centre of its loaded teammates when the leader is not around.
 *
 * <p>Starts when the mob has no live target and is farther than {@link #REGROUP_START_DISTANCE} from that anchor;
 * stops within {@link #REGROUP_STOP_DISTANCE}, when a target appears, or after {@link #MAX_REGROUP_TICKS}.
 * Not for leaders, non-participants (deserters, dumb teams), downed mobs or the edge out on a lookout order.
 * Checked every {@link #CHECK_INTERVAL_TICKS} ticks; gated by {@code regroupEnabled}.
 */
public class TeamRegroupGoal extends Goal {
    private static final double REGROUP_START_DISTANCE = 24.0;
    private static final double REGROUP_STOP_DISTANCE = 8.0;
    private static final int CHECK_INTERVAL_TICKS = 10;
    private static final int MAX_REGROUP_TICKS = 400;

    private final Mob mob;
    private final double speed;
    private Vec3 anchor;
    private int regroupTicks;
    private long lastCheckTick = Long.MIN_VALUE / 2;

    public TeamRegroupGoal(Mob mob, double speed) {
        this.mob = mob;
        this.speed = speed;
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (mob == null || mob.m_21525_() || mob.m_9236_() == null) return false;
        long now = mob.m_9236_().m_46467_();
        if (now - lastCheckTick < CHECK_INTERVAL_TICKS && now >= lastCheckTick) return false;
        lastCheckTick = now;
        if (!TeamConfig.COMMON.regroupEnabled.get()) return false;
        if (!eligible()) return false;
        Vec3 a = findAnchor();
        if (a == null || mob.m_20182_().m_82554_(a) <= REGROUP_START_DISTANCE) return false;
        anchor = a;
        return true;
    }

    private boolean eligible() {
        if (!TeamParticipationPolicy.isSquadParticipant(mob)) return false;
        UUID id = mob.m_20148_();
        if (TeamManager.getRole(id) == TeamRole.LEADER) return false;
        try { if (DownedManager.isDowned(mob)) return false; } catch (Throwable ignored) {}
        LivingEntity target = mob.m_5448_();
        if (target != null && target.m_6084_()) return false;
        try {
            if (LookoutManager.isAssignedTo(TeamManager.getTeamId(id), id)) return false;
        } catch (Throwable ignored) {}
        return true;
    }

    /** The leader's position, or the centre of the loaded teammates in this level; null when alone. */
    private Vec3 findAnchor() {
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        if (teamId <= 0) return null;
        LivingEntity leader = TeamManager.getLeaderEntity(teamId);
        if (leader != null && leader != mob && leader.m_6084_() && leader.m_9236_() == mob.m_9236_()) {
            return leader.m_20182_();
        }
        double[] sum = new double[4];
        TeamManager.forEachMemberEntity(teamId, e -> {
            if (e == mob || !e.m_6084_() || e.m_9236_() != mob.m_9236_()) return;
            sum[0] += e.m_20185_();
            sum[1] += e.m_20186_();
            sum[2] += e.m_20189_();
            sum[3] += 1.0;
        });
        if (sum[3] < 1.0) return null;
        return new Vec3(sum[0] / sum[3], sum[1] / sum[3], sum[2] / sum[3]);
    }

    @Override
    public void m_8056_() {
        regroupTicks = 0;
        moveToAnchor();
    }

    @Override
    public boolean m_8045_() {
        if (anchor == null || regroupTicks >= MAX_REGROUP_TICKS) return false;
        if (!TeamConfig.COMMON.regroupEnabled.get()) return false;
        if (!eligible()) return false;
        return mob.m_20182_().m_82554_(anchor) > REGROUP_STOP_DISTANCE;
    }

    @Override
    public void m_8037_() {
        regroupTicks++;
        if (regroupTicks % CHECK_INTERVAL_TICKS == 0) {
            Vec3 a = findAnchor();
            if (a != null) anchor = a;
        }
        moveToAnchor();
    }

    private void moveToAnchor() {
        if (anchor == null) return;
        try {
            Vec3 wp = NodeRouter.getWaypoint(mob, anchor);
            NavLimiter.maybeMoveTo(mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, speed);
        } catch (Throwable ignored) {}
    }

    @Override
    public void m_8041_() {
        mob.m_21573_().m_26573_();
        anchor = null;
        regroupTicks = 0;
    }
}
