/*
 * Client-to-server request with no payload. On the server thread it answers the sender with two
 * messages in order: the full team state from TeamManager.buildTeamState, then the ids of the
 * teams the sender may command from TeamOrders.getControllableTeams.
 */
package com.example.teammanagement.network.msg;

import com.example.teammanagement.network.NetworkHandler;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.team.TeamManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client asks for the full team state; the reply also carries the teams the sender may command. */
public class C2SRequestTeamState {
    /**
     * Nothing is written, so decode reads nothing and only builds a fresh instance.
     */
    public static void encode(C2SRequestTeamState msg, FriendlyByteBuf buf) {
    }

    public static C2SRequestTeamState decode(FriendlyByteBuf buf) {
        return new C2SRequestTeamState();
    }

    public static void handle(C2SRequestTeamState msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ServerPlayer sender = ctx.getSender();
        // Without a sending player there is nobody to reply to, so the packet is only marked
        // handled.
        if (sender == null) {
            ctx.setPacketHandled(true);
            return;
        }

        // enqueueWork moves both replies onto the main server thread, so team data is not read
        // from the network thread.
        ctx.enqueueWork(() -> {
            NetworkHandler.sendTo(sender, new S2CSyncTeamState(TeamManager.buildTeamState()));
            NetworkHandler.sendTo(sender, new S2CControllableTeams(TeamOrders.getControllableTeams(sender)));
        });
        ctx.setPacketHandled(true);
    }
}
