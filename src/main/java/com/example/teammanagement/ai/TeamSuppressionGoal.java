package com.example.teammanagement.ai;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.compat.PlayerReviveCompat;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.team.SquadCoordinator;
import com.example.teammanagement.team.TacticalReadinessPolicy;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamParticipationPolicy;
import com.example.teammanagement.team.TeamRole;
import com.example.teammanagement.util.SuppressionDummyUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * TEAM SUPPRESSION GOAL - All team members fire at spawned armor stand targets
 */
public class TeamSuppressionGoal extends Goal {

	private final Mob mob;
	private final RangedAttackMob rangedAttackMob;
	private LivingEntity leader;
	private LivingEntity target;
	private Vec3 fireZone;
	private boolean activationLogged = false;
	private int suppressionCooldownTicks = 0; // Cooldown to prevent spam restarts
	private boolean softYieldStop = false;    // soft yielding: don't clear target/nav
	private long suppressionStartGameTime = 0L; // when suppression started (for wave timing)
	private int waveGroup = 0;  // 0 = first-wave, 1 = second-wave (based on entity id parity)
	private boolean restingWave = false; // true if this group is currently cycling out
	private long lastWaveSlot = Long.MIN_VALUE;
	private int visibleEnemyScanCooldown = 0;
	private LivingEntity cachedVisibleEnemy = null;
	private long lastMaliceAddTick = -1L;
	
	/**
	 * Resolves the current adaptive visible-enemy scan interval based on server MSPT.
	 * Lower intervals when healthy, higher when under load for graceful degradation.
	 */
	private int tm_resolveEnemyScanIntervalTicks() {
		int interval = 15;
		try {
			if (mob != null && mob.level() != null && mob.level().getServer() != null) {
				double mspt = mob.level().getServer().getAverageTickTime();
				// Example: an average of 60 ms per tick falls in the 55-to-65 band and gives 30
				// ticks. A failure reading the server leaves 15, and the floor of 3 keeps the
				// interval positive.
				if (mspt >= 80.0) interval = 80;
				else if (mspt >= 65.0) interval = 60;
				else if (mspt >= 55.0) interval = 30;
			}
		} catch (Throwable ignored) {}
		return Math.max(3, interval);
	}
	private boolean tm_isVisibleCandidate(LivingEntity e) {
		if (e == null || !e.isAlive()) return false;
		try {
			final boolean fovOk;
			// Players and mobs must pass both detection and field of view; other entities only
			// field of view. Smart line of sight accepts the entity either way, and any exception
			// counts as not visible.
			if (e instanceof Player pl) {
				fovOk = DetectionUtil.canDetectPlayer(mob, pl) && DetectionUtil.isTargetInFov(mob, pl);
			} else if (e instanceof Mob m) {
				fovOk = DetectionUtil.canDetectMob(mob, m) && DetectionUtil.isTargetInFov(mob, m);
			} else {
				fovOk = DetectionUtil.isTargetInFov(mob, e);
			}
			return fovOk || DetectionUtil.hasSmartLineOfSight(mob, e);
		} catch (Throwable ignored) {
			return false;
		}
	}

	// Store armor stand targets per team
	private static final Map<Integer, List<LivingEntity>> TEAM_SUPPRESSION_TARGETS = new ConcurrentHashMap<>();

	// Store fire zone per team
	private static final Map<Integer, Vec3> TEAM_FIRE_ZONES = new ConcurrentHashMap<>();
	/**
	 * These are the UUIDs of stands spawned here. Any entity marked as a suppression dummy but
	 * missing from this set is discarded by scanForOrphanedArmorStands.
	 */
	private static final java.util.Set<java.util.UUID> TM_SUPPRESSION_STANDS = java.util.Collections
			.newSetFromMap(new ConcurrentHashMap<>());
	/**
	 * Holds the game time of the last orphan scan per dimension, used to throttle those scans.
	 */
	private static final java.util.Map<net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>, Long> TM_LAST_ORPHAN_SCAN_TICK = new ConcurrentHashMap<>();

	// Armor stand configuration
	private static final int SUPPRESSION_STAND_COUNT = 12;
	private static final double SUPPRESSION_SPREAD_RADIUS = 4.0; // spread armor stands so they don't overlap
	private static final double SUPPRESSION_MIN_SPACING = 2.0;
	/**
	 * Entities with this team id are always threats in isValidThreat, checked before the own-team
	 * and alliance rules.
	 */
	public static final int SUPPRESSION_TEAM_ID = Integer.MIN_VALUE;

	// Extended range for suppression - formations spread out
	private static final double MAX_SUPPRESSION_RANGE = 64.0;

	// Wave timing (ticks)
	private static final int WAVE_INITIAL_DELAY_TICKS = 20; // 1 second after command, allow everyone to start firing
														// simultaneously
	private static final int WAVE_HOLD_TICKS = 100; // ~5 seconds hold per wave
	private static final int PEEK_STOP_MARGIN_TICKS = 10; // stop 10 ticks before wave ends
	private static final int PEEK_LEAD_TICKS = 15; // stop this many ticks before hold ends

	public TeamSuppressionGoal(Mob mob) {
		this.mob = mob;
		if (mob instanceof RangedAttackMob ram) {
			this.rangedAttackMob = ram;
		} else {
			this.rangedAttackMob = null;
			if (TeamConfig.COMMON.debug.get()) {
				TeamManagementMod.LOGGER.warn(
						"[Suppression] Mob {} does not implement RangedAttackMob - suppression goal will not function",
						mob.getName().getString());
			}
		}
		// With no flags the goal never blocks, or is blocked by, MOVE, LOOK or TARGET goals. It
		// runs alongside them and steers the mob by setting target and rotation directly.
		this.setFlags(EnumSet.noneOf(Flag.class));
	}

	@Override
	public boolean canUse() {
		if (TeamConfig.COMMON.debug.get()) {
			TeamManagementMod.LOGGER.debug("[Suppression] {} - Checking if can use suppression goal",
					mob.getName().getString());
		}

		try {
			if (OffscreenAiUtil.shouldDisableDirectiveGoals(mob)) return false;
		} catch (Throwable ignored) {}
		try {
			if (com.example.teammanagement.downed.DownedManager.isEnabled() && com.example.teammanagement.downed.DownedManager.isDowned(mob)) return false;
		} catch (Throwable ignored) {}

		try {
			if (mob.getTags().contains("tm_reviving_lock")) return false;
		} catch (Throwable ignored) {}

		// The checks above return before the cooldown is decremented, so the cooldown only runs
		// down on polls that reach it. A value of 80 means 80 such polls, not 80 game ticks.
		if (!TeamParticipationPolicy.canReceiveSquadTask(mob)) return false;
		// Cooldown to prevent rapid restart loops
		if (suppressionCooldownTicks > 0) {
			suppressionCooldownTicks--;
			return false;
		}
		
		if (this.rangedAttackMob == null) {
			if (TeamConfig.COMMON.debug.get()) {
				TeamManagementMod.LOGGER.debug("[Suppression] {} - FAIL: Not a ranged mob", mob.getName().getString());
			}
			return false;
		}

		if (!TeamConfig.COMMON.ordersEnabled.get()) {
			return false;
		}

		int teamId = TeamManager.getTeamId(mob.getUUID());
		if (teamId <= 0) {
			return false;
		}

		// If leader is in combat, don't start suppression (let combat take priority)
		try {
			// A leader already fighting a live, real threat, either as target or as last attacker,
			// does not start. Other roles start regardless.
			if (TeamManager.getRole(mob.getUUID()) == TeamRole.LEADER) {
				LivingEntity cur = mob.getTarget();
				if (cur != null && cur.isAlive() && !isSuppressionTarget(cur) && isValidThreat(cur, teamId)) {
					return false;
				}
				LivingEntity lastAttacker = mob.getLastHurtByMob();
				if (lastAttacker != null && lastAttacker.isAlive() && !isSuppressionTarget(lastAttacker) && isValidThreat(lastAttacker, teamId)) {
					return false;
				}
			}
		} catch (Throwable ignored) {}

		TeamOrders.Order order = TeamOrders.getOrder(teamId);
		if (TeamOrders.getOrder(teamId) != TeamOrders.Order.SUPPRESSION) {
			if (TeamConfig.COMMON.debug.get()) {
				TeamManagementMod.LOGGER.debug("[Suppression] {} - FAIL: Wrong order: {} (need SUPPRESSION)",
						mob.getName().getString(), order);
			}
			return false;
		}

		if (SquadCoordinator.getPhase(teamId) != SquadCoordinator.Phase.SUPPRESSION) {
			return false;
		}

		if (!ReactionController.canReactToDirective(mob, TeamOrders.Order.SUPPRESSION)) {
			if (TeamConfig.COMMON.debug.get()) {
				TeamManagementMod.LOGGER.debug("[Suppression] {} - DELAYING reaction to suppression order (reaction window)",
						mob.getName().getString());
			}
			return false;
		}

		// The leader is cached here. It is later excluded from enemy scans, counted as friendly,
		// and checked for death or team change in canContinueToUse.
		leader = TeamManager.getLeaderEntity(teamId);
		if (leader == null || !leader.isAlive()) {
			if (TeamConfig.COMMON.debug.get()) {
				TeamManagementMod.LOGGER.debug("[Suppression] {} - FAIL: No valid leader", mob.getName().getString());
			}
			return false;
		}

		// Get fire zone
		Vec3 teamZone = TEAM_FIRE_ZONES.get(teamId);
		// removeTeamSuppressionTargets also drops the zone, so once a team's stands are cleared no
		// member can start until a zone is set again.
		if (teamZone == null) {
			if (TeamConfig.COMMON.debug.get()) {
				TeamManagementMod.LOGGER.debug("[Suppression] {} - FAIL: No fire zone registered for team {}",
						mob.getName().getString(), teamId);
			}
			return false;
		}

		// activationLogged is never reset, so this logs at most once per goal instance.
		if (!activationLogged) {
			if (TeamConfig.COMMON.debug.get()) {
				TeamManagementMod.LOGGER.info("[Suppression] {} - ACTIVATED! Fire zone at {}",
						mob.getName().getString(), teamZone);
			}
			activationLogged = true;
		}

		return true;
	}

	@Override
	public void start() {
		// Get fire zone from team registry
		int teamId = TeamManager.getTeamId(mob.getUUID());
		// fireZone is a snapshot. canContinueToUse compares it with the registry and ends the goal
		// when the zone moves more than 5 blocks, so start() runs again with the new zone. It must
		// be set before reserveSuppressionSlot, which does nothing when it is null.
		fireZone = TEAM_FIRE_ZONES.get(teamId);
		reserveSuppressionSlot(teamId);
		// Initialize wave timing
		suppressionStartGameTime = mob.level().getGameTime();
		// Even entity ids form group 0 and odd ids form group 1.
		waveGroup = (mob.getId() & 1);
		softYieldStop = false;
		restingWave = false;
		lastWaveSlot = Long.MIN_VALUE;
		visibleEnemyScanCooldown = 0;
		cachedVisibleEnemy = null;
		lastMaliceAddTick = -1L;
		// CRITICAL: Clear any old targets
		mob.setTarget(null);

		// Turn to face the fire zone (allow looking UP for floating armor stands)
		if (fireZone != null) {
			double dx = fireZone.x - mob.getX();
			double dz = fireZone.z - mob.getZ();
			// Minecraft yaw 0 faces +Z, hence the -90 offset. A target straight along +Z gives
			// atan2(1, 0) = 90 degrees, minus 90 = 0.
			float yaw = (float) (Math.atan2(dz, dx) * (180 / Math.PI)) - 90.0f;

			// Calculate pitch to look up and at armor stands
			double dy = (fireZone.y + 1.5) - (mob.getY() + mob.getEyeHeight());
			double horizontalDist = Math.sqrt(dx * dx + dz * dz);
			// Pitch is negated because negative pitch looks up. A point as far above the eyes as
			// it is away horizontally gives -45 degrees. The 1.5 lift matches the fallback look
			// point in tick().
			float pitch = (float) -(Math.atan2(dy, horizontalDist) * (180 / Math.PI));

			mob.setYRot(yaw);
			mob.setXRot(pitch);
			mob.setYBodyRot(yaw);
			mob.setYHeadRot(yaw);
		}

		if (TeamConfig.COMMON.debug.get()) {
			TeamManagementMod.LOGGER.warn(
					"[Suppression] {} - STARTED: Fire zone at {} (CLEARED ALL TARGETS + instant orient UP)",
					mob.getName().getString(), fireZone);
		}
	}

	@Override
	public boolean canContinueToUse() {
		try {
			if (com.example.teammanagement.downed.DownedManager.isEnabled() && com.example.teammanagement.downed.DownedManager.isDowned(mob)) return false;
		} catch (Throwable ignored) {}
		try {
			if (OffscreenAiUtil.shouldDisableDirectiveGoals(mob)) return false;
		} catch (Throwable ignored) {}
		int teamId = TeamManager.getTeamId(mob.getUUID());
		if (!TeamParticipationPolicy.canReceiveSquadTask(mob)) return false;
		TeamOrders.Order currentOrder = TeamOrders.getOrder(teamId);

		if (SquadCoordinator.getPhase(teamId) != SquadCoordinator.Phase.SUPPRESSION) {
			return false;
		}


// Stop suppression while reviving another player
try {
  if (mob.getTags().contains("tm_reviving_lock")) return false;
} catch (Throwable ignored) {}
// If fire zone changed significantly, restart suppression
		Vec3 zone = TEAM_FIRE_ZONES.get(teamId);
        // A removed zone (null) does not end the goal here.
        if (zone != null && this.fireZone != null) {
            double fireZoneDistChange = this.fireZone.distanceTo(zone);
            if (fireZoneDistChange > 5.0) {
                if (TeamConfig.COMMON.debug.get()) {
                    TeamManagementMod.LOGGER.warn(
                        "[Suppression] {} - Fire zone MOVED by {} blocks - RESTARTING goal",
                        mob.getName().getString(), String.format("%.1f", fireZoneDistChange));
                }
                return false; // Exit to force restart at the new location
            }
        }

		// If leader is currently fighting an enemy, stop suppression immediately (soft-yield)
		try {
			if (TeamManager.getRole(mob.getUUID()) == TeamRole.LEADER) {
				LivingEntity cur = mob.getTarget();
				if (cur != null && cur.isAlive() && !isSuppressionTarget(cur) && isValidThreat(cur, teamId)) {
					this.softYieldStop = true; // don't clear nav/target in stop()
					return false;
				}
			}
		} catch (Throwable ignored) {}

		LivingEntity lastAttacker = mob.getLastHurtByMob();
		if (lastAttacker != null && lastAttacker.isAlive()) {
			if (!DetectionUtil.isSeenBy(mob, lastAttacker)) {
				int attackerTeam = TeamManager.getTeamId(lastAttacker.getUUID());
				// Friendly means the same team, an allied team, or the cached leader. A teamless
				// attacker (id 0) is never treated as allied.
				boolean friendly = attackerTeam == teamId || (attackerTeam != 0 && AllianceManager.isAllied(teamId, attackerTeam)) || lastAttacker == leader;
				if (!friendly) {
					// When a reaction is not yet allowed the goal still ends, but without
					// reporting the threat, clearing stands or setting the cooldown.
					if (!ReactionController.canReactToEnemy(mob, lastAttacker)) {
						return false;
					}
					if (TeamConfig.COMMON.debug.get()) {
						TeamManagementMod.LOGGER.debug(
								"[Suppression] {} - YIELDING to flee: Attacked by unseen enemy {} (allowing flee goal + team coordination)",
								mob.getName().getString(), lastAttacker.getName().getString());
					}

					TeamOrders.reportThreat(teamId, lastAttacker.position(), lastAttacker.getName().getString(),
							mob.level().getGameTime(), lastAttacker.getUUID());

					// Clear suppression targets when aborting due to unseen attacker
					clearSuppressionForTeam(teamId);
					ReactionController.resetEnemy(mob);
					mob.setTarget(null);
					// Mark the interruption
					try {
						// This flag is stored in entity data for other code; nothing in this class
						// reads or clears it.
						mob.getPersistentData().putBoolean("tm_suppression_interrupted", true);
					} catch (Throwable ignored) {}
					suppressionCooldownTicks = 80; // 4 second cooldown before can restart
					return false;
				}
			}
		}

		// If badly wounded (<=25% HP), abort suppression
		float maxH = mob.getMaxHealth();
		// The maxH guard avoids dividing by zero. Example: max 20 and health 5 give 0.25, which
		// aborts.
		if (maxH > 0) {
			float hpRatio = mob.getHealth() / maxH;
			if (hpRatio <= 0.25f) {
				if (lastAttacker != null && lastAttacker.isAlive()) {
					TeamOrders.reportThreat(teamId, lastAttacker.position(), lastAttacker.getName().getString(),
							mob.level().getGameTime(), lastAttacker.getUUID());
				}
				// Cooldown before suppression can restart
				suppressionCooldownTicks = 80; // 4 seconds
				return false;
			}
		}

		// Stop suppressive fire if order changed
		if (currentOrder != TeamOrders.Order.SUPPRESSION) {
			if (TeamConfig.COMMON.debug.get()) {
				TeamManagementMod.LOGGER.info("[Suppression] {} - SUPPRESSIVE FIRE STOPPED: Order changed to {}",
						mob.getName().getString(), currentOrder);
			}
			// Team targets are not cleared here
			return false;
		}

		// Stop if leader died or left the team
		if (leader != null && (!leader.isAlive() || TeamManager.getTeamId(leader.getUUID()) != teamId)) {
			if (TeamConfig.COMMON.debug.get()) {
				TeamManagementMod.LOGGER.debug("[Suppression] {} - SUPPRESSIVE FIRE STOPPED: Leader invalid",
						mob.getName().getString());
			}
			return false;
		}

		// Stop if no ranged attack capability
		if (this.rangedAttackMob == null) {
			if (TeamConfig.COMMON.debug.get()) {
			    TeamManagementMod.LOGGER.info("[Suppression] {} - STOPPING: Lost ranged attack capability",
			        mob.getName().getString());
			}
			return false;
		}

		// Wave-based timing: after the initial delay, the two wave groups alternate resting each hold period
		long now = mob.level().getGameTime();
		int cfgDelay = com.example.teammanagement.config.TeamConfig.COMMON.suppressionWaveInitialDelay.get();
		int cfgHold = com.example.teammanagement.config.TeamConfig.COMMON.suppressionWaveHold.get();
		int cfgPeekStopMargin = com.example.teammanagement.config.TeamConfig.COMMON.suppressionPeekStopMargin.get();
		// Phase counts ticks since the initial delay ended, each hold period is one slot, and the
		// group whose parity equals slot % 2 rests. Example: start 1000, delay 20, hold 100. Ticks
		// 1020 to 1119 are slot 0, so even-id mobs rest and odd-id mobs fire. Ticks 1120 to 1219
		// are slot 1 and the roles swap. A hold of zero or less disables waves and nobody rests.
		long phase = now - (suppressionStartGameTime + cfgDelay);
		if (phase >= 0 && cfgHold > 0) {
			long slot = (phase / cfgHold);
			int activeWave = (int) (slot % 2);
			restingWave = (waveGroup == activeWave);
			if (restingWave) {
				// lastWaveSlot starts at Long.MIN_VALUE, so the first resting slot always differs
				// from it. Cover search and peek timing therefore run once when a rest slot
				// begins, not on every tick of it.
				if (this.lastWaveSlot != slot) {
					try {
						if (fireZone != null) {
							Vec3 hide = TacticalCoverPlanner.findTeamCover(mob, teamId,
									TacticalCoverPlanner.Mode.SUPPRESSION, mob.position(), fireZone, 12.0, 2, 32 * 1)
									.map(TacticalCoverPlanner.CoverPlan::position)
									.orElse(null);
							if (hide != null) {
								BlockPos hb = new BlockPos((int) Math.floor(hide.x), (int) Math.floor(hide.y),
										(int) Math.floor(hide.z));
								boolean ok = false;
								// Pathing draws from a per-level attempt budget. When none is
								// left, or no path to the cover block exists, the mob stays where
								// it is but still gets its peek time.
								if (PathTaskScheduler.tryConsumePathAttempt(mob.level())) {
									ok = mob.getNavigation().createPath(hb, 0) != null;
								}
								if (ok) {
									TacticalCoverPlanner.moveToCover(mob, hide, 1.0);
								}
							}
							// Smooth peek: finish shooting slightly before the hold ends
							long peekUntil = now + Math.max(20, cfgHold - cfgPeekStopMargin);
							mob.getPersistentData().putLong("TM_SuppressPeekUntil", peekUntil);
							try { SuppressionPeekCache.set(mob, peekUntil); } catch (Throwable ignored) {}
						}
					} catch (Throwable ignored) {}
					if (TeamConfig.COMMON.debug.get()) {
						TeamManagementMod.LOGGER.info(
								"[Suppression] {} - SOFT-YIELD wave hold for {} ticks (wave {})",
								mob.getName().getString(), cfgHold, waveGroup);
					}
				}
			} else {
				this.softYieldStop = false;
			}
			lastWaveSlot = slot;
		} else {
			// initial delay: keep both unmarked; allow all to act
			restingWave = false;
		}

		return true;
	}

	@Override
	public void tick() {
		if (this.rangedAttackMob == null) {
			return;
		}
		int teamId = TeamManager.getTeamId(mob.getUUID());
		// Passive malice sampler for enemies near the suppression fire zone
		if (fireZone != null && TeamConfig.COMMON.enableMalice.get()) {
			long nowTick = mob.level().getGameTime();
			// This samples at most every 10 ticks, and each entry lives 40 ticks, so about four
			// overlap at the zone. Weight and radius are 2.5 and 1.5 times the configured enemy
			// values; a weight of 4 gives 10.0.
			if (lastMaliceAddTick < 0L || (nowTick - lastMaliceAddTick) >= 10L) {
				lastMaliceAddTick = nowTick;
				double weight = (double) TeamConfig.COMMON.maliceEnemyWeight.get() * 2.5D;
				double radius = (double) TeamConfig.COMMON.maliceEnemyRadius.get() * 1.5D;
				long ttl = nowTick + 40L;
				MaliceHeatmap.add(mob.level(), fireZone.x, fireZone.y, fireZone.z, weight, radius, ttl);
			}
		}

		// Counter-attack priority: if we were just hit by a hostile attacker, engage immediately
		LivingEntity lastAttackerNow = mob.getLastHurtByMob();
		if (lastAttackerNow != null && lastAttackerNow.isAlive() && isValidThreat(lastAttackerNow, teamId)) {
			if (!ReactionController.canReactToEnemy(mob, lastAttackerNow)) {
				return;
			}
			mob.getNavigation().stop();
			mob.setTarget(lastAttackerNow);
			mob.setLastHurtByMob(lastAttackerNow);
			mob.setAggressive(true);
			TeamOrders.reportThreat(teamId, lastAttackerNow.position(), lastAttackerNow.getName().getString(), mob.level().getGameTime(), lastAttackerNow.getUUID());
			return;
		}

		// CRITICAL: Scan for visible enemies in fire zone
		LivingEntity enemy = findVisibleEnemy();
		if (enemy != null) {
			if (!ReactionController.canReactToEnemy(mob, enemy)) {
				return;
			}
			// FOUND ENEMY - TARGET THEM!
			mob.setTarget(enemy);  // Lock on to enemy, not stand
			// Recording the enemy as last attacker makes later ticks take the counter-attack
			// branch above while it stays alive and a valid threat. It also feeds the
			// unseen-attacker check in canContinueToUse if the enemy later counts as unseen there.
			mob.setLastHurtByMob(enemy);
			mob.setAggressive(true);
			TeamOrders.reportThreat(teamId, enemy.position(), enemy.getName().getString(), mob.level().getGameTime(), enemy.getUUID());

			// Periodic debug log while engaging an enemy
			if (TeamConfig.COMMON.debug.get() && mob.tickCount % 20 == 0) {
				TeamManagementMod.LOGGER.warn("[Suppression] \u2605\u2605\u2605 {} PRIORITY TARGET: {} at {}m - ENGAGING!",
						mob.getName().getString(), enemy.getName().getString(),
						String.format("%.1f", mob.distanceTo(enemy)));
			}

			return;
		} else {
			// No enemy found - set armor stand as target if we don't have a better target
			LivingEntity currentTarget = mob.getTarget();

			// Validate current target isn't a stale armor stand
			if (currentTarget != null && currentTarget.isAlive() && isSuppressionTarget(currentTarget)) {
				// Check if this armor stand is still near the fire zone
				if (fireZone != null) {
					double distToFireZone = currentTarget.position().distanceTo(fireZone);
					// Stands more than 8 blocks from the zone belong to an older zone. The same
					// 8-block rule applies in performSuppressiveFire and
					// findBestSuppressionTarget.
					if (distToFireZone > 8.0) {
						// STALE ARMOR STAND - CLEAR IT!
						if (TeamConfig.COMMON.debug.get()) {
							TeamManagementMod.LOGGER.warn(
									"[Suppression] {} - STALE armor stand detected in tick() ({}m from fire zone) - CLEARING",
									mob.getName().getString(), String.format("%.1f", distToFireZone));
						}
						mob.setTarget(null);
						currentTarget = null; // Clear local var too
					}
				}
			}

			Vec3 lookTarget = null;

			if (currentTarget != null && currentTarget.isAlive()) {
				// We have a valid target - look at it
				lookTarget = currentTarget.position().add(0, 0.9, 0);
			} else {
				// No valid target - try to find registered armor stands
				List<LivingEntity> targets = TEAM_SUPPRESSION_TARGETS.get(teamId);
				if (targets != null && !targets.isEmpty()) {
					for (LivingEntity stand : targets) {
						if (stand != null && stand.isAlive()) {
							lookTarget = stand.position().add(0, 0.9, 0);
							break; // Just grab first valid one
						}
					}
				}

				// If no armor stands found, use fire zone position directly
				if (lookTarget == null && fireZone != null) {
					lookTarget = new Vec3(fireZone.x, fireZone.y + 1.5, fireZone.z);
				}
			}

			if (lookTarget != null) {
				// Look at the target
				mob.getLookControl().setLookAt(lookTarget.x, lookTarget.y, lookTarget.z, 30.0F, 30.0F);

				// FORCE MOB TO ROTATE HEAD TO AIM AT TARGET
				double dx = lookTarget.x - mob.getX();
				double dy = lookTarget.y - mob.getEyeY();
				double dz = lookTarget.z - mob.getZ();
				double horizontalDist = Math.sqrt(dx * dx + dz * dz);

				float targetYaw = (float) (Math.atan2(dz, dx) * (180 / Math.PI)) - 90.0f;
				float targetPitch = (float) -(Math.atan2(dy, horizontalDist) * (180 / Math.PI));

				// Smoothly rotate towards target (important for crossbows/bows!)
				float currentYaw = mob.getYRot();
				float currentPitch = mob.getXRot();

				// wrapDegrees gives the shortest turn: from 170 to -170 the difference is 20, not
				// -340.
				float yawDiff = Mth.wrapDegrees(targetYaw - currentYaw);
				float pitchDiff = Mth.wrapDegrees(targetPitch - currentPitch);

				// Rotation speed (fraction of the remaining angle per tick) - slower for more natural look
				float rotationSpeed = mob.getMainHandItem().getItem().toString().contains("crossbow") ? 0.6f : 0.3f;

				mob.setYRot(currentYaw + (yawDiff * rotationSpeed));
				mob.setXRot(currentPitch + (pitchDiff * rotationSpeed));

				// Update head and body rotation to match (for arms aiming properly)
				mob.setYHeadRot(mob.getYRot());
				mob.setYBodyRot(mob.getYRot());

				// DEBUG: Log rotation state periodically
				if (TeamConfig.COMMON.debug.get() && mob.tickCount % 20 == 0) {
					if (Math.abs(yawDiff) > 5 || Math.abs(pitchDiff) > 5) {
						TeamManagementMod.LOGGER.info(
								"[Suppression] {} - Rotating toward target: Yaw diff={}, Pitch diff={}",
								mob.getName().getString(), String.format("%.1f\u00b0", yawDiff),
								String.format("%.1f\u00b0", pitchDiff));
					}
				}
			}

			// Check if team is actively engaging an enemy seen by others
			boolean hasRecentThreat = false;
			TeamOrders.ThreatInfo threat = TeamOrders.getLastThreat(teamId);
			if (threat != null) {
				long currentTime = mob.level().getGameTime();
				hasRecentThreat = (currentTime - threat.time) < 200; // 10 second window
			}

			LivingEntity curTgtForLock = mob.getTarget();
			boolean hasCombatTarget = curTgtForLock != null && curTgtForLock.isAlive();

			// While a team threat is under 200 ticks old, or the mob has a live target, navigation
			// is left running.
			if (!hasRecentThreat && !hasCombatTarget) {
				mob.getNavigation().stop();
				// Ensure they don't drift
				mob.setDeltaMovement(0, mob.getDeltaMovement().y, 0);
			}

			// DEBUG: Log position tracking
			if (TeamConfig.COMMON.debug.get() && mob.tickCount % 60 == 0) {
				TeamManagementMod.LOGGER.info("[Suppression] {} - Locked in place (no movement)",
						mob.getName().getString());
			}

			// DEBUG: Verify armor stand registry periodically
			if (TeamConfig.COMMON.debug.get() && mob.tickCount % 40 == 0) {
				List<LivingEntity> targets = TEAM_SUPPRESSION_TARGETS.get(teamId);
				if (targets != null) {
					long aliveCount = targets.stream().filter(t -> t != null && t.isAlive()).count();
					TeamManagementMod.LOGGER.debug(
							"[Suppression] {} - Team {} has {} armor stand targets ({} alive)",
							mob.getName().getString(), teamId, targets.size(), aliveCount);
				} else {
					TeamManagementMod.LOGGER.debug(
							"[Suppression] {} - Team {} has NO armor stand targets in registry",
							mob.getName().getString(), teamId);
				}
			}

			// Continue with normal suppression firing (will target armor stands)
			performSuppressiveFire();

		}
		// Reached only from the no-enemy branch. Ticks spent engaging an enemy, or waiting on a
		// reaction, never mark readiness.
		markSuppressionReadiness();
	}

	/**
	 * Check if entity is a valid suppression target (armor stand or zombie training dummy)
	 */
	private boolean isSuppressionTarget(LivingEntity entity) {
		if (entity == null) {
			return false;
		}

		return SuppressionDummyUtil.isSuppressionDummy(entity);
	}

	private void performSuppressiveFire() {
		int teamId = TeamManager.getTeamId(mob.getUUID());
		if (!TeamParticipationPolicy.canReceiveSquadTask(mob)) return;

		// During resting wave: keep a real combat target, otherwise drop the suppression target
		if (restingWave) {
			// A real target is alive, not an armor stand and not a suppression dummy. During rest
			// it is kept, and anything else is dropped so the resting group does not fire at
			// stands.
			LivingEntity existing = mob.getTarget();
			if (existing != null && existing.isAlive() && !(existing instanceof ArmorStand) && !isSuppressionTarget(existing)) {
				mob.setAggressive(true);
				return;
			}
			mob.setTarget(null);
			return;
		}

		// Check if we have a VALID player target (not armor stand)
		LivingEntity existing = mob.getTarget();
		if (existing != null && existing.isAlive() && !(existing instanceof ArmorStand) && !isSuppressionTarget(existing)) {
			mob.setAggressive(true);
			return;
		}

		// Get team suppression targets
		List<LivingEntity> suppressionTargets = TEAM_SUPPRESSION_TARGETS.get(teamId);
		LivingEntity suppressionTarget = findBestSuppressionTarget(suppressionTargets);

		// Only target armor stands near the fire zone and in range
		if (suppressionTarget != null && suppressionTarget.isAlive()) {
			// Verify it's still at the fire zone (safety check)
			if (fireZone != null) {
				double distToFireZone = suppressionTarget.position().distanceTo(fireZone);
				if (distToFireZone > 8.0) {
					// Armor stand moved/removed - clear it
					if (TeamConfig.COMMON.debug.get()) {
						TeamManagementMod.LOGGER.warn(
								"[Suppression] {} - Armor stand is {} blocks from fire zone - STALE TARGET, SKIPPING",
								mob.getName().getString(), String.format("%.1f", distToFireZone));
					}
					mob.setTarget(null);
					return; // Don't target it
				}
			}

			double distance = mob.distanceTo(suppressionTarget);
			double cfgMaxRange = com.example.teammanagement.config.TeamConfig.COMMON.suppressionMaxRange.get();

			// Distance here is in blocks, not squared, and is compared with the configured range
			// rather than MAX_SUPPRESSION_RANGE.
			if (distance > cfgMaxRange) {
				// Too far - don't target it
				if (TeamConfig.COMMON.debug.get() && mob.tickCount % 40 == 0) {
					TeamManagementMod.LOGGER.debug("[Suppression] {} - Armor stand too far ({}), not targeting",
							mob.getName().getString(), String.format("%.1f", distance));
				}
				mob.setTarget(null);
				return;
			}

			if (TeamConfig.COMMON.debug.get() && mob.tickCount % 40 == 0) {
				int standTeam = TeamManager.getTeamId(suppressionTarget.getUUID());
				TeamManagementMod.LOGGER.info(
						"[Suppression] {} (team {}) - Targeting armor stand (team {}) at distance {}",
						mob.getName().getString(), teamId, standTeam, String.format("%.1f", distance));
			}

			// Set the target, remembering the previous one for logging
			LivingEntity oldTarget = mob.getTarget();
			mob.setTarget(suppressionTarget);
			mob.setAggressive(true);

			// CRITICAL: Freeze movement but maintain vertical velocity for flying mobs
			mob.getNavigation().stop();
			mob.setDeltaMovement(0, mob.getDeltaMovement().y, 0);

			if (oldTarget != suppressionTarget) {
				if (TeamConfig.COMMON.debug.get()) {
					TeamManagementMod.LOGGER.warn(
							"[Suppression] \u2605\u2605\u2605 {} SWITCHING TARGET: {} -> armor stand at {}",
							mob.getName().getString(), oldTarget != null ? oldTarget.getName().getString() : "NULL",
							String.format("%.1fm", distance));
				}
			} else {
				// Same target - just a periodic confirmation log
				if (mob.tickCount % 40 == 0 && TeamConfig.COMMON.debug.get()) {
					TeamManagementMod.LOGGER.info(
							"[Suppression] \u2605 {} maintaining target: armor stand at {}",
							mob.getName().getString(), String.format("%.1fm", distance));
				}
			}
		} else {
			// No valid targets available
			if (TeamConfig.COMMON.debug.get() && mob.tickCount % 40 == 0) {
				TeamManagementMod.LOGGER.warn(
						"[Suppression] {} - NO TARGETS AVAILABLE (suppressionTarget was null or dead)",
						mob.getName().getString());
			}
			mob.setTarget(null);
		}
	}

	private void reserveSuppressionSlot(int teamId) {
		if (teamId <= 0 || fireZone == null) {
			return;
		}
		// Game time falls back to 0 if the level cannot be read. The slot is reserved once per
		// start, at the position the mob started from.
		long now = 0L;
		try { now = mob.level().getGameTime(); } catch (Throwable ignored) {}
		java.util.UUID target = null;
		try {
			target = com.example.teammanagement.team.SquadCoordinator.getPrimaryTargetUuid(teamId);
		} catch (Throwable ignored) {}
		com.example.teammanagement.team.SquadCoordinator.reserveSlot(
				teamId,
				mob,
				com.example.teammanagement.team.SquadCoordinator.TaskType.SUPPRESS,
				com.example.teammanagement.team.SquadCoordinator.SlotType.FIRING_LANE,
				mob.position(),
				target,
				now,
				120);
	}

	private void markSuppressionReadiness() {
		if (fireZone == null) return;
		SquadCoordinator.TaskTicket ticket = SquadCoordinator.getTaskTicket(mob.getUUID());
		boolean clearRay = hasClearRayToFireZone();
		// The lane check and the clear-ray test both aim 1.2 above the zone, the height the stand
		// pattern is centred on.
		boolean laneSafe = TacticalReadinessPolicy.isLaneSafe(
				mob.getEyePosition(1.0F),
				fireZone.add(0.0D, 1.2D, 0.0D),
				friendlyLanePositions(TeamManager.getTeamId(mob.getUUID())),
				1.25D);
		if (SquadCoordinator.isTaskReady(ticket, mob.position(), 9.0D, clearRay, laneSafe)) {
			SquadCoordinator.markTaskReady(mob.getUUID());
			long now = currentGameTime();
			int teamId = TeamManager.getTeamId(mob.getUUID());
			SquadCoordinator.expireStaleTickets(teamId, now);
			if (SquadCoordinator.isTaskForceReady(
					teamId,
					SquadCoordinator.TaskType.SUPPRESS,
					1,
					0.34D)) {
				SquadCoordinator.beginCommitWindow(teamId, SquadCoordinator.TaskType.SUPPRESS, now, 80);
			}
		}
	}

	private long currentGameTime() {
		try { return mob.level().getGameTime(); } catch (Throwable ignored) { return 0L; }
	}

	private boolean hasClearRayToFireZone() {
		if (fireZone == null) return false;
		try {
			Vec3 from = mob.getEyePosition(1.0F);
			Vec3 to = fireZone.add(0.0D, 1.2D, 0.0D);
			// Only block collision shapes stop the ray, and fluids are ignored. A null result
			// counts as clear, and any exception counts as blocked.
			HitResult hit = mob.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
			return hit == null || hit.getType() == HitResult.Type.MISS;
		} catch (Throwable ignored) {
			return false;
		}
	}

	private List<Vec3> friendlyLanePositions(int teamId) {
		List<Vec3> positions = new ArrayList<>();
		// No team (id 0 or below) gives an empty list, so no friendly lane is considered.
		if (teamId <= 0) return positions;
		TeamManager.forEachMemberEntity(teamId, e -> {
			LivingEntity living = e;
			// Self, dead, non-participating, downed and reviving members are skipped. Each
			// remaining member contributes its mid-body point.
			if (living == mob || !living.isAlive()) return;
			if (!TeamParticipationPolicy.canReceiveSquadTask(living)) return;
			try { if (com.example.teammanagement.downed.DownedManager.isEnabled() && com.example.teammanagement.downed.DownedManager.isDowned(living)) return; } catch (Throwable ignored) {}
			try { if (living.getTags().contains("tm_reviving_lock")) return; } catch (Throwable ignored) {}
			positions.add(living.position().add(0.0D, living.getBbHeight() * 0.5D, 0.0D));
		});
		return positions;
	}

	/**
	 * Find closest valid target that is close to the fire zone.
	 * Prevents chasing stale long-lived suppression dummies.
	 */
	private LivingEntity findBestSuppressionTarget(List<LivingEntity> targets) {
		if (targets == null || targets.isEmpty())
			return null;

		// First filter: Remove stale/dead armor stands from the list
		List<LivingEntity> validTargets = new ArrayList<>();
		int staleCount = 0;

		// Null and dead entries are dropped. With no fire zone the 8-block filter is skipped and
		// every live target stays valid.
		for (LivingEntity target : targets) {
			if (target != null && target.isAlive()) {
				// Check if this armor stand is still near the fire zone
				if (fireZone != null) {
					double distToFireZone = target.position().distanceTo(fireZone);
					if (distToFireZone > 8.0) {
						// Armor stand is too far from fire zone - it's stale
						staleCount++;
						continue;
					}
				}
				validTargets.add(target);
			}
		}

		if (validTargets.isEmpty()) {
			return null;
		}

		// Second: Find closest valid target
		LivingEntity closest = null;
		double closestDist = Double.MAX_VALUE;

		for (LivingEntity target : validTargets) {
			// Squared distance keeps the same order as distance, and ties keep the earlier list
			// entry.
			double dist = mob.distanceToSqr(target);
			if (dist < closestDist) {
				closestDist = dist;
				closest = target;
			}
		}

		return closest;
	}

	/**
	 * Find the closest visible enemy near the fire zone or the mob
	 */
	private LivingEntity findVisibleEnemy() {
		int teamId = TeamManager.getTeamId(mob.getUUID());
		if (fireZone == null) {
			return null;
		}
		// Prefer the reported world threat if it's already visible; otherwise maintain the prior target.
		try {
			// The reported threat is checked on every call, ignoring the scan cooldown, but it
			// must still pass isValidThreat and the visibility test.
			var threat = TeamOrders.getLastThreat(teamId);
			if (threat != null && threat.entityUuid != null) {
				LivingEntity reported = findReportedThreatEntity(threat);
				if (reported != null && reported.isAlive() && isValidThreat(reported, teamId) && tm_isVisibleCandidate(reported)) {
					cachedVisibleEnemy = reported;
					return reported;
				}
			}
		} catch (Throwable ignored) {}

		// Maintain last known visible enemy to avoid needless scans
		if (cachedVisibleEnemy != null) {
			try {
				if (!cachedVisibleEnemy.isAlive()) {
					cachedVisibleEnemy = null;
				} else if ((mob.tickCount % 5 == 0)) {
					boolean fovOk = false;
					if (cachedVisibleEnemy instanceof Player pl) {
						fovOk = DetectionUtil.canDetectPlayer(mob, pl) && DetectionUtil.isTargetInFov(mob, pl);
					} else if (cachedVisibleEnemy instanceof Mob m) {
						fovOk = DetectionUtil.canDetectMob(mob, m) && DetectionUtil.isTargetInFov(mob, m);
					} else {
						fovOk = DetectionUtil.isTargetInFov(mob, cachedVisibleEnemy);
					}
					if (!fovOk && !DetectionUtil.hasSmartLineOfSight(mob, cachedVisibleEnemy)) {
						cachedVisibleEnemy = null;
					}
				}
				if (cachedVisibleEnemy != null) return cachedVisibleEnemy;
			} catch (Throwable ignored) {
				cachedVisibleEnemy = null;
			}
		}
		// The cooldown only counts down on calls with no reported or cached enemy, because those
		// return earlier.
		if (this.visibleEnemyScanCooldown > 0) {
			this.visibleEnemyScanCooldown--;
			return null;
		}
		// The cooldown is reset before the tick-budget check, so a scan denied by the budget still
		// waits a full interval before retrying.
		this.visibleEnemyScanCooldown = tm_resolveEnemyScanIntervalTicks();
		double searchRadius = 24.0;

		double mobX = mob.getX();
		double mobY = mob.getY();
		double mobZ = mob.getZ();

		// Fire zone center
		double fx = fireZone.x;
		double fy = fireZone.y;
		double fz = fireZone.z;

		// These are squared limits: 256 is 16 blocks from the fire zone and 576 is 24 blocks from
		// the mob. An entity is kept if it lies inside either one.
		double fireLimit2 = 256.0;
		double mobLimit2 = 576.0;
		try {
			if (mob.level() instanceof ServerLevel sl) {
				if (!com.example.teammanagement.perf.TeamTickBudget.tryConsume(sl, teamId)) {
					return null;
				}
			}
		} catch (Throwable ignored) {}
		boolean useEnemyCache = false;
		try {
			useEnemyCache = TeamConfig.COMMON.perfEnabled.get()
					&& TeamConfig.COMMON.perfTickEnemyCacheEnabled.get();
		} catch (Throwable ignored) {}
		boolean useTickCache = false;
		try {
			useTickCache = TeamConfig.COMMON.perfEnabled.get()
					&& TeamConfig.COMMON.perfTickEntityCacheEnabled.get();
		} catch (Throwable ignored) {}
		// The search cube is the mob's box grown by 24 in every direction. Entities near the fire
		// zone but outside this cube are never candidates.
		AABB box = mob.getBoundingBox().inflate(searchRadius);
		final List<LivingEntity> entities;
		if (useEnemyCache && mob.level() instanceof ServerLevel sl) {
			entities = com.example.teammanagement.perf.TeamEnemyQueryCache
					.getEnemies(sl, teamId, mob.position(), searchRadius, 16, 512);
		} else if (useTickCache && mob.level() instanceof ServerLevel sl1) {
			entities = com.example.teammanagement.perf.TickEntityQueryCache.getLiving(sl1, mob.position(), searchRadius, 16, 512);
		} else {
			entities = mob.level().getEntitiesOfClass(LivingEntity.class, box, e -> e != null && e != mob
					&& e != leader && e.isAlive() && !(e instanceof ArmorStand));
		}
		LivingEntity closest = null;
		double closestDist = Double.MAX_VALUE;

		for (LivingEntity entity : entities) {
			if (entity == null || !entity.isAlive()) {
				continue;
			}

			if (entity == mob || entity == leader) {
				continue;
			}
			// Cache results are gathered by radius around the mob, and the box test keeps them
			// consistent with the direct query.
			if ((useTickCache || useEnemyCache) && !entity.getBoundingBox().intersects(box)) {
				continue;
			}
			if (entity instanceof ArmorStand) {
				continue;
			}

			// Skip friendly team members
			if (!useEnemyCache && !isValidThreat(entity, teamId)) {
				continue;
			}

			// Keep entities within 16 blocks of the fire zone or 24 blocks of the mob
			double dxF = entity.getX() - fx;
			double dyF = entity.getY() - fy;
			double dzF = entity.getZ() - fz;
			double d2F = dxF * dxF + dyF * dyF + dzF * dzF;

			double dxM = entity.getX() - mobX;
			double dyM = entity.getY() - mobY;
			double dzM = entity.getZ() - mobZ;
			double d2M = dxM * dxM + dyM * dyM + dzM * dzM;

			if (d2F > fireLimit2 && d2M > mobLimit2) {
				continue;
			}

			if (!tm_isVisibleCandidate(entity)) {
				continue;
			}

			double dist = mob.distanceToSqr(entity);
			if (dist < closestDist) {
				closestDist = dist;
				closest = entity;
			}
		}

		// Periodic debug log when an enemy is found
		if (TeamConfig.COMMON.debug.get() && closest != null && mob.tickCount % 20 == 0) {
			TeamManagementMod.LOGGER.warn("[Suppression] {} - ENEMY DETECTED in fire zone: {} at {}m",
					mob.getName().getString(), closest.getName().getString(), String.format("%.1f", Math.sqrt(closestDist)));
		}

		cachedVisibleEnemy = closest;

		return closest;
	}


	private LivingEntity findReportedThreatEntity(TeamOrders.ThreatInfo threat) {
		if (threat == null || threat.entityUuid == null || fireZone == null) return null;
		// min(64, 24) gives 24, so the box spans 48 blocks across and 16 blocks high around the
		// fire zone.
		double scanRadius = Math.min(MAX_SUPPRESSION_RANGE, 24.0D);
		AABB box = new AABB(
				fireZone.x - scanRadius, fireZone.y - 8.0D, fireZone.z - scanRadius,
				fireZone.x + scanRadius, fireZone.y + 8.0D, fireZone.z + scanRadius);
		try {
			if (mob.level() instanceof ServerLevel sl) {
				// The direct UUID lookup accepts the entity anywhere within 48 blocks of the mob,
				// regardless of the zone box. The caller still applies isValidThreat and
				// visibility.
				Entity ent = sl.getEntity(threat.entityUuid);
				if (ent instanceof LivingEntity le && le.isAlive()) {
					double r = 48.0D;
					if (mob.distanceToSqr(le) <= r * r) return le;
				}
			}
		} catch (Throwable ignored) {}
		boolean useTickCache = false;
		try {
			useTickCache = TeamConfig.COMMON.perfEnabled.get()
					&& TeamConfig.COMMON.perfTickEntityCacheEnabled.get();
		} catch (Throwable ignored) {}
		List<LivingEntity> entities;
		// The tick cache is queried around the mob, and the box test below narrows the results to
		// the zone box.
		if (useTickCache && mob.level() instanceof ServerLevel sl) {
			entities = com.example.teammanagement.perf.TickEntityQueryCache.getLiving(sl, mob.position(), scanRadius, 16, 512);
		} else {
			entities = mob.level().getEntitiesOfClass(LivingEntity.class, box,
					candidate -> candidate != null && candidate != mob && candidate.isAlive() && candidate.getUUID().equals(threat.entityUuid));
		}
		for (LivingEntity e : entities) {
			if (e == null || !e.isAlive() || e == mob) continue;
			if (useTickCache && !e.getBoundingBox().intersects(box)) continue;
			if (com.example.teammanagement.training.TrainingIsolation.shouldDenyCrossArenaInteraction(mob, e)) continue;
			if (e.getUUID().equals(threat.entityUuid)) return e;
		}
		return null;
	}

	/**
	 * Order matters here. Cross-arena and bleeding-player exclusions come first.
	 * SUPPRESSION_TEAM_ID then counts as a threat even before the own-team check. Allies are
	 * skipped unless marked secretly hostile. With preventPassiveTargeting, a teamless entity
	 * counts only if it is a player that last hurt this mob.
	 */
	private boolean isValidThreat(LivingEntity entity, int teamId) {
		if (com.example.teammanagement.training.TrainingIsolation.shouldDenyCrossArenaInteraction(mob, entity)) return false;
		if (entity instanceof Player p && PlayerReviveCompat.shouldIgnoreBleedingPlayerAsMobTarget(p)) return false;
		int targetTeam = TeamManager.getTeamId(entity.getUUID());

		// Entities on the suppression team id always count as threats
		if (targetTeam == SUPPRESSION_TEAM_ID)
			return true;

		// Skip own team
		if (targetTeam == teamId)
			return false;

		// Skip allied teams
		if (targetTeam != 0 && AllianceManager.isAllied(teamId, targetTeam)
				&& !AllianceManager.isSecretHostile(teamId, targetTeam)) {
			return false;
		}

		// Skip neutrals unless a player is actively attacking
		if (TeamConfig.COMMON.preventPassiveTargeting.get() && targetTeam == 0) {
			boolean selfDefense = entity instanceof Player otherPlayer
					&& mob.getLastHurtByMob() == otherPlayer;
			if (!selfDefense) {
				return false;
			}
		}

		return true;
	}

	@Override
	public void stop() {
		// Soft-yield: if we're yielding to combat, preserve target & aggro and bail
		if (this.softYieldStop) {
			this.softYieldStop = false;
			if (TeamConfig.COMMON.debug.get()) {
				TeamManagementMod.LOGGER.info("[Suppression] {} - SOFT-YIELD stop (keeping target & aggro)",
						mob.getName().getString());
			}
			return;
		}
		// A leader holding a live, real threat keeps its target and aggro even without the
		// soft-yield flag. Neither path releases the squad slot or removes the team's stands.
		try {
			int teamId = TeamManager.getTeamId(mob.getUUID());
			if (teamId > 0 && TeamManager.getRole(mob.getUUID()) == TeamRole.LEADER) {
				LivingEntity cur = mob.getTarget();
				if (cur != null && cur.isAlive() && !isSuppressionTarget(cur) && isValidThreat(cur, teamId)) {
					// Keep aggro so the squad follows the leader into combat
					return;
				}
			}
		} catch (Throwable ignored) {}
		// Clear ALL movement and locks
		mob.getNavigation().stop();
		target = null;
		mob.setTarget(null);
		mob.setAggressive(false);
	}

	// ===== Static Management Methods =====

	/**
	 * Clear suppression targets of a team and clean up immediately
	 */
	public static void clearSuppressionForTeam(int teamId) {
		// This also drops the team's fire zone, because removeTeamSuppressionTargets removes it.
		removeTeamSuppressionTargets(teamId);
		if (TeamConfig.COMMON.debug.get()) {
			TeamManagementMod.LOGGER.info("[Suppression] Cleared suppression state for team {}",
					teamId);
		}
	}

	/**
	 * Set fire zone for a team
	 */
	public static void setFireZoneForTeam(int teamId, Vec3 zone) {
		// Null removes the team's zone, which makes canUse fail for all of its members.
		if (zone == null) {
			TEAM_FIRE_ZONES.remove(teamId);
		} else {
			TEAM_FIRE_ZONES.put(teamId, zone);
		}
	}

	/**
	 * Get fire zone for a team
	 */
	public static Vec3 getFireZoneForTeam(int teamId) {
		return TEAM_FIRE_ZONES.get(teamId);
	}

	/**
	 * Spawn armor stands as suppression targets spread around the fire zone
	 */
	public static void spawnSuppressionTargets(int teamId, Vec3 fireZone, ServerLevel serverLevel) {
		if (fireZone == null || serverLevel == null) {
			if (TeamConfig.COMMON.debug.get()) {
				TeamManagementMod.LOGGER.warn("[Suppression] Cannot spawn targets: fireZone={}, serverLevel={}", fireZone, serverLevel);
			}
			return;
		}

		if (TeamConfig.COMMON.debug.get()) {
			TeamManagementMod.LOGGER.warn("[Suppression] Spawning NEW armor stands at {} for team {} - CLEANING OLD ONES FIRST",
					fireZone, teamId);
		}

		// CRITICAL: Clean up old armor stands FIRST before spawning new ones
		removeTeamSuppressionTargets(teamId);
		// removeTeamSuppressionTargets also drops the zone from TEAM_FIRE_ZONES; it is put back at
		// the end of this method. The orphan scan runs before any new stand exists, so it cannot
		// remove stands created here.
		maybeScanForOrphanedArmorStands(serverLevel);

		List<LivingEntity> armorStands = new ArrayList<>();
		// Stand team ids are -(teamId + 1), so team 1 becomes -2 and team 0 becomes -1. For
		// non-negative ids the result is always negative and never matches a real team. For teamId
		// Integer.MAX_VALUE the expression overflows to Integer.MIN_VALUE, which equals
		// SUPPRESSION_TEAM_ID.
		int zombieTeamId = -(teamId + 1);

		for (int i = 0; i < SUPPRESSION_STAND_COUNT; i++) {
			// Fibonacci sphere distribution: spread in all 3 dimensions
			double n = Math.max(1, SUPPRESSION_STAND_COUNT);
			// This is a Fibonacci sphere over 12 points. t runs from 0 to 1 in steps of 1/11,
			// yNorm runs from 1 to -1, and r is the ring radius at that height. Each point turns
			// by the golden angle pi(3 - sqrt 5), about 137.5 degrees. With n <= 1 the single
			// stand sits at the centre height.
			double t = n <= 1.0 ? 0.5 : (i / (n - 1.0));
			double yNorm = 1.0 - 2.0 * t; // [-1,1]
			double r = Math.sqrt(Math.max(0.0, 1.0 - yNorm * yNorm));
			double golden = Math.PI * (3.0 - Math.sqrt(5.0));
			double theta = golden * i;
			double offsetX = Math.cos(theta) * r * SUPPRESSION_SPREAD_RADIUS;
			double offsetZ = Math.sin(theta) * r * SUPPRESSION_SPREAD_RADIUS;
			// Vertical spread is 0.6 of the horizontal spread. Stand 0 sits straight above at
			// zone.y + 1.2 + 2.4 = zone.y + 3.6, and stand 11 straight below at zone.y + 1.2 - 2.4
			// = zone.y - 1.2. Horizontal offsets reach at most 4 blocks.
			double offsetY = yNorm * SUPPRESSION_SPREAD_RADIUS * 0.6;

			// Raised 1.2 blocks above the fire zone, plus vertical variation
			double targetX = fireZone.x + offsetX;
			double targetY = fireZone.y + 1.2 + offsetY;
			double targetZ = fireZone.z + offsetZ;

			// Create marker armor stand
			ArmorStand armorStand = new ArmorStand(EntityType.ARMOR_STAND, serverLevel);
			armorStand.setPos(targetX, targetY, targetZ);
			armorStand.setInvisible(true);
			armorStand.setNoGravity(true);
			armorStand.setSilent(true);
			armorStand.setInvulnerable(true);

			// Set the armor stand as a marker for more accurate raycasting
			try {
				((com.example.teammanagement.mixin.ArmorStandAccessor) (Object) armorStand).teammanagement$setMarker(true);
			} catch (Throwable t1) {
				// Fallback: reflective invocation of private setMarker(boolean)
				try {
					// This fallback runs when the accessor cast fails; getDeclaredMethod searches
					// only the runtime class. If both attempts fail the stand is still spawned,
					// just not as a marker.
					java.lang.reflect.Method sm = armorStand.getClass().getDeclaredMethod("setMarker", boolean.class);
					sm.setAccessible(true);
					sm.invoke(armorStand, Boolean.TRUE);
				} catch (Throwable t2) {
					if (com.example.teammanagement.config.TeamConfig.COMMON.debug.get()) {
						com.example.teammanagement.TeamManagementMod.LOGGER.warn(
								"[Suppression] Failed to set ArmorStand marker (invoker+reflection): {} / {}",
								t1.toString(), t2.toString());
					}
				}
			}

			// Set health
			armorStand.setHealth(20.0f); // Vanilla max is 20

			// Register as suppression dummy
			TeamManager.setTeamId(armorStand.getUUID(), zombieTeamId);
			CompoundTag persistentData = armorStand.getPersistentData();
			persistentData.putInt("SuppressionTeamId", teamId);
			persistentData.putString("SuppressionTeamName", getTeamName(teamId));
			persistentData.putLong("SuppressionCreated", serverLevel.getGameTime());
			persistentData.putString("SuppressionType", "armor_stand");
			persistentData.putString("SuppressionVersion", "3.0");
			persistentData.putInt("SuppressionIndex", i);
			try { SuppressionDummyUtil.markSuppressionDummy(armorStand); } catch (Throwable ignored) {}

			// Spawn immediately at final position
			serverLevel.addFreshEntity(armorStand);
			armorStands.add(armorStand);
			// TM_SUPPRESSION_STANDS is static and kept in memory only. After a restart it is
			// empty, so any dummy stand still in the world is treated as an orphan by the next
			// scan.
			try { TM_SUPPRESSION_STANDS.add(armorStand.getUUID()); } catch (Throwable ignored) {}

		}

		// Store for this team
		TEAM_SUPPRESSION_TARGETS.put(teamId, armorStands);
		// Written again because the cleanup at the start of this method removed it.
		TEAM_FIRE_ZONES.put(teamId, fireZone);

		if (TeamConfig.COMMON.debug.get()) {
			TeamManagementMod.LOGGER.warn("[Suppression] Registered {} armor stands for team {} at fire zone {}",
					armorStands.size(), teamId, fireZone);
		}
	}

	/**
	 * Remove all suppression targets for a team
	 */
	public static void removeTeamSuppressionTargets(int teamId) {
		List<LivingEntity> targets = TEAM_SUPPRESSION_TARGETS.get(teamId);
		if (targets != null) {
			if (TeamConfig.COMMON.debug.get()) {
				TeamManagementMod.LOGGER.warn(
						"[Suppression] Cleaning up {} armor stands for team {} - REMOVING FROM WORLD",
						targets.size(), teamId);
			}

			int removed = 0;
			for (LivingEntity target : targets) {
				if (target != null) {
					// The UUID leaves the tracked set even when the stand is already dead; only
					// live stands are discarded.
					try { TM_SUPPRESSION_STANDS.remove(target.getUUID()); } catch (Throwable ignored) {}
					if (target.isAlive()) {
						target.remove(Entity.RemovalReason.DISCARDED);
						removed++;
					} else {
						if (TeamConfig.COMMON.debug.get()) {
							TeamManagementMod.LOGGER.warn("[Suppression] Armor stand already dead: {}",
									target);
						}
					}
				}
			}

			if (TeamConfig.COMMON.debug.get()) {
				TeamManagementMod.LOGGER.warn(
						"[Suppression] Removed {} / {} armor stands for team {}",
						removed, targets.size(), teamId);
			}
		} else {
			if (TeamConfig.COMMON.debug.get()) {
				TeamManagementMod.LOGGER.warn(
						"[Suppression] No armor stands found in registry for team {}",
						teamId);
			}
		}
		TEAM_SUPPRESSION_TARGETS.remove(teamId);
		TEAM_FIRE_ZONES.remove(teamId);
	}

	/**
	 * Fallback scan for suppression armor stands; throttled to once per 60 seconds per dimension.
	 */
	private static void maybeScanForOrphanedArmorStands(ServerLevel level) {
		if (level == null) return;
		long now = 0L;
		try { now = level.getGameTime(); } catch (Throwable ignored) { now = 0L; }
		net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim = null;
		try { dim = level.dimension(); } catch (Throwable ignored) { dim = null; }
		// Without a dimension key there is nothing to throttle on, so the scan runs every time.
		if (dim == null) {
			scanForOrphanedArmorStands(level);
			return;
		}
		long last = TM_LAST_ORPHAN_SCAN_TICK.getOrDefault(dim, -999999L);
		// 1200 ticks is 60 seconds at 20 ticks per second. A game time of 0, or one that could not
		// be read, always scans, and the -999999 default lets the first scan per dimension run.
		if (now > 0 && (now - last) < 1200L) return;
		TM_LAST_ORPHAN_SCAN_TICK.put(dim, now);
		scanForOrphanedArmorStands(level);
	}

	/**
	 * Remove ALL suppression targets from all teams
	 */
	public static void removeAllSuppressionTargets() {
		if (TeamConfig.COMMON.debug.get()) {
			TeamManagementMod.LOGGER.warn("[Suppression] Cleaning up ALL suppression targets ({} teams in registry)",
					TEAM_SUPPRESSION_TARGETS.size());
		}

		// ConcurrentHashMap key views tolerate removal during iteration, and the clear calls below
		// then empty both maps.
		for (int teamId : TEAM_SUPPRESSION_TARGETS.keySet()) {
			if (TeamConfig.COMMON.debug.get()) {
				TeamManagementMod.LOGGER.warn("[Suppression] Removing team {} targets", teamId);
			}
			removeTeamSuppressionTargets(teamId);
		}

		// Clear the registry completely
		TEAM_SUPPRESSION_TARGETS.clear();
		TEAM_FIRE_ZONES.clear();

		if (TeamConfig.COMMON.debug.get()) {
			TeamManagementMod.LOGGER.warn("[Suppression] Registry cleared - all teams removed");
		}
	}

	/**
	 * Emergency cleanup - remove suppression armor stands that are not in the
	 * suppression registry
	 */
	public static void scanForOrphanedArmorStands(ServerLevel level) {
		int orphanCount = 0;

		// This walks every entity in the level and removes each marked stand that is missing from
		// TM_SUPPRESSION_STANDS, whatever team it belongs to.
		for (Entity entity : level.getAllEntities()) {
			if (entity instanceof ArmorStand armorStand) {
				if (SuppressionDummyUtil.isSuppressionDummy(armorStand)) {
					// Check if it's in our registry
					boolean inRegistry = false;
					try { inRegistry = TM_SUPPRESSION_STANDS.contains(armorStand.getUUID()); } catch (Throwable ignored) { inRegistry = false; }
					if (!inRegistry) {
						orphanCount++;
						if (TeamConfig.COMMON.debug.get()) {
							TeamManagementMod.LOGGER.warn(
									"[Suppression] ORPHANED armor stand found at {} (not in registry!)",
									armorStand.position());
						}
						armorStand.remove(Entity.RemovalReason.DISCARDED);
					}
				}
			}
		}

		if (orphanCount > 0) {
			if (TeamConfig.COMMON.debug.get()) {
				TeamManagementMod.LOGGER.warn(
						"[Suppression] Found and removed {} ORPHANED armor stands", orphanCount);
			}
		} else {
			if (TeamConfig.COMMON.debug.get()) {
				TeamManagementMod.LOGGER.info("[Suppression] No orphaned armor stands found");
			}
		}
	}

	private static void removeTeamSuppressionTarget(int teamId) {
		removeTeamSuppressionTargets(teamId);
	}

	private static String getTeamName(int teamId) {
		// The name is the decimal id, so team 7 stores "7".
		return String.valueOf(teamId);
	}
}
