// Stand-in for Minecraft's ClientLevel: the client's copy of a dimension.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkSource;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final ChunkSource chunks = new ChunkSource() {
        @Override
        public boolean m_5563_(int chunkX, int chunkZ) {
            return true;
        }
    };

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    @Override
    public ChunkSource m_7726_() {
        return chunks;
    }
}
