// Stand-in for the Sound Attract mod's flee goal: a mob hurt in the last 40 ticks by an attacker it cannot see
// runs 12 blocks straight away from it.
package com.example.soundattract.ai;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

public class FleeFromUnseenAttackerGoal extends Goal {
    private static final int RECENT_TICKS = 40;
    private static final double FLEE_DISTANCE = 12.0D;
    private final Mob mob;
    private final double speed;
    private int fledFrom = -1;

    public FleeFromUnseenAttackerGoal(Mob mob, double speed) {
        this.mob = mob;
        this.speed = speed;
        m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        LivingEntity attacker = mob.m_21188_();
        int hurtAt = mob.m_21213_();
        if (attacker == null || !attacker.m_6084_() || hurtAt == fledFrom || mob.f_19797_ - hurtAt > RECENT_TICKS) return false;
        return !mob.m_142582_(attacker);
    }

    @Override
    public void m_8056_() {
        fledFrom = mob.m_21213_();
        runFrom(mob, mob.m_21188_().m_20182_(), FLEE_DISTANCE, speed);
    }

    /** Sends the mob the distance straight away from the point (along x if it stands on it). */
    public static void runFrom(Mob mob, Vec3 from, double distance, double speed) {
        Vec3 away = mob.m_20182_().m_82546_(from);
        away = new Vec3(away.x, 0.0D, away.z);
        away = away.m_82556_() < 1.0E-4D ? new Vec3(1.0D, 0.0D, 0.0D) : away.m_82541_();
        Vec3 to = mob.m_20182_().m_82549_(away.m_82490_(distance));
        mob.m_21573_().m_26519_(to.x, mob.m_20186_(), to.z, speed);
    }

    @Override
    public boolean m_8045_() {
        return !mob.m_21573_().m_26571_();
    }

    @Override
    public void m_8041_() {
        mob.m_21573_().m_26573_();
    }
}
