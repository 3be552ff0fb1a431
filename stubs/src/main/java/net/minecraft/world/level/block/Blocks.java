// Stand-in for Minecraft's Blocks: the blocks the mod names, plus what the stand-in's ground and water use.
package net.minecraft.world.level.block;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.material.FluidState;

public final class Blocks {
    public static final Block f_50016_ = new Block("minecraft:air", false, true, FluidState.EMPTY);
    public static final Block f_50069_ = new Block("minecraft:stone");
    public static final Block f_49990_ = new Block("minecraft:water", false, false, new FluidState(FluidTags.f_13131_));
    public static final Block f_49991_ = new Block("minecraft:lava", false, false, new FluidState(FluidTags.f_13132_));
    public static final Block f_50083_ = new Block("minecraft:fire", false, false, FluidState.EMPTY);
    public static final Block f_50128_ = new Block("minecraft:cactus");
    public static final Block f_50450_ = new Block("minecraft:magma_block");
    public static final Block f_50440_ = new Block("minecraft:grass_block");
    public static final Block f_50493_ = new Block("minecraft:dirt");
    public static final Block f_50375_ = new Block("minecraft:barrier");
    public static final Block f_50721_ = new Block("minecraft:bedrock");
    public static final Block f_50310_ = new Block("minecraft:skeleton_skull");
    public static final Block f_50312_ = new Block("minecraft:wither_skeleton_skull");
    public static final Block f_50314_ = new Block("minecraft:zombie_head");
    public static final Block f_50318_ = new Block("minecraft:creeper_head");
    public static final Block f_50320_ = new Block("minecraft:dragon_head");
    public static final Block f_260630_ = new Block("minecraft:piglin_head");

    private Blocks() {
    }
}
