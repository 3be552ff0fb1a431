package com.example.teammanagement.util;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

/**
 * Flags an EDGE (lookout) as "under attack". TeamCombatEvents calls {@link #markEmergency} right after it stored
 * the attacker's position and name in {@code tm_edge_emergency_x/y/z/name}; this adds the flag and the game tick
 * it was raised at ({@code tm_edge_emergency}, {@code tm_edge_emergency_tick}), which EdgeReportThreatGoal reads
 * to report the attack to the leader.
 */
public final class EdgeEmergencyUtil {
    private EdgeEmergencyUtil() {}

    /** Marks the edge as attacked at the current game tick. */
    public static void markEmergency(LivingEntity edge) {
        if (edge == null || edge.m_9236_() == null) return;
        if (edge.m_9236_().m_5776_()) return;
        CompoundTag tag = edge.getPersistentData();
        tag.m_128379_("tm_edge_emergency", true);
        tag.m_128356_("tm_edge_emergency_tick", edge.m_9236_().m_46467_());
    }
}
