/*
 * Keeps a gunner's cover-and-peek cycle in a CompoundTag as per-axis coordinates and tick
 * deadlines, so the cycle carries across ticks. beginCoverCycle writes the cover point, a sideways
 * peek point, a hide deadline followed by a peek deadline, and a skirmish target at the cover
 * until the hide ends. coverTarget and peekTarget read these back. clear drops the cover, peek and
 * timing keys but leaves the skirmish keys in place.
 */
package com.example.teammanagement.ai;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

public final class GunnerCombatPostureController {
    private GunnerCombatPostureController() {}

    public static final String TAG_COVER_X = "TM_GunCoverX";
    public static final String TAG_COVER_Y = "TM_GunCoverY";
    public static final String TAG_COVER_Z = "TM_GunCoverZ";
    public static final String TAG_PEEK_X = "TM_GunCoverPeekX";
    public static final String TAG_PEEK_Y = "TM_GunCoverPeekY";
    public static final String TAG_PEEK_Z = "TM_GunCoverPeekZ";
    public static final String TAG_HIDE_UNTIL = "TM_GunCoverHideUntil";
    public static final String TAG_PEEK_UNTIL = "TM_GunCoverPeekUntil";
    public static final String TAG_COOLDOWN_UNTIL = "TM_GunCoverCooldownUntil";
    public static final String TAG_SKIRMISH_UNTIL = "TM_GunSkirmishUntil";
    public static final String TAG_SKIRMISH_X = "TM_GunSkirmishX";
    public static final String TAG_SKIRMISH_Y = "TM_GunSkirmishY";
    public static final String TAG_SKIRMISH_Z = "TM_GunSkirmishZ";

    private static final double PEEK_OFFSET = 1.15D;

    /**
     * The peek window follows the hide window. Both lengths are raised to at least 1: with
     * now=100, hideTicks=0 and peekTicks=20, hideUntil is 101 and peekUntil is 121. A null target
     * makes the peek point equal to the cover.
     */
    public static void beginCoverCycle(CompoundTag tag, Vec3 cover, Vec3 target, boolean strafeRight,
            long nowTick, int hideTicks, int peekTicks) {
        if (tag == null || cover == null)
            return;
        int hide = Math.max(1, hideTicks);
        int peek = Math.max(1, peekTicks);
        Vec3 peekTarget = computePeekTarget(cover, target, strafeRight);
        long hideUntil = nowTick + hide;
        long peekUntil = hideUntil + peek;
        putVec(tag, TAG_COVER_X, TAG_COVER_Y, TAG_COVER_Z, cover);
        putVec(tag, TAG_PEEK_X, TAG_PEEK_Y, TAG_PEEK_Z, peekTarget);
        tag.m_128356_(TAG_HIDE_UNTIL, hideUntil);
        tag.m_128356_(TAG_PEEK_UNTIL, peekUntil);
        setSkirmishTarget(tag, cover, hideUntil);
    }

    /**
     * True only when all three cover keys are present; a partial set counts as no anchor.
     */
    public static boolean hasCoverAnchor(CompoundTag tag) {
        return tag != null && tag.m_128441_(TAG_COVER_X) && tag.m_128441_(TAG_COVER_Y)
                && tag.m_128441_(TAG_COVER_Z);
    }

    public static Vec3 coverTarget(CompoundTag tag) {
        return readVec(tag, TAG_COVER_X, TAG_COVER_Y, TAG_COVER_Z);
    }

    public static Vec3 peekTarget(CompoundTag tag) {
        return readVec(tag, TAG_PEEK_X, TAG_PEEK_Y, TAG_PEEK_Z);
    }

    /**
     * Overwrites any earlier skirmish deadline and position.
     */
    public static void setSkirmishTarget(CompoundTag tag, Vec3 target, long untilTick) {
        if (tag == null || target == null)
            return;
        tag.m_128356_(TAG_SKIRMISH_UNTIL, untilTick);
        putVec(tag, TAG_SKIRMISH_X, TAG_SKIRMISH_Y, TAG_SKIRMISH_Z, target);
    }

    /**
     * The skirmish keys are not removed, so a skirmish target set by beginCoverCycle outlives the
     * clear.
     */
    public static void clear(CompoundTag tag) {
        if (tag == null)
            return;
        tag.m_128473_(TAG_COVER_X);
        tag.m_128473_(TAG_COVER_Y);
        tag.m_128473_(TAG_COVER_Z);
        tag.m_128473_(TAG_PEEK_X);
        tag.m_128473_(TAG_PEEK_Y);
        tag.m_128473_(TAG_PEEK_Z);
        tag.m_128473_(TAG_HIDE_UNTIL);
        tag.m_128473_(TAG_PEEK_UNTIL);
        tag.m_128473_(TAG_COOLDOWN_UNTIL);
    }

    // Offsets the cover point sideways, perpendicular to the line towards the target.
    private static Vec3 computePeekTarget(Vec3 cover, Vec3 target, boolean strafeRight) {
        if (target == null)
            return cover;
        double dx = target.f_82479_ - cover.f_82479_;
        double dz = target.f_82481_ - cover.f_82481_;
        double len = Math.sqrt(dx * dx + dz * dz);
        // If the target is at the same horizontal position as the cover, no sideways direction
        // exists, so the cover point itself is returned.
        if (len < 1.0E-6D)
            return cover;
        double side = strafeRight ? 1.0D : -1.0D;
        // Uses the horizontal perpendicular (-dz, dx) scaled to 1.15. For cover (0,64,0) and
        // target (10,64,0): dx=10, dz=0, len=10, so strafing right gives (0,64,1.15) and strafing
        // left gives (0,64,-1.15). Height is kept.
        double px = (-dz / len) * PEEK_OFFSET * side;
        double pz = (dx / len) * PEEK_OFFSET * side;
        return new Vec3(cover.f_82479_ + px, cover.f_82480_, cover.f_82481_ + pz);
    }

    private static void putVec(CompoundTag tag, String xKey, String yKey, String zKey, Vec3 value) {
        tag.m_128347_(xKey, value.f_82479_);
        tag.m_128347_(yKey, value.f_82480_);
        tag.m_128347_(zKey, value.f_82481_);
    }

    private static Vec3 readVec(CompoundTag tag, String xKey, String yKey, String zKey) {
        // If any axis key is missing, this returns Vec3.f_82478_ rather than null, so callers get
        // a vector with no signal of absence.
        if (tag == null || !tag.m_128441_(xKey) || !tag.m_128441_(yKey) || !tag.m_128441_(zKey))
            return Vec3.f_82478_;
        return new Vec3(tag.m_128459_(xKey), tag.m_128459_(yKey), tag.m_128459_(zKey));
    }
}
