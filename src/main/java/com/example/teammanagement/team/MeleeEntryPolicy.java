/*
 * Two gates for melee: whether a melee entry is open right now, and whether a role and team may
 * use the melee finish at all.
 */
package com.example.teammanagement.team;

public final class MeleeEntryPolicy {
    private MeleeEntryPolicy() {
    }

    public static boolean isEntryGateOpen(boolean pincerCommitActive,
                                          boolean suppressionCommitActive,
                                          boolean laneSafe,
                                          boolean hasTarget) {
        // A target and a safe lane are both required, plus at least one of the pincer or
        // suppression commits being active.
        return hasTarget && laneSafe && (pincerCommitActive || suppressionCommitActive);
    }

    /**
     * The mob must be able to receive squad tasks, must not be the leader and must not be
     * ranged-capable; a non-leader that can shoot gets false.
     */
    public static boolean canUseMeleeFinish(TeamRole role, boolean dumbTeam, boolean rangedCapable) {
        if (!TeamParticipationPolicy.canReceiveSquadTask(role, dumbTeam)) {
            return false;
        }
        if (role == TeamRole.LEADER) {
            return false;
        }
        return !rangedCapable;
    }
}
