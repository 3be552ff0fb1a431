/*
 * Finds a spot near a search center where solid blocks cut the line of sight to a threat,
 * spreading the work across ticks. A per-mob path keeps one Job per mob in a weak map. A team path
 * keeps a TeamJob per quantized TeamKey in a concurrent map, and a teamId of 0 or below falls back
 * to the per-mob path. Each call resumes its job at the stored sample index and works through a
 * budget of polar samples. Each sample is border-checked, grounded via findGround, gated by
 * NodeRouter.isWalkable, then its four faces are ray-tested and scored. The best spot is kept,
 * with ties broken by distance to the center, and the team path can read or store a finished best
 * through the Perf cache.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.perf.Perf;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Utilities for finding nearby cover positions relative to a threat.
 * Per-mob jobs are kept in a WeakHashMap<Mob, Job>.
 */
public final class CoverFinder {
    private CoverFinder() {}

    /**
     * Keys are held weakly, so a mob's entry can be dropped once nothing else references that mob;
     * the value is only progress state and is rebuilt on demand.
     */
    private static final java.util.WeakHashMap<Mob, Job> JOBS = new java.util.WeakHashMap<>();

    /** Team-level cover cache key. */
    private static final class TeamKey {
        /**
         * Compared with equals, so keys from different dimensions never share a job even when
         * every coordinate matches; null is tolerated on both sides.
         */
        final net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim;
        final int teamId;
        final int threatX, threatY, threatZ; // quantized by bucket
        final int radiusBucket;              // radius * 4, rounded
        final int minH, maxSamples;

        /**
         * Copies the three coordinates out of the block position, so the key holds only ints plus
         * the dimension key.
         */
        TeamKey(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim, int teamId,
                net.minecraft.core.BlockPos threat, int radiusBucket, int minH, int maxSamples) {
            this.dim = dim;
            this.teamId = teamId;
            this.threatX = threat.m_123341_(); this.threatY = threat.m_123342_(); this.threatZ = threat.m_123343_();
            this.radiusBucket = radiusBucket;
            this.minH = minH;
            this.maxSamples = maxSamples;
        }
        /**
         * Cheap int comparisons run before the dimension equals call; this must compare exactly
         * the fields hashCode mixes, or map lookups would miss.
         */
        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof TeamKey k)) return false;
            if (teamId != k.teamId) return false;
            if (threatX != k.threatX || threatY != k.threatY || threatZ != k.threatZ) return false;
            if (radiusBucket != k.radiusBucket) return false;
            if (minH != k.minH) return false;
            if (maxSamples != k.maxSamples) return false;
            return dim == null ? k.dim == null : dim.equals(k.dim);
        }
        /**
         * Uses the usual 31-multiplier fold over the same seven fields equals checks, so equal
         * keys always hash equally in TEAM_JOBS.
         */
        @Override public int hashCode() {
            int h = 1;
            h = 31 * h + (dim == null ? 0 : dim.hashCode());
            h = 31 * h + teamId;
            h = 31 * h + threatX; h = 31 * h + threatY; h = 31 * h + threatZ;
            h = 31 * h + radiusBucket;
            h = 31 * h + minH; h = 31 * h + maxSamples;
            return h;
        }
    }

    /** Team-level cover job (budgeted), cache-aware. */
    private static final class TeamJob {
        /**
         * Unlike Job, center and threat here are blended toward each call's inputs rather than
         * fixed at reset.
         */
        Vec3 center;
        Vec3 threat;
        double radius;
        int minH;
        int maxSamples;
        /**
         * Index of the next sample; sampling stops once it reaches maxSamples, and after that
         * calls only return the stored best.
         */
        int i;
        Vec3 best;
        int bestScore;
        double bestDist;
        /**
         * Game time of the last call; it drives the 80-tick staleness reset and the 600-tick
         * purge.
         */
        long lastTick;
        /**
         * Derived only from key fields, so restarting a job for the same key replays the same
         * sample radii.
         */
        long seed;
    }

    /**
     * Shared across all calls for all teams; growth is bounded only by the periodic purge in
     * findCoverForTeamResult.
     */
    private static final java.util.concurrent.ConcurrentHashMap<TeamKey, TeamJob> TEAM_JOBS = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Starts at 0, so the first purge can run as soon as the map exceeds 256 entries and game time
     * passes 200.
     */
    private static volatile long TEAM_CLEANUP_LAST_TICK = 0L;

    /**
     * Center and threat are fixed when the job is created; any larger change restarts the job
     * instead of steering it.
     */
    private static final class Job {
        Vec3 center;
        Vec3 threat;
        double radius;
        int minH;
        int maxSamples;
        int i;
        Vec3 best;
        int bestScore;
        double bestDist;
        long lastTick;
    }

    /**
     * The score is the job's best score, or Integer.MIN_VALUE when the team path returns a value
     * straight from the Perf cache.
     */
    public record CoverResult(Vec3 position, int score) {}

    /**
     * Try to find a cover spot near searchCenter, away from threatPos. Progress is kept per mob and budgeted across ticks.
     */
    public static Vec3 findCover(Mob mob, Vec3 searchCenter, Vec3 threatPos, double radius, int minBlockingHeight, int maxSamples) {
        // May return null on early ticks, before any sample has produced a spot; later calls with
        // the same inputs continue the same job.
        CoverResult result = findCoverResult(mob, searchCenter, threatPos, radius, minBlockingHeight, maxSamples);
        return result != null ? result.position() : null;
    }

    public static CoverResult findCoverDetailed(Mob mob, Vec3 searchCenter, Vec3 threatPos, double radius, int minBlockingHeight, int maxSamples) {
        // Same search as findCover, but keeps the score so callers can compare candidates.
        return findCoverResult(mob, searchCenter, threatPos, radius, minBlockingHeight, maxSamples);
    }

    private static CoverResult findCoverResult(Mob mob, Vec3 searchCenter, Vec3 threatPos, double radius, int minBlockingHeight, int maxSamples) {
        Level lvl = mob.m_9236_();
        var rand = mob.m_217043_();
        // Game time is 0 when there is no level, which makes the 40-tick staleness test compare
        // against 0.
        long now = (lvl != null) ? lvl.m_46467_() : 0L;

        // get or create job
        Job job = JOBS.get(mob);
        boolean reset = false;
        if (job == null) reset = true;
        else {
            double dc = (job.center == null) ? Double.MAX_VALUE : job.center.m_82557_(searchCenter);
            double dt = (job.threat == null) ? Double.MAX_VALUE : job.threat.m_82557_(threatPos);
            // Both distances are squared, so the job restarts when the center or threat moves more
            // than one block. Example: a center moving from (0,64,0) to (0.8,64,0.8) gives 1.28
            // and restarts. Radius is compared exactly, and a gap of more than 40 ticks since the
            // last call also restarts.
            if (dc > 1.0 || dt > 1.0 || job.radius != radius || job.minH != minBlockingHeight || job.maxSamples != maxSamples || now - job.lastTick > 40) {
                reset = true;
            }
        }
        if (reset) {
            job = new Job();
            // maxSamples is clamped to at least 1 because the angle step divides by it.
            job.center = searchCenter; job.threat = threatPos; job.radius = radius; job.minH = minBlockingHeight; job.maxSamples = Math.max(1, maxSamples);
            // Starting at Integer.MIN_VALUE lets the first scored spot always win.
            job.i = 0; job.best = null; job.bestScore = Integer.MIN_VALUE; job.bestDist = Double.MAX_VALUE;
            JOBS.put(mob, job);
        }

        // Budget from config
        int budget = Math.max(1, TeamConfig.COMMON.coverSamplesPerTick.get());
        int processed = 0;

        while (processed < budget && job.i < job.maxSamples) {
            // The index and budget are consumed before any rejection test, so rejected samples
            // still count toward both limits.
            int i = job.i++;
            processed++;
            // polar sampling
            double ang = ((double) i / job.maxSamples) * Math.PI * 2.0;
            // Angles are evenly spaced by index, while the square root of a uniform draw spreads
            // samples evenly over the disc's area. Example: maxSamples 8 and i 2 give angle π/2; a
            // draw of 0.25 gives r = radius × 0.5.
            double r = job.radius * Math.sqrt(rand.m_188500_());
            double cx = job.center.f_82479_ + Math.cos(ang) * r;
            double cz = job.center.f_82481_ + Math.sin(ang) * r;

            // Skip samples outside the world border, unless a tiny border is shrinking.
            try {
                if (lvl instanceof net.minecraft.server.level.ServerLevel sl) {
                    var border = sl.m_6857_();
                    if (border != null) {
                        double size = border.m_61959_();
                        // The border is only tested when its size is positive and below that
                        // threshold. A border of 8 or less that is shrinking lets samples outside
                        // it through, so a mob is not left with nowhere to go.
                        if (size < 5.9999967E07 && size > 0.0d) {
                            boolean allowOutside = false;
                            try {
                                allowOutside = (border.m_61954_() == net.minecraft.world.level.border.BorderStatus.SHRINKING) && (size <= 8.0d);
                            } catch (Throwable ignored) {
                                allowOutside = false;
                            }
                            if (!allowOutside) {
                                // Uses a 0.75 margin; a negative signed distance drops the sample.
                                double signedDist = WorldBorderHelper.computeSignedDistance(border, cx, cz, 0.75d);
                                if (signedDist < 0.0d) {
                                    continue;
                                }
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                // Best-effort only.
            }

            // Keeps the search center's Y, and findGround then steps up or down from there.
            BlockPos base = BlockPos.m_274561_(cx, job.center.f_82480_, cz);

            // scan nearby Y to find a walkable surface (step up/down a little)
            BlockPos ground = findGround(lvl, base);
            if (ground == null) continue;
            // The candidate stands on top of the ground block, at the center of the block above
            // it.
            Vec3 center = Vec3.m_82512_(ground.m_7494_());
            // final walkability gate: reject samples we cannot actually stand/path to
            if (!NodeRouter.isWalkable(mob, center)) continue;
            // pick the side facing the threat
            double dx = job.threat.f_82479_ - center.f_82479_;
            double dz = job.threat.f_82481_ - center.f_82481_;
            // Picks the dominant horizontal axis toward the threat, with ties going to the x axis.
            // Example: dx = 3 and dz = -5 give NORTH, because |dz| is larger and dz is negative.
            Direction primary = (Math.abs(dx) >= Math.abs(dz)) ? (dx >= 0 ? Direction.EAST : Direction.WEST) : (dz >= 0 ? Direction.SOUTH : Direction.NORTH);
            // try the primary direction first, then the other three sides
            int localBestScore = Integer.MIN_VALUE;
            Vec3 localBestPos = null;
            for (Direction dir : new Direction[]{primary, primary.m_122427_(), primary.m_122428_(), primary.m_122424_()}) {
                // Neighbour of the ground block on that side; it and the block above it form the
                // possible wall.
                BlockPos front = ground.m_121945_(dir);
                boolean frontSolid = !lvl.m_8055_(front).m_60795_();
                boolean frontHeadSolid = !lvl.m_8055_(front.m_7494_()).m_60795_();
                // Counts 0 to 2 non-air blocks in the wall column; a side with none is never
                // scored.
                int wallCount = (frontSolid?1:0) + (frontHeadSolid?1:0);
                if (wallCount == 0) continue;
                // step slightly back from the wall so the mob physically sits behind it
                double offX = dir.m_122429_() * 0.35;
                double offZ = dir.m_122431_() * 0.35;
                double hx = center.f_82479_ - offX;
                double hy = center.f_82480_;
                double hz = center.f_82481_ - offZ;
                Vec3 hideAt = new Vec3(hx, hy, hz);
                boolean occl = occludedAllHeights(mob, lvl, hideAt, job.threat);
                // Full occlusion short-circuits the cheaper partial test.
                boolean anyOccl = occl || occludedLowOrHigh(mob, lvl, hideAt, job.threat);
                // A side survives if at least one ray is blocked, or if both wall blocks are
                // present even when no ray is blocked.
                if (!anyOccl && wallCount < 2) continue;
                // compute a tiny local score so best picks favor true occlusion and solid walls
                int score = 0;
                score += 5; // base
                if (occl) score += 4; else if (anyOccl) score += 2;
                if (frontSolid) score += 2;
                if (frontHeadSolid) score += 2;
                // prefer the nearest primary direction slightly
                if (dir == primary) score += 2;
                
                // Ambush enhancements: multi-angle blocking & enclosure
                if (TeamConfig.COMMON.ambushMultiAngleCheck.get()) {
                    int blockedAngles = countBlockedAngles(lvl, hideAt, job.threat, mob);
                    score += blockedAngles * 3; // +3 per blocked angle (max +15 for 5 angles)
                }
                if (TeamConfig.COMMON.ambushPreferEnclosed.get()) {
                    // Counted around the ground block, so the result is the same for every side of
                    // this sample.
                    int enclosedSides = countEnclosedSides(lvl, ground);
                    if (enclosedSides >= 3) {
                        score += 4; // Strongly enclosed (3+ walls)
                    } else if (enclosedSides == 2) {
                        score += 2; // Two walls
                    }
                }
                if (TeamConfig.COMMON.enableMalice.get()) {
                    double mal = MaliceHeatmap.penaltyAt(lvl, hideAt);
                    // The penalty is scaled by 4 and rounded. Example: 0.6 becomes 2.4, which
                    // rounds to 2, so 2 is subtracted.
                    score -= (int) Math.round(mal * 4.0);
                }
                
                // Strict greater-than keeps the earlier side on ties, so the primary side wins
                // equal scores.
                if (score > localBestScore) { localBestScore = score; localBestPos = hideAt; }
            }
            if (localBestPos != null) {
                // Distance from the job center; it only matters to break ties between samples with
                // equal scores.
                double d = localBestPos.m_82554_(job.center);
                if (localBestScore > job.bestScore || (localBestScore == job.bestScore && d < job.bestDist)) {
                    job.bestScore = localBestScore;
                    job.bestDist = d;
                    job.best = localBestPos;
                }
            }
        }

        // Set even when no sample ran, so staleness is measured from the last call and not from
        // the last sample.
        job.lastTick = now;
        // Returns the best found so far, not only a finished result.
        return job.best != null ? new CoverResult(job.best, job.bestScore) : null;
    }

    /**
     * Find cover for a team (budgeted, team-shared cache).
     */
    public static Vec3 findCoverForTeam(Mob mob, int teamId, Vec3 searchCenter, Vec3 threatPos, double radius, int minBlockingHeight, int maxSamples) {
        CoverResult result = findCoverForTeamResult(mob, teamId, searchCenter, threatPos, radius, minBlockingHeight, maxSamples, false);
        return result != null ? result.position() : null;
    }

    public static CoverResult findCoverForTeamDetailed(Mob mob, int teamId, Vec3 searchCenter, Vec3 threatPos, double radius, int minBlockingHeight, int maxSamples) {
        return findCoverForTeamResult(mob, teamId, searchCenter, threatPos, radius, minBlockingHeight, maxSamples, true);
    }

    private static CoverResult findCoverForTeamResult(Mob mob, int teamId, Vec3 searchCenter, Vec3 threatPos, double radius, int minBlockingHeight, int maxSamples, boolean detailed) {
        // Missing center or threat are filled from the mob; if either is still null the search is
        // abandoned.
        if (mob == null) return null;
        if (searchCenter == null) {
            try { searchCenter = mob.m_20182_(); } catch (Throwable ignored) { searchCenter = null; }
        }
        if (threatPos == null) {
            try { threatPos = mob.m_20182_(); } catch (Throwable ignored) { threatPos = null; }
        }
        if (searchCenter == null || threatPos == null) return null;
        // Team ids of 0 or below have no shared job and use the per-mob path.
        if (teamId <= 0) {
            // Fallback to per-mob job
            return findCoverResult(mob, searchCenter, threatPos, radius, minBlockingHeight, maxSamples);
        }

        Level lvl = mob.m_9236_();
        if (lvl == null) return null;
        long now = lvl.m_46467_();
        // periodic stale purge (global, team cache only)
        try {
            // The purge runs only when the map holds more than 256 jobs and at least 200 ticks
            // have passed since the last purge. It then removes jobs idle for more than 600 ticks,
            // using the ConcurrentHashMap iterator, which permits removal while iterating.
            if (TEAM_JOBS.size() > 256 && (now - TEAM_CLEANUP_LAST_TICK) > 200L) {
                TEAM_CLEANUP_LAST_TICK = now;
                var it = TEAM_JOBS.entrySet().iterator();
                while (it.hasNext()) {
                    var e = it.next();
                    TeamJob j = e.getValue();
                    if (j == null) { it.remove(); continue; }
                    if ((now - j.lastTick) > 600L) it.remove();
                }
            }
        } catch (Throwable ignored) {}
        var dim = lvl.m_46472_();

        // Quantize key for cache hits across micro threat movement.
        BlockPos threatBlockRaw = BlockPos.m_274446_(threatPos);
        int threatBucket = 1;
        try {
            if (TeamConfig.COMMON.perfEnabled.get()) {
                threatBucket = TeamConfig.COMMON.perfCoverThreatBucketBlocks.get();
            }
        } catch (Throwable ignored) {
            threatBucket = 1;
        }
        threatBucket = Math.max(1, threatBucket);
        BlockPos threatBlock = threatBlockRaw;
        if (threatBucket > 1) {
            // floorDiv rounds negative coordinates downward, so buckets stay aligned. Example:
            // with bucket 4, x = -3 gives -4 and x = 5 gives 4.
            int bx = Math.floorDiv(threatBlockRaw.m_123341_(), threatBucket) * threatBucket;
            int by = Math.floorDiv(threatBlockRaw.m_123342_(), threatBucket) * threatBucket;
            int bz = Math.floorDiv(threatBlockRaw.m_123343_(), threatBucket) * threatBucket;
            threatBlock = new BlockPos(bx, by, bz);
        }
        // Example: radius 6.3 gives 25.2, which rounds to 25; the minimum is 1.
        int rb = (int) Math.max(1L, Math.round(radius * 4.0));
        int ms = Math.max(1, maxSamples);
        // The search center is not part of the key, so teammates near the same threat share one
        // job even from different positions.
        TeamKey key = new TeamKey(dim, teamId, threatBlock, rb, minBlockingHeight, ms);

        // Perf cache (time-based). Only consulted when the job is missing or reset.
        boolean doCache = false;
        int ttlTicks = 0;
        int maxEntries = 0;
        try {
            // Caching needs both perf switches on and a positive TTL; any config failure disables
            // it.
            if (TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfCoverCacheEnabled.get()) {
                ttlTicks = TeamConfig.COMMON.perfCoverCacheTtlTicks.get();
                maxEntries = TeamConfig.COMMON.perfCoverCacheMaxEntries.get();
                doCache = ttlTicks > 0;
            }
        } catch (Throwable ignored) {
            doCache = false;
        }

        TeamJob job = TEAM_JOBS.get(key);
        boolean reset = false;
        if (job == null) reset = true;
        else {
            double dt = (job.threat == null) ? Double.MAX_VALUE : job.threat.m_82557_(threatPos);
            // Squared threshold of 9, meaning 3 blocks, widened with the bucket. Example: bucket 4
            // gives 32, about 5.7 blocks. A gap of more than 80 ticks also resets the job.
            double dtThresh = 9.0;
            if (threatBucket > 1) {
                dtThresh = Math.max(dtThresh, (double) threatBucket * (double) threatBucket * 2.0);
            }
            if (dt > dtThresh || job.radius != radius || job.minH != minBlockingHeight || job.maxSamples != ms || (now - job.lastTick) > 80L) {
                reset = true;
            }
        }

        // If caching is enabled and the job is missing (or being reset), reuse existing finished results.
        String cacheKey = null;
        // The cache is read only when the job would restart. A hit returns at once with score
        // Integer.MIN_VALUE and creates no job, so the next call reads the cache again.
        if (reset && doCache) {
            try {
                // The string holds the same fields as TeamKey, so a cached entry matches exactly
                // one key.
                cacheKey = dim.m_135782_() + ":" + teamId + ":" + threatBlock.m_123341_() + "," + threatBlock.m_123342_() + "," + threatBlock.m_123343_() + ":" + rb + ":" + minBlockingHeight + ":" + ms;
                Vec3 cached = Perf.cacheGet("cover_best_team", cacheKey, ttlTicks, maxEntries, () -> null);
                if (cached != null) {
                    return new CoverResult(cached, Integer.MIN_VALUE);
                }
            } catch (Throwable ignored) {
                cacheKey = null;
            }
        }

        if (reset) {
            job = new TeamJob();
            job.center = searchCenter; job.threat = threatPos; job.radius = radius; job.minH = minBlockingHeight; job.maxSamples = ms;
            job.i = 0; job.best = null; job.bestScore = Integer.MIN_VALUE; job.bestDist = Double.MAX_VALUE;
            // Each key field is multiplied by the same constant and xor-folded into the seed.
            // Equal keys give equal seeds, so a restarted job samples the same radii.
            long seed = 1469598103934665603L;
            seed ^= (long) teamId * 0x100000001b3L;
            seed ^= (long) threatBlock.m_123341_() * 0x100000001b3L;
            seed ^= (long) threatBlock.m_123342_() * 0x100000001b3L;
            seed ^= (long) threatBlock.m_123343_() * 0x100000001b3L;
            seed ^= (long) rb * 0x100000001b3L;
            seed ^= (long) minBlockingHeight * 0x100000001b3L;
            seed ^= (long) ms * 0x100000001b3L;
            job.seed = seed;
            TEAM_JOBS.put(key, job);
        }

        // Gently follow the latest search center and threat.
        if (job.center == null) {
            job.center = searchCenter;
        } else if (searchCenter != null) {
            job.center = new Vec3(
                    job.center.f_82479_ * 0.75 + searchCenter.f_82479_ * 0.25,
                    job.center.f_82480_ * 0.75 + searchCenter.f_82480_ * 0.25,
                    job.center.f_82481_ * 0.75 + searchCenter.f_82481_ * 0.25
            );
        }
        // The threat is blended the same way, so the staleness test at the next call compares the
        // raw threat with this lagging value.
        if (job.threat == null) {
            job.threat = threatPos;
        } else if (threatPos != null) {
            job.threat = new Vec3(
                    job.threat.f_82479_ * 0.75 + threatPos.f_82479_ * 0.25,
                    job.threat.f_82480_ * 0.75 + threatPos.f_82480_ * 0.25,
                    job.threat.f_82481_ * 0.75 + threatPos.f_82481_ * 0.25
            );
        }

        int budget = Math.max(1, TeamConfig.COMMON.coverSamplesPerTick.get());
        int processed = 0;
        
        // Diagnostics: track sample rejection reasons
        int rejBorder = 0;
        int rejNoGround = 0;
        int rejNotPath = 0;
        int rejNoWall = 0;
        int rejNotOccluded = 0;
        int accepted = 0;
        
        while (processed < budget && job.i < job.maxSamples) {
            int i = job.i++;
            processed++;
            // Use a deterministic pseudo-random radial sampler (stable across ticks for a team job).
            double ang = ((double) i / (double) job.maxSamples) * Math.PI * 2.0;
            // hash01 in [0,1)
            double u = tm_hash01(job.seed, i);
            double r = job.radius * Math.sqrt(u);
            double cx = job.center.f_82479_ + Math.cos(ang) * r;
            double cz = job.center.f_82481_ + Math.sin(ang) * r;

                try {
                    if (lvl instanceof net.minecraft.server.level.ServerLevel sl) {
                        var border = sl.m_6857_();
                        if (border != null) {
                            double size = border.m_61959_();
                            if (size < 5.9999967E07 && size > 0.0d) {
                                // Unlike the per-mob path, there is no exception for a small
                                // shrinking border here.
                                double signedDist = WorldBorderHelper.computeSignedDistance(border, cx, cz, 0.75d);
                                if (signedDist < 0.0d) {
                                    rejBorder++;
                                    continue;
                                }
                            }
                        }
                    }
                } catch (Throwable t) {}

            BlockPos base = BlockPos.m_274561_(cx, job.center.f_82480_, cz);
            BlockPos ground = findGround(lvl, base);
            if (ground == null) {
                rejNoGround++;
                continue;
            }
            Vec3 center = Vec3.m_82512_(ground.m_7494_());
            if (!NodeRouter.isWalkable(mob, center)) {
                rejNotPath++;
                continue;
            }

            double dx = job.threat.f_82479_ - center.f_82479_;
            double dz = job.threat.f_82481_ - center.f_82481_;
            Direction primary = (Math.abs(dx) >= Math.abs(dz)) ? (dx >= 0 ? Direction.EAST : Direction.WEST) : (dz >= 0 ? Direction.SOUTH : Direction.NORTH);
            int localBestScore = Integer.MIN_VALUE;
            Vec3 localBestPos = null;
            int dirWallCount = 0;
            int dirOcclCount = 0;
            for (Direction dir : new Direction[]{primary, primary.m_122427_(), primary.m_122428_(), primary.m_122424_()}) {
                BlockPos front = ground.m_121945_(dir);
                boolean frontSolid = !lvl.m_8055_(front).m_60795_();
                boolean frontHeadSolid = !lvl.m_8055_(front.m_7494_()).m_60795_();
                // Counted before the skip so samples can be classified afterwards as having no
                // wall or no occlusion.
                if (frontSolid || frontHeadSolid) dirWallCount++;
                // Skip directions with no wall in front
                if (!(frontSolid || frontHeadSolid)) continue;
                double offX = dir.m_122429_() * 0.35;
                double offZ = dir.m_122431_() * 0.35;
                double hx = center.f_82479_ - offX;
                double hy = center.f_82480_;
                double hz = center.f_82481_ - offZ;
                Vec3 hideAt = new Vec3(hx, hy, hz);
                boolean occl = occludedAllHeights(mob, lvl, hideAt, job.threat);
                // The team path requires all three heights to be blocked; partial occlusion is
                // rejected outright.
                if (!occl) continue;
                dirOcclCount++;
                // Full occlusion is worth 9 here. Example: both wall blocks and the primary side
                // give 9 + 2 + 2 + 2 = 15.
                int score = 0;
                score += 9; // occluded
                if (frontSolid) score += 2;
                if (frontHeadSolid) score += 2;
                if (dir == primary) score += 2;
                
                // Ambush enhancements
                if (TeamConfig.COMMON.ambushMultiAngleCheck.get()) {
                    int blockedAngles = countBlockedAngles(lvl, hideAt, job.threat, mob);
                    score += blockedAngles * 3;
                }
                if (TeamConfig.COMMON.ambushPreferEnclosed.get()) {
                    int enclosedSides = countEnclosedSides(lvl, ground);
                    if (enclosedSides >= 3) {
                        score += 4;
                    } else if (enclosedSides == 2) {
                        score += 2;
                    }
                }
                if (TeamConfig.COMMON.enableMalice.get()) {
                    double mal = MaliceHeatmap.penaltyAt(lvl, hideAt);
                    score -= (int) Math.round(mal * 4.0);
                }
                if (score > localBestScore) { localBestScore = score; localBestPos = hideAt; }
            }
            
            // Track why this sample was rejected
            if (dirWallCount == 0) rejNoWall++;
            else if (dirOcclCount == 0) rejNotOccluded++;
            else accepted++;
            
            if (localBestPos != null) {
                // Measured from the smoothed center, so tie-breaking follows where the team has
                // been searching recently.
                double d = localBestPos.m_82554_(job.center);
                if (localBestScore > job.bestScore || (localBestScore == job.bestScore && d < job.bestDist)) {
                    job.bestScore = localBestScore;
                    job.bestDist = d;
                    job.best = localBestPos;
                }
            }
        }

        job.lastTick = now;
        Vec3 out = job.best;
        int score = job.bestScore;
        // Cache completed results so other mobs can reuse quickly.
        if (doCache && out != null && job.i >= job.maxSamples) {
            try {
                if (cacheKey == null) {
                    // Rebuilt here when the cache was not read this call, for example when the job
                    // continued without a reset.
                    cacheKey = dim.m_135782_() + ":" + teamId + ":" + threatBlock.m_123341_() + "," + threatBlock.m_123342_() + "," + threatBlock.m_123343_() + ":" + rb + ":" + minBlockingHeight + ":" + ms;
                }
                Perf.cachePut("cover_best_team", cacheKey, ttlTicks, maxEntries, out);
            } catch (Throwable ignored) {
            }
        }
        // Same contract as the per-mob path: the best so far, or null.
        return out != null ? new CoverResult(out, score) : null;
    }

    /**
     * Mixes seed plus index times an odd constant through three xor-shift and multiply rounds,
     * then scales the top 53 bits into [0,1).
     */
    private static double tm_hash01(long seed, int i) {
        long x = seed + (long) i * -7046029254386353131L;
        x ^= (x >>> 30);
        x *= -4658895280553007687L;
        x ^= (x >>> 27);
        x *= -7723592293110705685L;
        x ^= (x >>> 31);
        // 53 bits fit a double's significand exactly, so the division never rounds up to 1.0.
        long mantissa = (x >>> 11) & ((1L << 53) - 1);
        return (double) mantissa / (double) (1L << 53);
    }

    /**
     * Helper for sensors to find a nearby ground block with air above it.
     */
    public static BlockPos findGroundForSensors(Level lvl, BlockPos start) {
        // Uses the same search as cover sampling, so sensors and cover agree on what counts as
        // ground.
        return findGround(lvl, start);
    }

    /**
     * Returns a position whose block is non-air with air above it, or null. It searches down 0 to
     * 15 blocks from start, then up 1 to 15, then falls back to a top-down scan.
     */
    private static BlockPos findGround(Level lvl, BlockPos start) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(start.m_123341_(), start.m_123342_(), start.m_123343_());
        int yMin = lvl.m_141937_();
        int yMax = lvl.m_151558_();

        // search down, then up, to find solid ground below and air above
        for (int dy = 0; dy < 16; dy++) {
            int y = start.m_123342_() - dy;
            // Break rather than continue, because each later step only moves further past the
            // world limit; the limits themselves are never tested.
            if (y <= yMin || y >= yMax) break;
            pos.m_142448_(y);
            if (!lvl.m_8055_(pos).m_60795_() && lvl.m_8055_(pos.m_7494_()).m_60795_()) return pos.m_7949_();
        }
        for (int dy = 1; dy < 16; dy++) {
            int y = start.m_123342_() + dy;
            if (y <= yMin || y >= yMax) break;
            pos.m_142448_(y);
            if (!lvl.m_8055_(pos).m_60795_() && lvl.m_8055_(pos.m_7494_()).m_60795_()) return pos.m_7949_();
        }

        // Fallback: scan top-down near the surface.
        int surfaceY = findSurfaceY(lvl, start.m_123341_(), start.m_123343_(), start.m_123342_(), yMin, yMax);
        if (surfaceY != Integer.MIN_VALUE) {
            pos.m_142448_(surfaceY);
            if (!lvl.m_8055_(pos).m_60795_() && lvl.m_8055_(pos.m_7494_()).m_60795_()) return pos.m_7949_();
        }
        return null;
    }

    private static int findSurfaceY(Level lvl, int x, int z, int startY, int yMin, int yMax) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, 0, z);
        // Starts 8 above startY, clamped into [yMin + 1, yMax - 2]. Example: startY 60 with limits
        // -64 and 320 starts at 68.
        int searchStart = Math.min(yMax - 2, Math.max(yMin + 1, startY + 8));
        for (int y = searchStart; y >= yMin; y--) {
            pos.m_142448_(y);
            // Returns the first non-air block from the top; the caller still checks that the block
            // above it is air.
            if (!lvl.m_8055_(pos).m_60795_()) return y;
        }
        return Integer.MIN_VALUE;
    }

    private static boolean occludedAllHeights(Mob mob, Level lvl, Vec3 from, Vec3 to) {
        // Rays are cast at three offsets: eye height with a floor of 0.2, half of m_20206_ plus
        // 0.1 clamped to 0.6..1.2, and feet at 0.2. Example: 1.95 gives 1.075. All three must hit
        // a block.
        double eye = Math.max(0.2, (double) mob.m_20192_());
        double center = Math.max(0.6, Math.min((double) mob.m_20206_() * 0.5 + 0.1, 1.2));
        double feet = 0.2;
        return blockedAtHeight(lvl, from, to, feet) && blockedAtHeight(lvl, from, to, center) && blockedAtHeight(lvl, from, to, eye);
    }

    private static boolean occludedLowOrHigh(Mob mob, Level lvl, Vec3 from, Vec3 to) {
        double eye = Math.max(0.2, (double) mob.m_20192_());
        double feet = 0.2;
        // Looser test: either the feet ray or the eye ray hitting a block is enough.
        return blockedAtHeight(lvl, from, to, feet) || blockedAtHeight(lvl, from, to, eye);
    }

    private static boolean blockedAtHeight(Level lvl, Vec3 from, Vec3 to, double h) {
        // Both ends are raised by the same offset, so the ray runs to the threat point at that
        // same offset, not to any particular part of the threat.
        Vec3 f = from.m_82520_(0.0, h, 0.0);
        Vec3 t = to.m_82520_(0.0, h, 0.0);
        net.minecraft.world.phys.BlockHitResult hit = lvl.m_45547_(new net.minecraft.world.level.ClipContext(
            f, t, net.minecraft.world.level.ClipContext.Block.COLLIDER,
            net.minecraft.world.level.ClipContext.Fluid.NONE, null
        ));
        // Clipping uses collision shapes, ignores fluids and has no entity context; only a block
        // hit counts as blocked.
        return hit.m_6662_() == net.minecraft.world.phys.HitResult.Type.BLOCK;
    }

    /**
     * Count how many of five test directions (toward the threat, and rotated by +/-45 and +/-90 degrees)
     * are fully occluded from the hiding position.
     * Helps ensure spot provides multi-angle protection.
     */
    private static int countBlockedAngles(Level lvl, Vec3 hidePos, Vec3 threatPos, Mob mob) {
        int blockedCount = 0;
        // The result ranges from 0 to 5, one for each offset.
        double[] angleOffsets = {0, Math.PI / 4, -Math.PI / 4, Math.PI / 2, -Math.PI / 2}; // Direct + slight variations
        double offsetDist = 3.0; // Test ray length
        
        for (double angleOffset : angleOffsets) {
            // Calculate test direction from hidePos to threat, rotated by angleOffset
            double dx = threatPos.f_82479_ - hidePos.f_82479_;
            double dz = threatPos.f_82481_ - hidePos.f_82481_;
            // atan2 with z then x matches the cos for x and sin for z used below, so an offset of
            // 0 points straight at the threat.
            double baseAngle = Math.atan2(dz, dx);
            double testAngle = baseAngle + angleOffset;
            
            // Test threat position from the rotated angle
            Vec3 testThreatPos = new Vec3(
                hidePos.f_82479_ + Math.cos(testAngle) * offsetDist,
                threatPos.f_82480_,
                hidePos.f_82481_ + Math.sin(testAngle) * offsetDist
            );
            
            if (occludedAllHeights(mob, lvl, hidePos, testThreatPos)) {
                blockedCount++;
            }
        }
        return blockedCount;
    }

    /**
     * Public accessor for counting enclosed sides.
     */
    public static int countEnclosedSidesPublic(Level lvl, BlockPos ground) {
        return countEnclosedSides(lvl, ground);
    }

    /**
     * Count cardinal neighbours of the ground block that have a non-air block at ground level or one above.
     * Returns 0-4.
     */
    private static int countEnclosedSides(Level lvl, BlockPos ground) {
        int enclosedCount = 0;
        // The order of the four sides does not affect the count.
        Direction[] horizontalDirs = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};
        
        for (Direction dir : horizontalDirs) {
            BlockPos adjacent = ground.m_121945_(dir);
            // Check if there's a solid block at ground level or one above
            if (!lvl.m_8055_(adjacent).m_60795_() 
                || !lvl.m_8055_(adjacent.m_7494_()).m_60795_()) {
                enclosedCount++;
            }
        }
        return enclosedCount;
    }
}
