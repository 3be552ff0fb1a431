/*
 * Decides whether a shooter should hold fire, from lane safety, the target kind and how its task
 * compares to the active commit task.
 */
package com.example.teammanagement.team;

public final class FireDisciplinePolicy {
    private FireDisciplinePolicy() {
    }

    /**
     * The order of checks matters. A suppression dummy target always fires, even in an unsafe
     * lane. An unsafe lane otherwise holds fire. Beyond that, fire is held only during an active
     * commit whose task is not NONE and differs from the owner's. A null task on either side means
     * fire.
     */
    public static boolean shouldHoldFire(boolean commitActive,
                                         boolean laneSafe,
                                         boolean targetIsSuppressionDummy,
                                         SquadCoordinator.TaskType ownerTask,
                                         SquadCoordinator.TaskType commitTask) {
        if (targetIsSuppressionDummy) {
            return false;
        }
        if (!laneSafe) {
            return true;
        }
        if (!commitActive) {
            return false;
        }
        if (ownerTask == null || commitTask == null || commitTask == SquadCoordinator.TaskType.NONE) {
            return false;
        }
        return ownerTask != commitTask;
    }
}
