// Stand-in for Minecraft's DoorBlock (the mod only tests blocks against this class).
package net.minecraft.world.level.block;

public class DoorBlock extends Block {
    public DoorBlock(String id) {
        super(id);
    }
}
