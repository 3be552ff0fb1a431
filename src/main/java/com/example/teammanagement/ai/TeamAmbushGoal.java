package com.example.teammanagement.ai;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.compat.PlayerReviveCompat;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.integration.SoundAttractIntegrator;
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
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Non-leader squad members run a guerrilla cycle under the team's AMBUSH order: hide at cover
 * facing a fire zone shared by the team, attack for a random burst when an enemy shows up, then
 * retreat and hide again. While the order stays AMBUSH, cover, phase and soft-yield survive a
 * preemption, so the next start resumes where the cycle left off.
 */
public class TeamAmbushGoal extends Goal {
    private final Mob mob;
    private LivingEntity leader;
    private Vec3 coverPos;
    /**
     * MIN_VALUE means "no score yet". Start replaces it with the configured quality threshold when
     * cover is reused.
     */
    private int coverScore = Integer.MIN_VALUE;
    private TeamOrders.ThreatInfo threatAtStart;
    private int ticksInPosition = 0;
    private int ticksSinceLastEval = 0;
    
    // PERFORMANCE: Early exit and caching fields
    private long lastEnemyCheckTick = 0;
    /**
     * Refreshed by a full scan at most every 10 ticks. Between scans it is only rechecked for
     * being alive and within range.
     */
    private LivingEntity cachedNearbyEnemy = null;

    // Hysteresis: don't re-evaluate immediately; periodically re-find cover as fire zone updates
    private long lastCoverReevaluationTick = 0;
    
    // GUERRILLA STATE MACHINE
    private enum GuerrillaPhase {
        AMBUSH,    // Hide behind cover, detect enemies, scan for threats
        ATTACK,    // Engage the detected enemy
        RETREAT    // Move back to cover, reset to AMBUSH
    }
    
    private GuerrillaPhase currentPhase = GuerrillaPhase.AMBUSH;
    private LivingEntity currentTarget;
    private int attackTicksRemaining = 0;
    private int retreatTicksRemaining = 0;
    private Vec3 retreatTarget; // Next cover position after attack
    private int retreatTargetScore = Integer.MIN_VALUE;
    // Internal peeking state
    private long peekStopTick = 0;
    private enum AttackSubphase { PEEK, SHOOT }
    private AttackSubphase attackSubphase = null;
    private Vec3 peekTargetPos = null;
    private long peekRetryUntilTick = 0;
    private int engageLostGraceTicksRemaining = 0;
    // Team fire zone this goal is aiming at
    private Vec3 fireZone = null;
    // Rate-limiting / summary logs
    private Vec3 lastLoggedCover = null;
    private boolean settledLogged = false;
    private Vec3 coverAnchorFireZone = null;

    // This goal stays inactive until this game tick
    private long softYieldUntilTick = 0;

    /**
     * With no control flags this goal never competes with other goals for a control slot. It can
     * run alongside movement and targeting goals, and its effect comes from what it issues each
     * tick.
     */
    public TeamAmbushGoal(Mob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.noneOf(Goal.Flag.class)); // No control flags
    }
    
    @Override
    public boolean m_6767_() {
        return true; // can be interrupted by other goals
    }

    private Vec3 computePeekPosition(LivingEntity target) {
        // Build a grid of lateral/forward offsets and pick a point with the best visibility to the target
        Vec3 base = coverPos != null ? coverPos : mob.m_20182_();
        Vec3 dir = target.m_20182_().m_82546_(base);
        if (dir.m_82556_() < 1.0e-6) {
            dir = new Vec3(1, 0, 0);
        }
        // Use horizontal dir for lateral
        dir = new Vec3(dir.f_82479_, 0, dir.f_82481_);
        if (dir.m_82556_() < 1.0e-6) dir = new Vec3(1, 0, 0);
        dir = dir.m_82541_();
        Vec3 right = new Vec3(-dir.f_82481_, 0, dir.f_82479_).m_82541_();

        double[] forwards = new double[]{0.8, 1.2, 1.6, 2.0};
        double[] laterals = new double[]{-1.5, -1.2, -0.8, 0.0, 0.8, 1.2, 1.5};
        Vec3 best = null;
        double bestVisible = -1; // prefer distance travelled before hitting wall
        Vec3 targetEye = target.m_146892_();
        for (double f : forwards) {
            for (double s : laterals) {
                Vec3 cand = base.m_82549_(dir.m_82490_(f)).m_82549_(right.m_82490_(s));
                Vec3 start = new Vec3(cand.f_82479_, cand.f_82480_ + mob.m_20192_(), cand.f_82481_);
                HitResult hr = mob.m_9236_().m_45547_(new ClipContext(start, targetEye, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
                if (hr == null || hr.m_6662_() == HitResult.Type.MISS) {
                    // Clear shot
                    return cand;
                }
                double vis = start.m_82554_(hr.m_82450_());
                if (vis > bestVisible) {
                    bestVisible = vis;
                    best = cand;
                }
            }
        }
        return best;
    }
    
    @Override
    public boolean m_8036_() {
        // Do not activate for downed mobs
        try { if (DownedManager.isEnabled() && DownedManager.isDowned(mob)) return false; } catch (Throwable ignored) {}
        // Yield to any higher-priority revive lock to avoid fighting over AI ownership mid-long-action
        try {
            if (mob.m_19880_().contains("tm_reviving_lock")) return false;
        } catch (Throwable ignored) {}
        // Yield when directive goals are disabled for this mob
        try {
            if (OffscreenAiUtil.shouldDisableDirectiveGoals(mob)) return false;
        } catch (Throwable ignored) {}
        if (!TeamConfig.COMMON.ordersEnabled.get()) return false;
        
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        // Zero means no team. Negative ids are the marker values checked in start, so only
        // positive ids take part in the order.
        if (teamId <= 0) return false;
        
        // Leaders don't take cover
        if (TeamManager.getRole(mob.m_20148_()) == TeamRole.LEADER) return false;
        
        // AMBUSH order-gated: only when team order is AMBUSH
        if (TeamOrders.getOrder(teamId) != TeamOrders.Order.AMBUSH) return false;
        // Reaction gating for the directive
        if (!ReactionController.canReactToDirective(mob, TeamOrders.Order.AMBUSH)) return false;
        
        // Get leader
        leader = TeamManager.getLeaderEntity(teamId);
        
        // Soft-yield window active
        if (mob.m_9236_() != null && mob.m_9236_().m_46467_() < this.softYieldUntilTick) {
            return false;
        }

        // PRE-START CHARGE CHECK: if currently charging/aggro at target, do not start ambush
        if (mob.m_9236_() != null) {
            LivingEntity vt = mob.m_5448_();
            // A live hostile target or a ranged charge-up means the mob is already fighting. The
            // goal yields for the configured maximum shoot duration instead of pulling the mob
            // back into cover.
            boolean hostileTarget = vt != null && vt.m_6084_() && isValidThreat(vt, teamId);
            boolean charging = mob.m_6117_() && isRangedCombatant();
            if (hostileTarget || charging) {
                long now = mob.m_9236_().m_46467_();
                long dur = TeamConfig.COMMON.guerrillaShootDurationMax.get();
                // Apply soft-yield so vanilla/combat goals can take over immediately
                if (now >= softYieldUntilTick) {
                    softYieldUntilTick = now + dur;
                    if (TeamConfig.COMMON.debug.get()) {
                        TeamManagementMod.LOGGER.debug("[Guerrilla] {} - SOFT-YIELD (pre-start): target/charging detected, yielding until {}",
                            mob.m_7755_().getString(), softYieldUntilTick);
                    }
                }
                return false;
            }
        }

        return true;
    }
    
    @Override
    public void m_8056_() {
        // Clear any armor-stand or invalid suppression target to avoid vanilla acquiring on resume
        try {
            LivingEntity cur = mob.m_5448_();
            if (cur != null) {
                boolean isStand = (cur instanceof ArmorStand) || SuppressionDummyUtil.isSuppressionDummy(cur);
                // Also guard against Aggressive Zombies: clear any same-team marker zombie target if set
                int et = TeamManager.getTeamId(cur.m_20148_());
                int mt = TeamManager.getTeamId(mob.m_20148_());
                // Marker zombies carry a team id of -(team + 1). For a mob on team 3, a target on
                // team -4 counts as its own marker and is cleared.
                boolean isZombieTeam = (mt > 0) && (et == -(mt + 1));
                if (isStand || isZombieTeam) {
                    mob.m_6710_(null);
                    mob.m_21561_(false);
                }
            }
        } catch (Throwable ignored) {}

        // Per-activation combat state is cleared here. Cover, phase and fire zone are kept on
        // purpose, so a preempted mob can pick them up again.
        cachedNearbyEnemy = null;
        currentTarget = null;
        retreatTarget = null;
        attackSubphase = null;
        peekTargetPos = null;
        peekStopTick = 0;
        peekRetryUntilTick = 0;
        engageLostGraceTicksRemaining = 0;
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        // Pick up any previous threat and define the team fire zone
        TeamOrders.ThreatInfo last = TeamOrders.getLastThreat(teamId);
        Vec3 zone = TeamSuppressionGoal.getFireZoneForTeam(teamId);
        // The fire zone is shared by the team. The first member to start sets it, either from the
        // last reported threat or 16 blocks along the leader's look vector (or the mob's own when
        // the leader is gone). For example, a leader at x=100 looking due +x gives a zone near
        // x=116.
        if (zone == null) {
            Vec3 anchorPos0 = (leader != null && leader.m_6084_()) ? leader.m_20182_() : mob.m_20182_();
            Vec3 look = (leader != null && leader.m_6084_()) ? leader.m_20154_() : mob.m_20154_();
            zone = (last != null) ? last.pos : anchorPos0.m_82549_(look.m_82490_(16));
            TeamSuppressionGoal.setFireZoneForTeam(teamId, zone);
        }
        // If scent tracking is active and a target exists, anchor on the dynamic scent position each start
        if (mob.m_9236_() instanceof ServerLevel sl0 && mob.getPersistentData().m_128471_("tm_tracking_scent")) {
            LivingEntity e = mob.m_5448_();
            if (e == null && last != null && last.entityUuid != null) {
                Entity ent = sl0.m_8791_(last.entityUuid);
                if (ent instanceof LivingEntity le && le.m_6084_()) e = le;
            }
            if (e != null && e.m_6084_()) {
                ChunkPos ep = new ChunkPos(mob.m_20183_());
                double minStrength = TeamConfig.COMMON.trackingScentMinStrength.get();
                // A negative configured strength falls back to 10.0.
                if (minStrength < 0) minStrength = 10.0;
                Vec3 dynamicAnchor = SoundAttractIntegrator.getDynamicScentAnchor(sl0, e, ep, minStrength, 100, 2.0);
                if (dynamicAnchor != null) {
                    // The scent anchor replaces the zone for this mob only. The team zone stored
                    // above keeps its earlier value.
                    zone = dynamicAnchor;
                }
            }
        }
        fireZone = zone;
        threatAtStart = last;
        
        // Get anchor position for cover search
        Vec3 anchorPos = (leader != null && leader.m_6084_()) ? leader.m_20182_() : mob.m_20182_();
        
        // Find cover: blocks between anchor and the team fire zone (estimated area)
        if (coverPos == null) {
            double radius = TeamConfig.COMMON.ambushCoverSearchRadius.get();
            int minH = TeamConfig.COMMON.ambushMinBlockingHeight.get();
            int samples = TeamConfig.COMMON.ambushMaxSamples.get();
            var plan = TacticalCoverPlanner.findTeamCover(
                mob,
                teamId,
                TacticalCoverPlanner.Mode.AMBUSH,
                anchorPos,
                fireZone,
                radius,
                minH,
                samples
            );
            if (plan.isPresent()) {
                this.coverPos = plan.get().position();
                this.coverScore = plan.get().score();
            } else {
                // Fallback: random ring spot around the anchor with a small lateral offset
                Vec3 lp = anchorPos;
                // fireZone is never null here, since zone was given a value above in every branch.
                Vec3 toThreat = fireZone.m_82546_(lp);
                if (toThreat.m_82556_() < 1.0e-4) toThreat = new Vec3(1,0,0);
                toThreat = toThreat.m_82541_();
                Vec3 right = new Vec3(-toThreat.f_82481_, 0, toThreat.f_82479_).m_82541_();
                // Use rotated ring placement so direction changes with new anchors
                double angle = mob.m_217043_().m_188500_() * Math.PI * 2.0;
                double baseR = 6.0 + mob.m_217043_().m_188500_() * 6.0; // 6..12
                Vec3 ring = new Vec3(Math.cos(angle) * baseR, 0, Math.sin(angle) * baseR);
                // Ring fallback: a random angle and a radius of 6 to 12 blocks around the anchor,
                // then 1.2 blocks to the right or left depending on whether the entity id is even
                // or odd. Two members that roll the same angle still end up apart.
                this.coverPos = lp.m_82549_(ring).m_82549_(right.m_82490_(((mob.m_19879_() & 1) == 0) ? 1.2 : -1.2));
                // A fallback spot gets the configured threshold as its score rather than keeping
                // the unset sentinel.
                this.coverScore = TeamConfig.COMMON.ambushCoverQualityThreshold.get();
            }

            // Do NOT early-teleport before settling; force a reachable snap now
            coverPos = snapCoverToReachable(coverPos, anchorPos);
            // Logging: start + cover selection
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.info("[Guerrilla] {} - AMBUSH START (team={}) fireZone=({}, {}, {})",
                        mob.m_7755_().getString(), teamId,
                        (int) fireZone.f_82479_, (int) fireZone.f_82480_, (int) fireZone.f_82481_);
                TeamManagementMod.LOGGER.info("[Guerrilla] {} - COVER ACQUIRED at ({}, {}, {})",
                        mob.m_7755_().getString(), (int) coverPos.f_82479_, (int) coverPos.f_82480_, (int) coverPos.f_82481_);
            }
            lastLoggedCover = coverPos;
            settledLogged = false;
        }
        else {
            // Reusing existing coverPos from previous AMBUSH cycle — don't snap backward on re-entry
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.info("[Guerrilla] {} - AMBUSH START (team={}) fireZone=({}, {}, {})",
                        mob.m_7755_().getString(), teamId,
                        (int) fireZone.f_82479_, (int) fireZone.f_82480_, (int) fireZone.f_82481_);
                TeamManagementMod.LOGGER.info("[Guerrilla] {} - COVER REUSED at ({}, {}, {})",
                        mob.m_7755_().getString(), (int) coverPos.f_82479_, (int) coverPos.f_82480_, (int) coverPos.f_82481_);
            }
            // Keep existing coverScore if non-default
            if (coverScore == Integer.MIN_VALUE) {
                coverScore = TeamConfig.COMMON.ambushCoverQualityThreshold.get();
            }
        }
        
        // Navigate to cover using unified helper
        if (coverPos != null) {
            TacticalCoverPlanner.moveToCover(mob, coverPos, 1.05);
        }
    }
    
    @Override
    public boolean m_8045_() {
        // Stop if downed
        try { if (DownedManager.isEnabled() && DownedManager.isDowned(mob)) return false; } catch (Throwable ignored) {}
        // Stop if reviving lock appears mid-phase
        try { if (mob.m_19880_().contains("tm_reviving_lock")) return false; } catch (Throwable ignored) {}
        // Stop if directive goals are disabled for this mob
        try {
            if (OffscreenAiUtil.shouldDisableDirectiveGoals(mob)) {
                return false;
            }
        } catch (Throwable ignored) {}
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        if (teamId <= 0 || !mob.m_6084_()) return false;
        // Leaders never run this goal
        if (TeamManager.getRole(mob.m_20148_()) == TeamRole.LEADER) return false;
        // Stop if order is not Ambush
        if (TeamOrders.getOrder(teamId) != TeamOrders.Order.AMBUSH) return false;
        // Do not continue without a fire zone
        if (fireZone == null) return false;
        // Reaction stickiness: if an attacker not in our team hurt us and is not seen, interrupt
        LivingEntity lastAttacker = mob.m_21188_();
        if (lastAttacker != null && lastAttacker.m_6084_()) {
            if (!DetectionUtil.isSeenBy(mob, lastAttacker)) {
                int attackerTeam = TeamManager.getTeamId(lastAttacker.m_20148_());
                boolean friendly = attackerTeam == teamId
                        || (attackerTeam != 0 && AllianceManager.isAllied(teamId, attackerTeam))
                        || lastAttacker == leader;
                if (!friendly) {
                    // If the controller is not ready, the goal just stops, without reporting,
                    // retreating or yielding.
                    if (!ReactionController.canReactToEnemy(mob, lastAttacker)) return false;
                    // Interrupt ambush: report threat, clear suppression, switch to retreat to cover, and set soft-yield
                    TeamOrders.reportThreat(teamId, lastAttacker.m_20182_(), lastAttacker.m_7755_().getString(), mob.m_9236_().m_46467_(), lastAttacker.m_20148_());
                    TeamSuppressionGoal.clearSuppressionForTeam(teamId);
                    ReactionController.resetEnemy(mob);
                    mob.m_6710_(null);
                    // This RETREAT state is kept through the stop because the order is still
                    // AMBUSH. When the yield ends, the mob resumes by retreating to its cover.
                    currentPhase = GuerrillaPhase.RETREAT;
                    retreatTicksRemaining = TeamConfig.COMMON.guerrillaHideDuration.get();
                    retreatTarget = coverPos; // simple reposition to same anchor area
                    // Do not immediately re-enter AMBUSH: soft-yield for hide duration
                    if (mob.m_9236_() != null) {
                        softYieldUntilTick = mob.m_9236_().m_46467_() + TeamConfig.COMMON.guerrillaHideDuration.get();
                    }
                    // Mark the interruption in persistent data
                    try { mob.getPersistentData().m_128379_("tm_ambush_interrupted", true); } catch (Throwable ignored) {}
                    return false;
                }
            }
        }
        // Soft-yield window active: don't resume until it expires
        if (mob.m_9236_() != null && mob.m_9236_().m_46467_() < softYieldUntilTick) {
            return false;
        }
        // HOLD-TIME CHECK: if not retreating and now charging/aggro, apply soft-yield
        if (mob.m_9236_() != null && currentPhase != GuerrillaPhase.RETREAT) {
            LivingEntity vt = mob.m_5448_();
            boolean hostileTarget = vt != null && vt.m_6084_() && isValidThreat(vt, teamId);
            boolean charging = mob.m_6117_() && isRangedCombatant();
            if (hostileTarget || charging) {
                long now = mob.m_9236_().m_46467_();
                long dur = TeamConfig.COMMON.guerrillaShootDurationMax.get();
                // Apply soft-yield so vanilla/combat goals can take over immediately
                if (now >= softYieldUntilTick) {
                    softYieldUntilTick = now + dur;
                    if (TeamConfig.COMMON.debug.get()) {
                        TeamManagementMod.LOGGER.debug("[Guerrilla] {} - SOFT-YIELD (hold): target/charging detected, yielding until {}",
                            mob.m_7755_().getString(), softYieldUntilTick);
                    }
                }
                return false;
            }
        }
        return true;
    }
    
    @Override
    public void m_8037_() {
        if (coverPos == null) return;
        
        // GUERRILLA STATE MACHINE
        switch (currentPhase) {
            case AMBUSH -> tickAmbushPhase();
            case ATTACK -> tickAttackPhase();
            case RETREAT -> tickRetreatPhase();
        }
    }
    
    // ========== PHASE: AMBUSH ==========
    private void tickAmbushPhase() {
        // Check for nearby enemies to attack
        long currentTick = mob.m_9236_().m_46467_();
        LivingEntity enemy = null;
        // The full scan runs at most once per 10 ticks. A cached enemy is dropped once it is no
        // longer alive or goes beyond detection range, with squared distances compared: a range of
        // 24 means more than 576.
        if (currentTick - lastEnemyCheckTick >= 10) {
            enemy = findNearbyEnemy();
            cachedNearbyEnemy = enemy;
            lastEnemyCheckTick = currentTick;
        } else {
            enemy = cachedNearbyEnemy;
            // validate cached entity is still alive & close enough
            if (enemy != null) {
                if (!enemy.m_6084_() || mob.m_20280_(enemy) > TeamConfig.COMMON.ambushDetectionRange.get() * TeamConfig.COMMON.ambushDetectionRange.get()) {
                    cachedNearbyEnemy = null;
                    enemy = null;
                }
            }
        }
        // Fallback: If last attacker (not team) just hurt us but nearby scan missed them (edge cases), trigger reaction
        LivingEntity hurtBy = mob.m_21188_();
        // A valid recent attacker overrides whatever the scan found.
        if (hurtBy != null && hurtBy.m_6084_()) {
            int teamId = TeamManager.getTeamId(mob.m_20148_());
            if (isValidThreat(hurtBy, teamId)) enemy = hurtBy;
        }
        
        if (enemy == null) {
            // Fallback: adopt vanilla-acquired hostile target even without recent hurt
            LivingEntity vanillaTarget = mob.m_5448_();
            if (vanillaTarget != null && vanillaTarget.m_6084_()) {
                int teamId = TeamManager.getTeamId(mob.m_20148_());
                if (isValidThreat(vanillaTarget, teamId)) {
                    enemy = vanillaTarget;
                    if (TeamConfig.COMMON.debug.get()) {
                        TeamManagementMod.LOGGER.info("[Guerrilla] {} - AMBUSH adopting vanilla target {}",
                                mob.m_7755_().getString(), vanillaTarget.m_7755_().getString());
                    }
                }
            }
        }

        if (enemy != null) {
            // The phase stays AMBUSH and the cover move below is skipped for this tick. The enemy
            // is found again next tick.
            if (!ReactionController.canReactToEnemy(mob, enemy)) {
                return; // hold position this tick; re-evaluate next tick
            }
            currentTarget = enemy;
            currentPhase = GuerrillaPhase.ATTACK;
            // Random attack duration for unpredictability (clamp to avoid IllegalArgumentException)
            int min = TeamConfig.COMMON.guerrillaShootDurationMin.get();
            int max = TeamConfig.COMMON.guerrillaShootDurationMax.get();
            if (max < min) max = min;
            // The burst length is min plus a random value from 0 to max - min. With min 40 and max
            // 100 that gives 40 to 100 ticks. If max is below min it is raised to min: min 60 and
            // max 20 gives exactly 60.
            attackTicksRemaining = min + mob.m_217043_().m_188503_(Math.max(1, max - min + 1));
            engageLostGraceTicksRemaining = TeamConfig.COMMON.guerrillaEngageLostTargetGraceTicks.get();
            mob.m_6710_(currentTarget);
            mob.m_21561_(true);
            // Align behavior: if we have line-of-sight, stop and shoot; otherwise allow navigation
            boolean hasLos = false;
            try { hasLos = DetectionUtil.hasSmartLineOfSight(mob, currentTarget); } catch (Throwable ignored) {}
            if (hasLos) {
                mob.m_21573_().m_26573_();
            }
            // Arm soft-yield for the duration of this ATTACK burst
            if (mob.m_9236_() != null) {
                // If another goal takes over mid-burst, this window keeps the ambush from
                // restarting before the burst would have ended.
                softYieldUntilTick = mob.m_9236_().m_46467_() + attackTicksRemaining;
            }
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.info("[Guerrilla] {} - AMBUSH → ATTACK: Detected enemy {} at dist {}",
                    mob.m_7755_().getString(), enemy.m_7755_().getString(), (int) mob.m_20270_(enemy));
                TeamManagementMod.LOGGER.debug("[Guerrilla] {} - ATTACK: {} LoS; {} navigation",
                    mob.m_7755_().getString(),
                    hasLos ? "has" : "no",
                    hasLos ? "stopping" : "allowing");
                if (mob.m_9236_() != null) {
                    TeamManagementMod.LOGGER.debug("[Guerrilla] {} - SOFT-YIELD until tick {} ({} ticks)",
                        mob.m_7755_().getString(), softYieldUntilTick, attackTicksRemaining);
                }
            }
            return;
        }
        
        // Check if we're at cover
        boolean atCover = isAtCover();
        if (atCover) {
            ticksInPosition++;
            
            // Stop moving
            mob.m_21573_().m_26573_();
            
            // Look toward team fire zone (or last threat) while hiding
            Vec3 lookPos = (fireZone != null) ? fireZone : ((threatAtStart != null) ? threatAtStart.pos : coverPos);
            mob.m_21563_().m_24946_(lookPos.f_82479_, lookPos.f_82480_ + 1.0, lookPos.f_82481_);

            // Settled summary log (once per cover until moved away)
            if (TeamConfig.COMMON.debug.get() && !settledLogged && ticksInPosition >= 10) {
                TeamManagementMod.LOGGER.info("[Guerrilla] {} - SETTLED at cover ({}, {}, {})",
                        mob.m_7755_().getString(), (int) coverPos.f_82479_, (int) coverPos.f_82480_, (int) coverPos.f_82481_);
                settledLogged = true;
            }
            // Re-evaluate cover periodically in case the team fire zone updated
            ticksSinceLastEval++;
            // Two gates, both 100 ticks. The counter only advances while the mob sits at cover,
            // and the tick gap guards against re-evaluating twice within 100 ticks.
            int reeval = 100;
            if (ticksSinceLastEval >= reeval) {
                if (currentTick - lastCoverReevaluationTick >= reeval) {
                    reevaluateCover();
                    lastCoverReevaluationTick = currentTick;
                }
                ticksSinceLastEval = 0;
            }
        } else {
            ticksInPosition = 0;
            settledLogged = false;
            
            // Move to cover if not already navigating
            if (mob.m_21573_().m_26571_()) {
                TacticalCoverPlanner.moveToCover(mob, coverPos, 1.05);
            }
        }
    }
    
    // ========== PHASE: ATTACK ==========
    private void tickAttackPhase() {
        if (currentTarget == null || !currentTarget.m_6084_()) {
            // If our vanilla target still valid, adopt and continue
            LivingEntity vt = mob.m_5448_();
            // A vanilla target that is still valid becomes the new target without ending the burst
            // or its timer.
            if (vt != null && vt.m_6084_() && isValidThreat(vt, TeamManager.getTeamId(mob.m_20148_()))) {
                currentTarget = vt;
            } else {
                // Grace window without a valid target to allow vanilla retarget
                if (engageLostGraceTicksRemaining > 0) {
                    engageLostGraceTicksRemaining--;
                } else {
                    // Target defeated or invalid, retreat to cover
                    currentPhase = GuerrillaPhase.RETREAT;
                    retreatTicksRemaining = TeamConfig.COMMON.guerrillaHideDuration.get();
                    retreatTarget = coverPos;
                    mob.m_6710_(null);
                    mob.m_21561_(false);
                    attackSubphase = null;
                    peekTargetPos = null;
                    peekStopTick = 0;
                    
                    if (TeamConfig.COMMON.debug.get()) {
                        TeamManagementMod.LOGGER.info("[Guerrilla] {} - ATTACK → RETREAT: Target {} defeated or timeout",
                            mob.m_7755_().getString(), vt != null ? vt.m_7755_().getString() : (currentTarget != null ? currentTarget.m_7755_().getString() : "unknown"));
                    }
                    return;
                }
            }
        }
        
        // Look at target (always), but movement only for melee
        boolean isRanged = isRangedCombatant();
        mob.m_21563_().m_24946_(currentTarget.m_20185_(), currentTarget.m_20188_(), currentTarget.m_20189_());
        
        if (!isRanged) {
            // Melee: hold position beyond hold distance, close in within it
            double distToEnemy = mob.m_20280_(currentTarget);
            // Squared distances are compared, so a hold distance of 6 means more than 36.
            double holdDist = TeamConfig.COMMON.guerrillaMeleeHoldDistance.get();
            if (distToEnemy > holdDist * holdDist) {
                // Beyond hold distance: stay in place
                mob.m_21573_().m_26573_();
            } else {
                // Within hold distance: move toward the target
                try {
                    Vec3 p = currentTarget.m_20182_();
                    NavLimiter.maybeMoveTo(mob, p.f_82479_, p.f_82480_, p.f_82481_, 1.2);
                } catch (Throwable ignored) {}
            }
        } else {
            // Ranged: keep the target set for the attack burst, then clear it and reset the attack state
            mob.m_6710_(currentTarget);
            mob.m_21561_(true);
        }
        // The burst counts down one tick per attack tick. At zero the target is cleared and the
        // mob retreats whether or not the enemy is down.
        attackTicksRemaining--;
        if (attackTicksRemaining <= 0) {
            currentPhase = GuerrillaPhase.RETREAT;
            retreatTicksRemaining = TeamConfig.COMMON.guerrillaHideDuration.get();
            retreatTarget = coverPos;
            mob.m_6710_(null);
            mob.m_21561_(false);
            attackSubphase = null;
            peekTargetPos = null;
            peekStopTick = 0;
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.info("[Guerrilla] {} - ATTACK → RETREAT: Target {} defeated or timeout",
                    mob.m_7755_().getString(), currentTarget != null ? currentTarget.m_7755_().getString() : "unknown");
            }
        }
    }
    /**
     * Checks run from cheapest to broadest. The last one is a substring match on the item registry
     * path, so any path containing, say, "rifle" or "pistol" counts as ranged.
     */
    private boolean isRangedCombatant() {
        // Ranged if our mob implements RangedAttackMob or is a Pillager, or holds ranged weapon
        if (mob instanceof RangedAttackMob) return true;
        if (mob instanceof Pillager) return true;
        ItemStack main = mob.m_21205_();
        if (main == null || main.m_41619_()) return false;
        if (main.m_41720_() instanceof ProjectileWeaponItem) return true;
        UseAnim anim = main.m_41780_();
        if (anim == UseAnim.BOW || anim == UseAnim.CROSSBOW) return true;
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(main.m_41720_());
        if (key != null) {
            String p = key.m_135815_().toLowerCase(Locale.ROOT);
            return p.contains("gun") || p.contains("firearm") || p.contains("rifle") || p.contains("pistol") || p.contains("musket") || p.contains("shotgun");
        }
        return false;
    }
    
    // ========== PHASE: RETREAT ==========
    private void tickRetreatPhase() {
        // Keep retreating while time remains and the retreat target (if any) is not within 2 blocks
        if (retreatTicksRemaining > 0 && (retreatTarget == null || !(mob.m_20238_(retreatTarget) < 4.0))) {
            if (retreatTarget != null) {
                double distToRetreat = mob.m_20238_(retreatTarget);
                
                if (distToRetreat > 4.0) {
                    // Still retreating, move to position
                    TacticalCoverPlanner.moveToCover(mob, retreatTarget, 1.3); // Fast retreat
                } else {
                    mob.m_21573_().m_26573_();
                }
                
                // Progress is logged every 20 ticks.
                if (TeamConfig.COMMON.debug.get() && retreatTicksRemaining % 20 == 0) {
                    TeamManagementMod.LOGGER.debug("[Guerrilla] {} - RETREATING: Moving to new cover ({} ticks left)",
                        mob.m_7755_().getString(), retreatTicksRemaining);
                }
            }
            retreatTicksRemaining--;
            return;
        }
        
        // Retreat complete, return to AMBUSH at the retreat position
        coverPos = retreatTarget;
        currentPhase = GuerrillaPhase.AMBUSH;
        ticksInPosition = 0;
        currentTarget = null;
        
        if (TeamConfig.COMMON.debug.get()) {
            TeamManagementMod.LOGGER.info("[Guerrilla] {} - RETREAT → AMBUSH: Reached new ambush position",
                mob.m_7755_().getString());
        }
    }
    
    // ========== HELPER METHODS ==========
    private LivingEntity findNearbyEnemy() {
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        double range = TeamConfig.COMMON.ambushDetectionRange.get();
        // Global per-tick budget gate
        try {
            if (mob.m_9236_() instanceof ServerLevel sl) {
                // An empty budget counts as "no enemy". The caller caches that null, so no scan
                // happens again for 10 ticks.
                if (!TeamTickBudget.tryConsume(sl, teamId)) return null;
            }
        } catch (Throwable ignored) {}
        // Try enemy cache if enabled
        boolean useEnemyCache = false; try { useEnemyCache = TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfTickEnemyCacheEnabled.get(); } catch (Throwable ignored) {}
        // The mob's box is grown by the range on every axis, which makes a cube, not a sphere.
        // Candidates are still ranked by squared distance.
        AABB box = mob.m_20191_().m_82400_(range);
        if (useEnemyCache && mob.m_9236_() instanceof ServerLevel sl) {
            List<LivingEntity> cands = TeamEnemyQueryCache.getEnemies(sl, teamId, mob.m_20182_(), range, 16, 512);
            // An empty cache result returns at once, without falling back to a direct world query.
            if (cands.isEmpty()) return null;
            LivingEntity closest = null; double closestDist = Double.MAX_VALUE;
            for (LivingEntity entity : cands) {
                if (entity == null || !entity.m_6084_() || entity == mob || entity == leader) continue;
                // Cache results come back by radius, so they are checked against the box here as
                // well.
                if (!entity.m_20191_().m_82381_(box)) continue; // local culling
                if (!isValidThreat(entity, teamId)) continue;
                // Cover-aware perception gate: require visibility
                if (!DetectionUtil.isSeenBy(mob, entity)) continue;
                double dist = mob.m_20280_(entity);
                if (dist < closestDist) { closest = entity; closestDist = dist; }
            }
            return closest;
        }
        // Try per-tick entity cache
        boolean useTickCache = false; try { useTickCache = TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfTickEntityCacheEnabled.get(); } catch (Throwable ignored) {}
        List<LivingEntity> nearbyEntities;
        // On the tick-cache path, the box, threat and visibility checks run in the loop below. The
        // direct query already applied them in its predicate.
        if (useTickCache && mob.m_9236_() instanceof ServerLevel sl) {
            nearbyEntities = TickEntityQueryCache.getLiving(sl, mob.m_20182_(), range, 16, 512);
        } else {
            nearbyEntities = mob.m_9236_().m_6443_(
                LivingEntity.class,
                box,
                e -> {
                    if (e == mob || e == leader || !e.m_6084_()) return false;
                    if (!isValidThreat(e, teamId)) return false;
                    // Cover-aware perception gate: require visibility
                    return DetectionUtil.isSeenBy(mob, e);
                }
            );
        }
        
        if (nearbyEntities.isEmpty()) return null;
        
        // Find closest enemy
        LivingEntity closest = null;
        double closestDist = Double.MAX_VALUE;
        
        // The first three checks repeat what the direct query filtered; the cached list has not
        // been through them yet.
        for (LivingEntity entity : nearbyEntities) {
            if (entity == null || !entity.m_6084_() || entity == mob || entity == leader) continue;
            if (useTickCache && !entity.m_20191_().m_82381_(box)) continue;
            if (!isValidThreat(entity, teamId)) continue;
            if (useTickCache && !DetectionUtil.isSeenBy(mob, entity)) continue;
            double dist = mob.m_20280_(entity);
            if (dist < closestDist) {
                closest = entity;
                closestDist = dist;
            }
        }
        
        return closest;
    }
    
    private void findNewCoverPosition() {
        if (leader == null) return;
        
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        TeamOrders.ThreatInfo current = TeamOrders.getLastThreat(teamId);
        
        Vec3 newCover = null;
        if (current != null) {
            // Retreat search uses the fleeCover* tunables
            double radius = TeamConfig.COMMON.ambushCoverSearchRadius.get();
            int minH = TeamConfig.COMMON.fleeCoverMinBlockingHeight.get();
            int samples = TeamConfig.COMMON.fleeCoverMaxSamples.get();
            var plan = TacticalCoverPlanner.findTeamCover(
                    mob,
                    teamId,
                    TacticalCoverPlanner.Mode.AMBUSH,
                    leader.m_20182_(),
                    fireZone,
                    radius,
                    minH,
                    samples
            );
            newCover = plan.map(TacticalCoverPlanner.CoverPlan::position).orElse(null);
            if (newCover != null) {
                Vec3 threatDir = current.pos.m_82546_(leader.m_20182_());
                if (threatDir.m_82556_() > 1.0e-4) {
                    threatDir = threatDir.m_82541_();
                    Vec3 right = new Vec3(-threatDir.f_82481_, 0, threatDir.f_82479_).m_82541_();
                    // Deterministic per-member bias (no new state) using id+team
                    int teamId2 = TeamManager.getTeamId(mob.m_20148_());
                    long seed = (long) mob.m_19879_() * 1103515245L + (long) teamId2 * 1013904223L;
                    double sign = ((seed & 1L) == 0) ? -1.0 : 1.0;
                    double mag = 0.7 + ((seed >>> 1) & 0xF) / 16.0; // 0.7..1.6375
                    newCover = newCover.m_82549_(right.m_82490_(sign * mag));
                }
            }
            
            // Ensure new cover is different from current cover (at least 8 blocks away)
            if (newCover != null && newCover.m_82554_(coverPos) > 8.0) {
                retreatTarget = newCover;
                return;
            }
        }
        
        // Fallback: rotate around leader at different angle
        Vec3 leaderPos = leader.m_20182_();
        double angle = Math.toRadians(mob.m_217043_().m_188500_() * 360.0);
        double distance = 8.0 + mob.m_217043_().m_188500_() * 8.0;
        
        retreatTarget = leaderPos.m_82520_(
            Math.cos(angle) * distance,
            0,
            Math.sin(angle) * distance
        );
    }
    
    private void reevaluateCover() {
        // Resolve team
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        // Search cover between anchor and the current fire zone
        if (fireZone != null) {
            double radius = TeamConfig.COMMON.ambushCoverSearchRadius.get();
            int minH = TeamConfig.COMMON.ambushMinBlockingHeight.get();
            int samples = TeamConfig.COMMON.ambushMaxSamples.get();
            Vec3 anchorPos = (leader != null && leader.m_6084_()) ? leader.m_20182_() : mob.m_20182_();
            var plan = TacticalCoverPlanner.findTeamCover(
                mob,
                teamId,
                TacticalCoverPlanner.Mode.AMBUSH,
                anchorPos,
                fireZone,
                radius,
                minH,
                samples
            );
            Vec3 newCover = plan.map(TacticalCoverPlanner.CoverPlan::position).orElse(null);

            // New cover is only taken when it lies more than 5 blocks from the current spot.
            // Smaller changes in the planner's pick would otherwise make the mob shuffle between
            // nearby spots.
            if (newCover != null && newCover.m_82554_(coverPos) > 5.0) {
                // Reachability snap update: if we cannot path to reported cover, step to nearby reachable node around it
                newCover = snapCoverToReachable(newCover, anchorPos);
                coverPos = newCover;
                // Resetting the counters lets the settled log fire again at the new spot.
                ticksInPosition = 0;
                // Simple cover update log
                if (TeamConfig.COMMON.debug.get()) {
                    TeamManagementMod.LOGGER.info("[Guerrilla] {} - COVER UPDATED to ({}, {}, {})",
                            mob.m_7755_().getString(), (int) coverPos.f_82479_, (int) coverPos.f_82480_, (int) coverPos.f_82481_);
                }
                lastLoggedCover = coverPos;
                settledLogged = false;
            }
        }
    }
    
    /**
     * The mob counts as at cover within 1.5 blocks horizontally (compared as 2.25 squared) and 2
     * blocks vertically, so small slopes and steps still count.
     */
    private boolean isAtCover() {
        if (coverPos == null) return false;
        // Use squared horizontal distance to avoid sqrt
        double dx = mob.m_20185_() - coverPos.f_82479_;
        double dz = mob.m_20189_() - coverPos.f_82481_;
        double horiz = dx * dx + dz * dz;
        double dy = Math.abs(mob.m_20186_() - coverPos.f_82480_);
        return horiz <= (1.5 * 1.5) && dy <= 2.0;
    }
    
    /**
     * Three stages: the end of a direct path, then the first reachable end found around the spot,
     * then a random ring point 6 to 12 blocks around the anchor. Each path try uses up one attempt
     * from the scheduler. When it refuses, that stage gets no path, so a full refusal ends at the
     * ring point. The desired point comes back unchanged only when anchor is null.
     */
    private Vec3 snapCoverToReachable(Vec3 desired, Vec3 anchor) {
        if (desired == null) return null;
        // Try direct path
        PathNavigation nav = mob.m_21573_();
        Path path = null;
        if (PathTaskScheduler.tryConsumePathAttempt(mob.m_9236_())) {
            path = nav.m_26524_(desired.f_82479_, desired.f_82480_, desired.f_82481_, 0);
        }
        if (path != null) {
            Node end = path.m_77395_();
            if (end != null) {
                // Block coordinates of the end node are centred on x and z by adding 0.5.
                Vec3 snapped = new Vec3(end.f_77271_ + 0.5, end.f_77272_, end.f_77273_ + 0.5);
                // A snap is logged only when it moves the spot more than one block (squared
                // distance above 1).
                if (TeamConfig.COMMON.debug.get() && desired.m_82557_(snapped) > 1.0) {
                    TeamManagementMod.LOGGER.info("[Guerrilla] {} - COVER SNAP to reachable ({}, {}, {}) from ({}, {}, {})",
                            mob.m_7755_().getString(), (int) snapped.f_82479_, (int) snapped.f_82480_, (int) snapped.f_82481_,
                            (int) desired.f_82479_, (int) desired.f_82480_, (int) desired.f_82481_);
                }
                return snapped;
            }
        }
        // Search small neighborhood for reachable floor
        BlockPos base = new BlockPos((int) Math.floor(desired.f_82479_), (int) Math.floor(desired.f_82480_), (int) Math.floor(desired.f_82481_));
        BlockPos best = null;
        // Up to 100 offsets are tried: dy from -1 to 2, dx and dz from -2 to 2. The first one
        // whose path has an end node wins, and that end node is what is returned, which may not be
        // the offset that was asked for.
        for (int dy = -1; dy <= 2; dy++) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    BlockPos p = base.m_7918_(dx, dy, dz);
                    Path pth = null;
                    if (PathTaskScheduler.tryConsumePathAttempt(mob.m_9236_())) {
                        pth = nav.m_26524_(p.m_123341_(), p.m_123342_(), p.m_123343_(), 0);
                    }
                    if (pth != null && pth.m_77395_() != null) {
                        best = new BlockPos(pth.m_77395_().f_77271_, pth.m_77395_().f_77272_, pth.m_77395_().f_77273_);
                        Vec3 snapped = new Vec3(best.m_123341_() + 0.5, best.m_123342_(), best.m_123343_() + 0.5);
                        if (TeamConfig.COMMON.debug.get()) {
                            TeamManagementMod.LOGGER.info("[Guerrilla] {} - COVER NEARBY reachable at ({}, {}, {})",
                                    mob.m_7755_().getString(), (int) snapped.f_82479_, (int) snapped.f_82480_, (int) snapped.f_82481_);
                        }
                        return snapped;
                    }
                }
            }
        }
        // Fallback: randomize a spot on a ring around anchor
        if (anchor != null) {
            double angle = Math.toRadians(mob.m_217043_().m_188500_() * 360.0);
            double distance = 6.0 + mob.m_217043_().m_188500_() * 6.0; // 6..12
            Vec3 fallback = anchor.m_82520_(Math.cos(angle) * distance, 0, Math.sin(angle) * distance);
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.info("[Guerrilla] {} - COVER FALLBACK near anchor to ({}, {}, {})",
                        mob.m_7755_().getString(), (int) fallback.f_82479_, (int) fallback.f_82480_, (int) fallback.f_82481_);
            }
            return fallback;
        }
        return desired;
    }
    
    /**
     * Rules in order: training arenas are kept apart, bleeding players are ignored, the mob's own
     * team is never a threat, allied teams are excluded unless secretly hostile, and teamless
     * entities are excluded when passive targeting is prevented.
     */
    private boolean isValidThreat(LivingEntity entity, int teamId) {
        // Training isolation: deny cross-arena interactions
        if (TrainingIsolation.shouldDenyCrossArenaInteraction(mob, entity)) return false;
        // Skipped bleeding players are never targeted by this goal, even when they are hostile.
        if (entity instanceof Player p
                && PlayerReviveCompat.shouldIgnoreBleedingPlayerAsMobTarget(p)) return false;
        int targetTeam = TeamManager.getTeamId(entity.m_20148_());
        
        // Not same team
        if (targetTeam == teamId) return false;
        
        // Not allied team
        if (targetTeam != 0 && AllianceManager.isAllied(teamId, targetTeam)
                && !AllianceManager.isSecretHostile(teamId, targetTeam)) return false;

        // Respect global config guard for non-team entities
        if (TeamConfig.COMMON.preventPassiveTargeting.get() && targetTeam == 0) {
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.debug("[Guerrilla] {} ignoring non-team entity {} (prevent_passive_targeting=true)",
                        mob.m_7755_().getString(), entity.m_7755_().getString());
            }
            return false;
        }

        return true;
    }
    
    @Override
    public void m_8041_() {
        // Only cleanup if we're not just pausing for a higher-priority goal
        // If the team order changed away from AMBUSH, then clean up
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        // The order decides between a full reset and a pause. While it is still AMBUSH, this stop
        // came from a preemption or a soft-yield, and all state is kept for the next start.
        boolean orderStillAmbush = TeamOrders.getOrder(teamId) == TeamOrders.Order.AMBUSH;
        
        if (!orderStillAmbush) {
            // Order changed - full cleanup
            mob.m_21573_().m_26573_();
            
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.info("[Guerrilla] {} - AMBUSH STOP (team={}) clearing fireZone", mob.m_7755_().getString(), teamId);
            }
            
            coverPos = null;
            threatAtStart = null;
            leader = null;
            ticksInPosition = 0;
            ticksSinceLastEval = 0;
            
            // Reset guerrilla state
            currentPhase = GuerrillaPhase.AMBUSH;
            currentTarget = null;
            attackTicksRemaining = 0;
            retreatTicksRemaining = 0;
            retreatTarget = null;
            
            // Team suppression and this mob's fire zone are cleared only when the order has really
            // changed.
            TeamSuppressionGoal.clearSuppressionForTeam(teamId);
            // Clear fire zone only when the order truly changed
            fireZone = null;
            coverAnchorFireZone = null;
            lastLoggedCover = null;
            settledLogged = false;
            // Clearing the yield lets the goal start straight away if the AMBUSH order comes back.
            softYieldUntilTick = 0;
        }
        // If order still AMBUSH, we were just preempted - preserve our state
    }
}
