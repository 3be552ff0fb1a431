/*
 * Decides downed status: true only when the marker and session data are both present.
 */
package com.example.teammanagement.downed;

public final class DownedStatePolicy {

    private DownedStatePolicy() {
    }

    public static boolean shouldTreatAsDowned(boolean hasMarker, boolean hasSessionData) {
        return hasMarker && hasSessionData;
    }
}
