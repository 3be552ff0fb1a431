package com.example.teammanagement.ai;

import java.util.Optional;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * DDA (Digital Differential Analyzer) voxel line-of-sight helpers.
 *
 * <p>Determinism: the traversal is deterministic for a given from/to
 * pair and world state.
 */
public final class DdaVoxelLos {
    private DdaVoxelLos() {}

    /**
     * Result of the first-solid query.
     *
     * @param firstSolid The block coord of the first block hit.
     * @param hitPoint The world-space point where the ray hits the block.
     * @param distance Euclidean distance from {@code from} to {@code hitPoint}.
     */
    public record Hit(BlockPos firstSolid, Vec3 hitPoint, double distance) {}

    /**
     * Trace a ray from {@code from} to {@code to} with {@code Level.clip}
     * (collider shapes, fluids ignored) and return the first block that
     * stops it, or empty on a miss or null input.
     */
    public static Optional<Hit> firstSolid(Level level, Vec3 from, Vec3 to, Entity ignore) {
        if (level == null || from == null || to == null) return Optional.empty();

        ClipContext ctx = new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, ignore);
        BlockHitResult res = level.m_45547_(ctx);
        // A null result is treated the same as a miss.
        if (res == null || res.m_6662_() == HitResult.Type.MISS) return Optional.empty();
        Vec3 hp = res.m_82450_();
        // The distance is to the exact hit point, not to the block centre.
        return Optional.of(new Hit(res.m_82425_(), hp, hp.m_82554_(from)));
    }

    /**
     * Walk every voxel the ray from {@code from} to {@code to} passes
     * through, calling {@code visitor} with the voxel position and the
     * ray-parameter {@code t} (0 at origin, 1 at target). Visitor
     * returning false stops the walk early.
     */
    public static void walk(Vec3 from, Vec3 to, BiPredicate<BlockPos, Double> visitor) {
        if (from == null || to == null || visitor == null) return;
        // floor, not a cast, so negative coordinates map correctly: -0.5 gives -1, where a cast
        // would give 0.
        int x = (int) Math.floor(from.f_82479_);
        int y = (int) Math.floor(from.f_82480_);
        int z = (int) Math.floor(from.f_82481_);
        int endX = (int) Math.floor(to.f_82479_);
        int endY = (int) Math.floor(to.f_82480_);
        int endZ = (int) Math.floor(to.f_82481_);

        // A single mutable cursor is reused for every step; visitors must
        // copy it if they keep the position beyond the test() call.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, y, z);
        // The origin voxel is always visited first at t=0, solid or not.
        if (!visitor.test(cursor, 0.0)) return;
        // When start and end share a voxel, only that voxel is visited.
        if (x == endX && y == endY && z == endZ) return;

        double dx = to.f_82479_ - from.f_82479_;
        double dy = to.f_82480_ - from.f_82480_;
        double dz = to.f_82481_ - from.f_82481_;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 1e-9) return;

        int sx = dx > 0 ? 1 : (dx < 0 ? -1 : 0);
        int sy = dy > 0 ? 1 : (dy < 0 ? -1 : 0);
        int sz = dz > 0 ? 1 : (dz < 0 ? -1 : 0);

        // t is a fraction of the whole ray, because dx is not normalized. Example: dx=4 means one
        // voxel step along x costs t=0.25.
        double tDeltaX = sx == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dx);
        double tDeltaY = sy == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dy);
        double tDeltaZ = sz == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dz);

        // The t at the first x boundary. Example: x=2.3 with dx=4 gives (3-2.3)*0.25 = 0.175, and
        // with dx=-4 gives 0.3*0.25 = 0.075.
        double tMaxX = sx == 0 ? Double.POSITIVE_INFINITY : ((sx > 0 ? (Math.floor(from.f_82479_) + 1 - from.f_82479_) : (from.f_82479_ - Math.floor(from.f_82479_))) * tDeltaX);
        double tMaxY = sy == 0 ? Double.POSITIVE_INFINITY : ((sy > 0 ? (Math.floor(from.f_82480_) + 1 - from.f_82480_) : (from.f_82480_ - Math.floor(from.f_82480_))) * tDeltaY);
        double tMaxZ = sz == 0 ? Double.POSITIVE_INFINITY : ((sz > 0 ? (Math.floor(from.f_82481_) + 1 - from.f_82481_) : (from.f_82481_ - Math.floor(from.f_82481_))) * tDeltaZ);

        while (true) {
            // On ties, x steps before y and y before z. A crossing exactly through an edge
            // therefore visits an extra voxel, one axis at a time.
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                x += sx;
                // A boundary past t=1 lies beyond to, so the walk ends and the already-stepped
                // coordinate is never visited.
                if (tMaxX > 1.0) break;
                cursor.m_122178_(x, y, z);
                if (!visitor.test(cursor, tMaxX)) break;
                tMaxX += tDeltaX;
            } else if (tMaxY <= tMaxZ) {
                y += sy;
                if (tMaxY > 1.0) break;
                cursor.m_122178_(x, y, z);
                if (!visitor.test(cursor, tMaxY)) break;
                tMaxY += tDeltaY;
            } else {
                z += sz;
                if (tMaxZ > 1.0) break;
                cursor.m_122178_(x, y, z);
                if (!visitor.test(cursor, tMaxZ)) break;
                tMaxZ += tDeltaZ;
            }
            if (x == endX && y == endY && z == endZ) break;
        }
    }

    /**
     * Walk {@code from} → {@code to} and stop at the first block with a
     * non-empty collision shape. Return it if the block above has an empty
     * collision shape (i.e. the cell can host the entity), otherwise empty.
     */
    public static Optional<BlockPos> firstClimbableWallBase(Level level, Vec3 from, Vec3 to, Entity ignore) {
        if (level == null) return Optional.empty();
        // A one-element array, because the lambda can only capture effectively final locals.
        final BlockPos[] result = new BlockPos[1];
        walk(from, to, (pos, t) -> {
            try {
                BlockState state = level.m_8055_(pos);
                // First solid collision cell whose column above is clear → climbable edge.
                if (state.m_60812_(level, pos).m_83281_()) return true; // empty → keep walking
                BlockState above = level.m_8055_(pos.m_7494_());
                // The first solid cell decides the result. If the cell above it is blocked, the
                // walk stops with no result rather than searching further.
                if (!above.m_60812_(level, pos.m_7494_()).m_83281_()) return false;
                result[0] = pos.m_7949_();   // copy, since the walk cursor is mutable
                return false;      // stop — column above is clear → wall base
            } catch (Throwable ignoredEx) {
                // An exception also ends the walk with no result.
                return false;
            }
        });
        // Empty when no solid cell was reached, when the first one had a blocked cell above, or on
        // an exception.
        return Optional.ofNullable(result[0]);
    }
}
