package com.example.teammanagement.nav;

/** Navigation layers a mob's path request can be resolved on. */
public final class NavResolutionPolicy {
    private NavResolutionPolicy() {
    }

    public enum Layer {
        /** Local planners (intent planner, jump-point search, MacroAStar) over nearby blocks. */
        IMMEDIATE,
        /** Route over the registered graph of a nav region ({@link RegionalRoutePlanner#routeRegisteredGraph}). */
        REGIONAL
    }
}
