// Stand-in for Minecraft's ClientLevel: the client's copy of a dimension. In the stand-in host's single process it
// shows the server level's entities and blocks.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;

public class ClientLevel extends Level {
    /**
     * The overrides below read the given server level directly. Minecraft's ClientLevel keeps its
     * own copies, filled from network packets.
     */
    private final Level server;
    private final ChunkSource chunks = new ChunkSource() {
        @Override
        public boolean m_5563_(int chunkX, int chunkZ) {
            return server.m_7726_().m_5563_(chunkX, chunkZ);
        }
    };

    public ClientLevel(ResourceKey<Level> dimension, Level server) {
        super(dimension, true);
        this.server = server;
    }

    @Override
    public ChunkSource m_7726_() {
        return chunks;
    }

    @Override
    public Scoreboard m_6188_() {
        return server.m_6188_();
    }

    @Override
    public long m_46467_() {
        return server.m_46467_();
    }

    @Override
    public net.minecraft.world.level.block.state.BlockState m_8055_(net.minecraft.core.BlockPos pos) {
        return server.m_8055_(pos);
    }

    @Override
    public java.util.List<Entity> allEntities() {
        return server.allEntities();
    }

    @Override
    public Entity m_6815_(int id) {
        return server.m_6815_(id);
    }

    @Override
    public java.util.List<? extends net.minecraft.world.entity.player.Player> m_6907_() {
        return server.m_6907_();
    }

    @Override
    public <T extends Entity> java.util.List<T> m_6443_(Class<T> type, net.minecraft.world.phys.AABB box, java.util.function.Predicate<? super T> filter) {
        return server.m_6443_(type, box, filter);
    }

    /** entitiesForRendering. */
    public Iterable<Entity> m_104735_() {
        return server.allEntities();
    }
}
