// Stand-in for Pillagers Gun's TaczGunAttackGoal: the gun goal of a mob holding a TACZ gun. It keeps its target,
// closes in until the target is seen within range, keeps its preferred range (backing off when the target is
// nearer than half of it), and while it sees the target fires TACZ bullets (EntityKineticBullet) at an interval.
// Its fields carry the names the team mod reads by reflection.
package com.scarasol.pillagers_gun.compat.tacz;

import com.tacz.guns.entity.EntityKineticBullet;
import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

public class TaczGunAttackGoal extends Goal {
    private static final int ATTACK_INTERVAL = 10;
    private static final double BULLET_SPEED = 5.0D;
    private final Mob mob;
    private final double speedModifier;
    private float attackRadiusSqr;
    private double preferredRange;
    private int seeTime;
    private int attackDelay;
    private boolean stopped;

    public TaczGunAttackGoal(Mob mob, double speedModifier, float attackRadius) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.attackRadiusSqr = attackRadius * attackRadius;
        this.preferredRange = attackRadius * 0.5D;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /** Whether the mob's main hand holds a TACZ gun (an item of TACZ's own classes). */
    public static boolean holdsTaczGun(Mob mob) {
        return mob.m_21205_().m_41720_() != null && mob.m_21205_().m_41720_().getClass().getName().startsWith("com.tacz.guns.");
    }

    @Override
    public boolean m_8036_() {
        LivingEntity target = mob.m_5448_();
        return target != null && target.m_6084_() && holdsTaczGun(mob);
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
        double dist = Math.sqrt(distSqr);
        if (dist > preferredRange || seeTime < 5) {
            mob.m_21573_().m_5624_(target, speedModifier);
        } else if (dist < preferredRange * 0.5D) {
            Vec3 away = mob.m_20182_().m_82546_(target.m_20182_()).m_82541_().m_82490_(4.0D).m_82549_(mob.m_20182_());
            mob.m_21573_().m_26519_(away.x, away.y, away.z, speedModifier);
        } else {
            mob.m_21573_().m_26573_();
        }
        mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
        if (attackDelay > 0) {
            attackDelay--;
        } else if (canSee && distSqr <= attackRadiusSqr) {
            Vec3 from = mob.m_146892_();
            Vec3 aim = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D).m_82546_(from).m_82541_();
            mob.m_9236_().m_7967_(new EntityKineticBullet(mob.m_9236_(), mob, from, aim.m_82490_(BULLET_SPEED), 5.0F));
            attackDelay = ATTACK_INTERVAL;
        }
    }
}
