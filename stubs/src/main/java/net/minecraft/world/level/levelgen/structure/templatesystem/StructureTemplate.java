// Stand-in for Minecraft's StructureTemplate: the blocks of a structure file (size, palette, blocks), placed into
// a level.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class StructureTemplate {
    private final Vec3i size;
    private final List<BlockPos> positions = new ArrayList<>();
    private final List<Block> blocks = new ArrayList<>();

    /** Reads Minecraft's structure NBT; blocks of unknown names become stone. */
    public StructureTemplate(CompoundTag tag) {
        ListTag sizeTag = tag.m_128437_("size", Tag.TAG_INT);
        size = sizeTag.size() == 3 ? new Vec3i(((net.minecraft.nbt.NumericTag) sizeTag.get(0)).m_7047_(),
                ((net.minecraft.nbt.NumericTag) sizeTag.get(1)).m_7047_(), ((net.minecraft.nbt.NumericTag) sizeTag.get(2)).m_7047_())
                : new Vec3i(0, 0, 0);
        ListTag palette = tag.m_128437_("palette", Tag.TAG_COMPOUND);
        List<Block> states = new ArrayList<>();
        for (int i = 0; i < palette.size(); i++) {
            // Only each palette entry's Name is read: its Properties, each block's nbt and the
            // entities list are skipped, unlike Minecraft.
            Block block = BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(palette.m_128728_(i).m_128461_("Name")));
            states.add(block == null ? Blocks.f_50069_ : block);
        }
        ListTag blockList = tag.m_128437_("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blockList.size(); i++) {
            CompoundTag b = blockList.m_128728_(i);
            ListTag pos = b.m_128437_("pos", Tag.TAG_INT);
            int state = b.m_128451_("state");
            if (pos.size() != 3 || state < 0 || state >= states.size()) continue;
            positions.add(new BlockPos(((net.minecraft.nbt.NumericTag) pos.get(0)).m_7047_(),
                    ((net.minecraft.nbt.NumericTag) pos.get(1)).m_7047_(), ((net.minecraft.nbt.NumericTag) pos.get(2)).m_7047_()));
            blocks.add(states.get(state));
        }
    }

    public Vec3i m_163801_() {
        return size;
    }

    /** placeInWorld: every block at origin + its position. */
    public boolean m_230328_(ServerLevelAccessor level, BlockPos origin, BlockPos pivot, StructurePlaceSettings settings,
            RandomSource random, int flags) {
        if (blocks.isEmpty()) return false;
        // Pivot, settings and random are ignored, so no rotation, mirroring or processors apply,
        // unlike Minecraft's placeInWorld.
        for (int i = 0; i < blocks.size(); i++) {
            BlockPos p = positions.get(i);
            level.m_6018_().m_7731_(origin.m_7918_(p.m_123341_(), p.m_123342_(), p.m_123343_()), blocks.get(i).m_49966_(), flags);
        }
        return true;
    }
}
