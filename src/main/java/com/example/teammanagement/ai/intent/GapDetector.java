/*
 * Finds jumpable gaps by stepping cell by cell in a straight line from a mob's cell. It looks for
 * three kinds of jump: a flat jump to a landing at the same height, a jump onto ground one or two
 * blocks higher, or a jump to a landing cell with solid blocks stacked above it. All block tests
 * go through isSolid, which uses collision shapes unless a test oracle is installed. Each scan
 * loop returns its first match, or null if nothing in range qualifies.
 */
package com.example.teammanagement.ai.intent;

import com.example.teammanagement.ai.PehkuiScale;
import com.example.teammanagement.ai.gap.GapJumpContext;
import com.example.teammanagement.config.TeamConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GapDetector {

    private static final Logger LOGGER = LoggerFactory.getLogger(GapDetector.class);
    /**
     * Cost per block of distance, so a gap found at dist 2 costs 3.0.
     */
    public static final double GAP_JUMP_COST = 1.5;

    @FunctionalInterface
    public interface BlockQueryOracle {
        boolean isSolid(Level level, BlockPos pos);
    }

    /**
     * Null means real level lookups. It is volatile so that a hook set on one thread is seen by
     * the others.
     */
    private static volatile BlockQueryOracle oracle = null;

    private GapDetector() {}

    /**
     * At each dist the gap cell and the cells above and below it must all be open, and the cell
     * one step further on must be a valid landing. A solid gap cell does not stop the scan; the
     * next distance is tried. With scanRange 3, gaps at 1 to 3 steps and landings at 2 to 4 steps
     * are tried.
     */
    public static GapCandidate findGapJumpCandidate(Mob mob, BlockPos fromCell, int dx, int dz) {
        if (fromCell == null || mob == null) return null;
        Level lvl = mob.m_9236_();
        if (lvl == null) return null;

        int scanRange = getGapScanRange();

        for (int dist = 1; dist <= scanRange; dist++) {
            BlockPos gap = fromCell.m_7918_(dx * dist, 0, dz * dist);
            BlockPos landing = fromCell.m_7918_(dx * (dist + 1), 0, dz * (dist + 1));

            if (isSolid(lvl, gap) || isSolid(lvl, gap.m_7494_()) || isSolid(lvl, gap.m_7495_())) {
                continue;
            }
            if (!isValidLanding(lvl, landing, mob)) {
                continue;
            }

            double cost = GAP_JUMP_COST * dist;
            if (isDebugEnabled()) {
                LOGGER.debug("[GapDetector] {} found gap jump at {} (dist={}, cost={})",
                    mob.m_7755_().getString(), landing, dist, String.format("%.2f", cost));
            }
            return new GapCandidate(landing, cost);
        }
        return null;
    }

    /**
     * A landing needs an open cell with open space above it and solid ground below it, and then
     * enough clear cells for the mob's scaled height.
     */
    private static boolean isValidLanding(Level lvl, BlockPos landing, Mob mob) {
        if (lvl == null || landing == null) return false;
        if (isSolid(lvl, landing)) return false;
        if (isSolid(lvl, landing.m_7494_())) return false;
        if (!isSolid(lvl, landing.m_7495_())) return false;

        float scale = PehkuiScale.getScale(mob);
        // The height is rounded up: a mob 1.95 tall at scale 2 needs ceil(3.9) = 4 clear cells,
        // counted from the landing cell upward.
        int requiredHeight = (int) Math.ceil(mob.m_20206_() * scale);
        for (int h = 0; h < requiredHeight; h++) {
            if (isSolid(lvl, landing.m_6630_(h))) return false;
        }
        return true;
    }

    private static int getGapScanRange() {
        try {
            return TeamConfig.COMMON.gapScanRange.get();
        } catch (Throwable t) {
            // Any failure while reading the config, even an Error, gives a scan range of 3.
            return 3;
        }
    }

    private static boolean isSolid(Level lvl, BlockPos pos) {
        // The volatile field is read once so that the null check and the call use the same oracle.
        BlockQueryOracle o = oracle;
        if (o != null) return o.isSolid(lvl, pos);
        if (lvl == null) return true;
        // A cell is solid when its collision shape is not empty, so air and non-colliding blocks
        // count as open.
        return !lvl.m_8055_(pos).m_60812_(lvl, pos).m_83281_();
    }

    public static void setBlockQueryOracleForTest(BlockQueryOracle o) {
        oracle = o;
    }

    public static void clearBlockQueryOracleForTest() {
        oracle = null;
    }

    private static boolean isDebugEnabled() {
        try {
            return TeamConfig.COMMON.sensorDebugLogging.get();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Tries a landing one block up, then two blocks up, then a wall landing, so this priority
     * order wins over distance. Only the sign of x and z is kept: a heading of (0.3, 0, -2) steps
     * by (1, -1).
     */
    public static GapJumpContext scanForComplexGap(Mob mob, BlockPos from, Vec3 direction, int maxDistance) {
        Level lvl = mob.m_9236_();
        if (lvl == null) return null;

        int dx = (int) Math.signum(direction.f_82479_);
        int dz = (int) Math.signum(direction.f_82481_);

        for (int up = 1; up <= 2; up++) {
            GapJumpContext ctx = checkElevatedGap(mob, from, dx, dz, up, maxDistance);
            if (ctx != null) return ctx;
        }

        GapJumpContext wallCtx = checkGapToWall(mob, from, dx, dz, maxDistance);
        if (wallCtx != null) return wallCtx;

        return null;
    }

    /**
     * Uses the same open-gap test as the flat scan. The raised landing only needs an open cell
     * over solid ground.
     */
    private static GapJumpContext checkElevatedGap(Mob mob, BlockPos from, int dx, int dz, int upBlocks, int maxDist) {
        Level lvl = mob.m_9236_();
        if (lvl == null) return null;

        for (int dist = 1; dist <= maxDist; dist++) {
            BlockPos gap = from.m_7918_(dx * dist, 0, dz * dist);
            BlockPos landing = from.m_7918_(dx * (dist + 1), upBlocks, dz * (dist + 1));

            if (!isSolid(lvl, gap) && !isSolid(lvl, gap.m_7494_()) && !isSolid(lvl, gap.m_7495_())) {
                if (isSolid(lvl, landing.m_7495_()) && !isSolid(lvl, landing)) {
                    Vec3 dir = new Vec3(dx, 0, dz).m_82541_();
                    // The jump distance counts the landing step and is capped at 5: dist 1 gives
                    // 2, and dist 6 gives 5.
                    int gapDist = Math.min(dist + 1, 5);
                    return GapJumpContext.elevated(landing, gapDist, upBlocks, dir);
                }
            }
        }
        return null;
    }

    private static GapJumpContext checkGapToWall(Mob mob, BlockPos from, int dx, int dz, int maxDist) {
        Level lvl = mob.m_9236_();
        if (lvl == null) return null;

        for (int dist = 1; dist <= maxDist; dist++) {
            BlockPos gap = from.m_7918_(dx * dist, 0, dz * dist);
            BlockPos landing = from.m_7918_(dx * (dist + 1), 0, dz * (dist + 1));

            // In this scan only the gap cell and the cell above it are tested.
            if (!isSolid(lvl, gap) && !isSolid(lvl, gap.m_7494_())) {
                // The landing must be open, and the two cells above it must both be solid.
                if (!isSolid(lvl, landing) && isSolid(lvl, landing.m_7494_())) {
                    if (isSolid(lvl, landing.m_6630_(2))) {
                        double wallHeight = measureWallHeight(lvl, landing.m_7494_());
                        Vec3 dir = new Vec3(dx, 0, dz).m_82541_();
                        int gapDist = Math.min(dist + 1, 5);
                        return GapJumpContext.wall(landing, gapDist, landing, wallHeight, dir);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Counts consecutive solid cells upward from base, up to 10. Example: base and base+1 solid
     * with base+2 open gives 2.0.
     */
    private static double measureWallHeight(Level lvl, BlockPos base) {
        double height = 0;
        int maxHeight = 10;

        for (int i = 0; i < maxHeight; i++) {
            if (isSolid(lvl, base.m_6630_(i))) {
                height = i + 1;
            } else {
                break;
            }
        }
        return height;
    }
}
