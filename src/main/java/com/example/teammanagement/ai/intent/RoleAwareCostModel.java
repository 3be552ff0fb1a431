/*
 * Sorts a mob into a combat role and scales path edge costs by that role. Climbs, windows and
 * drops become cheaper for the roles expected to use them, and edge kinds without a rule keep
 * their base cost.
 */
package com.example.teammanagement.ai.intent;

import com.example.teammanagement.ai.WalkabilityGraph;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;

public final class RoleAwareCostModel {

    public enum Role { RANGED, MELEE, FLANKER, NEUTRAL }

    private RoleAwareCostModel() {}

    public static double modifyCost(WalkabilityGraph.GraphEdge edge, Mob mob, BlockPos from, Role role, IntentContext ctx) {
        // The edge's height change from the node it leaves; only the climb rule uses it.
        int dy = edge.to.m_123342_() - from.m_123342_();
        double cost = edge.cost;

        switch (edge.kind) {
            case CLIMB_UP -> {
                // Ranged mobs get the discount only on climbs of 3 or more, so a climb of 3 with
                // cost 4 becomes 2.8. Flankers get 0.85 on any climb.
                if (role == Role.RANGED && dy >= 3) cost *= 0.70;
                else if (role == Role.FLANKER) cost *= 0.85;
            }
            case WINDOW -> {
                // A target inside a building gives every role the 0.35 factor, and this takes
                // precedence over the ranged 0.65.
                if (role == Role.FLANKER || (ctx != null && ctx.targetInBuilding)) {
                    cost *= 0.35;
                } else if (role == Role.RANGED) {
                    cost *= 0.65;
                }
            }
            case FALL_DOWN -> {
                if (role == Role.MELEE) cost *= 0.90;
            }
            default -> {
                // other edge kinds keep their base cost
            }
        }
        return cost;
    }

    /**
     * Checked in order: a ranged type or ranged gear wins first, then team leaders are neutral and
     * other team members flank. Everyone else is melee, including when the team lookup throws.
     */
    public static Role detect(Mob mob) {
        if (mob == null) return Role.NEUTRAL;
        if (isRanged(mob)) return Role.RANGED;
        try {
            if (TeamManager.getTeamId(mob.m_20148_()) > 0
                && TeamManager.getRole(mob.m_20148_()) == TeamRole.LEADER) return Role.NEUTRAL;
            if (TeamManager.getTeamId(mob.m_20148_()) > 0) return Role.FLANKER;
        } catch (Throwable ignored) {}
        return Role.MELEE;
    }

    private static boolean isRanged(Mob mob) {
        if (mob instanceof Pillager) return true;
        if (mob instanceof RangedAttackMob) return true;
        ItemStack main = mob.m_21205_();
        if (main.m_41720_() instanceof BowItem) return true;
        if (main.m_41720_() instanceof CrossbowItem) return true;
        try {
            // As a last check, weapon-like words are matched in the lowercased id of the held
            // item. Any failure here counts as not ranged.
            String regName = main.m_41720_().m_204114_().m_205785_().m_135782_().toString().toLowerCase();
            if (regName.contains("gun") || regName.contains("rifle") || regName.contains("pistol")
                || regName.contains("smg") || regName.contains("shotgun") || regName.contains("sniper")) return true;
        } catch (Throwable ignored) {}
        return false;
    }
}
