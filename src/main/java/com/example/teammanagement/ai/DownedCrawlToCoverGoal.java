/*
 * Drives a downed teammate mob each tick while it stays downed. Every tick it first drops combat
 * state. It then holds still if it is being revived, if a player revive is active, or if a free
 * teammate is close enough for a Field Revive; otherwise it crawls by navigation toward a cover
 * point from TacticalCoverPlanner, away from the threat. The cover point lives in coverPos and is
 * kept inside the world border by clampToWorldBorder. It is mirrored into the tag from
 * NbtKeys.persistent under the tm_downed_cover_* keys and sent to same-team players through
 * sendCoverPos. Cover searches are throttled to one per 20 ticks and syncs to one per 10 ticks,
 * using the two tick stamps.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.downed.DownedMovementPolicy;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Crawl movement for downed teammates.
 *
 * Contract:
 * - Runs only when DownedManager.isDowned(mob) and Downed is enabled.
 * - Clears combat targets every tick and crawls towards a safety cover away from the threat.
 * - Holds still while being revived, or while a free teammate nearby can perform a Field Revive.
 * - The chosen cover is synced to nearby team players and stored in persistent NBT.
 */
public class DownedCrawlToCoverGoal extends Goal {
    private final Mob mob;

    /** Runtime safety-cover target; mirrored into persistent NBT when synced. */
    private Vec3 coverPos;

    // Throttling
    private long lastCoverPickTick = -9999;
    /**
     * Like lastCoverPickTick, this starts at -9999 so the first throttle comparison passes at
     * once. For example, a current time of 0 gives a gap of 9999.
     */
    private long lastCoverSendTick = -9999;
    /**
     * Records the threat UUID seen when a cover search last ran. It is cleared to null on start.
     */
    private UUID lastThreatId;

    /**
     * Inset in blocks from each border edge, used when clamping both the cover point and the
     * waypoint. clampToWorldBorder also falls back to 0.75 for a non-positive or non-finite
     * margin.
     */
    private static final double SAFETY_BORDER_MARGIN = 0.75D;

    public DownedCrawlToCoverGoal(Mob mob) {
        this.mob = mob;
        // Registers MOVE and LOOK for this goal, so goals needing the same flags cannot run
        // alongside it while the mob is downed.
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // Four gates run in order: the level check, the global Downed switch, per-mob eligibility,
        // then the downed state itself. Any failing gate keeps the goal idle.
        if (mob.m_9236_().m_5776_()) return false;
        if (!DownedManager.isEnabled()) return false;
        if (!DownedManager.isEligible(mob)) return false;
        return DownedManager.isDowned(mob);
    }

    @Override
    public boolean m_8045_() {
        // While downed, keep updating. Cover finding is throttled inside tick.
        return m_8036_();
    }

    @Override
    public void m_8056_() {
        // Each new downed spell starts with no cover and with both stamps reset, so the first tick
        // may search for and sync a cover immediately.
        coverPos = null;
        lastCoverPickTick = -9999;
        lastCoverSendTick = -9999;
        lastThreatId = null;

        // Wipes any marker left in NBT from an earlier spell. A failure here is swallowed, so
        // start-up continues to clearCombat.
        try {
            net.minecraft.nbt.CompoundTag tag = com.example.teammanagement.util.NbtKeys.persistent(mob);
            tag.m_128379_("tm_downed_cover_has", false);
            tag.m_128473_("tm_downed_cover_x");
            tag.m_128473_("tm_downed_cover_y");
            tag.m_128473_("tm_downed_cover_z");
        } catch (Throwable ignored) {
        }

        clearCombat();
    }

    @Override
    public void m_8041_() {
        // Stops navigation, sends hasPos=false so team clients drop the marker, then erases the
        // NBT copy. Each step has its own try, so a failure in one does not skip the others.
        coverPos = null;
        try { mob.m_21573_().m_26573_(); } catch (Throwable ignored) {}
        try { sendCoverPos(false, null); } catch (Throwable ignored) {}
        try {
            net.minecraft.nbt.CompoundTag tag = com.example.teammanagement.util.NbtKeys.persistent(mob);
            tag.m_128379_("tm_downed_cover_has", false);
            tag.m_128473_("tm_downed_cover_x");
            tag.m_128473_("tm_downed_cover_y");
            tag.m_128473_("tm_downed_cover_z");
        } catch (Throwable ignored) {}
    }

    @Override
    public void m_8037_() {
        // Keep it hard-capped: do not allow crawl to chain into other combat behaviors.
        clearCombat();

        // now stays 0 if reading the game time fails, and every throttle comparison below then
        // uses 0 as the current time.
        long now = 0L;
        try { now = mob.m_9236_().m_46467_(); } catch (Throwable ignored) {}

        // If a helper is actively reviving this downed teammate, do NOT move at all.
        if (com.example.teammanagement.downed.ReviveManager.isBeingRevived(mob.m_20148_(), now)) {
            // Stops navigation, passes zeros to the movement setters and keeps only the middle
            // (vertical) component of the current velocity. Horizontal drift ends without
            // overriding vertical motion.
            try { mob.m_21573_().m_26573_(); } catch (Throwable ignored) {}
            try { mob.m_21566_().m_24988_(0f, 0f); } catch (Throwable ignored) {}
            try { mob.m_7910_(0f); } catch (Throwable ignored) {}
            try {
                net.minecraft.world.phys.Vec3 v = mob.m_20184_();
                if (v != null) mob.m_20334_(0.0, v.f_82480_, 0.0);
                else mob.m_20334_(0.0, 0.0, 0.0);
            } catch (Throwable ignored) {}
            return;
        }

        // Primary threat: last attacker, falling back to the current target.
        LivingEntity threat = null;
        // The last attacker is taken even if it is not alive, which blocks the fallback to the
        // target. Each later use rechecks m_6084_ before relying on it.
        try { threat = mob.m_21188_(); } catch (Throwable ignored) {}
        if (threat == null) {
            try {
                LivingEntity t = mob.m_5448_();
                if (t != null && t.m_6084_()) threat = t;
            } catch (Throwable ignored) {}
        }

        // Feed threats to MaliceHeatmap even while downed (best-effort).
        try {
            if (threat != null && threat.m_6084_()) {
                MaliceHeatmap.markEnemy(mob.m_9236_(), threat);
            }
        } catch (Throwable ignored) {}

        // While a Field Revive can reach this downed mob, do NOT displace it.
        // Release any safety-cover marker so we don't fight the helper.
        try {
            // A mob already within 3 blocks of its stored marker is not held here. It goes on to
            // the normal path, where being near coverPos stops navigation anyway.
            if (tm_shouldSkipCoverForFieldRevive() && !tm_isAtCoverMarker()) {
                try { mob.m_21573_().m_26573_(); } catch (Throwable ignored) {}
                try {
                    net.minecraft.world.phys.Vec3 v = mob.m_20184_();
                    if (v != null) mob.m_20334_(0.0, v.f_82480_, 0.0);
                    else mob.m_20334_(0.0, 0.0, 0.0);
                } catch (Throwable ignored) {}

                // had records whether NBT carried a marker before clearing. A hasPos=false message
                // is then sent only when a marker existed in memory or in NBT, not on every held
                // tick.
                boolean had = false;
                try {
                    net.minecraft.nbt.CompoundTag tag = com.example.teammanagement.util.NbtKeys.persistent(mob);
                    had = tag.m_128471_("tm_downed_cover_has");
                    tag.m_128379_("tm_downed_cover_has", false);
                    tag.m_128473_("tm_downed_cover_x");
                    tag.m_128473_("tm_downed_cover_y");
                    tag.m_128473_("tm_downed_cover_z");
                } catch (Throwable ignored2) {
                    had = false;
                }
                if (coverPos != null || had) {
                    coverPos = null;
                    try { sendCoverPos(false, null); } catch (Throwable ignored) {}
                }
                return;
            }
        } catch (Throwable ignored) {}

        // Downed Player Revive: while a player is actively reviving this downed teammate,
        // do NOT displace it at all.
        try {
            // This check runs after the Field Revive hold. A player revive therefore freezes the
            // mob even when no teammate is nearby, but it leaves any marker in place.
            if (com.example.teammanagement.downed.ReviveManager.isPlayerReviveActive(mob.m_20148_(), now)) {
                try { mob.m_21573_().m_26573_(); } catch (Throwable ignored) {}
                try {
                    net.minecraft.world.phys.Vec3 v = mob.m_20184_();
                    if (v != null) mob.m_20334_(0.0, v.f_82480_, 0.0);
                    else mob.m_20334_(0.0, 0.0, 0.0);
                } catch (Throwable ignored) {}
                return;
            }
        } catch (Throwable ignored) {}


        UUID threatId = null;
        try { threatId = threat != null ? threat.m_20148_() : null; } catch (Throwable ignored) { threatId = null; }

        boolean threatChanged = false;
        if (threatId != null) {
            threatChanged = (lastThreatId == null) || !lastThreatId.equals(threatId);
        }

        // Keep an existing cover inside the world border and note whether it is far away.
        boolean farAway = false;
        if (coverPos != null) {
            try {
                // The cover is re-clamped each tick because the border can change after the cover
                // was chosen.
                coverPos = clampToWorldBorder(coverPos, SAFETY_BORDER_MARGIN);
                farAway = mob.m_20182_().m_82557_(coverPos) >= 24.0 * 24.0;
            } catch (Throwable ignored) {
                farAway = false;
            }
        }

        // 1) Find / refresh safety-cover (throttled)
        if (coverPos == null) {
            // Searches at most every 20 ticks, and the tick returns without moving while it waits.
            // The stamp is set before searching, so a failed search also waits; for example, a
            // miss at tick 100 retries at tick 120.
            if ((now - lastCoverPickTick) < 20) {
                return;
            }
            lastCoverPickTick = now;
            if (threatId != null) {
                lastThreatId = threatId;
            }

            double radius = TeamConfig.COMMON.fleeCoverSearchRadius.get();
            int minH = TeamConfig.COMMON.fleeCoverMinBlockingHeight.get();
            int samples = TeamConfig.COMMON.fleeCoverMaxSamples.get();
            // With no live threat, a threat point is derived as the mob's position minus 4 times
            // m_20154_. The planner still gets a direction to hide from.
            net.minecraft.world.phys.Vec3 threatPos = (threat != null && threat.m_6084_())
                    ? threat.m_20182_()
                    : mob.m_20182_().m_82546_(mob.m_20154_().m_82490_(4.0));

            java.util.Optional<com.example.teammanagement.ai.TacticalCoverPlanner.CoverPlan> found = TacticalCoverPlanner.findSoloCover(
                    mob,
                    com.example.teammanagement.ai.TacticalCoverPlanner.Mode.DOWNED,
                    mob.m_20182_(),
                    threatPos,
                    radius,
                    minH,
                    samples
            );
            // An empty Optional leaves coverPos null. The tick then returns at the null check
            // below and retries after the throttle.
            coverPos = found.map(com.example.teammanagement.ai.TacticalCoverPlanner.CoverPlan::position).orElse(null);
            if (coverPos != null) {
                coverPos = clampToWorldBorder(coverPos, SAFETY_BORDER_MARGIN);
            }
        }

        // Sync safety-cover marker to team clients with light throttling.
        if (coverPos != null && (now - lastCoverSendTick) >= 10) {
            // The marker is resent every 10 ticks rather than once, so players who come within
            // range later still receive it. The NBT copy is rewritten at the same time.
            lastCoverSendTick = now;
            try { sendCoverPos(true, coverPos); } catch (Throwable ignored) {}
            // Also store in persistent NBT
            try {
                net.minecraft.nbt.CompoundTag tag = com.example.teammanagement.util.NbtKeys.persistent(mob);
                tag.m_128379_("tm_downed_cover_has", true);
                tag.m_128347_("tm_downed_cover_x", coverPos.f_82479_);
                tag.m_128347_("tm_downed_cover_y", coverPos.f_82480_);
                tag.m_128347_("tm_downed_cover_z", coverPos.f_82481_);
            } catch (Throwable ignored) {
            }
        }
        if (coverPos == null) {
            return;
        }

        // d2 is a squared distance, so 1.0 means within 1 block. Inside that range the mob stops
        // navigation and waits at cover.
        double d2 = mob.m_20182_().m_82557_(coverPos);
        if (d2 <= 1.0) {
            try { mob.m_21573_().m_26573_(); } catch (Throwable ignored) {}
            return;
        }

        // Goal-based crawl: always use navigation.
        double speed = 0.35;
        try { speed = (double) TeamConfig.COMMON.downedCrawlSpeed.get(); } catch (Throwable ignored) {}
        // The configured speed, or 0.35 if reading it fails, is passed through
        // DownedMovementPolicy before navigation uses it.
        speed = DownedMovementPolicy.sanitizeCrawlNavSpeed(speed);

        net.minecraft.world.phys.Vec3 moveTarget = coverPos;
        // NodeRouter may return an intermediate waypoint; if it fails, the cover itself is the
        // target. The waypoint is clamped on its own because it is not the already-clamped cover
        // point.
        try { moveTarget = NodeRouter.getWaypoint(mob, coverPos); } catch (Throwable ignored) { moveTarget = coverPos; }
        try { moveTarget = clampToWorldBorder(moveTarget, SAFETY_BORDER_MARGIN); } catch (Throwable ignored) { moveTarget = coverPos; }
        // clampToWorldBorder returns null only for null input, so this else branch covers a null
        // waypoint from NodeRouter.
        if (moveTarget != null) {
            TacticalCoverPlanner.moveToCover(mob, moveTarget, speed);
        } else {
            TacticalCoverPlanner.moveToCover(mob, coverPos, speed);
        }

        // Keep looking at the threat while crawling.
        if (threat != null && threat.m_6084_()) {
            // Turns the head toward the threat with 30-degree limits, so the mob keeps facing it
            // while navigation carries it toward cover.
            try { mob.m_21563_().m_24960_(threat, 30.0F, 30.0F); } catch (Throwable ignored) {}
        }
    }

    /**
     * Whether to hold position instead of crawling to cover, so a free teammate nearby can perform a Field Revive.
     * Keeps cover while this mob was recently hurt by an active threat.
     */
    private boolean tm_shouldSkipCoverForFieldRevive() {
        // Falls back to 10 blocks for a negative, zero, NaN or infinite configured range. The
        // !(acquire > 0.0) test alone already rejects NaN.
        double acquire = 10.0;
        try { acquire = TeamConfig.COMMON.downedFieldReviveAcquireRange.get(); } catch (Throwable ignored) {}
        if (!(acquire > 0.0) || Double.isNaN(acquire) || Double.isInfinite(acquire)) acquire = 10.0;

        int hurtCooldown = 40;
        try { hurtCooldown = TeamConfig.COMMON.downedFieldReviveTargetHurtCooldownTicks.get(); } catch (Throwable ignored) {}
        // A negative cooldown becomes 0, which turns off both the self-hurt check below and the
        // teammate hurt filter in tm_wasRecentlyHurtByThreat.
        if (hurtCooldown < 0) hurtCooldown = 0;

        // Recently hurt by the *current* threat: keep cover, even if teammates are nearby.
        if (hurtCooldown > 0) {
            boolean threatActive = false;
            try {
                LivingEntity attacker = mob.m_21188_();
                threatActive = (attacker != null && attacker.m_6084_());
                if (threatActive) {
                    double ad2 = Double.MAX_VALUE;
                    // ad2 is squared. If it cannot be read, MAX_VALUE leaves line of sight as the
                    // only way to keep the threat active.
                    try { ad2 = attacker.m_20280_(mob); } catch (Throwable ignored) { ad2 = Double.MAX_VALUE; }
                    boolean los = false;
                    try {
                        if (attacker instanceof Mob am) {
                            // When the attacker is a Mob, sight is tested in both directions and
                            // either direction counts.
                            los = DetectionUtil.hasSmartLineOfSight(am, mob) || DetectionUtil.hasSmartLineOfSight(mob, attacker);
                        } else {
                            los = DetectionUtil.hasSmartLineOfSight(mob, attacker);
                        }
                    } catch (Throwable ignored) {
                        los = false;
                    }
                    // Consider "active" only if it can actually matter (nearby or currently has LOS).
                    if (!(los || ad2 <= 32.0 * 32.0)) threatActive = false;
                }
            } catch (Throwable ignored) {
                threatActive = false;
            }
            if (threatActive) {
                try {
                    int last = mob.m_21213_();
                    // f_19797_ minus m_21213_ gives the ticks since the last hurt. With a cooldown
                    // of 40, a hurt at tick 1000 checked at tick 1030 gives 30, which is within
                    // 40, so cover is kept and the method returns false.
                    if ((mob.f_19797_ - last) <= hurtCooldown) {
                        return false;
                    }
                } catch (Throwable ignored) {}
            }
        }

        int teamId = 0;
        try { teamId = com.example.teammanagement.team.TeamManager.getTeamId(mob.m_20148_()); } catch (Throwable ignored) { teamId = 0; }
        // A mob with no positive team id has no teammates to revive it, so it never holds for a
        // Field Revive.
        if (teamId <= 0) return false;

        if (!(mob.m_9236_() instanceof net.minecraft.server.level.ServerLevel level)) return false;
        // The search box grows the mob's bounding box by acquire on every side.
        AABB box = mob.m_20191_().m_82400_(acquire);

        boolean useTickCache = false;
        try {
            useTickCache = TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfTickEntityCacheEnabled.get();
        } catch (Throwable ignored) {
            useTickCache = false;
        }

        // The cache path queries by position and radius rather than by box, so the loop re-tests
        // each result against box. The cached list may also hold living entities that are not Mob,
        // which are skipped.
        List<? extends LivingEntity> living = useTickCache
                ? com.example.teammanagement.perf.TickEntityQueryCache.getLiving(level, mob.m_20182_(), acquire, 16, 512)
                : level.m_6443_(Mob.class, box, e -> e != null && e.m_6084_() && e != mob);
        // Returns true at the first teammate that is alive, not downed and not recently hurt by a
        // hostile attacker. An empty list falls through to false.
        for (LivingEntity le : living) {
            if (!(le instanceof Mob other)) continue;
            if (other == mob || !other.m_6084_()) continue;
            if (useTickCache && !other.m_20191_().m_82381_(box)) continue;

            // Only teammates can help.
            try {
                if (com.example.teammanagement.team.TeamManager.getTeamId(other.m_20148_()) != teamId) continue;
            } catch (Throwable ignored) { continue; }

            // Ignore downed teammates.
            try { if (DownedManager.isEligible(other) && DownedManager.isDowned(other)) continue; } catch (Throwable ignored) { continue; }

            // Skip teammates that were recently hurt by a hostile attacker.
            if (tm_wasRecentlyHurtByThreat(other, teamId, hurtCooldown)) continue;

            // At least one free, standing teammate nearby: hold position for the revive.
            return true;
        }

        return false;
    }

    /**
     * Best-effort: was the given mob hurt within hurtCooldown ticks by a hostile (non-team, non-allied) attacker?
     */
    private static boolean tm_wasRecentlyHurtByThreat(Mob m, int teamId, int hurtCooldown) {
        if (m == null) return false;
        if (hurtCooldown <= 0) return false;

        // Integer.MIN_VALUE marks an unreadable hurt stamp and yields false.
        int last = Integer.MIN_VALUE;
        try { last = m.m_21213_(); } catch (Throwable ignored) { last = Integer.MIN_VALUE; }
        if (last == Integer.MIN_VALUE) return false;
        // More ticks since the last hurt than hurtCooldown means the hurt is not recent.
        if ((m.f_19797_ - last) > hurtCooldown) return false;

        LivingEntity attacker = null;
        try { attacker = m.m_21188_(); } catch (Throwable ignored) { attacker = null; }
        if (attacker == null || !attacker.m_6084_()) {
            // If we can't identify the attacker, treat it as hostile.
            return true;
        }

        try {
            // If either team id is 0, the alliance test is skipped. Damage from a teamless
            // attacker therefore counts as hostile unless the two ids match.
            int attackerTeam = com.example.teammanagement.team.TeamManager.getTeamId(attacker.m_20148_());
            // Damage from a teammate does not count.
            if (attackerTeam == teamId) return false;

            // Damage from an ally that is not secretly hostile does not count.
            if (teamId != 0 && attackerTeam != 0 && AllianceManager.isAllied(teamId, attackerTeam)
                    && !AllianceManager.isSecretHostile(teamId, attackerTeam)) {
                return false;
            }

            // True enemy (or unknown allegiance): treat as active threat.
            return true;
        } catch (Throwable ignored) {
            // Any failure while resolving allegiance treats the teammate as threatened, so it is
            // not counted as a free helper.
            return true;
        }
    }

    /**
     * Reads the stored NBT marker rather than coverPos, so it still answers when coverPos is null.
     * A squared distance of 9 or less (within 3 blocks) counts as at the marker; a missing flag or
     * any failure returns false.
     */
    private boolean tm_isAtCoverMarker() {
        try {
            net.minecraft.nbt.CompoundTag tag = com.example.teammanagement.util.NbtKeys.persistent(mob);
            if (!tag.m_128471_("tm_downed_cover_has")) return false;
            double x = tag.m_128459_("tm_downed_cover_x");
            double y = tag.m_128459_("tm_downed_cover_y");
            double z = tag.m_128459_("tm_downed_cover_z");
            net.minecraft.world.phys.Vec3 p = new net.minecraft.world.phys.Vec3(x, y, z);
            return mob.m_20182_().m_82557_(p) <= (3.0 * 3.0);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Pulls x and z inside the border inset by margin and leaves y unchanged. It returns the same
     * instance when nothing moves. For example, a border from -100 to 100 on x with margin 0.75
     * turns x=105 into 99.25.
     */
    private net.minecraft.world.phys.Vec3 clampToWorldBorder(net.minecraft.world.phys.Vec3 candidate, double margin) {
        if (candidate == null) return null;
        if (!(margin > 0.0) || Double.isNaN(margin) || Double.isInfinite(margin)) margin = 0.75D;

        try {
            if (!(mob.m_9236_() instanceof net.minecraft.server.level.ServerLevel sl)) return candidate;
            net.minecraft.world.level.border.WorldBorder border = sl.m_6857_();
            if (border == null) return candidate;

            double size = border.m_61959_();
            if (!(size > 0.0) || Double.isNaN(size) || Double.isInfinite(size)) return candidate;

            // Do not force-pull entities into the vanilla mega-border.
            if (size >= 5.9999967E7D) return candidate;

            // Do not disturb environments while the border is actively shrinking down to a tiny end-zone.
            net.minecraft.world.level.border.BorderStatus st;
            try {
                st = border.m_61954_();
            } catch (Throwable ignored) {
                st = null;
            }
            if (st == net.minecraft.world.level.border.BorderStatus.SHRINKING && size <= 8.0D) {
                return candidate;
            }

            double minX = border.m_61955_() + margin;
            double maxX = border.m_61957_() - margin;
            double minZ = border.m_61956_() + margin;
            double maxZ = border.m_61958_() - margin;
            // A border narrower than twice the margin makes min exceed max, so both bounds
            // collapse to their midpoint. For example, -0.5+0.75 and 0.5-0.75 give 0.25 and -0.25,
            // which meet at 0.
            if (minX > maxX) {
                double mid = (minX + maxX) * 0.5D;
                minX = mid;
                maxX = mid;
            }
            if (minZ > maxZ) {
                double mid = (minZ + maxZ) * 0.5D;
                minZ = mid;
                maxZ = mid;
            }

            double x = candidate.f_82479_;
            double z = candidate.f_82481_;
            if (x < minX) x = minX;
            if (x > maxX) x = maxX;
            if (z < minZ) z = minZ;
            if (z > maxZ) z = maxZ;

            if (x == candidate.f_82479_ && z == candidate.f_82481_) {
                return candidate;
            }
            return new net.minecraft.world.phys.Vec3(x, candidate.f_82480_, z);
        } catch (Throwable ignored) {
            return candidate;
        }
    }

    /**
     * Runs on start and on every tick. It passes null and false to the two combat setters, then
     * calls m_5810_ when m_6117_ is true. The two tries are separate, so a failure in the first
     * still lets the second run.
     */
    private void clearCombat() {
        try {
            mob.m_6710_(null);
            mob.m_21561_(false);
        } catch (Throwable ignored) {
        }
        try {
            if (mob.m_6117_()) {
                mob.m_5810_();
            }
        } catch (Throwable ignored) {
        }
    }


    /**
     * Sends the marker state to each online player with the same positive team id, in the same
     * level and within 128 blocks (squared 16384). With hasPos false or a null pos, the
     * coordinates are sent as zeros.
     */
    private void sendCoverPos(boolean hasPos, net.minecraft.world.phys.Vec3 pos) {
        if (mob == null) return;
        if (!(mob.m_9236_() instanceof net.minecraft.server.level.ServerLevel)) return;
        net.minecraft.server.MinecraftServer server = mob.m_9236_().m_7654_();
        if (server == null) return;
        int teamId = com.example.teammanagement.team.TeamManager.getTeamId(mob.m_20148_());
        if (teamId <= 0) return;

        double x = 0.0, y = 0.0, z = 0.0;
        if (hasPos && pos != null) {
            x = pos.f_82479_;
            y = pos.f_82480_;
            z = pos.f_82481_;
        }

        for (net.minecraft.server.level.ServerPlayer sp : server.m_6846_().m_11314_()) {
            if (sp == null) continue;
            try {
                if (com.example.teammanagement.team.TeamManager.getTeamId(sp.m_20148_()) != teamId) continue;
            } catch (Throwable ignored) {
                continue;
            }
            if (sp.m_9236_() != mob.m_9236_()) continue;
            try {
                // If the distance check throws, the player is not skipped and still receives the
                // message.
                if (sp.m_20280_(mob) > 128.0 * 128.0) continue;
            } catch (Throwable ignored) {
            }
            com.example.teammanagement.network.NetworkHandler.sendTo(
                    sp,
                    new com.example.teammanagement.network.msg.S2CDownedCoverPos(mob.m_19879_(), hasPos, x, y, z)
            );
        }
    }
}
