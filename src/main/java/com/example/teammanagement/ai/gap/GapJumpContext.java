package com.example.teammanagement.ai.gap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Immutable context describing a gap jump request.
 */
public record GapJumpContext(
    BlockPos targetLanding,      // Landing position
    int gapDistance,              // Horizontal distance in blocks (1-5)
    int heightDelta,              // Landing elevation relative to launch
    LandingType type,             // FLAT, ELEVATED, WALL
    BlockPos wallBase,            // Wall base if type==WALL (null otherwise)
    double wallHeight,            // Wall height if type==WALL (0.0 otherwise)
    Vec3 jumpDirection            // Jump direction
) {
    /**
     * Create a flat landing context.
     */
    public static GapJumpContext flat(BlockPos landing, int distance, Vec3 direction) {
        // Both wall fields are left empty here; the compact constructor still rejects a null
        // landing or direction and a distance outside 1-5.
        return new GapJumpContext(
            landing,
            distance,
            0,                    // heightDelta
            LandingType.FLAT,
            null,                 // no wallBase
            0.0,                  // no wallHeight
            direction
        );
    }
    
    /**
     * Create an elevated landing context.
     */
    public static GapJumpContext elevated(BlockPos landing, int distance, int upBlocks, Vec3 direction) {
        // upBlocks is stored as given, with no sign or range check.
        return new GapJumpContext(
            landing,
            distance,
            upBlocks,
            LandingType.ELEVATED,
            null,
            0.0,
            direction
        );
    }
    
    /**
     * Create a wall landing context.
     */
    public static GapJumpContext wall(BlockPos landing, int distance, BlockPos wallBase, double wallHeight, Vec3 direction) {
        // heightDelta is fixed at 0 even for walls; the wall's height travels in wallHeight
        // instead.
        return new GapJumpContext(
            landing,
            distance,
            0,
            LandingType.WALL,
            wallBase,
            wallHeight,
            direction
        );
    }
    
    /**
     * All three factories go through this check, so a bad distance throws from them too. wallBase,
     * heightDelta and wallHeight are never checked.
     */
    public GapJumpContext {
        if (targetLanding == null) {
            throw new IllegalArgumentException("targetLanding cannot be null");
        }
        if (jumpDirection == null) {
            throw new IllegalArgumentException("jumpDirection cannot be null");
        }
        if (gapDistance < 1 || gapDistance > 5) {
            throw new IllegalArgumentException("gapDistance must be 1-5");
        }
    }
}
