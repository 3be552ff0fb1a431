// Stand-in for Minecraft's FenceBlock (the mod only tests blocks against this class).
package net.minecraft.world.level.block;

public class FenceBlock extends Block {
    public FenceBlock(String id) {
        super(id);
    }
}
