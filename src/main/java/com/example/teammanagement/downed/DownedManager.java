/*
 * Tracks which team mobs in the pillager-gunner entity tag are downed. The state is stored on each
 * entity as a tm_downed marker plus hp, start-tick and until-tick NBT keys, and downed entities
 * are mirrored in a UUID-keyed cache of weak references. setDowned writes the state and registers
 * the entity; clearDowned and markIllegalRecovery erase it; isDowned both reads and repairs it, so
 * a query can change tags. tick walks the cache each server tick: it re-finds each entity, holds
 * non-players in the swimming pose, freezes or slows mobs depending on whether ReviveManager
 * reports a revive in progress, and kills entities past their until tick.
 */
package com.example.teammanagement.downed;

import com.example.teammanagement.compat.PlayerReviveCompat;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamParticipationPolicy;
import com.example.teammanagement.util.NbtKeys;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class DownedManager {

    /**
     * Entity-type tag forge:pillager_gunner; isEligible and onEntityJoin only act on types in it.
     */
    public static final TagKey<EntityType<?>> PILLAGER_GUNNER_TAG =
            TagKey.m_203882_(Registries.f_256939_, ResourceLocation.fromNamespaceAndPath("forge", "pillager_gunner"));

    /**
     * The fixed UUID lets applyReviveFreezeSpeed find this modifier, skip re-adding it and remove
     * it across ticks.
     */
    private static final UUID TM_REVIVE_FREEZE_SPEED_UUID =
            UUID.fromString("2c0d2c3b-0b69-4a66-bc55-3b2b9bc4e3f4");
    /**
     * MULTIPLY_TOTAL multiplies the attribute's final value by 1 + amount, so -1.0 gives 1 + (-1)
     * = 0 while the modifier is attached.
     */
    private static final AttributeModifier TM_REVIVE_FREEZE_SPEED = new AttributeModifier(
            TM_REVIVE_FREEZE_SPEED_UUID, "tm_revive_freeze_speed", -1.0, AttributeModifier.Operation.MULTIPLY_TOTAL);

    /**
     * Cached result of findSetForcedPose, volatile so a value written on one thread is seen by
     * others. It is filled from the first entity class where the lookup succeeds and then reused
     * for every later entity; a failed lookup leaves it null, so the search repeats on the next
     * call.
     */
    private static volatile Method SET_FORCED_POSE;

    /**
     * Cache value: a weak reference, so the map does not keep an entity alive, plus the last seen
     * dimension, which find uses as a lookup hint.
     */
    private static final class CacheEntry {
        private WeakReference<LivingEntity> ref;
        private ResourceKey<Level> dimension;
    }

    // Cache only. Source of truth is per-entity tags and NBT.
    private static final Map<UUID, CacheEntry> DOWNED = new ConcurrentHashMap<>();

    private DownedManager() {
    }

    /**
     * Empties only the cache; per-entity tags and NBT are left as they are.
     */
    public static void clear() {
        DOWNED.clear();
    }

    /**
     * Any failure reading the config counts as enabled.
     */
    public static boolean isEnabled() {
        try {
            return TeamConfig.COMMON.downedEnabled.get();
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * A positive override wins; 0 or a negative value defers to PlayerReviveCompat, and 10 is used
     * if that call throws. Example: override 6 returns 6, override 0 returns the compat value.
     */
    public static int getConfiguredDownedHp() {
        int ov = 0;
        try {
            ov = TeamConfig.COMMON.downedHpOverride.get();
        } catch (Throwable ignored) {
        }
        if (ov > 0) {
            return ov;
        }
        try {
            return PlayerReviveCompat.getBleedingHealthConfig();
        } catch (Throwable ignored) {
            return 10;
        }
    }

    /**
     * Same precedence as getConfiguredDownedHp; the last fallback, 20 * 60 = 1200 ticks, is one
     * minute at the standard 20 ticks per second.
     */
    public static int getConfiguredBleedOutTicks() {
        int ov = 0;
        try {
            ov = TeamConfig.COMMON.downedBleedOutTicksOverride.get();
        } catch (Throwable ignored) {
        }
        if (ov > 0) {
            return ov;
        }

        try {
            return PlayerReviveCompat.getBleedTimeConfig();
        } catch (Throwable ignored) {
            return 20 * 60;
        }
    }

    /**
     * All three must hold: the type is in PILLAGER_GUNNER_TAG, TeamManager gives a team id above
     * 0, and TeamParticipationPolicy.canBeDowned passes. setDowned refuses entities that fail
     * this.
     */
    public static boolean isEligible(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        if (!entity.m_6095_().m_204039_(PILLAGER_GUNNER_TAG)) {
            return false;
        }
        return TeamManager.getTeamId(entity.m_20148_()) > 0 && TeamParticipationPolicy.canBeDowned(entity);
    }

    /**
     * Reports downed only when the tm_downed marker and session data both exist
     * (DownedStatePolicy). It also repairs what it reads: stale markers are removed and an NBT
     * flag is moved onto the entity tag set, so callers should expect tag changes from what looks
     * like a query.
     */
    public static boolean isDowned(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        // Entities that cannot be downed never keep downed markers.
        if (!TeamParticipationPolicy.canBeDowned(entity)) {
            // With session data present, the full clearDowned reset runs; otherwise only the two
            // marker forms are removed.
            if (hasDownedSessionData(entity)) {
                // Clear leftover downed state.
                clearDowned(entity);
            } else {
                try {
                    entity.m_20137_("tm_downed");
                } catch (Throwable ignored) {
                }
                try {
                    NbtKeys.persistent(entity).m_128473_("tm_downed");
                } catch (Throwable ignored) {
                }
            }
            return false;
        }

        boolean hasSessionData = hasDownedSessionData(entity);

        // Prefer the entity tag if present.
        try {
            if (entity.m_19880_().contains("tm_downed")) {
                // Example: marker present but the hp and tick keys all absent gives false, and the
                // marker is dropped on the next line.
                if (DownedStatePolicy.shouldTreatAsDowned(true, hasSessionData)) {
                    return true;
                }
                entity.m_20137_("tm_downed");
                return false;
            }
        } catch (Throwable ignored) {
        }

        // Reached only when the entity tag set has no marker or could not be read.
        CompoundTag tag = NbtKeys.persistent(entity);
        boolean legacy = false;
        try {
            legacy = tag.m_128471_("tm_downed");
        } catch (Throwable ignored) {
            legacy = false;
        }
        // The NBT flag counts only with session data. When it counts, it is moved to the entity
        // tag set so the branch above handles later calls.
        if (legacy) {
            if (!DownedStatePolicy.shouldTreatAsDowned(true, hasSessionData)) {
                try {
                    tag.m_128473_("tm_downed");
                } catch (Throwable ignored) {
                }
                return false;
            }
            try {
                entity.m_20049_("tm_downed");
            } catch (Throwable ignored) {
            }
            try {
                tag.m_128473_("tm_downed");
            } catch (Throwable ignored) {
            }
            return true;
        }
        return false;
    }

    /**
     * setDowned stores this value and clamps negative hp to 0.
     */
    public static int getDownedHp(LivingEntity entity) {
        if (entity == null) {
            return 0;
        }
        CompoundTag tag = NbtKeys.persistent(entity);
        return tag.m_128451_("tm_downed_hp");
    }

    public static long getDownedStartTick(LivingEntity entity) {
        if (entity == null) {
            return 0L;
        }
        CompoundTag tag = NbtKeys.persistent(entity);
        return tag.m_128454_("tm_downed_start_tick");
    }

    /**
     * Returns 0 for null. tick reads 0 as no deadline, because it requires until > 0 before
     * killing.
     */
    public static long getDownedUntilTick(LivingEntity entity) {
        if (entity == null) {
            return 0L;
        }
        CompoundTag tag = NbtKeys.persistent(entity);
        return tag.m_128454_("tm_downed_until_tick");
    }

    /**
     * Any one of the three keys counts; the cover keys do not. A read failure counts as no data.
     */
    public static boolean hasDownedSessionData(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        CompoundTag tag = NbtKeys.persistent(entity);
        try {
            return tag.m_128441_("tm_downed_hp")
                    || tag.m_128441_("tm_downed_start_tick")
                    || tag.m_128441_("tm_downed_until_tick");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Same two-place lookup as isDowned: the entity tag set first, then an NBT flag that, if true,
     * is moved onto the tag set. Unlike isDowned, no session data is required.
     */
    public static boolean isIllegalRecovery(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        try {
            if (entity.m_19880_().contains("tm_downed_illegal_recovery")) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        CompoundTag tag = NbtKeys.persistent(entity);
        boolean legacy = false;
        try {
            legacy = tag.m_128471_("tm_downed_illegal_recovery");
        } catch (Throwable ignored) {
            legacy = false;
        }
        if (legacy) {
            try {
                entity.m_20049_("tm_downed_illegal_recovery");
            } catch (Throwable ignored) {
            }
            try {
                tag.m_128473_("tm_downed_illegal_recovery");
            } catch (Throwable ignored) {
            }
            return true;
        }
        return false;
    }

    /**
     * Sets or removes the marker on the entity tag set, then removes the NBT key in both cases, so
     * the tag set is the only place the flag lives.
     */
    public static void setIllegalRecovery(LivingEntity entity, boolean illegal) {
        if (entity == null) {
            return;
        }
        CompoundTag tag = NbtKeys.persistent(entity);
        if (illegal) {
            try {
                entity.m_20049_("tm_downed_illegal_recovery");
            } catch (Throwable ignored) {
            }
        } else {
            try {
                entity.m_20137_("tm_downed_illegal_recovery");
            } catch (Throwable ignored) {
            }
        }
        try {
            tag.m_128473_("tm_downed_illegal_recovery");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Flags the entity, then erases what clearDowned erases: markers, session keys, cover keys,
     * the cache entry, the freeze modifier and, for non-players, the forced pose. Unlike
     * clearDowned, the illegal-recovery flag is left set.
     */
    public static void markIllegalRecovery(LivingEntity entity) {
        if (entity == null) {
            return;
        }
        CompoundTag tag = NbtKeys.persistent(entity);
        try {
            setIllegalRecovery(entity, true);
        } catch (Throwable ignored) {
        }
        try {
            entity.m_20137_("tm_downed");
        } catch (Throwable ignored) {
        }
        try {
            tag.m_128473_("tm_downed");
        } catch (Throwable ignored) {
        }

        tag.m_128473_("tm_downed_hp");
        tag.m_128473_("tm_downed_start_tick");
        tag.m_128473_("tm_downed_until_tick");

        tag.m_128473_("tm_downed_cover_has");
        tag.m_128473_("tm_downed_cover_x");
        tag.m_128473_("tm_downed_cover_y");
        tag.m_128473_("tm_downed_cover_z");

        DOWNED.remove(entity.m_20148_());

        try {
            if (entity instanceof Mob m) {
                applyReviveFreezeSpeed(m, false);
            }
        } catch (Throwable ignored) {
        }
        try {
            // Players are skipped. For other entities the forced pose is cleared before the
            // standing pose is set and m_6210_ is called.
            if (!(entity instanceof Player)) {
                trySetForcedPose(entity, null);
                try {
                    entity.m_20282_(false);
                } catch (Throwable ignored) {
                }
                entity.m_20124_(Pose.STANDING);
                entity.m_6210_();
            }
        } catch (Throwable ignored) {
        }
    }

    public static int getDefaultDownedHp() {
        return getConfiguredDownedHp();
    }

    /**
     * Writes a downed session, the marker plus hp, start and until ticks, then registers the
     * entity so tick starts handling it. tick compares untilTick with level game time, and 0 or
     * less disables the bleed-out kill. Negative hp is stored as 0, so hp -3 becomes 0.
     */
    public static void setDowned(LivingEntity entity, int hp, long startTick, long untilTick) {
        if (entity == null) {
            return;
        }

        // Guard: never leave downed markers on ineligible entities.
        if (!isEligible(entity)) {
            // Ineligible entities are reset, not left alone, so calling setDowned on one also
            // wipes any earlier downed data.
            clearDowned(entity);
            return;
        }

        CompoundTag tag = NbtKeys.persistent(entity);

        // A downed entity cannot continue to be a reviver.
        boolean cancelRevive = false;
        // Checks the entity's own reviving markers. When the policy says cancel, every revive this
        // entity performs as reviver is cancelled and both markers are removed.
        try {
            cancelRevive = ReviveStatePolicy.shouldCancelReviveWhenEntityBecomesDowned(
                    entity.m_19880_().contains("tm_reviving") || entity.m_19880_().contains("tm_reviving_lock"),
                    true);
        } catch (Throwable ignored) {
            cancelRevive = false;
        }
        if (cancelRevive) {
            try {
                ReviveManager.cancelRevivesByReviver(entity.m_20148_());
            } catch (Throwable ignored) {
            }
            try {
                entity.m_20137_("tm_reviving");
            } catch (Throwable ignored) {
            }
            try {
                entity.m_20137_("tm_reviving_lock");
            } catch (Throwable ignored) {
            }
        }

        // The downed marker lives in the entity tag; the legacy NBT flag is dropped.
        try {
            entity.m_20049_("tm_downed");
        } catch (Throwable ignored) {
        }
        try {
            tag.m_128473_("tm_downed");
        } catch (Throwable ignored) {
        }
        tag.m_128405_("tm_downed_hp", Math.max(0, hp));
        tag.m_128356_("tm_downed_start_tick", startTick);
        tag.m_128356_("tm_downed_until_tick", untilTick);
        // register replaces any existing cache entry for this UUID.
        register(entity);
    }

    /**
     * Resets downed state. It leaves tm_downed_force_death and the illegal-recovery flag in place,
     * which tick and markIllegalRecovery rely on.
     */
    public static void clearDowned(LivingEntity entity) {
        if (entity == null) {
            return;
        }
        CompoundTag tag = NbtKeys.persistent(entity);
        try {
            entity.m_20137_("tm_downed");
        } catch (Throwable ignored) {
        }
        tag.m_128473_("tm_downed");
        tag.m_128473_("tm_downed_hp");
        tag.m_128473_("tm_downed_start_tick");
        tag.m_128473_("tm_downed_until_tick");

        tag.m_128473_("tm_downed_cover_has");
        tag.m_128473_("tm_downed_cover_x");
        tag.m_128473_("tm_downed_cover_y");
        tag.m_128473_("tm_downed_cover_z");

        DOWNED.remove(entity.m_20148_());

        try {
            // Removes the freeze modifier, so a mob frozen during a revive gets its normal
            // attribute value back.
            if (entity instanceof Mob m) {
                applyReviveFreezeSpeed(m, false);
            }
        } catch (Throwable ignored) {
        }

        try {
            if (!(entity instanceof Player)) {
                trySetForcedPose(entity, null);
                try {
                    entity.m_20282_(false);
                } catch (Throwable ignored) {
                }
                entity.m_20124_(Pose.STANDING);
                entity.m_6210_();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Handles an entity joining the world: restores the cache entry of a downed entity,
     * or flags an illegal recovery when session data remains without a valid downed state.
     */
    public static void onEntityJoin(LivingEntity entity) {
        if (entity == null) {
            return;
        }
        if (!entity.m_6095_().m_204039_(PILLAGER_GUNNER_TAG)) {
            return;
        }
        // isDowned repairs markers before this decision. An entity with only a marker is cleaned
        // and ignored; one with session data but no valid marker reaches the illegal-recovery
        // branch.
        if (isDowned(entity)) {
            register(entity);
            return;
        }
        if (hasDownedSessionData(entity)) {
            markIllegalRecovery(entity);
        }
    }

    /**
     * Maintains cached downed entities: keeps their pose and movement restricted,
     * drops stale entries and kills entities whose bleed-out time has passed.
     */
    public static void tick(MinecraftServer server) {
        if (server == null) {
            return;
        }

        if (DOWNED.isEmpty()) {
            return;
        }

        // When downed handling is disabled, every cached entity that can still be found is reset
        // and the cache is emptied. ConcurrentHashMap iterators allow removal while iterating,
        // here and in the loop below.
        if (!isEnabled()) {
            for (UUID id : DOWNED.keySet()) {
                LivingEntity e = find(server, id);
                if (e != null) {
                    clearDowned(e);
                }
                DOWNED.remove(id);
            }
            return;
        }

        for (UUID id : DOWNED.keySet()) {
            LivingEntity e = find(server, id);
            // Entities that find cannot resolve, or that fail m_6084_, only lose their cache
            // entry; their NBT stays.
            if (e == null || !e.m_6084_()) {
                DOWNED.remove(id);
                continue;
            }

            // State lost while cached: if session data remains without a valid downed state, it is
            // flagged as an illegal recovery.
            if (!isDowned(e)) {
                boolean has = hasDownedSessionData(e);
                DOWNED.remove(id);
                if (has) {
                    markIllegalRecovery(e);
                }
                continue;
            }

            // Keep pose swimming while downed.
            try {
                // Reapplied on every tick, for non-players only.
                if (!(e instanceof Player)) {
                    trySetForcedPose(e, Pose.SWIMMING);
                    try {
                        e.m_20282_(true);
                    } catch (Throwable ignored) {
                    }
                    try {
                        e.m_6858_(false);
                    } catch (Throwable ignored) {
                    }
                    e.m_20124_(Pose.SWIMMING);
                }
            } catch (Throwable ignored) {
            }

            // If game time cannot be read, now stays 0, so the bleed-out check below cannot fire
            // for any positive until tick.
            long now = 0L;
            try {
                now = e.m_9236_().m_46467_();
            } catch (Throwable ignored) {
            }

            // Freeze movement while being revived; otherwise clamp the crawl speed.
            if (ReviveManager.isBeingRevived(e.m_20148_(), now)) {
                try {
                    if (e instanceof Mob m) {
                        applyReviveFreezeSpeed(m, true);
                        m.m_21573_().m_26573_();
                        try {
                            m.m_21566_().m_24988_(0.0f, 0.0f);
                        } catch (Throwable ignored) {
                        }
                        try {
                            m.m_7910_(0.0f);
                        } catch (Throwable ignored) {
                        }
                        try {
                            // Horizontal velocity is zeroed but f_82480_, the y component as
                            // clampActiveDownedMovement's call shows, is kept, so the mob can
                            // still fall.
                            Vec3 v = m.m_20184_();
                            if (v != null) {
                                m.m_20334_(0.0, v.f_82480_, 0.0);
                            } else {
                                m.m_20334_(0.0, 0.0, 0.0);
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                } catch (Throwable ignored) {
                }
            } else {
                try {
                    if (e instanceof Mob m) {
                        // The freeze modifier comes off as soon as no revive is in progress, then
                        // horizontal speed is capped by DownedMovementPolicy.
                        applyReviveFreezeSpeed(m, false);
                        clampActiveDownedMovement(m);
                    }
                } catch (Throwable ignored) {
                }
            }

            long until = getDownedUntilTick(e);
            // Example: until 2200 and now 2200 kills; until 0 never does.
            if (until > 0L && now >= until) {
                try {
                    // Written before clearDowned, which does not remove this key, so the flag is
                    // present when the damage is applied.
                    NbtKeys.persistent(e).m_128379_("tm_downed_force_death", true);
                } catch (Throwable ignored) {
                }
                clearDowned(e);
                try {
                    // 9999 damage via m_6469_; if that call throws, m_6074_ is tried instead.
                    e.m_6469_(e.m_269291_().m_287172_(), 9999.0F);
                } catch (Throwable ignored) {
                    try {
                        e.m_6074_();
                    } catch (Throwable ignored2) {
                    }
                }
            }
        }
    }

    /**
     * Overwrites any entry for the UUID. dimension is null if it cannot be read, and then find
     * skips straight to the all-levels scan.
     */
    private static void register(LivingEntity entity) {
        if (entity == null) return;
        CacheEntry ce = new CacheEntry();
        ce.ref = new WeakReference<>(entity);
        try {
            ce.dimension = entity.m_9236_().m_46472_();
        } catch (Throwable ignored) {
            ce.dimension = null;
        }
        DOWNED.put(entity.m_20148_(), ce);
    }

    /**
     * Reflective call where every failure, including a missing method, is swallowed, so the pose
     * change may not happen. A null pose is passed through as given, which is how clearDowned and
     * markIllegalRecovery clear it.
     */
    private static void trySetForcedPose(LivingEntity entity, @Nullable Pose pose) {
        if (entity == null) return;
        try {
            Method m = SET_FORCED_POSE;
            if (m == null) {
                m = findSetForcedPose(entity.getClass());
                SET_FORCED_POSE = m;
            }
            if (m != null) {
                m.invoke(entity, pose);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Adds the freeze modifier only when absent and removes it only when present, so calls on
     * every tick leave at most one copy. Mobs without the attribute, a null instance, are skipped.
     */
    public static void applyReviveFreezeSpeed(Mob mob, boolean active) {
        if (mob == null) {
            return;
        }
        try {
            AttributeInstance inst = mob.m_21051_(Attributes.f_22279_);
            if (inst == null) {
                return;
            }
            if (active) {
                if (inst.m_22111_(TM_REVIVE_FREEZE_SPEED_UUID) == null) {
                    inst.m_22118_(TM_REVIVE_FREEZE_SPEED);
                }
            } else {
                if (inst.m_22111_(TM_REVIVE_FREEZE_SPEED_UUID) != null) {
                    inst.m_22120_(TM_REVIVE_FREEZE_SPEED_UUID);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Example with the default 0.35: the cap is 0.35 * 0.18 = 0.063, so velocity (0.1, -0.08, 0)
     * becomes (0.063, -0.08, 0).
     */
    private static void clampActiveDownedMovement(Mob mob) {
        if (mob == null) {
            return;
        }

        double speed = 0.35D;
        try {
            speed = TeamConfig.COMMON.downedCrawlSpeed.get();
        } catch (Throwable ignored) {
        }

        try {
            Vec3 current = mob.m_20184_();
            if (current == null) {
                return;
            }

            DownedMovementPolicy.Velocity clamped = DownedMovementPolicy.clampHorizontalVelocity(
                    current.f_82479_, current.f_82480_, current.f_82481_, speed);
            // Velocity is written and f_19812_ set only when x or z changed, so movement already
            // within the cap is left untouched.
            if (clamped.x() != current.f_82479_ || clamped.z() != current.f_82481_) {
                mob.m_20334_(clamped.x(), clamped.y(), clamped.z());
                mob.f_19812_ = true;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Walks from cls up through its superclasses looking for a declared setForcedPose(Pose) method
     * and makes it accessible; returns null once no superclass is left.
     */
    @Nullable
    private static Method findSetForcedPose(Class<?> cls) {
        Class<?> c = cls;
        while (c != null) {
            try {
                Method m = c.getDeclaredMethod("setForcedPose", Pose.class);
                m.setAccessible(true);
                return m;
            } catch (Throwable ignored) {
                try {
                    c = c.getSuperclass();
                } catch (Throwable ignored2) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Resolves a cached UUID in three steps: the live weak reference, then the level named by the
     * stored dimension, then every server level. A hit in either level lookup refreshes the cache
     * entry; any exception ends the search with null.
     */
    @Nullable
    private static LivingEntity find(MinecraftServer server, UUID id) {
        try {
            CacheEntry ce = DOWNED.get(id);
            if (ce != null && ce.ref != null) {
                LivingEntity cached = ce.ref.get();
                if (cached != null && cached.m_6084_()) {
                    return cached;
                }
            }

            ResourceKey<Level> hint = (ce == null) ? null : ce.dimension;
            if (hint != null) {
                try {
                    ServerLevel level = server.m_129880_(hint);
                    if (level != null) {
                        net.minecraft.world.entity.Entity ent = level.m_8791_(id);
                        if (ent instanceof LivingEntity le) {
                            if (ce == null) {
                                ce = new CacheEntry();
                            }
                            ce.ref = new WeakReference<>(le);
                            ce.dimension = level.m_46472_();
                            DOWNED.put(id, ce);
                            return le;
                        }
                    }
                } catch (Throwable ignored) {
                }
            }

            // Fallback: scan all levels (can be expensive, but only for known downed ids).
            for (ServerLevel level : server.m_129785_()) {
                net.minecraft.world.entity.Entity ent = level.m_8791_(id);
                if (ent instanceof LivingEntity le) {
                    if (ce == null) {
                        ce = new CacheEntry();
                    }
                    ce.ref = new WeakReference<>(le);
                    ce.dimension = level.m_46472_();
                    DOWNED.put(id, ce);
                    return le;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }
}
