/*
 * Runs one close-combat step for each tick call. The observation joins the mob's rolling memory,
 * the memory is analyzed, and the analysis is encoded as an abstract state and scored into a
 * decision. That decision goes to CortexTacticalState under the UUID from m_20148_.
 */
package com.example.teammanagement.cortex.close;

import com.example.teammanagement.cortex.CortexTacticalState;

import net.minecraft.world.entity.Mob;

/** Pipeline entry point: observe → analyze → encode → score → apply. Transient state only. */
public final class CloseCombatCoordinator {
    private final double activationRange;
    private final int windowTicks;

    public CloseCombatCoordinator(double activationRange, int windowTicks) {
        this.activationRange = activationRange;
        this.windowTicks = windowTicks;
    }

    /**
     * All three conditions must hold, and a distance exactly at activationRange still counts. tick
     * does not check this itself.
     */
    public boolean shouldActivate(boolean rangedMob, CloseCombatObservation obs) {
        return rangedMob && obs.playerVisible() && obs.targetDistance() <= activationRange;
    }

    public void tick(Mob mob, CloseCombatObservation obs) {
        CloseCombatEncounterMemory memory = CloseCombatEncounterMemory.getOrCreate(mob.m_20148_(), windowTicks);
        // Recording first lets this tick's observation count in the analysis below.
        memory.record(obs, 0.0, 0.0, false);
        CloseCombatEncounterAnalysis analysis = memory.analyze();
        CloseCombatAbstractState state = CloseCombatStateEncoder.encode(analysis);
        CloseCombatDecision decision = CloseCombatDecisionScorer.choose(state, analysis);
        CortexTacticalState.applyCloseCombatDecision(mob.m_20148_(), decision);
    }
}
