// Stand-in for Minecraft's StairBlock (the mod only tests blocks against this class).
package net.minecraft.world.level.block;

public class StairBlock extends Block {
    public StairBlock(String id) {
        super(id);
    }
}
