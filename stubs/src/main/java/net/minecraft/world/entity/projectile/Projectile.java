// Stand-in for Minecraft's Projectile: an entity shot by an owner.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Projectile extends Entity {
    private Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public Entity m_19749_() {
        return owner;
    }

    public void m_5602_(Entity owner) {
        this.owner = owner;
    }

    /** tick: the entity's tick. */
    @Override
    public void m_8119_() {
        super.m_8119_();
    }
}
