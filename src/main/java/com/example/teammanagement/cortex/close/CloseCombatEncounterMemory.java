package com.example.teammanagement.cortex.close;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class CloseCombatEncounterMemory {
    private static final Map<UUID, CloseCombatEncounterMemory> ACTIVE = new ConcurrentHashMap<>();

    private final CloseCombatRollingWindow window;

    public CloseCombatEncounterMemory(int capacity) {
        this.window = new CloseCombatRollingWindow(capacity);
    }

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
        if (window.size() <= 0 || window.samples().isEmpty()) {
            return defaultAnalysis();
        }

        double firstDistance = window.samples().get(0).targetDistance();
        double lastDistance = window.samples().get(window.size() - 1).targetDistance();
        CloseCombatEncounterAnalysis.PlayerPressure pressure = lastDistance < firstDistance - 2.0
                ? CloseCombatEncounterAnalysis.PlayerPressure.RUSH
                : CloseCombatEncounterAnalysis.PlayerPressure.HOLD;

        // Strafe bias is not derived from the samples yet; always LEFT.
        CloseCombatEncounterAnalysis.StrafeBias bias = CloseCombatEncounterAnalysis.StrafeBias.LEFT;

        return new CloseCombatEncounterAnalysis(
                pressure,
                bias,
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
