/*
 * Server-to-client list of team ids, written as a VarInt count followed by one VarInt per id. On
 * the client it replaces the list that TeamSelector cycles through.
 */
package com.example.teammanagement.network.msg;

import com.example.teammanagement.client.TeamSelector;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/** Teams the player may command (own team first, then allied teams led by mobs); cycled by TeamSelector. */
public class S2CControllableTeams {
    public final List<Integer> teamIds;

    public S2CControllableTeams(List<Integer> teamIds) {
        // A null list becomes empty, so encode can always call size().
        this.teamIds = teamIds == null ? new ArrayList<>() : teamIds;
    }

    public static void encode(S2CControllableTeams msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.teamIds.size());
        // Null entries go out as 0, so [3, null] arrives as [3, 0].
        for (Integer id : msg.teamIds) buf.m_130130_(id == null ? 0 : id);
    }

    public static S2CControllableTeams decode(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        // The count read first tells the loop exactly how many VarInts follow, mirroring encode.
        List<Integer> ids = new ArrayList<>(count);
        for (int i = 0; i < count; i++) ids.add(buf.m_130242_());
        return new S2CControllableTeams(ids);
    }

    public static void handle(S2CControllableTeams msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> handleClient(msg));
        ctx.setPacketHandled(true);
    }

    /**
     * The client-only work sits in its own method that handle reaches only through a lambda, so a
     * dedicated server never has to load TeamSelector.
     */
    @OnlyIn(Dist.CLIENT)
    private static void handleClient(S2CControllableTeams msg) {
        TeamSelector.setControllableTeams(msg.teamIds);
    }
}
