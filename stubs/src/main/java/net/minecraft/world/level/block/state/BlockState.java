// Stand-in for Minecraft's BlockState: a block (the stand-in has no block properties).
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block m_60734_() {
        return block;
    }

    public boolean m_60713_(Block other) {
        return block == other;
    }

    public boolean m_60795_() {
        return block.isAir();
    }

    /** blocksMotion. */
    public boolean m_280555_() {
        return block.hasCollision();
    }

    public FluidState m_60819_() {
        return block.fluid();
    }

    /** is(TagKey): whether the block is in the block tag. */
    public boolean m_204336_(net.minecraft.tags.TagKey<Block> tag) {
        return tag.contains(net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7981_(block));
    }

    /** isSolidRender: a full opaque cube. */
    public boolean m_60804_(BlockGetter level, BlockPos pos) {
        // Partial colliding blocks such as slabs give true here, unlike Minecraft, which needs a
        // full opaque shape.
        return block.hasCollision() && !(block instanceof net.minecraft.world.level.block.GlassBlock)
                && !(block instanceof net.minecraft.world.level.block.StainedGlassBlock);
    }

    /** isSolid. */
    public boolean m_280296_() {
        return block.hasCollision();
    }

    /** getCollisionShape. */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        // Colliding blocks all get a full cube, unlike Minecraft's per-block shapes.
        return block.hasCollision() ? VoxelShape.BLOCK : VoxelShape.EMPTY;
    }

    @Override
    public String toString() {
        return "Block{" + block + "}";
    }
}
