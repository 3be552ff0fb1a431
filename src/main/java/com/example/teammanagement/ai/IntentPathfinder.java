/*
 * Builds a short waypoint list toward a target, but only when the mob cannot already see it.
 * AGGRESSIVE heads for the target's own position. TACTICAL samples points around the mob, keeps
 * walkable ones with a clear ray to the target, and heads for the nearest. A dead or visible
 * target, no usable sample, or a destination beyond maxDistance yields null. The route between
 * waypoints is not checked for obstacles.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.config.TeamConfig;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * 意图寻路器 - 寻路层
 *
 * 查询"从当前位置到目标可达的路线"，不直接控制移动。
 */
public final class IntentPathfinder {
    public enum IntentMode {
        /** 正面突击 - 直接到达目标位置 */
        AGGRESSIVE,
        /** 战术接敌 - 到达目标可视的战术位置 */
        TACTICAL
    }

    /**
     * waypoints run from the start to the destination with at most one point between.
     * totalDistance is the straight start-to-destination distance, not the sum of legs.
     */
    public static class PathResult {
        public final List<Vec3> waypoints;
        public final IntentMode mode;
        public final double totalDistance;

        public PathResult(List<Vec3> waypoints, IntentMode mode, double totalDistance) {
            this.waypoints = waypoints;
            this.mode = mode;
            this.totalDistance = totalDistance;
        }
    }

    @Nullable
    public static PathResult findIntentPath(Mob mob, LivingEntity target, IntentMode mode, double maxDistance) {
        if (mob == null || target == null || !target.m_6084_())
            return null;

        Vec3 mobPos = mob.m_20182_();
        Vec3 targetPos = target.m_20182_();

        Vec3 mobEye = mob.m_146892_();
        Vec3 targetCenter = targetPos.m_82520_(0, target.m_20206_() * 0.5, 0);
        // The ray runs from the mob's eye to the target's mid-height; if it is clear, no path is
        // built.
        if (hasLineOfSight(mob, mobEye, targetCenter))
            return null;

        Vec3 destination;

        if (mode == IntentMode.AGGRESSIVE) {
            destination = targetPos;
        } else {
            List<Vec3> losPositions = samplePositionsWithLos(mob, target, mobPos, maxDistance);
            if (losPositions.isEmpty())
                return null;

            // Picks the sample nearest the mob by squared distance; among equal distances the
            // earliest sample is kept.
            destination = losPositions.get(0);
            double closestDist = mobPos.m_82557_(destination);
            for (Vec3 pos : losPositions) {
                double dist = mobPos.m_82557_(pos);
                if (dist < closestDist) {
                    closestDist = dist;
                    destination = pos;
                }
            }
        }

        // Applied after choosing, so an AGGRESSIVE target beyond maxDistance also returns null.
        if (mobPos.m_82557_(destination) > maxDistance * maxDistance)
            return null;

        List<Vec3> waypoints = buildWaypoints(mobPos, destination);
        double totalDist = Math.sqrt(mobPos.m_82557_(destination));

        return new PathResult(waypoints, mode, totalDist);
    }

    private static boolean hasLineOfSight(Mob mob, Vec3 from, Vec3 to) {
        try {
            BlockHitResult hit = mob.m_9236_().m_45547_(new ClipContext(
                    from, to,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    mob));
            // Only block colliders stop the ray and fluids are ignored. Any error counts as
            // blocked.
            return hit.m_6662_() == HitResult.Type.MISS;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static List<Vec3> samplePositionsWithLos(Mob mob, LivingEntity target, Vec3 center, double radius) {
        List<Vec3> positions = new ArrayList<>();
        Vec3 targetPos = target.m_20182_().m_82520_(0, target.m_20192_() * 0.5, 0);

        int samples = TeamConfig.COMMON.coverSamplesPerTick.get();
        // Twice the configured count, clamped to 8..32; for example, 3 gives 8 and 20 gives 32.
        // Each angle tests 3 radii and 6 heights, so there are up to 576 ray casts per call.
        samples = Math.max(8, Math.min(samples * 2, 32));
        for (int i = 0; i < samples; i++) {
            double angle = 2 * Math.PI * i / samples;

            for (double dist : new double[] { 2.0, 4.0, 6.0 }) {
                double x = center.f_82479_ + Math.cos(angle) * dist;
                double z = center.f_82481_ + Math.sin(angle) * dist;

                for (int dy = -2; dy <= 3; dy++) {
                    Vec3 testPos = new Vec3(x, center.f_82480_ + dy, z);

                    // 检查视线 - 使用眼睛位置
                    Vec3 eyePos = testPos.m_82520_(0, mob.m_20192_(), 0);
                    if (hasLineOfSight(mob, eyePos, targetPos)) {
                        if (isWalkable(mob, testPos)) {
                            positions.add(testPos);
                        }
                    }
                }
            }
        }

        return positions;
    }

    /**
     * Requires that the block 0.1 below pos fails the m_60795_ test and that the block one
     * m_20206_ above pos passes it.
     */
    private static boolean isWalkable(Mob mob, Vec3 pos) {
        BlockPos ground = BlockPos.m_274561_(pos.f_82479_, pos.f_82480_ - 0.1, pos.f_82481_);
        BlockPos head = BlockPos.m_274561_(pos.f_82479_, pos.f_82480_ + mob.m_20206_(), pos.f_82481_);

        return !mob.m_9236_().m_8055_(ground).m_60795_() &&
                mob.m_9236_().m_8055_(head).m_60795_();
    }

    /**
     * When the height differs by more than 1, a corner at the destination's column but the start's
     * height is inserted, so the horizontal leg comes first. Example: start at 64 and end at 67
     * gives start, (endX, 64, endZ), end.
     */
    private static List<Vec3> buildWaypoints(Vec3 start, Vec3 end) {
        List<Vec3> waypoints = new ArrayList<>();
        waypoints.add(start);

        double dy = end.f_82480_ - start.f_82480_;
        if (Math.abs(dy) > 1.0) {
            Vec3 mid = new Vec3(end.f_82479_, start.f_82480_, end.f_82481_);
            waypoints.add(mid);
        }

        waypoints.add(end);
        return waypoints;
    }
}
