// Stand-in for the fear_of_sound mod: every mob joining a server level gets its fear goal (FearGoal), ahead of its
// combat and wandering goals.
package com.example.fear_of_sound;

import com.example.fear_of_sound.ai.FearGoal;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fear_of_sound")
public final class FearOfSound {
    private FearOfSound() {
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!event.getLevel().m_5776_() && event.getEntity() instanceof Mob mob) mob.f_21345_.m_25352_(1, new FearGoal(mob, 1.25D));
    }
}
