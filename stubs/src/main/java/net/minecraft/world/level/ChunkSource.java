// Stand-in for Minecraft's ChunkSource: which chunks are loaded.
package net.minecraft.world.level;

public abstract class ChunkSource {
    /** hasChunk. */
    public abstract boolean m_5563_(int chunkX, int chunkZ);
}
