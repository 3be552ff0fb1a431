/*
 * An empty message whose arrival makes the client open a new NavMapScreen; encode writes nothing
 * and decode reads nothing and returns a fresh instance.
 */
package com.example.teammanagement.network.msg;

import com.example.teammanagement.client.gui.NavMapScreen;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class S2COpenNavMapScreen {
    public static void encode(S2COpenNavMapScreen msg, FriendlyByteBuf buf) {
    }

    public static S2COpenNavMapScreen decode(FriendlyByteBuf buf) {
        return new S2COpenNavMapScreen();
    }

    /**
     * The handler ignores msg, since it has no fields, and queues the client step for the main
     * thread.
     */
    public static void handle(S2COpenNavMapScreen msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(S2COpenNavMapScreen::handleClient);
        ctx.setPacketHandled(true);
    }

    /**
     * Each arrival builds a new NavMapScreen instance and passes it to m_91152_.
     */
    @OnlyIn(Dist.CLIENT)
    private static void handleClient() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) {
            return;
        }
        mc.m_91152_(new NavMapScreen());
    }
}
