/*
 * Keeps one focus target per team, set by mob or player pings, and serves it to other team code. A
 * ping must pass the enable, participation, team-size and enemy checks. It then writes a FocusData
 * into FOCUS, tells SquadCoordinator and TeamOrders, and for mob pings may send a packet through
 * reflection to the pingwheel network classes. Readers resolve the stored UUID with
 * findEntityByUuid and drop the focus, its LAST_SEEN record and the squad primary target once the
 * entity can't be found or fails m_6084_. tickCleanup runs clearIfExpired for every focused team
 * and prunes ENTITY_CACHE; clear() resets all static state.
 */
package com.example.teammanagement.orders;

import com.example.teammanagement.ai.DetectionUtil;
import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.compat.PlayerReviveCompat;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.perf.Perf;
import com.example.teammanagement.team.SquadCoordinator;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamParticipationPolicy;
import com.example.teammanagement.training.TrainingIsolation;
import com.example.teammanagement.util.SuppressionDummyUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Static-only holder; the private constructor keeps it from being instantiated.
 */
public final class TeamPingManager {

    private TeamPingManager() {}

    /**
     * Immutable record of a team's focus: the target UUID, the dimension key used as a lookup
     * hint, whether a player set it, and the m_46467_ tick of the setting source's level. Changing
     * the focus always means putting a new instance.
     */
    private static final class FocusData {
        private final UUID target;
        private final ResourceKey<Level> dimension;
        private final boolean fromPlayer;
        /**
         * mobPingSmart compares this against now for its cooldown and age checks, and uses it as
         * the last-seen tick when no matching SeenData exists.
         */
        private final long lastUpdateTick;

        private FocusData(UUID target, ResourceKey<Level> dimension, boolean fromPlayer, long lastUpdateTick) {
            this.target = target;
            this.dimension = dimension;
            this.fromPlayer = fromPlayer;
            this.lastUpdateTick = lastUpdateTick;
        }
    }

    /**
     * Per-UUID memo for findEntityByUuid. A weak reference keeps the cache from holding entities
     * in memory, and lastTick holds the m_129921_ value of the lookup. Only an entry stamped with
     * the current tick is reused.
     */
    private static final class EntityCacheEntry {
        private WeakReference<LivingEntity> ref;
        private ResourceKey<Level> dimension;
        private long lastTick;
    }

    /**
     * Last tick a team's focus target was observed. noteActiveTargetSeen mutates it in place, so
     * readers check target against the focus before using lastSeenTick.
     */
    private static final class SeenData {
        private UUID target;
        private long lastSeenTick;
    }

    /**
     * Keyed by team id; only positive ids are ever written, since every ping path returns early
     * for teamId <= 0.
     */
    private static final Map<Integer, FocusData> FOCUS = new ConcurrentHashMap<>();
    private static final Map<Integer, SeenData> LAST_SEEN = new ConcurrentHashMap<>();
    /**
     * Keyed by entity UUID and shared by all teams, so clear(int) leaves it alone.
     */
    private static final Map<UUID, EntityCacheEntry> ENTITY_CACHE = new ConcurrentHashMap<>();

    /**
     * Lazy detection flags for the pingwheel classes; the class check runs once, until clear()
     * resets both flags.
     */
    private static boolean pingWheelChecked = false;
    private static boolean pingWheelPresent = false;

    /**
     * Full reset: also clears SquadCoordinator for every team and forces the pingwheel class check
     * to run again on the next forward.
     */
    public static void clear() {
        FOCUS.clear();
        LAST_SEEN.clear();
        ENTITY_CACHE.clear();
        SquadCoordinator.clear();
        pingWheelChecked = false;
        pingWheelPresent = false;
    }

    /**
     * Non-positive ids are ignored because they are never stored.
     */
    public static void clear(int teamId) {
        if (teamId <= 0) return;
        FOCUS.remove(teamId);
        LAST_SEEN.remove(teamId);
        SquadCoordinator.clear(teamId);
    }

    /**
     * Any Throwable from the config read counts as disabled, so pinging stays off until the value
     * can be read.
     */
    private static boolean enabled() {
        try {
            return TeamConfig.COMMON.enableTeamPingSystem.get();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * True only when a positive threshold is set and the team has at least that many members.
     * Example: threshold 8 and size 8 gives true, size 7 gives false. A threshold of 0 or less, or
     * a failed read, turns the limit off. A failed size read yields 0, which never reaches a
     * positive threshold.
     */
    private static boolean disabledForLargeTeam(int teamId) {
        if (teamId <= 0) return false;
        int disableAt = 0;
        try {
            disableAt = TeamConfig.COMMON.pingDisableWhenTeamSizeAtLeast.get();
        } catch (Throwable ignored) {
            disableAt = 0;
        }
        if (disableAt <= 0) return false;
        int size = 0;
        try {
            size = TeamManager.getTeamSize(teamId);
        } catch (Throwable ignored) {
            size = 0;
        }
        return size >= disableAt;
    }

    /**
     * Returns the UUID only after confirming the entity still resolves and passes m_6084_.
     * Otherwise it clears the team's focus, seen record and squad primary target as a side effect,
     * passing 0L as the tick. Feature off or large team returns null without touching state.
     */
    @Nullable
    public static UUID getActiveTargetUuid(int teamId) {
        if (!enabled()) return null;
        if (disabledForLargeTeam(teamId)) return null;
        FocusData data = FOCUS.get(teamId);
        if (data == null) return null;
        LivingEntity entity = findEntityByUuid(data.target, data.dimension);
        if (entity == null || !entity.m_6084_()) {
            FOCUS.remove(teamId);
            LAST_SEEN.remove(teamId);
            SquadCoordinator.clearPrimaryTarget(teamId, 0L);
            return null;
        }
        return data.target;
    }

    /**
     * Same resolve-and-clear rule as getActiveTargetUuid, but returns the entity itself, so a
     * stale reference is never handed out.
     */
    @Nullable
    public static LivingEntity getActiveTargetEntity(int teamId) {
        if (!enabled()) return null;
        if (disabledForLargeTeam(teamId)) return null;
        FocusData data = FOCUS.get(teamId);
        if (data == null) return null;

        LivingEntity entity = findEntityByUuid(data.target, data.dimension);
        if (entity == null || !entity.m_6084_()) {
            FOCUS.remove(teamId);
            LAST_SEEN.remove(teamId);
            SquadCoordinator.clearPrimaryTarget(teamId, 0L);
            return null;
        }
        return entity;
    }

    /**
     * Reads the stored flag without resolving the entity, so it can report true for a focus that
     * the next resolve would drop.
     */
    public static boolean isActiveTargetFromPlayer(int teamId) {
        if (!enabled()) return false;
        if (disabledForLargeTeam(teamId)) return false;
        FocusData data = FOCUS.get(teamId);
        if (data == null) return false;
        return data.fromPlayer;
    }

    /**
     * -1 means no focus or the feature is off for this team; like isActiveTargetFromPlayer it
     * doesn't check the entity.
     */
    public static long getActiveTargetLastUpdateTick(int teamId) {
        if (!enabled()) return -1;
        if (disabledForLargeTeam(teamId)) return -1;
        FocusData data = FOCUS.get(teamId);
        if (data == null) return -1;
        return data.lastUpdateTick;
    }

    /**
     * Records that the focus target was seen at now. mobPingSmart reads this as the last sighting.
     * The SeenData is created on the first sighting and updated in place after that.
     */
    public static void noteActiveTargetSeen(int teamId, LivingEntity target, long now) {
        if (!enabled()) return;
        if (teamId <= 0 || target == null) return;
        if (disabledForLargeTeam(teamId)) return;
        FocusData data = FOCUS.get(teamId);
        if (data == null) return;
        UUID targetUuid = null;
        try {
            targetUuid = target.m_20148_();
        } catch (Throwable ignored) {
            targetUuid = null;
        }
        // Reports for any other entity are dropped, so a sighting of a non-focus entity can't keep
        // the current focus alive.
        if (targetUuid == null || !targetUuid.equals(data.target)) return;

        SeenData seen = LAST_SEEN.get(teamId);
        if (seen == null) {
            SeenData newSeen = new SeenData();
            newSeen.target = targetUuid;
            newSeen.lastSeenTick = now;
            LAST_SEEN.put(teamId, newSeen);
        } else {
            seen.target = targetUuid;
            seen.lastSeenTick = now;
        }
    }

    /**
     * Sets the focus from a mob only when there is no live focus; a resolvable focus that passes
     * m_6084_ is never replaced here, even one set by a mob. On success the steps are: store
     * focus, set squad primary target, mark seen, report threat, forward to pingwheel.
     */
    public static boolean mobPing(Mob source, LivingEntity target) {
        if (!enabled()) return false;
        if (source == null || target == null) return false;
        if (!TeamParticipationPolicy.canEmitPing(source)) return false;
        int teamId = TeamManager.getTeamId(source.m_20148_());
        if (teamId <= 0) return false;
        if (disabledForLargeTeam(teamId)) return false;
        if (!isValidEnemy(teamId, target)) return false;
        if (isSuppressionDummy(teamId, target)) return false;

        FocusData data = FOCUS.get(teamId);
        LivingEntity current = data == null ? null : findEntityByUuid(data.target, data.dimension);
        if (current != null && current.m_6084_()) {
            return false;
        }

        long now = source.m_9236_().m_46467_();
        FOCUS.put(teamId, new FocusData(target.m_20148_(), target.m_9236_().m_46472_(), false, now));
        SquadCoordinator.notePrimaryTarget(teamId, target, now);
        noteActiveTargetSeen(teamId, target, now);
        TeamOrders.reportThreat(teamId, target, now);
        tryForwardToPingWheel(source, target, teamId);
        return true;
    }

    /**
     * Like mobPing, but may switch away from a live focus. A switch needs pingSmartSwitchEnabled,
     * player focus only when override is allowed, an elapsed cooldown, and either unseenTooLong or
     * tooOld. Then the source must not see the current target and must see the candidate. The
     * candidate must also be more than 1.5 closer unless the current focus is unseen too long.
     */
    public static boolean mobPingSmart(Mob source, LivingEntity target) {
        if (!enabled()) return false;
        if (source == null || target == null) return false;
        if (!TeamParticipationPolicy.canEmitPing(source)) return false;
        int teamId = TeamManager.getTeamId(source.m_20148_());
        if (teamId <= 0) return false;
        if (disabledForLargeTeam(teamId)) return false;
        if (!isValidEnemy(teamId, target)) return false;
        if (isSuppressionDummy(teamId, target)) return false;

        FocusData data = FOCUS.get(teamId);
        LivingEntity current = data == null ? null : findEntityByUuid(data.target, data.dimension);
        // No live focus: same path and result as mobPing.
        if (current == null || !current.m_6084_()) {
            long now = source.m_9236_().m_46467_();
            FOCUS.put(teamId, new FocusData(target.m_20148_(), target.m_9236_().m_46472_(), false, now));
            SquadCoordinator.notePrimaryTarget(teamId, target, now);
            noteActiveTargetSeen(teamId, target, now);
            TeamOrders.reportThreat(teamId, target, now);
            tryForwardToPingWheel(source, target, teamId);
            return true;
        }

        // Pinging the current target again returns false without refreshing lastUpdateTick, so
        // repeat pings don't keep a focus young. A failing comparison falls through to the switch
        // checks.
        try {
            if (current.m_20148_().equals(target.m_20148_())) {
                return false;
            }
        } catch (Throwable ignored) {
        }

        int unseenTicks = 0;
        int maxAgeTicks = 0;
        int cooldownTicks = 0;
        boolean allowOverridePlayer = false;
        boolean enabled = false;
        // If the first read throws, enabled stays false and no switch can happen.
        try {
            enabled = TeamConfig.COMMON.pingSmartSwitchEnabled.get();
            unseenTicks = TeamConfig.COMMON.pingSmartSwitchUnseenTicks.get();
            maxAgeTicks = TeamConfig.COMMON.pingSmartSwitchMaxAgeTicks.get();
            cooldownTicks = TeamConfig.COMMON.pingSmartSwitchCooldownTicks.get();
            allowOverridePlayer = TeamConfig.COMMON.pingSmartSwitchAllowOverridePlayer.get();
        } catch (Throwable ignored) {
        }

        if (!enabled) return false;
        // A player-set focus is kept unless pingSmartSwitchAllowOverridePlayer is on.
        if (data != null && data.fromPlayer && !allowOverridePlayer) return false;

        long now = source.m_9236_().m_46467_();
        // Example: cooldown 40, focus set at tick 1000. At 1030, 30 < 40 blocks the switch; at
        // 1040 the checks go on.
        if (cooldownTicks > 0 && data != null && now - data.lastUpdateTick < cooldownTicks) {
            return false;
        }

        // Defaults to the tick the focus was set. A SeenData for the same target overrides it, so
        // recent sightings push the unseen window forward.
        long lastSeen = data != null ? data.lastUpdateTick : now;
        SeenData seen = LAST_SEEN.get(teamId);
        if (seen != null && data != null) {
            try {
                if (seen.target != null && seen.target.equals(data.target)) {
                    lastSeen = seen.lastSeenTick;
                }
            } catch (Throwable ignored) {
            }
        }

        // Example: unseenTicks 100, lastSeen 1000, now 1100 gives 100 >= 100, so unseenTooLong. A
        // threshold of 0 disables its trigger.
        boolean unseenTooLong = unseenTicks > 0 && now - lastSeen >= unseenTicks;
        boolean tooOld = maxAgeTicks > 0 && data != null && now - data.lastUpdateTick >= maxAgeTicks;

        if (!unseenTooLong && !tooOld) {
            return false;
        }

        // If the source can still see the current target, that counts as a fresh sighting:
        // LAST_SEEN is refreshed and the focus kept. DetectionUtil failures count as not seen.
        boolean curSeenBySource = false;
        boolean candSeenBySource = false;
        try {
            curSeenBySource = DetectionUtil.isSeenBy(source, current);
        } catch (Throwable ignored) {
        }
        if (curSeenBySource) {
            noteActiveTargetSeen(teamId, current, now);
            return false;
        }

        try {
            candSeenBySource = DetectionUtil.isSeenBy(source, target);
        } catch (Throwable ignored) {
        }

        // Never switch to a target the source can't see.
        if (!candSeenBySource) {
            return false;
        }

        // Failed m_20270_ reads stay at Double.MAX_VALUE. A failed candidate read makes
        // closerEnough false, since MAX_VALUE + 1.5 is not below MAX_VALUE. A failed current read
        // with a good candidate read makes it true.
        double curDist = Double.MAX_VALUE;
        double candDist = Double.MAX_VALUE;
        try {
            curDist = source.m_20270_(current);
        } catch (Throwable ignored) {
        }
        try {
            candDist = source.m_20270_(target);
        } catch (Throwable ignored) {
        }

        // Example: curDist 10 and candDist 8 gives 9.5 < 10, so closer. candDist 8.6 gives 10.1,
        // which is not.
        boolean closerEnough = candDist + 1.5 < curDist;
        // A focus that is only too old switches just to a clearly closer candidate. An unseen one
        // switches to any candidate the source sees.
        if (!closerEnough && !unseenTooLong) {
            return false;
        }

        FOCUS.put(teamId, new FocusData(target.m_20148_(), target.m_9236_().m_46472_(), false, now));
        SquadCoordinator.notePrimaryTarget(teamId, target, now);
        noteActiveTargetSeen(teamId, target, now);
        TeamOrders.reportThreat(teamId, target, now);
        tryForwardToPingWheel(source, target, teamId);
        return true;
    }

    /**
     * Player pings replace any focus and are marked fromPlayer. They skip noteActiveTargetSeen and
     * the pingwheel forward. They use isValidEnemyForPlayerPing, which lacks the
     * preventPassiveTargeting rule.
     */
    public static boolean playerPing(ServerPlayer player, LivingEntity target) {
        if (!enabled()) return false;
        if (player == null || target == null) return false;
        if (!TeamParticipationPolicy.canEmitPing(player)) return false;

        int teamId = TeamManager.getTeamId(player.m_20148_());
        if (teamId <= 0) return false;
        if (disabledForLargeTeam(teamId)) return false;
        if (!isValidEnemyForPlayerPing(teamId, target)) return false;
        if (isSuppressionDummy(teamId, target)) return false;

        long now = player.f_8924_.m_129783_().m_46467_();
        FOCUS.put(teamId, new FocusData(target.m_20148_(), target.m_9236_().m_46472_(), true, now));
        SquadCoordinator.notePrimaryTarget(teamId, target, now);
        TeamOrders.reportThreat(teamId, target, now);
        return true;
    }

    /**
     * Drops the team's focus when the entity is gone, when TeamOrders has no last threat, or when
     * the last threat is older than orderContactTtlTicks. With the feature off it wipes the three
     * maps for every team, not just this one, and leaves SquadCoordinator alone.
     */
    public static void clearIfExpired(int teamId, long now) {
        if (!enabled()) {
            FOCUS.clear();
            LAST_SEEN.clear();
            ENTITY_CACHE.clear();
            return;
        }

        FocusData data = FOCUS.get(teamId);
        if (data == null) return;

        LivingEntity entity = findEntityByUuid(data.target, data.dimension);
        if (entity == null || !entity.m_6084_()) {
            FOCUS.remove(teamId);
            LAST_SEEN.remove(teamId);
            SquadCoordinator.clearPrimaryTarget(teamId, now);
            return;
        }

        // The focus lives only while TeamOrders holds a last threat for the team.
        TeamOrders.ThreatInfo threat = TeamOrders.getLastThreat(teamId);
        if (threat == null) {
            FOCUS.remove(teamId);
            LAST_SEEN.remove(teamId);
            SquadCoordinator.clearPrimaryTarget(teamId, now);
            return;
        }

        long ttl = 0;
        try {
            ttl = TeamConfig.COMMON.orderContactTtlTicks.get();
        } catch (Throwable ignored) {
        }
        // Example: ttl 600, threat.time 1000. At now 1601, 601 > 600 clears the focus; at 1600 it
        // stays. A ttl of 0 or a failed read disables this expiry.
        if (ttl > 0 && now - threat.time > ttl) {
            FOCUS.remove(teamId);
            LAST_SEEN.remove(teamId);
            SquadCoordinator.clearPrimaryTarget(teamId, now);
        }
    }

    /**
     * Uses two clocks. The m_46467_ value of the m_129783_ level is passed to clearIfExpired. The
     * m_129921_ value is used for cache age, the same counter findEntityByUuid stamps into
     * lastTick. A value of 0, which is also what a failed read gives, skips that step.
     */
    public static void tickCleanup(MinecraftServer server) {
        if (server == null) return;
        if (!enabled()) {
            FOCUS.clear();
            LAST_SEEN.clear();
            ENTITY_CACHE.clear();
            return;
        }

        long nowGameTime = 0L;
        try {
            ServerLevel overworld = server.m_129783_();
            if (overworld != null) {
                nowGameTime = overworld.m_46467_();
            }
        } catch (Throwable ignored) {
            nowGameTime = 0L;
        }

        long nowTick = 0L;
        try {
            nowTick = server.m_129921_();
        } catch (Throwable ignored) {
            nowTick = 0L;
        }

        if (nowGameTime > 0L && !FOCUS.isEmpty()) {
            // The ConcurrentHashMap key view allows clearIfExpired to remove entries during this
            // loop.
            for (Integer teamId : FOCUS.keySet()) {
                clearIfExpired(teamId, nowGameTime);
            }
        }

        if (nowTick > 0L) {
            final long nowTickFinal = nowTick;
            try {
                // Drop cache entries that are stale (over 200 ticks old) or whose entity is gone
                ENTITY_CACHE.entrySet().removeIf(e1 -> {
                    if (e1 == null) return true;
                    EntityCacheEntry cacheEntry = e1.getValue();
                    if (cacheEntry == null) return true;
                    // Example: lastTick 1000, now 1201 gives 201 > 200, so the entry goes. The
                    // nowTickFinal >= lastTick guard skips the age rule when the counter is below
                    // the stamp.
                    if (cacheEntry.lastTick > 0L && nowTickFinal >= cacheEntry.lastTick && nowTickFinal - cacheEntry.lastTick > 200L) return true;
                    WeakReference<LivingEntity> ref = cacheEntry.ref;
                    LivingEntity alive = ref == null ? null : ref.get();
                    return alive == null || !alive.m_6084_();
                });
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Rules for mob pings. The target must pass m_6084_ and not be on this team or team
     * -(teamId+1). It must not be on an allied team unless isSecretHostile holds. Players that
     * pass m_5833_ or m_7500_, or that PlayerReviveCompat says to ignore, are excluded. With
     * preventPassiveTargeting, team-0 targets are rejected.
     */
    private static boolean isValidEnemy(int teamId, LivingEntity target) {
        if (target == null || !target.m_6084_()) return false;
        if (TrainingIsolation.isTrainingParticipant(target) && teamId <= 0) return false;
        if (target instanceof Player pl) {
            if (pl.m_5833_() || pl.m_7500_()) return false;
            if (PlayerReviveCompat.shouldIgnoreBleedingPlayerAsMobTarget(pl)) return false;
        }
        int targetTeam = TeamManager.getTeamId(target.m_20148_());
        // Example: for teamId 3, a target on team -4 is rejected.
        if (teamId > 0 && targetTeam == -(teamId + 1)) return false;

        if (targetTeam == teamId) return false;
        if (targetTeam != 0 && AllianceManager.isAllied(teamId, targetTeam)
                && !AllianceManager.isSecretHostile(teamId, targetTeam)) {
            return false;
        }

        // A failed config read skips this rule, so team-0 targets stay valid.
        try {
            if (TeamConfig.COMMON.preventPassiveTargeting.get() && targetTeam == 0) {
                return false;
            }
        } catch (Throwable ignored) {
        }

        return true;
    }

    /**
     * Same rules as isValidEnemy minus the preventPassiveTargeting check, so players can still
     * ping team-0 targets.
     */
    private static boolean isValidEnemyForPlayerPing(int teamId, LivingEntity target) {
        if (target == null || !target.m_6084_()) return false;
        if (TrainingIsolation.isTrainingParticipant(target) && teamId <= 0) return false;
        if (target instanceof Player pl) {
            if (pl.m_5833_() || pl.m_7500_()) return false;
            if (PlayerReviveCompat.shouldIgnoreBleedingPlayerAsMobTarget(pl)) return false;
        }
        int targetTeam = TeamManager.getTeamId(target.m_20148_());
        if (teamId > 0 && targetTeam == -(teamId + 1)) return false;
        if (targetTeam == teamId) return false;
        if (targetTeam != 0 && AllianceManager.isAllied(teamId, targetTeam)
                && !AllianceManager.isSecretHostile(teamId, targetTeam)) {
            return false;
        }
        return true;
    }

    /**
     * True for SuppressionDummyUtil dummies, for targets on team -(teamId+1), and for targets
     * whose team id is Integer.MIN_VALUE.
     */
    private static boolean isSuppressionDummy(int teamId, LivingEntity target) {
        if (SuppressionDummyUtil.isSuppressionDummy(target)) return true;
        int targetTeam = TeamManager.getTeamId(target.m_20148_());
        if (teamId > 0 && targetTeam == -(teamId + 1)) return true;
        return targetTeam == Integer.MIN_VALUE;
    }

    /**
     * Sends the buildPingWheelPacket packet through IPlatformNetworkService.INSTANCE.sendToClient,
     * found by reflection, to each online player whose team id equals teamId. Participation and
     * team size are checked again, then the integration config and class presence. Any failure is
     * swallowed, so delivery can stop partway through the player list.
     */
    private static void tryForwardToPingWheel(Mob source, LivingEntity target, int teamId) {
        if (source == null || target == null) return;
        if (!TeamParticipationPolicy.canEmitPing(source)) return;
        if (disabledForLargeTeam(teamId)) return;
        if (!isPingWheelEnabled()) return;

        try {
            MinecraftServer server = source.m_20194_();
            if (server == null) return;

            // The dimension argument is the hashCode of the source level key's m_135782_ value, so
            // it follows the source, not the target.
            int dimension = source.m_9236_().m_46472_().m_135782_().hashCode();
            Object packet = buildPingWheelPacket(target.m_20182_(), target.m_20148_(), dimension, source.m_20148_());
            if (packet == null) return;

            // Classes and methods are looked up on each call; only the presence check is memoized.
            Class<?> iPlatformCls = Class.forName("nx.pingwheel.common.platform.IPlatformNetworkService");
            Object instance = iPlatformCls.getField("INSTANCE").get(null);
            if (instance == null) return;

            Method sendToClient = iPlatformCls.getMethod("sendToClient", Class.forName("nx.pingwheel.common.network.IPacket"), ServerPlayer.class);
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                if (TeamManager.getTeamId(p.m_20148_()) != teamId) continue;
                sendToClient.invoke(instance, packet, p);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Looks up the six-argument constructor on each call. Any failure yields null, which
     * tryForwardToPingWheel treats as nothing to send.
     */
    private static Object buildPingWheelPacket(Vec3 pos, UUID entityId, int dimension, UUID authorId) {
        try {
            Class<?> pktCls = Class.forName("nx.pingwheel.common.network.PingLocationS2CPacket");
            Constructor<?> ctor = pktCls.getConstructor(String.class, Vec3.class, UUID.class, int.class, int.class, UUID.class);
            return ctor.newInstance("", pos, entityId, 0, dimension, authorId);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A failed config read doesn't disable the integration; it falls through to the presence
     * check.
     */
    private static boolean isPingWheelEnabled() {
        try {
            if (!TeamConfig.COMMON.enablePingWheelIntegration.get()) return false;
        } catch (Throwable ignored) {
        }
        return isPingWheelPresent();
    }

    /**
     * Both classes must load for presence to be true; the result is memoized in the static flags.
     */
    private static boolean isPingWheelPresent() {
        if (pingWheelChecked) return pingWheelPresent;
        pingWheelChecked = true;
        try {
            Class.forName("nx.pingwheel.common.network.PingLocationS2CPacket");
            Class.forName("nx.pingwheel.common.platform.IPlatformNetworkService");
            pingWheelPresent = true;
        } catch (Throwable ignored) {
            pingWheelPresent = false;
        }
        return pingWheelPresent;
    }

    /**
     * Resolves a UUID to a living entity in three stages. First a same-tick ENTITY_CACHE hit, then
     * the given hint or Perf's uuid_dimension_hint entry, then a scan of every level from
     * m_129785_. Each success restamps the cache entry with the current m_129921_ tick and
     * refreshes the Perf hint when enabled. Returns null with no server, when nothing living is
     * found, or on any failure.
     */
    @Nullable
    private static LivingEntity findEntityByUuid(UUID uuid, @Nullable ResourceKey<Level> dimensionHint) {
        try {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) return null;

            long now = server.m_129921_();
            EntityCacheEntry ce = ENTITY_CACHE.get(uuid);
            // The cache is trusted only within the tick it was stamped, so repeated lookups in one
            // tick skip the level search.
            if (ce != null && ce.lastTick == now) {
                WeakReference<LivingEntity> ref = ce.ref;
                LivingEntity cached = ref == null ? null : ref.get();
                // A cached entity that fails m_6084_ falls through to a fresh lookup instead of
                // returning null.
                if (cached != null && cached.m_6084_()) return cached;
            }

            ResourceKey<Level> perfHint = dimensionHint;
            try {
                if (perfHint == null && TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfUuidDimensionCacheEnabled.get()) {
                    int ttlTicks = TeamConfig.COMMON.perfUuidDimensionCacheTtlTicks.get();
                    int maxEntries = TeamConfig.COMMON.perfUuidDimensionCacheMaxEntries.get();
                    if (ttlTicks > 0) {
                        // The loader passed here returns null, so this can only read a hint that
                        // an earlier successful lookup stored.
                        perfHint = Perf.cacheGet("uuid_dimension_hint", uuid.toString(), ttlTicks, maxEntries, () -> null);
                    }
                }
            } catch (Throwable ignored) {
            }

            if (perfHint != null) {
                try {
                    ServerLevel level = server.m_129880_(perfHint);
                    if (level != null) {
                        Entity entity = level.m_8791_(uuid);
                        if (entity instanceof LivingEntity living) {
                            // Reuses the existing entry object when there is one and puts it back,
                            // so an entry tickCleanup removed is added again.
                            EntityCacheEntry nce = ce == null ? new EntityCacheEntry() : ce;
                            nce.dimension = level.m_46472_();
                            nce.ref = new WeakReference<>(living);
                            nce.lastTick = now;
                            ENTITY_CACHE.put(uuid, nce);
                            try {
                                if (TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfUuidDimensionCacheEnabled.get()) {
                                    int ttlTicks = TeamConfig.COMMON.perfUuidDimensionCacheTtlTicks.get();
                                    int maxEntries = TeamConfig.COMMON.perfUuidDimensionCacheMaxEntries.get();
                                    if (ttlTicks > 0) {
                                        Perf.cachePut("uuid_dimension_hint", uuid.toString(), ttlTicks, maxEntries, level.m_46472_());
                                    }
                                }
                            } catch (Throwable ignored) {
                            }
                            return living;
                        }
                    }
                } catch (Throwable ignored) {
                }
            }

            // Also covers a wrong or stale hint: if the hinted level lacks the entity, every level
            // is scanned, the hinted one included.
            for (ServerLevel level : server.m_129785_()) {
                Entity entity = level.m_8791_(uuid);
                if (entity instanceof LivingEntity living) {
                    EntityCacheEntry nce = ce == null ? new EntityCacheEntry() : ce;
                    nce.dimension = level.m_46472_();
                    nce.ref = new WeakReference<>(living);
                    nce.lastTick = now;
                    ENTITY_CACHE.put(uuid, nce);
                    try {
                        if (TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfUuidDimensionCacheEnabled.get()) {
                            int ttlTicks = TeamConfig.COMMON.perfUuidDimensionCacheTtlTicks.get();
                            int maxEntries = TeamConfig.COMMON.perfUuidDimensionCacheMaxEntries.get();
                            if (ttlTicks > 0) {
                                Perf.cachePut("uuid_dimension_hint", uuid.toString(), ttlTicks, maxEntries, level.m_46472_());
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                    return living;
                }
            }
        } catch (Throwable ignored) {
            return null;
        }
        return null;
    }
}
