/*
 * Reaches Hyperslide's per-player variables through its capability, finding the capability, two
 * boolean fields and a sync method by name on first use. Every accessor goes through variables(),
 * which triggers one-time initialization and yields null unless the capability and both fields
 * were found. Writes then call syncPlayerVariables(entity) when that method was found. A failed
 * lookup is kept for lastInitializationFailure, and no lookup is retried.
 */
package com.example.teammanagement.compat.hyperslide;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

/**
 * Small adapter for Hyperslide's capability state.
 *
 * NOTE:
 * This is deliberately optional: if Hyperslide or its variable API is not
 * reachable, every method degrades to an empty Optional or a false return.
 */
final class HyperslideReflection {
    private static final String VARIABLES_CLASS = "hyperslide.network.HyperslideModVariables";
    private static final String CAPABILITY_FIELD = "PLAYER_VARIABLES_CAPABILITY";
    private static final String CRAWL_FIELD = "Crawlstatefromslide";
    private static final String SLIDE_HELD_FIELD = "SlidingHeldDown";
    private static final String SYNC_METHOD = "syncPlayerVariables";

    /**
     * Volatile because ensureInitialized reads these without the lock; they are written before
     * initialized is set in finally.
     */
    private static volatile Capability<?> playerVariablesCapability;
    private static volatile Field crawlStateField;
    private static volatile Field slidingHeldField;
    private static volatile Method syncMethod;
    /**
     * Becomes true after the first attempt whether or not it succeeded.
     */
    private static volatile boolean initialized;
    private static volatile Throwable lastInitializationFailure;

    private HyperslideReflection() {
    }

    /**
     * Reads only the crawl field, but still returns empty when the slide-held field is missing,
     * because ensureInitialized requires all three handles.
     */
    static Optional<State> read(Entity entity) {
        Object variables = variables(entity);
        if (variables == null || crawlStateField == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(new State(
                    crawlStateField.getBoolean(variables)));
        } catch (Throwable ignored) {
            return Optional.empty();
        }
    }

    static boolean setCrawl(Entity entity, boolean crawl) {
        Object variables = variables(entity);
        if (variables == null || crawlStateField == null) {
            return false;
        }
        try {
            crawlStateField.setBoolean(variables, crawl);
            // Sync follows the write so the change is pushed only after the field holds the new
            // value.
            sync(entity, variables);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    static boolean setCrawlWithoutSlide(Entity entity) {
        Object variables = variables(entity);
        if (variables == null || crawlStateField == null || slidingHeldField == null) {
            return false;
        }
        try {
            // Keyed crawl sets the crawl flag and clears the slide-held flag.
            crawlStateField.setBoolean(variables, true);
            slidingHeldField.setBoolean(variables, false);
            sync(entity, variables);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    static Optional<Throwable> lastInitializationFailure() {
        return Optional.ofNullable(lastInitializationFailure);
    }

    private static Object variables(Entity entity) {
        if (entity == null || !ensureInitialized() || playerVariablesCapability == null) {
            return null;
        }
        try {
            // Passes a null side; an entity without this capability yields an empty LazyOptional,
            // which orElse turns into null.
            LazyOptional<?> optional = entity.getCapability(playerVariablesCapability, null);
            return optional.orElse(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean ensureInitialized() {
        if (initialized) {
            // Fast path without the lock once the one attempt is over; it recomputes readiness
            // from the stored handles.
            return playerVariablesCapability != null && crawlStateField != null
                    && slidingHeldField != null;
        }
        synchronized (HyperslideReflection.class) {
            if (initialized) {
                return playerVariablesCapability != null && crawlStateField != null
                        && slidingHeldField != null;
            }
            try {
                Class<?> variablesClass = Class.forName(VARIABLES_CLASS);
                Field capabilityField = variablesClass.getField(CAPABILITY_FIELD);
                Object capability = capabilityField.get(null);
                // If the static value is not a Capability, the handle stays null, lookups
                // continue, but ensureInitialized then returns false.
                if (capability instanceof Capability<?> typedCapability) {
                    playerVariablesCapability = typedCapability;
                }

                Class<?> playerVariablesClass = Class
                        .forName(VARIABLES_CLASS + "$PlayerVariables");
                crawlStateField = playerVariablesClass.getField(CRAWL_FIELD);
                slidingHeldField = playerVariablesClass.getField(SLIDE_HELD_FIELD);
                // If only this lookup fails, the capability and both fields are already assigned.
                // Accessors still work, sync is skipped, and the failure is still recorded.
                syncMethod = playerVariablesClass.getMethod(SYNC_METHOD, Entity.class);
            } catch (Throwable t) {
                lastInitializationFailure = t;
            } finally {
                // Runs even on failure, so a failed lookup is never attempted again.
                initialized = true;
            }
        }
        return playerVariablesCapability != null && crawlStateField != null
                && slidingHeldField != null;
    }

    private static void sync(Entity entity, Object variables) {
        if (syncMethod == null) {
            return;
        }
        try {
            syncMethod.invoke(variables, entity);
        } catch (Throwable ignored) {
            // Syncing is best-effort.
        }
    }

    /**
     * Snapshot of the crawl flag as read from the capability; read wraps it in Optional.
     */
    record State(boolean crawlStateFromSlide) {
    }
}
