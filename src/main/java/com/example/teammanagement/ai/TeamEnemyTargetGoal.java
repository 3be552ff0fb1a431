package com.example.teammanagement.ai;

import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.integration.RaidPrepHold;
import com.example.teammanagement.orders.LookoutManager;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.orders.TeamPingManager;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamParticipationPolicy;
import com.example.teammanagement.team.TeamRole;
import com.example.teammanagement.training.TrainingIsolation;

import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;

public class TeamEnemyTargetGoal extends NearestAttackableTargetGoal<LivingEntity> {

    /**
     * Owner-side vetoes run before the target is even checked for null, because they depend only
     * on the owner.
     */
    private static Predicate<LivingEntity> makePredicate(Mob owner) {
        return (target) -> {
            // Defer to vanilla targeting when requested.
            try {
                if (OffscreenAiUtil.shouldUseVanillaTargeting(owner)) return false;
            } catch (Throwable ignored) {}
            // Reviving lockout: do not target.
            try {
                if (owner.m_19880_().contains("tm_reviving_lock")) return false;
            } catch (Throwable ignored) {}
            if (!TeamParticipationPolicy.isSquadParticipant(owner)) return false;
            int myTeamEarly = TeamManager.getTeamId(owner.m_20148_());
            // Raid prep hold suppresses target acquisition; EDGE members are exempt.
            if (myTeamEarly != 0
                    && RaidPrepHold.shouldSuppressAttacks(myTeamEarly)
                    && TeamManager.getRole(owner.m_20148_()) != TeamRole.EDGE) {
                return false;
            }
            // The EDGE member assigned as lookout does not pick targets.
            if (myTeamEarly != 0) {
                LookoutManager.LookoutOrder lookout = LookoutManager.get(myTeamEarly);
                if (lookout != null) {
                    try {
                        if (TeamManager.getRole(owner.m_20148_()) == TeamRole.EDGE) {
                            if (lookout.assigned != null && lookout.assigned.equals(owner.m_20148_())) {
                                return false;
                            }
                        }
                    } catch (Throwable ignored) {}
                }
            }
            if (target == null) return false;
            if (target == owner) return false; // ignore self

            // Training arenas: deny interaction across arena boundaries.
            if (TrainingIsolation.shouldDenyCrossArenaInteraction(owner, target)) return false;

            if (target instanceof Player) {
                Player p = (Player) target;

                // Ignore spectators/creative: never auto-aggro admin/creative.
                if (p.m_5833_() || p.m_7500_()) return false;

                // Never consider same-team players as targets.
                int myTeam = TeamManager.getTeamId(owner.m_20148_());
                int pTeam = TeamManager.getTeamId(p.m_20148_());
                // Cross-team alliance checks apply only when both sides have a team. An ally is
                // spared unless marked secretly hostile.
                if (myTeam != 0 && pTeam != 0) {
                    // Allied teams should not be auto-targeted unless they are secretly hostile.
                    if (AllianceManager.isAllied(myTeam, pTeam)) {
                        if (!AllianceManager.isSecretHostile(myTeam, pTeam)) return false;
                    } else if (pTeam == myTeam) {
                        return false;
                    }
                } else if (myTeam != 0 && pTeam == myTeam) {
                    return false;
                }

                // The player must be detectable first, then inside the mob's FOV.
                boolean soundDetected = SoundAttractHelper.canMobDetectPlayer(owner, p, () -> true);
                if (!soundDetected) return false;
                try {
                    boolean visible = DetectionUtil.isTargetInFov(owner, p);
                    if (!visible) return false;
                } catch (Throwable ignored) {
                    // If FOV check fails for some reason, fall back to sound-detection only.
                }

                return true;
            }

            if (target instanceof Mob) {
                Mob m = (Mob) target;
                int myTeam = TeamManager.getTeamId(owner.m_20148_());
                int otherTeam = TeamManager.getTeamId(m.m_20148_());
                // A teamless owner skips this block, so it can still pass on to the alliance and
                // FOV checks against a mob that has a team.
                if (myTeam != 0 || otherTeam == 0) {
                    // Do not fight teamless (neutral) mobs.
                    if (myTeam == 0 || otherTeam == 0) return false;
                    // Same team -> ignore
                    if (otherTeam == myTeam) return false;
                }
                // Allied teams should not be auto-targeted unless they are secretly hostile.
                if (AllianceManager.isAllied(myTeam, otherTeam)) {
                    if (!AllianceManager.isSecretHostile(myTeam, otherTeam)) return false;
                }

                // Mobs: require FOV.
                boolean visible = DetectionUtil.isTargetInFov(owner, m);
                if (!visible) return false;

                return true;
            }
            // Targets that are neither players nor mobs are never picked.
            return false;
        };
    }

    public TeamEnemyTargetGoal(Mob mob) {
        // All filtering lives in the predicate; the base goal gets no sight or reach requirement
        // of its own.
        super(mob, LivingEntity.class, 0, false, false, makePredicate(mob));
    }

    @Override
    public void m_8056_() {
        super.m_8056_();
        // Emit ping on acquisition
        try { if (!TeamConfig.COMMON.enableTeamPingSystem.get()) return; } catch (Throwable ignored) { return; }
        LivingEntity target = this.f_26050_;
        if (target == null || !target.m_6084_()) return;
        if (!TeamParticipationPolicy.canEmitPing(f_26135_)) return;
        int teamId = TeamManager.getTeamId(f_26135_.m_20148_());
        // Teamless and non-positive team ids never ping.
        if (teamId <= 0) return;
        // Suppress mob pings for non-combat orders (RETREAT / AMBUSH)
        try {
            TeamOrders.Order o = TeamOrders.getOrder(teamId);
            if (o == TeamOrders.Order.RETREAT || o == TeamOrders.Order.AMBUSH) {
                return;
            }
        } catch (Throwable ignored) {}
        // If restricted to leaders/edges only, suppress pings from other roles
        try {
            if (TeamConfig.COMMON.pingOnlyFromLeadersAndEdges.get()) {
                TeamRole r = TeamManager.getRole(f_26135_.m_20148_());
                if (r != TeamRole.LEADER && r != TeamRole.EDGE) return;
            }
        } catch (Throwable ignored) {}
        TeamPingManager.mobPingSmart(f_26135_, target);
    }
}
