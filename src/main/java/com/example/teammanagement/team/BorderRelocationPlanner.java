/*
 * Decides whether a position should pull inward from a square world border and, if so, where to
 * head. plan turns bad border sizes into 0 and bails out, then measures the inward distance to
 * both the current and the future border with signedDistance. It picks an urgency from those
 * distances and asks interiorTarget for a point clamped inside the future square. The resulting
 * Plan counts as active for a tick window measured from its creation tick.
 */
package com.example.teammanagement.team;

import java.util.Optional;

import net.minecraft.world.phys.Vec3;

public final class BorderRelocationPlanner {
    private BorderRelocationPlanner() {
    }

    /**
     * NONE stands for no plan; plan never wraps it in a Plan, but activeAt still rejects it for
     * plans built by hand.
     */
    public enum Urgency {
        NONE,
        MARCH,
        RETREAT
    }

    /**
     * Sizes are full side lengths of a square centred on (centerX, centerZ); signedDistance and
     * interiorTarget halve them.
     */
    public record BorderSnapshot(double centerX,
                                 double centerZ,
                                 double currentSize,
                                 double futureSize,
                                 boolean shrinking) {
    }

    public record Plan(Vec3 target,
                       Urgency urgency,
                       long createdAtTick,
                       int ttlTicks) {
        /**
         * Active through tick createdAtTick + ttl inclusive, with ttl floored to 1; created at 100
         * with ttl 0, it is active at 101 and inactive at 102.
         */
        public boolean activeAt(long nowTick) {
            return target != null
                    && urgency != null
                    && urgency != Urgency.NONE
                    && nowTick <= createdAtTick + Math.max(1, ttlTicks);
        }
    }

    public static Optional<Plan> plan(Vec3 leaderPos,
                                      BorderSnapshot border,
                                      double desiredMargin,
                                      double triggerMargin,
                                      long nowTick,
                                      int ttlTicks) {
        if (leaderPos == null || border == null) {
            return Optional.empty();
        }

        // NaN, infinite or negative sizes become 0, and the check below then returns empty.
        double currentSize = sanitizeSize(border.currentSize());
        double futureSize = sanitizeSize(border.futureSize());
        if (currentSize <= 0.0 || futureSize <= 0.0) {
            return Optional.empty();
        }

        double desired = Math.max(0.0, desiredMargin);
        // trigger is never below desired, so the trigger band always contains the desired band;
        // desired 8 with trigger 5 gives trigger 8.
        double trigger = Math.max(desired, triggerMargin);

        // The leader fields f_82479_ and f_82481_ are passed as x and z; results are positive
        // inside the square and negative outside.
        double currentDistance = signedDistance(border.centerX(), border.centerZ(), currentSize, leaderPos.f_82479_, leaderPos.f_82481_);
        double futureDistance = signedDistance(border.centerX(), border.centerZ(), futureSize, leaderPos.f_82479_, leaderPos.f_82481_);

        // A shrinking border gives RETREAT once the future edge is within trigger; otherwise
        // RETREAT needs the future edge within desired, and MARCH needs the current edge within
        // trigger. With desired 4, trigger 10, no shrink, futureDistance 6 and currentDistance 9,
        // the result is MARCH.
        Urgency urgency = Urgency.NONE;
        if (border.shrinking() && futureDistance <= trigger) {
            urgency = Urgency.RETREAT;
        } else if (futureDistance <= desired) {
            urgency = Urgency.RETREAT;
        } else if (currentDistance <= trigger) {
            urgency = Urgency.MARCH;
        }

        if (urgency == Urgency.NONE) {
            return Optional.empty();
        }

        // The target is aimed at the future border size, so it stays valid after the shrink
        // finishes.
        Vec3 target = interiorTarget(leaderPos, border.centerX(), border.centerZ(), futureSize, desired);
        return Optional.of(new Plan(target, urgency, nowTick, Math.max(1, ttlTicks)));
    }

    private static Vec3 interiorTarget(Vec3 origin, double centerX, double centerZ, double size, double margin) {
        double half = Math.max(0.0, size * 0.5);
        // The margin is capped at half - 0.5, so the clamp box keeps a half-width of at least 0.5
        // when half is 0.5 or more; size 20 with margin 8 gives half 10 and innerHalf 2, while
        // margin 12 gives innerHalf 0.5.
        double innerHalf = Math.max(0.0, half - Math.min(Math.max(0.0, margin), Math.max(0.0, half - 0.5)));

        double dx = centerX - origin.f_82479_;
        double dz = centerZ - origin.f_82481_;
        double len = Math.sqrt(dx * dx + dz * dz);
        // The step toward the centre is margin + 4, never less than 4.
        double step = Math.max(4.0, margin + 4.0);

        // When origin sits within 1e-6 of the centre horizontally, there is no direction to
        // follow, so the centre itself is the candidate.
        double candidateX = len < 1e-6 ? centerX : origin.f_82479_ + dx / len * step;
        double candidateZ = len < 1e-6 ? centerZ : origin.f_82481_ + dz / len * step;

        double minX = centerX - innerHalf;
        double maxX = centerX + innerHalf;
        double minZ = centerZ - innerHalf;
        double maxZ = centerZ + innerHalf;

        // The candidate is clamped into the inner box on both axes, and origin's f_82480_ is
        // carried over unchanged.
        double x = Math.max(minX, Math.min(maxX, candidateX));
        double z = Math.max(minZ, Math.min(maxZ, candidateZ));
        return new Vec3(x, origin.f_82480_, z);
    }

    /**
     * The result is the distance to the nearest edge: with size 100 centred at 0, x 45 and z -10
     * give distX 5 and distZ 40, so the result is 5.
     */
    private static double signedDistance(double centerX, double centerZ, double size, double x, double z) {
        double half = size * 0.5;
        double distX = half - Math.abs(x - centerX);
        double distZ = half - Math.abs(z - centerZ);
        return Math.min(distX, distZ);
    }

    private static double sanitizeSize(double size) {
        if (Double.isNaN(size) || Double.isInfinite(size)) {
            return 0.0;
        }
        return Math.max(0.0, size);
    }
}
