package com.example.teammanagement.ai;

import com.example.teammanagement.config.TeamConfig;

import java.lang.ref.WeakReference;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;

/**
 * Per-mob state that lives for the duration of a single climb.
 */
public class ClimbState {
    /**
     * Held weakly so the state does not keep the mob alive. get() may return null once the mob is
     * gone.
     */
    public final WeakReference<Mob> mobRef;
    public final BlockPos wallBase;              // base block where wall starts
    public final double targetHeight;
    public final double maxSpeed;
    public final int rotationTicks;              // random in [min,max] from config
    public Phase phase = Phase.ACCEL;
    public int ticksElapsed = 0;
    public int rotationProgress = 0;             // ticks 0..rotationTicks
    public double startY;
    public float targetYaw;                      // final yaw facing wall
    public boolean completed = false;
    public int ticksWithoutCollision = 0;        // watchdog counter

    public enum Phase {
        IDLE,
        ACCEL,        // acceleration to cruise speed
        CRUISE,       // constant vertical movement
        DECEL         // deceleration before landing
    }

    public enum AbortReason {
        COMBAT,       // mob entered combat
        WALL_END,     // wall no longer detectable
        MAX_HEIGHT,   // exceeded max climb height
        ERROR,
        MANUAL        // manual cancel
    }

    public ClimbState(Mob mob, BlockPos wallBase, double targetHeight) {
        this.mobRef = new WeakReference<>(mob);
        this.wallBase = wallBase;
        this.targetHeight = targetHeight;
        // Config values are read once here, so later config changes only affect climbs started
        // afterwards.
        this.maxSpeed = TeamConfig.COMMON.climbMaxSpeed.get();
        // Rotation duration from config, random pick in [min,max]
        int minRot = TeamConfig.COMMON.climbRotationTicksMin.get();
        int maxRot = TeamConfig.COMMON.climbRotationTicksMax.get();
        this.rotationTicks = minRot + mob.m_217043_().m_188503_(maxRot - minRot + 1);
        // Fixed at construction and not updated as the climb progresses.
        this.startY = mob.m_20186_();
        this.targetYaw = calculateYawToFaceWall(mob, wallBase);
    }

    /**
     * Calculate the yaw facing the wall (Minecraft standard rotation)
     */
    private static float calculateYawToFaceWall(Mob mob, BlockPos wallBase) {
        double dx = wallBase.m_123341_() + 0.5 - mob.m_20185_();
        double dz = wallBase.m_123343_() + 0.5 - mob.m_20189_();
        // Example: a wall due +z (dx=0, dz=1) gives atan2 of 90°, so yaw is 0. A wall due +x gives
        // -90. The result is not normalized and falls in (-270, 90].
        double angle = Math.atan2(dz, dx) * (180.0 / Math.PI);
        return (float) angle - 90.0F;  // Minecraft yaw system
    }
}
