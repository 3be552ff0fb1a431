package com.example.teammanagement.ai;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.team.TeamManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Strategic Climb Manager - wall climbing for team mobs.
 */
public final class StrategicClimbManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(StrategicClimbManager.class);
    /**
     * One entry per mob UUID. requestClimb refuses a second active entry for the same mob and
     * replaces a completed one. abortClimb, tick and cleanupStaleEntries remove entries.
     */
    private static final Map<UUID, ClimbState> CLIMB_STATES = new ConcurrentHashMap<>();
    
    /** Maximum safety ticks before auto-cleanup (performance guard). */
    private static final int MAX_CLIMB_TICKS = 200;

    /** Tick counter for periodic cleanup of stale entries. */
    private static int cleanupCounter = 0;
    private static final int CLEANUP_INTERVAL_TICKS = 100;

    /**
     * Used only when reading the cooldown config throws. The value reaches requestClimb(Mob, int),
     * and that method does not read it.
     */
    private static final int DEFAULT_COOLDOWN_TICKS = 20;

    private static final double DEFAULT_MAX_BLOCKS = 3.0;
    
    /** Acceleration phase percentage (20% = gradual speed increase). */
    private static final double ACCEL_PHASE_PCT = 0.2;
    
    /** Deceleration phase percentage (20% = gradual slowdown). */
    private static final double DECEL_PHASE_PCT = 0.2;

    private StrategicClimbManager() {
    }

    /**
     * Any throw while reading the config counts as enabled, so climbing stays on when the value
     * cannot be read.
     */
    private static boolean isEnabledByConfig() {
        try {
            return TeamConfig.COMMON.strategicClimbEnabled.get();
        } catch (Throwable t) {
            return true; // Default enabled
        }
    }

    public static boolean isStrategicClimbEnabled() {
        return isEnabledByConfig();
    }

    private static double cfgMaxBlocks() {
        try {
            // Floored at 0.5, the same minimum requestClimb demands, so the configured cap can
            // never reject every climb on its own.
            return Math.max(0.5, TeamConfig.COMMON.strategicClimbMaxBlocks.get());
        } catch (Throwable t) {
            return DEFAULT_MAX_BLOCKS;
        }
    }

    private static int cfgCooldownTicks() {
        try {
            return Math.max(0, TeamConfig.COMMON.strategicClimbCooldownTicks.get());
        } catch (Throwable t) {
            return DEFAULT_COOLDOWN_TICKS;
        }
    }

    /** Whether climb debug logging is enabled in the config. */
    private static boolean isDebugEnabled() {
        try {
            return TeamConfig.COMMON.climbDebugLogging.get();
        } catch (Throwable t) {
            return false;
        }
    }

    private static void logDebug(Mob mob, String message) {
        if (!isDebugEnabled()) return;
        if (mob == null) {
            LOGGER.debug("[GravityClimb] null: {}", message);
        } else {
            LOGGER.debug("[GravityClimb] {}: {}", mob.m_7755_().getString(), message);
        }
    }

    /** Error logging helper with entity context. */
    private static void logError(Mob mob, String message, Throwable t) {
        // Only the throwable's message is logged, not its stack trace.
        LOGGER.error("[GravityClimb] {}: {} - {}", 
            mob != null ? mob.m_7755_().getString() : "null", message, t.getMessage());
    }

    public static boolean isClimbHeightFeasible(Mob mob, double wallHeightBlocks) {
        if (mob == null) return false;
        double maxBlocks = cfgMaxBlocks();
        return wallHeightBlocks <= maxBlocks;
    }

    public static boolean isClimbCapableTeamMob(Mob mob) {
        if (mob == null || mob.m_9236_() == null) return false;
        if (!isEnabledByConfig()) return false;

        // Must have team
        try {
            // A team id of zero or below means no team. A throw from the lookup also disqualifies
            // the mob.
            if (TeamManager.getTeamId(mob.m_20148_()) <= 0) return false;
        } catch (Throwable t) {
            return false;
        }

        // Should not be downed
        try {
            // Any throw from the downed check is ignored, and the mob counts as not downed.
            if (DownedManager.isEnabled() && DownedManager.isDowned(mob)) {
                return false;
            }
        } catch (Throwable ignored) {
            // Downed system not ready
        }

        return true;
    }

    // ========== Climb Request API ==========

    /** Check if mob is currently climbing. */
    public static boolean isClimbing(Mob mob) {
        if (mob == null) return false;
        ClimbState state = CLIMB_STATES.get(mob.m_20148_());
        return state != null && !state.completed;
    }

    /** Check if climb was requested for this mob. */
    public static boolean isClimbRequested(Mob mob) {
        return isClimbing(mob);
    }

    /** Check that the mob may start a climb at the given wall base. */
    private static boolean validateClimbRequest(Mob mob, BlockPos wallBase) {
        return mob != null && mob.m_6084_() && mob.m_9236_() != null
            && isClimbCapableTeamMob(mob) && wallBase != null;
    }

    public static boolean requestClimb(Mob mob, BlockPos wallBase, double maxHeight) {
        if (!validateClimbRequest(mob, wallBase)) return false;
        // The measured height is clamped to the config cap. A wall measured at 0 falls under 0.5
        // and is refused.
        double height = Math.min(maxHeight, cfgMaxBlocks());
        if (height < 0.5) return false;
        
        // The lock makes the lookup and the put one step for concurrent requesters. The tick loop
        // reads the map without this lock.
        synchronized (CLIMB_STATES) {
            ClimbState existing = CLIMB_STATES.get(mob.m_20148_());
            if (existing != null && !existing.completed) return false;
            
            ClimbState state = new ClimbState(mob, wallBase, height);
            CLIMB_STATES.put(mob.m_20148_(), state);
            // Runs before the first tickClimbState so the mob starts in contact with the wall.
            pushTowardWall(mob, state);
            logDebug(mob, "START: target=(" + wallBase.m_123341_() + "," + wallBase.m_123342_() + "," + wallBase.m_123343_() + "), height=" + String.format("%.2f", height));
            return true;
        }
    }

    public static void requestClimb(Mob mob, int cooldownTicks) {
        if (!isClimbCapableTeamMob(mob)) return;
        WallScanResult result = findWallWithHeight(mob);
        if (result != null) {
            requestClimb(mob, result.wallBase, result.measuredHeight);
        }
    }

    public static void requestClimb(Mob mob) {
        requestClimb(mob, cfgCooldownTicks());
    }

    public static void forceRequestClimb(Mob mob) {
        if (mob == null || mob.m_9236_() == null) {
            return;
        }
        WallScanResult result = findWallWithHeight(mob);
        if (result != null) {
            requestClimb(mob, result.wallBase, result.measuredHeight);
        }
    }

    // ========== Planner Interface ==========

    /**
     * Check if climb conditions are met and trigger if appropriate.
     * 
     * Triggers climb when:
     * - Mob collides horizontally, or navigation is done and it has been stuck for 8+ ticks
     * - Path hits wall (mob.horizontalCollision)
     * - Target is >0.5 blocks above
     * - Basic vertical clearance ok
     * - Direction alignment with target > 0.3
     * 
     * Safe to call repeatedly; an active climb is not restarted.
     * 
     * @param mob The mob that might need to climb
     * @param desired The intended movement target (null skips the check)
     * @param stuckTicks Number of ticks mob has been stuck
     */
    public static void maybeRequestClimbForMove(Mob mob, Vec3 desired, int stuckTicks) {
        // Gate checks
        if (!isClimbCapableTeamMob(mob)) return;
        if (desired == null) return;
        
        // Condition 1: Mob is actually stuck (multiple indicators)
        boolean stuck = false;
        
        // Check horizontal collision first (immediate response)
        try {
            if (mob.f_19862_) {
                stuck = true;
            }
        } catch (Throwable ignored) {
        }
        
        // Check navigation status and stuck tick count
        if (!stuck) {
            try {
                boolean navDone = mob.m_21573_().m_26571_();
                if (navDone && stuckTicks >= 8) {
                    stuck = true;
                }
            } catch (Throwable ignored) {
            }
        }
        
        // A mob is stuck either on the f_19862_ flag alone, or once navigation reports done and
        // stuckTicks reaches 8.
        if (!stuck) return;
        
        // Condition 2: There's actually a wall in front
        boolean hasWall = false;
        try {
            if (mob.f_19862_) {
                hasWall = true;
            }
        } catch (Throwable ignored) {
        }
        
        // Past this point f_19862_ must be set, however stuck was reached.
        if (!hasWall) return;
        
        // Condition 3: Direction alignment with target (prevent climbing wrong wall)
        Vec3 toDesired = desired.m_82546_(mob.m_20182_());
        double horizLen = Math.hypot(toDesired.f_82479_, toDesired.f_82481_);
        // The target is directly above or below, so there is no horizontal direction to compare.
        // This also keeps the normalisation below from dividing by near zero.
        if (horizLen < 0.001) return;
        
        Vec3 desiredDirXZ = new Vec3(toDesired.f_82479_ / horizLen, 0, toDesired.f_82481_ / horizLen);
        Vec3 motion = mob.m_20184_();
        double motionLen = Math.hypot(motion.f_82479_, motion.f_82481_);
        
        Vec3 motionDirXZ;
        // Below 0.02 the motion vector is too small to give a steady direction, so body yaw is
        // used. Yaw 0 gives (0,0,1) and yaw 90 gives (-1,0,0).
        if (motionLen > 0.02) {
            // Use actual motion direction
            motionDirXZ = new Vec3(motion.f_82479_ / motionLen, 0, motion.f_82481_ / motionLen);
        } else {
            // Fallback to body facing direction
            float yaw = mob.f_20883_;
            double rx = -Math.sin(Math.toRadians(yaw));
            double rz = Math.cos(Math.toRadians(yaw));
            motionDirXZ = new Vec3(rx, 0, rz);
        }
        
        // Check dot product - must be generally aligned (>0.3 = ~72° cone)
        if (motionDirXZ.f_82479_ * desiredDirXZ.f_82479_ + motionDirXZ.f_82481_ * desiredDirXZ.f_82481_ < 0.3) {
            return;
        }
        
        // Condition 4: Target is meaningfully above
        if (desired.f_82480_ - mob.m_20186_() < 0.5) return;
        
        // Condition 5: Basic vertical clearance check
        if (!hasBasicVerticalClearance(mob)) return;
        
        // Condition 6: Can find actual wall to climb
        WallScanResult result = findWallWithHeight(mob);
        if (result == null) return;
        
        // All checks passed - request climb
        requestClimb(mob, result.wallBase, result.measuredHeight);
    }

    // ========== Abort/Cleanup ==========

    /** Abort climb operation. */
    public static void abortClimb(Mob mob, ClimbState.AbortReason reason) {
        if (mob == null) return;
        
        // The entry is removed before nudging. isClimbing is false from here on, and tick no
        // longer drives this mob.
        ClimbState state = CLIMB_STATES.remove(mob.m_20148_());
        if (state != null) {
            state.completed = true;
            state.phase = ClimbState.Phase.IDLE;  // Transition to IDLE
            
            // Auto-nudge only when close enough to the top
            double progress = (mob.m_20186_() - state.startY) / state.targetHeight;
            // With startY 64 and targetHeight 3, the nudge fires only above y=66.1.
            if (progress > 0.7) { // Only if >70% progress toward wall top
                nudgeOntoWallTop(mob, state);
            }
            
            // Restore gravity if toggled
            restoreGravity(mob);

            logDebug(mob, "ABORT: reason=" + reason + ", final_y=" + String.format("%.2f", mob.m_20186_()));
        }
    }
    
    /**
     * Nudge mob toward wall top so it finishes landing on top.
     * Uses upward velocity + slight forward push taken from config.
     */
    private static void nudgeOntoWallTop(Mob mob, ClimbState state) {
        if (mob == null || mob.m_9236_() == null) return;
        
        // Any throw, including from the nudge config values, skips the nudge silently.
        try {
            // Calculate yaw direction vector
            float yawRad = (float) Math.toRadians(state.targetYaw);
            double dx = -Math.sin(yawRad);
            double dz = Math.cos(yawRad);
            
            // Apply upward + forward velocity from config
            double upward = TeamConfig.COMMON.climbNudgeUpward.get();
            double forward = TeamConfig.COMMON.climbNudgeForward.get();
            Vec3 nudge = new Vec3(dx * forward, upward, dz * forward);
            mob.m_20256_(nudge);
            mob.m_6478_(MoverType.SELF, mob.m_20184_());
            
            logDebug(mob, "NUDGE: pushing onto wall top, vel=" + String.format("%.3f", nudge.m_82553_()));
        } catch (Throwable ignored) {
            // Best effort - don't crash on nudge failure
        }
    }

    /**
     * Push mob flush against wall during climb initialization.
     * Disables gravity and applies a small forward velocity to ensure wall contact.
     */
    private static void pushTowardWall(Mob mob, ClimbState state) {
        if (mob == null) return;
        
        try {
            // restoreGravity's m_20242_(false) undoes this. abortClimb and the dead-mob branch of
            // tick both call it.
            mob.m_20242_(true);

            // Calculate direction vector (horizontal only)
            float yawRad = (float) Math.toRadians(state.targetYaw);
            // This is 0.25 against the 0.08 forward component during the climb, so the first tick
            // presses harder into the wall.
            double dx = -Math.sin(yawRad) * 0.25; // stronger push to ensure wall contact
            double dz =  Math.cos(yawRad) * 0.25;

            // small upward component
            Vec3 push = new Vec3(dx, 0.05, dz);
            mob.m_20256_(push);
        } catch (Throwable ignored) {}
    }

    // ========== Tick Methods ==========

    /** Get current climb velocity (constant climb speed plus slight forward push). */
    public static Vec3 getClimbVelocity(Mob mob) {
        if (mob == null) return Vec3.f_82478_;
        
        ClimbState state = CLIMB_STATES.get(mob.m_20148_());
        if (state == null || state.completed) return Vec3.f_82478_;
        
        // The vertical speed is constant. The phases in tickClimbState do not scale it.
        double speed = state.maxSpeed;
        
        // Simple forward velocity based on yaw
        float yawRad = (float) Math.toRadians(state.targetYaw);
        double dx = -Math.sin(yawRad) * 0.08;
        double dz =  Math.cos(yawRad) * 0.08;
        
        return new Vec3(dx, speed, dz);
    }

    /** Update mob rotation during climb with smooth easing. */
    public static void updateClimbRotation(Mob mob) {
        if (mob == null) return;
        
        ClimbState state = CLIMB_STATES.get(mob.m_20148_());
        if (state == null || state.completed) return;
        
        if (state.rotationProgress < state.rotationTicks) {
            // Smoothstep easing: 3t^2 - 2t^3
            float t = (float) state.rotationProgress / state.rotationTicks;
            float easedT = t * t * (3.0f - 2.0f * t);
            
            float currentYaw = mob.m_146908_();
            float targetYaw = state.targetYaw;
            // Wraps the difference into [-180, 180) so the turn takes the short way. For current
            // 350 and target 10: (10-350+540)%360-180 = 20.
            float delta = ((targetYaw - currentYaw + 540.0f) % 360.0f) - 180.0f;
            // Each tick moves an eased fraction of the remaining delta from the current yaw. At
            // t=0.5 the smoothstep gives 0.5.
            float newYaw = currentYaw + delta * easedT;
            
            mob.m_146922_(newYaw);
            mob.f_19859_ = newYaw;
            // Counts up to rotationTicks and then stops, so rotation is only adjusted during the
            // first rotationTicks calls.
            state.rotationProgress++;
        }
    }

    /** Tick counter for heartbeat logging (debug only). */
    private static int heartbeatCounter = 0;
    private static final int HEARTBEAT_INTERVAL = 200; // Every 10 seconds at 20 TPS

    /** Main tick - manages all active climbs. */
    public static void tick() {
        // Both counters are static and advance once per tick() call, shared by all mobs.
        heartbeatCounter++;
        
        // Periodic tick-manager heartbeat (debug only, not spammy)
        if (isDebugEnabled() && heartbeatCounter % HEARTBEAT_INTERVAL == 0) {
            LOGGER.debug("[GravityClimb] TICK-HEARTBEAT: activeClimbs={}, cleanupTick={}", 
                CLIMB_STATES.size(), cleanupCounter);
        }
        
        // Periodic cleanup of stale entries
        cleanupCounter++;
        if (cleanupCounter >= CLEANUP_INTERVAL_TICKS) {
            cleanupCounter = 0;
            cleanupStaleEntries();
        }
        
        // Process active climbs, dropping dead or unloaded mobs
        for (Map.Entry<UUID, ClimbState> entry : CLIMB_STATES.entrySet()) {
            Mob mob = entry.getValue().mobRef.get();
            if (mob == null || !mob.m_6084_()) {
                // When the reference is cleared, mob is null and restoreGravity returns without
                // doing anything.
                restoreGravity(mob);
                CLIMB_STATES.remove(entry.getKey());
                continue;
            }

            ClimbState state = entry.getValue();
            tickClimbState(mob, state);
        }
    }

    private static void tickClimbState(Mob mob, ClimbState state) {
        if (state.completed) return;

        // MAX_CLIMB_TICKS is 200, or 10 seconds at 20 TPS. Past that, the climb is aborted
        // whatever height it has reached.
        state.ticksElapsed++;
        
        // Safety guard: max ticks exceeded
        if (state.ticksElapsed > MAX_CLIMB_TICKS) {
            abortClimb(mob, ClimbState.AbortReason.MAX_HEIGHT);
            return;
        }

        double progress = (mob.m_20186_() - state.startY) / state.targetHeight;
        
        // Detect wall end: mob no longer colliding for 10+ ticks
        if (!mob.f_19862_) {
            state.ticksWithoutCollision++;
            // Loss of contact ends the climb only in the first 20% of the height. Later it
            // continues until it reaches the target or times out.
            if (state.ticksWithoutCollision >= 10 && progress < 0.2) {
                // Only abort if we haven't made real progress
                abortClimb(mob, ClimbState.AbortReason.WALL_END);
                return;
            }
        } else {
            state.ticksWithoutCollision = 0;
        }

        // abortClimb follows the nudge here. Because progress is above 0.7, it nudges a second
        // time.
        if (progress >= 1.0) {
            logDebug(mob, "COMPLETE: reached target height, duration=" + state.ticksElapsed + "ticks");
            nudgeOntoWallTop(mob, state);
            abortClimb(mob, ClimbState.AbortReason.MANUAL);
            return;
        }

        // Apply climb vertical speed
        Vec3 currentVel = mob.m_20184_();
        mob.m_20334_(currentVel.f_82479_, state.maxSpeed, currentVel.f_82481_);

        // Update phase for feedback
        ClimbState.Phase newPhase;
        // With the 0.2 bands: progress 0.1 is ACCEL, 0.5 is CRUISE and 0.85 is DECEL.
        if (progress < ACCEL_PHASE_PCT) {
            newPhase = ClimbState.Phase.ACCEL;
        } else if (progress < 1.0 - DECEL_PHASE_PCT) {
            newPhase = ClimbState.Phase.CRUISE;
        } else {
            newPhase = ClimbState.Phase.DECEL;
        }

        if (newPhase != state.phase) {
            state.phase = newPhase;
        }
    }

    /**
     * Easing function for smooth acceleration/deceleration.
     * Quadratic ease-in-out: accelerates then decelerates.
     */
    private static double easeInOutQuad(double t) {
        return t < 0.5 ? 2 * t * t : 1 - Math.pow(-2 * t + 2, 2) / 2;
    }

    private static void restoreGravity(Mob mob) {
        if (mob == null) return;
        
        mob.m_20242_(false);
        
        Vec3 motion = mob.m_20184_();
        // Only a small upward speed in (0, 0.1) is turned into a -0.1 fall. Larger upward speed,
        // such as from a nudge, is left alone.
        if (motion.f_82480_ > 0.0 && motion.f_82480_ < 0.1) {
            mob.m_20334_(motion.f_82479_, -0.1, motion.f_82481_);
        }
    }

    // ========== Wall Detection (combined scan) ==========

    private record WallScanResult(BlockPos wallBase, double measuredHeight) {}

    /**
     * One combined scan that finds both wall base and height.
     * 
     * Tries multiple distances and yaw offsets around the body rotation
     * to handle corners, diagonal approach, and obstacle situations better.
     */
    private static WallScanResult findWallWithHeight(Mob mob) {
        if (mob == null || mob.m_9236_() == null) return null;

        try {
            // The scan goes nearest distance first. At each distance the angles run from -15 to
            // +15, and torso is tried before head. The first hit wins, so close walls take
            // priority over straight-ahead ones.
            double[] distances = new double[] { 0.3, 0.5, 0.7 };

            Vec3 pos = mob.m_20182_();
            float baseYaw = mob.f_20883_;

            // For each yaw, probe torso (mid-height) and head-level
            double feetY = mob.m_20186_();
            double torsoYOffset = Math.max(0.3, mob.m_20206_() * 0.5); // use bbox center for torso
            double headYOffset = Math.max(0.6, mob.m_20206_() - 0.1); // near top but safe

            for (double checkDist : distances) {
                double[] angles = new double[] { -15.0, -7.5, 0.0, 7.5, 15.0 };
                for (double angleOffset : angles) {
                    double yaw = baseYaw + angleOffset;
                    double rad = Math.toRadians(yaw);
                    double dx = -Math.sin(rad);
                    double dz = Math.cos(rad);

                    double checkX = pos.f_82479_ + dx * checkDist;
                    double checkZ = pos.f_82481_ + dz * checkDist;

                    // Accept either torso or head being solid; wall base is one level below the solid block
                    BlockPos torsoPos = BlockPos.m_274561_(checkX, feetY + torsoYOffset, checkZ);
                    if (!mob.m_9236_().m_8055_(torsoPos).m_60812_(mob.m_9236_(), torsoPos).m_83281_()) {
                        BlockPos wallBase = torsoPos.m_7495_();
                        // The base must be no more than half a block below the feet. Hits lower
                        // than that are skipped and the scan moves on.
                        if (wallBase.m_123342_() >= feetY - 0.5) {
                            double wallHeight = measureWallHeight(mob, wallBase, checkX, checkZ);
                            return new WallScanResult(wallBase, wallHeight);
                        }
                    }

                    BlockPos headPos = BlockPos.m_274561_(checkX, feetY + headYOffset, checkZ);
                    if (!mob.m_9236_().m_8055_(headPos).m_60812_(mob.m_9236_(), headPos).m_83281_()) {
                        BlockPos wallBase = headPos.m_7495_();
                        if (wallBase.m_123342_() >= feetY - 0.5) {
                            double wallHeight = measureWallHeight(mob, wallBase, checkX, checkZ);
                            return new WallScanResult(wallBase, wallHeight);
                        }
                    }
                }
            }

            return null;
        } catch (Throwable t) {
            return null;
        }
    }
    
    /**
     * Measure how many blocks high a wall is at the given position.
     * Called as part of findWallWithHeight for heightscan.
     */
    private static double measureWallHeight(Mob mob, BlockPos wallBase, double x, double z) {
        double maxHeight = cfgMaxBlocks();
        int blocksChecked;
        
        // The loop stops at the first block above the base where m_83281_ is true. With a cap of
        // 3.0 it checks offsets 1 to 5.
        for (blocksChecked = 1; blocksChecked <= maxHeight + 2; blocksChecked++) {
            BlockPos checkPos = wallBase.m_6630_(blocksChecked);
            if (mob.m_9236_().m_8055_(checkPos).m_60812_(mob.m_9236_(), checkPos).m_83281_()) {
                break;
            }
        }
        
        // An open block at offset 1 gives 0. If no open block is found within five, blocksChecked
        // is 6, which is then capped to 3.
        return Math.min(blocksChecked - 1, maxHeight);
    }
    
    /**
     * Returns only the wall base from {@link #findWallWithHeight}.
     */
    private static BlockPos findWallBase(Mob mob) {
        WallScanResult result = findWallWithHeight(mob);
        return result != null ? result.wallBase : null;
    }
    
    /**
     * Ignores the target position and scans like {@link #findWallBase(Mob)}.
     */
    private static BlockPos findWallBase(Mob mob, Vec3 targetPos) {
        return findWallBase(mob);
    }

    // ========== Cleanup ==========

    /**
     * Cleanup stale/dead entities from CLIMB_STATES map.
     * Called periodically to prevent memory leaks.
     */
    private static void cleanupStaleEntries() {
        CLIMB_STATES.entrySet().removeIf(entry -> {
            ClimbState state = entry.getValue();
            Mob mob = state.mobRef.get();
            // Completed or timed-out entries are also dropped here. This path does not call
            // restoreGravity.
            return mob == null || !mob.m_6084_() || state.completed || state.ticksElapsed > MAX_CLIMB_TICKS;
        });
    }

    private static boolean hasBasicVerticalClearance(Mob mob) {
        try {
            Level lvl = mob.m_9236_();
            BlockPos base = mob.m_20183_();
            // For a height of 1.95 this gives ceil(2.45) = 3 blocks above the position. It is
            // never fewer than 2.
            int h = Math.max(2, (int)Math.ceil(mob.m_20206_() + 0.5));
            for (int i = 1; i <= h; i++) {
                BlockPos p = base.m_6630_(i);
                if (!lvl.m_8055_(p).m_60812_(lvl, p).m_83281_()) return false;
            }
            return true;
        } catch (Throwable t) { return true; }
    }

    private static boolean hasLineOfSight(Mob mob, LivingEntity target) {
        if (mob == null || target == null || mob.m_9236_() == null) return false;
        try {
            Vec3 eye = mob.m_20299_(1.0f);
            Vec3 targetEye = target.m_20299_(1.0f);
            BlockHitResult result = mob.m_9236_().m_45547_(
                new ClipContext(eye, targetEye, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob)
            );
            return result.m_6662_() == HitResult.Type.MISS;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Anti-stall hook; currently returns {@code wantClimb} unchanged.
     */
    public static boolean applyAntiStall(Mob mob, boolean wantClimb) {
        return wantClimb;
    }

    /**
     * Vertical speed cap hook; currently does nothing.
     */
    public static void tickCapAndSpeed(Mob mob) {
    }

    /**
     * Force-stop a climb operation immediately.
     * Used during cleanup or emergency aborts.
     */
    public static void forceStopClimb(Mob mob) {
        // Alias for abortClimb to support cleanup paths
        abortClimb(mob, com.example.teammanagement.ai.ClimbState.AbortReason.MANUAL);
    }
}
