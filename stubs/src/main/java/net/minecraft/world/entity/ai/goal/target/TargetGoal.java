// Stand-in for Minecraft's TargetGoal: keeps a mob's target while it stays valid.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

public abstract class TargetGoal extends Goal {
    protected final Mob f_26135_;
    protected LivingEntity f_26137_;

    protected TargetGoal(Mob mob) {
        this.f_26135_ = mob;
        m_7021_(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean m_8045_() {
        LivingEntity target = f_26135_.m_5448_();
        if (target == null) target = f_26137_;
        // Fixed 32-block limit, where Minecraft uses the mob's follow-range attribute.
        return target != null && target.m_6084_() && f_26135_.m_20280_(target) <= 32.0D * 32.0D;
    }

    @Override
    public void m_8041_() {
        f_26135_.m_6710_(null);
        f_26137_ = null;
    }
}
