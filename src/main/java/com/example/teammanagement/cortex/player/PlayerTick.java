package com.example.teammanagement.cortex.player;

import net.minecraft.world.phys.Vec3;

/**
 * PlayerTick.java — one in-fight sample buffered by PlayerSession.
 *
 * A window of these is the input to PlayerActionInference, which classifies
 * the (tactical, range) action for the tick window.
 */
public final class PlayerTick {

    // ==== Movement ====
    public final long gameTime;
    /**
     * Inference takes net displacement from the first and last positions, and averages all
     * positions for the direction to the enemy.
     */
    public final Vec3 position;
    public final Vec3 velocity;        // per-tick delta (position - prevPosition)
    public final float yaw;
    public final float pitch;

    // ==== Context features relative to nearest enemy ====
    /** -1 if no enemy found within detection radius. */
    public final double enemyDistance;
    /** Null if no enemy was found. */
    public final Vec3 enemyPosition;
    /**
     * Each flag holds for this sample only: shots since the previous tick, the jump heuristic, and
     * crouch state when sampled.
     */
    public final boolean shotFiredThisTick;
    public final boolean jumpedThisTick;
    public final boolean crouchingThisTick;

    // ==== Health and vertical movement ====
    public final float healthThisTick;
    public final double yDelta;        // signed Y change since the previous tick

    // ==== Current combat readiness ====
    /** Shield value from Battery Shield, read from persistent NBT. */
    public final float shieldThisTick;

    /** Whether the player is currently reloading (TACZ gun). */
    public final boolean isReloading;

    /** Whether the player has line-of-sight to the nearest enemy. */
    public final boolean playerHasLosToEnemy;

    /**
     * Values are stored as given, without checks. PlayerSession pairs an enemyDistance of -1 with
     * a null enemyPosition, and inference tests only enemyPosition for enemy presence.
     */
    public PlayerTick(long gameTime,
                      Vec3 position,
                      Vec3 velocity,
                      float yaw,
                      float pitch,
                      double enemyDistance,
                      Vec3 enemyPosition,
                      boolean shotFiredThisTick,
                      boolean jumpedThisTick,
                      boolean crouchingThisTick,
                      float healthThisTick,
                      double yDelta,
                      float shieldThisTick,
                      boolean isReloading,
                      boolean playerHasLosToEnemy) {
        this.gameTime = gameTime;
        this.position = position;
        this.velocity = velocity;
        this.yaw = yaw;
        this.pitch = pitch;
        this.enemyDistance = enemyDistance;
        this.enemyPosition = enemyPosition;
        this.shotFiredThisTick = shotFiredThisTick;
        this.jumpedThisTick = jumpedThisTick;
        this.crouchingThisTick = crouchingThisTick;
        this.healthThisTick = healthThisTick;
        this.yDelta = yDelta;
        this.shieldThisTick = shieldThisTick;
        this.isReloading = isReloading;
        this.playerHasLosToEnemy = playerHasLosToEnemy;
    }
}
