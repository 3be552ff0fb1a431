/*
 * Client-to-server packet holding one boolean for the Hyperslide crawl key. encode writes it and
 * decode reads it back. handle ignores packets with no sender and otherwise passes the state to
 * HyperslideCrawlCompat on the server thread.
 */
package com.example.teammanagement.network.msg;

import com.example.teammanagement.compat.hyperslide.HyperslideCrawlCompat;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client's Hyperslide crawl key, sent when it changes. */
public class C2SHyperslideCrawlKeyState {
    public final boolean down;

    public C2SHyperslideCrawlKeyState(boolean down) {
        this.down = down;
    }

    public static void encode(C2SHyperslideCrawlKeyState msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.down);
    }

    public static C2SHyperslideCrawlKeyState decode(FriendlyByteBuf buf) {
        return new C2SHyperslideCrawlKeyState(buf.readBoolean());
    }

    public static void handle(C2SHyperslideCrawlKeyState msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ServerPlayer sender = ctx.getSender();
        if (sender == null) {
            ctx.setPacketHandled(true);
            return;
        }

        // The sender is captured before queueing, so the queued task updates that player.
        ctx.enqueueWork(() -> HyperslideCrawlCompat.setServerCrawlKey(sender, msg.down));
        ctx.setPacketHandled(true);
    }
}
