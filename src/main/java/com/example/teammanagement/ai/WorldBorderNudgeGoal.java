package com.example.teammanagement.ai;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.team.TeamManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.BorderStatus;
import net.minecraft.world.level.border.WorldBorder;

/**
 * Goal that steers team mobs back toward the border center. Its decisions mirror
 * WorldBorderHelper, but movement goes through move control rather than NavLimiter.
 */
public class WorldBorderNudgeGoal extends Goal {

    private final Mob mob;
    private final double baseSpeed;

    // Conservative: keep a safety margin from the absolute world border
    private static final double SAFE_MARGIN = 3.0D;
    private static final double MAX_SIZE_EPSILON = 1.0D;

    // Throttle: check its logic only every N ticks to reduce navigation calls and CPU
    private int tickCounter = 0;
    private static final int TICK_INTERVAL = 5;

    public WorldBorderNudgeGoal(Mob mob, double baseSpeed) {
        this.mob = mob;
        this.baseSpeed = baseSpeed;
    }

    @Override
    public boolean m_8036_() {
        if (mob == null) return false;

        // Basic sanity checks: must be server-side
        Level level = mob.m_9236_();
        if (level == null || level.m_5776_()) return false;

        // Only team mobs should use this
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        // Mobs whose team id is 0 or less never run this goal.
        if (teamId <= 0) return false;

        // Check Sudden Death (Border too small = disable nudging)
        // Use config for threshold
        if (level instanceof ServerLevel sl) {
             WorldBorder border = sl.m_6857_();
             if (border != null) {
                 // 16 is used when the config lookup throws.
                 double threshold = 16.0;
                 try {
                     threshold = TeamConfig.COMMON.suddenDeathBorderThreshold.get();
                 } catch (Throwable ignored) {}

                 // Below the threshold the tag is added and the goal does not start. At or above
                 // it the tag is removed, so the tag follows the border size each time this check
                 // runs.
                 if (border.m_61959_() < threshold) {
                     mob.m_20049_("tm_sudden_death");
                     return false;
                 } else {
                     mob.m_20137_("tm_sudden_death");
                 }
             }
        }

        // Only start when the border actually restricts us (outside or very near)
        return shouldNudge();
    }

    @Override
    public boolean m_8045_() {
        // Keep running while we should nudge (cheap check)
        return m_8036_();
    }

    @Override
    public void m_8056_() {
        tickCounter = 0;
        // do not call steering here; allow the periodic update handle it (cheap)
    }

    @Override
    public void m_8041_() {
        // reset counter on stop
        tickCounter = 0;
    }

    @Override
    public void m_8037_() {
        if (mob == null) return;
        Level level = mob.m_9236_();
        if (level == null || level.m_5776_()) return;

        // Fast early-out: if it's time to check (throttle)
        tickCounter++;
        // Steering runs on every fifth call. The counter resets on start and stop, so the first
        // steer comes five calls in.
        if (tickCounter < TICK_INTERVAL) return;
        tickCounter = 0;

        nudgeSteering();
    }

    /** Moves the mob actively toward the border center if needed. */
    private void nudgeSteering() {
        Level level = mob.m_9236_();
        if (!(level instanceof ServerLevel sl)) return;
        WorldBorder border = sl.m_6857_();
        if (border == null) return;

        double x = mob.m_20185_();
        double z = mob.m_20189_();

        // Use a single robust signed-distance metric (delegates to WorldBorderHelper)
        double distToEdge = WorldBorderHelper.computeSignedDistance(border, x, z); // >=0 inside, <0 outside
        boolean inside = distToEdge >= 0.0D;

        // Early return if conditions don't require nudging (defensive double-check)
        double margin = Math.max(0.0D, SAFE_MARGIN); // keep reference to same value used by helper
        double size = border.m_61959_();
        // Same cap as WorldBorderHelper.effectiveMargin: size 5 gives 1.95, and size 4 or less
        // gives 0.
        if (size <= 4.0) margin = 0.0D; // tiny arena handling (same semantics as helper)
        else {
            double maxMargin = Math.max(0.0D, (size * 0.5D) - 0.55D);
            if (margin > maxMargin) margin = maxMargin;
        }

        // If not shrinking and inside and not within margin, skip expensive steering
        if (inside && distToEdge > margin * 2.0D && border.m_61954_() != BorderStatus.SHRINKING) return;

        // The target is the exact center, with no jitter, unlike the helper's nudge.
        double cx = border.m_6347_();
        double cz = border.m_6345_();

        // Move a short distance toward the center.
        // Compute unit vector toward center.
        double dx = cx - x;
        double dz = cz - z;
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 0.001D) return;

        // Target: a point nudgeDistance toward center
        double nudgeDistance = inside ? 4.0D : 8.0D;
        // Outside by 2.5, the nudge becomes 8 + 2.5 = 10.5 blocks.
        if (!inside) {
            // if outside, also cover the distance back to the edge
            nudgeDistance += Math.abs(distToEdge);
        }

        double tx = x + (dx / len) * nudgeDistance;
        double tz = z + (dz / len) * nudgeDistance;

        // Use config multiplier for speed to feel consistent with other behaviors
        double mul = 1.0;
        try { mul = TeamConfig.COMMON.borderRunSpeedMultiplier.get(); } catch (Throwable ignored) {}
        double speed = baseSpeed * mul;

        // Prefer the mob's moveControl for smoother continuous adjustments (keeps navigation separate)
        mob.m_21566_().m_6849_(tx, mob.m_20186_(), tz, speed);

        // if climbing is possible and we are colliding, prefer climb activation (use StrategicClimbManager)
        if (mob.f_19862_ && com.example.teammanagement.ai.StrategicClimbManager.isClimbCapableTeamMob(mob)) {
            StrategicClimbManager.requestClimb(mob);
        }

        // Prefer jump only when on ground and collided
        if (mob.f_19862_ && mob.m_20096_()) {
            mob.m_21569_().m_24901_();
        }
        return;
    }

    /** Should this goal trigger each tick? Conservative and cheap. */
    private boolean shouldNudge() {
        Level level = mob.m_9236_();
        if (!(level instanceof ServerLevel sl)) return false;
        WorldBorder border = sl.m_6857_();
        if (border == null) return false;

        // Skip on absurdly large borders (e.g., map spawn without danger)
        double size = border.m_61959_();
        if (size >= 59_999_968.0D - MAX_SIZE_EPSILON) return false;

        double x = mob.m_20185_();
        double z = mob.m_20189_();

        double distToEdge = WorldBorderHelper.computeSignedDistance(border, x, z); // >=0 inside
        boolean inside = distToEdge >= 0.0D;
        BorderStatus status = border.m_61954_();

        // Small arenas: inside and not shrinking needs no nudge
        if (inside && size <= 8.0D && status != BorderStatus.SHRINKING) return false;

        // If inside and border not shrinking and far enough, no nudge needed.
        // But for small arenas we should prefer to respect margin logic
        double margin = Math.max(0.0D, SAFE_MARGIN);
        if (size <= 4.0) margin = 0.0D;
        else {
            double maxMargin = Math.max(0.0D, (size * 0.5D) - 0.55D);
            if (margin > maxMargin) margin = maxMargin;
        }

        // If mob has a valid combat target in view, prefer not to nudge (so combat can proceed)
        LivingEntity target = null;
        // A failing lookup is treated as having no target.
        try { target = mob.m_5448_(); } catch (Throwable ignored) {}
        // A live target in sight keeps an inside mob beyond the margin from being nudged, even
        // while the border shrinks. This check sits before the shrinking test so combat takes
        // priority.
        if (target != null && target.m_6084_()) {
            // if target visible and we're inside, avoid nudging away from combat
            boolean hasLos = false;
            try { hasLos = DetectionUtil.hasSmartLineOfSight(mob, target); } catch (Throwable ignored) {}
            if (inside && hasLos && distToEdge > margin) {
                return false;
            }
        }

        // decide nudge only when outside margin distance or if border is shrinking to approach
        if (inside && distToEdge > margin * 2.0D && status != BorderStatus.SHRINKING) {
            return false;
        }
        return true;
    }
}
