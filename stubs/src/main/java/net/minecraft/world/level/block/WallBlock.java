// Stand-in for Minecraft's WallBlock (the mod only tests blocks against this class).
package net.minecraft.world.level.block;

public class WallBlock extends Block {
    public WallBlock(String id) {
        super(id);
    }
}
