// Stand-in for Minecraft's SynchedEntityData: an entity's synched values; setting one tells the entity.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, AtomicInteger> NEXT_ID = new HashMap<>();
    private final Entity entity;
    private final Map<Integer, Object> values = new HashMap<>();

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    public static <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        synchronized (NEXT_ID) {
            // One counter keyed on Entity.class serves every owner and starts at 100; Minecraft
            // numbers ids per entity class from the parent's count, starting at 0, and throws
            // above 254.
            return new EntityDataAccessor<>(NEXT_ID.computeIfAbsent(Entity.class, k -> new AtomicInteger(100)).getAndIncrement(), serializer);
        }
    }

    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        if (values.containsKey(key.id())) throw new IllegalArgumentException("Duplicate id value for " + key.id() + "!");
        values.put(key.id(), value);
    }

    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> key) {
        if (!values.containsKey(key.id())) throw new IllegalArgumentException("Unknown key " + key.id());
        return (T) values.get(key.id());
    }

    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        Object old = m_135370_(key);
        if (!java.util.Objects.equals(old, value)) {
            values.put(key.id(), value);
            entity.m_7350_(key);
        }
    }
}
