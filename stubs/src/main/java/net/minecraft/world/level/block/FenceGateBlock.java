// Stand-in for Minecraft's FenceGateBlock (the mod only tests blocks against this class).
package net.minecraft.world.level.block;

public class FenceGateBlock extends Block {
    public FenceGateBlock(String id) {
        super(id);
    }
}
