/*
 * Reads shield values from living entities through an interface looked up by name with reflection,
 * so this class loads whether or not the shield mod is installed. The interface and its getter
 * methods are resolved once, on the first call that needs them. getShieldData remembers which
 * entity UUIDs implement the interface and caches their readings for 500 ms. tierForMax sorts a
 * maximum shield value into a tier, using a step size read once from the mod's config, and
 * colorForTier turns that tier into an ARGB color.
 */
package com.example.teammanagement.compat;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;

/**
 * Optional compatibility with Battery Shield.
 * Uses reflection on the API (ILivingEntityA) so this module can load even when battery_shield isn't installed.
 */
public final class BatteryShieldCompat {
    private BatteryShieldCompat() {}

    private static final String MOD_ID = "battery_shield";
    private static final String IFACE_NAME = "cc.xypp.battery_shield.api.ILivingEntityA";

    /**
     * Set by loadReflection and null when loading failed; mGetAccumulate alone may be null while
     * the others are set.
     */
    private static Class<?> iface;
    private static java.lang.reflect.Method mGetShield;
    private static java.lang.reflect.Method mGetMaxShield;
    private static java.lang.reflect.Method mGetAccumulate;

    /**
     * Each flag makes its loader run at most once, so a failed lookup is never retried.
     */
    private static boolean triedLoad = false;
    private static boolean triedConfig = false;
    /**
     * Step size between tiers, kept at 10 unless ensureConfig reads another value.
     */
    private static int shieldPreLevel = 10;

    /**
     * Holds UUIDs already confirmed to implement the interface, which skips the instanceof check
     * on later calls.
     */
    private static final Set<UUID> hasShieldCapability = Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<>());
    private static final java.util.Map<UUID, ShieldData> shieldCache = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Map<UUID, Long> shieldCacheTime = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * A reading younger than this is returned from shieldCache without any reflective calls.
     */
    private static final long CACHE_VALID_MS = 500L;

    public record ShieldData(float shield, float max, float accumulate) {}

    public static boolean isPresent() {
        return loadReflection();
    }

    public static Optional<ShieldData> getShieldData(LivingEntity entity) {
        if (entity == null) return Optional.empty();
        if (!loadReflection()) return Optional.empty();

        UUID uuid = entity.m_20148_();
        long now = System.currentTimeMillis();
        Long cacheTime = shieldCacheTime.get(uuid);

        // Known entities use a cached reading when fresh, and otherwise get a new reading that
        // refreshes both cache maps.
        if (hasShieldCapability.contains(uuid)) {
            if (cacheTime != null && (now - cacheTime) < CACHE_VALID_MS) {
                ShieldData cached = shieldCache.get(uuid);
                if (cached != null) return Optional.of(cached);
            }
            try {
                float shield = ((Number) mGetShield.invoke(entity)).floatValue();
                float max = ((Number) mGetMaxShield.invoke(entity)).floatValue();
                // An API without the accumulate getter reports 0 for that value.
                float acc = mGetAccumulate != null ? ((Number) mGetAccumulate.invoke(entity)).floatValue() : 0f;
                ShieldData data = new ShieldData(shield, max, acc);
                shieldCache.put(uuid, data);
                shieldCacheTime.put(uuid, now);
                return Optional.of(data);
            } catch (Throwable ignored) {
                ShieldData cached = shieldCache.get(uuid);
                if (cached != null) return Optional.of(cached);
                return Optional.empty();
            }
        }

        // The first time an entity implements the interface it is recorded and the call recurses
        // once; the recursion takes the branch above because the UUID is now in the set.
        if (iface.isInstance(entity)) {
            hasShieldCapability.add(uuid);
            return getShieldData(entity);
        }
        return Optional.empty();
    }

    public enum ShieldTier {
        RAW,
        WHITE,
        BLUE,
        PURPLE,
        RED
    }

    /**
     * With strict comparisons and a step of 10: a max of 45 gives RED, 35 gives PURPLE, 25 gives
     * BLUE, 20 gives WHITE because it is not above 20, and 0 or less gives RAW.
     */
    public static ShieldTier tierForMax(float maxValue) {
        ensureConfig();
        if (maxValue > (shieldPreLevel * 4f)) return ShieldTier.RED;
        if (maxValue > (shieldPreLevel * 3f)) return ShieldTier.PURPLE;
        if (maxValue > (shieldPreLevel * 2f)) return ShieldTier.BLUE;
        if (maxValue > 0f) return ShieldTier.WHITE;
        return ShieldTier.RAW;
    }

    public static int colorForTier(ShieldTier tier) {
        // ARGB colors.
        return switch (tier) {
            case RED -> 0xFFFF1744;
            case PURPLE -> 0xFFAB47BC;
            case BLUE -> 0xFF2196F3;
            case WHITE -> 0xFFCFD8DC;
            // Covers RAW.
            default -> 0xFF4DA3FF;
        };
    }

    private static void ensureConfig() {
        if (triedConfig) return;
        triedConfig = true;
        try {
            Class<?> cfg = Class.forName("cc.xypp.battery_shield.Config");
            Field fPre = cfg.getDeclaredField("shield_pre_level");
            // getInt(null) works only on a static int field; any failure leaves the step at 10.
            shieldPreLevel = fPre.getInt(null);
        } catch (Throwable ignored) {
            shieldPreLevel = 10;
        }
    }

    private static boolean loadReflection() {
        if (triedLoad) return iface != null;
        triedLoad = true;
        try {
            iface = Class.forName(IFACE_NAME);
            mGetShield = iface.getMethod("battery_shield$getShield");
            mGetMaxShield = iface.getMethod("battery_shield$getMaxShield");
            try {
                // A missing accumulate getter does not fail the load, but either missing core
                // getter does.
                mGetAccumulate = iface.getMethod("battery_shield$getAccumulateShieldPoint");
            } catch (NoSuchMethodException ignored) {
                mGetAccumulate = null;
            }
            return true;
        } catch (Throwable t) {
            iface = null;
            mGetShield = null;
            mGetMaxShield = null;
            mGetAccumulate = null;
            return false;
        }
    }
}
