/*
 * Drives a team mob toward its team's most recently reported threat while the team order is
 * ONSLAUGHT, and hands control over to ordinary targeting once a live enemy appears. m_8036_ gates
 * on downed state, the reviving tag, config, team role, lookout orders and the order itself, and
 * caches the threat in last and a resolved entity in targetEntity. m_8056_ and m_8037_ read those
 * fields: they pick a destination, plan a route and steer by flow field or waypoint, and they
 * retarget on attackers or on enemies found by a periodic scan. m_8041_ clears the shared fields
 * so the next start resolves everything again.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.ai.gap.GapJumpManager;
import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.orders.LookoutManager;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.perf.TeamEnemyQueryCache;
import com.example.teammanagement.perf.TeamTickBudget;
import com.example.teammanagement.perf.TickEntityQueryCache;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;
import com.example.teammanagement.training.TrainingIsolation;
import com.example.teammanagement.util.SuppressionDummyUtil;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class TeamOnslaughtGoal extends Goal {

    private final Mob mob;
    /**
     * Threat snapshot that movement was last planned from; m_8037_ compares its time with the
     * current threat to decide whether to replan, and m_8041_ nulls it.
     */
    private TeamOrders.ThreatInfo last;
    /**
     * Resolved entity behind the threat, when one is found; resolveThreatDestination prefers its
     * position over the reported threat position while it is live and in the mob's level.
     */
    private LivingEntity targetEntity;
    /**
     * Counts m_8037_ calls that get past the jump and visible-target early exits; the nearby-enemy
     * scan runs when it is a multiple of 20, so the first scan comes on the 20th counted call
     * after start.
     */
    private int staleCheckTicks = 0;

    public TeamOnslaughtGoal(Mob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * Starts at -20 so the 20-tick throttle in m_8036_ lets the very first check through, even at
     * world tick 0 (0 - (-20) = 20, which is not < 20).
     */
    private long lastLookupFailTick = -20;

    @Override
    public boolean m_8036_() {
        // Each lookup into other managers is wrapped so a failure there does not block the check;
        // a throw simply skips that condition.
        try { if (DownedManager.isEnabled() && DownedManager.isDowned(mob)) return false; } catch (Throwable ignored) {}
        try { if (mob.m_19880_().contains("tm_reviving_lock")) return false; } catch (Throwable ignored) {}
        if (!TeamConfig.COMMON.ordersEnabled.get()) return false;
        try {
            LivingEntity t = mob.m_5448_();
            if (t != null && t.m_6084_()) return false;
        } catch (Throwable ignored) {}
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        if (teamId <= 0) return false;
        // Leaders issue the order and never run it themselves.
        if (TeamManager.getRole(mob.m_20148_()) == TeamRole.LEADER) return false;
        try {
            LookoutManager.LookoutOrder lo = LookoutManager.get(teamId);
            if (lo != null) return false;
        } catch (Throwable ignored) {}
        if (TeamOrders.getOrder(teamId) != TeamOrders.Order.ONSLAUGHT) return false;
        if (!ReactionController.canReactToDirective(mob, TeamOrders.Order.ONSLAUGHT)) return false;
        last = TeamOrders.getLastThreat(teamId);
        if (last == null) return false;

        // Throttle lookups after a failed target resolution.
        long now = mob.m_9236_().m_46467_();
        // Only a failed UUID lookup sets lastLookupFailTick. After a failure at tick 100, checks
        // at ticks 101 to 119 return false and tick 120 tries again.
        if (now - lastLookupFailTick < 20) return false;

        if (last.entityUuid != null) {
            targetEntity = findEntityByUuid(last.entityUuid);
            boolean sup = false;
            try {
                // Armor stands and suppression dummies are never chased; if the test itself
                // throws, sup stays false.
                sup = (targetEntity instanceof ArmorStand) || SuppressionDummyUtil.isSuppressionDummy(targetEntity);
            } catch (Throwable ignored) {}
            if (targetEntity == null || !targetEntity.m_6084_() || sup) {
                targetEntity = null;
                lastLookupFailTick = now;
            }
            // Drop targets that are in another level.
            try {
                // This clears the target but does not set the throttle tick, unlike a failed
                // lookup.
                if (targetEntity != null && targetEntity.m_9236_() != mob.m_9236_()) {
                    targetEntity = null;
                }
            } catch (Throwable ignored) {
            }
        }

        // Reached whether or not an entity was resolved, so a threat with no UUID still starts the
        // goal.
        return true;
    }

    @Override
    public void m_8056_() {
        staleCheckTicks = 0;

        // Drop suppression dummies and zombie-team targets and let onslaught navigation drive.
        try {
            LivingEntity cur = mob.m_5448_();
            if (cur != null) {
                boolean isStand = (cur instanceof ArmorStand) || SuppressionDummyUtil.isSuppressionDummy(cur);
                int et = TeamManager.getTeamId(cur.m_20148_());
                int mt = TeamManager.getTeamId(mob.m_20148_());
                // The zombie-team id of team mt is stored as -(mt + 1); for mt = 3 a target whose
                // team id is -4 is dropped.
                boolean isZombieTeam = (mt > 0 && et == -(mt + 1));
                if (isStand || isZombieTeam) {
                    mob.m_6710_(null);
                    mob.m_21561_(false);
                }
            }
        } catch (Throwable ignored) {}

        // last was set by the preceding m_8036_ call; without it there is nothing to move toward,
        // so only the target cleanup above runs.
        if (last != null) {
            double moveSpeed = TeamConfig.COMMON.onslaughtMoveSpeed.get();

            Vec3 dest = resolveThreatDestination(last);
            Vec3 routeDest = plannedOnslaughtDestination(dest);

            // The world-border nudge takes priority; the flow field and waypoints are consulted
            // only when no nudge was issued.
            if (!WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, moveSpeed)) {
                Vec3 flow = FlowFieldManager.getNextStep(mob, TeamManager.getTeamId(mob.m_20148_()), routeDest);
                if (flow != null) {
                    // The flow vector is scaled by 4.0 and added to the mob's position, so the
                    // move target is a point four times the flow step ahead.
                    Vec3 next = mob.m_20182_().m_82549_(flow.m_82490_(4.0));
                    mob.m_21566_().m_6849_(next.f_82479_, next.f_82480_, next.f_82481_, moveSpeed);
                    if (mob.f_19862_ && mob.m_20096_()) {
                        mob.m_21569_().m_24901_();
                    }
                } else {
                    // Fallback when the flow field has no step for this destination.
                    Vec3 wp = NodeRouter.getWaypoint(mob, routeDest);
                    NavLimiter.maybeMoveTo(mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, moveSpeed);
                }
            }
            try {
                double w = TeamConfig.COMMON.maliceEnemyWeight.get();
                double r = TeamConfig.COMMON.maliceEnemyRadius.get();
                // Marks the threat position on the heatmap with the configured weight and radius;
                // the last argument is the current game time plus 60 ticks.
                MaliceHeatmap.add(mob.m_9236_(), dest.f_82479_, dest.f_82480_, dest.f_82481_, w, r, mob.m_9236_().m_46467_() + 60L);
            } catch (Throwable ignored) {
            }
        }
    }
    @Override
    public boolean m_8045_() {
        // Repeats the downed and reviving checks from m_8036_, since either can change while the
        // goal runs; unlike m_8036_, config, role and lookout are not rechecked.
        try { if (DownedManager.isEnabled() && DownedManager.isDowned(mob)) return false; } catch (Throwable ignored) {}
        try { if (mob.m_19880_().contains("tm_reviving_lock")) return false; } catch (Throwable ignored) {}
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        if (TeamOrders.getOrder(teamId) != TeamOrders.Order.ONSLAUGHT) return false;

        // A live target takes priority over the onslaught.
        try {
            LivingEntity t = mob.m_5448_();
            if (t != null && t.m_6084_()) return false;
        } catch (Throwable ignored) {}

        try {
            LivingEntity t = mob.m_5448_();
            if (t != null && t.m_6084_()) {
                boolean see = DetectionUtil.isSeenBy(mob, t);
                if (see) return false;
            }
        } catch (Throwable ignored) {}

        LivingEntity lastAttacker = mob.m_21188_();
        // An attacker the mob cannot see is reported to the team as a new threat, and the goal
        // ends so that other behaviour can respond to it.
        if (lastAttacker != null && lastAttacker.m_6084_() && !DetectionUtil.isSeenBy(mob, lastAttacker)) {
            int attackerTeam = TeamManager.getTeamId(lastAttacker.m_20148_());
            // Friendly means same team, or a non-zero allied team that is not secretly hostile.
            // Teams 2 and 5 that are allied but secretly hostile count as not friendly. An
            // attacker with team 0 is friendly only when the mob is also team 0.
            boolean friendly = attackerTeam == teamId
                || (attackerTeam != 0 && AllianceManager.isAllied(teamId, attackerTeam)
                    && !AllianceManager.isSecretHostile(teamId, attackerTeam));
            if (!friendly) {
                // If the reaction controller refuses, the goal still ends but no threat is
                // reported.
                if (!ReactionController.canReactToEnemy(mob, lastAttacker)) return false;
                TeamOrders.reportThreat(teamId, lastAttacker.m_20182_(), lastAttacker.m_7755_().getString(),
                    mob.m_9236_().m_46467_(), lastAttacker.m_20148_());
                ReactionController.resetEnemy(mob);
                return false;
            }
        }

        TeamOrders.ThreatInfo currentThreat = TeamOrders.getLastThreat(teamId);
        if (currentThreat == null) return false;
        // The goal ends once the resolved entity is no longer live; with no resolved entity it
        // keeps running on the threat position.
        if (targetEntity != null && !targetEntity.m_6084_()) return false;
        return true;
    }

    @Override
    public void m_8037_() {
        // A pending gap jump owns movement for this call, so nothing else runs, and
        // staleCheckTicks is not advanced.
        if (GapJumpManager.isJumpRequested(mob)) {
            return;
        }
        // Skip onslaught movement while a live target is in sight.
        try {
            LivingEntity t = mob.m_5448_();
            if (t != null && t.m_6084_() && DetectionUtil.isSeenBy(mob, t)) {
                return;
            }
        } catch (Throwable ignored) {}
        staleCheckTicks++;
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        TeamOrders.ThreatInfo now = TeamOrders.getLastThreat(teamId);
        if (now == null) return;

        // Retaliate against a recent non-friendly attacker.
        try {
            LivingEntity lastAttacker = mob.m_21188_();
            if (lastAttacker != null && lastAttacker.m_6084_()) {
                int myTeam = TeamManager.getTeamId(mob.m_20148_());
                int attackerTeam = TeamManager.getTeamId(lastAttacker.m_20148_());
                boolean friendly = attackerTeam == myTeam
                    || (attackerTeam != 0 && AllianceManager.isAllied(myTeam, attackerTeam)
                        && !AllianceManager.isSecretHostile(myTeam, attackerTeam));
                if (!friendly && ReactionController.canReactToEnemy(mob, lastAttacker)) {
                    mob.m_6710_(lastAttacker);
                    mob.m_21561_(true);
                    TeamOrders.reportThreat(myTeam, lastAttacker.m_20182_(), lastAttacker.m_7755_().getString(),
                        mob.m_9236_().m_46467_(), lastAttacker.m_20148_());
                }
            }
        } catch (Throwable ignored) {}

        // The scan is costly, so it runs once every 20 counted calls; the rest of the time the
        // cached targetEntity is used.
        if (staleCheckTicks % 20 == 0) {
            LivingEntity nearbyEnemy = scanForNearbyEnemies();
            if (nearbyEnemy != null) {
                if (ReactionController.canReactToEnemy(mob, nearbyEnemy)) {
                    mob.m_6710_(nearbyEnemy);
                    mob.m_21561_(true);
                    targetEntity = nearbyEnemy;
                }
            } else if (now.entityUuid != null) {
                LivingEntity currentTarget = findEntityByUuid(now.entityUuid);
                // When the threat entity can no longer be found, navigation is stopped and the
                // call returns; on the next call m_8045_ will end the goal if targetEntity is the
                // same dead entity.
                if (currentTarget == null || !currentTarget.m_6084_()) {
                    mob.m_21573_().m_26573_();
                    return;
                }
                if (ReactionController.canReactToEnemy(mob, currentTarget)) {
                    targetEntity = currentTarget;
                }
            }
        }

        // If the threat has not changed (same time) and the mob is within 3.0 of its reported
        // position, the mob only looks at it and skips replanning. The look point is raised by
        // 1.5.
        if (last != null && now.time == last.time && !(now.pos.m_82554_(mob.m_20182_()) > 3.0)) {
            Vec3 dest = resolveThreatDestination(now);
            mob.m_21563_().m_24946_(dest.f_82479_, dest.f_82480_ + 1.5, dest.f_82481_);
            return;
        }

        // last is updated only when the mob replans, so the same-time test above compares against
        // the threat the current route was built from.
        last = now;
        double moveSpeed = TeamConfig.COMMON.onslaughtMoveSpeed.get();
        Vec3 dest = resolveThreatDestination(now);
        Vec3 routeDest = plannedOnslaughtDestination(dest);
        if (!WorldBorderHelper.maybeNudgeTowardWorldCenter(mob, moveSpeed)) {
            Vec3 flow = FlowFieldManager.getNextStep(mob, TeamManager.getTeamId(mob.m_20148_()), routeDest);
            if (flow != null) {
                Vec3 next = mob.m_20182_().m_82549_(flow.m_82490_(4.0));
                mob.m_21566_().m_6849_(next.f_82479_, next.f_82480_, next.f_82481_, moveSpeed);
                if (mob.f_19862_ && mob.m_20096_()) {
                    mob.m_21569_().m_24901_();
                }
            } else {
                Vec3 wp = NodeRouter.getWaypoint(mob, routeDest);
                NavLimiter.maybeMoveTo(mob, wp.f_82479_, wp.f_82480_, wp.f_82481_, moveSpeed);
            }
        }
        // Looks at the destination on every replanning call, even while the world-border nudge is
        // steering movement.
        mob.m_21563_().m_24946_(dest.f_82479_, dest.f_82480_ + 1.5, dest.f_82481_);
        try {
            double w = TeamConfig.COMMON.maliceEnemyWeight.get();
            double r = TeamConfig.COMMON.maliceEnemyRadius.get();
            MaliceHeatmap.add(mob.m_9236_(), dest.f_82479_, dest.f_82480_, dest.f_82481_, w, r, mob.m_9236_().m_46467_() + 60L);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void m_8041_() {
        try {
            LivingEntity t = mob.m_5448_();
            // Navigation is stopped only when there is no live target, so a path set toward a
            // target picked up during the goal is kept; if the check throws, navigation is stopped
            // anyway.
            if (t == null || !t.m_6084_()) {
                mob.m_21573_().m_26573_();
            }
        } catch (Throwable ignored) {
            mob.m_21573_().m_26573_();
        }
        last = null;
        targetEntity = null;
        staleCheckTicks = 0;
        TeamManagementMod.LOGGER.info("[Onslaught] {} - STOPPED", mob.m_7755_().getString());
    }

    /**
     * Returns the closest live, visible, non-friendly entity within 32 blocks of the mob's box, or
     * null. There are three sources: the team enemy cache, the per-tick entity cache, or a direct
     * level query. Distances from m_20280_ are compared, and on ties the first entity found is
     * kept.
     */
    private LivingEntity scanForNearbyEnemies() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return null;
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        double scanRadius = 32.0;

        // Shared tick budget (per team slice)
        try {
            // When the team's shared budget for this tick is spent, the scan returns null; if the
            // budget check throws, the scan proceeds.
            if (!TeamTickBudget.tryConsume(sl, teamId)) return null;
        } catch (Throwable ignored) {}

        boolean useEnemyCache = false;
        try {
            useEnemyCache = TeamConfig.COMMON.perfEnabled.get()
                && TeamConfig.COMMON.perfTickEnemyCacheEnabled.get();
        } catch (Throwable ignored) {
            useEnemyCache = false;
        }

        AABB box = mob.m_20191_().m_82400_(scanRadius);

        // The loop on this path tests liveness, arena isolation, box overlap and visibility, but
        // applies no team or alliance test.
        if (useEnemyCache) {
            List<LivingEntity> cands = TeamEnemyQueryCache.getEnemies(
                sl, teamId, mob.m_20182_(), scanRadius, 16, 512);
            if (cands.isEmpty()) return null;
            LivingEntity closest = null;
            double closestDist = Double.MAX_VALUE;
            for (LivingEntity entity : cands) {
                if (entity != null && entity.m_6084_() && entity != mob
                    && !TrainingIsolation.shouldDenyCrossArenaInteraction(mob, entity)
                    && entity.m_20191_().m_82381_(box)
                    && DetectionUtil.isSeenBy(mob, entity)) {
                    double dist = mob.m_20280_(entity);
                    if (dist < closestDist) {
                        closestDist = dist;
                        closest = entity;
                    }
                }
            }
            return closest;
        }

        boolean useTickCache = false;
        try {
            useTickCache = TeamConfig.COMMON.perfEnabled.get()
                && TeamConfig.COMMON.perfTickEntityCacheEnabled.get();
        } catch (Throwable ignored) {
            useTickCache = false;
        }

        List<LivingEntity> nearbyEntities;
        if (useTickCache) {
            // The tick cache returns a plain list of living entities, so the loop below also
            // applies the box and visibility tests that the direct query does inside its
            // predicate.
            nearbyEntities = TickEntityQueryCache.getLiving(sl, mob.m_20182_(), scanRadius, 16, 512);
        } else {
            nearbyEntities = mob.m_9236_().m_6443_(LivingEntity.class, box, candidate -> {
                if (candidate == mob || !candidate.m_6084_()) return false;

                if (TrainingIsolation.shouldDenyCrossArenaInteraction(mob, candidate)) return false;

                int targetTeam = TeamManager.getTeamId(candidate.m_20148_());
                // Same-team and non-hostile allied entities are excluded; team 0 counts as no team
                // for the alliance test.
                if (targetTeam == teamId) return false;
                if (targetTeam != 0 && teamId != 0
                    && AllianceManager.isAllied(teamId, targetTeam)
                    && !AllianceManager.isSecretHostile(teamId, targetTeam)) {
                    return false;
                }
                return DetectionUtil.isSeenBy(mob, candidate);
            });
        }

        if (nearbyEntities.isEmpty()) return null;

        LivingEntity closest = null;
        double closestDist = Double.MAX_VALUE;

        for (LivingEntity entity : nearbyEntities) {
            // Runs for both list sources; the team checks repeat the predicate's for the direct
            // query and are the only team filter for the tick cache.
            if (entity == null || !entity.m_6084_() || entity == mob) continue;
            if (TrainingIsolation.shouldDenyCrossArenaInteraction(mob, entity)) continue;
            if (useTickCache && !entity.m_20191_().m_82381_(box)) continue;

            int targetTeam = TeamManager.getTeamId(entity.m_20148_());
            if (targetTeam == teamId) continue;
            if (targetTeam != 0 && teamId != 0
                && AllianceManager.isAllied(teamId, targetTeam)
                && !AllianceManager.isSecretHostile(teamId, targetTeam)) {
                continue;
            }
            if (useTickCache && !DetectionUtil.isSeenBy(mob, entity)) continue;
            double dist = mob.m_20280_(entity);
            if (dist < closestDist) {
                closestDist = dist;
                closest = entity;
            }
        }

        return closest;
    }

    /**
     * Searches the mob's own level first, then every other server level, returning the first live
     * match. A match blocked by arena isolation returns null at once instead of continuing the
     * search. Any exception yields null.
     */
    private LivingEntity findEntityByUuid(UUID uuid) {
        if (!(mob.m_9236_() instanceof ServerLevel)) return null;
        ServerLevel serverLevel = (ServerLevel) mob.m_9236_();
        try {
            MinecraftServer server = serverLevel.m_7654_();
            if (server == null) return null;
            // Search local level first for same-dimension targets.
            try {
                Entity local = serverLevel.m_8791_(uuid);
                if (local instanceof LivingEntity living && living.m_6084_()) {
                    if (TrainingIsolation.shouldDenyCrossArenaInteraction(mob, living)) return null;
                    return living;
                }
            } catch (Throwable ignored) {}
            for (ServerLevel level : server.m_129785_()) {
                if (level == serverLevel) continue;
                Entity entity = level.m_8791_(uuid);
                if (entity instanceof LivingEntity living && living.m_6084_()) {
                    if (TrainingIsolation.shouldDenyCrossArenaInteraction(mob, living)) return null;
                    return living;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private Vec3 resolveThreatDestination(TeamOrders.ThreatInfo threat) {
        // Falls back to the mob's own position when there is no threat or it has no position, so
        // callers always get a non-null Vec3.
        Vec3 dest = threat != null ? threat.pos : mob.m_20182_();
        try {
            if (targetEntity != null && targetEntity.m_6084_() && targetEntity.m_9236_() == mob.m_9236_()) {
                dest = targetEntity.m_20182_();
            }
        } catch (Throwable ignored) {
        }
        return dest != null ? dest : mob.m_20182_();
    }

    private Vec3 plannedOnslaughtDestination(Vec3 threatDest) {
        TacticalAttackPlanner.Mode mode = chooseOnslaughtMode(threatDest);
        double engageDistance = TeamConfig.COMMON.onslaughtEngageDistance.get();
        // The approach distance is a quarter of the engage distance, clamped to [4, 12]. Engage 32
        // gives 8, engage 80 gives 12 (20 clamped), and engage 8 gives 4 (2 clamped).
        double approachDistance = Math.max(4.0, Math.min(12.0, engageDistance * 0.25));
        return TacticalAttackPlanner.onslaughtPlan(mode, mob.m_20182_(), threatDest, approachDistance).destination();
    }

    private TacticalAttackPlanner.Mode chooseOnslaughtMode(Vec3 threatDest) {
        // At most 100.0 by m_82557_ always picks the fast mode, whatever the UUID.
        if (threatDest != null && mob.m_20182_().m_82557_(threatDest) <= 100.0) {
            return TacticalAttackPlanner.Mode.ONSLAUGHT_FAST;
        }
        // Beyond that threshold the mode is fixed per mob by the lowest bit of its UUID: even
        // picks SURPRISE and odd picks FAST, so a team splits roughly in half and each mob keeps
        // the same choice across calls.
        long bits = mob.m_20148_().getLeastSignificantBits();
        return (bits & 1L) == 0L
            ? TacticalAttackPlanner.Mode.ONSLAUGHT_SURPRISE
            : TacticalAttackPlanner.Mode.ONSLAUGHT_FAST;
    }
}
