// Stand-in for Forge's DeferredRegister: entries are created and put into their registry when the mod bus is
// registered (the stand-in host does not post RegisterEvent; registering on the bus does the work).
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

public class DeferredRegister<T> {
    private final IForgeRegistry<T> registry;
    private final String modid;
    private final List<RegistryObject<T>> entries = new ArrayList<>();

    private DeferredRegister(IForgeRegistry<T> registry, String modid) {
        this.registry = registry;
        this.modid = modid;
    }

    public static <T> DeferredRegister<T> create(IForgeRegistry<T> registry, String modid) {
        return new DeferredRegister<>(registry, modid);
    }

    @SuppressWarnings("unchecked")
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> factory) {
        // A repeated name is accepted here, unlike Forge's DeferredRegister, which throws on a
        // duplicate registration.
        RegistryObject<I> obj = new RegistryObject<>(new ResourceLocation(modid, name), factory);
        entries.add((RegistryObject<T>) obj);
        return obj;
    }

    public void register(IEventBus bus) {
        for (RegistryObject<T> obj : entries) {
            registry.register(obj.getId().m_135815_(), modid, obj.create());
        }
    }
}
