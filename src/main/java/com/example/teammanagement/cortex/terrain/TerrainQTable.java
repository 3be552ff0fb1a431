/*
 * Tabular Q-learning of movement actions, keyed by a compact state index built from sensor
 * readings. getBestAction encodes the current state and picks an action epsilon-greedily. update
 * encodes the old and new states and applies a one-step Q update, unless training is frozen. All
 * values live in one static map shared by every caller. Rows are created only on write, so unseen
 * states and actions read as 0. The dashboard methods walk every index for each position type and
 * summarise what has been learned.
 */
package com.example.teammanagement.cortex.terrain;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.cortex.CortexSensors;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Mob;

/**
 * 地形 Q-Table：学习"在什么战术位置 + 距离 + 血量下采取什么移动动作"。
 *
 * 状态编码:
 *   strategicPositionType (6种 0-5) × distanceCategory (3种 0=近/1=中/2=远)
 *   × healthCategory (3种 0=低hp<30%/1=中30-70%/2=高>=70%) × hasAmmo (2种 0=无/1=有)
 *   = 6×3×3×2 = 108 潜在状态
 *
 * 动作 (6种 TerrainAction):
 *   STAY, ADVANCE, RETREAT_TO_COVER, FLANK_LEFT, FLANK_RIGHT, CLAIM_HIGH_GROUND
 *
 * Q 值更新: Q(s,a) = Q(s,a) + α·(r + γ·max(Q(s',a')) - Q(s,a))
 *   α=0.15, γ=0.85
 *   ε=0.1 (10% 探索率)
 */
public class TerrainQTable {

    /**
     * Key = encoded state, Value = 各 TerrainAction 的 Q 值（EnumMap）。
     * 使用 ConcurrentHashMap 存储各状态。
     */
    private static final Map<Integer, Map<TerrainAction, Double>> Q_TABLE = new ConcurrentHashMap<>();

    private static final double LEARNING_RATE = 0.15;
    private static final double DISCOUNT_FACTOR = 0.85;
    /**
     * Each selection has this chance of a uniform random pick among all six actions; the random
     * pick can be the greedy one.
     */
    private static final double EXPLORATION_EPSILON = 0.1;

    /**
     * 将 (战术位置类型, 距离分类, 血量分类, 是否有弹药) 编码为状态索引。
     */
    private static int encodeState(StrategicPositionType posType, int distanceCat, int healthCat, boolean hasAmmo) {
        // Mixed-radix index: position 0-5, distance times 6, health times 18, ammo times 54,
        // giving distinct values 0..107. Example: TUNNEL (1), mid distance (1), high health (2),
        // with ammo gives 1+6+36+54=97. The multiplier 6 assumes exactly six position types.
        return posType.ordinal()
                + distanceCat * 6
                + healthCat * 18
                + (hasAmmo ? 1 : 0) * 54;
    }

    /**
     * 选择最佳移动动作（ε-greedy）。
     * 10% 概率随机探索，90% 概率选择最高 Q 值动作。
     */
    public static TerrainAction getBestAction(CortexSensors.State state, Mob mob) {
        int encoded = encodeStateFromSensors(state);
        return selectAction(encoded);
    }

    /**
     * Q 值更新。
     *
     * Q(s,a) = Q(s,a) + α·(r + γ·max(Q(s',a')) - Q(s,a))
     */
    public static void update(CortexSensors.State oldState, TerrainAction action, double reward, CortexSensors.State newState) {
        // [训练冻结开关] trainingFrozen=true 时跳过 Q 表写操作
        try {
            // If reading the flag throws, the exception is swallowed and learning goes on, so only
            // a successful read of true skips the write.
            if (TeamConfig.COMMON.trainingFrozen.get()) return;
        } catch (Throwable ignored) {}

        int oldEncoded = encodeStateFromSensors(oldState);
        int newEncoded = encodeStateFromSensors(newState);

        double oldQ = getQ(oldEncoded, action);
        double maxNextQ = getMaxQ(newEncoded);
        // Worked example: oldQ 0, reward 1 and maxNextQ 2 give 0+0.15*(1+0.85*2-0)=0.405.
        double newQ = oldQ + LEARNING_RATE * (reward + DISCOUNT_FACTOR * maxNextQ - oldQ);
        setQ(oldEncoded, action, newQ);
    }

    /**
     * 从 State 传感器数据中提取战术位置类型并编码。
     * 如果 State 中没有 strategicPositionType，回退到 OPEN_FIELD。
     */
    private static int encodeStateFromSensors(CortexSensors.State state) {
        // A missing position type is encoded as OPEN_FIELD, so such states share rows with real
        // open-field states.
        StrategicPositionType posType = (state.strategicPositionType != null)
                ? state.strategicPositionType : StrategicPositionType.OPEN_FIELD;
        int distanceCat = categorizeDistance(state.enemyDistance);
        int healthCat = categorizeHealth(state.healthPercent);
        boolean hasAmmo = state.hasAmmo;
        return encodeState(posType, distanceCat, healthCat, hasAmmo);
    }

    private static int categorizeDistance(double distance) {
        // Boundaries: 10 falls into mid and 25 into far. NaN fails both comparisons and becomes
        // far.
        if (distance < 10) return 0;       // 近
        if (distance < 25) return 1;       // 中
        return 2;                           // 远
    }

    private static int categorizeHealth(double healthPercent) {
        // Exactly 0.3 counts as mid and exactly 0.7 as high. NaN fails both comparisons and
        // becomes high.
        if (healthPercent < 0.3) return 0;  // 低
        if (healthPercent < 0.7) return 1;  // 中
        return 2;                           // 高
    }

    private static TerrainAction selectAction(int encodedState) {
        if (Math.random() < EXPLORATION_EPSILON) {
            TerrainAction[] values = TerrainAction.values();
            // Math.random is in [0,1), so the index stays within 0..5.
            return values[(int) (Math.random() * values.length)];
        }
        // The default map is a throwaway, so reading an unseen state does not add a row.
        Map<TerrainAction, Double> actions = Q_TABLE.getOrDefault(encodedState, new EnumMap<>(TerrainAction.class));
        if (actions.isEmpty()) {
            // 首次遇到此状态，默认 STAY
            return TerrainAction.STAY;
        }
        // The loop only sees actions with stored values. With a strict > and EnumMap's declaration
        // order, ties go to the earlier action. Example: if only ADVANCE=-0.5 is stored, ADVANCE
        // is returned.
        TerrainAction best = TerrainAction.STAY;
        double maxQ = Double.NEGATIVE_INFINITY;
        for (Map.Entry<TerrainAction, Double> entry : actions.entrySet()) {
            if (entry.getValue() > maxQ) {
                maxQ = entry.getValue();
                best = entry.getKey();
            }
        }
        return best;
    }

    private static double getQ(int state, TerrainAction action) {
        return Q_TABLE.getOrDefault(state, new EnumMap<>(TerrainAction.class))
                .getOrDefault(action, 0.0);
    }

    private static void setQ(int state, TerrainAction action, double value) {
        // The row is created on first write; only the written action gets an entry.
        Q_TABLE.computeIfAbsent(state, k -> new EnumMap<>(TerrainAction.class))
               .put(action, value);
    }

    private static double getMaxQ(int state) {
        Map<TerrainAction, Double> actions = Q_TABLE.get(state);
        if (actions == null || actions.isEmpty()) return 0.0;
        // Takes the maximum over stored values only, so a row holding only negative values returns
        // a negative, not 0.
        return actions.values().stream().max(Double::compare).orElse(0.0);
    }

    /**
     * 获取 Q-Table 中已学习的状态数量（用于诊断/仪表盘）。
     */
    public static int getStateCount() {
        // Counts rows created by setQ. Because encodeState yields only 0..107, this is at most
        // 108.
        return Q_TABLE.size();
    }

    /**
     * 清除所有 Q-Table 数据（用于重置）。
     */
    public static void clear() {
        Q_TABLE.clear();
    }

    /**
     * 获取战略位置统计信息（用于仪表盘显示）。
     *
     * @return Map<战术类型名, {已学习状态数, 最优动作, 最高Q值, 动作分布}>
     */
    public static Map<String, Map<String, Object>> getDashboardStats() {
        // LinkedHashMap keeps the enum declaration order of position types in the output.
        Map<String, Map<String, Object>> stats = new java.util.LinkedHashMap<>();
        for (StrategicPositionType posType : StrategicPositionType.values()) {
            Map<String, Object> posStats = new java.util.LinkedHashMap<>();
            double bestAvgQ = Double.NEGATIVE_INFINITY;
            TerrainAction bestAction = TerrainAction.STAY;
            int stateCount = 0;
            Map<TerrainAction, Integer> actionCounts = new EnumMap<>(TerrainAction.class);

            // Walks all 18 indexes belonging to this position type by reusing encodeState, so the
            // key layout stays in one place.
            for (int distCat = 0; distCat < 3; distCat++) {
                for (int healthCat = 0; healthCat < 3; healthCat++) {
                    for (int ammo = 0; ammo < 2; ammo++) {
                        int encoded = encodeState(posType, distCat, healthCat, ammo == 1);
                        Map<TerrainAction, Double> actions = Q_TABLE.get(encoded);
                        if (actions != null && !actions.isEmpty()) {
                            stateCount++;
                            for (Map.Entry<TerrainAction, Double> entry : actions.entrySet()) {
                                // Counts in how many learned states each action has a stored
                                // value, not how often it was chosen.
                                actionCounts.merge(entry.getKey(), 1, Integer::sum);
                                // Despite its name, bestAvgQ holds the single highest Q across
                                // this type's states, not an average.
                                if (entry.getValue() > bestAvgQ) {
                                    bestAvgQ = entry.getValue();
                                    bestAction = entry.getKey();
                                }
                            }
                        }
                    }
                }
            }

            posStats.put("statesLearned", stateCount);
            posStats.put("bestAction", bestAction.name());
            // When no state was learned, bestAvgQ is still negative infinity, so "N/A" is shown
            // instead.
            posStats.put("bestQValue", stateCount > 0 ? String.format("%.2f", bestAvgQ) : "N/A");
            posStats.put("actionDistribution", actionCounts);
            stats.put(posType.name(), posStats);
        }
        return stats;
    }

    /**
     * 获取 Q-Table 全局摘要文本。
     */
    public static String getSummaryForDashboard() {
        Map<String, Map<String, Object>> stats = getDashboardStats();
        StringBuilder sb = new StringBuilder();
        // Section-sign pairs are Minecraft text formatting codes.
        sb.append("§6=== Terrain Q-Table Summary ===§r\n");
        sb.append("§7Total states: §f").append(getStateCount()).append("/108\n");
        for (Map.Entry<String, Map<String, Object>> entry : stats.entrySet()) {
            String posType = entry.getKey();
            Map<String, Object> posStats = entry.getValue();
            // These casts rely on the value types that getDashboardStats stores under each key.
            int learned = (int) posStats.get("statesLearned");
            String bestAction = (String) posStats.get("bestAction");
            String bestQ = (String) posStats.get("bestQValue");
            // Position types with learned states are drawn green; those without are drawn red.
            String color = learned > 0 ? "§a" : "§c";
            sb.append(color).append(posType).append("§7: §f").append(learned)
              .append(" states, best: §e").append(bestAction)
              .append(" §7(Q=").append(bestQ).append(")\n");
        }
        return sb.toString();
    }
}
