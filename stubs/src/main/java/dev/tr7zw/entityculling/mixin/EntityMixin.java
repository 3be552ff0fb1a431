// Stand-in for EntityCulling's mixin into Entity: every entity is Cullable, its timeout counted in game ticks.
package dev.tr7zw.entityculling.mixin;

import dev.tr7zw.entityculling.access.Cullable;
import net.minecraft.world.entity.Entity;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = Entity.class, remap = false)
public abstract class EntityMixin implements Cullable {
    @Unique
    private boolean entityculling$culled;
    @Unique
    private long entityculling$visibleUntil = Long.MIN_VALUE;

    @Override
    public void setTimeout() {
        // The stub counts 20 game ticks; EntityCulling sets this timeout one second ahead on the
        // wall clock.
        entityculling$visibleUntil = ((Entity) (Object) this).m_9236_().m_46467_() + 20L;
    }

    @Override
    public boolean isForcedVisible() {
        return ((Entity) (Object) this).m_9236_().m_46467_() < entityculling$visibleUntil;
    }

    @Override
    public void setCulled(boolean value) {
        entityculling$culled = value;
    }

    @Override
    public boolean isCulled() {
        return entityculling$culled;
    }
}
