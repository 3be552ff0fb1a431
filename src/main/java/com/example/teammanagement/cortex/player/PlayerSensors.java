package com.example.teammanagement.cortex.player;

import com.example.teammanagement.ai.CoverFinder;
import com.example.teammanagement.ai.WorldBorderHelper;
import com.example.teammanagement.cortex.CortexSensors;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.training.TrainingIsolation;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.Vec3;

/**
 * PlayerSensors.java — builds a CortexSensors.State for a player. Fields that
 * aren't readily available from a player entity (shield/ammo/weaponType) get
 * fixed defaults.
 */
public final class PlayerSensors {

    private PlayerSensors() {}

    /**
     * A State is always returned. For a null player it keeps the State defaults.
     */
    public static CortexSensors.State sense(ServerPlayer player) {
        CortexSensors.State s = new CortexSensors.State();
        if (player == null) return s;

        // Health in [0,1]
        s.healthPercent = player.m_21223_() / player.m_21233_();

        // Shield and ammo are not read for players; use fixed defaults.
        s.shieldPercent = 0.0;
        s.hasAmmo = true;          // Default to armed

        // Nearest threat
        LivingEntity enemy = findNearestEnemy(player);
        // When no enemy is found, enemyDistance is set to -1 as the "none" marker.
        if (enemy != null && enemy.m_6084_()) {
            double dist = player.m_20270_(enemy);
            s.enemyDistance = dist;
            // Approximation: enemy is looking at me if his look direction and the
            // direction from him to me have a high dot product.
            Vec3 targetLook = enemy.m_20154_().m_82541_();
            Vec3 delta = player.m_20182_().m_82546_(enemy.m_20182_());
            // This guards normalising a near-zero offset when both stand on the same spot;
            // enemyLookingAtMe then keeps its default. A dot above 0.8 means within about 37
            // degrees of the enemy's view direction.
            if (delta.m_82556_() > 1.0e-6) {
                Vec3 toPlayer = delta.m_82541_();
                s.enemyLookingAtMe = targetLook.m_82526_(toPlayer) > 0.8;
            }
            // Y delta as proxy for high-ground.
            s.hasHighGround = (player.m_20186_() > enemy.m_20186_() + 1.5);
            // Battery Shield detection: read persistent data (no compile dep on BatteryShield)
            s.enemyShielded = enemy.getPersistentData().m_128457_("battery_shield:value") > 0;
        } else {
            s.enemyDistance = -1.0;
        }

        // Outnumbered check (rough: count alive nearby enemies vs allies)
        int teamId = TeamManager.getTeamId(player.m_20148_());
        // Teamless players (id 0 or below) skip this and keep the default isOutnumbered. This
        // search uses a 15-block box, smaller than the 40 used for the nearest enemy.
        if (teamId > 0) {
            List<LivingEntity> nearby = player.m_9236_().m_45976_(
                    LivingEntity.class, player.m_20191_().m_82400_(15.0));
            int allies = 0, enemies = 0;
            for (LivingEntity e : nearby) {
                if (e == player || !e.m_6084_()) continue;
                // Skip entities in different training arenas (no cross-arena contact)
                if (TrainingIsolation.shouldDenyCrossArenaInteraction(player, e)) continue;
                if (TeamManager.getTeamId(e.m_20148_()) == teamId) allies++;
                else enemies++;
            }
            // allies excludes the player, so allies + 1 is the player's side. With 1 ally, 3
            // enemies is outnumbered and 2 is not.
            s.isOutnumbered = enemies > allies + 1;
        }

        // Environment: water, border.
        s.isTouchingWater = player.m_20069_();
        if (player.m_9236_() instanceof ServerLevel level) {
            WorldBorder border = level.m_6857_();
            double dist = WorldBorderHelper.computeSignedDistance(
                    border, player.m_20185_(), player.m_20189_());
            s.isNearBorder = dist < 3.0;
        }

        // Weapon type is not mapped for players; leave as "unknown".
        s.weaponType = "unknown";

        s.isChasingScent = false; // Bots only

        // Enclosure level sampled at the ground below the player's position.
        s.enclosureLevel = 0;
        if (player.m_9236_() instanceof ServerLevel level) {
            BlockPos ground = CoverFinder
                    .findGroundForSensors(level, player.m_20183_());
            if (ground != null) {
                s.enclosureLevel = CoverFinder
                        .countEnclosedSidesPublic(level, ground);
            }
        }

        return s;
    }

    /**
     * Find nearest living enemy of the player: an entity of another team, or any
     * entity if the player has no team.
     */
    private static LivingEntity findNearestEnemy(ServerPlayer player) {
        // The team rules match PlayerSession.findNearestEnemy outside arenas. Here, arena
        // filtering goes through TrainingIsolation, so the two methods can pick different enemies.
        int teamId = TeamManager.getTeamId(player.m_20148_());
        List<LivingEntity> nearby = player.m_9236_().m_45976_(
                LivingEntity.class, player.m_20191_().m_82400_(40.0));
        LivingEntity closest = null;
        double minDist = Double.MAX_VALUE;
        for (LivingEntity e : nearby) {
            if (e == player || !e.m_6084_() || e.m_213877_()) continue;
            // Skip entities in different training arenas
            if (TrainingIsolation.shouldDenyCrossArenaInteraction(player, e)) continue;
            int otherTeam = TeamManager.getTeamId(e.m_20148_());
            // A player with a team skips teammates and teamless entities
            if (teamId > 0 && otherTeam == teamId) continue;
            if (teamId > 0 && otherTeam <= 0) continue;
            double d = player.m_20270_(e);
            if (d < minDist) { minDist = d; closest = e; }
        }
        return closest;
    }
}
