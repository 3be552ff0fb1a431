// Stand-in for TACZ's EntityKineticBullet: the bullet a TACZ gun fires. Each tick it flies one step at its speed
// (no drag, no gravity), then onBulletTick hurts the first living entity other than its shooter on the step just
// flown, or ends the bullet at a block or after its life time.
package com.tacz.guns.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class EntityKineticBullet extends Projectile {
    public static final EntityType<EntityKineticBullet> TYPE =
            new EntityType<>("tacz:bullet", EntityKineticBullet::new, 0.0625F, 0.0625F);
    private static final int LIFE_TICKS = 60;
    private float damage;

    public EntityKineticBullet(EntityType<? extends EntityKineticBullet> type, Level level) {
        super(type, level);
        m_20242_(true);
    }

    public EntityKineticBullet(Level level, LivingEntity shooter, Vec3 from, Vec3 velocity, float damage) {
        this(TYPE, level);
        m_5602_(shooter);
        m_7678_(from.x, from.y, from.z, shooter.m_146908_(), shooter.m_146909_());
        m_20256_(velocity);
        this.damage = damage;
    }

    @Override
    public void m_8119_() {
        Vec3 velocity = m_20184_();
        super.m_8119_();
        m_20256_(velocity);
        onBulletTick();
    }

    public void onBulletTick() {
        if (m_9236_().m_5776_()) return;
        Vec3 from = new Vec3(f_19854_, f_19855_, f_19856_);
        Vec3 step = m_20182_().m_82546_(from);
        LivingEntity hit = null;
        double nearest = Double.MAX_VALUE;
        for (LivingEntity e : m_9236_().m_6443_(LivingEntity.class, new AABB(from, m_20182_()).m_82400_(1.0D),
                e -> e != m_19749_() && e.m_6084_())) {
            AABB box = e.m_20191_().m_82400_(0.3D);
            for (double t = 0.0D; t <= 1.0D; t += 0.05D) {
                if (box.m_82390_(from.m_82549_(step.m_82490_(t))) && t < nearest) {
                    nearest = t;
                    hit = e;
                    break;
                }
            }
        }
        if (hit != null) {
            hit.m_6469_(DamageSource.mobAttack(m_19749_()), damage);
            m_146870_();
        } else if (f_19862_ || m_20096_() || f_19797_ > LIFE_TICKS) {
            m_146870_();
        }
    }
}
