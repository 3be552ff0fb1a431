/*
 * Empty server-to-client message that opens TeamManagementScreen on the receiving client, on the
 * client main thread.
 */
package com.example.teammanagement.network.msg;

import com.example.teammanagement.client.gui.TeamManagementScreen;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class S2COpenTeamScreen {
    public static void encode(S2COpenTeamScreen msg, FriendlyByteBuf buf) {
    }

    public static S2COpenTeamScreen decode(FriendlyByteBuf buf) {
        return new S2COpenTeamScreen();
    }

    public static void handle(S2COpenTeamScreen msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // The screen change is queued because screens must be set on the client main thread, not
        // the network thread.
        ctx.enqueueWork(S2COpenTeamScreen::handleClient);
        ctx.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) {
            return;
        }
        // Replaces whatever screen is currently open with a new team management screen.
        mc.m_91152_(new TeamManagementScreen());
    }
}
