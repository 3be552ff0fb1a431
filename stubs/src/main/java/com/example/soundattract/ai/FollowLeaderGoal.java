// Stand-in for the Sound Attract mod's follow-leader goal: a group member more than 6 blocks from its leader
// walks back to it, until within 3 blocks.
package com.example.soundattract.ai;

import java.util.EnumSet;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

public class FollowLeaderGoal extends Goal {
    private final Mob mob;
    private final double speed;
    private Mob leader;
    private int repath;

    public FollowLeaderGoal(Mob mob, double speed) {
        this.mob = mob;
        this.speed = speed;
        m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        leader = MobGroupManager.leaderOf(mob);
        return leader != null && mob.m_5448_() == null && mob.m_20280_(leader) > 36.0D;
    }

    @Override
    public void m_8056_() {
        repath = 0;
    }

    @Override
    public boolean m_8045_() {
        return leader != null && leader == MobGroupManager.leaderOf(mob) && mob.m_5448_() == null && mob.m_20280_(leader) > 9.0D;
    }

    @Override
    public void m_8037_() {
        if (repath-- <= 0) {
            repath = 10;
            mob.m_21573_().m_5624_(leader, speed);
        }
    }

    @Override
    public void m_8041_() {
        leader = null;
        mob.m_21573_().m_26573_();
    }
}
