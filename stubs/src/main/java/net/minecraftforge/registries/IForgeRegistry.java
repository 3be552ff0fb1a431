// Stand-in for Forge's IForgeRegistry: a view of a game registry.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<T> {
    ResourceLocation getKey(T value);

    T getValue(ResourceLocation id);

    boolean containsKey(ResourceLocation id);

    /** Used by DeferredRegister when its entries are registered. */
    void register(String path, String namespace, T value);
}
