/*
 * Carries an incremental team update, a list of teams to upsert and a list of team ids to remove,
 * which ClientState.updateDelta applies on the client main thread. The second constructor builds
 * the network Team and Member structures from TeamManager snapshots, and the shared
 * S2CSyncTeamState.writeTeams and readTeams put the team list on the wire.
 */
package com.example.teammanagement.network.msg;

import com.example.teammanagement.client.ClientState;
import com.example.teammanagement.team.TeamManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class S2CTeamDeltaState {
    public final List<S2CSyncTeamState.Team> upserts;
    public final List<Integer> removedTeamIds;

    /**
     * Null lists become empty lists, so encode can always take sizes and iterate.
     */
    public S2CTeamDeltaState(List<S2CSyncTeamState.Team> upserts, List<Integer> removedTeamIds) {
        this.upserts = upserts == null ? new ArrayList<>() : upserts;
        this.removedTeamIds = removedTeamIds == null ? new ArrayList<>() : removedTeamIds;
    }

    // Converts List<TeamManager.TeamSnapshot> into the network Team structures.
    public S2CTeamDeltaState(List<TeamManager.TeamSnapshot> upserts, List<Integer> removedTeamIds, boolean fromSnapshots) {
        // The boolean parameter is needed because both constructors would otherwise erase to the
        // same (List, List) signature and clash.
        this.upserts = new ArrayList<>();
        if (upserts != null) {
            for (TeamManager.TeamSnapshot s : upserts) {
                List<S2CSyncTeamState.Member> ms = new ArrayList<>();
                for (TeamManager.MemberInfo mi : s.members) {
                    // hp, maxHp and speed are narrowed to float and role is sent as its enum name,
                    // while the other member values are passed as they are.
                    ms.add(new S2CSyncTeamState.Member(mi.uuid, mi.name, mi.nameColor, (float) mi.hp, (float) mi.maxHp, mi.downed, mi.downedHp, mi.downedMaxHp, (float) mi.speed, mi.armor, mi.heldItem, mi.role.name(), mi.x, mi.y, mi.z, mi.dimensionId));
                }
                this.upserts.add(new S2CSyncTeamState.Team(s.id, s.name, ms));
            }
        }
        this.removedTeamIds = removedTeamIds == null ? new ArrayList<>() : removedTeamIds;
    }

    public static void encode(S2CTeamDeltaState msg, FriendlyByteBuf buf) {
        // Removed ids go first, prefixed by their count, then the team list, and decode reads in
        // that same order; a null id is written as 0, so [3, null] arrives as [3, 0].
        buf.m_130130_(msg.removedTeamIds.size());
        for (Integer id : msg.removedTeamIds) buf.m_130130_(id == null ? 0 : id);

        S2CSyncTeamState.writeTeams(msg.upserts, buf);
    }

    public static S2CTeamDeltaState decode(FriendlyByteBuf buf) {
        int rcount = buf.m_130242_();
        List<Integer> removed = new ArrayList<>(rcount);
        for (int i = 0; i < rcount; i++) removed.add(buf.m_130242_());
        List<S2CSyncTeamState.Team> teams = S2CSyncTeamState.readTeams(buf);
        // Uses the list constructor, so the decoded teams are stored as read, without conversion.
        return new S2CTeamDeltaState(teams, removed);
    }

    public static void handle(S2CTeamDeltaState msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> handleOnClient(msg));
        ctx.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleOnClient(S2CTeamDeltaState msg) {
        ClientState.updateDelta(msg);
    }
}
