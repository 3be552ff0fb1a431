/*
 * Keeps one mutable TacticalFlags object per mob id, describing the movement hints currently in
 * force. The flags are written either from a chosen CortexAction by set or from a
 * CloseCombatDecision by applyCloseCombatDecision. Both writers reset every flag first, so only
 * the latest call's hints survive, and both stamp the entry with the current time. get returns the
 * live flags object only while that stamp is at most 5000 ms old and deletes stale entries when it
 * reads them; clear drops an entry at once.
 */
package com.example.teammanagement.cortex;

import com.example.teammanagement.cortex.close.CloseCombatDecision;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CortexTacticalState {

    private static final Map<UUID, TacticalFlags> FLAGS = new ConcurrentHashMap<>();

    public static class TacticalFlags {
        public boolean preferStrafeLeft = false;
        public boolean preferStrafeRight = false;
        public boolean preferBackpedal = false;
        public boolean attemptFlank = false;
        public boolean useCover = false;
        public boolean peekLeft = false;
        public boolean peekRight = false;
        public boolean closeCombatActive = false;
        /**
         * Null means no limit or override applies; clearFlags restores null rather than zero.
         */
        public Double maxStrafeWidth = null;
        public Double preferredRangeMax = null;
        public Double overrideRangeMin = null;
        public Double overrideRangeMax = null;
        public long timestamp;
    }

    public static void set(UUID mobId, TacticalCortex.CortexAction action, CortexSensors.State state) {
        if (mobId == null || action == null) return;

        // An existing entry for the mob is reused, so an object already returned by get is changed
        // in place.
        TacticalFlags flags = FLAGS.computeIfAbsent(mobId, k -> new TacticalFlags());

        // Limpa flags anteriores
        clearFlags(flags);

        // Aplica nova ação
        switch (action) {
            case STRAFE_LEFT -> flags.preferStrafeLeft = true;
            case STRAFE_RIGHT -> flags.preferStrafeRight = true;
            case BACKPEDAL -> flags.preferBackpedal = true;
            case FLANK -> flags.attemptFlank = true;

            // When the state gives a positive optimalRangeMax, the range runs from 0 up to 60% of
            // it (for example, 20 gives 0..12); otherwise it is 0..15.
            case CLOSE_RANGE -> {
                flags.overrideRangeMin = 0.0;
                flags.overrideRangeMax = (state != null && state.optimalRangeMax > 0)
                        ? state.optimalRangeMax * 0.6
                        : 15.0;
            }
            case MEDIUM_RANGE -> {
                // Unlike the other range cases, this one checks only for a null state and copies
                // the state's optimal range unchanged; with no state it falls back to 10..30.
                flags.overrideRangeMin = (state != null) ? state.optimalRangeMin : 10.0;
                flags.overrideRangeMax = (state != null) ? state.optimalRangeMax : 30.0;
            }
            case LONG_RANGE -> {
                // With optimalRangeMax 20, the minimum becomes 16, and the maximum is fixed at
                // 999.
                flags.overrideRangeMin = (state != null && state.optimalRangeMax > 0)
                        ? state.optimalRangeMax * 0.8
                        : 25.0;
                flags.overrideRangeMax = 999.0;
            }
            // Any other action leaves every flag cleared but still refreshes the timestamp, so the
            // entry counts as fresh while carrying no hints.
            default -> {
            }
        }

        flags.timestamp = System.currentTimeMillis();
    }

    public static TacticalFlags get(UUID mobId) {
        if (mobId == null) return null;
        TacticalFlags flags = FLAGS.get(mobId);
        if (flags == null) return null;

        // Remove flags expiradas (>5s)
        long now = System.currentTimeMillis();
        // Expiry is checked only on read, so an entry nobody reads stays in the map. For example,
        // set at time t and read at t + 5001 ms returns null and removes the entry.
        if (now - flags.timestamp > 5000) {
            FLAGS.remove(mobId);
            return null;
        }

        return flags;
    }

    public static void clear(UUID mobId) {
        if (mobId != null) {
            FLAGS.remove(mobId);
        }
    }


    public static void applyCloseCombatDecision(UUID mobId, CloseCombatDecision decision) {
        if (mobId == null || decision == null) return;

        TacticalFlags flags = FLAGS.computeIfAbsent(mobId, ignored -> new TacticalFlags());
        clearFlags(flags);

        // Marks the hints as coming from close combat. The two range overrides stay null on this
        // path; only preferredRangeMax and maxStrafeWidth carry distances.
        flags.closeCombatActive = true;
        flags.useCover = decision.useCover();
        flags.peekLeft = decision.peekLeft();
        flags.peekRight = decision.peekRight();
        flags.preferBackpedal = decision.preferBackpedal();
        flags.maxStrafeWidth = decision.maxStrafeWidth();
        flags.preferredRangeMax = decision.preferredRangeMax();
        flags.timestamp = System.currentTimeMillis();
    }

    private static void clearFlags(TacticalFlags flags) {
        flags.preferStrafeLeft = false;
        flags.preferStrafeRight = false;
        flags.preferBackpedal = false;
        flags.attemptFlank = false;
        flags.useCover = false;
        flags.peekLeft = false;
        flags.peekRight = false;
        flags.closeCombatActive = false;
        flags.maxStrafeWidth = null;
        flags.preferredRangeMax = null;
        flags.overrideRangeMin = null;
        flags.overrideRangeMax = null;
    }
}
