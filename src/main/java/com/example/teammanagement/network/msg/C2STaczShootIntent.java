/*
 * Empty client-to-server signal. Each one received makes the server call
 * ServerTaczShootSprintBridge.handleShootIntent for the sending player on the main server thread.
 */
package com.example.teammanagement.network.msg;

import com.example.teammanagement.compat.tacz.ServerTaczShootSprintBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class C2STaczShootIntent {
    public static void encode(C2STaczShootIntent msg, FriendlyByteBuf buf) {
    }

    public static C2STaczShootIntent decode(FriendlyByteBuf buf) {
        return new C2STaczShootIntent();
    }

    public static void handle(C2STaczShootIntent msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ServerPlayer sender = ctx.getSender();
        // With no sending player there is nobody to act for, so the packet is only marked handled.
        if (sender == null) {
            ctx.setPacketHandled(true);
            return;
        }

        ctx.enqueueWork(() -> ServerTaczShootSprintBridge.handleShootIntent(sender));
        ctx.setPacketHandled(true);
    }
}
