// Stand-in for Minecraft's ServerLevel: the server's copy of a dimension, with its chunk cache, saved data, the
// server's scoreboard and structure templates.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.scores.Scoreboard;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        // Every dimension keeps its saved data in the world's single data folder here, while
        // Minecraft gives each other dimension its own folder.
        this.dataStorage = new DimensionDataStorage(server.m_129843_(LevelResource.f_78182_).resolve("data").toFile());
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    @Override
    public ServerLevel m_6018_() {
        return this;
    }

    @Override
    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    @Override
    public Scoreboard m_6188_() {
        return server.m_129896_();
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    public StructureTemplateManager m_215082_() {
        return server.m_236738_();
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity e : entities) if (e instanceof ServerPlayer p) players.add(p);
        return players;
    }

    public Entity m_8791_(UUID id) {
        for (Entity e : entities) if (e.m_20148_().equals(id)) return e;
        return null;
    }

    public Entity getEntity(UUID id) {
        return m_8791_(id);
    }

    public Iterable<Entity> getAllEntities() {
        return entities;
    }

    /** tick: the border moves, time passes, and every entity ticks; removed entities leave the level. */
    public void tick() {
        // Minecraft's tick takes a BooleanSupplier and also runs weather, chunks and scheduled
        // ticks; this one does none of that.
        m_6857_().tick();
        gameTime++;
        for (Entity e : entities) {
            if (e.m_213877_()) {
                removeEntity(e);
                continue;
            }
            e.m_8119_();
            if (e.m_213877_()) removeEntity(e);
        }
    }
}
