package com.example.teammanagement.ai;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.fml.ModList;

/**
 * Static utility for Pehkui integration.
 * Provides access to entity scale without compile-time dependency on Pehkui API.
 */
public final class PehkuiScale {
    /**
     * Resolved on the first call and reused afterwards. A failed lookup counts as absent.
     */
    private static Boolean pehkuiPresent = null;
    /**
     * When set, this wins over the loaded check and even a null entity.
     */
    private static Float testOverride = null; // For unit testing without Pehkui runtime

    private PehkuiScale() {}

    /**
     * Returns the scale value for the given entity.
     * Returns 1.0 if Pehkui is not installed or on any error.
     *
     * @param entity The entity to query
     * @return The scale value (minimum 0.1 to prevent degenerate values)
     */
    public static float getScale(Entity entity) {
        // Test override takes priority
        if (testOverride != null) {
            return Math.max(0.1f, testOverride);
        }

        // Check if Pehkui is loaded (cached)
        if (pehkuiPresent == null) {
            try {
                pehkuiPresent = ModList.get().isLoaded("pehkui");
            } catch (Throwable t) {
                pehkuiPresent = false;
            }
        }

        if (!pehkuiPresent || entity == null) {
            return 1.0f;
        }

        // Reflection is resolved on every call, so no Pehkui classes are needed at compile time.
        try {
            // Pehkui API: virtuoel.pehkui.api.ScaleTypes.BASE.getScaleData(entity).getScale(1.0f)
            Class<?> scaleTypesClass = Class.forName("virtuoel.pehkui.api.ScaleTypes");
            Object baseScaleType = scaleTypesClass.getField("BASE").get(null);

            // getScaleData returns ScaleData
            Object scaleData = baseScaleType.getClass()
                    .getMethod("getScaleData", Entity.class)
                    .invoke(baseScaleType, entity);

            // ScaleData.getScale(float tickDelta) returns float
            float scale = (Float) scaleData.getClass()
                    .getMethod("getScale", float.class)
                    .invoke(scaleData, 1.0f);

            // Floors tiny scales. For example, 0.05 becomes 0.1.
            return Math.max(0.1f, scale);
        } catch (Throwable t) {
            return 1.0f; // Graceful fallback on any error
        }
    }

    /**
     * Test helper: Set a test override value (bypasses Pehkui runtime).
     */
    public static void setTestOverride(float scale) {
        // The value is clamped only when read, so setting 0 makes getScale return 0.1.
        testOverride = scale;
    }

    /**
     * Test helper: Clear the test override.
     */
    public static void clearTestOverride() {
        testOverride = null;
    }
}
