// Stand-in for Minecraft's ResourceKey: the id of an entry (a dimension, ...) within a registry.
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keys are interned by registry and location, so equal keys are the same object and compare by
 * identity.
 */
public final class ResourceKey<T> {
    private static final Map<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();
    private final ResourceLocation registryName;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registryName, ResourceLocation location) {
        this.registryName = registryName;
        this.location = location;
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> m_135785_(ResourceKey<?> registry, ResourceLocation location) {
        return (ResourceKey<T>) VALUES.computeIfAbsent(registry.location + "/" + location,
                k -> new ResourceKey<>(registry.location, location));
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> m_135788_(ResourceLocation registryName) {
        return (ResourceKey<T>) VALUES.computeIfAbsent("root/" + registryName,
                k -> new ResourceKey<>(new ResourceLocation("minecraft", "root"), registryName));
    }

    public ResourceLocation m_135782_() {
        return location;
    }

    public ResourceLocation location() {
        return location;
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registryName + " / " + location + "]";
    }
}
