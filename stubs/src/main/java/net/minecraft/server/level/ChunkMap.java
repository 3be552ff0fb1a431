// Stand-in for Minecraft's ChunkMap: reads a chunk as its saved NBT (sections with block palettes, packed in
// Minecraft's format). A chunk counts as generated when it is loaded or holds placed blocks.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

public class ChunkMap {
    private final ServerLevel level;

    ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /** readChunk. */
    public CompletableFuture<Optional<CompoundTag>> m_223454_(ChunkPos pos) {
        // The tag is built from the live level into an already completed future; vanilla reads
        // stored region data instead.
        boolean generated = level.m_7726_().m_5563_(pos.f_45578_, pos.f_45579_)
                || level.placedBlockIn(pos);
        return CompletableFuture.completedFuture(generated ? Optional.of(write(pos)) : Optional.empty());
    }

    private CompoundTag write(ChunkPos pos) {
        ListTag sections = new ListTag();
        for (int sy = level.m_141937_() >> 4; sy < level.m_151558_() >> 4; sy++) {
            List<BlockState> palette = new ArrayList<>();
            int[] index = new int[4096];
            for (int i = 0; i < 4096; i++) {
                BlockState s = level.m_8055_(new BlockPos(pos.m_45604_() + (i & 15), (sy << 4) + (i >> 8), pos.m_45605_() + (i >> 4 & 15)));
                int p = palette.indexOf(s);
                if (p < 0) {
                    p = palette.size();
                    palette.add(s);
                }
                index[i] = p;
            }
            ListTag paletteTag = new ListTag();
            for (BlockState s : palette) {
                CompoundTag entry = new CompoundTag();
                // Only Name is written, without vanilla's Properties, so differing states of one
                // block give separate entries with the same Name.
                entry.m_128359_("Name", String.valueOf(BuiltInRegistries.f_256975_.m_7981_(s.m_60734_())));
                paletteTag.add(entry);
            }
            CompoundTag states = new CompoundTag();
            states.m_128365_("palette", paletteTag);
            if (palette.size() > 1) {
                int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(palette.size() - 1));
                int perLong = 64 / bits;
                long[] data = new long[(4096 + perLong - 1) / perLong];
                for (int i = 0; i < 4096; i++) {
                    data[i / perLong] |= (long) index[i] << (i % perLong * bits);
                }
                states.m_128388_("data", data);
            }
            CompoundTag section = new CompoundTag();
            section.m_128344_("Y", (byte) sy);
            section.m_128365_("block_states", states);
            sections.add(section);
        }
        CompoundTag chunk = new CompoundTag();
        chunk.m_128405_("xPos", pos.f_45578_);
        chunk.m_128405_("zPos", pos.f_45579_);
        chunk.m_128365_("sections", sections);
        return chunk;
    }
}
