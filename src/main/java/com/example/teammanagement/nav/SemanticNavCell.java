/*
 * Categories the block classifiers assign, with UNKNOWN as fallback.
 */
package com.example.teammanagement.nav;

public enum SemanticNavCell {
    AIR,
    SOLID,
    PARTIAL,
    STAIR_OR_SLOPE,
    HAZARD,
    DOOR_OR_GATE,
    WINDOW_OR_GLASS,
    CLIMB_SURFACE,
    UNKNOWN
}
