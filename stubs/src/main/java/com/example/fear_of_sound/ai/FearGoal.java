// Stand-in for fear_of_sound's fear goal: a mob that hears a loud sound (a Sound Attract sound made within 6 blocks
// of it) runs 10 blocks straight away from it, until it is out of that range or its path ends.
package com.example.fear_of_sound.ai;

import com.example.soundattract.ai.FleeFromUnseenAttackerGoal;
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
        FleeFromUnseenAttackerGoal.runFrom(mob, sound, FLEE_DISTANCE, speed);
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
