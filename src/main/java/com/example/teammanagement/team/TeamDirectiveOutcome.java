package com.example.teammanagement.team;

/** Result of submitting a strategic order to {@link TeamDirectiveCoordinator}. */
public enum TeamDirectiveOutcome {
    /**
     * Only ACCEPTED and DOWNGRADED_TO_MARCH change team state; every other outcome leaves it
     * untouched.
     */
    ACCEPTED,
    NO_CHANGE,
    DEFERRED_PLAYER_ORDER,
    DOWNGRADED_TO_MARCH,
    REJECTED_NO_THREAT,
    REJECTED_DISABLED,
    REJECTED_INVALID_ACTOR
}
