/*
 * One snapshot of the fight as a mob sees it, with the tick it was taken on.
 */
package com.example.teammanagement.cortex.close;

public record CloseCombatObservation(
        long tick,
        double targetDistance,
        boolean playerVisible,
        boolean playerJumped,
        boolean playerShot,
        boolean playerUsingCover,
        boolean corridor,
        boolean coverNearby,
        boolean playerHigher,
        boolean hazardNearby,
        double selfHealthFraction,
        double recentDamageTaken
) {}
