// Stand-in for Minecraft's Registries: the keys of the registries.
package net.minecraft.core.registries;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * FLUID and DAMAGE_TYPE are exposed under readable names beside the SRG fields, each key under the
 * minecraft:root registry.
 */
public final class Registries {
    public static final ResourceKey<?> f_256858_ = key("dimension");
    public static final ResourceKey<?> f_256747_ = key("block");
    public static final ResourceKey<?> f_256939_ = key("entity_type");
    public static final ResourceKey<?> f_256913_ = key("item");
    public static final ResourceKey<?> FLUID = key("fluid");
    public static final ResourceKey<?> DAMAGE_TYPE = key("damage_type");

    private Registries() {
    }

    private static ResourceKey<?> key(String name) {
        return ResourceKey.m_135788_(new ResourceLocation("minecraft", name));
    }
}
