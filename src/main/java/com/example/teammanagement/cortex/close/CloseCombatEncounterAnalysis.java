/*
 * Summary of a mob's observation window: how the player presses, which way they strafe, and yes/no
 * flags about the fight and its terrain.
 */
package com.example.teammanagement.cortex.close;

public record CloseCombatEncounterAnalysis(
        PlayerPressure playerPressure,
        StrafeBias strafeBias,
        boolean jumpHeavy,
        boolean coverAbuse,
        boolean reloadVulnerable,
        boolean corridorFight,
        boolean coverRich,
        boolean hazardConstrained,
        boolean playerHighGround,
        boolean selfPressured
) {
    public enum PlayerPressure { HOLD, RUSH, RETREAT, KITE }
    public enum StrafeBias { NONE, LEFT, RIGHT }
}
