/*
 * apply clears a mob's target, navigation, movement input and horizontal velocity, strips the
 * revive tags, cancels its revive sessions and downed state, and then removes matching goals from
 * both goal selectors. Each step sits in its own try block, so one failure does not skip the steps
 * after it. restore reads two persistent boolean flags, runs the NoAI-clearing call only when
 * shouldClearNoAiOnRestore allows it, and then passes both keys to m_128473_. apply writes neither
 * flag, so their values come from whoever stores them.
 */
package com.example.teammanagement.team;

import com.example.teammanagement.ai.DownedCrawlToCoverGoal;
import com.example.teammanagement.ai.DownedReviveAllyGoal;
import com.example.teammanagement.ai.EdgeClearReportGoal;
import com.example.teammanagement.ai.EdgeReportThreatGoal;
import com.example.teammanagement.ai.FallbackFleeUnseenAttackerGoal;
import com.example.teammanagement.ai.LookAtLastAttackerGoal;
import com.example.teammanagement.ai.LookAtSoundGoal;
import com.example.teammanagement.ai.MobLeaderDirectiveGoal;
import com.example.teammanagement.ai.MovementAbilityGoal;
import com.example.teammanagement.ai.TeamAmbushGoal;
import com.example.teammanagement.ai.TeamEnemyTargetGoal;
import com.example.teammanagement.ai.TeamFearSuppressionGoal;
import com.example.teammanagement.ai.TeamFocusTargetGoal;
import com.example.teammanagement.ai.TeamLookoutGoal;
import com.example.teammanagement.ai.TeamMarchGoal;
import com.example.teammanagement.ai.TeamMeleeFinishGoal;
import com.example.teammanagement.ai.TeamOnslaughtGoal;
import com.example.teammanagement.ai.TeamPincerGoal;
import com.example.teammanagement.ai.TeamRegroupGoal;
import com.example.teammanagement.ai.TeamRetreatGoal;
import com.example.teammanagement.ai.TeamSuppressionGoal;
import com.example.teammanagement.ai.TeamTacticalAnalysisGoal;
import com.example.teammanagement.ai.TeamTriangulationGoal;
import com.example.teammanagement.ai.WorldBorderNudgeGoal;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.downed.ReviveManager;
import com.example.teammanagement.util.NbtKeys;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.phys.Vec3;

/**
 * Stops a mob's team-managed task execution without a full AI shutdown (NoAI),
 * so gravity and collisions are preserved.
 */
public final class DeserterQuarantine {
    private DeserterQuarantine() {}

    /**
     * Only the pair (true, false) returns true; a mob that was already NoAI before quarantine is
     * left as it was.
     */
    public static boolean shouldClearNoAiOnRestore(boolean quarantineAppliedNoAi, boolean previousNoAi) {
        // If quarantine set NoAI and the entity was not previously NoAI, clear it when restored.
        return quarantineAppliedNoAi && !previousNoAi;
    }

    /**
     * This is constantly false, so a caller that records it as the applied flag makes restore skip
     * the clearing call.
     */
    public static boolean shouldApplyNoAiOnQuarantine() {
        // Never remove AI brain entirely.
        return false;
    }

    public static void apply(Mob mob) {
        // A null mob is a no-op, and the same holds in restore and removeManagedGoals.
        if (mob == null) return;

        // Drop the target and stop movement.
        try {
            mob.m_6710_(null);
        } catch (Throwable ignored) {}
        try {
            mob.m_21573_().m_26573_();
        } catch (Throwable ignored) {}
        try {
            mob.m_21566_().m_24988_(0.0f, 0.0f);
        } catch (Throwable ignored) {}
        try {
            mob.m_7910_(0.0f);
        } catch (Throwable ignored) {}

        // Do NOT force NoAI / gravity / collidable changes here.

        // Zero horizontal motion only.
        try {
            // Only the middle component of the velocity is kept, and the null check guards the
            // read before it is reused.
            Vec3 velocity = mob.m_20184_();
            if (velocity != null) {
                mob.m_20334_(0.0, velocity.f_82480_, 0.0);
            }
        } catch (Throwable ignored) {}

        // Remove our reviving tags.
        try {
            mob.m_20137_("tm_reviving");
        } catch (Throwable ignored) {}
        try {
            mob.m_20137_("tm_reviving_lock");
        } catch (Throwable ignored) {}

        // Cancel/cleanup downed-related sessions including revive session if exists.
        try {
            // Sessions are looked up by the UUID that the mob's m_20148_ returns.
            ReviveManager.cancelRevivesInvolving(mob.m_20148_());
        } catch (Throwable ignored) {}
        try {
            DownedManager.clearDowned(mob);
        } catch (Throwable ignored) {}

        // Remove our managed goals.
        removeManagedGoals(mob);
    }

    public static void restore(Mob mob) {
        if (mob == null) return;

        // Both flags are read before either key is handed to m_128473_, so the decision sees the
        // stored values.
        CompoundTag tag = NbtKeys.persistent(mob);
        boolean applied = tag.m_128471_("tm_deserter_quarantine_no_ai_applied");
        boolean previousNoAi = tag.m_128471_("tm_deserter_quarantine_previous_no_ai");
        if (shouldClearNoAiOnRestore(applied, previousNoAi)) {
            try {
                mob.m_21557_(false);
            } catch (Throwable ignored) {}
        }

        // This runs whether or not the clearing branch did, so the flags are always processed
        // after the check.
        tag.m_128473_("tm_deserter_quarantine_no_ai_applied");
        tag.m_128473_("tm_deserter_quarantine_previous_no_ai");
    }

    public static void removeManagedGoals(Mob mob) {
        if (mob == null) return;
        try {
            // Matches are collected first and removed in a second loop, so the selector's
            // collection is not changed while it is being iterated.
            List<Goal> toRemove = new ArrayList<>();

            for (WrappedGoal wrapped : mob.f_21345_.m_148105_()) {
                Goal goal = wrapped.m_26015_();
                if (isManagedGoal(goal)) {
                    toRemove.add(goal);
                }
            }
            for (Goal goal : toRemove) {
                mob.f_21345_.m_25363_(goal);
            }
        } catch (Throwable ignored) {}

        // This is the same pass for the f_21346_ selector, in its own try so that a failure on
        // f_21345_ does not skip it.
        try {
            List<Goal> toRemove = new ArrayList<>();
            for (WrappedGoal wrapped : mob.f_21346_.m_148105_()) {
                Goal goal = wrapped.m_26015_();
                if (isManagedGoal(goal)) {
                    toRemove.add(goal);
                }
            }
            for (Goal goal : toRemove) {
                mob.f_21346_.m_25363_(goal);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * The instanceof checks also match subclasses of the listed goal types; a null goal is never
     * managed.
     */
    private static boolean isManagedGoal(Goal goal) {
        if (goal == null) return false;

        if (goal instanceof DownedCrawlToCoverGoal
                || goal instanceof DownedReviveAllyGoal
                || goal instanceof EdgeClearReportGoal
                || goal instanceof EdgeReportThreatGoal
                || goal instanceof FallbackFleeUnseenAttackerGoal
                || goal instanceof LookAtLastAttackerGoal
                || goal instanceof LookAtSoundGoal
                || goal instanceof MobLeaderDirectiveGoal
                || goal instanceof MovementAbilityGoal
                || goal instanceof TeamAmbushGoal
                || goal instanceof TeamEnemyTargetGoal
                || goal instanceof TeamFearSuppressionGoal
                || goal instanceof TeamFocusTargetGoal
                || goal instanceof TeamLookoutGoal
                || goal instanceof TeamMarchGoal
                || goal instanceof TeamMeleeFinishGoal
                || goal instanceof TeamOnslaughtGoal
                || goal instanceof TeamPincerGoal
                || goal instanceof TeamRegroupGoal
                || goal instanceof TeamRetreatGoal
                || goal instanceof TeamSuppressionGoal
                || goal instanceof TeamTacticalAnalysisGoal
                || goal instanceof TeamTriangulationGoal
                || goal instanceof WorldBorderNudgeGoal) {
            return true;
        }

        // Goals from the external sound_attract AI package are stripped as well.
        String name = goal.getClass().getName();
        // A prefix match on the fully qualified name also covers nested classes and subpackages
        // under that package.
        return name.startsWith("com.example.soundattract.ai.");
    }
}
