/*
 * Tells the client that the entity with a given UUID was damaged and forwards this to
 * TeamInfoOverlay.onTeamMemberDamagedEnemy on the client main thread; the UUID and a game time are
 * written and read in that order.
 */
package com.example.teammanagement.network.msg;

import com.example.teammanagement.client.TeamInfoOverlay;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class S2CEnemyDamaged {
    public final UUID entityUuid;
    public final long gameTime;

    public S2CEnemyDamaged(UUID entityUuid, long gameTime) {
        this.entityUuid = entityUuid;
        this.gameTime = gameTime;
    }

    public static void encode(S2CEnemyDamaged msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.entityUuid);
        buf.writeLong(msg.gameTime);
    }

    public static S2CEnemyDamaged decode(FriendlyByteBuf buf) {
        return new S2CEnemyDamaged(buf.m_130259_(), buf.readLong());
    }

    public static void handle(S2CEnemyDamaged msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> handleClient(msg));
        ctx.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(S2CEnemyDamaged msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        TeamInfoOverlay.onTeamMemberDamagedEnemy(msg.entityUuid, mc.f_91073_.m_46467_());
    }
}
