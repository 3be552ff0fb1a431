// Stand-in for Minecraft's VineBlock (the mod only tests blocks against this class).
package net.minecraft.world.level.block;

public class VineBlock extends Block {
    public VineBlock(String id) {
        super(id);
    }
}
