// Stand-in for Minecraft's Mob: an AI-driven living entity.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private final JumpControl jumpControl = new JumpControl(this);

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public JumpControl m_21569_() {
        return jumpControl;
    }
}
