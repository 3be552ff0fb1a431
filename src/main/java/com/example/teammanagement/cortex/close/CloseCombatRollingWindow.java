/*
 * Fixed-capacity, first-in first-out buffer of observations.
 */
package com.example.teammanagement.cortex.close;

import java.util.ArrayDeque;
import java.util.List;

public final class CloseCombatRollingWindow {
    private final int capacity;
    private final ArrayDeque<CloseCombatObservation> samples = new ArrayDeque<>();

    public CloseCombatRollingWindow(int capacity) {
        this.capacity = capacity;
    }

    public void push(CloseCombatObservation observation) {
        samples.addLast(observation);
        // Drops the oldest samples until the size is back within capacity; a capacity of 0 keeps
        // the window empty.
        while (samples.size() > capacity) {
            samples.removeFirst();
        }
    }

    public int size() {
        return samples.size();
    }

    /**
     * Returns an unmodifiable copy, oldest first, so callers cannot change the window.
     */
    public List<CloseCombatObservation> samples() {
        return List.copyOf(samples);
    }
}
