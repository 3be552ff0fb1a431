// Stand-in for TACZ's LocalPlayerSprint: while stopSprint is set, the client's player does not sprint.
package com.tacz.guns.client.gameplay;

public final class LocalPlayerSprint {
    public static boolean stopSprint;

    private LocalPlayerSprint() {
    }
}
