/*
 * Sends one entity's sliding flag to the client by numeric entity id and applies it through
 * ITmEntityMixin.tm_setVisualSliding on the client main thread; the id and the flag are written
 * and read in that order.
 */
package com.example.teammanagement.network.msg;

import com.example.teammanagement.util.ITmEntityMixin;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class S2CSyncSlideState {
    public final int entityId;
    public final boolean isSliding;

    public S2CSyncSlideState(int entityId, boolean isSliding) {
        this.entityId = entityId;
        this.isSliding = isSliding;
    }

    public static void encode(S2CSyncSlideState msg, FriendlyByteBuf buf) {
        // The id is written with m_130130_ and read back with m_130242_ in decode, and the two
        // calls must stay paired.
        buf.m_130130_(msg.entityId);
        buf.writeBoolean(msg.isSliding);
    }

    public static S2CSyncSlideState decode(FriendlyByteBuf buf) {
        int id = buf.m_130242_();
        boolean sliding = buf.readBoolean();
        return new S2CSyncSlideState(id, sliding);
    }

    public static void handle(S2CSyncSlideState msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> handleClient(msg));
        ctx.setPacketHandled(true);
    }

    /**
     * Silently does nothing when mc.f_91073_ is null, when m_6815_ finds no entity for the id, or
     * when the entity does not implement ITmEntityMixin, so a stale id is ignored and raises no
     * error.
     */
    @OnlyIn(Dist.CLIENT)
    private static void handleClient(S2CSyncSlideState msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null) {
            Entity e = mc.f_91073_.m_6815_(msg.entityId);
            if (e != null && e instanceof ITmEntityMixin mixin) {
                mixin.tm_setVisualSliding(msg.isSliding);
            }
        }
    }
}
