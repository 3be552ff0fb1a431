/*
 * Reports a threat the edge mob has found to its team and its player leader, then walks the edge
 * back toward that leader. The start check runs the role, config, leader and cooldown gates, then
 * findThreat fills threatPos, threatName and threatUuid, which report() consumes on start and
 * m_8041_ clears. The report tick goes into the mob's persistent data, so any goal reading the
 * same key shares the cooldown, while the same-enemy memory lives only in this goal instance.
 * After reporting, the goal keeps running until the edge is near the leader, the leader is gone or
 * RETURN_TIMEOUT_TICKS pass.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;
import com.example.teammanagement.util.SuppressionDummyUtil;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;

/**
 * EDGE of a player-led team: the threat-reporting twin of EdgeClearReportGoal.
 *
 * <p>When the edge spots a hostile (its current target) or was attacked (emergency set by EdgeEmergencyUtil,
 * position and name in {@code tm_edge_emergency_*}), it records the threat for the team
 * ({@link TeamOrders#reportThreat}), tells the player leader on the action bar ("Threat NE (23m): Zombie") and
 * falls back toward the leader for a short while. Reports share the edge report cooldown
 * ({@code edgeReportCooldownTicks}, NBT {@code tm_edge_last_report}) with the other edge reports; the same
 * enemy is not reported again within {@link #SAME_THREAT_REPEAT_TICKS}.
 */
public class EdgeReportThreatGoal extends Goal {
    /** An emergency older than this is stale. */
    private static final long EMERGENCY_WINDOW_TICKS = 100L;
    /** The same enemy is reported again only after this long. */
    private static final long SAME_THREAT_REPEAT_TICKS = 600L;
    /** Longest fall-back toward the leader after a report. */
    private static final int RETURN_TIMEOUT_TICKS = 60;
    private static final double RETURN_SPEED = 1.2;

    private final Mob mob;
    private ServerPlayer leader;
    private int teamId;
    private Vec3 threatPos;
    private String threatName;
    private UUID threatUuid;
    private int returnTicks;
    private boolean moving;
    private UUID lastReportedUuid;
    private long lastReportedTick = Long.MIN_VALUE;

    public EdgeReportThreatGoal(Mob mob) {
        this.mob = mob;
        // Claims both movement and looking, so other goals needing either are held off while the
        // edge falls back.
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (mob == null || mob.m_21525_() || mob.m_9236_() == null) return false;
        if (!TeamConfig.COMMON.realLeaderMode.get()) return false;
        if (!TeamConfig.COMMON.edgeReportEnabled.get()) return false;
        // A failing downed check is swallowed and treated as not downed.
        try { if (DownedManager.isDowned(mob)) return false; } catch (Throwable ignored) {}

        UUID id = mob.m_20148_();
        if (TeamManager.getRole(id) != TeamRole.EDGE) return false;
        teamId = TeamManager.getTeamId(id);
        if (teamId <= 0) return false;
        LivingEntity leaderEntity = TeamManager.getLeaderEntity(teamId);
        // Only a living player leader gets reports; a mob leader, or no leader, stops the goal
        // here.
        if (!(leaderEntity instanceof ServerPlayer sp) || !sp.m_6084_()) return false;
        this.leader = sp;

        long now = mob.m_9236_().m_46467_();
        long cd = TeamConfig.COMMON.edgeReportCooldownTicks.get();
        long prev = mob.getPersistentData().m_128454_("tm_edge_last_report");
        // The cooldown applies only when the stored tick is not in the future; if now is earlier
        // than it, the check is skipped. With cd 200 and a report at tick 1000, the next report
        // can start at tick 1200.
        if (cd > 0 && now - prev < cd && now >= prev) return false;

        return findThreat(now);
    }

    /** Picks the threat to report: a fresh emergency first, else a newly spotted hostile target. */
    private boolean findThreat(long now) {
        CompoundTag tag = mob.getPersistentData();
        // An emergency wins over a spotted target, but only if it is no older than
        // EMERGENCY_WINDOW_TICKS and has a stored x coordinate.
        if (tag.m_128471_("tm_edge_emergency")) {
            long at = tag.m_128454_("tm_edge_emergency_tick");
            if (now >= at && now - at <= EMERGENCY_WINDOW_TICKS && tag.m_128441_("tm_edge_emergency_x")) {
                threatPos = new Vec3(tag.m_128459_("tm_edge_emergency_x"), tag.m_128459_("tm_edge_emergency_y"),
                        tag.m_128459_("tm_edge_emergency_z"));
                threatName = tag.m_128461_("tm_edge_emergency_name");
                // Emergencies carry no entity id, so they never update the same-enemy memory in
                // report().
                threatUuid = null;
                return true;
            }
            // A stale emergency, or one stamped in the future, is cleared here so it is not
            // examined again.
            tag.m_128473_("tm_edge_emergency");
        }
        LivingEntity target = mob.m_5448_();
        if (target == null || !target.m_6084_() || !isHostile(target)) return false;
        // Only the last reported enemy is remembered; a different target is reported as soon as
        // the shared cooldown allows.
        if (target.m_20148_().equals(lastReportedUuid) && now - lastReportedTick < SAME_THREAT_REPEAT_TICKS) return false;
        threatPos = target.m_20182_();
        threatName = target.m_7755_().getString();
        threatUuid = target.m_20148_();
        return true;
    }

    private boolean isHostile(LivingEntity target) {
        if (target == leader || target instanceof ArmorStand || SuppressionDummyUtil.isSuppressionDummy(target)) return false;
        int t = TeamManager.getTeamId(target.m_20148_());
        // The mob's own team id, and the value -(teamId + 1), are never treated as hostile.
        if (t == teamId || t == -(teamId + 1)) return false;
        // Unteamed entities (id 0) are hostile; a teamed one is hostile unless allied, and secret
        // hostility overrides an alliance.
        return t == 0 || !AllianceManager.isAllied(teamId, t) || AllianceManager.isSecretHostile(teamId, t);
    }

    @Override
    public void m_8056_() {
        // The report comes before the first move and uses the threat fields findThreat just set.
        returnTicks = 0;
        moving = false;
        report();
        moveToLeader();
    }

    private void report() {
        long now = mob.m_9236_().m_46467_();
        TeamOrders.reportThreat(teamId, threatPos, threatName, now, threatUuid);
        if (leader != null && !leader.m_213877_()) {
            Vec3 lp = leader.m_20182_();
            double dx = threatPos.f_82479_ - lp.f_82479_;
            double dz = threatPos.f_82481_ - lp.f_82481_;
            // Distance and direction are horizontal and measured from the leader, not the edge: a
            // threat 16 blocks east and 12 north of the leader gives dx 16, dz -12, 20m and NE.
            double dist = Math.sqrt(dx * dx + dz * dz);
            String tail = (threatName != null && !threatName.isEmpty()) ? (": " + threatName) : "";
            leader.m_5661_(Component.m_237113_("Threat " + compass(dx, dz) + " (" + (int) dist + "m)" + tail), true);
        }
        CompoundTag tag = mob.getPersistentData();
        // Stamping the tick starts the shared cooldown checked at start, and clearing the flag
        // keeps this emergency from being reported twice.
        tag.m_128356_("tm_edge_last_report", now);
        tag.m_128473_("tm_edge_emergency");
        if (threatUuid != null) {
            lastReportedUuid = threatUuid;
            lastReportedTick = now;
        }
    }

    @Override
    public boolean m_8045_() {
        if (leader == null || leader.m_213877_() || !leader.m_6084_()) return false;
        // Caps the fall-back at RETURN_TIMEOUT_TICKS even if the leader is never reached.
        if (returnTicks >= RETURN_TIMEOUT_TICKS) return false;
        try { if (DownedManager.isDowned(mob)) return false; } catch (Throwable ignored) {}
        return mob.m_20270_(leader) > TeamConfig.COMMON.edgeReportArrivalRadius.get();
    }

    @Override
    public void m_8037_() {
        returnTicks++;
        if (leader == null) return;
        mob.m_21563_().m_148051_(leader);
        moveToLeader();
    }

    private void moveToLeader() {
        if (leader == null) return;
        if (mob.m_20270_(leader) <= TeamConfig.COMMON.edgeReportArrivalRadius.get()) return;
        try {
            Vec3 wp = NodeRouter.getWaypoint(mob, leader.m_20182_());
            // Accumulates whether any move was issued, so the stop in m_8041_ only cancels
            // navigation this goal started.
            moving |= NavLimiter.maybeMoveTo(mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, RETURN_SPEED);
        } catch (Throwable ignored) {}
    }

    @Override
    public void m_8041_() {
        // Navigation is stopped only if this goal moved the mob, leaving paths set by other goals
        // untouched.
        if (moving) mob.m_21573_().m_26573_();
        moving = false;
        leader = null;
        threatPos = null;
        threatName = null;
        threatUuid = null;
    }

    /** Compass direction of (dx, dz): north is -Z, east is +X. */
    private static String compass(double dx, double dz) {
        // atan2(dx, -dz) gives the angle clockwise from north; dx 10, dz -10 gives 45 degrees.
        double ang = Math.toDegrees(Math.atan2(dx, -dz));
        if (ang < 0) ang += 360.0;
        // Adding 22.5 centres each 45-degree sector on its direction: 45 becomes 1.5, floored to 1
        // (NE), and 350 becomes 8, masked by & 7 to 0 (N).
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
}
