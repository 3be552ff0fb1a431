// Stand-in for Minecraft's Registries: the keys of the registries.
package net.minecraft.core.registries;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Registries {
    public static final ResourceKey<?> f_256858_ = ResourceKey.m_135788_(new ResourceLocation("minecraft", "dimension"));

    private Registries() {
    }
}
