package com.example.teammanagement.compat;

import com.example.teammanagement.network.NetworkHandler;
import com.example.teammanagement.network.msg.S2CDownedCoverPos;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.util.NbtKeys;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.BorderStatus;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side bleeding "cover" search.
 *
 * <p>Goal: when a player is in PlayerRevive bleeding state, try to find a reachable hidden position
 * near the player that is behind cover from the current threat direction.</p>
 *
 * <p>This is intentionally best-effort and lightweight; it is called on the server tick loop.</p>
 */
public final class BleedingCoverManager {
    private BleedingCoverManager() {}

    private static final class Cover {
        // Last tick a recompute was started
        long lastComputeTick;
        // Last time we sent the marker to the client
        long lastSendTick;
        // Whether we sent a marker at least once since entering bleeding
        boolean sent;
        // Set once the player has reached the cover position.
        boolean anchored;
        // Whether we currently have a valid cover position.
        boolean hasPos;
        double x;
        double y;
        double z;
        // Last threat id used to compute the current cover (best-effort).
        UUID lastThreat;
    }

    /**
     * Plain HashMap. tick and clear must not run concurrently. Entries are reset by
     * clearMarkerIfNeeded, not removed, so they outlive each bleeding session.
     */
    private static final Map<UUID, Cover> COVERS = new HashMap<>();

    public static void clear() {
        COVERS.clear();
    }

    public static void tick(MinecraftServer server) {
        if (server == null) return;
        final long now = server.m_129783_().m_46467_();

        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            // Players skipped here keep any marker and persisted copy they already had.
            if (sp == null || !sp.m_6084_() || sp.m_5833_() || sp.m_7500_()) continue;

            // Only maintain cover for players who are in a team (server-side heuristic) and currently bleeding.
            int teamId;
            try {
                teamId = TeamManager.getTeamId(sp.m_20148_());
            } catch (Throwable ignored) {
                // Failure to resolve a team counts as no team, which clears the marker.
                teamId = 0;
            }
            if (teamId <= 0) {
                clearMarkerIfNeeded(sp);
                continue;
            }

            if (!PlayerReviveCompat.isPlayerBleeding(sp)) {
                clearMarkerIfNeeded(sp);
                continue;
            }

            final Cover c = COVERS.computeIfAbsent(sp.m_20148_(), k -> new Cover());

            // Threat is the revenge target (best-effort). Fallback to a directional probe.
            LivingEntity threat = null;
            try {
                threat = sp.m_21188_();
                if (threat != null && !threat.m_6084_()) threat = null;
            } catch (Throwable ignored) { threat = null; }
            final UUID threatId = threat != null ? threat.m_20148_() : null;

            boolean hasCover = c.hasPos;
            final boolean threatChanged = threatId != null && (c.lastThreat == null || !c.lastThreat.equals(threatId));

            boolean reached = false;
            boolean farAway = false;
            if (hasCover) {
                try {
                    // Ensure the target is inside the world border.
                    Vec3 clamped = clampToWorldBorder(sp.m_9236_(), new Vec3(c.x, c.y, c.z), 0.75);
                    // clampToWorldBorder returns null only for a null candidate, so the stored
                    // position is only ever replaced with a clamped copy.
                    if (clamped != null) {
                        c.x = clamped.f_82479_;
                        c.y = clamped.f_82480_;
                        c.z = clamped.f_82481_;
                    }
                    Vec3 cur = sp.m_20182_();
                    Vec3 cover = new Vec3(c.x, c.y, c.z);
                    double d2 = cur.m_82557_(cover);
                    // Require real arrival before anchoring; this makes the target feel intentional.
                    reached = d2 <= (2.0 * 2.0);
                    farAway = d2 >= (24.0 * 24.0);
                } catch (Throwable ignored) { reached = false; farAway = false; }
            }

            if (reached && hasCover) {
                c.anchored = true;
            }

            // Only recompute when we don't have a valid position yet.
            // This prevents "random reselects" while the downed player is dragging toward cover.
            final boolean needRecompute = !hasCover;

            if (needRecompute) {
                c.lastComputeTick = now;
                if (threatId != null) c.lastThreat = threatId;
                // Without a live threat, the player's position offset by that vector scaled by -4
                // stands in as the threat point.
                final Vec3 threatPos = threat != null
                        ? threat.m_20182_()
                        : sp.m_20182_().m_82546_(sp.m_20154_().m_82490_(4.0));
                // Search parameters: 8-block radius, 24 samples.
                Vec3 found = findCoverForPlayer(sp, threatPos, 8.0, 24);
                // If nothing is found, hasPos stays false, and the search runs again next tick
                // while bleeding continues.
                if (found != null) {
                    found = clampToWorldBorder(sp.m_9236_(), found, 0.75);
                    c.hasPos = true;
                    c.x = found.f_82479_;
                    c.y = found.f_82480_;
                    c.z = found.f_82481_;
                }
            }

            hasCover = c.hasPos;
            if (!hasCover) {
                // We never found a valid spot for this bleeding session; remove marker.
                clearMarkerIfNeeded(sp);
                continue;
            }

            // Persist a copy of the cover position on the player.
            try {
                // The NBT copy is rewritten on every tick that has a cover position, not only on
                // send ticks.
                CompoundTag t = NbtKeys.persistent(sp);
                t.m_128379_("tm_bleed_cover_has", true);
                t.m_128347_("tm_bleed_cover_x", c.x);
                t.m_128347_("tm_bleed_cover_y", c.y);
                t.m_128347_("tm_bleed_cover_z", c.z);
            } catch (Throwable ignored) {}

            // Broadcast about 2Hz (10 ticks) to avoid spamming packets.
            if (now - c.lastSendTick >= 10L) {
                c.lastSendTick = now;
                NetworkHandler.sendTo(sp, new S2CDownedCoverPos(sp.m_19879_(), true, c.x, c.y, c.z));
                c.sent = true;
            }
        }
    }

    private static void clearMarkerIfNeeded(ServerPlayer sp) {
        if (sp == null) return;
        Cover c = COVERS.get(sp.m_20148_());
        // The hide packet is sent only if a marker was shown. The NBT copy and Cover fields are
        // reset on every call.
        if (c != null && c.sent) {
            try {
                NetworkHandler.sendTo(sp, new S2CDownedCoverPos(sp.m_19879_(), false, 0, 0, 0));
            } catch (Throwable ignored) {}
            c.sent = false;
        }
        // Also clear persisted copy
        try {
            CompoundTag t = NbtKeys.persistent(sp);
            t.m_128379_("tm_bleed_cover_has", false);
            t.m_128473_("tm_bleed_cover_x");
            t.m_128473_("tm_bleed_cover_y");
            t.m_128473_("tm_bleed_cover_z");
        } catch (Throwable ignored) {}
        if (c != null) {
            c.hasPos = false;
            c.anchored = false;
            c.x = 0;
            c.y = 0;
            c.z = 0;
            c.lastThreat = null;
        }
    }

    /**
     * Cover logic:
     *  - Candidate points are sampled on a radius around the player (on ground where possible).
     *  - Points lying beyond the threat, as seen from the player, are rejected.
     *  - Prefer points that block line-of-sight from multiple heights (feet, body center, eye).
     */
    private static Vec3 findCoverForPlayer(Player player, Vec3 threatPos, double radius, int maxSamples) {
        final Level lvl = player.m_9236_();
        final Vec3 center = player.m_20182_();
        final Vec3 toThreat = threatPos.m_82546_(center);
        final Vec3 toThreatHoriz = new Vec3(toThreat.f_82479_, 0, toThreat.f_82481_);

        int bestScore = Integer.MIN_VALUE;
        double bestDist = Double.MAX_VALUE;
        Vec3 best = null;

        // Cheap but deterministic sampling: use golden-angle offsets.
        // This spreads samples around the circle without needing a RNG instance.
        // Make it player-dependent so multiple downed players don't share the same candidate set.
        long salt = 0L;
        try {
            salt = player.m_20148_().getLeastSignificantBits() ^ player.m_20148_().getMostSignificantBits();
        } catch (Throwable ignored) { salt = 0L; }
        // At least one sample is taken even if maxSamples is 0 or negative.
        final int samples = Math.max(1, maxSamples);
        for (int i = 0; i < samples; i++) {
            double t = (double) i;
            // The salt's low 16 bits rotate the whole pattern by a start angle in [0, 2π].
            double ang = t * 2.3999632297286535 + (double) ((salt & 0xFFFFL)) / 65535.0 * Math.PI * 2.0;
            // pseudo-random radius in [0.65..1.0] * radius (more space) driven by salt+i
            long mix = (salt * 6364136223846793005L) ^ ((long) i * 1442695040888963407L);
            // 20 bits of mix scaled to [0, 1]. With radius 8, r ranges from 5.2 to 8.0 blocks.
            double frac = (double) ((int) ((mix >>> 40) & ((1 << 20) - 1))) / (double) ((1 << 20) - 1);
            double r = radius * (0.65 + 0.35 * frac);
            double cx = center.f_82479_ + Math.cos(ang) * r;
            double cz = center.f_82481_ + Math.sin(ang) * r;

            BlockPos base = BlockPos.m_274561_(cx, center.f_82480_, cz);
            BlockPos ground = findGround(lvl, base);
            if (ground == null) continue;
            // Must have at least 1 block of headroom (player space).
            if (!lvl.m_8055_(ground.m_7494_()).m_60795_()) continue;

            Vec3 cand = Vec3.m_82512_(ground);

            // Reject candidates lying beyond the threat as seen from the player.
            Vec3 away = cand.m_82546_(threatPos);
            Vec3 awayHoriz = new Vec3(away.f_82479_, 0, away.f_82481_);
            // The direction test is skipped when either horizontal vector is near zero, e.g. a
            // threat directly above the player.
            if (toThreatHoriz.m_82556_() > 1.0e-6 && awayHoriz.m_82556_() > 1.0e-6) {
                double dot = toThreatHoriz.m_82541_().m_82526_(awayHoriz.m_82541_());
                // Broad cone so we can find something nearby even when drifting.
                if (dot > 0.20) continue;
            }

            // Prefer blocked LOS at multiple heights.
            int blocked = 0;
            if (blockedAtHeight(lvl, cand, threatPos, 0.20, player)) blocked++;
            if (blockedAtHeight(lvl, cand, threatPos, 1.00, player)) blocked++;
            // The third ray height is floored at 0.20, so it never sits below the feet ray.
            double eye = Math.max(0.20, player.m_20192_());
            if (blockedAtHeight(lvl, cand, threatPos, eye, player)) blocked++;

            // Resulting scores by blocked count: 0, 6, 16 (12+4), 28 (18+4+6).
            int score = blocked * 6;

            // Among equal scores, prefer the nearest candidate.
            double dist = cand.m_82557_(center);
            // Bigger reward: actually hiding is better.
            if (blocked >= 2) score += 4;
            if (blocked >= 3) score += 6;

            if (score > bestScore || (score == bestScore && dist < bestDist)) {
                bestScore = score;
                bestDist = dist;
                best = cand;
            }
        }

        return best;
    }

    private static BlockPos findGround(Level lvl, BlockPos start) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(start.m_123341_(), start.m_123342_(), start.m_123343_());
        int yMin = lvl.m_141937_();
        int yMax = lvl.m_151558_();

        // Search down a bit, then up a bit.
        for (int dy = 0; dy < 10; dy++) {
            // Scans the start height and 9 blocks below, then 9 above. It returns the first
            // non-empty block with an empty block above it.
            int y = start.m_123342_() - dy;
            // World height limits are exclusive, and reaching one ends that scan direction.
            if (y <= yMin || y >= yMax) break;
            p.m_142448_(y);
            if (!lvl.m_8055_(p).m_60795_() && lvl.m_8055_(p.m_7494_()).m_60795_()) {
                return p.m_7949_();
            }
        }
        for (int dy = 1; dy < 10; dy++) {
            int y = start.m_123342_() + dy;
            if (y <= yMin || y >= yMax) break;
            p.m_142448_(y);
            if (!lvl.m_8055_(p).m_60795_() && lvl.m_8055_(p.m_7494_()).m_60795_()) {
                return p.m_7949_();
            }
        }
        return null;
    }

    private static boolean blockedAtHeight(Level lvl, Vec3 from, Vec3 to, double h, Player player) {
        Vec3 f = from.m_82520_(0, h, 0);
        Vec3 t = to.m_82520_(0, h, 0);
        // Rays run from candidate to threat, both raised by h. Any collider block counts as cover,
        // and fluids are ignored.
        BlockHitResult hit = lvl.m_45547_(new ClipContext(f, t, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return hit.m_6662_() == HitResult.Type.BLOCK;
    }

    // ===== World border clamp =====

    private static Vec3 clampToWorldBorder(Level level, Vec3 candidate, double margin) {
        if (candidate == null) return null;
        if (level == null || level.m_5776_()) return candidate;
        if (!(level instanceof ServerLevel sl)) return candidate;
        // A non-positive, NaN or infinite margin falls back to 0.75.
        if (margin <= 0.0 || Double.isNaN(margin) || Double.isInfinite(margin)) {
            margin = 0.75;
        }
        try {
            WorldBorder border = sl.m_6857_();
            if (border == null) return candidate;
            double size = border.m_61959_();
            if (!(size > 0.0) || Double.isNaN(size) || Double.isInfinite(size)) return candidate;
            // Default-ish huge border.
            if (size >= 59_999_967.0) return candidate;

            BorderStatus st = null;
            try {
                st = border.m_61954_();
            } catch (Throwable ignored) {
                st = null;
            }
            // Avoid clamping during very small-border shrink animations.
            if (st == BorderStatus.SHRINKING && size <= 8.0) return candidate;

            double minX = border.m_61955_() + margin;
            double maxX = border.m_61957_() - margin;
            double minZ = border.m_61956_() + margin;
            double maxZ = border.m_61958_() - margin;
            // A border narrower than twice the margin collapses to its midpoint. For example, min
            // 0 and max 1 with margin 0.75 give 0.75 > 0.25, so both become 0.5.
            if (minX > maxX) {
                double mid = (minX + maxX) * 0.5;
                minX = mid;
                maxX = mid;
            }
            if (minZ > maxZ) {
                double mid = (minZ + maxZ) * 0.5;
                minZ = mid;
                maxZ = mid;
            }

            double x = candidate.f_82479_;
            double z = candidate.f_82481_;
            if (x < minX) x = minX;
            if (x > maxX) x = maxX;
            if (z < minZ) z = minZ;
            if (z > maxZ) z = maxZ;
            // Returns the same instance when no clamping was needed.
            if (x == candidate.f_82479_ && z == candidate.f_82481_) return candidate;
            return new Vec3(x, candidate.f_82480_, z);
        } catch (Throwable ignored) {
            return candidate;
        }
    }
}
