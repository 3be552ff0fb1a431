package com.example.teammanagement.ai.gap;

/**
 * Landing type for gap jumps.
 */
public enum LandingType {
    /**
     * Only WALL changes behavior on landing, by requesting a climb.
     */
    FLAT,       // Landing at same height
    ELEVATED,   // Landing is higher
    WALL        // Landing at a climbable wall
}
