/*
 * Client-to-server request to rename a team, carrying the team id and the new name. encode and
 * decode must keep the same field order: int, then string. handle drops packets with no sender and
 * otherwise queues TeamManager.renameTeam on the server thread, marking the packet handled on both
 * paths.
 */
package com.example.teammanagement.network.msg;

import com.example.teammanagement.team.TeamManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Rename a team; TeamManager.renameTeam checks that the sender is op. */
public class C2SRenameTeam {
    public final int teamId;
    public final String name;

    public C2SRenameTeam(int teamId, String name) {
        this.teamId = teamId;
        this.name = name;
    }

    public static void encode(C2SRenameTeam msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.teamId);
        buf.m_130070_(msg.name);
    }

    public static C2SRenameTeam decode(FriendlyByteBuf buf) {
        return new C2SRenameTeam(buf.m_130242_(), buf.m_130277_());
    }

    public static void handle(C2SRenameTeam msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ServerPlayer sender = ctx.getSender();
        if (sender == null) {
            ctx.setPacketHandled(true);
            return;
        }

        // The name is passed on exactly as received; renameTeam decides whether to accept it.
        ctx.enqueueWork(() -> TeamManager.renameTeam(sender, msg.teamId, msg.name));
        ctx.setPacketHandled(true);
    }
}
