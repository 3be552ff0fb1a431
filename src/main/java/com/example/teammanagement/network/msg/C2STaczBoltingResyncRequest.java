/*
 * Carries the client's stuck-tick count and selected slot for a bolting resync. It passes both to
 * a server bridge on the server thread. encode writes the long and then the int, and decode reads
 * them back in that same order.
 */
package com.example.teammanagement.network.msg;

import com.example.teammanagement.compat.tacz.ServerTaczBoltingResyncBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class C2STaczBoltingResyncRequest {
    public final long clientStuckTicks;
    public final int selectedSlot;

    public C2STaczBoltingResyncRequest(long clientStuckTicks, int selectedSlot) {
        this.clientStuckTicks = clientStuckTicks;
        this.selectedSlot = selectedSlot;
    }

    /**
     * Field order must stay in line with decode.
     */
    public static void encode(C2STaczBoltingResyncRequest msg, FriendlyByteBuf buf) {
        buf.m_130103_(msg.clientStuckTicks);
        buf.m_130130_(msg.selectedSlot);
    }

    public static C2STaczBoltingResyncRequest decode(FriendlyByteBuf buf) {
        return new C2STaczBoltingResyncRequest(buf.m_130258_(), buf.m_130242_());
    }

    public static void handle(C2STaczBoltingResyncRequest msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ServerPlayer sender = ctx.getSender();
        if (sender == null) {
            ctx.setPacketHandled(true);
            return;
        }

        // Only the two values are passed on, not the message; a packet with no sender is
        // acknowledged without calling the bridge.
        ctx.enqueueWork(() -> ServerTaczBoltingResyncBridge.handleRequest(sender, msg.clientStuckTicks, msg.selectedSlot));
        ctx.setPacketHandled(true);
    }
}
