// Stand-in for Pillagers Gun's GunAttackGoal: a mob armed with a gun keeps its target, moves into range and, while
// it sees the target, fires at an interval; a shot hurts the target at once (no bullet flight). It runs while the
// mob holds Pillagers Gun's gun. Its fields carry the names the team mod reads by reflection.
package com.scarasol.pillagers_gun.entity.goal;

import com.scarasol.pillagers_gun.PillagersGun;
import java.util.EnumSet;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

public class GunAttackGoal extends Goal {
    private static final int ATTACK_INTERVAL = 20;
    private final Mob mob;
    private final double speedModifier;
    private float attackRadiusSqr;
    private int seeTime;
    private int attackDelay;
    private boolean stopped;

    public GunAttackGoal(Mob mob, double speedModifier, float attackRadius) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.attackRadiusSqr = attackRadius * attackRadius;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        LivingEntity target = mob.m_5448_();
        return target != null && target.m_6084_() && mob.m_21205_().m_41720_() == PillagersGun.GUN;
    }

    @Override
    public boolean m_8045_() {
        return !stopped && m_8036_();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        stopped = false;
        mob.m_21561_(true);
    }

    @Override
    public void m_8041_() {
        mob.m_21561_(false);
        mob.m_5810_();
        seeTime = 0;
        attackDelay = 0;
    }

    @Override
    public void m_8037_() {
        LivingEntity target = mob.m_5448_();
        if (target == null) return;
        double distSqr = mob.m_20280_(target);
        boolean canSee = mob.m_21574_().m_148306_(target);
        seeTime = canSee ? Math.max(seeTime, 0) + 1 : Math.min(seeTime, 0) - 1;
        if (seeTime < -100) stopped = true;
        if (distSqr <= attackRadiusSqr && seeTime >= 5) mob.m_21573_().m_26573_();
        else mob.m_21573_().m_5624_(target, speedModifier);
        mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
        if (attackDelay > 0) {
            attackDelay--;
        } else if (canSee && distSqr <= attackRadiusSqr) {
            target.m_6469_(DamageSource.mobAttack(mob), 4.0F);
            attackDelay = ATTACK_INTERVAL;
        }
    }
}
