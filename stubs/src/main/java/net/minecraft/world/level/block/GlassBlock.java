// Stand-in for Minecraft's GlassBlock (the mod only tests blocks against this class).
package net.minecraft.world.level.block;

public class GlassBlock extends Block {
    public GlassBlock(String id) {
        super(id);
    }
}
