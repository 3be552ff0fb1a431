/*
 * Carries a smaller server snapshot than the blocked-shoot resync: whether a gun is held, bolting
 * and reloading flags, shoot, draw and melee cooldowns, a stuck-tick count and a selected slot. It
 * hands the message to ClientTaczBoltingResyncBridge.handleServerResync on the client main thread.
 * With no string fields, the constructor copies values without any null handling.
 */
package com.example.teammanagement.network.msg;

import com.example.teammanagement.compat.tacz.ClientTaczBoltingResyncBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class S2CTaczBoltingResync {

    public final boolean holdingTaczGun;
    public final boolean serverBolting;
    public final long serverShootCooldown;
    public final long serverDrawCooldown;
    public final long serverMeleeCooldown;
    public final boolean serverReloading;
    public final long clientStuckTicks;
    public final int clientSelectedSlot;

    public S2CTaczBoltingResync(boolean holdingTaczGun,
                                boolean serverBolting,
                                long serverShootCooldown,
                                long serverDrawCooldown,
                                long serverMeleeCooldown,
                                boolean serverReloading,
                                long clientStuckTicks,
                                int clientSelectedSlot) {
        this.holdingTaczGun = holdingTaczGun;
        this.serverBolting = serverBolting;
        this.serverShootCooldown = serverShootCooldown;
        this.serverDrawCooldown = serverDrawCooldown;
        this.serverMeleeCooldown = serverMeleeCooldown;
        this.serverReloading = serverReloading;
        this.clientStuckTicks = clientStuckTicks;
        this.clientSelectedSlot = clientSelectedSlot;
    }

    /**
     * The booleans are split across the stream, two at the start and the reloading flag after the
     * three cooldowns, and decode must follow this exact layout.
     */
    public static void encode(S2CTaczBoltingResync msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.holdingTaczGun);
        buf.writeBoolean(msg.serverBolting);
        buf.m_130103_(msg.serverShootCooldown);
        buf.m_130103_(msg.serverDrawCooldown);
        buf.m_130103_(msg.serverMeleeCooldown);
        buf.writeBoolean(msg.serverReloading);
        buf.m_130103_(msg.clientStuckTicks);
        buf.m_130130_(msg.clientSelectedSlot);
    }

    public static S2CTaczBoltingResync decode(FriendlyByteBuf buf) {
        // Reads follow encode's order, and the last value uses m_130242_ to pair with the
        // m_130130_ write of clientSelectedSlot.
        return new S2CTaczBoltingResync(
                buf.readBoolean(),
                buf.readBoolean(),
                buf.m_130258_(),
                buf.m_130258_(),
                buf.m_130258_(),
                buf.readBoolean(),
                buf.m_130258_(),
                buf.m_130242_()
        );
    }

    /**
     * Queues the client step and marks the packet handled at once.
     */
    public static void handle(S2CTaczBoltingResync msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> handleClient(msg));
        ctx.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(S2CTaczBoltingResync msg) {
        ClientTaczBoltingResyncBridge.handleServerResync(msg);
    }
}
