// Stand-in for Minecraft's JumpControl: a jump asked for this tick, applied when the mob ticks.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class JumpControl {
    private final Mob mob;
    protected boolean jump;

    public JumpControl(Mob mob) {
        this.mob = mob;
    }

    public void m_24901_() {
        jump = true;
    }

    /** tick: consumes the jump request; returns whether one was pending. */
    public boolean consumeJump() {
        boolean j = jump;
        jump = false;
        return j;
    }
}
