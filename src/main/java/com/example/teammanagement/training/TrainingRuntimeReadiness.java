package com.example.teammanagement.training;

/**
 * Central safety gate for the training runtime.
 *
 * Runtime may start only when the per-participant lifecycle and same-arena
 * isolation are both implemented.
 */
public final class TrainingRuntimeReadiness {

    private TrainingRuntimeReadiness() {
    }

    public static boolean participantLifecycleImplemented() {
        return true;
    }

    public static boolean sameArenaIsolationImplemented() {
        return true;
    }

    /**
     * Both values must be true. Callers pass them in, for example from the two methods above.
     */
    public static boolean canStartRuntime(boolean participantLifecycle, boolean sameArenaIsolation) {
        return participantLifecycle && sameArenaIsolation;
    }

    public static String blocker(
            boolean participantLifecycle,
            boolean sameArenaIsolation,
            String participantLifecycleBlocker,
            String sameArenaIsolationBlocker
    ) {
        // When both are false, the lifecycle blocker is reported first. A null result matches
        // canStartRuntime returning true.
        if (!participantLifecycle) {
            return participantLifecycleBlocker;
        }

        if (!sameArenaIsolation) {
            return sameArenaIsolationBlocker;
        }

        return null;
    }
}
