// Stand-in for the Sound Attract mod's stealth detection: a mob detects a target within a range that shrinks
// when the target crouches or is invisible, if it can see it.
package com.example.soundattract.event;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class StealthDetectionEvents {
    private static final double BASE_RANGE = 32.0D;

    private StealthDetectionEvents() {
    }

    public static boolean canMobDetectPlayer(Mob mob, Player player) {
        return mob.m_20270_(player) <= getRealisticStealthDetectionRange(player, mob, mob.m_9236_()) && mob.m_142582_(player);
    }

    public static double getRealisticStealthDetectionRange(LivingEntity target, Mob looker, Level level) {
        double range = BASE_RANGE;
        if (target.m_6047_()) range *= 0.5D;
        if (target.m_20145_()) range *= 0.2D;
        return range;
    }
}
