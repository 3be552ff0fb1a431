/*
 * Checks how NavigationArbiter picks a navigation layer from a squared distance, a second value, a
 * threshold and a tick. It also checks that a recorded regional failure holds the choice to the
 * immediate layer until the cooldown runs out or a success clears it.
 */
package com.example.teammanagement.nav;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class NavigationArbiterTest {
    /**
     * The tests pass squared distances: 20 blocks (400) falls on the immediate side of this
     * threshold and 60 blocks (3600) on the regional side.
     */
    private static final double THRESHOLD = 32.0D;

    @Test
    void nearTargetsAreImmediateAndFarOnesRegional() {
        NavigationArbiter arbiter = new NavigationArbiter();
        assertEquals(NavResolutionPolicy.Layer.IMMEDIATE, arbiter.select(20.0 * 20.0, 1.0, THRESHOLD, 0L));
        assertEquals(NavResolutionPolicy.Layer.REGIONAL, arbiter.select(60.0 * 60.0, 0.0, THRESHOLD, 0L));
    }

    @Test
    void regionalFailureCoolsDownToImmediateUntilItExpires() {
        NavigationArbiter arbiter = new NavigationArbiter();
        double far = 60.0 * 60.0;
        arbiter.recordFailure(NavResolutionPolicy.Layer.REGIONAL, 100L);

        assertEquals(NavResolutionPolicy.Layer.IMMEDIATE, arbiter.select(far, 0.0, THRESHOLD, 101L));
        // Four hundred ticks after the failure at tick 100, the cooldown no longer applies and the
        // far target goes regional again.
        assertEquals(NavResolutionPolicy.Layer.REGIONAL, arbiter.select(far, 0.0, THRESHOLD, 100L + 400L));

        arbiter.recordFailure(NavResolutionPolicy.Layer.REGIONAL, 500L);
        // The success clears the failure recorded at tick 500, so one tick later the regional
        // layer is chosen without waiting out the cooldown.
        arbiter.recordSuccess(NavResolutionPolicy.Layer.REGIONAL);
        assertEquals(NavResolutionPolicy.Layer.REGIONAL, arbiter.select(far, 0.0, THRESHOLD, 501L));
    }
}
