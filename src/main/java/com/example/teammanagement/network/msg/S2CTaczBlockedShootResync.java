/*
 * Carries server-side gun state to the client: whether a gun is held, reload state type and
 * countdown, bolting flag, shoot, draw and melee cooldowns and sprint time, plus a stuck-tick
 * count and a selected slot. It hands the message to
 * ClientTaczBlockedShootResyncBridge.handleServerResync on the client main thread. The constructor
 * replaces a null reload state type, and encode and decode walk the fields in constructor order,
 * so any field change touches all three places.
 */
package com.example.teammanagement.network.msg;

import com.example.teammanagement.compat.tacz.ClientTaczBlockedShootResyncBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class S2CTaczBlockedShootResync {

    public final boolean holdingTaczGun;
    public final String serverReloadStateType;
    public final long serverReloadCountdown;
    public final boolean serverBolting;
    public final long serverShootCooldown;
    public final long serverDrawCooldown;
    public final long serverMeleeCooldown;
    public final float serverSprintTime;
    public final long clientStuckTicks;
    public final int clientSelectedSlot;

    public S2CTaczBlockedShootResync(boolean holdingTaczGun,
                                     String serverReloadStateType,
                                     long serverReloadCountdown,
                                     boolean serverBolting,
                                     long serverShootCooldown,
                                     long serverDrawCooldown,
                                     long serverMeleeCooldown,
                                     float serverSprintTime,
                                     long clientStuckTicks,
                                     int clientSelectedSlot) {
        this.holdingTaczGun = holdingTaczGun;
        // A null state type becomes "UNKNOWN", which keeps encode from passing null to m_130072_.
        this.serverReloadStateType = serverReloadStateType == null ? "UNKNOWN" : serverReloadStateType;
        this.serverReloadCountdown = serverReloadCountdown;
        this.serverBolting = serverBolting;
        this.serverShootCooldown = serverShootCooldown;
        this.serverDrawCooldown = serverDrawCooldown;
        this.serverMeleeCooldown = serverMeleeCooldown;
        this.serverSprintTime = serverSprintTime;
        this.clientStuckTicks = clientStuckTicks;
        this.clientSelectedSlot = clientSelectedSlot;
    }

    /**
     * This order defines the wire format, and decode must read the same types in the same order;
     * for example, the float sprint time sits between the melee cooldown and the stuck-tick count.
     */
    public static void encode(S2CTaczBlockedShootResync msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.holdingTaczGun);
        // The 64 here pairs with the 64 passed to m_130136_ in decode.
        buf.m_130072_(msg.serverReloadStateType, 64);
        buf.m_130103_(msg.serverReloadCountdown);
        buf.writeBoolean(msg.serverBolting);
        buf.m_130103_(msg.serverShootCooldown);
        buf.m_130103_(msg.serverDrawCooldown);
        buf.m_130103_(msg.serverMeleeCooldown);
        buf.writeFloat(msg.serverSprintTime);
        buf.m_130103_(msg.clientStuckTicks);
        buf.m_130130_(msg.clientSelectedSlot);
    }

    public static S2CTaczBlockedShootResync decode(FriendlyByteBuf buf) {
        // Arguments are evaluated left to right, so each read lines up with the matching
        // constructor parameter and with the matching write in encode.
        return new S2CTaczBlockedShootResync(
                buf.readBoolean(),
                buf.m_130136_(64),
                buf.m_130258_(),
                buf.readBoolean(),
                buf.m_130258_(),
                buf.m_130258_(),
                buf.m_130258_(),
                buf.readFloat(),
                buf.m_130258_(),
                buf.m_130242_()
        );
    }

    /**
     * Only queues the client step and marks the packet handled; no field is checked on this side.
     */
    public static void handle(S2CTaczBlockedShootResync msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> handleClient(msg));
        ctx.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(S2CTaczBlockedShootResync msg) {
        ClientTaczBlockedShootResyncBridge.handleServerResync(msg);
    }
}
