/*
 * Vets each target change of a mob and cancels the event to keep the mob from switching to a
 * disallowed target. The checks run in order, and the first match decides. A bleeding player
 * ignored by PlayerReviveCompat is refused for any mob, and a mob with team 0 is left untouched.
 * The mob's own suppression stand is then allowed, while teammates and allies not marked secretly
 * hostile are refused. Targets with team Integer.MIN_VALUE are allowed. Other targets must pass
 * ReactionController's reaction window, and with preventPassiveTargeting on, a target with team 0
 * is only allowed when it was the last to hurt the mob.
 */
package com.example.teammanagement.team;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.ai.ReactionController;
import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.compat.PlayerReviveCompat;
import com.example.teammanagement.config.TeamConfig;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Prevent friendly fire and enforce reaction windows during targeting sets.
 */
public final class TeamTargetingEvents {
    private TeamTargetingEvents() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        if (!(event.getEntity() instanceof Mob mob)) return;
        LivingEntity newTarget = event.getNewTarget();
        // A null new target, meaning the mob drops its target, is never blocked.
        if (newTarget == null) return;
        // This runs before the team lookup, so it also applies to mobs that TeamManager does not
        // manage.
        if (newTarget instanceof Player pl && PlayerReviveCompat.shouldIgnoreBleedingPlayerAsMobTarget(pl)) {
            event.setCanceled(true);
            return;
        }

        int mobTeam = TeamManager.getTeamId(mob.m_20148_());
        // An unmanaged mob keeps vanilla targeting, with no reaction delay and no passive rule.
        if (mobTeam == 0) return; // not managed

        int targetTeam = TeamManager.getTeamId(newTarget.m_20148_());

        // DEBUG: Log if this is the target we're looking for
        if ("Suppression Target".equals(newTarget.m_7755_().getString()) && TeamConfig.COMMON.debug.get()) {
            TeamManagementMod.LOGGER.debug("[Targeting] DEBUG: Suppression Target UUID={}, targetTeam={}, mobTeam={}",
                newTarget.m_20148_(), targetTeam, mobTeam);
        }

        // Allow targeting of own team's suppression armorstand, checked before any friendly fire blocks.
        // The armorstand has targetTeam = -(shooterTeam + 1).
        if (targetTeam == -(mobTeam + 1)) {
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.debug("[Targeting] Allowing targeting of team's own suppression armorstand: mobTeam={}, targetTeam={}", 
                    mobTeam, targetTeam);
            }
            return;
        }

        // Direct team match - never target teammates
        if (targetTeam != 0 && targetTeam == mobTeam) {
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.debug("[Targeting] {} blocked from targeting teammate {}", mob.m_7755_().getString(), newTarget.m_7755_().getString());
            }
            event.setCanceled(true);
            return;
        }

        // Block targeting allies
        if (targetTeam != 0 && AllianceManager.isAllied(mobTeam, targetTeam) && !AllianceManager.isSecretHostile(mobTeam, targetTeam)) {
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.debug("[Targeting] {} blocked from targeting ally {}", mob.m_7755_().getString(), newTarget.m_7755_().getString());
            }
            event.setCanceled(true);
        }

        // Allow targeting of suppression team entities
        if (targetTeam == Integer.MIN_VALUE) {
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.debug("[Targeting] Allowing targeting of suppression team entity {}", newTarget.m_7755_().getString());
            }
            return;
        }

        // soft enforcement: require reaction latency before engaging enemies
        if (!ReactionController.canReactToEnemy(mob, newTarget)) {
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.debug("[Targeting] {} delaying reaction to {} (reaction window)", mob.m_7755_().getString(), newTarget.m_7755_().getString());
            }
            event.setCanceled(true);
            return;
        }
        
        // Prevent passive targeting of non-team entities if enabled
        if (TeamConfig.COMMON.preventPassiveTargeting.get() && targetTeam == 0) {
            // Allow self-defense: if mob was last hurt by this target
            boolean isSelfDefense = false;
            // Any Throwable while reading the attacker is swallowed, and the target then counts as
            // not self-defence.
            try {
                LivingEntity lastHurtBy = mob.m_21188_();
                // The comparison is by reference, so only the same entity instance counts as
                // self-defence.
                isSelfDefense = lastHurtBy != null && lastHurtBy == newTarget;
            } catch (Throwable ignored) {}
            
            if (!isSelfDefense) {
                if (TeamConfig.COMMON.debug.get()) {
                    TeamManagementMod.LOGGER.debug("[Targeting] {} blocked from targeting non-team entity {}", mob.m_7755_().getString(), newTarget.m_7755_().getString());
                }
                event.setCanceled(true);
            }
        }
    }
}
