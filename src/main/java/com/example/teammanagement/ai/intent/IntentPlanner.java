/*
 * Decides for each planning request whether a mob uses intent A* or plain ground A*. buildContext
 * gathers the mob's state and updates IntentState as it goes. intentWanted then checks cooldown,
 * config and triggers. selectPlanner runs IntentAStar and records success or failure, so repeated
 * failures put the mob on cooldown. Each selection carries a reason string naming the branch
 * taken.
 */
package com.example.teammanagement.ai.intent;

import com.example.teammanagement.ai.WalkabilityGraph;
import com.example.teammanagement.config.TeamConfig;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public final class IntentPlanner {

    public enum PlannerKind {
        GROUND_ASTAR,
        INTENT_ASTAR
    }

    private IntentPlanner() {}

    /**
     * When intent A* fails and fallback is off, the result is INTENT_ASTAR with null edges.
     * Callers must therefore handle missing edges for either kind.
     */
    public static PlannerSelection selectPlanner(Mob mob, BlockPos start, BlockPos goal, IntentContext ctx) {
        if (!intentWanted(ctx)) {
            return new PlannerSelection(PlannerKind.GROUND_ASTAR, null, ctx != null ? ctx.skipReason : null);
        }

        RoleAwareCostModel.Role role = RoleAwareCostModel.detect(mob);
        List<WalkabilityGraph.GraphEdge> edges = IntentAStar.search(mob, start, goal, role, ctx);

        if (edges != null && !edges.isEmpty()) {
            IntentState.recordShortcutSuccess(mob);
            return new PlannerSelection(PlannerKind.INTENT_ASTAR, edges, "intent_success");
        }

        // Intent A* failed — check fallback config
        IntentState.recordShortcutFailure(mob, getCurrentTick(mob));
        boolean fallback = isFallbackEnabled();
        return fallback
            ? new PlannerSelection(PlannerKind.GROUND_ASTAR, null, "intent_failed_fallback")
            : new PlannerSelection(PlannerKind.INTENT_ASTAR, null, "intent_failed_no_fallback");
    }

    private static boolean isFallbackEnabled() {
        try {
            return TeamConfig.COMMON.intentFallbackToGroundAStar.get();
        } catch (Exception e) {
            // An unreadable config turns fallback on.
            return true;
        }
    }

    /**
     * The order of checks matters. Cooldown wins over both the config and every trigger, and it
     * keeps its "cooldown" reason. The triggers are a moved target, a recent ground failure,
     * enough stuck time, or, in combat, a target more than 1.5 above within 16 blocks or more than
     * 2 below within 12. Example: in combat, a target 3 above and 10 away qualifies.
     */
    static boolean intentWanted(IntentContext ctx) {
        if (ctx == null) return false;

        if (ctx.skipReason != null && ctx.skipReason.equals("cooldown")) return false;
        if (isConfigDisabled()) { ctx.skipReason = "disabled"; return false; }
        if (ctx.targetMovedSignificantly) return true;
        if (ctx.groundAStarFailedRecently) return true;

        int stuckThreshold = getStuckThreshold();
        if (ctx.stuckTicks >= stuckThreshold) return true;

        if (ctx.inCombat && ctx.targetVerticalDiff > 1.5 && ctx.targetHorizontalDist < 16.0) return true;
        if (ctx.inCombat && ctx.targetVerticalDiff < -2.0 && ctx.targetHorizontalDist < 12.0) return true;

        ctx.skipReason = "not_wanted";
        return false;
    }

    private static boolean isConfigDisabled() {
        try {
            return !TeamConfig.COMMON.intentPathfindingEnabled.get();
        } catch (Exception e) {
            // An unreadable config leaves intent planning enabled.
            return false;
        }
    }

    private static int getStuckThreshold() {
        try {
            return TeamConfig.COMMON.intentStuckTickThreshold.get();
        } catch (Exception e) {
            return STUCK_THRESHOLD_TICKS;
        }
    }

    /**
     * This method has side effects: it records the new target and position in IntentState. A
     * second call in the same tick with the same target therefore reports no significant move. It
     * returns null for a null mob or target.
     */
    public static IntentContext buildContext(Mob mob, Vec3 target,
                                             boolean inCombat, boolean targetInBuilding) {
        if (mob == null || target == null) return null;

        long now = getCurrentTick(mob);
        boolean onCooldown = IntentState.isOnCooldown(mob, now);
        boolean groundAStarFailed = IntentState.groundAStarFailedRecently(mob, now);
        boolean targetMoved = IntentState.targetMovedSignificantly(mob, target);
        int stuckTicks = getStuckTicks(mob);
        double dy = target.f_82480_ - mob.m_20186_();
        double horizontalDist = Math.sqrt(
            (target.f_82479_ - mob.m_20185_()) * (target.f_82479_ - mob.m_20185_()) +
            (target.f_82481_ - mob.m_20189_()) * (target.f_82481_ - mob.m_20189_()));

        IntentContext ctx = new IntentContext(mob, target, inCombat, targetInBuilding,
            stuckTicks, targetMoved, groundAStarFailed, dy, horizontalDist);

        if (onCooldown) {
            ctx.skipReason = "cooldown";
        }

        return ctx;
    }

    private static long getCurrentTick(Mob mob) {
        if (mob == null || mob.m_9236_() == null) return 0;
        return mob.m_9236_().m_46467_();
    }

    private static int getStuckTicks(Mob mob) {
        if (mob == null || mob.m_9236_() == null) return 0;
        long now = mob.m_9236_().m_46467_();
        // The position must be updated before the read, or the stuck count lags by one call.
        IntentState.updatePosition(mob, now);
        return IntentState.getStuckTicks(mob);
    }

    public record PlannerSelection(PlannerKind kind, List<WalkabilityGraph.GraphEdge> edges, String reason) {}

    /**
     * Used only when the configured threshold cannot be read.
     */
    private static final int STUCK_THRESHOLD_TICKS = 40;
}
