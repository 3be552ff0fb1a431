// Stand-in for Forge's ForgeChunkManager: chunks forced to stay loaded by a mod, per owner.
package net.minecraftforge.common.world;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public final class ForgeChunkManager {
    private static final Set<String> FORCED = new HashSet<>();

    private ForgeChunkManager() {
    }

    public static boolean forceChunk(ServerLevel level, String modId, UUID owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        String key = level.m_46472_().m_135782_() + "/" + new ChunkPos(chunkX, chunkZ);
        // Only records the key; unlike Forge, no chunk is loaded and ticking is ignored.
        return add ? FORCED.add(key) : FORCED.remove(key);
    }

    public static boolean isForced(ServerLevel level, ChunkPos pos) {
        return FORCED.contains(level.m_46472_().m_135782_() + "/" + pos);
    }
}
