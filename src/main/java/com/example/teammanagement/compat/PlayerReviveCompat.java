/*
 * Reads PlayerRevive's bleeding state, config and revive entry point through reflection, so
 * nothing here links to that mod at compile time. Three lazy loaders each run once and cache their
 * result in static fields: the capability with its isBleeding method, the revive method, and the
 * config values. isPlayerBleeding is the base check: shouldIgnoreBleedingPlayerAsMobTarget and
 * tryRevivePlayer both start with it. tryRevivePlayer reports each revive attempt and its result
 * to PlayerReviveDebugState.
 */
package com.example.teammanagement.compat;

import com.example.teammanagement.compat.playerrevive.PlayerReviveDebugState;

import java.lang.reflect.Field;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

public final class PlayerReviveCompat {
    private PlayerReviveCompat() {}

    /**
     * These flags are set before loading is tried, so a failed load is not retried later.
     */
    private static boolean triedLoad = false;
    private static Capability bleedingCap;
    private static java.lang.reflect.Method mIsBleeding;

    private static boolean triedRevive = false;
    private static java.lang.reflect.Method mRevivePlayer;

    private static boolean triedConfig = false;
    /**
     * Defaults that apply until the config is read, and again when reading it fails.
     */
    private static boolean cfgDisableMobDamage = true;
    private static int cfgBleedingHealth = 10;
    private static int cfgBleedTime = 1200;

    public static boolean isPresent() {
        return loadReflection();
    }

    /**
     * Returns true if PlayerRevive reports this player is currently in bleeding state.
     */
    public static boolean isPlayerBleeding(Player player) {
        if (player == null) return false;
        if (!loadReflection()) return false;
        try {
            LazyOptional<?> opt = player.getCapability(bleedingCap);
            // A player without the capability counts as not bleeding, and so does any reflection
            // error in the catch below.
            if (opt == null || !opt.isPresent()) return false;
            Object inst = opt.orElse(null);
            if (inst == null) return false;
            // A null or non-Boolean return value counts as not bleeding.
            return Boolean.TRUE.equals(mIsBleeding.invoke(inst));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns true when the player is bleeding and PlayerRevive's config disables mob damage
     * for bleeding players.
     */
    public static boolean shouldIgnoreBleedingPlayerAsMobTarget(Player player) {
        // The config is read only once a bleeding player is found.
        if (!isPlayerBleeding(player)) return false;
        ensureConfig();
        return cfgDisableMobDamage;
    }

    public static int getBleedingHealthConfig() {
        ensureConfig();
        return cfgBleedingHealth;
    }

    public static int getBleedTimeConfig() {
        ensureConfig();
        return cfgBleedTime;
    }

    /**
     * Best-effort revive helper.
     *
     * @return true if PlayerRevive accepted the revive call (no exception)
     */
    public static boolean tryRevivePlayer(Player player) {
        if (player == null) return false;
        // The bleeding result is kept so the same value is both checked here and passed to the
        // debug log.
        final boolean bleeding = isPlayerBleeding(player);
        // Only attempt revive when the player is currently bleeding.
        if (!bleeding) return false;
        if (!loadReviveReflection()) return false;
        try {
            PlayerReviveDebugState.noteManualReviveAttempt(player, bleeding);
            // The receiver is null because the revive method is static, so true means only that
            // the call threw nothing.
            mRevivePlayer.invoke(null, player);
            PlayerReviveDebugState.noteManualReviveResult(player, true, null);
            return true;
        } catch (Throwable t) {
            PlayerReviveDebugState.noteManualReviveResult(player, false, t);
            return false;
        }
    }

    /**
     * Walks the static CONFIG object into its bleeding section; if either is null the method
     * returns and keeps the defaults, and triedConfig stops any retry.
     */
    private static void ensureConfig() {
        if (triedConfig) return;
        triedConfig = true;
        try {
            Class<?> pr = Class.forName("team.creative.playerrevive.PlayerRevive");
            Field fCfg = pr.getDeclaredField("CONFIG");
            Object cfg = fCfg.get(null);
            if (cfg == null) return;
            Field fBleeding = cfg.getClass().getDeclaredField("bleeding");
            Object bleeding = fBleeding.get(cfg);
            if (bleeding == null) return;

            // Each field is read best-effort and falls back to its default on mismatch.
            try {
                Field fDisableMobDamage = bleeding.getClass().getDeclaredField("disableMobDamage");
                cfgDisableMobDamage = fDisableMobDamage.getBoolean(bleeding);
            } catch (Throwable ignored) {
                cfgDisableMobDamage = true;
            }
            try {
                Field fBleedingHealth = bleeding.getClass().getDeclaredField("bleedingHealth");
                cfgBleedingHealth = fBleedingHealth.getInt(bleeding);
            } catch (Throwable ignored) {
                cfgBleedingHealth = 10;
            }
            try {
                Field fBleedTime = bleeding.getClass().getDeclaredField("bleedTime");
                cfgBleedTime = fBleedTime.getInt(bleeding);
            } catch (Throwable ignored) {
                cfgBleedTime = 1200;
            }
        } catch (Throwable ignored) {
            // A failure before the per-field reads resets all three values to their defaults.
            cfgDisableMobDamage = true;
            cfgBleedingHealth = 10;
            cfgBleedTime = 1200;
        }
    }

    private static boolean loadReflection() {
        // The check needs both the capability and the method.
        if (triedLoad) return bleedingCap != null && mIsBleeding != null;
        triedLoad = true;
        try {
            Class<?> pr = Class.forName("team.creative.playerrevive.PlayerRevive");
            Field fCap = pr.getField("BLEEDING");
            bleedingCap = (Capability<?>) fCap.get(null);
            if (bleedingCap == null) return false;

            Class<?> iBleeding = Class.forName("team.creative.playerrevive.api.IBleeding");
            mIsBleeding = iBleeding.getMethod("isBleeding");
            return true;
        } catch (Throwable t) {
            bleedingCap = null;
            mIsBleeding = null;
            return false;
        }
    }

    /**
     * Loaded apart from loadReflection, so bleeding checks still work when the revive method
     * cannot be found.
     */
    private static boolean loadReviveReflection() {
        if (triedRevive) return mRevivePlayer != null;
        triedRevive = true;
        try {
            // Static revive entry point on PlayerReviveServer.
            Class<?> srv = Class.forName("team.creative.playerrevive.server.PlayerReviveServer");
            mRevivePlayer = srv.getMethod("revive", Player.class);
            return mRevivePlayer != null;
        } catch (Throwable t) {
            mRevivePlayer = null;
            return false;
        }
    }
}
