package com.example.teammanagement.downed;

/** Pure conflict rules for reviver/target downed-state transitions. */
public final class ReviveStatePolicy {
    private ReviveStatePolicy() {}

    /** An entity that is reviving and becomes downed must have its revive cancelled. */
    public static boolean shouldCancelReviveWhenEntityBecomesDowned(boolean entityIsReviving, boolean entityIsDowned) {
        // True only when both hold. A reviving entity that is not downed keeps its revive.
        return entityIsReviving && entityIsDowned;
    }
}
