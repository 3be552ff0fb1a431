// Stand-in for Forge's RegistryObject: a value registered later by a DeferredRegister.
package net.minecraftforge.registries;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    private final Supplier<? extends T> factory;
    private T value;

    RegistryObject(ResourceLocation id, Supplier<? extends T> factory) {
        this.id = id;
        this.factory = factory;
    }

    /** A registry object whose value already exists (the game's own entries). */
    public static <T> RegistryObject<T> of(ResourceLocation id, T value) {
        RegistryObject<T> obj = new RegistryObject<>(id, () -> value);
        obj.create();
        return obj;
    }

    T create() {
        if (value == null) value = factory.get();
        return value;
    }

    public ResourceLocation getId() {
        return id;
    }

    public boolean isPresent() {
        return value != null;
    }

    @Override
    public T get() {
        if (value == null) throw new NullPointerException("Registry Object not present: " + id);
        return value;
    }
}
