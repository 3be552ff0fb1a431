// Stand-in for Minecraft's Goal: a mob behaviour run by a GoalSelector. The Mojang-named methods delegate to the
// SRG-named ones and back, so a goal may override either name and the selector (which calls the SRG names)
// reaches it.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

public abstract class Goal {
    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    public boolean m_8036_() {
        return canUse();
    }

    public boolean canUse() {
        return false;
    }

    public boolean m_8045_() {
        return canContinueToUse();
    }

    public boolean canContinueToUse() {
        return m_8036_();
    }

    public boolean m_6767_() {
        return true;
    }

    public void m_8056_() {
        start();
    }

    public void start() {
    }

    public void m_8041_() {
        stop();
    }

    public void stop() {
    }

    public boolean m_183429_() {
        return false;
    }

    public void m_8037_() {
        tick();
    }

    public void tick() {
    }

    public void m_7021_(EnumSet<Flag> flagSet) {
        flags.clear();
        flags.addAll(flagSet);
    }

    public void setFlags(EnumSet<Flag> flagSet) {
        m_7021_(flagSet);
    }

    public EnumSet<Flag> m_7684_() {
        return flags;
    }

    public enum Flag {
        MOVE, LOOK, JUMP, TARGET
    }
}
