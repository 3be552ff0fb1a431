package com.example.teammanagement.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Pure function: determine if a climb is feasible without touching state.
 *
 * Input: entity, wall parameters (base BlockPos, height)
 * Output: boolean (can climb)
 */
public class ClimbFeasibilityChecker {

    // Jump velocity in blocks/tick
    private static final float JUMP_STRENGTH = 0.42F;

    private static final float MAX_CLIMB_MULTIPLIER = 15.0f;

    /**
     * Check if entity can climb given wall direction.
     * - Condition 1: entity is a climb-capable team mob
     * - Condition 2: target block at wallPos must not be AIR (wall exists on forward path)
     * - Condition 3: measured wall height is within the configured climb height
     * - Condition 4: within 3 layers above the wall top there is a solid block with air above it
     */
    public static boolean isClimbFeasible(Mob mob, Vec3 wallDirection) {
        // Condition 1: must be a climb-capable team mob
        if (!StrategicClimbManager.isClimbCapableTeamMob(mob)) {
            return false;
        }

        // Condition 2: check that the wall block in front (wallPos) exists
        BlockPos wallPos = mob.m_20183_().m_121945_(Direction.m_122366_(
                wallDirection.f_82479_, wallDirection.f_82480_, wallDirection.f_82481_));
        // wallPos is the block next to the mob's block in the direction picked from wallDirection.
        if (mob.m_9236_().m_8055_(wallPos).m_60795_()) {
            return false;  // no wall to climb
        }

        // Condition 3: measure wall height
        double wallHeight = measureWallHeight(mob, wallPos);
        // measureWallHeight returns 0 when its ray hits nothing, so that case is rejected here.
        if (wallHeight <= 0) {
            return false;
        }

        // Check config max climb height
        if (!StrategicClimbManager.isClimbHeightFeasible(mob, wallHeight)) {
            return false;
        }

        // Condition 4: landing space at the wall top
        if (!hasLandingSpace(mob, wallPos, wallHeight)) {
            return false;
        }

        return true;
    }

    /**
     * Check if entity can climb given wall base and height (pre-detected)
     */
    public static boolean isClimbFeasible(Mob mob, BlockPos wallBase, int wallHeight) {
        // Rejects bad input before any world lookup is made.
        if (wallBase == null || wallHeight <= 0) {
            return false;
        }

        // Condition 1: must be a climb-capable team mob
        if (!StrategicClimbManager.isClimbCapableTeamMob(mob)) {
            return false;
        }

        // Condition 2: confirm wall base is not AIR
        if (mob.m_9236_().m_8055_(wallBase).m_60795_()) {
            return false;
        }

        // Condition 3: config max climb height
        if (!StrategicClimbManager.isClimbHeightFeasible(mob, wallHeight)) {
            return false;
        }

        // Condition 4: wall top landing space
        if (!hasLandingSpace(mob, wallBase, wallHeight)) {
            return false;
        }

        return true;
    }

    /**
     * Measure wall height by raycasting upward from base
     */
    private static double measureWallHeight(Mob mob, BlockPos wallBase) {
        // Find the first air block above the wall column (check up to 32 blocks)
        BlockPos topAir = wallBase;
        // Stops after at most 32 steps upward.
        for (int steps = 0; steps < 32 && !mob.m_9236_().m_8055_(topAir).m_60795_(); steps++) {
            topAir = topAir.m_7494_();
        }
        // end sits at the base block's bottom face, so the height is measured from there. Example:
        // base y=64 with a two-block wall gives topAir y=66 and start y=66.5. The ray hits the top
        // face at y=66, so the height is 2.0.
        Vec3 end = new Vec3(wallBase.m_123341_() + 0.5, wallBase.m_123342_(), wallBase.m_123343_() + 0.5);
        // Cast downward from that air block onto the wall top
        Vec3 start = new Vec3(topAir.m_123341_() + 0.5, topAir.m_123342_() + 0.5, topAir.m_123343_() + 0.5);

        net.minecraft.world.level.ClipContext context = new net.minecraft.world.level.ClipContext(
                start,
                end,
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE,
                mob
        );

        net.minecraft.world.phys.BlockHitResult hit = mob.m_9236_().m_45547_(context);
        if (hit.m_6662_() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
            return hit.m_82450_().f_82480_ - end.f_82480_;
        }

        return 0.0;
    }

    /**
     * Check if there's landing space at the top of the wall
     */
    private static boolean hasLandingSpace(Mob mob, BlockPos wallBase, double wallHeight) {
        // The cast truncates a fractional height. Example: base y=64 with height 2.0 gives topPos
        // y=67, so the scan covers y=67 to 69.
        BlockPos topPos = wallBase.m_6630_((int) wallHeight + 1);

        // Scan up to 3 layers above the wall top
        for (int dy = 0; dy < 3; dy++) {
            BlockPos checkPos = topPos.m_6630_(dy);
            net.minecraft.world.level.block.state.BlockState state = mob.m_9236_().m_8055_(checkPos);

            // A solid block to stand on...
            if (!state.m_60795_() && state.m_60804_(mob.m_9236_(), checkPos)) {
                // ...with air above it gives landing space
                if (mob.m_9236_().m_8055_(checkPos.m_7494_()).m_60795_()) {
                    return true;
                }
            }
        }

        // None of the three layers had a qualifying block.
        return false;
    }
}
