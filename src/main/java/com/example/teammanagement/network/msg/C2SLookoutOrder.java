/*
 * Puts a team into lookout mode at a point the client sends, which replaces any current order. The
 * packet carries three coordinates and an optional target team id. handle checks the config
 * toggle, then either the cross-team command right or own-team leadership. It then clears the
 * team's order, stores the lookout with the commander's team, and sends "Lookout set" to every
 * online member of the resolved team.
 */
package com.example.teammanagement.network.msg;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.network.NetworkHandler;
import com.example.teammanagement.team.TeamManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/**
 * Immutable payload; the coordinates are stored exactly as the client sends them.
 */
public class C2SLookoutOrder {
    public final double x;
    public final double y;
    public final double z;
    // When > 0, the command is intended for the leader of this team (officer cross-team command).
    public final int targetTeamId;

    public C2SLookoutOrder(double x, double y, double z) {
        this.x = x; this.y = y; this.z = z;
        this.targetTeamId = 0;
    }

    public C2SLookoutOrder(double x, double y, double z, int targetTeamId) {
        this.x = x; this.y = y; this.z = z;
        this.targetTeamId = targetTeamId;
    }

    public static void encode(C2SLookoutOrder msg, FriendlyByteBuf buf) {
        buf.writeDouble(msg.x);
        buf.writeDouble(msg.y);
        buf.writeDouble(msg.z);
        // Written in the order x, y, z, team id; decode reads in that same order.
        buf.m_130130_(msg.targetTeamId);
    }

    public static C2SLookoutOrder decode(FriendlyByteBuf buf) {
        return new C2SLookoutOrder(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.m_130242_());
    }

    public static void handle(C2SLookoutOrder msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ServerPlayer sender = ctx.getSender();
        if (sender == null) { ctx.setPacketHandled(true); return; }
        ctx.enqueueWork(() -> {
            // The config toggle is checked first, so a disabled lookout records no directive
            // signal.
            if (!TeamConfig.COMMON.isLookoutDirectiveEnabled()) return;
            // Record directive usage
            try {
                com.example.teammanagement.orders.TeamTriangulationManager.recordDirectiveSignal(sender);
            } catch (Throwable ignored) {}
            // Resolve target team id: officer cross-team command or leader of own team.
            int teamId;
            if (msg.targetTeamId > 0) {
                // Verify sender may command the target team
                if (!com.example.teammanagement.orders.TeamOrders.canCommandTeam(sender, msg.targetTeamId)) return;
                teamId = msg.targetTeamId;
            } else {
                // For the own team, only the current leader may set a lookout; a missing leader
                // UUID rejects the request.
                teamId = TeamManager.getTeamId(sender.m_20148_());
                java.util.UUID leader = TeamManager.getLeaderUUID(teamId);
                if (leader == null || !leader.equals(sender.m_20148_())) return;
            }
            // The time comes from the server's m_129783_ level, not from the sender's own level.
            long now = sender.f_8924_.m_129783_().m_46467_();
            // The commander's own team ID
            int commanderTeamId = TeamManager.getTeamId(sender.m_20148_());
            // Clear any current order in favor of Lookout mode
            com.example.teammanagement.orders.TeamOrders.clearFromPlayer(teamId, sender.m_20148_(), now);
            com.example.teammanagement.orders.LookoutManager.set(teamId, new Vec3(msg.x, msg.y, msg.z), now, sender.m_20148_(), commanderTeamId);
            // Broadcast a lightweight HUD-style ack
            String line = "Lookout set";
            for (ServerPlayer sp : sender.f_8924_.m_6846_().m_11314_()) {
                if (TeamManager.getTeamId(sp.m_20148_()) == teamId) {
                    NetworkHandler.sendTo(sp, new S2CShowOrderHud(line));
                }
            }
        });
        // Acknowledged at once; the queued work may still return early without an acknowledgement
        // to the client.
        ctx.setPacketHandled(true);
    }
}
