package com.example.teammanagement.network.msg;

import com.example.teammanagement.client.ClientInputHandler;
import com.example.teammanagement.client.ClientTeamView;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/** Order acknowledgement sent to the players of the ordered team ("Onslaught!", "Lookout set", ...). */
public class S2CShowOrderHud {
    public final String text;

    public S2CShowOrderHud(String text) {
        this.text = text == null ? "" : text;
    }

    public static void encode(S2CShowOrderHud msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.text);
    }

    public static S2CShowOrderHud decode(FriendlyByteBuf buf) {
        return new S2CShowOrderHud(buf.m_130277_());
    }

    public static void handle(S2CShowOrderHud msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> handleClient(msg));
        ctx.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(S2CShowOrderHud msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null) return;
        // Action bar line
        mc.f_91074_.m_5661_(Component.m_237113_(msg.text), true);
        // The server sends this only to players of the ordered team, i.e. our own team
        ClientInputHandler.setLastCommand(ClientTeamView.teamId(mc.f_91074_.m_20148_()), msg.text);
    }
}
