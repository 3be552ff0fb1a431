/*
 * When a Mob leaves a level, passes the mob's m_20148_ id to five cleanup calls across the cortex,
 * close-combat, sensor, tactical-state and movement-goal code, so per-mob entries keyed by that id
 * are dropped along with the entity.
 */
package com.example.teammanagement.events;

import com.example.teammanagement.ai.MovementAbilityGoal;
import com.example.teammanagement.cortex.CortexSensors;
import com.example.teammanagement.cortex.CortexTacticalState;
import com.example.teammanagement.cortex.TacticalCortex;
import com.example.teammanagement.cortex.close.CloseCombatEncounterMemory;

import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teammanagement")
public class CortexMemoryEvents {

    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        // Skips the whole event when m_5776_ is true for the level being left; the cleanup below
        // runs only otherwise.
        if (event.getLevel().m_5776_()) {
            return;
        }
        // Entities that are not Mob instances are ignored here.
        if (event.getEntity() instanceof Mob mob) {
            TacticalCortex.forget(mob.m_20148_());
            CloseCombatEncounterMemory.clear(mob.m_20148_());
            CortexSensors.clearCache(mob.m_20148_());
            CortexTacticalState.clear(mob.m_20148_());
            MovementAbilityGoal.clearCooldowns(mob.m_20148_());
        }
    }
}
