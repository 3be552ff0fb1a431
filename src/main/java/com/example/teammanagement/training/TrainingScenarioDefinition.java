/*
 * An immutable description of one training scenario: its id, structure location, class label and
 * timeout in ticks. The compact constructor throws IllegalArgumentException, naming the bad field,
 * for a blank id or class, a null structure id or a timeout of zero or less.
 */
package com.example.teammanagement.training;

import net.minecraft.resources.ResourceLocation;

public record TrainingScenarioDefinition(
        String scenarioId,
        ResourceLocation structureId,
        String scenarioClass,
        int timeoutTicks
) {
    public TrainingScenarioDefinition {
        if (scenarioId == null || scenarioId.isBlank()) {
            throw new IllegalArgumentException("scenarioId");
        }

        if (structureId == null) {
            throw new IllegalArgumentException("structureId");
        }

        if (scenarioClass == null || scenarioClass.isBlank()) {
            throw new IllegalArgumentException("scenarioClass");
        }

        if (timeoutTicks <= 0) {
            throw new IllegalArgumentException("timeoutTicks");
        }
    }
}
