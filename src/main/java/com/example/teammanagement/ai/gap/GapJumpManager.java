package com.example.teammanagement.ai.gap;

import com.example.teammanagement.config.TeamConfig;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static coordinator for gap jumping behavior.
 */
public final class GapJumpManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(GapJumpManager.class);
    
    // Active gap jump states per mob
    private static final ConcurrentHashMap<UUID, GapJumpState> activeJumps = new ConcurrentHashMap<>();
    
    // Cooldown tracking per mob
    private static final ConcurrentHashMap<UUID, Long> lastJumpTick = new ConcurrentHashMap<>();
    
    private GapJumpManager() {
        // Utility class
    }
    
    /**
     * Request a gap jump without context.
     * Only runs the start checks; a context is required to start a jump.
     * 
     * @param mob The mob that wants to jump
     */
    public static void requestGapJump(Mob mob) {
        if (!canStartJump(mob)) {
            return;
        }
    }
    
    /**
     * Request a gap jump with context.
     * 
     * @param mob The mob that wants to jump
     * @param context The gap jump context
     */
    public static void requestGapJump(Mob mob, GapJumpContext context) {
        // The start checks run before the null-context check, so a null context still produces the
        // cooldown debug log but records nothing.
        if (!canStartJump(mob)) {
            return;
        }
        
        if (context == null) {
            return;
        }
        
        // Check if mob already jumping
        UUID mobId = mob.m_20148_();
        // A second request never replaces a running jump, even when the new context differs.
        if (activeJumps.containsKey(mobId)) {
            if (isDebugEnabled()) {
                LOGGER.debug("Mob {} already has active gap jump", mobId);
            }
            return;
        }
        
        // Create and register state
        GapJumpState state = new GapJumpState(mob, context);
        activeJumps.put(mobId, state);
        
        // Record cooldown
        recordCooldown(mob);
        
        if (isDebugEnabled()) {
            LOGGER.debug("Started gap jump for {} to {} (type={})", 
                mob.m_7755_().getString(), 
                context.targetLanding(), 
                context.type());
        }
    }
    
    /**
     * Check if mob is currently jumping.
     */
    public static boolean isJumping(Mob mob) {
        if (mob == null) return false;
        
        GapJumpState state = activeJumps.get(mob.m_20148_());
        // A COMPLETE state that tick() has not yet removed counts as not jumping.
        return state != null && state.isActive();
    }
    
    /**
     * Alias for isJumping().
     */
    public static boolean isJumpRequested(Mob mob) {
        return isJumping(mob);
    }
    
    /**
     * Check if mob can perform gap jumps.
     * 
     * Requires a non-null mob and the feature to be enabled.
     */
    public static boolean isGapCapableTeamMob(Mob mob) {
        // Unlike canStartJump, this ignores cooldown and the level check.
        if (mob == null) return false;
        
        // Check if feature enabled
        if (!TeamConfig.COMMON.gapJumpEnabled.get()) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Tick all active gap jumps.
     */
    public static void tick() {
        // Returning true drops the entry, so a dead mob, a finished jump or an exception each end
        // the jump. An exception is logged and never rethrown to the caller.
        activeJumps.entrySet().removeIf(entry -> {
            UUID mobId = entry.getKey();
            GapJumpState state = entry.getValue();
            
            try {
                Mob mob = state.getMob();
                if (!mob.m_6084_() || mob.m_9236_() == null) {
                    return true; // Remove dead/invalid mobs
                }
                
                boolean complete = state.tick();
                if (complete) {
                    if (isDebugEnabled()) {
                        LOGGER.debug("Gap jump completed for {}", mobId);
                    }
                }
                
                return complete; // Remove if complete
                
            } catch (Exception e) {
                LOGGER.error("Error ticking gap jump for {}", mobId, e);
                return true; // Remove on error
            }
        });
    }
    
    /**
     * Abort active gap jump for a mob.
     */
    public static void abortJump(Mob mob) {
        if (mob == null) return;
        
        UUID mobId = mob.m_20148_();
        GapJumpState state = activeJumps.remove(mobId);
        
        if (state != null && isDebugEnabled()) {
            LOGGER.debug("Aborted gap jump for {}", mobId);
        }
    }
    
    /**
     * Get the initial velocity for a mob's current jump.
     */
    public static Vec3 getJumpVelocity(Mob mob) {
        // mob must be non-null here, unlike the other public methods.
        GapJumpState state = activeJumps.get(mob.m_20148_());
        if (state != null && state.isActive()) {
            return state.getInitialVelocity();
        }
        // A zero vector is returned both when there is no jump and when it has completed.
        return Vec3.f_82478_;
    }
    
    // ========== Internal Helpers ==========
    
    /**
     * Check all basic requirements for starting a jump.
     */
    private static boolean canStartJump(Mob mob) {
        if (mob == null || !mob.m_6084_()) {
            if (isDebugEnabled()) {
                LOGGER.debug("canStartJump: mob null or not alive");
            }
            return false;
        }
        
        Level level = mob.m_9236_();
        if (level == null || level.m_5776_()) {
            if (isDebugEnabled()) {
                LOGGER.debug("canStartJump: level null or clientside");
            }
            return false;
        }
        
        // Check config enabled
        if (!TeamConfig.COMMON.gapJumpEnabled.get()) {
            if (isDebugEnabled()) {
                LOGGER.debug("canStartJump: gapJumpEnabled=false");
            }
            return false;
        }
        
        // Check cooldown
        if (isOnCooldown(mob)) {
            if (isDebugEnabled()) {
                LOGGER.debug("canStartJump: on cooldown");
            }
            return false;
        }
        
        return true;
    }
    
    /**
     * Check if mob is still on cooldown from previous jump.
     */
    private static boolean isOnCooldown(Mob mob) {
        var level = mob.m_9236_();
        long now = level.m_46467_();
        // A mob with no recorded jump counts from tick 0. While the level time is below the
        // cooldown, even its first jump is refused.
        long last = lastJumpTick.getOrDefault(mob.m_20148_(), 0L);
        int cooldown = TeamConfig.COMMON.gapJumpCooldownTicks.get();
        
        long elapsed = now - last;
        // Example with a cooldown of 40: last=100, now=130 gives elapsed=30, which is on cooldown.
        // At now=140 the jump is allowed.
        boolean onCooldown = elapsed < cooldown;
        
        if (isDebugEnabled() && onCooldown) {
            LOGGER.debug("Gap jump cooldown for {}: elapsed={} ticks, cooldown={} ticks, remaining={} ticks", 
                mob.m_20148_(), elapsed, cooldown, cooldown - elapsed);
        }
        
        return onCooldown;
    }
    
    /**
     * Record cooldown timestamp for this mob.
     */
    private static void recordCooldown(Mob mob) {
        long tick = mob.m_9236_().m_46467_();
        lastJumpTick.put(mob.m_20148_(), tick);
        
        if (isDebugEnabled()) {
            LOGGER.debug("Gap jump cooldown recorded for {} at tick {}", mob.m_20148_(), tick);
        }
    }
    
    /**
     * Check if debug logging is enabled.
     */
    private static boolean isDebugEnabled() {
        // This runs in logging paths of every method, so a config read failure here must never
        // abort the caller.
        try {
            return TeamConfig.COMMON.gapJumpDebugLogging.get();
        } catch (Throwable t) {
            return false;
        }
    }
}
