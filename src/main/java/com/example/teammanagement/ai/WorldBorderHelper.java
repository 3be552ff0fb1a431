package com.example.teammanagement.ai;

import com.example.teammanagement.ai.gap.GapJumpContext;
import com.example.teammanagement.ai.gap.GapJumpManager;
import com.example.teammanagement.ai.intent.GapDetector;
import com.example.teammanagement.config.TeamConfig;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.BorderStatus;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.Vec3;

/**
 * Safe helper utilities for WorldBorder related logic.
 *
 * Provides:
 * - computeSignedDistance(border, x, z): positive = inside, negative = outside, 0 = on border
 * - isInside / isOutside convenience flags
 * - clampToInside: clamp a Vec3 to inside-border coordinates (with optional preserve for tiny borders)
 * - maybeNudgeTowardWorldCenter: optional centering nudge for team mobs (uses the configured speed multiplier)
 *
 * Notes:
 * - Border bound lookups in computeSignedDistance and clampToInside are wrapped in try/catch to avoid crashes.
 */
public final class WorldBorderHelper {

    /**
     * Default margin for the two-argument nudge overload. effectiveMargin may shrink it on small
     * borders.
     */
    private static final double DEFAULT_SAFE_MARGIN = 3.0;
    private static final double MAX_SIZE_EPSILON = 1.0;
    private static final double MIN_ARENA_SIZE_FOR_NUDGE = 8.0;

    private WorldBorderHelper() {}

    /**
     * Compute signed distance to the nearest border edge:
     * - positive: distance inside to nearest wall (x - minX, maxX - x, z - minZ, maxZ - z clipped)
     * - negative: entity is outside the world border (distance to nearest wall negative)
     * - 0: exactly on the boundary
     *
     * This implementation uses axis-aligned semantics: the relevant distance to the nearest edge is the minimum
     * of the four axis distances (this matches border min/max). If the border is shrinking, consider adding
     * predicted boundary offset externally for anticipatory behavior.
     */
    public static double computeSignedDistance(WorldBorder border, double x, double z) {
        return computeSignedDistance(border, x, z, 0.0D);
    }

    /**
     * predictedOffset goes through effectiveMargin, so it is floored at 0 and capped on small
     * borders. A null border, a failing bound lookup or a non-finite bound returns positive
     * infinity, which every caller reads as deep inside.
     */
    public static double computeSignedDistance(WorldBorder border, double x, double z, double predictedOffset) {
        if (border == null) return Double.POSITIVE_INFINITY;
        double minX, maxX, minZ, maxZ;
        try {
            minX = border.m_61955_();
            maxX = border.m_61957_();
            minZ = border.m_61956_();
            maxZ = border.m_61958_();
        } catch (Throwable ignored) {
            return Double.POSITIVE_INFINITY;
        }
        if (!Double.isFinite(minX) || !Double.isFinite(maxX) || !Double.isFinite(minZ) || !Double.isFinite(maxZ)) {
            return Double.POSITIVE_INFINITY;
        }

        // apply any predicted offset (positive moves allowed area inward)
        double extra = effectiveMargin(border, predictedOffset);
        minX += extra;
        maxX -= extra;
        minZ += extra;
        maxZ -= extra;

        // Avoid degenerate inverted ranges
        if (minX > maxX) { double mid = (minX + maxX) * 0.5; minX = mid; maxX = mid; }
        if (minZ > maxZ) { double mid = (minZ + maxZ) * 0.5; minZ = mid; maxZ = mid; }

        // distances to the four sides (positive when inside / toward interior)
        double distToMinX = x - minX;
        double distToMaxX = maxX - x;
        double distToMinZ = z - minZ;
        double distToMaxZ = maxZ - z;

        // Distance to nearest edge (for axis-aligned border). If the point is outside, this becomes negative.
        // Prefer the smaller of the axis distances but allow negative values to indicate outside-ness.
        double closestX = Math.min(distToMinX, distToMaxX);
        double closestZ = Math.min(distToMinZ, distToMaxZ);
        // Outside distance is per axis, not Euclidean. With bounds -10..10, (12, 0) gives -2 and
        // the corner (12, 12) also gives -2, while (7, 0) gives 3.
        double signed = Math.min(closestX, closestZ);
        return signed;
    }

    /** True if inside (signed distance >= 0). */
    public static boolean isInside(WorldBorder border, double x, double z) {
        double signed = computeSignedDistance(border, x, z);
        // Infinity from an unreadable border counts as inside here.
        return signed >= 0.0D;
    }

    /** True if outside (distance negative). */
    public static boolean isOutside(WorldBorder border, double x, double z) {
        double signed = computeSignedDistance(border, x, z);
        return signed < 0.0D;
    }

    /**
     * Clamp a destination Vec3 to the inside of the border, accounting for a safe margin.
     * Keeps Y untouched.
     *
     * preserveTinyShrinkingBorder: if true and border is shrinking + tiny, do not clamp (allow aggressive movement) -
     * controlled by caller.
     */
    public static Vec3 clampToInside(WorldBorder border, Vec3 pos, double safeMargin, boolean preserveTinyShrinkingBorder) {
        // Y is never changed, and any exception below returns pos as is.
        if (border == null || pos == null) return pos;
        try {
            double size = border.m_61959_();
            BorderStatus status = border.m_61954_();

            // If shrinking into a tiny arena and caller asked to preserve,
            // caller may want aggressive running behavior; return pos unchanged so NavLimiter/teleport fallback can handle.
            if (preserveTinyShrinkingBorder && status == BorderStatus.SHRINKING && size > 0.0 && size <= MIN_ARENA_SIZE_FOR_NUDGE) {
                return pos;
            }

            double margin = effectiveMargin(border, safeMargin);

            double minX = border.m_61955_() + margin;
            double maxX = border.m_61957_() - margin;
            double minZ = border.m_61956_() + margin;
            double maxZ = border.m_61958_() - margin;

            // Degenerate-safe
            if (minX > maxX) { double mid = (minX + maxX) * 0.5; minX = mid; maxX = mid; }
            if (minZ > maxZ) { double mid = (minZ + maxZ) * 0.5; minZ = mid; maxZ = mid; }

            double x = Math.max(minX, Math.min(maxX, pos.f_82479_));
            double z = Math.max(minZ, Math.min(maxZ, pos.f_82481_));
            return new Vec3(x, pos.f_82480_, z);
        } catch (Throwable ignored) {
            return pos;
        }
    }

    /**
     * Optional helper: gently nudge a mob toward the world center when it's outside or close to the border.
     * Uses the configured border run speed multiplier and skips tiny arenas when appropriate.
     *
     * Returns the result of the NavLimiter move request, or false when no nudge is needed.
     */
    public static boolean maybeNudgeTowardWorldCenter(Mob mob, double baseSpeed) {
        return maybeNudgeTowardWorldCenter(mob, baseSpeed, DEFAULT_SAFE_MARGIN);
    }

    public static boolean maybeNudgeTowardWorldCenter(Mob mob, double baseSpeed, double safeMargin) {
        if (mob == null) return false;
        Level level = mob.m_9236_();
        if (level == null || level.m_5776_()) return false;
        if (!(level instanceof ServerLevel sl)) return false;

        WorldBorder border = sl.m_6857_();
        if (border == null) return false;

        // Do not nudge on default-sized or massive borders
        double size = border.m_61959_();
        // Sizes within MAX_SIZE_EPSILON of 59,999,968 never nudge. effectiveMargin also skips its
        // cap there.
        if (size >= 59_999_968.0D - MAX_SIZE_EPSILON) return false;

        double px = mob.m_20185_();
        double pz = mob.m_20189_();
        double distToEdge = computeSignedDistance(border, px, pz);
        boolean inside = distToEdge >= 0.0D;

        // Decide whether to nudge
        BorderStatus status = border.m_61954_();
        boolean tinyArena = size <= MIN_ARENA_SIZE_FOR_NUDGE;
        double margin = Math.max(0.0, safeMargin);

        // If tiny and inside and not shrinking, don't nudge (let combat move freely)
        if (tinyArena && inside && status != BorderStatus.SHRINKING) return false;
        // If tiny and shrinking, prefer NOT to re-center aggressively here; teleport fallback handles hard failures
        if (tinyArena && status == BorderStatus.SHRINKING) return false;

        // Effective margin accounting for tiny arenas (may be 0)
        margin = effectiveMargin(border, margin);

        // We only nudge when outside or when within nudge threshold
        if (inside && margin < 1.0D) {
            margin = Math.min(1.0D, Math.max(0.0D, margin));
        }

        // Inside mobs are nudged only within twice the margin of the edge, or at any depth while
        // the border shrinks. Margin 3 means within 6 blocks.
        if (inside && distToEdge > margin * 2.0D && status != BorderStatus.SHRINKING) {
            // relatively far away and not shrinking -> no nudge
            return false;
        }

        // compute center safely
        double cx = border.m_6347_();
        double cz = border.m_6345_();

        // Pick a target near the center with deterministic jitter
        double targetX, targetZ;
        try {
            // small jitter around center using deterministic seeding based on mob UUID
            double radius = Math.max(0.1D, border.m_61959_() * 0.5D - margin);
            // prevent sub-1 radius for spawn-like borders
            if (radius < 1.0D) radius = 1.0D;

            // deterministic pseudo-random offset using UUID bits
            long seed = mob.m_20148_().getLeastSignificantBits() ^ (long)(cx * 1000.0D) ^ (long)(cz * 1000.0D);
            // simplistic LCG-based pseudo random (safe and deterministic)
            seed = (seed * 25214903917L + 11L) & 0xFFFFFFFFFFFFL;
            double rDouble = (seed >>> 24) / (double)(1 << 24);  // 0..1
            seed = (seed * 25214903917L + 11L) & 0xFFFFFFFFFFFFL;
            double angleDouble = (seed >>> 24) / (double)(1 << 24);
            double angle = angleDouble * Math.PI * 2.0D;
            // The square root spreads targets evenly over the disc's area instead of bunching them
            // near the center.
            double r = Math.sqrt(rDouble) * radius;
            targetX = cx + Math.cos(angle) * r;
            targetZ = cz + Math.sin(angle) * r;
        } catch (Throwable ignored) {
            // Any failure above falls back to the exact center.
            targetX = cx;
            targetZ = cz;
        }

        // Compute dir vector and pick a short destination to avoid long pathfinds
        double dx = targetX - px;
        double dz = targetZ - pz;
        double len = Math.sqrt(dx * dx + dz * dz);
        // Returns when already at the target, which also keeps len from being a divisor near zero.
        if (len < 0.001D) return false;

        double step;
        // Steps are in blocks. Within the margin, margin 3 at distance 1 gives 4.5. While
        // shrinking the step is a quarter of len, capped at 12. Otherwise it is 0.15 of len, kept
        // within 3..8.
        if (inside && distToEdge > 0.5D) {
            if (distToEdge < margin) {
                // If we're inside but very close to edge (within margin) push even more strongly
                step = Math.min(12.0D, Math.max(3.0D, (margin - distToEdge) * 0.75D + 3.0D));
            } else if (status == BorderStatus.SHRINKING) {
                // In shrinking mode be more assertive
                step = Math.min(12.0D, Math.max(3.0D, len * 0.25D));
            } else {
                step = Math.min(8.0D, Math.max(3.0D, len * 0.15D));
            }
        } else {
            // Outside, or within 0.5 of the edge, the step is half the remaining distance, kept
            // within 4..16: len 40 gives 16.
            step = Math.min(16.0D, Math.max(4.0D, len * 0.5D));
        }

        double tx = px + (dx / len) * step;
        double tz = pz + (dz / len) * step;

        // Clamp to border minus a tiny safety so NavLimiter won't reject
        double minX = border.m_61955_() + margin;
        double maxX = border.m_61957_() - margin;
        double minZ = border.m_61956_() + margin;
        double maxZ = border.m_61958_() - margin;

        if (minX > maxX) { double mid = (minX + maxX) * 0.5; minX = mid; maxX = mid; }
        if (minZ > maxZ) { double mid = (minZ + maxZ) * 0.5; minZ = mid; maxZ = mid; }

        // When the mob starts outside, this clamp can move the destination farther than step,
        // pulling it onto the inner edge of the margin.
        if (tx < minX) tx = minX;
        if (tx > maxX) tx = maxX;
        if (tz < minZ) tz = minZ;
        if (tz > maxZ) tz = maxZ;

        Vec3 dest = new Vec3(tx, mob.m_20186_(), tz);

        // Use configured border run multiplier if present
        double mul = 1.0;
        try { mul = TeamConfig.COMMON.borderRunSpeedMultiplier.get(); } catch (Throwable ignored) {}
        // Floor: a configured 0 still moves at 0.1 times baseSpeed.
        if (mul < 0.1) mul = 0.1;
        double effectiveSpeed = baseSpeed * mul;

        // Strategic climb/gap hooks
        if (mob.f_19862_ && StrategicClimbManager.isClimbCapableTeamMob(mob)) {
            StrategicClimbManager.requestClimb(mob);
        }
        // The gap scan runs on every nudge regardless of collision, along the horizontal direction
        // toward dest.
        if (GapJumpManager.isGapCapableTeamMob(mob)) {
            Vec3 jumpDir = new Vec3(dest.f_82479_ - mob.m_20185_(), 0, dest.f_82481_ - mob.m_20189_()).m_82541_();
            GapJumpContext context = GapDetector.scanForComplexGap(mob, mob.m_20183_(), jumpDir, 5);
            if (context != null) GapJumpManager.requestGapJump(mob, context);
        }

        // Move via NavLimiter
        return NavLimiter.maybeMoveTo(mob, dest.f_82479_, dest.f_82480_, dest.f_82481_, effectiveSpeed);
    }

    // effective margin helper: adapt requested margin to border size and bounds
    private static double effectiveMargin(WorldBorder border, double requestedMargin) {
        if (border == null) return Math.max(0.0D, requestedMargin);
        double m = Math.max(0.0D, requestedMargin);
        double size = 59_999_968.0D;
        // If the lookup throws, size keeps the large default and the requested margin is returned
        // uncapped.
        try { size = border.m_61959_(); } catch (Throwable ignored) {}
        if (size <= 0.0D || Double.isNaN(size) || Double.isInfinite(size)) return m;
        if (size >= 59_999_968.0D - MAX_SIZE_EPSILON) return m; // don't clamp for spawn/huge borders
        if (size <= 4.0D) return 0.0D; // tiny arena: no margin
        // cap margin to avoid removing whole arena (keep a small buffer)
        double maxMargin = Math.max(0.0D, (size * 0.5D) - 0.55D);
        if (m > maxMargin) m = maxMargin;
        return Math.max(0.0D, m);
    }
}
