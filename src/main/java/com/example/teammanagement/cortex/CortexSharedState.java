/*
 * Collects process-wide static statistics about tactical decisions. Each recordDecision call adds
 * a DecisionRecord to a bounded, newest-first history and bumps the global, per-context and
 * per-action counters, plus a per-action running reward mean. Terminal kill and death rewards and
 * learning progress arrive through separate record and update methods. getGlobalMetrics assembles
 * everything into nested string-keyed maps, and saveStats and loadStats write and read the same
 * figures in a CompoundTag under matching keys. The history itself is never saved, so after a load
 * only the counters and averages carry over.
 */
package com.example.teammanagement.cortex;

import com.example.teammanagement.training.TrainingArenaManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Mob;

/**
 * Estado compartilhado para coletar métricas e histórico do Cortex.
 */
public class CortexSharedState {

    // Histórico recente de decisões (circular buffer)
    private static final int MAX_DECISIONS = 1000;
    /**
     * The newest record sits at the head, and recordDecision trims from the tail, so the deque
     * holds at most MAX_DECISIONS entries. Writers and readers both lock on the deque itself, so
     * trimming and snapshotting do not interleave.
     */
    private static final ConcurrentLinkedDeque<DecisionRecord> RECENT_DECISIONS = new ConcurrentLinkedDeque<>();

    // Métricas globais
    private static final AtomicLong totalDecisions = new AtomicLong(0);
    private static final AtomicLong arenaDecisions = new AtomicLong(0);
    private static final AtomicLong wildDecisions = new AtomicLong(0);

    // Distribuição de ações
    private static final Map<TacticalCortex.CortexAction, AtomicLong> actionCounts = new ConcurrentHashMap<>();
    /**
     * Holds one incremental mean per action, created on the first decision that uses that action;
     * actions never chosen have no entry and are absent from the metrics map.
     */
    private static final Map<TacticalCortex.CortexAction, RunningAverage> actionRewards = new ConcurrentHashMap<>();

    // Métricas de combate
    private static final AtomicLong killsInArena = new AtomicLong(0);
    private static final AtomicLong deathsInArena = new AtomicLong(0);
    /**
     * Kill rewards and death penalties are averaged separately; the kill flag in
     * recordTerminalReward decides which one receives a value.
     */
    private static final RunningAverage terminalKillRewards = new RunningAverage();
    private static final RunningAverage terminalDeathPenalties = new RunningAverage();

    // Métricas de aprendizado
    private static final AtomicLong qTableUpdates = new AtomicLong(0);
    /**
     * These plain doubles are overwritten wholesale by updateLearningProgress, so they hold only
     * the latest reported snapshot, not a history.
     */
    private static double lastKnownQTableSize = 0;
    private static double lastKnownAvgQValue = 0;


    public static void recordDecision(Mob mob, CortexSensors.State state,
                                      TacticalCortex.CortexAction action,
                                      double reward, boolean wasRandom, boolean inArena) {
        // Any null argument makes the call a no-op: no history entry is added and no counter
        // changes.
        if (mob == null || state == null || action == null) return;

        DecisionRecord record = new DecisionRecord(
                System.currentTimeMillis(),
                mob.m_20148_(),
                mob.m_7755_().getString(),
                state,
                action,
                reward,
                wasRandom,
                inArena
        );

        // Histórico
        synchronized (RECENT_DECISIONS) {
            // Adding at the head and removing from the tail keeps the order newest first; for
            // example, with 1000 stored, the 1001st call drops the oldest record.
            RECENT_DECISIONS.addFirst(record);
            while (RECENT_DECISIONS.size() > MAX_DECISIONS) {
                RECENT_DECISIONS.removeLast();
            }
        }

        // Contadores
        totalDecisions.incrementAndGet();
        // Each recorded decision lands in exactly one of the arena or wild counters, so through
        // recordDecision alone the two sum to totalDecisions.
        if (inArena) arenaDecisions.incrementAndGet();
        else wildDecisions.incrementAndGet();

        // Distribuição de ações
        actionCounts.computeIfAbsent(action, k -> new AtomicLong(0)).incrementAndGet();
        // ConcurrentHashMap.computeIfAbsent creates the counter and the average atomically per
        // key, so concurrent first uses of an action share one instance.
        actionRewards.computeIfAbsent(action, k -> new RunningAverage()).add(reward);
    }


    /**
     * The kill flag picks which counter and which average take the reward; the value is stored as
     * given, whatever its sign.
     */
    public static void recordTerminalReward(boolean kill, double reward) {
        if (kill) {
            killsInArena.incrementAndGet();
            terminalKillRewards.add(reward);
        } else {
            deathsInArena.incrementAndGet();
            terminalDeathPenalties.add(reward);
        }
    }


    public static void recordQTableUpdate() {
        qTableUpdates.incrementAndGet();
    }


    /**
     * Overwrites the last snapshot rather than accumulating, so calling this twice keeps only the
     * second pair of values.
     */
    public static void updateLearningProgress(int qTableSize, double avgQValue) {
        lastKnownQTableSize = qTableSize;
        lastKnownAvgQValue = avgQValue;
    }


    public static long getQTableUpdates() {
        return qTableUpdates.get();
    }


    /**
     * Returns a new list of up to limit records, newest first. A limit larger than the history
     * returns everything, and a negative limit makes Stream.limit throw IllegalArgumentException.
     */
    public static List<DecisionRecord> getRecentDecisions(int limit) {
        synchronized (RECENT_DECISIONS) {
            return RECENT_DECISIONS.stream()
                    .limit(limit)
                    .collect(Collectors.toList());
        }
    }


    /**
     * Builds a fresh HashMap on each call, with nested maps for action counts, average rewards,
     * terminal rewards and learning progress; the action maps are keyed by enum constant name.
     * Both epsilon values are read live from TacticalCortex and TrainingArenaManager rather than
     * stored here.
     */
    public static Map<String, Object> getGlobalMetrics() {
        Map<String, Object> metrics = new HashMap<>();

        metrics.put("totalDecisions", totalDecisions.get());
        metrics.put("arenaDecisions", arenaDecisions.get());
        metrics.put("wildDecisions", wildDecisions.get());
        metrics.put("currentEpsilon", TacticalCortex.getCurrentEpsilonLive());
        metrics.put("trainingEpsilon", TrainingArenaManager.getTrainingEpsilon());

        // Distribuição de ações
        Map<String, Long> counts = new HashMap<>();
        actionCounts.forEach((a, c) -> counts.put(a.name(), c.get()));
        metrics.put("actionCounts", counts);

        // Recompensas médias por ação
        Map<String, Double> rewards = new HashMap<>();
        actionRewards.forEach((a, r) -> rewards.put(a.name(), r.get()));
        metrics.put("averageRewards", rewards);

        // Métricas de combate
        Map<String, Object> terminal = new HashMap<>();
        terminal.put("kills", killsInArena.get());
        terminal.put("deaths", deathsInArena.get());
        terminal.put("avgKillReward", terminalKillRewards.get());
        terminal.put("avgDeathPenalty", terminalDeathPenalties.get());
        metrics.put("terminalRewards", terminal);

        // Learning progress
        Map<String, Object> learning = new HashMap<>();
        learning.put("qTableUpdates", qTableUpdates.get());
        learning.put("qTableSize", lastKnownQTableSize);
        learning.put("avgQValue", lastKnownAvgQValue);
        metrics.put("learningProgress", learning);

        return metrics;
    }


    /**
     * Mostly uses the same key names as getGlobalMetrics, but the kill and death counters go under
     * killsInArena and deathsInArena, which loadStats reads back. Per-action data goes into two
     * nested tags keyed by action name. The running averages' sample counts are not written.
     */
    public static void saveStats(CompoundTag tag) {
        tag.m_128356_("totalDecisions", totalDecisions.get());
        tag.m_128356_("arenaDecisions", arenaDecisions.get());
        tag.m_128356_("wildDecisions", wildDecisions.get());

        CompoundTag countsTag = new CompoundTag();
        actionCounts.forEach((a, c) -> countsTag.m_128356_(a.name(), c.get()));
        tag.m_128365_("actionCounts", countsTag);

        CompoundTag rewardsTag = new CompoundTag();
        actionRewards.forEach((a, r) -> rewardsTag.m_128347_(a.name(), r.get()));
        tag.m_128365_("averageRewards", rewardsTag);

        tag.m_128356_("killsInArena", killsInArena.get());
        tag.m_128356_("deathsInArena", deathsInArena.get());
        tag.m_128347_("avgKillReward", terminalKillRewards.get());
        tag.m_128347_("avgDeathPenalty", terminalDeathPenalties.get());

        tag.m_128356_("qTableUpdates", qTableUpdates.get());
        tag.m_128347_("qTableSize", lastKnownQTableSize);
        tag.m_128347_("avgQValue", lastKnownAvgQValue);
    }


    /**
     * Each value is restored only if its key is present, so a partial tag leaves the other
     * in-memory figures unchanged. Per-action entries replace existing ones rather than merging,
     * and actions missing from the tag keep what they had.
     */
    public static void loadStats(CompoundTag tag) {
        if (tag.m_128441_("totalDecisions")) totalDecisions.set(tag.m_128454_("totalDecisions"));
        if (tag.m_128441_("arenaDecisions")) arenaDecisions.set(tag.m_128454_("arenaDecisions"));
        if (tag.m_128441_("wildDecisions")) wildDecisions.set(tag.m_128454_("wildDecisions"));

        if (tag.m_128441_("actionCounts")) {
            CompoundTag countsTag = tag.m_128469_("actionCounts");
            for (String key : countsTag.m_128431_()) {
                try {
                    // valueOf throws for a name that matches no CortexAction constant; the catch
                    // skips that entry and carries on with the rest.
                    TacticalCortex.CortexAction action = TacticalCortex.CortexAction.valueOf(key);
                    actionCounts.put(action, new AtomicLong(countsTag.m_128454_(key)));
                } catch (Exception ignored) {}
            }
        }

        if (tag.m_128441_("averageRewards")) {
            CompoundTag rewardsTag = tag.m_128469_("averageRewards");
            for (String key : rewardsTag.m_128431_()) {
                try {
                    TacticalCortex.CortexAction action = TacticalCortex.CortexAction.valueOf(key);
                    RunningAverage avg = new RunningAverage();
                    avg.average = rewardsTag.m_128459_(key);
                    // Because sample counts are not saved, each restored average gets a count of
                    // 50, which damps later updates: a restored mean of 1.0 followed by add(0.0)
                    // becomes 1.0 + (0.0 - 1.0) / 51 ≈ 0.980.
                    avg.count = 50;
                    actionRewards.put(action, avg);
                } catch (Exception ignored) {}
            }
        }

        if (tag.m_128441_("killsInArena")) killsInArena.set(tag.m_128454_("killsInArena"));
        if (tag.m_128441_("deathsInArena")) deathsInArena.set(tag.m_128454_("deathsInArena"));
        // Restored like the per-action averages, with the count likewise set to 50 for both
        // terminal averages.
        if (tag.m_128441_("avgKillReward")) { terminalKillRewards.average = tag.m_128459_("avgKillReward"); terminalKillRewards.count = 50; }
        if (tag.m_128441_("avgDeathPenalty")) { terminalDeathPenalties.average = tag.m_128459_("avgDeathPenalty"); terminalDeathPenalties.count = 50; }

        if (tag.m_128441_("qTableUpdates")) qTableUpdates.set(tag.m_128454_("qTableUpdates"));
        if (tag.m_128441_("qTableSize")) lastKnownQTableSize = tag.m_128459_("qTableSize");
        if (tag.m_128441_("avgQValue")) lastKnownAvgQValue = tag.m_128459_("avgQValue");
    }


    /**
     * Snapshot of one decision with final fields. timestamp is the wall-clock milliseconds taken
     * when recordDecision ran, and state is the reference that was passed in.
     */
    public static class DecisionRecord {
        public final long timestamp;
        public final UUID mobId;
        public final String mobName;
        public final CortexSensors.State state;
        public final TacticalCortex.CortexAction action;
        public final double reward;
        public final boolean wasRandom;
        public final boolean inArena;

        public DecisionRecord(long timestamp, UUID mobId, String mobName,
                              CortexSensors.State state, TacticalCortex.CortexAction action,
                              double reward, boolean wasRandom, boolean inArena) {
            this.timestamp = timestamp;
            this.mobId = mobId;
            this.mobName = mobName;
            this.state = state;
            this.action = action;
            this.reward = reward;
            this.wasRandom = wasRandom;
            this.inArena = inArena;
        }
    }

    /**
     * Incremental arithmetic mean: add raises count and moves average by (value - average) /
     * count, so no sum is kept. For example, adding 4 gives 4, then adding 2 gives 4 + (2 - 4) / 2
     * = 3. With no samples, get returns 0.
     */
    private static class RunningAverage {
        private double average = 0;
        private long count = 0;

        public synchronized void add(double value) {
            count++;
            average += (value - average) / count;
        }

        public synchronized double get() {
            return average;
        }
    }
}
