// Stand-in for Minecraft's ServerLevel: the server's copy of a dimension.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    @Override
    public ServerChunkCache m_7726_() {
        return chunkSource;
    }
}
