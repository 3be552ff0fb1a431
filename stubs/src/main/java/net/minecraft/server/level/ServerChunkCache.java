// Stand-in for Minecraft's ServerChunkCache: chunks within view distance of a player, or near the world spawn,
// are loaded.
package net.minecraft.server.level;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.ChunkSource;

public class ServerChunkCache extends ChunkSource {
    public static final int SPAWN_RADIUS = 10;
    public static final int VIEW_DISTANCE = 8;
    private final ServerLevel level;
    private final java.util.Set<Long> loaded = java.util.concurrent.ConcurrentHashMap.newKeySet();
    public final ChunkMap f_8325_;

    ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.f_8325_ = new ChunkMap(level);
    }

    /** getChunk: the chunk if loaded; with load, it is loaded (and stays loaded). */
    public LevelChunk m_62227_(int chunkX, int chunkZ, boolean load) {
        if (!m_5563_(chunkX, chunkZ)) {
            if (!load) return null;
            loaded.add(ChunkPos.m_45589_(chunkX, chunkZ));
        }
        return new LevelChunk(level, new ChunkPos(chunkX, chunkZ));
    }

    @Override
    public boolean m_5563_(int chunkX, int chunkZ) {
        if (Math.max(Math.abs(chunkX), Math.abs(chunkZ)) <= SPAWN_RADIUS) return true;
        if (loaded.contains(ChunkPos.m_45589_(chunkX, chunkZ))) return true;
        for (Player p : level.m_6907_()) {
            int px = p.m_20183_().m_123341_() >> 4, pz = p.m_20183_().m_123343_() >> 4;
            if (Math.max(Math.abs(chunkX - px), Math.abs(chunkZ - pz)) <= VIEW_DISTANCE) return true;
        }
        return false;
    }
}
