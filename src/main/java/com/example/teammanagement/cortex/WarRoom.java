package com.example.teammanagement.cortex;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.cortex.TacticalCortex.CortexAction;
import com.example.teammanagement.cortex.close.CloseCombatLongTermMemory;
import com.example.teammanagement.cortex.player.DemoStat;
import com.example.teammanagement.cortex.player.DemoStore;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Action values are keyed by State.hashCode(), so any two states with the same hash share one row.
 */
public class WarRoom {
    // Tabla de Conocimiento: State Hash -> { Action -> Q-Value }
    // LRU with a cap of 50k entries; removeEldestEntry on the access-ordered
    // LinkedHashMap evicts the least-recently-accessed state.
    private static final int MAX_Q_ENTRIES = 50_000;
    /**
     * Access order is on, so get also refreshes recency. Once a put makes 50,001 rows, the least
     * recently touched row is dropped. The synchronized wrapper locks single calls only; iteration
     * must hold the Q_TABLE lock.
     */
    private static final Map<Integer, Map<CortexAction, Double>> Q_TABLE =
            Collections.synchronizedMap(
                    new LinkedHashMap<Integer, Map<CortexAction, Double>>(16, 0.75f, true) {
                        @Override
                        protected boolean removeEldestEntry(Map.Entry<Integer, Map<CortexAction, Double>> eldest) {
                            return size() > MAX_Q_ENTRIES;
                        }
                    });

    public static CortexAction getBestAction(CortexSensors.State state) {
        int hash = state.hashCode();
        Map<CortexAction, Double> actions =
                Q_TABLE.get(hash);
        
        // Crear la entrada si el estado es nuevo
        if (actions == null) {
            actions = new ConcurrentHashMap<>();
            Q_TABLE.put(hash, actions);
        }

        // If the row holds no enabled action, the result stays NONE.
        CortexAction bestAction = CortexAction.NONE;
        double maxVal = -Double.MAX_VALUE;

        // Si es un estado nuevo, inicializamos con valores ligeramente aleatorios para evitar sesgo de "Estático"
        if (actions.isEmpty()) {
            // Seeding happens only for an empty row. An action enabled after its row was seeded
            // stays absent until updateWeights writes it, so it cannot win on Q-value here.
            for (CortexAction a : CortexAction.values()) {
                if (!TacticalCortex.isActionEnabled(a)) continue;
                // Noise under 0.01 breaks ties at random instead of by enum order.
                actions.putIfAbsent(a, Math.random() * 0.01); // 0.0 - 0.01 (ruido micro)
            }
        }

        // Encontrar acción con mayor valor (Q Bot)
        for (var entry : actions.entrySet()) {
            if (!TacticalCortex.isActionEnabled(entry.getKey())) continue;
            if (entry.getValue() > maxVal) {
                maxVal = entry.getValue();
                bestAction = entry.getKey();
            }
        }

        // Consult demo (player) distribution for the same state hash.
        // If a strong action exists and the bot's best action is weak,
        // favor the demo-preferred action with confidence weight.
        DemoStore demoStore = DemoStore.get();
        CortexAction demoBestAction = null;
        double demoBestWeight = 0;
        for (CortexAction a : CortexAction.values()) {
            if (!TacticalCortex.isActionEnabled(a)) continue;
            DemoStat stat = demoStore.getGlobal(hash, a);
            if (stat == null) continue;
            double w = stat.getWeightedCount();
            // Strict comparison keeps the earliest enum action when demo weights are equal.
            if (w > demoBestWeight) {
                demoBestWeight = w;
                demoBestAction = a;
            }
        }

        CortexAction finalAction = bestAction;
        double demoScale = safeDouble(() -> (Double) TeamConfig.COMMON.playerDemoGlobalScale.get(), 1.0);
        double demoConfidenceThreshold = 5.0; // Demo needs at least N weighted visits
        if (demoBestAction != null && demoBestWeight >= demoConfidenceThreshold) {
            // Demo wins when its scaled weight beats the bot's best Q
            double botQ = actions.getOrDefault(bestAction, 0.0);
            // A weighted demo count is compared directly against a Q-value. With 6 visits and
            // scale 1.0, a best Q of 4.2 yields the demo action, while a Q of 7.0 keeps the bot's
            // choice.
            if (demoBestWeight * demoScale > botQ) {
                finalAction = demoBestAction;
            }
        }
        return TacticalCortex.isActionEnabled(finalAction) ? finalAction : CortexAction.NONE;
    }

    /**
     * Update weights using only the immediate reward (no next state).
     */
    public static void updateWeights(CortexSensors.State state, CortexAction action, double reward) {
        // A null next state makes the target the reward alone, even though the update is not
        // marked terminal.
        updateWeights(state, action, reward, null, false);
    }
    
    /**
     * Full Q-Learning update with next state for bootstrapping, using configurable gamma.
     */
    public static void updateWeights(CortexSensors.State state, CortexAction action, double reward, 
                                      CortexSensors.State nextState, boolean isTerminal) {
        // Contingencia - guard null inputs
        if (state == null || action == null) return;
        if (!TacticalCortex.isActionEnabled(action)) return;
        // Frozen brain = no learning, just exploitation
        try { if ((Boolean) TeamConfig.COMMON.trainingFrozen.get()) return; } catch (Throwable ignored) {}
        int hash = state.hashCode();
        Map<CortexAction, Double> actions =
                Q_TABLE.get(hash);
        
        if (actions == null) {
            actions = new ConcurrentHashMap<>();
            Q_TABLE.put(hash, actions);
        }
        
        double alpha = (Double) TeamConfig.COMMON.tacticalCortexAlpha.get();
        double gamma = (Double) TeamConfig.COMMON.tacticalCortexGamma.get();
        
        // DQN-style bootstrapping - incorporate max Q from next state
        double targetValue;
        if (!isTerminal && nextState != null) {
            // Bootstrap from next state's best action
            double maxNextQ = getMaxQValue(nextState);
            // Reward 2, gamma 0.9 and next max Q 5 give a target of 6.5. In the merge below, an
            // action with no entry stores 6.5 outright, while an old value of 3 with alpha 0.1
            // becomes 3.35.
            targetValue = reward + gamma * maxNextQ;
        } else {
            // Terminal state - just use immediate reward
            targetValue = reward;
        }
        
        // Fórmula de Actualización Bellman: Q(s,a) = Q(s,a) + alpha * (Target - Q(s,a))
        actions.merge(action, targetValue, (old, target) -> old + alpha * (target - old));
        
        CortexSharedState.recordQTableUpdate();
        
        // Update learning progress every 100 updates
        if (CortexSharedState.getQTableUpdates() % 100 == 0) {
            updateLearningProgress();
        }
    }
    
    /** Calculate and record average Q-value for learning progress tracking */
    private static void updateLearningProgress() {
        double avgQ = 0.0;
        int size;
        
        // Walks every row, up to 50,000, under the table lock on each hundredth update.
        synchronized (Q_TABLE) {
            size = Q_TABLE.size();
            if (size == 0) {
                avgQ = 0.0;
            } else {
                double sum = 0.0;
                int count = 0;
                for (Map<CortexAction, Double> actions : Q_TABLE.values()) {
                    for (Double q : actions.values()) {
                        sum += q;
                        count++;
                    }
                }
                avgQ = count > 0 ? sum / count : 0.0;
            }
        }
        
        CortexSharedState.updateLearningProgress(size, avgQ);
    }
    
    /** Get max Q-value for next state (for bootstrapping) */
    private static double getMaxQValue(CortexSensors.State state) {
        if (state == null) return 0.0;
        
        int hash = state.hashCode();
        Map<CortexAction, Double> actions =
                Q_TABLE.get(hash);
        
        if (actions == null || actions.isEmpty()) return 0.0;
        
        double max = -Double.MAX_VALUE;
        for (var entry : actions.entrySet()) {
            if (!TacticalCortex.isActionEnabled(entry.getKey())) continue;
            if (entry.getValue() > max) max = entry.getValue();
        }
        // When every stored action is disabled, max is never raised and 0.0 is returned.
        return max > -Double.MAX_VALUE/2 ? max : 0.0;
    }

    public static void load(CompoundTag tag) {
        // A missing or newer version leaves the current table, epsilon and stats untouched.
        // Versions 0 and 1 load.
        if (!tag.m_128441_("version")) {
            TeamManagementMod.LOGGER.error("WarRoom file corrupted (missing version tag)");
            return;
        }
        int version = tag.m_128451_("version");
        if (version > 1) {
            TeamManagementMod.LOGGER.error("WarRoom file version {} too new (current: 1). Update mod!", version);
            return;
        }
        
        synchronized (Q_TABLE) {
            Q_TABLE.clear();
            ListTag statesList = tag.m_128437_("states", 10); // 10 = COMPOUND
            
            for (int i = 0; i < statesList.size(); i++) {
                CompoundTag stateTag = statesList.m_128728_(i);
                // Rows match live states only if State.hashCode yields the same value for the same
                // state across restarts.
                int stateHash = stateTag.m_128451_("stateHash");
                CompoundTag actionsTag = stateTag.m_128469_("actions");
                Map<CortexAction, Double> actions = new ConcurrentHashMap<>();
                
                for (String actionName : actionsTag.m_128431_()) {
                    try {
                        // Actions renamed or removed since saving are dropped with a warning;
                        // names must match CortexAction.name() as written by save.
                        CortexAction action = CortexAction.valueOf(actionName);
                        actions.put(action, actionsTag.m_128459_(actionName));
                    } catch (IllegalArgumentException e) {
                        TeamManagementMod.LOGGER.warn("Skipping unknown action: {}", actionName);
                    }
                }
                // Loading goes through the same LRU cap, so a file with more than 50,000 rows
                // keeps only the last 50,000 in list order.
                Q_TABLE.put(stateHash, actions);
            }
        }
        // Type 9 is a list. A save without it empties close-combat memory instead of keeping the
        // current one.
        if (tag.m_128425_("closeCombatPolicies", 9)) {
            CloseCombatLongTermMemory.loadNbt(tag.m_128437_("closeCombatPolicies", 10));
        } else {
            CloseCombatLongTermMemory.clear();
        }
        // Load epsilon
        if (tag.m_128441_("epsilon")) {
            // Without a saved epsilon, the current value is kept.
            TacticalCortex.setCurrentEpsilon(tag.m_128459_("epsilon"));
        }
        if (tag.m_128441_("dashboardStats")) {
            CortexSharedState.loadStats(tag.m_128469_("dashboardStats"));
        }

        TeamManagementMod.LOGGER.info("Loaded WarRoom with {} states", Q_TABLE.size());
    }
    
    public static CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        
        // Metadata
        tag.m_128405_("version", 1);
        // The timestamp is written, but load does not read it.
        tag.m_128356_("timestamp", System.currentTimeMillis());
        
        // Snapshot Q_TABLE under lock before iterating to avoid
        // ConcurrentModificationException.
        Map<Integer, Map<CortexAction, Double>> snapshot;
        synchronized (Q_TABLE) {
            // Only the outer map is copied; the action rows are shared, so their values may change
            // while being written out.
            snapshot = new LinkedHashMap<>(Q_TABLE);
        }
        
        // Metadata - número de states
        tag.m_128405_("entryCount", snapshot.size());
        
        // Serializar Q_TABLE
        ListTag statesList = new ListTag();
        
        for (var entry : snapshot.entrySet()) {
            CompoundTag stateTag = new CompoundTag();
            stateTag.m_128405_("stateHash", entry.getKey());
            
            CompoundTag actionsTag = new CompoundTag();
            for (var actionEntry : entry.getValue().entrySet()) {
                // Keys are enum names, matching valueOf in load.
                actionsTag.m_128347_(actionEntry.getKey().name(), actionEntry.getValue());
            }
            stateTag.m_128365_("actions", actionsTag);
            statesList.add(stateTag);
        }
        
        tag.m_128365_("states", statesList);
        tag.m_128365_("closeCombatPolicies", CloseCombatLongTermMemory.saveNbt());
        // Save current epsilon
        tag.m_128347_("epsilon", TacticalCortex.getCurrentEpsilonLive());
        // Save dashboard stats
        CompoundTag statsTag = new CompoundTag();
        CortexSharedState.saveStats(statsTag);
        tag.m_128365_("dashboardStats", statsTag);
        return tag;
    }
    
    /**
     * Get Q-Table size for dashboard display.
     */
    public static int getStateCount() {
        synchronized (Q_TABLE) {
            return Q_TABLE.size();
        }
    }

    /** Safe config accessor that won't throw during common setup */
    private static double safeDouble(Supplier<Double> getter, double defaultVal) {
        try { return getter.get(); } catch (Throwable t) { return defaultVal; }
    }
}
