/*
 * Client-to-server request to set one member's role, carrying the target UUID, team id and role
 * name. encode and decode must write and read in the same order: UUID, int, string. handle drops
 * packets that have no sender and queues the change otherwise, and it marks the packet handled on
 * both paths. The role text is converted with TeamRole.fromString only on the server.
 */
package com.example.teammanagement.network.msg;

import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Set a member's role; TeamManager.changeRole checks that the sender is op or the team's leader. */
public class C2SChangeRole {
    public final UUID target;
    public final int teamId;
    public final String role;

    public C2SChangeRole(UUID target, int teamId, String role) {
        this.target = target;
        this.teamId = teamId;
        this.role = role;
    }

    public static void encode(C2SChangeRole msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.target);
        buf.m_130130_(msg.teamId);
        buf.m_130070_(msg.role);
    }

    public static C2SChangeRole decode(FriendlyByteBuf buf) {
        return new C2SChangeRole(buf.m_130259_(), buf.m_130242_(), buf.m_130277_());
    }

    public static void handle(C2SChangeRole msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ServerPlayer sender = ctx.getSender();
        if (sender == null) {
            ctx.setPacketHandled(true);
            return;
        }

        // enqueueWork runs the change on the main server thread, not the network thread.
        ctx.enqueueWork(() -> TeamManager.changeRole(sender, msg.target, msg.teamId, TeamRole.fromString(msg.role)));
        ctx.setPacketHandled(true);
    }
}
