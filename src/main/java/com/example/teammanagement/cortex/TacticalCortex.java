package com.example.teammanagement.cortex;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.ai.ObstacleDetector;
import com.example.teammanagement.ai.StuckDetector;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.cortex.close.CloseCombatCoordinator;
import com.example.teammanagement.cortex.close.CloseCombatObservation;
import com.example.teammanagement.cortex.terrain.StrategicPositionType;
import com.example.teammanagement.cortex.terrain.TerrainAction;
import com.example.teammanagement.cortex.terrain.TerrainQTable;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamParticipationPolicy;
import com.example.teammanagement.team.TeamRole;
import com.example.teammanagement.training.TrainingArenaManager;
import com.example.teammanagement.training.TrainingIsolation;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;

/**
 * Tactical Cortex - Main controller
 * Integrates all submodules for Q-Learning tactical decisions
 */
public class TacticalCortex {
    
    // Combined enum - merges tactical and movement actions
    public enum CortexAction {
        // Stance and positioning actions
        AGGRESSIVE, DEFENSIVE, STRAFE_LEFT, STRAFE_RIGHT, BACKPEDAL,
        // Strategic actions
        RUSH, FLANK, HOLD_POSITION, 
        // Movement actions (execute directly via CortexActionExecutor)
        SLIDE, BHOP, CLIMB_HIGH, VAULT,
        // Rangefinder actions
        CLOSE_RANGE, MEDIUM_RANGE, LONG_RANGE,
        // Ally rescue
        REVIVE_ALLY,
        // Sector/Crossfire actions
        RETREAT_TO_SAFETY,
        // Null action - mob has no decision (e.g., holding weapon but no order)
        NONE;
        
        /** Is this a directive action that leader can issue to squad? */
        public boolean isDirective() {
            // These are the same four actions gated in isActionEnabled; tick turns them into
            // HOLD_POSITION for non-leaders.
            return this == AGGRESSIVE || this == DEFENSIVE 
                || this == RUSH || this == RETREAT_TO_SAFETY;
        }
        
        /** Is this a strategic action (team-wide coordination)? */
        public boolean isStrategic() {
            return this == AGGRESSIVE || this == DEFENSIVE 
                || this == RUSH || this == RETREAT_TO_SAFETY;
        }
        
        /** Is this an individual tactical action (combat positioning)? */
        public boolean isTactical() {
            return this == STRAFE_LEFT || this == STRAFE_RIGHT || this == BACKPEDAL
                || this == FLANK || this == CLOSE_RANGE || this == MEDIUM_RANGE 
                || this == LONG_RANGE || this == HOLD_POSITION;
        }
        
        /** Is this a movement action (executed directly) */
        public boolean isMovementAbility() {
            return this == SLIDE || this == BHOP || this == CLIMB_HIGH || this == VAULT;
        }
    }

    /**
     * One context per mob UUID; entries stay until forget is called.
     */
    private static final Map<UUID, CortexContext> MEMORY = new ConcurrentHashMap<>();
    private static final CloseCombatCoordinator CLOSE_COMBAT_COORDINATOR =
            new CloseCombatCoordinator(20.0, 40);
    /**
     * Starts fully random and is shared by every non-arena mob. WarRoom.load overwrites it when
     * the save holds a value.
     */
    private static double currentEpsilon = 1.0;

    public static double getCurrentEpsilonLive() {
        return currentEpsilon;
    }

    public static void setCurrentEpsilon(double v) {
        currentEpsilon = v;
    }

    /**
     * Null counts as enabled. Only four actions are gated, and AGGRESSIVE and RUSH share the
     * ONSLAUGHT toggle, so disabling it removes both.
     */
    public static boolean isActionEnabled(CortexAction action) {
        if (action == null) return true;
        return switch (action) {
            case AGGRESSIVE, RUSH -> TeamConfig.COMMON.isDirectiveEnabled(TeamOrders.Order.ONSLAUGHT);
            case DEFENSIVE -> TeamConfig.COMMON.isDirectiveEnabled(TeamOrders.Order.SUPPRESSION);
            case RETREAT_TO_SAFETY -> TeamConfig.COMMON.isDirectiveEnabled(TeamOrders.Order.RETREAT);
            default -> true;
        };
    }

    public static void tick(Mob mob) {
        // Strict server-side gate
        if (mob.m_9236_().f_46443_) return;
        if (!(mob.m_9236_() instanceof ServerLevel)) return;
        if (!(Boolean) TeamConfig.COMMON.enableTacticalCortex.get()) return;

        // Team participation gate - zero overhead for non-team mobs
        try {
            // Any exception from these checks skips the tick rather than propagating.
            if (mob.m_21525_()) return;
            if (!mob.m_6084_()) return;
            if (mob.m_20159_()) return;
            
            UUID mobId = mob.m_20148_();
            int teamId = TeamManager.getTeamId(mobId);
            // Zero or negative ids mean no team.
            if (teamId <= 0) return;
            if (!TeamManager.teamExists(teamId)) return;
            if (!TeamParticipationPolicy.canLearn(mob)) return;
        } catch (Throwable ignored) {
            return;
        }

        int interval = (Integer) TeamConfig.COMMON.tacticalCortexTickInterval.get();
        // Decisions run only when this counter is a multiple of the interval. An interval of 0
        // throws here.
        if (mob.f_19797_ % interval != 0) return;

        UUID id = mob.m_20148_();
        // The context is created only after every gate passes, so filtered mobs never get a MEMORY
        // entry.
        CortexContext ctx = MEMORY.computeIfAbsent(id, k -> new CortexContext());

        // 1. Sense current state
        CortexSensors.State state = CortexSensors.sense(mob);
        CloseCombatObservation closeObservation =
                CortexSensors.senseCloseCombatObservation(mob, state);

        // Returning here skips learning and leaves lastState and lastAction untouched. Pending
        // damage and evasion keep piling up and are all credited to the last cortex action once
        // close combat stops.
        if (CLOSE_COMBAT_COORDINATOR.shouldActivate(isRangedMob(mob), closeObservation)) {
            CLOSE_COMBAT_COORDINATOR.tick(mob, closeObservation);
            return;
        }

        // Mobs inside a training arena use the arena's epsilon
        boolean inArena = TrainingIsolation.getArenaId(mob) != null;

        // 2. Learn from last action
        if (ctx.lastAction != CortexAction.NONE && ctx.lastState != null && isActionEnabled(ctx.lastAction)) {
            // Runs only when a previous decision exists and its action is still enabled; otherwise
            // pending rewards are kept for a later step.
            double reward = CortexRewardCalculator.calculate(mob, ctx.lastState, state, ctx.lastAction);
            
            // Add accumulated damage dealt reward
            reward += ctx.pendingDamageDealt * safeGet(() -> (double)(Double)TeamConfig.COMMON.cortexRewardDamageDealt.get(), 0.5);
            ctx.pendingDamageDealt = 0;
            
            // Add accumulated evasion reward (vs ranged attacks)
            reward += ctx.pendingEvasionReward;
            // Both pending totals are zeroed after use, so each reward covers only events since
            // the previous learning step.
            ctx.pendingEvasionReward = 0;

            // Check if terminal state (mob died)
            boolean isTerminal = !mob.m_6084_();
            
            // A terminal update ignores the new state and uses the reward alone.
            WarRoom.updateWeights(ctx.lastState, ctx.lastAction, reward, state, isTerminal);
            
            // Update terrain Q-learning
            TerrainQTable.update(ctx.lastState, ctx.lastTerrainAction, reward, state);
            
            // Track reward for training
            CortexSharedState.recordDecision(mob, ctx.lastState, ctx.lastAction, reward, ctx.wasLastRandom, inArena);
            
            // Log asynchronously
            CortexLogger.logAsync(mob, ctx.lastState, ctx.lastAction, reward);
        }

        // 3. Choose best action (epsilon-greedy)
        // Arena mobs use the training epsilon; trainingFrozen forces pure exploitation
        double eps = inArena
                ? TrainingArenaManager.getTrainingEpsilon()
                : currentEpsilon;
        try {
            // Freezing also makes WarRoom skip its updates, so a frozen mob neither explores nor
            // learns.
            if ((Boolean) TeamConfig.COMMON.trainingFrozen.get()) eps = 0.0;  // Frozen = pure exploitation
        } catch (Throwable ignored) {}
        // One draw decides exploration for both the cortex action and the terrain action, so they
        // are explored or exploited together.
        boolean isRandom = Math.random() < eps;
        CortexAction action = isRandom
                ? randomEnabledAction()
                : WarRoom.getBestAction(state);
        
        // Get terrain action
        TerrainAction terrainAction = isRandom 
                ? TerrainAction.values()[(int) (Math.random() * TerrainAction.values().length)]
                : TerrainQTable.getBestAction(state, mob);
        
        // Merge actions with priority rules
        CortexAction mergedAction = mergeWithTerrainAction(action, terrainAction, state);
        // Merging can yield RUSH, AGGRESSIVE or RETREAT_TO_SAFETY even when the chosen action was
        // none of them, so the directive toggles are checked again on the result.
        if (!isActionEnabled(mergedAction)) mergedAction = CortexAction.NONE;
        
        // VAULT is tactical override - can happen independently
        if (mergedAction != CortexAction.VAULT && !isVaultOnCooldown(mob) && shouldVault(mob)) {
            // VAULT skips the enabled check and replaces any merged action, directives included.
            // The cooldown starts only when recordVault is called; checking it here does not start
            // it.
            mergedAction = CortexAction.VAULT;
        }
        
        // Followers cannot issue directive actions (only leaders do)
        CortexAction actualAction = mergedAction;
        boolean isLeader = TeamManager.getRole(mob.m_20148_()) == TeamRole.LEADER;
        // For followers, any directive becomes HOLD_POSITION, including a low-health
        // RETREAT_TO_SAFETY produced by the merge.
        if (!isLeader && (mergedAction.isDirective())) {
            // Follower tried to be leader - downgrade to HOLD_POSITION
            // This is a "soft fallback" - follower still participates but can't give orders
            actualAction = CortexAction.HOLD_POSITION;
        }

        // 4. Execute action
        CortexActionExecutor.execute(mob, actualAction, state);

        // 5. Update context (learning credits the pre-merge choice)
        ctx.currentDecision = actualAction;
        ctx.lastState = state;
        // Learning credits the pre-merge choice, not what actually ran. Merging, the vault
        // override and the follower downgrade never reach the Q-table. A disabled choice is stored
        // as NONE, so the next tick skips its update.
        ctx.lastAction = isActionEnabled(action) ? action : CortexAction.NONE;
        ctx.lastTerrainAction = terrainAction; // Guardamos la acción de terreno para learning
        ctx.wasLastRandom = isRandom;

        // 6. Decay epsilon for learning
        double minE = (Double) TeamConfig.COMMON.tacticalCortexMinEpsilon.get();
        double decay = (Double) TeamConfig.COMMON.tacticalCortexEpsilonDecay.get();
        double oldEps = currentEpsilon;
        if (currentEpsilon > minE) {
            // Decay runs once per cortex decision of every mob that gets this far, not once per
            // game tick, so more team mobs cool exploration faster. Arena mobs also decay this
            // shared value, though they decide with the arena epsilon. With decay 0.999, 1000
            // decisions take 1.0 to about 0.37. The check comes before the multiply, so the value
            // can end one step below the minimum.
            currentEpsilon *= decay;
        }
        
        // Diagnostics - verificar que epsilon está decayendo
        if ((Boolean) TeamConfig.COMMON.debug.get() && mob.f_19797_ % 200 == 0) {
            TeamManagementMod.LOGGER.debug(
                "[TacticalCortex] Epsilon: {} -> {} (min={}, decay={}, mob={})",
                String.format("%.4f", oldEps), 
                String.format("%.4f", currentEpsilon),
                String.format("%.2f", minE),
                String.format("%.4f", decay),
                mob.m_7755_().getString()
            );
        }
    }

    /**
     * NONE for mobs that cannot learn or that have not yet passed a cortex tick.
     */
    public static CortexAction getCurrentDecision(Mob mob) {
        if (!TeamParticipationPolicy.canLearn(mob)) {
            return CortexAction.NONE;
        }
        CortexContext ctx = MEMORY.get(mob.m_20148_());
        return ctx != null ? ctx.currentDecision : CortexAction.NONE;
    }

    /**
     * Any obstacle type other than NONE triggers a vault; the stuck check runs only when no
     * obstacle is found.
     */
    private static boolean shouldVault(Mob mob) {
        // Config toggle - if disabled, mobs never vault
        if (!(Boolean) TeamConfig.COMMON.enableVaultAbility.get()) return false;
        
        // Only consider vault when on ground
        if (!mob.m_20096_()) return false;
        
        // Check if obstacle is ahead
        ObstacleDetector.ObstacleType obstacle = 
                ObstacleDetector.checkAhead(mob);
        
        if (obstacle != ObstacleDetector.ObstacleType.NONE) {
            return true;
        }
        
        // Also vault if stuck
        return StuckDetector.isStuck(mob);
    }

    /**
     * There are 18 actions, so this makes 36 draws, and NONE itself can be drawn. Even with all
     * four directive-gated actions disabled, 14 of 18 stay enabled, so the fallback needs 36
     * misses in a row at 4/18 each.
     */
    private static CortexAction randomEnabledAction() {
        CortexAction[] actions = CortexAction.values();
        // Retry a few times to stay mostly random while avoiding disabled actions.
        for (int i = 0; i < actions.length * 2; i++) {
            CortexAction a = actions[(int) (Math.random() * actions.length)];
            if (isActionEnabled(a)) return a;
        }
        // Fallback to a safe default.
        return CortexAction.NONE;
    }
    
    // Game time of each mob's last vault, for the configured cooldown
    private static final Map<UUID, Long> VAULT_COOLDOWNS = new ConcurrentHashMap<>();

    /**
     * A mob that never vaulted counts as having vaulted at time 0. With a 40-tick cooldown it is
     * blocked only while game time is below 40.
     */
    private static boolean isVaultOnCooldown(Mob mob) {
        long now = mob.m_9236_().m_46467_();
        long lastVault = VAULT_COOLDOWNS.getOrDefault(mob.m_20148_(), 0L);
        int cooldown = (Integer) TeamConfig.COMMON.vaultCooldownTicks.get();
        return (now - lastVault) < cooldown;
    }

    public static void recordVault(Mob mob) {
        if (mob == null || mob.m_9236_() == null) return;
        VAULT_COOLDOWNS.put(mob.m_20148_(), mob.m_9236_().m_46467_());
    }

    // Merge tactical action with terrain action using priority rules
    private static CortexAction mergeWithTerrainAction(CortexAction tactical, TerrainAction terrain, CortexSensors.State state) {
        // PRIORIDAD 1: Supervivencia (Vida baja + Sin cobertura)
        if (state.healthPercent < 0.3 && terrain == TerrainAction.RETREAT_TO_COVER) {
            // Rules run in order and the first match wins. Under 30% health, a cover retreat beats
            // the reloading rush. Between 30% and 40% health, neither this retreat nor the rush
            // applies.
            return CortexAction.RETREAT_TO_SAFETY;
        }
        
        // CROSSFIRE DETECTED: Enemy reloading + healthy → RUSH
        // Defensive realization: Use crossfire instead of being protected by it
        if (state.enemyReloading && state.healthPercent > 0.4) {
            // Intercept defensive actions - we see the opportunity to rush
            if (tactical == CortexAction.STRAFE_LEFT || tactical == CortexAction.STRAFE_RIGHT ||
                tactical == CortexAction.HOLD_POSITION || tactical == CortexAction.BACKPEDAL ||
                tactical == CortexAction.NONE) {
                // NONE is rushed too, so a mob with no decision still charges a reloading enemy.
                return CortexAction.RUSH;
            }
            // Enemy reloading at long or medium range → close in
            if (tactical == CortexAction.LONG_RANGE || tactical == CortexAction.MEDIUM_RANGE) {
                return CortexAction.CLOSE_RANGE;
            }
        }
        
        // POSITION LOCK: Sniper at nest with ammo holds position
        if (state.strategicPositionType == StrategicPositionType.SNIPER_NEST && 
            state.hasAmmo && terrain == TerrainAction.STAY) {
            return CortexAction.HOLD_POSITION;
        }
        
        // PRIORIDAD 2: Flanqueo (terreno tiene preferencia sobre táctica)
        if (terrain == TerrainAction.FLANK_LEFT || terrain == TerrainAction.FLANK_RIGHT) {
            // When terrain suggests a flank, any other tactical choice that gets this far,
            // directives included, becomes FLANK 30% of the time. The merge is therefore not
            // deterministic for equal inputs.
            if (tactical == CortexAction.FLANK) return CortexAction.FLANK;
            // Si el terreno sugiere flanquear pero la táctica es diferente, probabilidad 30%
            if (Math.random() < 0.3) return CortexAction.FLANK;
        }
        
        // PRIORIDAD 3: Terreno alto + táctica agresiva
        if (terrain == TerrainAction.CLAIM_HIGH_GROUND && tactical == CortexAction.AGGRESSIVE) {
            return CortexAction.AGGRESSIVE;
        }
        
        return tactical;
    }

    public static void forget(UUID id) {
        MEMORY.remove(id);
    }
    
    /**
     * Apply a terminal reward for the mob's last action at the end of a fight.
     */
    public static void applyTerminalReward(net.minecraft.world.entity.Mob mob, double reward, boolean isKill) {
        if (mob == null) return;
        // By role only: a mob that has just died is no longer alive
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        if (teamId <= 0 || !TeamParticipationPolicy.canLearn(TeamManager.getRole(mob.m_20148_()), TeamManager.isDumbTeam(teamId))) return;
        CortexContext ctx = MEMORY.get(mob.m_20148_());
        // Needs an earlier decision from tick. A mob that never passed a cortex tick, or whose
        // last choice was NONE, gets nothing.
        if (ctx == null || ctx.lastState == null || ctx.lastAction == null
                || ctx.lastAction == CortexAction.NONE) return;
        if (!isActionEnabled(ctx.lastAction)) return;
        
        // A null next state with terminal set makes the target equal the reward. Pending damage
        // and evasion are not added.
        WarRoom.updateWeights(ctx.lastState, ctx.lastAction, reward, null, true);

        // Record the terminal outcome (kill or death)
        CortexSharedState.recordTerminalReward(isKill, reward);
        
        // Track terminal reward in session
        CortexSharedState.recordDecision(mob, ctx.lastState, ctx.lastAction, reward, false, true);
    }

    /**
     * Senses the whole state a second time per tick. Any weapon type other than null or "unknown"
     * counts as ranged.
     */
    private static boolean isRangedMob(Mob mob) {
        CortexSensors.State state = CortexSensors.sense(mob);
        return state.weaponType != null && !"unknown".equals(state.weaponType);
    }

    /**
     * Per-mob learning memory. lastState and lastAction describe the previous decision until the
     * next one overwrites them.
     */
    private static class CortexContext {
        CortexSensors.State lastState = null;
        CortexAction lastAction = CortexAction.NONE;
        CortexAction currentDecision = CortexAction.NONE;
        boolean wasLastRandom = false; // Whether the last action was chosen at random
        double pendingDamageDealt = 0;  // accumulated damage dealt for reward
        double pendingEvasionReward = 0; // Accumulated evasion reward vs ranged attacks
        TerrainAction lastTerrainAction = TerrainAction.STAY; // memoria de acción de terreno
    }
    
    /**
     * Accumulate damage dealt by mob for reward calculation.
     */
    public static void accumulateDamageDealt(UUID mobId, double damage) {
        // Damage that arrives before a mob's first cortex tick has no context and is dropped.
        CortexContext ctx = MEMORY.get(mobId);
        if (ctx != null) {
            ctx.pendingDamageDealt += damage;
        }
    }
    
    /**
     * Accumulate evasion reward for mobs that dodge ranged attacks.
     */
    public static void accumulateEvasionReward(UUID mobId, double reward) {
        CortexContext ctx = MEMORY.get(mobId);
        if (ctx != null) {
            // Capped at 5.0 per learning step, from above only: dodges worth 2.0 each give 2.0,
            // 4.0, then 5.0. Negative rewards are not floored.
            ctx.pendingEvasionReward += reward;
            // Cap per-cycle accumulation
            if (ctx.pendingEvasionReward > 5.0) ctx.pendingEvasionReward = 5.0;
        }
    }

    /** Safe config accessor that won't throw during common setup */
    private static double safeGet(ConfigGetter getter, double defaultVal) {
        // Catching Throwable also covers a null or wrongly typed config value during unboxing.
        try {
            return getter.get();
        } catch (Throwable ignored) {
            return defaultVal;
        }
    }

    /** Functional interface for config getters */
    @FunctionalInterface
    private interface ConfigGetter {
        double get();
    }
}
