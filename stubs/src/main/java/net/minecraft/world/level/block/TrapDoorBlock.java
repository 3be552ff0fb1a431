// Stand-in for Minecraft's TrapDoorBlock (the mod only tests blocks against this class).
package net.minecraft.world.level.block;

public class TrapDoorBlock extends Block {
    public TrapDoorBlock(String id) {
        super(id);
    }
}
