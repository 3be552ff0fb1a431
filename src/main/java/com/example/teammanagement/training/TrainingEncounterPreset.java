/*
 * Describes a two-sided training encounter: the entity type on each side and how many of each take
 * part. The compact constructor rejects a null or blank id, null entity types and counts below 1,
 * so every instance is complete.
 */
package com.example.teammanagement.training;

import net.minecraft.resources.ResourceLocation;

public record TrainingEncounterPreset(
    String presetId,
    ResourceLocation entityTypeA,
    ResourceLocation entityTypeB,
    int countA,
    int countB
) {
    /**
     * Built-in one-against-one preset with a pillager on each side.
     */
    public static final TrainingEncounterPreset PILLAGER_GUNNER_VS_PILLAGER_GUNNER =
        new TrainingEncounterPreset(
            "pillager_gunner_vs_pillager_gunner",
            ResourceLocation.parse("minecraft:pillager"),
            ResourceLocation.parse("minecraft:pillager"),
            1,
            1
        );

    public TrainingEncounterPreset {
        // Each exception message is just the name of the bad component, e.g. countA = 0 fails with
        // message "countA".
        if (presetId == null || presetId.isBlank()) {
            throw new IllegalArgumentException("presetId");
        }
        if (entityTypeA == null) {
            throw new IllegalArgumentException("entityTypeA");
        }
        if (entityTypeB == null) {
            throw new IllegalArgumentException("entityTypeB");
        }
        if (countA <= 0) {
            throw new IllegalArgumentException("countA");
        }
        if (countB <= 0) {
            throw new IllegalArgumentException("countB");
        }
    }
}
