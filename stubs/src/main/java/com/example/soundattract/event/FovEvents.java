// Stand-in for the Sound Attract mod's field-of-view checks: a 120-degree view cone, with line of sight.
package com.example.soundattract.event;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public final class FovEvents {
    private static final double HALF_FOV_COS = Math.cos(Math.toRadians(60.0D));

    private FovEvents() {
    }

    public static boolean isTargetInFov(Mob looker, LivingEntity target, boolean checkLineOfSight) {
        Vec3 toTarget = target.m_146892_().m_82546_(looker.m_146892_());
        if (toTarget.m_82556_() < 1.0E-6D) return true;
        Vec3 look = new Vec3(-Math.sin(Math.toRadians(looker.m_6080_())), 0.0D, Math.cos(Math.toRadians(looker.m_6080_())));
        boolean inCone = look.m_82526_(new Vec3(toTarget.x, 0.0D, toTarget.z).m_82541_()) >= HALF_FOV_COS;
        return inCone && (!checkLineOfSight || hasSmartLineOfSight(looker, target));
    }

    public static boolean hasSmartLineOfSight(Mob looker, Entity target) {
        return looker.m_142582_(target);
    }
}
