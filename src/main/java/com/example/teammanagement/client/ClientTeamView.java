/*
 * Answers team questions about a player UUID for client code. It searches the synced snapshot in
 * ClientState first and falls back to TeamManager when there is no snapshot or the snapshot does
 * not list the player. When no snapshot exists, it can also ask the server for the full team
 * state, using lastSyncRequestTick to throttle repeated requests.
 */
package com.example.teammanagement.client;

import com.example.teammanagement.network.NetworkHandler;
import com.example.teammanagement.network.msg.C2SRequestTeamState;
import com.example.teammanagement.network.msg.S2CSyncTeamState;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

public final class ClientTeamView {
    /**
     * Time passed with the last sync request; it starts at 0, so the first automatic request waits
     * until the time passed in exceeds 40.
     */
    private static long lastSyncRequestTick = 0L;

    private ClientTeamView() {
    }

    /**
     * Linear scan over every member of every team; the first team that lists the UUID wins.
     */
    public static int teamId(UUID uuid) {
        S2CSyncTeamState sync = ClientState.get();
        if (sync != null) {
            for (S2CSyncTeamState.Team t : sync.teams) {
                for (S2CSyncTeamState.Member m : t.members) {
                    if (uuid.equals(m.uuid)) {
                        return t.id;
                    }
                }
            }
        }
        return TeamManager.getTeamId(uuid);
    }

    public static TeamRole role(UUID uuid) {
        S2CSyncTeamState.Member member = member(uuid);
        if (member != null) {
            return ClientTeamDisplayUtil.parseRole(member.role);
        }
        return TeamManager.getRole(uuid);
    }

    /**
     * A matching team with no LEADER member does not end the search; the remaining teams are
     * scanned, and TeamManager answers last.
     */
    public static UUID leaderUuid(int teamId) {
        S2CSyncTeamState sync = ClientState.get();
        if (sync != null) {
            for (S2CSyncTeamState.Team t : sync.teams) {
                if (t.id == teamId) {
                    for (S2CSyncTeamState.Member m : t.members) {
                        if (ClientTeamDisplayUtil.parseRole(m.role) == TeamRole.LEADER) {
                            return m.uuid;
                        }
                    }
                }
            }
        }
        return TeamManager.getLeaderUUID(teamId);
    }

    /**
     * Prefers the synced name, with a null name turned into an empty string; otherwise looks the
     * UUID up in f_91073_, and a missing client, level or player, or any thrown error, yields an
     * empty string.
     */
    public static String memberName(UUID uuid) {
        S2CSyncTeamState.Member member = member(uuid);
        if (member != null) {
            return member.name != null ? member.name : "";
        }
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc == null || mc.f_91073_ == null) {
                return "";
            }
            Player player = mc.f_91073_.m_46003_(uuid);
            if (player == null) {
                return "";
            }
            return player.m_7755_().getString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Gives 0 when the player is not in the snapshot.
     */
    public static int nameColor(UUID uuid) {
        S2CSyncTeamState.Member member = member(uuid);
        return member != null ? member.nameColor : 0;
    }

    public static S2CSyncTeamState.Member member(UUID uuid) {
        S2CSyncTeamState sync = ClientState.get();
        if (sync == null) {
            return null;
        }
        for (S2CSyncTeamState.Team t : sync.teams) {
            for (S2CSyncTeamState.Member m : t.members) {
                if (uuid.equals(m.uuid)) {
                    return m;
                }
            }
        }
        return null;
    }

    public static void requestSyncIfMissing(long currentTime) {
        if (ClientState.get() != null) {
            return;
        }
        // Resends when time has gone backwards or more than 40 has passed: with a last request at
        // 100, now 140 waits, now 141 sends, and now 50 sends at once.
        if (currentTime < lastSyncRequestTick || currentTime - lastSyncRequestTick > 40L) {
            requestSyncNow(currentTime);
        }
    }

    public static void requestSyncNow(long currentTime) {
        NetworkHandler.sendToServer(new C2SRequestTeamState());
        lastSyncRequestTick = currentTime;
    }

    /**
     * Uses 0 as the time when there is no client or level, which also becomes the new throttle
     * baseline.
     */
    public static void requestSyncNow() {
        Minecraft mc = Minecraft.m_91087_();
        long currentTime = 0L;
        if (mc != null && mc.f_91073_ != null) {
            currentTime = mc.f_91073_.m_46467_();
        }
        requestSyncNow(currentTime);
    }
}
