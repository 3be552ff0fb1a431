// Stand-in for Minecraft's StainedGlassBlock (the mod only tests blocks against this class).
package net.minecraft.world.level.block;

public class StainedGlassBlock extends Block {
    public StainedGlassBlock(String id) {
        super(id);
    }
}
