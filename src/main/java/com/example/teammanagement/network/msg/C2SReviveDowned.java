/*
 * Client-to-server message carrying one entity id as a VarInt. Each message received runs one
 * revive tick for the sending player against that target, on the server thread, through
 * ReviveManager.handleReviveTick.
 */
package com.example.teammanagement.network.msg;

import com.example.teammanagement.downed.ReviveManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** One tick of a player reviving a downed entity (sent every tick while reviving). */
public class C2SReviveDowned {
    public final int targetEntityId;

    public C2SReviveDowned(int targetEntityId) {
        this.targetEntityId = targetEntityId;
    }

    public static void encode(C2SReviveDowned msg, FriendlyByteBuf buf) {
        // VarInt write, paired with the VarInt read in decode; if one side changes without the
        // other, the id is misread.
        buf.m_130130_(msg.targetEntityId);
    }

    public static C2SReviveDowned decode(FriendlyByteBuf buf) {
        return new C2SReviveDowned(buf.m_130242_());
    }

    public static void handle(C2SReviveDowned msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ServerPlayer sender = ctx.getSender();
        // Without a sending player there is no reviver, so the packet is only marked handled.
        if (sender == null) {
            ctx.setPacketHandled(true);
            return;
        }

        // The id is passed on exactly as received from the client.
        ctx.enqueueWork(() -> ReviveManager.handleReviveTick(sender, msg.targetEntityId));
        ctx.setPacketHandled(true);
    }
}
