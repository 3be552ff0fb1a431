/*
 * Full team snapshot sent from server to client: a list of teams, each with an id, a name and
 * members carrying health, downed state, speed, armor, held item, role, position and dimension.
 * The second constructor converts TeamManager's TeamState into these network records. writeTeams
 * and readTeams define the wire layout and are package-private so another message in this package
 * can reuse it. On the client the decoded message goes whole to ClientState.updateSync.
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

/** Full team state: every team with its loaded members. Same per-team block as {@link S2CTeamDeltaState}. */
public class S2CSyncTeamState {
    public final List<Team> teams;

    public S2CSyncTeamState(List<Team> teams) {
        // A null list becomes empty, so encode then writes a team count of 0.
        this.teams = teams == null ? new ArrayList<>() : teams;
    }

    // Converts the server-side TeamState into the network Team structures (as S2CTeamDeltaState does).
    public S2CSyncTeamState(TeamManager.TeamState state) {
        // A null state, or a state with a null team list, gives an empty message rather than an
        // error.
        this.teams = new ArrayList<>();
        if (state != null && state.teams != null) {
            for (TeamManager.TeamSnapshot s : state.teams) {
                List<Member> ms = new ArrayList<>();
                for (TeamManager.MemberInfo mi : s.members) {
                    // hp, maxHp and speed are cast to float for the wire. The role travels as the
                    // enum constant name, e.g. LEADER, not as its lowercase tag.
                    ms.add(new Member(mi.uuid, mi.name, mi.nameColor, (float) mi.hp, (float) mi.maxHp, mi.downed, mi.downedHp, mi.downedMaxHp, (float) mi.speed, mi.armor, mi.heldItem, mi.role.name(), mi.x, mi.y, mi.z, mi.dimensionId));
                }
                this.teams.add(new Team(s.id, s.name, ms));
            }
        }
    }

    /**
     * One team in the message; a null member list becomes empty so writeTeams can always take its
     * size.
     */
    public static class Team {
        public final int id;
        public final String name;
        public final List<Member> members;

        public Team(int id, String name, List<Member> members) {
            this.id = id;
            this.name = name;
            this.members = members == null ? new ArrayList<>() : members;
        }
    }

    /**
     * Flat per-member record whose constructor arguments follow the same order as the fields
     * written by writeTeams.
     */
    public static class Member {
        public final UUID uuid;
        public final String name;
        public final int nameColor;
        public final float hp;
        public final float maxHp;
        public final boolean downed;
        public final int downedHp;
        public final int downedMaxHp;
        public final float speed;
        public final int armor;
        public final String heldItem;
        public final String role;
        public final double x;
        public final double y;
        public final double z;
        public final String dimension;

        public Member(UUID uuid, String name, int nameColor, float hp, float maxHp, boolean downed, int downedHp, int downedMaxHp,
                      float speed, int armor, String heldItem, String role, double x, double y, double z, String dimension) {
            this.uuid = uuid;
            this.name = name;
            this.nameColor = nameColor;
            this.hp = hp;
            this.maxHp = maxHp;
            this.downed = downed;
            this.downedHp = downedHp;
            this.downedMaxHp = downedMaxHp;
            this.speed = speed;
            this.armor = armor;
            this.heldItem = heldItem;
            this.role = role;
            this.x = x;
            this.y = y;
            this.z = z;
            this.dimension = dimension;
        }
    }

    public static void encode(S2CSyncTeamState msg, FriendlyByteBuf buf) {
        writeTeams(msg.teams, buf);
    }

    /** The per-team block of the team state, as S2CTeamDeltaState also writes its upserts. */
    static void writeTeams(List<Team> teams, FriendlyByteBuf buf) {
        // Layout: a VarInt team count, then for each team a VarInt id, the name, a VarInt member
        // count and each member's fields in constructor order.
        buf.m_130130_(teams.size());
        for (Team t : teams) {
            buf.m_130130_(t.id);
            buf.m_130070_(t.name);
            buf.m_130130_(t.members.size());
            for (Member m : t.members) {
                // The UUID is written as two longs, 16 bytes in all.
                buf.m_130077_(m.uuid);
                buf.m_130070_(m.name);
                // nameColor is a fixed four-byte int, unlike the VarInts around it, so a colour
                // with high bits set still costs only four bytes.
                buf.writeInt(m.nameColor);
                buf.writeFloat(m.hp);
                buf.writeFloat(m.maxHp);
                buf.writeBoolean(m.downed);
                buf.m_130130_(m.downedHp);
                buf.m_130130_(m.downedMaxHp);
                buf.writeFloat(m.speed);
                buf.m_130130_(m.armor);
                // Strings use writeUtf's default limit of 32767 characters, the same limit that
                // readUtf applies on the client.
                buf.m_130070_(m.heldItem);
                buf.m_130070_(m.role);
                buf.writeDouble(m.x);
                buf.writeDouble(m.y);
                buf.writeDouble(m.z);
                buf.m_130070_(m.dimension);
            }
        }
    }

    public static S2CSyncTeamState decode(FriendlyByteBuf buf) {
        return new S2CSyncTeamState(readTeams(buf));
    }

    static List<Team> readTeams(FriendlyByteBuf buf) {
        // Counts come from the wire and size the lists up front. The reads follow writeTeams field
        // by field; if one side changes without the other, every later field shifts.
        int tcount = buf.m_130242_();
        List<Team> teams = new ArrayList<>(tcount);
        for (int i = 0; i < tcount; i++) {
            int id = buf.m_130242_();
            String name = buf.m_130277_();
            int mcount = buf.m_130242_();
            List<Member> members = new ArrayList<>(mcount);
            for (int j = 0; j < mcount; j++) {
                // Reads the two longs written by writeUUID.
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
                members.add(new Member(uuid, mname, nameColor, hp, maxHp, downed, downedHp, downedMaxHp, speed, armor, held, role, x, y, z, dimension));
            }
            teams.add(new Team(id, name, members));
        }
        return teams;
    }

    public static void handle(S2CSyncTeamState msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> handleClient(msg));
        ctx.setPacketHandled(true);
    }

    /**
     * Client-only; handle reaches it only through a lambda, so the server side never loads
     * ClientState.
     */
    @OnlyIn(Dist.CLIENT)
    private static void handleClient(S2CSyncTeamState msg) {
        ClientState.updateSync(msg);
    }
}
