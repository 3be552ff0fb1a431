package com.example.teammanagement.mixin;

import net.minecraft.world.entity.decoration.ArmorStand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invoker for the armor stand's private setMarker(boolean), used by TeamSuppressionGoal to make suppression
 * stands markers (tiny hitbox, accurate ray casts). The target is named by its SRG name (1.20.1:
 * {@code m_31681_}), the name it has at run time, hence remap = false.
 */
@Mixin(ArmorStand.class)
public interface ArmorStandAccessor {
    @Invoker(value = "m_31681_", remap = false)
    void teammanagement$setMarker(boolean marker);
}
