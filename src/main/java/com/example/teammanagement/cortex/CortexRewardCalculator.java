package com.example.teammanagement.cortex;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.cortex.TacticalCortex.CortexAction;
import com.example.teammanagement.cortex.player.DemoRewardShaper;
import com.example.teammanagement.cortex.terrain.StrategicPositionType;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.training.TrainingArenaManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * Reward Calculator for the Cortex Layer.
 *
 * Configurable via TeamConfig keys; provides safe defaults when configuration values
 * cannot be read.
 *
 * Integrates DemoRewardShaper for training scenarios.
 */
public class CortexRewardCalculator {

    /**
     * Calculates the scalar reward for a mob's transition between two states after an action.
     */
    public static double calculate(Mob mob, CortexSensors.State oldState, CortexSensors.State newState, CortexAction action) {
        // A missing state yields 0 with no time pressure, terrain or demo terms.
        if (oldState == null || newState == null) return 0.0;

        double reward = 0.0;

        // Read configurable reward/penalty values via safeGet, falling back to defaults when config is unavailable.
        double rHighGround = safeGet(() -> TeamConfig.COMMON.cortexRewardHighGround.get(), 2.0);
        double pEnemyLooking = safeGet(() -> TeamConfig.COMMON.cortexPenaltyEnemyLooking.get(), -0.5);
        double rShieldBreak = safeGet(() -> TeamConfig.COMMON.cortexRewardShieldBreak.get(), 25.0);
        double pHealthMult = safeGet(() -> TeamConfig.COMMON.cortexPenaltyHealthLostMult.get(), 100.0);
        double rReviveSuccess = safeGet(() -> TeamConfig.COMMON.cortexRewardReviveSuccess.get(), 15.0);
        double rReviveProgress = safeGet(() -> TeamConfig.COMMON.cortexRewardReviveProgress.get(), 2.0);
        double pReviveFalse = safeGet(() -> TeamConfig.COMMON.cortexPenaltyReviveFalse.get(), -5.0);
        double rWeaponMatch = safeGet(() -> TeamConfig.COMMON.cortexRewardWeaponMatch.get(), 50.0);

        double pWeaponMismatch = safeGet(() -> TeamConfig.COMMON.cortexPenaltyWeaponMismatch.get(), -20.0);
        double rRangeFallback = safeGet(() -> TeamConfig.COMMON.cortexRewardRangeFallback.get(), 1.0);
        double floorClip = safeGet(() -> TeamConfig.COMMON.cortexRewardFloorClip.get(), -50.0);
        double pTimePressure = safeGet(() -> TeamConfig.COMMON.cortexPenaltyTimePressure.get(), -0.05);

        // Gaining high ground
        if (newState.hasHighGround && !oldState.hasHighGround) {
            reward += rHighGround;
        }

        // Being spotted while previously hidden
        if (newState.enemyLookingAtMe && !oldState.enemyLookingAtMe) {
            reward += pEnemyLooking;
        }

        // Reward applied for breaking enemy shields (shield suppressed)
        if (oldState.enemyShielded && !newState.enemyShielded) {
            reward += rShieldBreak;
        }

        // Reward for aggressive reloading counters
        if (oldState.enemyReloading && (action == CortexAction.RUSH || action == CortexAction.AGGRESSIVE
                || action == CortexAction.CLOSE_RANGE || action == CortexAction.FLANK)) {
            // Keyed on the old state only, so the bias applies even if the enemy has finished
            // reloading.
            double bias = safeGet(() -> TeamConfig.COMMON.cortexEnemyReloadRushBias.get(), 0.5);
            reward += bias;
        }

        // Health loss penalty (multiplied)
        if (newState.healthPercent < oldState.healthPercent) {
            // Example: health going from 0.8 to 0.6 with multiplier 100 gives a penalty of 20.
            // While chasing with enclosureLevel 2 the multiplier is 2.0, giving 40.
            double baseLoss = (oldState.healthPercent - newState.healthPercent);
            double penalty = baseLoss * pHealthMult;

            // Apply chokepoint multiplier if previously in a chase context (coarse proxy)
            if (oldState.isChasingScent) {
                double chokepointMultiplier = 1.0 + (oldState.enclosureLevel * 0.5);
                penalty *= chokepointMultiplier;
            }

            reward -= penalty;
        }

        // Shield loss also penalized
        if (newState.shieldPercent < oldState.shieldPercent) {
            double shieldLost = (oldState.shieldPercent - newState.shieldPercent);
            // Shield loss is subtracted raw, without a multiplier.
            reward -= shieldLost;
        }

        // --- Revive-specific signals ---
        if (action == CortexAction.REVIVE_ALLY) {
            // Determine if target was truly downed in previous state
            boolean allyWasReallyDowned = false;
            if (oldState.downedAllyId != null) {
                try {
                    // If the cast or lookup throws, the ally counts as not downed and the
                    // false-revive penalty applies.
                    Entity maybe = ((ServerLevel) mob.m_9236_()).m_8791_(oldState.downedAllyId);
                    if (maybe instanceof LivingEntity) {
                        LivingEntity le = (LivingEntity) maybe;
                        allyWasReallyDowned = DownedManager.isDowned(le) || !le.m_6084_();
                    }
                } catch (Throwable ignored) {}
            }

            // Distance must lie in 0..8 inclusive; a negative distance always falls to the penalty
            // branch.
            if (allyWasReallyDowned && oldState.downedAllyDistance >= 0.0 && oldState.downedAllyDistance <= 8.0) {
                // Reward based on progress even if not complete
                if (newState.downedAllyId != null && newState.downedAllyId.equals(oldState.downedAllyId)) {
                    // Same ally id means progress; a null or different id in the new state is paid
                    // as a full success.
                    reward += rReviveProgress;
                } else {
                    // If the downed ally is no longer reported in the new state, assume we fully revived them.
                    reward += rReviveSuccess;
                }
            } else {
                reward += pReviveFalse;
            }
        }

        // Weapon suitability Term
        if (oldState.weaponType != null && !"unknown".equals(oldState.weaponType)) {
            // Distance comes from the new state while weapon type and ranges come from the old
            // one.
            double enemyDist = newState.enemyDistance;

            if (action == CortexAction.CLOSE_RANGE) {
                if ("shotgun".equals(oldState.weaponType) || "smg".equals(oldState.weaponType) || "pistol".equals(oldState.weaponType)) {
                    // Reward sticking close only if within optimal range
                    if (enemyDist > 0 && enemyDist <= oldState.optimalRangeMax) {
                        reward += rWeaponMatch;
                    }
                } else if ("sniper".equals(oldState.weaponType)) {
                    reward += pWeaponMismatch;
                }
            }

            if (action == CortexAction.LONG_RANGE) {
                if ("sniper".equals(oldState.weaponType) || "rifle".equals(oldState.weaponType) || "mg".equals(oldState.weaponType)) {
                    if (enemyDist >= oldState.optimalRangeMin) {
                        reward += rWeaponMatch;
                    }
                } else if ("shotgun".equals(oldState.weaponType)) {
                    reward += pWeaponMismatch;
                }
            }
            
            if (action == CortexAction.MEDIUM_RANGE && ("rifle".equals(oldState.weaponType) || "mg".equals(oldState.weaponType))) {
                // Example: ranges 20..60 give a mid of 40, so distances strictly between 30 and 50
                // earn the match reward.
                double mid = (oldState.optimalRangeMin + oldState.optimalRangeMax) / 2.0;
                if (Math.abs(enemyDist - mid) < 10.0) {
                    reward += rWeaponMatch;
                }
            }
        }

        // Guard: tiny positive for moving into preferred ranges (keeps gradient)
        switch (action) {
            case CLOSE_RANGE:
                // Example: optimalRangeMax 20 gives 12, and a non-positive max falls back to 8.0.
                // The enemy must also be closer than before.
                double maxClose = newState.optimalRangeMax > 0 ? newState.optimalRangeMax * 0.6 : 8.0;
                if (newState.enemyDistance < maxClose && newState.enemyDistance > 0 && oldState.enemyDistance > newState.enemyDistance) {
                    reward += rRangeFallback;
                }
                break;
            case LONG_RANGE:
                // Example: optimalRangeMax 50 gives 40, with a fallback of 20.0. The enemy must
                // also be farther than before.
                double minLong = newState.optimalRangeMax > 0 ? newState.optimalRangeMax * 0.8 : 20.0;
                if (newState.enemyDistance > minLong && oldState.enemyDistance < newState.enemyDistance) {
                    reward += rRangeFallback;
                }
                break;
            default:
                break;
        }

        // Clip value between floorClip and +inf for safety
        if (reward < floorClip) reward = floorClip;

        // --- Time Pressure Penalty ---
        // Every action other than holding position costs a small amount
        if (action != CortexAction.HOLD_POSITION) {
            // Added after the floor clip, so this term, terrain rewards and the demo bonus can
            // take the total below floorClip.
            reward += pTimePressure;
        }

        // --- Terrain-based Positional Rewards ---
        reward += calculateTerrainRewards(oldState, newState, action);

        // --- Demo Reward Shaping ---
        try {
            String scenarioId = TrainingArenaManager.getScenarioIdForEntity(mob);
            // A failing scenario lookup or bonus adds nothing.
            reward += DemoRewardShaper.getBonus(scenarioId, newState, action);
        } catch (Throwable ignored) {}

        return reward;
    }

    private static double calculateTerrainRewards(CortexSensors.State oldState, CortexSensors.State newState, CortexAction action) {
        double reward = 0.0;
        
        if (oldState == null || newState == null) return 0.0;
        
        // Strategic position rewards/penalties
        if (oldState.strategicPositionType != newState.strategicPositionType) {
            switch (newState.strategicPositionType) {
                case SNIPER_NEST:
                    reward += 3.0;
                    break;
                case TUNNEL:
                    reward += 2.0;
                    break;
                case PILLAR_COVER:
                    reward += 1.5;
                    break;
                case CORRIDOR:
                    reward += 1.0;
                    break;
                default:
                    break;
            }
        }
        
        // Holding position in good defensive spot
        if (newState.strategicPositionType == StrategicPositionType.SNIPER_NEST 
            && action == CortexAction.HOLD_POSITION
            && newState.hasAmmo) {
            reward += 0.4;
        }
        
        // Holding position in a tunnel while wounded
        if (newState.strategicPositionType == StrategicPositionType.TUNNEL
            && action == CortexAction.HOLD_POSITION
            && newState.healthPercent < 0.5) {
            reward += 0.3;
        }
        
        // Penalty for rushing out of a good position
        boolean wasInGoodPosition = isGoodDefensivePosition(oldState.strategicPositionType);
        boolean nowInGoodPosition = isGoodDefensivePosition(newState.strategicPositionType);
        
        // CORRIDOR does not count as a good position, so rushing out of one costs nothing.
        if (wasInGoodPosition && !nowInGoodPosition 
            && (action == CortexAction.RUSH || action == CortexAction.AGGRESSIVE)) {
            reward -= 1.0;
        }
        
        // Open field exposure penalty
        if (newState.strategicPositionType == StrategicPositionType.OPEN_FIELD
            && newState.enemyLookingAtMe) {
            reward -= 0.2; // Small but cumulative
        }
        
        return reward;
    }

    private static boolean isGoodDefensivePosition(StrategicPositionType type) {
        return type == StrategicPositionType.SNIPER_NEST
            || type == StrategicPositionType.TUNNEL
            || type == StrategicPositionType.PILLAR_COVER;
    }

    /**
     * Safe getter for config-like double values. Returns fallback when the value
     * cannot be read.
     */
    private static double safeGet(ConfigGetter sup, double fallback) {
        try {
            // Any throw from the getter returns the fallback, so an unreadable config still yields
            // a reward.
            return sup.get();
        } catch (Throwable t) {
            return fallback;
        }
    }

    /**
     * Supplies a config value as a double.
     */
    @FunctionalInterface
    private interface ConfigGetter {
        double get();
    }
}
