package com.example.teammanagement.util;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;

/**
 * Recognises the invisible marker armor stands that TeamSuppressionGoal spawns as suppression targets.
 *
 * <p>A stand counts as a suppression dummy when it carries the entity tag written by
 * {@link #markSuppressionDummy(ArmorStand)}, or when it is an armor stand with the persistent data that
 * TeamSuppressionGoal.spawnSuppressionTargets writes ("SuppressionType" = "armor_stand" plus
 * "SuppressionTeamId"). Both survive a save and reload, so orphaned stands are still recognised after a restart.
 * Plain armor stands are not dummies.
 */
public final class SuppressionDummyUtil {
    private static final String DUMMY_TAG = "tm_suppression_dummy";
    private static final String KEY_TYPE = "SuppressionType";
    private static final String KEY_TEAM = "SuppressionTeamId";
    private static final String TYPE_ARMOR_STAND = "armor_stand";

    private SuppressionDummyUtil() {}

    /** True when the entity is a suppression target stand. Null-safe. */
    public static boolean isSuppressionDummy(Entity e) {
        if (e == null) return false;
        try {
            if (e.m_19880_().contains(DUMMY_TAG)) return true;
        } catch (Throwable ignored) {}
        if (!(e instanceof ArmorStand)) return false;
        try {
            CompoundTag data = e.getPersistentData();
            return data.m_128441_(KEY_TEAM) && TYPE_ARMOR_STAND.equals(data.m_128461_(KEY_TYPE));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Stamps the marker tag on a freshly spawned suppression stand. */
    public static void markSuppressionDummy(ArmorStand stand) {
        if (stand == null) return;
        stand.m_20049_(DUMMY_TAG);
    }
}
