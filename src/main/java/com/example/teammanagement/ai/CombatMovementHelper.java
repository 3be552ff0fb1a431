package com.example.teammanagement.ai;

/**
 * Combat movement helpers (step up, etc.).
 */
public final class CombatMovementHelper {

    /**
     * Static helpers only.
     */
    private CombatMovementHelper() {}

    /**
     * Try to step up to target position.
     * Triggers only when: target position is 0.4~1.2 blocks higher than current and below is solid ground.
     *
     * @param mob Entity trying to step up
     * @param targetPos Target position (typically the target's current position)
     * @return true if step-up triggered
     */
    public static boolean tryStepUp(net.minecraft.world.entity.Mob mob, net.minecraft.world.phys.Vec3 targetPos) {
        try {
            // Both ends are inclusive, so a difference of exactly 0.4 or 1.2 passes.
            double yDiff = targetPos.f_82480_ - mob.m_20186_();
            // Step-up range: target is at least 0.4 blocks higher (excluding collision detection noise) and not exceeding 1.2 blocks
            if (yDiff < 0.4 || yDiff > 1.2) return false;

            // Block just below the target must have collision (solid footing)
            net.minecraft.core.BlockPos targetBlock = net.minecraft.core.BlockPos.m_274561_(targetPos.f_82479_, targetPos.f_82480_ - 0.1, targetPos.f_82481_);
            // Probes the block 0.1 below the target's y. An empty collision shape there means no
            // footing.
            if (mob.m_9236_().m_8055_(targetBlock)
                    .m_60812_(mob.m_9236_(), targetBlock).m_83281_()) return false;

            // Horizontal distance should be short (entity is still approaching)
            double hDist = Math.sqrt(Math.pow(targetPos.f_82479_ - mob.m_20185_(), 2) + Math.pow(targetPos.f_82481_ - mob.m_20189_(), 2));
            // Horizontal only. Example: offsets of 1 and 1 give 1.41, which passes; offsets of 1.2
            // and 1 give 1.56, which fails.
            if (hDist > 1.5) return false;

            // Can only step up when on ground
            if (!mob.m_20096_()) return false;

            // Jump
            mob.m_21569_().m_24901_();
            // Returns true once the jump is requested. Whether the step succeeds is not checked.
            return true;
        } catch (Throwable t) {
            // Any Throwable means "no step-up" to the caller.
            return false;
        }
    }

    /**
     * Detect whether step-up conditions are present.
     */
    public static boolean requiresStepUp(net.minecraft.world.entity.Mob mob, net.minecraft.world.phys.Vec3 targetPos) {
        double yDiff = targetPos.f_82480_ - mob.m_20186_();
        // Checks neither footing nor distance, so this can be true while tryStepUp returns false.
        return yDiff >= 0.4 && yDiff <= 1.2 && mob.m_20096_();
    }
}
