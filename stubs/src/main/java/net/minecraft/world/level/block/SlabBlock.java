// Stand-in for Minecraft's SlabBlock (the mod only tests blocks against this class).
package net.minecraft.world.level.block;

public class SlabBlock extends Block {
    public SlabBlock(String id) {
        super(id);
    }
}
