/*
 * Classifies the ground ahead of a mob as a low wall, a gap, or nothing, probing blocks offset
 * from eyePos along the horizontal part of lookDir. checkAhead first tests one block for a wall;
 * if there is none, or whenever SprintifyCompat reports presence, checkForGap decides between a
 * gap and no obstacle.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.compat.SprintifyCompat;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ObstacleDetector {
    private ObstacleDetector() {}

    public enum ObstacleType {
        NONE,
        WALL_AHEAD,
        GAP_AHEAD
    }

    /**
     * Returns NONE for a null mob or one without a level.
     */
    public static ObstacleType checkAhead(Mob mob) {
        if (mob == null || mob.m_9236_() == null) {
            return ObstacleType.NONE;
        }

        // With Sprintify installed only the gap check is performed
        if (SprintifyCompat.isPresent()) {
            return checkForGap(mob,
                    mob.m_20154_().m_82541_(),
                    mob.m_146892_());
        }

        Vec3 lookDir = mob.m_20154_().m_82541_();
        Vec3 eyePos = mob.m_146892_();

        // Check for a wall that is low enough to jump over
        Vec3 checkPos = eyePos.m_82520_(lookDir.f_82479_ * 1.5, -0.5, lookDir.f_82481_ * 1.5);
        BlockPos blockPos = BlockPos.m_274446_(checkPos);
        BlockState state = mob.m_9236_().m_8055_(blockPos);
        VoxelShape shape = state.m_60812_(mob.m_9236_(), blockPos);

        if (!shape.m_83281_()) {
            // Block Y plus the shape's top gives the surface height; e.g. a full block at y=64
            // tops at 65, so feet at 64 give heightDiff 1.0 and WALL_AHEAD.
            double blockTopY = blockPos.m_123342_() + shape.m_83297_(Direction.Axis.Y);
            double mobFootY = mob.m_20186_();
            double heightDiff = blockTopY - mobFootY;
            // Below 0.5 or above 1.5 is not a wall, so control falls through to the gap check.
            if (heightDiff >= 0.5 && heightDiff <= 1.5) {
                return ObstacleType.WALL_AHEAD;
            }
        }

        return checkForGap(mob, lookDir, eyePos);
    }

    private static ObstacleType checkForGap(Mob mob, Vec3 lookDir, Vec3 eyePos) {
        // Find the farthest point we're trying to go
        Vec3 checkPos = eyePos.m_82520_(lookDir.f_82479_ * 2, -1.0, lookDir.f_82481_ * 2);
        BlockPos floorPos = BlockPos.m_274446_(checkPos);

        // Check multiple levels for solid ground
        boolean hasFloor = false;
        // Tests floorPos and the block beneath it, so GAP_AHEAD needs both levels to have empty
        // collision shapes.
        for (int i = 0; i >= -1; i--) {
            BlockPos checkFloorPos = floorPos.m_7918_(0, i, 0);
            VoxelShape floorShape = mob.m_9236_().m_8055_(checkFloorPos)
                    .m_60812_(mob.m_9236_(), checkFloorPos);

            if (!floorShape.m_83281_()) {
                hasFloor = true;
                break;
            }
        }

        if (!hasFloor) {
            return ObstacleType.GAP_AHEAD;
        }

        return ObstacleType.NONE;
    }
}
