// Stand-in for the Sound Attract mod's leader attraction goal: a group leader is drawn to the sounds it hears
// (or that its edge mobs pass on). A leader with followers first schedules a raid there and waits while its
// group gathers; once the raid advances it goes. A leader without followers goes at once.
package com.example.soundattract.ai;

import net.minecraft.world.entity.Mob;

public class LeaderAttractionGoal extends AttractionGoal {
    public LeaderAttractionGoal(Mob mob, double speed) {
        super(mob, speed);
    }

    @Override
    public boolean m_8036_() {
        if (hasTarget()) return false;
        RaidManager.Raid raid = RaidManager.raidOf(mob);
        if (raid != null) {
            if (!raid.isAdvancing()) return false;
            soundTarget = raid.target;
            return true;
        }
        if (!hearNewSound()) return false;
        if (!MobGroupManager.hasFollowers(mob)) return true;
        markHandled();
        RaidManager.schedule(mob, soundTarget);
        return false;
    }
}
