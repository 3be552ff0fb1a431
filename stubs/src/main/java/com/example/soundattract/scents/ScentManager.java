// Stand-in for the Sound Attract mod's scent manager, a capability of each server level: every 10 ticks each
// player leaves a scent node where it stands; a node fades over 600 ticks and is then gone.
package com.example.soundattract.scents;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.common.capabilities.Capability;

public final class ScentManager {
    public static final Capability<ScentManager> INSTANCE = new Capability<>("soundattract:scents");
    private static final int LEAVE_INTERVAL = 10;
    private static final double FADE_TICKS = 600.0D;
    private final List<ScentNode> nodes = new CopyOnWriteArrayList<>();

    public void tick(ServerLevel level) {
        long now = level.m_46467_();
        for (ScentNode n : nodes) n.strength = 1.0D - (now - n.getTimestamp()) / FADE_TICKS;
        nodes.removeIf(n -> n.strength <= 0.0D);
        if (now % LEAVE_INTERVAL != 0) return;
        for (Player p : level.m_6907_()) {
            if (!p.m_5833_()) nodes.add(new ScentNode(p.m_20148_(), p.m_20183_(), now));
        }
    }

    /** The nodes in the chunk and the eight around it. */
    public List<ScentNode> getNodesInArea(ChunkPos center) {
        List<ScentNode> out = new ArrayList<>();
        for (ScentNode n : nodes) {
            if (Math.abs((n.getBlockPos().m_123341_() >> 4) - center.f_45578_) <= 1
                    && Math.abs((n.getBlockPos().m_123343_() >> 4) - center.f_45579_) <= 1) out.add(n);
        }
        return out;
    }
}
