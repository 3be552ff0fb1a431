package com.example.teammanagement.ai.gap;

import com.example.teammanagement.ai.StrategicClimbManager;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Internal state machine for a mob's active gap jump.
 * 
 * States: PREP → LAUNCH → AIRBORNE → LAND → COMPLETE
 */
public class GapJumpState {
    
    public enum Phase {
        PREP,      // Aiming and preparing jump
        LAUNCH,    // Applying initial velocity
        AIRBORNE,  // Flying toward landing
        LAND,      // Landing and stabilizing
        COMPLETE   // Jump finished
    }
    
    private final Mob mob;
    private final GapJumpContext context;
    
    private Phase phase = Phase.PREP;
    private int phaseTicks = 0;
    private int totalTicks = 0;
    
    private final double startY;
    private final Vec3 startPos;
    private Vec3 initialVelocity = Vec3.f_82478_;
    
    private static final int MAX_TOTAL_TICKS = 40;  // ~2 seconds timeout
    private static final int MAX_PREP_TICKS = 5;
    private static final double GRAVITY = 0.08;     // Minecraft gravity
    private static final double MAX_FALL_DISTANCE = 3.0;
    
    /**
     * Construction order matters: startY and startPos are taken first, and the velocity is
     * computed once from the position at request time. Movement during PREP does not change it.
     */
    public GapJumpState(Mob mob, GapJumpContext context) {
        this.mob = mob;
        this.context = context;
        this.startY = mob.m_20186_();
        this.startPos = mob.m_20182_();
        
        // Calculate initial velocity toward the landing
        this.initialVelocity = calculateVelocity();
    }
    
    /**
     * Tick the state machine.
     * @return true if jump is complete
     */
    public boolean tick() {
        if (!mob.m_6084_() || mob.m_9236_() == null) {
            return true; // Abort
        }
        
        // Both counters rise before the phase handler runs. A phase that resets phaseTicks to 0
        // sees 1 on its next tick.
        totalTicks++;
        phaseTicks++;
        
        // Timeout check
        if (totalTicks > MAX_TOTAL_TICKS) {
            abort("timeout");
            return true;
        }
        
        // Phase state machine
        switch (phase) {
            case PREP -> {
                return tickPrep();
            }
            case LAUNCH -> {
                return tickLaunch();
            }
            case AIRBORNE -> {
                return tickAirborne();
            }
            case LAND -> {
                return tickLand();
            }
            case COMPLETE -> {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * PREP phase: Aim at landing, wait until ready to jump.
     */
    private boolean tickPrep() {
        if (phaseTicks > MAX_PREP_TICKS) {
            abort("prep_timeout");
            return true;
        }
        
        // Look at landing
        Vec3 target = Vec3.m_82539_(context.targetLanding());
        // The mob aims on every PREP tick, before the landing is rechecked.
        mob.m_21563_().m_24946_(target.f_82479_, target.f_82480_, target.f_82481_);
        
        // Abort if the landing is no longer valid
        if (!validateLanding()) {
            abort("landing_invalid");
            return true;
        }
        
        // Transition to LAUNCH after a couple ticks
        if (phaseTicks >= 2) {
            phase = Phase.LAUNCH;
            phaseTicks = 0;
        }
        
        return false;
    }
    
    /**
     * LAUNCH phase: Apply initial velocity and jump.
     */
    private boolean tickLaunch() {
        // Apply jump velocity
        mob.m_20256_(initialVelocity);
        // Velocity is set once here; later ticks never reapply it.
        mob.m_6862_(true);
        
        phase = Phase.AIRBORNE;
        phaseTicks = 0;
        
        return false;
    }
    
    /**
     * AIRBORNE phase: Wait for landing, detect fall.
     */
    private boolean tickAirborne() {
        // Check for catastrophic fall
        double fallDistance = startY - mob.m_20186_();
        if (fallDistance > MAX_FALL_DISTANCE) {
            abort("falling");
            return true;
        }
        
        // Check if landed
        Vec3 pos = mob.m_20182_();
        Vec3 target = Vec3.m_82539_(context.targetLanding());
        double distToTarget = pos.m_82554_(target);
        
        // The second clause lets the jump enter LAND within 1.0 of the target point even when the
        // first condition is false.
        if (mob.m_20096_() || (distToTarget < 1.0 && Math.abs(mob.m_20186_() - target.f_82480_) < 1.0)) {
            phase = Phase.LAND;
            phaseTicks = 0;
        }
        
        return false;
    }
    
    /**
     * LAND phase: Stabilize on landing, complete.
     */
    private boolean tickLand() {
        // LAND can wait here until the 40-tick total limit ends the jump.
        if (!mob.m_20096_()) {
            return false; // Not stabilized yet
        }
        
        // For wall landings, request climb
        if (context.type() == LandingType.WALL && context.wallBase() != null) {
            if (StrategicClimbManager.isClimbCapableTeamMob(mob)) {
                StrategicClimbManager.requestClimb(mob, context.wallBase(), context.wallHeight());
            }
        }
        
        phase = Phase.COMPLETE;
        return true;
    }
    
    private void abort(String reason) {
        phase = Phase.COMPLETE;
    }
    
    private boolean validateLanding() {
        if (mob.m_9236_() == null) return false;
        
        // Check the block state at the target landing
        BlockPos landing = context.targetLanding();
        // The landing is rejected when the state check at targetLanding returns true.
        return !mob.m_9236_().m_8055_(landing).m_280296_();
    }
    
    /**
     * Simple ballistic trajectory calculation.
     * 
     * - Calculate horizontal distance to landing
     * - Derive flight time from a capped horizontal speed
     * - Set horizontal velocity to cover distance
     * - Set vertical velocity to reach the landing height under gravity
     */
    private Vec3 calculateVelocity() {
        Vec3 current = mob.m_20182_();
        Vec3 target = Vec3.m_82539_(context.targetLanding());
        
        // Horizontal distance
        double dx = target.f_82479_ - current.f_82479_;
        double dz = target.f_82481_ - current.f_82481_;
        double horizontalDist = Math.sqrt(dx * dx + dz * dz);
        
        // Height difference
        double dy = target.f_82480_ - current.f_82480_;
        
        // Under 0.1 blocks the mob launches with zero velocity and simply waits for the landing
        // checks.
        if (horizontalDist < 0.1) {
            return Vec3.f_82478_; // Too close, don't jump
        }
        
        // Estimate time in air (rough approximation)
        double horizontalSpeed = Math.min(0.6, horizontalDist / 10.0);
        double timeToTarget = horizontalDist / horizontalSpeed;
        
        // Vertical velocity: need to rise slightly and then fall to target
        // v_y = (dy + 0.5 * g * t^2) / t  where g = 0.08 (per-tick gravity)
        double vy = (dy + 0.5 * 0.08 * timeToTarget * timeToTarget) / timeToTarget;
        
        // Clamp vertical velocity
        vy = Math.min(vy, 0.6);
        
        // Normalize horizontal velocity
        double vx = (dx / horizontalDist) * horizontalSpeed;
        double vz = (dz / horizontalDist) * horizontalSpeed;
        
        return new Vec3(vx, vy, vz);
    }
    
    public Mob getMob() {
        return mob;
    }
    
    public Phase getPhase() {
        return phase;
    }
    
    public Vec3 getInitialVelocity() {
        return initialVelocity;
    }
    
    public boolean isActive() {
        return phase != Phase.COMPLETE;
    }
}
