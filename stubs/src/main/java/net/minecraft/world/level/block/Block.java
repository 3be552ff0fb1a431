// Stand-in for Minecraft's Block: a registered block with whether it collides and what fluid it holds.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class Block {
    private final boolean collision;
    private final boolean air;
    private final FluidState fluid;
    private final BlockState defaultState = new BlockState(this);

    public Block(String id, boolean collision, boolean air, FluidState fluid) {
        this.collision = collision;
        this.air = air;
        this.fluid = fluid;
        // Registers itself under the id when constructed, whereas Minecraft registers blocks
        // separately.
        Registry.register(BuiltInRegistries.f_256975_, new ResourceLocation(id), this);
    }

    public Block(String id) {
        this(id, true, false, FluidState.EMPTY);
    }

    public BlockState m_49966_() {
        return defaultState;
    }

    /** asItem: blocks have no items in the stand-in host. */
    public net.minecraft.world.item.Item m_5456_() {
        return net.minecraft.world.item.Items.f_41852_;
    }

    public String m_7705_() {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(this);
        return "block." + id.m_135827_() + "." + id.m_135815_();
    }

    public boolean hasCollision() {
        return collision;
    }

    public boolean isAir() {
        return air;
    }

    public FluidState fluid() {
        return fluid;
    }

    @Override
    public String toString() {
        // Gives the bare id, where Minecraft's Block wraps it as Block{id}.
        return String.valueOf(BuiltInRegistries.f_256975_.m_7981_(this));
    }
}
