/*
 * Picks a decision by fixed rules in priority order. A corridor fight while self-pressured backs
 * off to cover, a LEFT strafe bias peels right, and anything else holds and tracks.
 */
package com.example.teammanagement.cortex.close;

public final class CloseCombatDecisionScorer {
    private CloseCombatDecisionScorer() {}

    public static CloseCombatDecision choose(CloseCombatAbstractState state, CloseCombatEncounterAnalysis analysis) {
        if (analysis.corridorFight() && analysis.selfPressured()) {
            return new CloseCombatDecision(CloseCombatAction.BACKPEDAL_TO_COVER, true, false, false, true, 0.25, 8.0);
        }
        if (analysis.strafeBias() == CloseCombatEncounterAnalysis.StrafeBias.LEFT) {
            return new CloseCombatDecision(CloseCombatAction.PEEL_RIGHT_AND_FIRE, false, false, true, false, 1.5, 10.0);
        }
        return new CloseCombatDecision(CloseCombatAction.HOLD_TRACK, false, false, false, false, 1.0, 9.0);
    }
}
