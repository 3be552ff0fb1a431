package com.example.teammanagement.nav;

/** Navigation graph node at a block position. */
public record NavNode(int id, Kind kind, int x, int y, int z) {
    /**
     * These ids are the values NavEdge uses in fromNodeId and toNodeId.
     */
    public enum Kind { CHUNK_PORTAL, WALKABLE_SAMPLE, CLIMB_LANDING, GAP_LANDING, WINDOW }
}
