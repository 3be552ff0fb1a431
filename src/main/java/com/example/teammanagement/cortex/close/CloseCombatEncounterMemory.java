/*
 * Keeps a rolling window of observations for each mob, in a static map keyed by the mob's UUID
 * until clear removes it. record appends one observation. analyze summarizes the current window:
 * the distance change from oldest to newest sets player pressure, majority votes over all samples
 * set the corridor, cover and high-ground flags, and the newest sample alone sets self-pressure.
 */
package com.example.teammanagement.cortex.close;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class CloseCombatEncounterMemory {
    /**
     * One memory per mob UUID; an entry stays until clear is called for it.
     */
    private static final Map<UUID, CloseCombatEncounterMemory> ACTIVE = new ConcurrentHashMap<>();

    private final CloseCombatRollingWindow window;

    public CloseCombatEncounterMemory(int capacity) {
        this.window = new CloseCombatRollingWindow(capacity);
    }

    /**
     * Capacity is only used when the entry is first created. Later calls with another capacity get
     * the existing window unchanged.
     */
    public static CloseCombatEncounterMemory getOrCreate(UUID mobId, int capacity) {
        return ACTIVE.computeIfAbsent(mobId, ignored -> new CloseCombatEncounterMemory(capacity));
    }

    public static void clear(UUID mobId) {
        ACTIVE.remove(mobId);
    }

    public void record(CloseCombatObservation observation, double playerLateralDelta, double playerForwardDelta, boolean reloadLocked) {
        window.push(observation);
    }

    public CloseCombatEncounterAnalysis analyze() {
        // With no samples, the fixed default is returned: HOLD pressure, LEFT bias and every flag
        // false.
        if (window.size() <= 0 || window.samples().isEmpty()) {
            return defaultAnalysis();
        }

        List<CloseCombatObservation> samples = window.samples();
        CloseCombatObservation last = samples.get(samples.size() - 1);
        double firstDistance = samples.get(0).targetDistance();
        double lastDistance = last.targetDistance();
        // RUSH means the player closed in by more than 2.0 since the oldest sample. First 8.0 and
        // last 5.5 gives 5.5 < 6.0, so RUSH; a last distance of 6.0 stays HOLD.
        CloseCombatEncounterAnalysis.PlayerPressure pressure = lastDistance < firstDistance - 2.0
                ? CloseCombatEncounterAnalysis.PlayerPressure.RUSH
                : CloseCombatEncounterAnalysis.PlayerPressure.HOLD;

        // Strafe bias is not derived from the samples yet; always LEFT.
        CloseCombatEncounterAnalysis.StrafeBias bias = CloseCombatEncounterAnalysis.StrafeBias.LEFT;

        // The situation is what most of the window's samples saw; pressure on the mob is its latest state.
        int corridor = 0, coverNearby = 0, playerHigher = 0;
        for (CloseCombatObservation o : samples) {
            if (o.corridor()) corridor++;
            if (o.coverNearby()) coverNearby++;
            if (o.playerHigher()) playerHigher++;
        }
        // Integer half, so a flag needs a strict majority: 5 samples need 3, 4 samples also need
        // 3, and a single sample needs 1.
        int half = samples.size() / 2;
        boolean selfPressured = last.selfHealthFraction() < 0.5 || last.recentDamageTaken() > 0.0;

        return new CloseCombatEncounterAnalysis(
                pressure,
                bias,
                false,
                false,
                false,
                corridor > half,
                coverNearby > half,
                false,
                playerHigher > half,
                selfPressured
        );
    }

    private static CloseCombatEncounterAnalysis defaultAnalysis() {
        return new CloseCombatEncounterAnalysis(
                CloseCombatEncounterAnalysis.PlayerPressure.HOLD,
                CloseCombatEncounterAnalysis.StrafeBias.LEFT,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false
        );
    }
}
