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

    public S2CTeamDeltaState(List<S2CSyncTeamState.Team> upserts, List<Integer> removedTeamIds) {
        this.upserts = upserts == null ? new ArrayList<>() : upserts;
        this.removedTeamIds = removedTeamIds == null ? new ArrayList<>() : removedTeamIds;
    }

    // Converts List<TeamManager.TeamSnapshot> into the network Team structures.
    public S2CTeamDeltaState(List<TeamManager.TeamSnapshot> upserts, List<Integer> removedTeamIds, boolean fromSnapshots) {
        this.upserts = new ArrayList<>();
        if (upserts != null) {
            for (TeamManager.TeamSnapshot s : upserts) {
                List<S2CSyncTeamState.Member> ms = new ArrayList<>();
                for (TeamManager.MemberInfo mi : s.members) {
                    ms.add(new S2CSyncTeamState.Member(mi.uuid, mi.name, mi.nameColor, (float) mi.hp, (float) mi.maxHp, mi.downed, mi.downedHp, mi.downedMaxHp, (float) mi.speed, mi.armor, mi.heldItem, mi.role.name(), mi.x, mi.y, mi.z, mi.dimensionId));
                }
                this.upserts.add(new S2CSyncTeamState.Team(s.id, s.name, ms));
            }
        }
        this.removedTeamIds = removedTeamIds == null ? new ArrayList<>() : removedTeamIds;
    }

    public static void encode(S2CTeamDeltaState msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.removedTeamIds.size());
        for (Integer id : msg.removedTeamIds) buf.m_130130_(id == null ? 0 : id);

        buf.m_130130_(msg.upserts.size());
        for (S2CSyncTeamState.Team t : msg.upserts) {
            buf.m_130130_(t.id);
            buf.m_130070_(t.name);
            buf.m_130130_(t.members.size());
            for (S2CSyncTeamState.Member m : t.members) {
                buf.m_130077_(m.uuid);
                buf.m_130070_(m.name);
                buf.writeInt(m.nameColor);
                buf.writeFloat(m.hp);
                buf.writeFloat(m.maxHp);
                buf.writeBoolean(m.downed);
                buf.m_130130_(m.downedHp);
                buf.m_130130_(m.downedMaxHp);
                buf.writeFloat(m.speed);
                buf.m_130130_(m.armor);
                buf.m_130070_(m.heldItem);
                buf.m_130070_(m.role);
                buf.writeDouble(m.x);
                buf.writeDouble(m.y);
                buf.writeDouble(m.z);
                buf.m_130070_(m.dimension);
            }
        }
    }

    public static S2CTeamDeltaState decode(FriendlyByteBuf buf) {
        int rcount = buf.m_130242_();
        List<Integer> removed = new ArrayList<>(rcount);
        for (int i = 0; i < rcount; i++) removed.add(buf.m_130242_());
        int tcount = buf.m_130242_();
        List<S2CSyncTeamState.Team> teams = new ArrayList<>(tcount);
        for (int i = 0; i < tcount; i++) {
            int id = buf.m_130242_();
            String name = buf.m_130277_();
            int mcount = buf.m_130242_();
            List<S2CSyncTeamState.Member> members = new ArrayList<>(mcount);
            for (int j = 0; j < mcount; j++) {
                UUID uuid = buf.m_130259_();
                String mname = buf.m_130277_();
                int nameColor = buf.readInt();
                float hp = buf.readFloat();
                float maxHp = buf.readFloat();
                boolean downed = buf.readBoolean();
                int downedHp = buf.m_130242_();
                int downedMaxHp = buf.m_130242_();
                float speed = buf.readFloat();
                int armor = buf.m_130242_();
                String held = buf.m_130277_();
                String role = buf.m_130277_();
                double x = buf.readDouble();
                double y = buf.readDouble();
                double z = buf.readDouble();
                String dimension = buf.m_130277_();
                members.add(new S2CSyncTeamState.Member(uuid, mname, nameColor, hp, maxHp, downed, downedHp, downedMaxHp, speed, armor, held, role, x, y, z, dimension));
            }
            teams.add(new S2CSyncTeamState.Team(id, name, members));
        }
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
