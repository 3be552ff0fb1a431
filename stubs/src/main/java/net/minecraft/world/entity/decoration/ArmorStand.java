// Stand-in for Minecraft's ArmorStand: a living decoration that does not move; it may be a marker (no hitbox).
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private boolean marker;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_7380_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7380_(tag);
        // Saves only these two flags, where Minecraft also saves pose, size, arms, base plate and
        // equipment.
        tag.m_128379_("Marker", marker);
        tag.m_128379_("Invisible", m_20145_());
    }

    @Override
    protected void m_7378_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7378_(tag);
        marker = tag.m_128471_("Marker");
        m_6842_(tag.m_128471_("Invisible"));
    }

    private void m_31681_(boolean value) {
        marker = value;
    }

    public boolean m_31677_() {
        return marker;
    }
}
