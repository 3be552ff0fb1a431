/*
 * The six close-combat moves that a mob's decision can name.
 */
package com.example.teammanagement.cortex.close;

public enum CloseCombatAction {
    HOLD_TRACK,
    PEEL_LEFT_AND_FIRE,
    PEEL_RIGHT_AND_FIRE,
    BACKPEDAL_TO_COVER,
    PUSH_OFF_ANGLE,
    BREAK_LOS_AND_RESET
}
