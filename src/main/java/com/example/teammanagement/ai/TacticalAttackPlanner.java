/*
 * Computes an attacker's destination around a target and returns it with a mode, route style and
 * short reason. pincerPlan puts a standoff point short of the target along the anchor's facing,
 * then shifts it sideways for the left or right lane. onslaughtPlan either stops short on the
 * actor's direct line or swings out to one side. All direction math is horizontal, and every
 * result takes the target's height; no state is kept between calls.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.orders.TeamOrders;

import net.minecraft.world.phys.Vec3;

/**
 * Deterministic geometry helper for coordinated kill-pressure lanes.
 */
public final class TacticalAttackPlanner {
    private static final double EPSILON = 1.0E-6D;

    private TacticalAttackPlanner() {}

    public enum Mode {
        PINCER_LEFT,
        PINCER_MIDDLE,
        PINCER_RIGHT,
        ONSLAUGHT_FAST,
        ONSLAUGHT_SURPRISE,
        MELEE_ENTRY
    }

    public enum RouteStyle {
        FASTEST,
        FLANK,
        SURPRISE,
        MELEE
    }

    public record AttackPlan(Vec3 destination, Mode mode, RouteStyle style, String reason) {}

    public static AttackPlan pincerPlan(Mode mode,
                                        Vec3 actorPos,
                                        Vec3 anchorPos,
                                        Vec3 targetPos,
                                        double flankDistance,
                                        double standoffDistance) {
        Mode effectiveMode = isPincerMode(mode) ? mode : Mode.PINCER_MIDDLE;
        // Null positions cascade: the target defaults to the origin, the anchor to the target, and
        // the actor to the anchor.
        Vec3 target = nonNull(targetPos, Vec3.f_82478_);
        Vec3 anchor = nonNull(anchorPos, target);
        Vec3 actor = nonNull(actorPos, anchor);
        // Facing from anchor to target. If the anchor sits on the target horizontally, the
        // actor-to-target direction is used instead, and if that is degenerate too, +Z.
        Vec3 targetFromAnchor = horizontalDirection(anchor, target, horizontalDirection(actor, target, new Vec3(0.0D, 0.0D, 1.0D)));
        // Horizontal perpendicular (z, 0, -x), so a facing of (0,0,1) gives (1,0,0).
        Vec3 right = new Vec3(targetFromAnchor.f_82481_, 0.0D, -targetFromAnchor.f_82479_);
        double safeFlank = Math.max(0.0D, flankDistance);
        double safeStandoff = Math.max(0.0D, standoffDistance);

        // Example: anchor (0,0,0), target (0,64,10) and standoff 3 give facing (0,0,1) and the
        // point (0,64,7). With flank 5, the left lane becomes (-5,64,7) and the right lane
        // (5,64,7).
        Vec3 destination = target.m_82546_(targetFromAnchor.m_82490_(safeStandoff));
        RouteStyle style = RouteStyle.FASTEST;
        String reason = "direct pressure lane";
        if (effectiveMode == Mode.PINCER_LEFT) {
            destination = destination.m_82546_(right.m_82490_(safeFlank));
            style = RouteStyle.FLANK;
            reason = "left flank lane";
        } else if (effectiveMode == Mode.PINCER_RIGHT) {
            destination = destination.m_82549_(right.m_82490_(safeFlank));
            style = RouteStyle.FLANK;
            reason = "right flank lane";
        }
        // Height comes from the target, so the actor's and anchor's heights never affect the
        // result.
        return new AttackPlan(withY(destination, target.f_82480_), effectiveMode, style, reason);
    }

    public static AttackPlan onslaughtPlan(Mode mode,
                                           Vec3 actorPos,
                                           Vec3 targetPos,
                                           double approachDistance) {
        // Only an explicit surprise mode takes the lateral path; every other value, null included,
        // becomes fast.
        Mode effectiveMode = mode == Mode.ONSLAUGHT_SURPRISE ? Mode.ONSLAUGHT_SURPRISE : Mode.ONSLAUGHT_FAST;
        Vec3 target = nonNull(targetPos, Vec3.f_82478_);
        Vec3 actor = nonNull(actorPos, target);
        Vec3 direct = horizontalDirection(actor, target, new Vec3(0.0D, 0.0D, 1.0D));
        Vec3 destination = target.m_82546_(direct.m_82490_(Math.max(0.0D, approachDistance)));
        if (effectiveMode == Mode.ONSLAUGHT_SURPRISE) {
            Vec3 right = new Vec3(direct.f_82481_, 0.0D, -direct.f_82479_);
            // The sign of the actor's offset projected on the right vector picks the side, and a
            // zero projection counts as the right side (+1).
            double side = actor.m_82546_(target).m_82526_(right) >= 0.0D ? 1.0D : -1.0D;
            // Example: approachDistance 8 gives lateral 8 and standoff 6, while approachDistance 1
            // is lifted to lateral 4 and standoff 2.
            double lateral = Math.max(4.0D, approachDistance);
            double standoff = Math.max(2.0D, approachDistance * 0.75D);
            destination = target.m_82546_(direct.m_82490_(standoff)).m_82549_(right.m_82490_(side * lateral));
            return new AttackPlan(withY(destination, target.f_82480_), effectiveMode, RouteStyle.SURPRISE, "lateral surprise approach");
        }
        return new AttackPlan(withY(destination, target.f_82480_), effectiveMode, RouteStyle.FASTEST, "fast direct approach");
    }

    public static boolean isPincerMode(Mode mode) {
        return mode == Mode.PINCER_LEFT || mode == Mode.PINCER_MIDDLE || mode == Mode.PINCER_RIGHT;
    }

    public static Mode pincerModeForPlank(TeamOrders.PincerPlank plank) {
        if (plank == TeamOrders.PincerPlank.LEFT) return Mode.PINCER_LEFT;
        if (plank == TeamOrders.PincerPlank.RIGHT) return Mode.PINCER_RIGHT;
        return Mode.PINCER_MIDDLE;
    }

    private static Vec3 nonNull(Vec3 value, Vec3 fallback) {
        return value != null ? value : fallback;
    }

    /**
     * The y component is dropped, so a target straight above or below counts as degenerate. In
     * that case the fallback is used, itself flattened and normalised, or +Z when it is also near
     * zero.
     */
    private static Vec3 horizontalDirection(Vec3 from, Vec3 to, Vec3 fallback) {
        Vec3 delta = to.m_82546_(from);
        Vec3 horizontal = new Vec3(delta.f_82479_, 0.0D, delta.f_82481_);
        if (horizontal.m_82556_() <= EPSILON) {
            Vec3 fallbackHorizontal = new Vec3(fallback.f_82479_, 0.0D, fallback.f_82481_);
            if (fallbackHorizontal.m_82556_() <= EPSILON) return new Vec3(0.0D, 0.0D, 1.0D);
            return fallbackHorizontal.m_82541_();
        }
        return horizontal.m_82541_();
    }

    private static Vec3 withY(Vec3 value, double y) {
        return new Vec3(value.f_82479_, y, value.f_82481_);
    }
}
