// Stand-in for Minecraft's LadderBlock (the mod only tests blocks against this class).
package net.minecraft.world.level.block;

public class LadderBlock extends Block {
    public LadderBlock(String id) {
        super(id);
    }
}
