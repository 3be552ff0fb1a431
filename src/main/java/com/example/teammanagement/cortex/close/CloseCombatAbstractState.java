package com.example.teammanagement.cortex.close;

public record CloseCombatAbstractState(
        String playerPressure,
        String strafeBias,
        String terrainMode,
        String coverMode,
        String verticalMode,
        String selfPressure
) {
    /** Returns a stable compact encoding suitable for map keys / serialization. */
    public String stableKey() {
        // Joins the six fields in order with "|", e.g. "RUSH|LEFT|OPEN|COVER_POOR|EVEN|STABLE". A
        // field containing "|" could collide with another key.
        return String.join("|", playerPressure, strafeBias, terrainMode, coverMode, verticalMode, selfPressure);
    }
}
