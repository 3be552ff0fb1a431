// Stand-in for the Sound Attract mod's line-of-sight check: a ray cast over the level's blocks.
package com.example.soundattract.los;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class OptimizedLOS {
    private OptimizedLOS() {
    }

    public static boolean hasLineOfSight(Level level, Vec3 start, Vec3 end, Mob looker) {
        return level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, looker))
                .m_6662_() == HitResult.Type.MISS;
    }
}
