/*
 * Describes one directed move between nodes with its kind, climb height, gap distance, vertical
 * change, landing and hazard penalty; `walk` fills zeros and a normal landing.
 */
package com.example.teammanagement.nav;

/** Directed navigation edge between two graph nodes. */
public record NavEdge(int fromNodeId, int toNodeId, Kind kind, int requiredClimbHeight,
        int gapDistance, int verticalDelta, LandingType landingType, double hazardPenalty) {
    public enum Kind { WALK, CLIMB, FALL, GAP_JUMP, WINDOW }
    public enum LandingType { NONE, NORMAL, CLIMB_LANDING, GAP_LANDING, WINDOW }

    public static NavEdge walk(int fromNodeId, int toNodeId) {
        return new NavEdge(fromNodeId, toNodeId, Kind.WALK, 0, 0, 0, LandingType.NORMAL, 0.0D);
    }
}
