// Stand-in for Minecraft's Registry: ids to values and back, in registration order.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.IForgeRegistry;

public class Registry<T> implements IForgeRegistry<T>, Iterable<T> {
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new LinkedHashMap<>();

    public static <T> T register(Registry<? super T> registry, ResourceLocation id, T value) {
        registry.put(id, value);
        return value;
    }

    @SuppressWarnings("unchecked")
    private void put(ResourceLocation id, Object value) {
        // A repeated id overwrites the earlier value. Minecraft's mapped registries throw on a
        // duplicate key.
        byId.put(id, (T) value);
        byValue.put((T) value, id);
    }

    /** getKey: the id of a value, or null. */
    public ResourceLocation m_7981_(T value) {
        return byValue.get(value);
    }

    /** get: the value of an id, or null. */
    public T m_7745_(ResourceLocation id) {
        return byId.get(id);
    }

    /** getOptional. */
    public Optional<T> m_6612_(ResourceLocation id) {
        return Optional.ofNullable(byId.get(id));
    }

    @Override
    public java.util.Iterator<T> iterator() {
        return byValue.keySet().iterator();
    }

    @Override
    public ResourceLocation getKey(T value) {
        return m_7981_(value);
    }

    @Override
    public T getValue(ResourceLocation id) {
        return m_7745_(id);
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    @Override
    public void register(String path, String namespace, T value) {
        put(new ResourceLocation(namespace, path), value);
    }
}
