// Stand-in for TACZ's ModSyncedEntityData: gun state the server syncs to clients, per entity. Each key holds a
// value per entity; a value set on the server that changes is also set on the copy of the entity its client
// holds (in the stand-in host the client's own player is a separate entity with the same UUID; the client shows
// the server's other entities themselves). A value set on a client entity changes only that copy.
package com.tacz.guns.entity.sync;

import com.tacz.guns.api.entity.ReloadState;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

public final class ModSyncedEntityData {
    public static final Key<ReloadState> RELOAD_STATE_KEY = new Key<>(new ReloadState());
    public static final Key<Boolean> IS_BOLTING_KEY = new Key<>(false);
    public static final Key<Float> SPRINT_TIME_KEY = new Key<>(0.0F);
    public static final Key<Long> DRAW_COOL_DOWN_KEY = new Key<>(0L);
    public static final Key<Long> SHOOT_COOL_DOWN_KEY = new Key<>(0L);

    private ModSyncedEntityData() {
    }

    public static final class Key<T> {
        private final T defaultValue;
        private final Map<Entity, T> values = new WeakHashMap<>();

        Key(T defaultValue) {
            this.defaultValue = defaultValue;
        }

        public synchronized T getValue(Entity entity) {
            return values.getOrDefault(entity, defaultValue);
        }

        @SuppressWarnings("unchecked")
        public synchronized void setValue(Entity entity, Object value) {
            T old = values.put(entity, (T) value);
            if (entity.m_9236_().m_5776_() || Objects.equals(old == null ? defaultValue : old, value)) return;
            Minecraft mc = Minecraft.m_91087_();
            Entity copy = mc == null ? null : mc.f_91074_;
            if (copy != null && copy != entity && copy.m_20148_().equals(entity.m_20148_())) values.put(copy, (T) value);
        }
    }
}
