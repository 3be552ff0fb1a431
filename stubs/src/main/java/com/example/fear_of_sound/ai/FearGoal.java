// Stand-in for fear_of_sound's fear goal: a mob that hears a loud sound (a Sound Attract sound made within 6 blocks
// of it) runs 10 blocks straight away from it, until it is out of that range or its path ends.
package com.example.fear_of_sound.ai;

import com.example.soundattract.event.SoundAttractionEvents;
import java.util.EnumSet;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

public class FearGoal extends Goal {
    private static final double LOUD_RANGE = 6.0D;
    private static final double FLEE_DISTANCE = 10.0D;
    private final Mob mob;
    private final double speed;
    private Vec3 sound;

    public FearGoal(Mob mob, double speed) {
        this.mob = mob;
        this.speed = speed;
        m_7021_(EnumSet.of(Flag.MOVE));
    }

    private Vec3 loudSound() {
        SoundAttractionEvents.Sound heard = SoundAttractionEvents.heardBy(mob);
        return heard != null && mob.m_20238_(heard.pos()) <= LOUD_RANGE * LOUD_RANGE ? heard.pos() : null;
    }

    @Override
    public boolean m_8036_() {
        sound = loudSound();
        return sound != null;
    }

    @Override
    public void m_8056_() {
        Vec3 away = mob.m_20182_().m_82546_(sound);
        away = new Vec3(away.x, 0.0D, away.z);
        away = away.m_82556_() < 1.0E-4D ? new Vec3(1.0D, 0.0D, 0.0D) : away.m_82541_();
        Vec3 to = mob.m_20182_().m_82549_(away.m_82490_(FLEE_DISTANCE));
        mob.m_21573_().m_26519_(to.x, mob.m_20186_(), to.z, speed);
    }

    @Override
    public boolean m_8045_() {
        return loudSound() != null && !mob.m_21573_().m_26571_();
    }

    @Override
    public void m_8041_() {
        mob.m_21573_().m_26573_();
    }
}
