/*
 * Server-to-client report of a revive in progress: the target entity id, the progress so far and
 * the amount required, all as VarInts. The client passes it with the level's game time to
 * ClientState.updateReviveProgress.
 */
package com.example.teammanagement.network.msg;

import com.example.teammanagement.client.ClientState;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class S2CReviveProgress {
    public final int targetEntityId;
    public final int progress;
    public final int required;

    public S2CReviveProgress(int targetEntityId, int progress, int required) {
        this.targetEntityId = targetEntityId;
        this.progress = progress;
        this.required = required;
    }

    /**
     * The write order (target, progress, required) must match the three reads in decode.
     */
    public static void encode(S2CReviveProgress msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.targetEntityId);
        // A VarInt is short for small non-negative values; a negative value would take five bytes.
        buf.m_130130_(msg.progress);
        buf.m_130130_(msg.required);
    }

    public static S2CReviveProgress decode(FriendlyByteBuf buf) {
        // Arguments are evaluated left to right, so these reads line up with encode's writes.
        return new S2CReviveProgress(buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(S2CReviveProgress msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> handleClient(msg));
        ctx.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(S2CReviveProgress msg) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a loaded client level there is no game time, so the update is skipped.
        if (mc == null || mc.f_91073_ == null) return;
        ClientState.updateReviveProgress(msg, mc.f_91073_.m_46467_());
    }
}
