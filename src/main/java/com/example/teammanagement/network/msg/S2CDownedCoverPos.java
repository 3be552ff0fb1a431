/*
 * Server-to-client marker for one entity: its id as a VarInt, a hasPos flag, then three doubles.
 * On the client the message is handed to ClientState together with the current level's game time,
 * which stamps the update.
 */
package com.example.teammanagement.network.msg;

import com.example.teammanagement.client.ClientState;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/** Cover a downed entity crawls to; hasPos=false removes the marker. */
public class S2CDownedCoverPos {
    public final int entityId;
    public final boolean hasPos;
    public final double x;
    public final double y;
    public final double z;

    public S2CDownedCoverPos(int entityId, boolean hasPos, double x, double y, double z) {
        this.entityId = entityId;
        this.hasPos = hasPos;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * The coordinates are written even when hasPos is false, so the layout is fixed and decode
     * always reads three doubles.
     */
    public static void encode(S2CDownedCoverPos msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId);
        buf.writeBoolean(msg.hasPos);
        buf.writeDouble(msg.x);
        buf.writeDouble(msg.y);
        buf.writeDouble(msg.z);
    }

    public static S2CDownedCoverPos decode(FriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so the reads run in the same order
        // as the writes in encode.
        return new S2CDownedCoverPos(buf.m_130242_(), buf.readBoolean(), buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    public static void handle(S2CDownedCoverPos msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> handleClient(msg));
        ctx.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(S2CDownedCoverPos msg) {
        Minecraft mc = Minecraft.m_91087_();
        // When no client level is loaded there is no game time to stamp the update with, so the
        // message is dropped.
        if (mc == null || mc.f_91073_ == null) return;
        ClientState.updateDownedCoverPos(msg, mc.f_91073_.m_46467_());
    }
}
