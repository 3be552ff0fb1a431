/*
 * Geometric checks for positioning. isReady needs both positions, line of sight and a safe lane,
 * then compares m_82557_ against the clamped squared radius. isLaneSafe fails a from-to lane when
 * any non-null friendly position lies within the clearance of that segment, measured by
 * distanceToSegmentSqr.
 */
package com.example.teammanagement.team;

import java.util.Collection;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

public final class TacticalReadinessPolicy {
    private TacticalReadinessPolicy() {
    }

    public static boolean isReady(@Nullable Vec3 ownerPos,
                                  @Nullable Vec3 slotPos,
                                  double readyRadiusSqr,
                                  boolean hasLineOfSight,
                                  boolean laneSafe) {
        if (ownerPos == null || slotPos == null) {
            return false;
        }
        if (!hasLineOfSight || !laneSafe) {
            return false;
        }
        // A negative radius becomes 0, so only a distance of exactly zero passes.
        double radius = Math.max(0.0, readyRadiusSqr);
        return ownerPos.m_82557_(slotPos) <= radius;
    }

    public static boolean isLaneSafe(@Nullable Vec3 from,
                                     @Nullable Vec3 to,
                                     @Nullable Collection<Vec3> friendlyPositions,
                                     double clearanceBlocks) {
        if (from == null || to == null) {
            return false;
        }
        // A null or empty friendly list leaves nothing to block the lane, so it counts as safe.
        if (friendlyPositions == null || friendlyPositions.isEmpty()) {
            return true;
        }
        // Clearance is squared once so it can be compared with squared distances; 1.5 blocks
        // becomes 2.25.
        double clearanceSqr = Math.max(0.0, clearanceBlocks) * Math.max(0.0, clearanceBlocks);
        for (Vec3 friendly : friendlyPositions) {
            if (friendly == null) {
                continue;
            }
            if (distanceToSegmentSqr(friendly, from, to) <= clearanceSqr) {
                return false;
            }
        }
        return true;
    }

    static double distanceToSegmentSqr(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.m_82546_(start);
        double lenSqr = segment.m_82556_();
        // A start and end that nearly coincide are treated as one point, which avoids dividing by
        // a near-zero length.
        if (lenSqr <= 1.0E-8) {
            return point.m_82557_(start);
        }
        // t is the projection of the point onto the segment, clamped to [0, 1] so the nearest
        // point stays between the ends; from (0,0,0) to (10,0,0) with point (12,3,0), t = 120 /
        // 100 = 1.2, clamped to 1, which gives closest (10,0,0) and a result of 13.
        double t = point.m_82546_(start).m_82526_(segment) / lenSqr;
        t = Math.max(0.0, Math.min(1.0, t));
        Vec3 closest = start.m_82549_(segment.m_82490_(t));
        return point.m_82557_(closest);
    }
}
