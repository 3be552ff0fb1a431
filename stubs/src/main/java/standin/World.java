// Part of the stand-in host's launcher: the world folder's own files (level.dat with game time, the placed blocks
// and the non-player entities of the overworld with their NBT), written at stop and read at start. Saved data
// (data/*.dat) is written through the level's DimensionDataStorage.
package standin;

import java.io.File;
import java.io.IOException;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;

final class World {
    private World() {
    }

    private static File file(MinecraftServer server) {
        return server.m_129843_(LevelResource.f_78182_).resolve("level.dat").toFile();
    }

    static void save(MinecraftServer server) throws IOException {
        ServerLevel level = server.m_129783_();
        CompoundTag root = new CompoundTag();
        root.m_128356_("Time", level.m_46467_());
        ListTag blocks = new ListTag();
        level.placedBlocks().forEach((pos, state) -> {
            CompoundTag b = new CompoundTag();
            b.m_128356_("Pos", pos.m_121878_());
            b.m_128359_("Name", String.valueOf(BuiltInRegistries.f_256975_.m_7981_(state.m_60734_())));
            blocks.add(b);
        });
        root.m_128365_("Blocks", blocks);
        ListTag entities = new ListTag();
        for (Entity e : level.allEntities()) {
            if (e instanceof Player || e.m_213877_()) continue;
            CompoundTag tag = e.m_20240_(new CompoundTag());
            tag.m_128359_("id", String.valueOf(BuiltInRegistries.f_256780_.m_7981_(e.m_6095_())));
            entities.add(tag);
        }
        root.m_128365_("Entities", entities);
        NbtIo.m_128944_(root, file(server));
        for (Player p : level.m_6907_()) savePlayer(server, p);
        level.m_8895_().m_78151_();
    }

    private static File playerFile(MinecraftServer server, Player player) {
        return server.m_129843_(LevelResource.f_78182_).resolve("playerdata").resolve(player.m_20148_() + ".dat").toFile();
    }

    /** The player's own NBT (playerdata/<uuid>.dat), as the game keeps it. */
    static void savePlayer(MinecraftServer server, Player player) throws IOException {
        File file = playerFile(server, player);
        file.getParentFile().mkdirs();
        NbtIo.m_128944_(player.m_20240_(new CompoundTag()), file);
    }

    static void loadPlayer(MinecraftServer server, Player player) throws IOException {
        File file = playerFile(server, player);
        if (file.exists()) player.m_20258_(NbtIo.m_128937_(file));
    }

    static void load(MinecraftServer server) throws IOException {
        File file = file(server);
        if (!file.exists()) return;
        ServerLevel level = server.m_129783_();
        Blocks.f_50016_.m_49966_(); // the game's blocks are registered before a world loads
        CompoundTag root = NbtIo.m_128937_(file);
        level.setGameTime(root.m_128454_("Time"));
        ListTag blocks = root.m_128437_("Blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.m_128728_(i);
            Block block = BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(b.m_128461_("Name")));
            if (block != null) level.m_7731_(BlockPos.m_122022_(b.m_128454_("Pos")), block.m_49966_(), 3);
        }
    }

    /** Entities join the level once it is loaded, as chunks bring them in. */
    static void loadEntities(MinecraftServer server) throws IOException {
        File file = file(server);
        if (!file.exists()) return;
        ServerLevel level = server.m_129783_();
        EntityType.f_20532_.m_20675_(); // the game's entity types are registered before a world loads
        ListTag entities = NbtIo.m_128937_(file).m_128437_("Entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag tag = entities.m_128728_(i);
            EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation(tag.m_128461_("id")));
            Entity entity = type == null ? null : type.m_20615_(level);
            if (entity == null) continue;
            entity.m_20258_(tag);
            level.m_7967_(entity);
        }
    }
}
