/*
 * Carries a snapshot of client-side shooting state from client to server: input flags, synced
 * shoot, draw and melee cooldowns, reload state and countdown, sprint time, lock, shoot and draw
 * age values, and the held item id. The constructor replaces null strings. Encode writes every
 * field in constructor order and decode reads them back in that same order, so all three must
 * change together. On the server, handle drops packets that have no sending player and otherwise
 * queues ServerTaczShootDiagnosticBridge.handleRequest with the sender and the message.
 */
package com.example.teammanagement.network.msg;

import com.example.teammanagement.compat.tacz.ServerTaczShootDiagnosticBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class C2STaczShootDiagnosticRequest {

    public final long clientGameTick;
    public final int selectedSlot;
    public final boolean shootIntentDown;
    public final boolean aimOrUseDown;
    public final boolean clientStateLock;
    public final boolean shootRecorded;
    public final boolean clientBolting;
    public final long clientSynShootCooldown;
    public final long clientSynDrawCooldown;
    public final long clientSynMeleeCooldown;
    public final boolean clientReloading;
    public final String clientReloadStateType;
    public final long clientReloadCountdown;
    public final float clientSprintTime;
    public final long clientShootCooldown;
    public final long clientLockAgeMs;
    public final long clientShootAgeMs;
    public final long clientDrawAgeMs;
    public final String heldItemId;

    public C2STaczShootDiagnosticRequest(long clientGameTick, int selectedSlot, boolean shootIntentDown, boolean aimOrUseDown, boolean clientStateLock, boolean shootRecorded,
                                         boolean clientBolting, long clientSynShootCooldown, long clientSynDrawCooldown, long clientSynMeleeCooldown,
                                         boolean clientReloading, String clientReloadStateType, long clientReloadCountdown, float clientSprintTime,
                                         long clientShootCooldown,
                                         long clientLockAgeMs, long clientShootAgeMs, long clientDrawAgeMs, String heldItemId) {
        this.clientGameTick = clientGameTick;
        this.selectedSlot = selectedSlot;
        this.shootIntentDown = shootIntentDown;
        this.aimOrUseDown = aimOrUseDown;
        this.clientStateLock = clientStateLock;
        this.shootRecorded = shootRecorded;
        this.clientBolting = clientBolting;
        this.clientSynShootCooldown = clientSynShootCooldown;
        this.clientSynDrawCooldown = clientSynDrawCooldown;
        this.clientSynMeleeCooldown = clientSynMeleeCooldown;
        this.clientReloading = clientReloading;
        // A null reload state type becomes "UNKNOWN", so encode never passes null to m_130072_.
        this.clientReloadStateType = clientReloadStateType == null ? "UNKNOWN" : clientReloadStateType;
        this.clientReloadCountdown = clientReloadCountdown;
        this.clientSprintTime = clientSprintTime;
        this.clientShootCooldown = clientShootCooldown;
        this.clientLockAgeMs = clientLockAgeMs;
        this.clientShootAgeMs = clientShootAgeMs;
        this.clientDrawAgeMs = clientDrawAgeMs;
        // A null held item id becomes an empty string for the same reason, so the server cannot
        // tell a null id from an empty one.
        this.heldItemId = heldItemId == null ? "" : heldItemId;
    }

    /**
     * The write order is the wire format and must match the read order in decode field by field;
     * one swapped or missing write shifts every later value onto the wrong bytes.
     */
    public static void encode(C2STaczShootDiagnosticRequest msg, FriendlyByteBuf buf) {
        buf.m_130103_(msg.clientGameTick);
        buf.m_130130_(msg.selectedSlot);
        buf.writeBoolean(msg.shootIntentDown);
        buf.writeBoolean(msg.aimOrUseDown);
        buf.writeBoolean(msg.clientStateLock);
        buf.writeBoolean(msg.shootRecorded);
        buf.writeBoolean(msg.clientBolting);
        buf.m_130103_(msg.clientSynShootCooldown);
        buf.m_130103_(msg.clientSynDrawCooldown);
        buf.m_130103_(msg.clientSynMeleeCooldown);
        buf.writeBoolean(msg.clientReloading);
        // The 64 here pairs with the 64 given to m_130136_ in decode, and the 128 for heldItemId
        // pairs with its 128, so change each pair together.
        buf.m_130072_(msg.clientReloadStateType, 64);
        buf.m_130103_(msg.clientReloadCountdown);
        buf.writeFloat(msg.clientSprintTime);
        buf.m_130103_(msg.clientShootCooldown);
        buf.m_130103_(msg.clientLockAgeMs);
        buf.m_130103_(msg.clientShootAgeMs);
        buf.m_130103_(msg.clientDrawAgeMs);
        buf.m_130072_(msg.heldItemId, 128);
    }

    public static C2STaczShootDiagnosticRequest decode(FriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so these reads happen in exactly the
        // write order of encode, and reordering the parameters means reordering both lists.
        return new C2STaczShootDiagnosticRequest(
                buf.m_130258_(),
                buf.m_130242_(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.m_130258_(),
                buf.m_130258_(),
                buf.m_130258_(),
                buf.readBoolean(),
                buf.m_130136_(64),
                buf.m_130258_(),
                buf.readFloat(),
                buf.m_130258_(),
                buf.m_130258_(),
                buf.m_130258_(),
                buf.m_130258_(),
                buf.m_130136_(128)
        );
    }

    public static void handle(C2STaczShootDiagnosticRequest msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ServerPlayer sender = ctx.getSender();
        // With no sending player there is nobody to attach the diagnostic to, so the packet is
        // marked handled and dropped.
        if (sender == null) {
            ctx.setPacketHandled(true);
            return;
        }
        // The bridge call is queued with enqueueWork so it runs on the server main thread instead
        // of the network thread, and the sender is captured before queuing.
        ctx.enqueueWork(() -> ServerTaczShootDiagnosticBridge.handleRequest(sender, msg));
        ctx.setPacketHandled(true);
    }
}
