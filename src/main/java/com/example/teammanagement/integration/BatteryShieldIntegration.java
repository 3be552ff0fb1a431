/*
 * Gives living entities a shield value through the optional Battery Shield mod, calling its
 * methods by reflection so there is no compile-time dependency. The first call to isAvailable runs
 * init a single time. Init checks that the mod is loaded and the config flag is on, then looks up
 * four accessor methods by name on the mod's interface. applyShield writes the amount as both
 * maximum and current shield, and getShield reads the current value as an int. Both do nothing, or
 * return 0, when the integration is unavailable or a call fails.
 */
package com.example.teammanagement.integration;

import com.example.teammanagement.config.TeamConfig;

import java.lang.reflect.Method;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.fml.ModList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Optional integration for the Battery Shield mod.
 * Uses reflection to avoid hard compile-time dependency.
 * Shield accessors are looked up on Battery Shield's ILivingEntityA interface.
 */
public final class BatteryShieldIntegration {
    private static final Logger LOGGER = LogManager.getLogger("BatteryShieldIntegration");
    private static final String MOD_ID = "battery_shield";

    /**
     * Set to true at the start of init, so a disabled or failed setup is never retried. A config
     * change after the first call therefore has no effect.
     */
    private static boolean initialized = false;
    private static boolean available = false;
    private static Method setShieldMethod;
    private static Method getShieldMethod;
    private static Method setMaxShieldMethod;
    private static Method getMaxShieldMethod;

    public static boolean isAvailable() {
        if (!initialized) {
            init();
        }
        return available;
    }

    private static void init() {
        initialized = true;
        if (!ModList.get().isLoaded(MOD_ID)) {
            LOGGER.info("Battery Shield mod not loaded, skipping integration");
            return;
        }
        if (!TeamConfig.COMMON.playerArenaEnableBatteryShield.get()) {
            LOGGER.info("Battery Shield integration disabled in config");
            return;
        }
        try {
            // Living entities expose shield accessors through ILivingEntityA
            Class<?> livingEntityInterface = Class.forName("cc.xypp.battery_shield.api.ILivingEntityA");
            setShieldMethod = livingEntityInterface.getMethod("battery_shield$setShield", float.class);
            getShieldMethod = livingEntityInterface.getMethod("battery_shield$getShield");
            setMaxShieldMethod = livingEntityInterface.getMethod("battery_shield$setMaxShield", float.class);
            getMaxShieldMethod = livingEntityInterface.getMethod("battery_shield$getMaxShield");
            // This is reached only when all four lookups succeed. An earlier exception leaves
            // available false, even if some Method fields were already assigned.
            available = true;
            LOGGER.info("Battery Shield integration initialized successfully via ILivingEntityA");
        } catch (ClassNotFoundException e) {
            LOGGER.warn("Battery Shield ILivingEntityA interface not found: {}", e.getMessage());
        } catch (NoSuchMethodException e) {
            LOGGER.warn("Battery Shield methods not found: {}", e.getMessage());
        } catch (Exception e) {
            LOGGER.error("Battery Shield integration failed: {}", e.getMessage());
        }
    }

    public static void applyShield(LivingEntity entity, int amount) {
        // A null entity or an amount of zero or less is ignored without any reflective call.
        if (!isAvailable() || entity == null || amount <= 0) return;
        try {
            // Set max_shield = amount and shield = amount
            if (setMaxShieldMethod != null) {
                // Both values get the amount as a float; for example, 12 sets max to 12.0f and
                // then current to 12.0f.
                setMaxShieldMethod.invoke(entity, (float) amount);
            }
            // Invoking throws if the entity's class does not implement the interface. That
            // exception is caught below and logged as a warning, and the entity is left unchanged.
            setShieldMethod.invoke(entity, (float) amount);
            LOGGER.info("Applied {} shield (max: {}) to {}", amount, amount, entity.m_7755_().getString());
        } catch (Exception e) {
            LOGGER.warn("Failed to apply shield to {}: {}", entity.m_7755_().getString(), e.getMessage());
        }
    }

    public static int getShield(LivingEntity entity) {
        if (!isAvailable() || entity == null) return 0;
        try {
            Object result = getShieldMethod.invoke(entity);
            // Any non-Number result reads as 0. intValue truncates, so a shield of 7.9f is
            // returned as 7.
            return result instanceof Number ? ((Number) result).intValue() : 0;
        } catch (Exception e) {
            LOGGER.debug("Failed to get shield from {}: {}", entity.m_7755_().getString(), e.getMessage());
            return 0;
        }
    }
}
