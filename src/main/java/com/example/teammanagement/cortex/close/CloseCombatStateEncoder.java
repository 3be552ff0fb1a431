/*
 * Turns an analysis into the six string fields of an abstract state, such as
 * RUSH|LEFT|CORRIDOR|COVER_POOR|EVEN|PRESSURED once joined.
 */
package com.example.teammanagement.cortex.close;

public final class CloseCombatStateEncoder {
    private CloseCombatStateEncoder() {}

    public static CloseCombatAbstractState encode(CloseCombatEncounterAnalysis analysis) {
        // jumpHeavy, coverAbuse, reloadVulnerable and hazardConstrained are not encoded, so
        // analyses that differ only there share one state.
        return new CloseCombatAbstractState(
                analysis.playerPressure().name(),
                analysis.strafeBias().name(),
                analysis.corridorFight() ? "CORRIDOR" : "OPEN",
                analysis.coverRich() ? "COVER_RICH" : "COVER_POOR",
                analysis.playerHighGround() ? "PLAYER_HIGH" : "EVEN",
                analysis.selfPressured() ? "PRESSURED" : "STABLE"
        );
    }
}
