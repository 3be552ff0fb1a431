// Stand-in for Minecraft's RangedAttackGoal: a ranged mob keeps its target in sight and fires at an interval.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.RangedAttackMob;

public class RangedAttackGoal extends Goal {
    private final Mob mob;
    private final RangedAttackMob rangedAttackMob;
    private LivingEntity target;
    private int attackTime = -1;
    private final double speedModifier;
    private int seeTime;
    private final int attackInterval;
    private final float attackRadius;

    public RangedAttackGoal(RangedAttackMob mob, double speed, int interval, float radius) {
        this.rangedAttackMob = mob;
        // Minecraft throws IllegalArgumentException when the mob is not a LivingEntity; this stub
        // only casts, so an argument that is not a Mob fails with ClassCastException.
        this.mob = (Mob) mob;
        this.speedModifier = speed;
        this.attackInterval = interval;
        this.attackRadius = radius;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        LivingEntity t = mob.m_5448_();
        if (t == null || !t.m_6084_()) return false;
        target = t;
        return true;
    }

    @Override
    public boolean m_8045_() {
        return m_8036_() || target != null && target.m_6084_() && !mob.m_21573_().m_26571_();
    }

    @Override
    public void m_8041_() {
        target = null;
        seeTime = 0;
        attackTime = -1;
    }

    @Override
    public void m_8037_() {
        double distSq = mob.m_20280_(target);
        boolean canSee = mob.m_21574_().m_148306_(target);
        seeTime = canSee ? seeTime + 1 : 0;
        if (distSq <= attackRadius * attackRadius && seeTime >= 5) mob.m_21573_().m_26573_();
        else mob.m_21573_().m_5624_(target, speedModifier);
        mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
        if (--attackTime == 0) {
            if (!canSee) return;
            float power = (float) Math.sqrt(distSq) / attackRadius;
            rangedAttackMob.m_6504_(target, Math.max(0.1F, Math.min(power, 1.0F)));
            attackTime = attackInterval;
        } else if (attackTime < 0) {
            attackTime = attackInterval;
        }
    }
}
