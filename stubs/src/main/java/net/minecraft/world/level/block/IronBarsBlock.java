// Stand-in for Minecraft's IronBarsBlock (the mod only tests blocks against this class).
package net.minecraft.world.level.block;

public class IronBarsBlock extends Block {
    public IronBarsBlock(String id) {
        super(id);
    }
}
