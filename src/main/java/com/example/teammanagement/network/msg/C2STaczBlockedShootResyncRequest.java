/*
 * Carries a snapshot of the client's weapon state and passes it to a server bridge, which handles
 * a client that is stuck and unable to shoot. The snapshot includes stuck ticks, selected slot,
 * held item id, reload state and countdown, bolting flag, three cooldowns, and sprint time. encode
 * and decode mirror each other field by field. handle queues the bridge call on the server thread
 * and acknowledges the packet right away.
 */
package com.example.teammanagement.network.msg;

import com.example.teammanagement.compat.tacz.ServerTaczBlockedShootResyncBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class C2STaczBlockedShootResyncRequest {
    public final long clientStuckTicks;
    public final int selectedSlot;
    public final String heldItemId;
    public final String clientReloadStateType;
    public final long clientReloadCountdown;
    public final boolean clientBolting;
    public final long clientShootCooldown;
    public final long clientDrawCooldown;
    public final long clientMeleeCooldown;
    public final float clientSprintTime;

    public C2STaczBlockedShootResyncRequest(long clientStuckTicks,
                                            int selectedSlot,
                                            String heldItemId,
                                            String clientReloadStateType,
                                            long clientReloadCountdown,
                                            boolean clientBolting,
                                            long clientShootCooldown,
                                            long clientDrawCooldown,
                                            long clientMeleeCooldown,
                                            float clientSprintTime) {
        this.clientStuckTicks = clientStuckTicks;
        this.selectedSlot = selectedSlot;
        // A null item id becomes an empty string and a null reload state becomes "UNKNOWN", so
        // encode never writes a null string.
        this.heldItemId = heldItemId == null ? "" : heldItemId;
        this.clientReloadStateType = clientReloadStateType == null ? "UNKNOWN" : clientReloadStateType;
        this.clientReloadCountdown = clientReloadCountdown;
        this.clientBolting = clientBolting;
        this.clientShootCooldown = clientShootCooldown;
        this.clientDrawCooldown = clientDrawCooldown;
        this.clientMeleeCooldown = clientMeleeCooldown;
        this.clientSprintTime = clientSprintTime;
    }

    public static void encode(C2STaczBlockedShootResyncRequest msg, FriendlyByteBuf buf) {
        buf.m_130103_(msg.clientStuckTicks);
        buf.m_130130_(msg.selectedSlot);
        // The item id is written with a limit of 128 and the reload state with a limit of 64;
        // decode passes the same limits.
        buf.m_130072_(msg.heldItemId, 128);
        buf.m_130072_(msg.clientReloadStateType, 64);
        buf.m_130103_(msg.clientReloadCountdown);
        buf.writeBoolean(msg.clientBolting);
        buf.m_130103_(msg.clientShootCooldown);
        buf.m_130103_(msg.clientDrawCooldown);
        buf.m_130103_(msg.clientMeleeCooldown);
        buf.writeFloat(msg.clientSprintTime);
    }

    /**
     * The argument order matches encode's write order and the constructor's parameter order;
     * changing any one of the three means changing all three.
     */
    public static C2STaczBlockedShootResyncRequest decode(FriendlyByteBuf buf) {
        return new C2STaczBlockedShootResyncRequest(
                buf.m_130258_(),
                buf.m_130242_(),
                buf.m_130136_(128),
                buf.m_130136_(64),
                buf.m_130258_(),
                buf.readBoolean(),
                buf.m_130258_(),
                buf.m_130258_(),
                buf.m_130258_(),
                buf.readFloat()
        );
    }

    public static void handle(C2STaczBlockedShootResyncRequest msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ServerPlayer sender = ctx.getSender();
        if (sender == null) {
            ctx.setPacketHandled(true);
            return;
        }
        // The whole message goes to the bridge, and nothing in this class checks the values first.
        ctx.enqueueWork(() -> ServerTaczBlockedShootResyncBridge.handleRequest(sender, msg));
        ctx.setPacketHandled(true);
    }
}
