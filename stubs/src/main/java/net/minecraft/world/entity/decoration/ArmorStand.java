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

    private void m_31681_(boolean value) {
        marker = value;
    }

    public boolean m_31677_() {
        return marker;
    }
}
