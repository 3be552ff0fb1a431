package com.example.teammanagement.mixin;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.ai.FireDisciplineController;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamParticipationPolicy;
import com.example.teammanagement.util.SuppressionDummyUtil;

import java.lang.reflect.Field;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.RangedAttackGoal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin to force ranged attack for suppression targets.
 * Hooks canContinueToUse() and tick() to force the seeTime field for suppression targets.
 * Also cancels tick() to stop firing during HOLD_FIRE.
 * 
 * NOTE: Uses require=0 so a missing target method does not crash the game.
 * If the mixin fails to apply, suppression mode may not work but mod won't crash.
 */
@Mixin(RangedAttackGoal.class)
public class RangedAttackGoalMixin {
    
    // Flag to track if mixin has been logged (done once)
    private static boolean mixinLogged = false;
    
    /**
     * Log mixin execution once, then force seeTime for suppression targets
     */
    @Inject(method = "canContinueToUse", at = @At("HEAD"), require = 0)
    private void onCanContinueToUse(CallbackInfoReturnable<Boolean> cir) {
        // The flag is shared with the tick hook, so only whichever hook runs first logs, and only
        // if debug is on at that moment.
        if (!mixinLogged) {
            mixinLogged = true;
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.info("[RangedAttackMixin] ★★★ MIXIN EXECUTING - ACTIVE! ★★★");
            }
        }
        // Forcing here as well keeps the goal from ending between ticks while the target is out of
        // sight.
        forceRangedAttackForSuppressionTarget();
    }
    
    @Inject(method = "tick", at = @At("HEAD"), require = 0, cancellable = true)
    private void onTickStart(CallbackInfo ci) {
        // Log once
        if (!mixinLogged) {
            mixinLogged = true;
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.info("[RangedAttackMixin] ★★★ MIXIN EXECUTING - ACTIVE! ★★★");
            }
        }

        Mob host = findHostMob();
        // Hold fire is checked first and wins over suppression; a cancelled tick also skips the
        // seeTime forcing.
        if (host != null && FireDisciplineController.applyHoldFire(host)) {
            // Cancel the vanilla tick so it doesn't fire/shoot this tick
            ci.cancel();
            return;
        }

        // Vanilla tick proceeds after seeTime is forced for suppression targets.
        forceRangedAttackForSuppressionTarget();
    }
    
    private boolean isSuppressionTarget(LivingEntity entity, Mob host) {
        if (entity == null || host == null) return false;
        
        // Check for suppression dummy
        if (SuppressionDummyUtil.isSuppressionDummy(entity)) {
            return true;
        }
        
        // Check for negative team ID (suppression target)
        int entityTeam = TeamManager.getTeamId(entity.m_20148_());
        int mobTeam = TeamManager.getTeamId(host.m_20148_());
        // Same pairing as the sensing check: team 3 pairs with a target id of -4.
        if (mobTeam > 0 && entityTeam == -(mobTeam + 1)) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Force seeTime to a high value when targeting a suppression target,
     * so the goal treats the target as seen.
     */
    private void forceRangedAttackForSuppressionTarget() {
        Mob host = findHostMob();
        if (host == null) return;
        
        // Only enforce on squad participants
        if (!TeamParticipationPolicy.isSquadParticipant(host)) return;
        
        LivingEntity currentTarget = host.m_5448_();
        if (currentTarget == null || !isSuppressionTarget(currentTarget, host)) return;
        
        // Only when the team is in SUPPRESSION mode
        try {
            int teamId = TeamManager.getTeamId(host.m_20148_());
            TeamOrders.Order order = TeamOrders.getOrder(teamId);
            if (order != TeamOrders.Order.SUPPRESSION) {
                 return;
            }
        } catch (Throwable t) { /* Ignore */ }

        
        Integer oldSeeTime = null;
        try {
            Field fSee = null;
            Class<?> c = this.getClass();
            // Walks up the class chain trying both names and stops at the first found. If neither
            // exists, nothing is written, yet the debug line still reports "?" -> 20.
            while (c != null && fSee == null) {
                try { fSee = c.getDeclaredField("seeTime"); } catch (Throwable e) {}
                if (fSee == null) {
                    try { fSee = c.getDeclaredField("seeTimeTicks"); } catch (Throwable e) {}
                }
                c = c.getSuperclass();
            }
            
            if (fSee != null) {
                fSee.setAccessible(true);
                try {
                    oldSeeTime = (Integer) fSee.get(this);
                } catch (Throwable ignored) {}
                // Written on every call while the conditions hold, so the count is reset to 20
                // rather than growing.
                fSee.set(this, 20);
            }
            
            // Logged only when host.f_19797_ is a multiple of 40.
            if (TeamConfig.COMMON.debug.get() && host.f_19797_ % 40 == 0) {
                TeamManagementMod.LOGGER.info("[SuppressionFix] RANGED: {} targeting {} - seeTime: {} -> {}", 
                    host.m_7755_().getString(), currentTarget.m_7755_().getString(),
                    oldSeeTime != null ? oldSeeTime : "?", 20);
            }
        } catch (Throwable ignored) {}
    }
    
    /**
     * Returns the first non-null field whose declared type is Mob or a subclass, searching this
     * class and then its superclasses. getDeclaredFields has no fixed order, so with several such
     * fields the pick is not fixed. Returns null when none is found or reflection fails.
     */
    private Mob findHostMob() {
        try {
            Class<?> c = this.getClass();
            while (c != null) {
                for (Field f : c.getDeclaredFields()) {
                    if (Mob.class.isAssignableFrom(f.getType())) {
                        f.setAccessible(true);
                        Object val = f.get(this);
                        if (val instanceof Mob m) return m;
                    }
                }
                c = c.getSuperclass();
            }
        } catch (Throwable ignored) {}
        return null;
    }
}
