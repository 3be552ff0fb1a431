// Stand-in for the Sound Attract mod's edge relay goal: an edge mob of a group passes each new sound it hears on
// to its leader, who then hears it too. It takes no movement or look flags.
package com.example.soundattract.ai;

import com.example.soundattract.event.SoundAttractionEvents;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

public class FollowerEdgeRelayGoal extends Goal {
    private final Mob mob;
    private SoundAttractionEvents.Sound sound;
    private Mob leader;
    private long relayedTick = Long.MIN_VALUE;

    public FollowerEdgeRelayGoal(Mob mob, double speed) {
        this.mob = mob;
    }

    @Override
    public boolean m_8036_() {
        sound = SoundAttractionEvents.heardBy(mob);
        if (sound == null || sound.tick() <= relayedTick) return false;
        leader = MobGroupManager.edgeLeaderOf(mob);
        return leader != null;
    }

    @Override
    public void m_8056_() {
        relayedTick = sound.tick();
        SoundAttractionEvents.relay(leader, sound);
    }

    @Override
    public boolean m_8045_() {
        return false;
    }
}
