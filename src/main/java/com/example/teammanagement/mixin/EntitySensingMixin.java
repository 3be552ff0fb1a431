/*
 * Makes a mob's Sensing report line of sight to any living entity that counts as its suppression
 * target, so the mob treats that target as visible even when the normal check would not. A target
 * qualifies if SuppressionDummyUtil flags it as a dummy, or if its team id is the negative pairing
 * of the sensing mob's positive team id. Non-living entities and all other targets fall through to
 * the vanilla check. A tick hook logs once, in debug config only, that the mixin is running.
 */
package com.example.teammanagement.mixin;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.util.SuppressionDummyUtil;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.sensing.Sensing;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin to force line-of-sight for suppression targets.
 */
@Mixin(Sensing.class)
public class EntitySensingMixin {
    
    /**
     * This is the mob that owns this Sensing instance, used both as the source team for the
     * pairing and for tick-based log throttling.
     */
    @Shadow @Final private Mob f_26784_;
    
    // Flag to track if mixin has been logged (done once)
    private static boolean mixinLogged = false;
    
    /**
     * Log mixin execution on first tick (proof that mixin is active)
     */
    @Inject(method = "tick", at = @At("HEAD"), require = 0)
    private void onTick(CallbackInfo ci) {
        if (!mixinLogged) {
            // The flag is set before the config check, so the message is considered only on the
            // first tick seen by any Sensing instance, even if debug is off at that moment.
            mixinLogged = true;
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.info("[EntitySensingMixin] ★★★ MIXIN EXECUTING - ACTIVE! ★★★");
            }
        }
    }
    
    @Inject(method = "hasLineOfSight", at = @At("HEAD"), cancellable = true, require = 0)
    private void onHasLineOfSight(Entity target, CallbackInfoReturnable<Boolean> cir) {
        // Only process if target is a LivingEntity (not projectiles)
        if (target instanceof LivingEntity livingTarget) {
            if (isSuppressionTarget(livingTarget)) {
                // Setting the return value on this cancellable head injection ends hasLineOfSight
                // with true, skipping the vanilla check entirely.
                cir.setReturnValue(true);
                
                // Log every 40 ticks for verification
                if (f_26784_.f_19797_ % 40 == 0) {
                    if (TeamConfig.COMMON.debug.get()) {
                        TeamManagementMod.LOGGER.debug("[EntitySensingMixin] Forcing LoS=true for {} -> suppression target {}",
                            f_26784_.m_7755_().getString(), livingTarget.m_7755_().getString());
                    }
                }
            }
        }
    }
    
    private boolean isSuppressionTarget(LivingEntity entity) {
        if (entity == null || f_26784_ == null) return false;
        
        // Check for suppression dummy
        if (SuppressionDummyUtil.isSuppressionDummy(entity)) {
            return true;
        }
        
        // Check for negative team ID (suppression target)
        int targetTeam = TeamManager.getTeamId(entity.m_20148_());
        int sourceTeam = TeamManager.getTeamId(f_26784_.m_20148_());
        // Team ids pair as T and -(T+1), so a mob on team 3 treats an entity on team -4 as its
        // target; a mob whose team id is zero or below never matches this way.
        return sourceTeam > 0 && targetTeam == -(sourceTeam + 1);
    }
}
