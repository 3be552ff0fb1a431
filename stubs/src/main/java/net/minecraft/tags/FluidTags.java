// Stand-in for Minecraft's FluidTags.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    public static final TagKey<Fluid> f_13131_ = new TagKey<>(new ResourceLocation("minecraft", "water"));
    public static final TagKey<Fluid> f_13132_ = new TagKey<>(new ResourceLocation("minecraft", "lava"));

    private FluidTags() {
    }
}
