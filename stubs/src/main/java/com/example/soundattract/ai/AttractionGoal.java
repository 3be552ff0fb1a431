// Stand-in for the Sound Attract mod's attraction goal: a mob without a target that hears a sound walks to where
// it came from, for up to 200 ticks. The position of the sound it reacts to stays in soundTarget. It claims no goal
// flag, so the goals other mods give the mob (e.g. an edge's report back to its leader) run beside it.
package com.example.soundattract.ai;

import com.example.soundattract.event.SoundAttractionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

public class AttractionGoal extends Goal {
    private static final int MAX_TICKS = 200;
    protected final Mob mob;
    protected final double speed;
    protected BlockPos soundTarget;
    private long heardTick = Long.MIN_VALUE;
    private long handledTick = Long.MIN_VALUE;
    private int ticks;

    public AttractionGoal(Mob mob, double speed) {
        this.mob = mob;
        this.speed = speed;
    }

    protected boolean hasTarget() {
        LivingEntity target = mob.m_5448_();
        return target != null && target.m_6084_();
    }

    /** Takes note of a new sound; true if there is one to go to. */
    protected boolean hearNewSound() {
        SoundAttractionEvents.Sound sound = SoundAttractionEvents.heardBy(mob);
        if (sound == null || sound.tick() <= handledTick) return false;
        soundTarget = BlockPos.m_274446_(sound.pos());
        heardTick = sound.tick();
        return mob.m_20238_(sound.pos()) > 4.0D;
    }

    @Override
    public boolean m_8036_() {
        return !hasTarget() && hearNewSound();
    }

    /** The sound last heard is dealt with: it will not draw the mob again. */
    protected void markHandled() {
        handledTick = heardTick;
    }

    @Override
    public void m_8056_() {
        markHandled();
        ticks = 0;
        mob.m_21573_().m_26519_(soundTarget.m_123341_() + 0.5D, soundTarget.m_123342_(), soundTarget.m_123343_() + 0.5D, speed);
    }

    @Override
    public boolean m_8045_() {
        return ticks < MAX_TICKS && !hasTarget() && !mob.m_21573_().m_26571_();
    }

    @Override
    public void m_8037_() {
        ticks++;
    }

    @Override
    public void m_8041_() {
        mob.m_21573_().m_26573_();
    }
}
