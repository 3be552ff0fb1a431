/*
 * Carries a nav-region request from client to server: a name, a set of chunk positions and a
 * vertical range. decode checks the chunk count with NavRegionManager before reading any
 * positions, and handle moves the real work onto the server's work queue. handleServer checks the
 * count and bounds again, creates the region, then builds its graph either through the async
 * scheduler or immediately. It then saves a snapshot of all regions and reports the result to the
 * sender. Each failed check ends in a chat message from fail.
 */
package com.example.teammanagement.network.msg;

import com.example.teammanagement.nav.NavRegion;
import com.example.teammanagement.nav.NavRegionBuildScheduler;
import com.example.teammanagement.nav.NavRegionGraphBuilder;
import com.example.teammanagement.nav.NavRegionManager;
import com.example.teammanagement.nav.NavRegionSavedData;
import com.example.teammanagement.nav.RegionalNavGraphBuildPolicy;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.network.NetworkEvent;

/**
 * 向服务端提交区域名、选中的 chunks 和高度边界，用于创建导航区域。
 */
public class C2SCreateNavRegion {
    public final String name;
    public final Set<ChunkPos> chunks;
    public final int minY;
    public final int maxY;

    public C2SCreateNavRegion(String name, Set<ChunkPos> chunks, int minY, int maxY) {
        this.name = name;
        // A null set becomes empty; Set.copyOf makes the set unmodifiable and throws on a null
        // element.
        this.chunks = chunks == null ? Set.of() : Set.copyOf(chunks);
        this.minY = minY;
        this.maxY = maxY;
    }

    /**
     * Wire layout: name, count, one int pair per chunk, minY, maxY. decode must read in exactly
     * this order. A null name is written as an empty string.
     */
    public static void encode(C2SCreateNavRegion msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.name == null ? "" : msg.name, 64);
        // The count goes before the positions so decode knows how many int pairs follow.
        buf.m_130130_(msg.chunks.size());
        for (ChunkPos pos : msg.chunks) {
            // The two coordinates are written in the order decode reads them back as x, then z.
            buf.writeInt(pos.f_45578_);
            buf.writeInt(pos.f_45579_);
        }
        buf.writeInt(msg.minY);
        buf.writeInt(msg.maxY);
    }

    public static C2SCreateNavRegion decode(FriendlyByteBuf buf) {
        // Uses the same limit of 64 as encode.
        String name = buf.m_130136_(64);
        int count = buf.m_130242_();
        // The count comes straight from the wire, so it is checked before the loop. An invalid
        // count throws here instead of driving the reads.
        NavRegionManager.ValidationResult countResult = NavRegionManager.validateChunkCount(count);
        if (!countResult.isValid()) {
            throw new IllegalArgumentException(countResult.message());
        }
        // LinkedHashSet keeps wire order and drops repeated positions; the constructor then copies
        // it again.
        Set<ChunkPos> chunks = new LinkedHashSet<>();
        for (int i = 0; i < count; i++) {
            int x = buf.readInt();
            int z = buf.readInt();
            chunks.add(new ChunkPos(x, z));
        }
        int minY = buf.readInt();
        int maxY = buf.readInt();
        return new C2SCreateNavRegion(name, chunks, minY, maxY);
    }

    /**
     * Runs on the network thread and only queues work. A null sender means the packet did not come
     * from a player, so it is marked handled and ignored.
     */
    public static void handle(C2SCreateNavRegion msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ServerPlayer sender = ctx.getSender();
        if (sender == null) {
            ctx.setPacketHandled(true);
            return;
        }
        ctx.enqueueWork(() -> handleServer(sender, msg));
        ctx.setPacketHandled(true);
    }

    private static void handleServer(ServerPlayer sender, C2SCreateNavRegion msg) {
        ServerLevel level = sender.m_284548_();
        // Checked again on the set size, which can be smaller than the wire count when positions
        // repeated. For example, a count of 5 with two duplicates gives 3.
        NavRegionManager.ValidationResult countResult = NavRegionManager.validateChunkCount(msg.chunks.size());
        if (!countResult.isValid()) {
            fail(sender, countResult.message());
            return;
        }
        NavRegionManager.ValidationResult boundsResult =
                NavRegionManager.validateBounds(msg.minY, msg.maxY, level.m_141937_(), level.m_151558_());
        if (!boundsResult.isValid()) {
            fail(sender, boundsResult.message());
            return;
        }

        String dimensionKey = level.m_46472_().m_135782_().toString();
        NavRegion region = NavRegionManager.create(
                msg.name,
                dimensionKey,
                msg.chunks,
                msg.minY,
                msg.maxY,
                level.m_141937_(),
                level.m_151558_(),
                sender.m_20148_(),
                level.m_46467_()
        );
        // 按策略选择异步排队构建，或在所选 chunk 均已加载时同步构建
        NavRegionGraphBuilder.BuildResult graphBuild;
        // On the async path the sync result is replaced by queuedAsync, so the reply suffix
        // reports the build as queued rather than finished.
        if (RegionalNavGraphBuildPolicy.shouldBuildAsynchronously(region)) {
            NavRegionBuildScheduler.enqueue(region, sender);
            graphBuild = NavRegionGraphBuilder.BuildResult.queuedAsync();
        } else {
            // Stops at the first chunk that is not loaded, before any graph is built.
            for (ChunkPos pos : msg.chunks) {
                if (!level.m_7726_().m_5563_(pos.f_45578_, pos.f_45579_)) {
                    fail(sender, "Selected chunk is not loaded: " + pos.f_45578_ + ", " + pos.f_45579_);
                    return;
                }
            }
            graphBuild = NavRegionGraphBuilder.buildAndRegister(level, dimensionKey, region);
        }
        try {
            // Overwrites the saved data with every region in the manager. Any Throwable is
            // swallowed, so the success message below is still sent if saving fails.
            NavRegionSavedData.get(level.m_7654_()).replace(NavRegionManager.snapshot());
        } catch (Throwable ignored) {
            // 保存失败时忽略
        }
        String suffix = graphBuild.messageSuffix();
        // For a region "A" over 3 chunks this reads "Created nav region A with 3 chunk(s)",
        // followed by the build suffix.
        sender.m_213846_(Component.m_237113_("Created nav region "
                + region.name() + " with " + region.chunks().size() + " chunk(s)" + suffix));
    }

    private static void fail(ServerPlayer sender, String message) {
        sender.m_213846_(Component.m_237113_("Nav region failed: " + message));
    }
}
