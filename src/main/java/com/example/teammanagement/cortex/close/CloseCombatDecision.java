/*
 * Bundles the chosen action with the cover, peek, backpedal and range settings that go with it.
 */
package com.example.teammanagement.cortex.close;

public record CloseCombatDecision(
        CloseCombatAction action,
        boolean useCover,
        boolean peekLeft,
        boolean peekRight,
        boolean preferBackpedal,
        double maxStrafeWidth,
        double preferredRangeMax
) {}
