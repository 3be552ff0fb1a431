/*
 * Makes an EDGE-role mob whose team leader is a server player walk back to that leader and show
 * "Clear." once within the configured arrival radius. It becomes eligible only in real-leader mode
 * with both edge-report options on. The mob must also have no target, be running a goal whose
 * class is the soundattract AttractionGoal, and be past the cooldown. The time of the last report
 * is kept in persistent data under tm_edge_last_report. m_8036_ caches the leader for the start
 * and tick methods, and stopping clears it.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * EDGE: while scouting a sound (attraction goal running) without a target, walk back to the player leader
 * and report "Clear." on arrival, throttled by a configurable cooldown.
 */
public class EdgeClearReportGoal extends Goal {
    private final Mob mob;
    private ServerPlayer leader;
    private boolean active;

    public EdgeClearReportGoal(Mob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!TeamConfig.COMMON.realLeaderMode.get()) return false;
        if (!TeamConfig.COMMON.edgeReportEnabled.get()) return false;
        if (!TeamConfig.COMMON.edgeScoutToSound.get()) return false;

        UUID id = mob.m_20148_();
        if (TeamManager.getRole(id) != TeamRole.EDGE) return false;

        int teamId = TeamManager.getTeamId(id);
        if (teamId <= 0) return false;

        LivingEntity leaderEntity = TeamManager.getLeaderEntity(teamId);
        if (!(leaderEntity instanceof ServerPlayer sp)) return false;
        // The leader is stored even when a later check returns false. m_8056_ and m_8037_ rely on
        // this field being set.
        this.leader = sp;

        // Only report while not engaged with a target.
        if (mob.m_5448_() != null) return false;

        // Minimal heuristic: if this Edge is currently "scouting" (AttractionGoal active) -> enable.
        // This avoids needing hard compile dependency on soundattract module.
        boolean scouting = mob.f_21345_.m_148105_().stream()
                .anyMatch(w -> {
                    try {
                        // The class is looked up by name on each check. If the class is absent,
                        // Class.forName throws and the catch reports the goal as not scouting.
                        return w.m_7620_() && Class.forName("com.example.soundattract.ai.AttractionGoal").isInstance(w.m_26015_());
                    } catch (Throwable t) {
                        return false;
                    }
                });
        if (!scouting) return false;

        long now = mob.m_9236_().m_46467_();
        long cd = TeamConfig.COMMON.edgeReportCooldownTicks.get();
        long prev = mob.getPersistentData().m_128454_("tm_edge_last_report");
        // A cooldown of 0 or less disables throttling. For example, with cd 200 and a last report
        // at 1000, reports are allowed again from time 1200.
        if (cd > 0 && now - prev < cd) return false;

        return true;
    }

    @Override
    public void m_8056_() {
        active = true;
        double arrive = TeamConfig.COMMON.edgeReportArrivalRadius.get();
        // A mob already within the radius reports at once. m_8041_ then clears active so m_8045_
        // ends the goal.
        if (mob.m_20270_(leader) <= arrive) {
            sendClear();
            m_8041_();
            return;
        }
        try {
            Vec3 p = leader.m_20182_();
            // NavLimiter decides whether to issue the move at speed 1.2, so path requests may be
            // limited.
            NavLimiter.maybeMoveTo(mob, p.f_82479_, p.f_82480_, p.f_82481_, 1.2);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public boolean m_8045_() {
        if (!active) return false;
        if (leader == null || leader.m_213877_()) return false;
        // The goal continues only while the mob stays untargeted and the leader is still present.
        return mob.m_5448_() == null;
    }

    @Override
    public void m_8037_() {
        if (leader == null) return;
        mob.m_21563_().m_148051_(leader);
        try {
            Vec3 p = leader.m_20182_();
            NavLimiter.maybeMoveTo(mob, p.f_82479_, p.f_82480_, p.f_82481_, 1.2);
        } catch (Throwable ignored) {
        }
        double arrive = TeamConfig.COMMON.edgeReportArrivalRadius.get();
        if (mob.m_20270_(leader) <= arrive) {
            sendClear();
            // After the report, m_8041_ stops navigation and clears active and leader, ending the
            // goal on the next continue check.
            m_8041_();
        }
    }

    private void sendClear() {
        if (leader == null || leader.m_213877_()) return;
        leader.m_5661_(Component.m_237113_("Clear."), true);
        long now = mob.m_9236_().m_46467_();
        mob.getPersistentData().m_128356_("tm_edge_last_report", now);
    }

    @Override
    public void m_8041_() {
        active = false;
        mob.m_21573_().m_26573_();
        leader = null;
    }
}
