/*
 * Bridges this mod's teams to the optional Sound Attract mod, which it reaches only through
 * reflection on classes named by string. initReflection must run first: it sets the present flag
 * and caches reflective handles, and every public entry point checks that flag or a null handle
 * before touching Sound Attract. pushOurMappingIntoSA writes role tags and rebuilds Sound
 * Attract's per-level leader, member and edge maps, and it fills the proxy-leader map that
 * notifyRaidMessages reads to find which player should hear about a raid. ensureGoalsFor and
 * onEntityJoinLevel add AI goals by team role, and getDynamicScentAnchor predicts where an enemy
 * is heading from Sound Attract scent nodes.
 */
package com.example.teammanagement.integration;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamParticipationPolicy;
import com.example.teammanagement.team.TeamRole;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Soft integration with the "Sound Attract" mod via reflection. All access
 * to Sound Attract classes is optional.
 *
 * Writes role tags onto team mobs, mirrors team leaders, members and edges
 * into Sound Attract's per-world group data, maintains its deserter set and
 * injects the team AI goals.
 */
public final class SoundAttractIntegrator {
    /**
     * Set only by initReflection, and true as soon as the Sound Attract events class loads, even
     * if every later lookup fails; until initReflection runs it stays false, so the integration
     * stays off.
     */
    private static boolean present = false;

    // Reflection to Sound Attract classes/fields
    private static Class<?> saEventsClass;
    /**
     * Resolved and made accessible in initReflection when the field exists; a failed lookup is
     * swallowed and leaves it null.
     */
    private static java.lang.reflect.Field fInitialDelayHasPassed;

    /**
     * Makes the fallback-path warning in ensureGoalsFor fire once per process rather than once per
     * mob.
     */
    private static boolean tm_warnedSaAbsentEnsureGoals = false;

    /**
     * Group-manager handles filled by initReflection; each one stays null when its own lookup
     * fails, and setDeserter and pushOurMappingIntoSA return early while the handles they need are
     * null.
     */
    private static Class<?> saGroupManagerClass;
    private static Method mPromoteDeserter;
    private static Method mGetData; // static PerWorldData getData(ResourceLocation)
    private static Field pfUuidToLeader; // Map<UUID, Mob>
    private static Field pfLeaders; // List<WeakReference<Mob>>
    private static Field pfLastEdgeMobMap; // Map<Mob, Set<Mob>>
    private static Field pfDeserterUuids; // Set<UUID>
    /**
     * Raid handles read by notifyRaidMessages, which returns without doing anything while any of
     * them is null.
     */
    private static Class<?> saRaidManagerClass;
    private static Field pfRaidData; // static Map<ResourceLocation, PerWorldData>
    private static Class<?> saRaidPerWorldDataClass;
    private static Field pfLeaderToRaid; // Map<Mob, Raid>
    private static Class<?> saRaidClass;
    private static Field pfRaidTarget; // BlockPos
    private static Field pfRaidTicksRemaining; // int
    private static Field pfRaidAdvancing; // boolean
    /**
     * Scent handles used by _getDynamicScentAnchor; the class, INSTANCE and getNodesInArea handles
     * are checked for null there, and a null node accessor makes the reflective call throw, which
     * the outer catch turns into a null result.
     */
    private static Class<?> saScentManagerClass;
    private static Class<?> saScentNodeClass;
    private static Field fScentManagerInstance;
    private static Method mGetNodesInArea;
    private static Method mNodeGetEntityId;
    private static Method mNodeGetStrength;
    private static Method mNodeGetTimestamp;
    private static Method mNodeGetBlockPos;

    // Proxy mob leader -> player leader, and raid notification state
    private static final ConcurrentHashMap<UUID, UUID> proxyLeaderToPlayerLeader = new ConcurrentHashMap<>();
    /**
     * UUIDs of leader mobs whose player has already had the "scheduled" message; Set.add returning
     * false is what stops the message from repeating on later passes.
     */
    private static final java.util.Set<UUID> notifiedScheduled =
            java.util.Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Same once-only guard for the "GO" message, kept apart so a leader can get both messages, one
     * after the other, during a single raid.
     */
    private static final java.util.Set<UUID> notifiedAdvancing =
            java.util.Collections.newSetFromMap(new ConcurrentHashMap<>());

    // Reflection caches to reduce lookup overhead
    private static final ConcurrentHashMap<String, Optional<Class<?>>> tm_goalClassCache =
            new ConcurrentHashMap<>();
    /**
     * Both caches store Optional.empty for a failed lookup, so a missing class or constructor is
     * not looked up again on later calls, since nothing in this class removes entries; the
     * concurrent maps let computeIfAbsent run safely if goals are added from more than one thread.
     */
    private static final ConcurrentHashMap<Class<?>, Optional<Constructor<?>>> tm_mobSpeedCtorCache =
            new ConcurrentHashMap<>();

    /**
     * The outcome depends only on whether SoundAttractionEvents can be loaded; the group-manager
     * and scent lookups are each wrapped in their own try, so a failure there is logged in debug
     * mode and present still becomes true.
     */
    public static void initReflection() {
        try {
            // Presence check
            saEventsClass = Class.forName("com.example.soundattract.event.SoundAttractionEvents");
            // Optional handle: a missing field is ignored and leaves fInitialDelayHasPassed null.
            try { fInitialDelayHasPassed = saEventsClass.getDeclaredField("initialDelayHasPassed"); fInitialDelayHasPassed.setAccessible(true); } catch (Throwable ignored) {}
            // Prepare SA group manager reflective methods/fields if present
            try {
                // A ClassNotFoundException here is caught by the block's own catch, not by the
                // outer one, so a missing group manager does not clear present.
                saGroupManagerClass = Class.forName("com.example.soundattract.ai.MobGroupManager");
                // The Mob parameter type is loaded by name so that the lookup matches the runtime
                // class exactly; any failure leaves mPromoteDeserter null.
                try { mPromoteDeserter = saGroupManagerClass.getDeclaredMethod("promoteToDeserter", Class.forName("net.minecraft.world.entity.Mob")); mPromoteDeserter.setAccessible(true); } catch (Throwable ignored) {}
                // getData is static and takes a level's ResourceLocation, so callers invoke it
                // with a null receiver and the key of the level they are working on.
                try { mGetData = saGroupManagerClass.getDeclaredMethod("getData", ResourceLocation.class); mGetData.setAccessible(true); } catch (Throwable t) { if (com.example.teammanagement.config.TeamConfig.COMMON.debug.get()) com.example.teammanagement.TeamManagementMod.LOGGER.debug("[TeamManagement] Could not resolve SA MobGroupManager.getData: {}", t.toString()); }
                try {
                    Class<?> perWorldDataCls = null;
                    // PerWorldData is found by scanning the nested classes by simple name, because
                    // it cannot be named at compile time; the first match wins.
                    for (Class<?> inner : saGroupManagerClass.getDeclaredClasses()) { if (inner.getSimpleName().equals("PerWorldData")) { perWorldDataCls = inner; break; } }
                    // If no nested class matches, all four field handles stay null, which turns
                    // off both setDeserter and the group mirroring in pushOurMappingIntoSA.
                    if (perWorldDataCls != null) {
                        pfUuidToLeader = perWorldDataCls.getDeclaredField("uuidToLeader"); pfUuidToLeader.setAccessible(true);
                        pfLeaders = perWorldDataCls.getDeclaredField("leaders"); pfLeaders.setAccessible(true);
                        pfLastEdgeMobMap = perWorldDataCls.getDeclaredField("lastEdgeMobMap"); pfLastEdgeMobMap.setAccessible(true);
                        pfDeserterUuids = perWorldDataCls.getDeclaredField("deserterUuids"); pfDeserterUuids.setAccessible(true);
                    }
                } catch (Throwable t) { if (com.example.teammanagement.config.TeamConfig.COMMON.debug.get()) com.example.teammanagement.TeamManagementMod.LOGGER.debug("[TeamManagement] Could not access SA MobGroupManager.PerWorldData fields: {}", t.toString()); }
            } catch (Throwable t) { if (com.example.teammanagement.config.TeamConfig.COMMON.debug.get()) com.example.teammanagement.TeamManagementMod.LOGGER.debug("[TeamManagement] Could not resolve SA MobGroupManager or its methods: {}", t.toString()); }
            // Resolve SA Scent classes/fields
            try {
                // Handles are assigned one after another, so a failure part way through leaves the
                // earlier ones set and the later ones null.
                saScentManagerClass = Class.forName("com.example.soundattract.scents.ScentManager");
                saScentNodeClass = Class.forName("com.example.soundattract.scents.ScentNode");
                fScentManagerInstance = saScentManagerClass.getDeclaredField("INSTANCE"); fScentManagerInstance.setAccessible(true);
                mGetNodesInArea = saScentManagerClass.getDeclaredMethod("getNodesInArea", net.minecraft.world.level.ChunkPos.class); mGetNodesInArea.setAccessible(true);
                mNodeGetEntityId = saScentNodeClass.getDeclaredMethod("getEntityId"); mNodeGetEntityId.setAccessible(true);
                mNodeGetStrength = saScentNodeClass.getDeclaredMethod("getStrength"); mNodeGetStrength.setAccessible(true);
                mNodeGetTimestamp = saScentNodeClass.getDeclaredMethod("getTimestamp"); mNodeGetTimestamp.setAccessible(true);
                mNodeGetBlockPos = saScentNodeClass.getDeclaredMethod("getBlockPos"); mNodeGetBlockPos.setAccessible(true);
            } catch (Throwable t) { if (com.example.teammanagement.config.TeamConfig.COMMON.debug.get()) com.example.teammanagement.TeamManagementMod.LOGGER.debug("[TeamManagement] Could not resolve SA ScentManager or ScentNode: {}", t.toString()); }
            // Reached after the nested lookups whatever their outcome, so present only means that
            // the Sound Attract events class was found.
            present = true;
            if (com.example.teammanagement.config.TeamConfig.COMMON.debug.get()) TeamManagementMod.LOGGER.info("[TeamManagement] Detected Sound Attract; integration enabled.");
        } catch (ClassNotFoundException e) {
            // Only the missing-events-class case lands here; present is false and ensureGoalsFor
            // switches to its fallback goal set.
            present = false;
            TeamManagementMod.LOGGER.warn("[TeamManagement] Sound Attract not found. Running with fallback integration.");
        }
    }

    // Adds or removes a mob from SA's deserter set
    public static void setDeserter(ServerLevel level, Mob mob, boolean deserter) {
        if (!present) return; if (level == null || mob == null) return;
        try {
            if (mGetData == null || pfDeserterUuids == null) return;
            // A null receiver is passed because getData is static; the key comes from
            // m_46472_().m_135782_() on the level.
            Object perWorldData = mGetData.invoke(null, level.m_46472_().m_135782_());
            // The cast is unchecked; a field that holds something other than a Set throws, and the
            // catch below swallows it.
            Set<java.util.UUID> deserterUuids = (Set<UUID>) pfDeserterUuids.get(perWorldData);
            if (deserterUuids == null) return;
            // Adding an existing UUID or removing an absent one leaves the set unchanged, so
            // repeated calls with the same flag are harmless.
            if (deserter) deserterUuids.add(mob.m_20148_()); else deserterUuids.remove(mob.m_20148_());
        } catch (Throwable ignored) {}
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (!present) return;
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (!present) return;
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.level instanceof ServerLevel level)) return;
    }

    // Sends raid schedule/advance messages to the player leaders behind proxy mob leaders
    private static void notifyRaidMessages(ServerLevel level) throws Exception {
        // All six raid handles must be present, or the method returns before any reflective read.
        if (saRaidManagerClass == null || pfRaidData == null || pfLeaderToRaid == null || pfRaidTarget == null || pfRaidTicksRemaining == null || pfRaidAdvancing == null) return;
        // The raid data is a static map keyed by the level's ResourceLocation, so the field is
        // read with a null receiver.
        Map<ResourceLocation, Object> data = (Map<ResourceLocation, Object>) pfRaidData.get(null);
        if (data == null) return;
        Object perWorldData = data.get(level.m_46472_().m_135782_());
        if (perWorldData == null) return;
        Map<Mob, Object> leaderToRaid = (Map<Mob, Object>) pfLeaderToRaid.get(perWorldData);
        if (leaderToRaid == null) return;

        // Holds every leader seen in this pass, so the notification sets can be pruned at the end
        // even for raids skipped below.
        java.util.Set<UUID> currentLeaders = new java.util.HashSet<>();
        for (Map.Entry<Mob, Object> e : leaderToRaid.entrySet()) {
            // A leader is recorded before the null-raid and proxy checks, so its notification
            // state survives a pass in which it has no raid or no online player.
            Mob leader = e.getKey(); if (leader == null) continue; currentLeaders.add(leader.m_20148_());
            Object raid = e.getValue(); if (raid == null) continue;
            BlockPos target = (BlockPos) pfRaidTarget.get(raid);
            int ticksRemaining = (Integer) pfRaidTicksRemaining.get(raid);
            boolean advancing = (Boolean) pfRaidAdvancing.get(raid);
            // Only leaders that pushOurMappingIntoSA registered as proxies for a player leader get
            // messages; mob-led raids are skipped.
            UUID playerLeader = proxyLeaderToPlayerLeader.get(leader.m_20148_()); if (playerLeader == null) continue;
            net.minecraft.server.level.ServerLevel srv = level;
            net.minecraft.server.MinecraftServer server = srv.m_7654_();
            // Linear scan of the online player list for the leader's UUID; a player who is offline
            // gives a null sp and the entry is skipped.
            net.minecraft.server.level.ServerPlayer sp = null; for (net.minecraft.server.level.ServerPlayer p : server.m_6846_().m_11314_()) { if (p.m_20148_().equals(playerLeader)) { sp = p; break; } }
            if (sp == null) continue;
            // The scheduled message needs time left and no advance yet; for example, 130 ticks
            // remaining gives 130 / 20 = 6 seconds by integer division.
            if (ticksRemaining > 0 && !advancing && notifiedScheduled.add(leader.m_20148_())) {
                int secs = Math.max(0, ticksRemaining / 20);
                sp.m_5661_(Component.m_237113_(String.format("[Raid] Scheduled at %d %d %d in %ds", target.m_123341_(), target.m_123342_(), target.m_123343_(), secs)).m_130940_(ChatFormatting.GRAY), true);
            }
            // Sent on the first pass in which the raid reports advancing, whether or not a
            // scheduled message was sent earlier.
            if (advancing && notifiedAdvancing.add(leader.m_20148_())) {
                sp.m_5661_(Component.m_237113_(String.format("[Raid] GO to %d %d %d", target.m_123341_(), target.m_123342_(), target.m_123343_())).m_130940_(ChatFormatting.GOLD), true);
            }
        }
        // Leaders that left the raid map are forgotten here, so the same leader gets fresh
        // messages if it appears again with a new raid.
        notifiedScheduled.removeIf(uuid -> !currentLeaders.contains(uuid));
        notifiedAdvancing.removeIf(uuid -> !currentLeaders.contains(uuid));
    }

    // Push latest teams and roles into Sound Attract's reflective group manager if present
    public static void pushOurMappingIntoSA(ServerLevel level, Map<Integer, TeamManager.TeamInfo> teams,
                                            Map<UUID, TeamRole> memberRole) {
        // With no roles the method returns before clearing anything, so the proxy map and Sound
        // Attract's maps keep their earlier contents.
        if (memberRole == null || memberRole.isEmpty()) return;
        // The proxy map is rebuilt from scratch on each push, even when Sound Attract is absent,
        // so stale player-to-mob links do not outlive a reshuffle.
        proxyLeaderToPlayerLeader.clear();
        for (Map.Entry<UUID, TeamRole> e : memberRole.entrySet()) {
            // Members are looked up by UUID in this level only; unloaded members or members in
            // other levels resolve to nothing and get no tag.
            Entity ent = level.m_8791_(e.getKey());
            if (ent instanceof LivingEntity le) {
                try {
                    // A null role is written as the MEMBER tag, so every loaded living member ends
                    // up with some sat:role value.
                    String tagRole = (e.getValue() == null) ? TeamRole.MEMBER.tag : e.getValue().tag;
                    CompoundTag tag = le.getPersistentData();
                    tag.m_128359_("sat:role", tagRole);
                } catch (Throwable ignored) {}
            }
        }
        // If SA reflective group manager is available, update its PerWorldData maps reflectively
        try {
            // The role tags above are written whether or not Sound Attract is present; only the
            // group mirroring below needs it.
            if (!present) return;
            // The four PerWorldData handles must all resolve, or the mirroring step is skipped.
            if (mGetData == null || pfUuidToLeader == null || pfLeaders == null || pfLastEdgeMobMap == null || pfDeserterUuids == null) return;
            Object perWorldData = mGetData.invoke(null, level.m_46472_().m_135782_());
            Map<UUID, Mob> uuidToLeader = (Map<UUID, Mob>) pfUuidToLeader.get(perWorldData);
            List<WeakReference<Mob>> leaders = (List<WeakReference<Mob>>) pfLeaders.get(perWorldData);
            Map<Mob, Set<Mob>> lastEdgeMobMap = (Map<Mob, Set<Mob>>) pfLastEdgeMobMap.get(perWorldData);
            Set<java.util.UUID> deserterUuids = (Set<UUID>) pfDeserterUuids.get(perWorldData);
            // Leaders, member links and edge sets are replaced wholesale, while the deserter set
            // is kept and only loses UUIDs that are re-listed as team mob members below.
            if (uuidToLeader != null) uuidToLeader.clear(); if (leaders != null) leaders.clear(); if (lastEdgeMobMap != null) lastEdgeMobMap.clear();
            for (TeamManager.TeamInfo t : teams.values()) {
                if (t.leader == null) continue;
                // A mob leader stands for itself; for a player leader the first member that
                // resolves to a Mob in this level becomes the proxy. For example, player P with
                // members [zombie Z, skeleton S] gives proxy Z and a Z to P link, with the choice
                // depending on the iteration order of t.members.
                Entity leaderEntityRaw = level.m_8791_(t.leader); Mob leaderMob = null; java.util.UUID playerLeaderUuid = null;
                if (leaderEntityRaw instanceof Mob lm) { leaderMob = lm; }
                else if (leaderEntityRaw instanceof Player pl) { playerLeaderUuid = pl.m_20148_(); for (UUID mid : t.members) { Entity e = level.m_8791_(mid); if (e instanceof Mob m) { leaderMob = m; break; } } if (leaderMob != null) { proxyLeaderToPlayerLeader.put(leaderMob.m_20148_(), playerLeaderUuid); } }
                // Teams whose leader is missing, not a Mob or Player, or a player with no loaded
                // mob member add nothing to Sound Attract.
                if (leaderMob == null) continue;
                boolean alreadyLeader = false;
                // Compares by identity through each weak reference; cleared references return null
                // and never match, and the check matters when two teams share one leader mob.
                for (var ref : leaders) { Mob m = ref.get(); if (m == leaderMob) { alreadyLeader = true; break; } }
                if (!alreadyLeader) { leaders.add(new WeakReference<Mob>(leaderMob)); }
                // Only members that are loaded Mobs are mapped, and mapping a member also takes it
                // out of the deserter set; a leader mob listed among members maps to itself.
                for (UUID mid : t.members) { Entity e = level.m_8791_(mid); if (e instanceof Mob m) { uuidToLeader.put(mid, leaderMob); deserterUuids.remove(mid); } }
                Set<Mob> edges = new HashSet<>(); for (UUID eid : t.edges) { Entity e = level.m_8791_(eid); if (e instanceof Mob m) { edges.add(m); } }
                // A second team with the same leader mob overwrites the edge set stored by the
                // first.
                lastEdgeMobMap.put(leaderMob, edges);
            }
        } catch (Throwable ignored) {}
    }

    // Adds the team goals for a mob according to its role
    public static void ensureGoalsFor(LivingEntity entity, TeamRole role) {
        if (!present) {
            // Flag set before the log call, so only the first mob without Sound Attract produces
            // the warning.
            if (!tm_warnedSaAbsentEnsureGoals) {
                tm_warnedSaAbsentEnsureGoals = true;
                TeamManagementMod.LOGGER.warn("[TeamManagement] ensureGoalsFor called but Sound Attract not present for {}", entity.m_7755_().getString());
            }
            // Fallback: still provide DownedCrawl and DownedRevive goals so mobs can crawl and revive allies.
            if (entity instanceof Mob mob) {
                try {
                    // Deserters are quarantined and get no goals on this path.
                    if (role == TeamRole.DESERTER) { com.example.teammanagement.team.DeserterQuarantine.apply(mob); return; }
                    int teamId = TeamManager.getTeamId(mob.m_20148_());
                    // A team id of zero or below means the mob is not on a team, and nothing is
                    // added or removed.
                    if (teamId <= 0) return;
                    // Roles that the participation policy excludes, given whether the team is
                    // marked dumb, are quarantined like deserters.
                    if (!TeamParticipationPolicy.canUseTeamSystems(role, TeamManager.isDumbTeam(teamId))) {
                        com.example.teammanagement.team.DeserterQuarantine.apply(mob);
                        return;
                    }
                    // Undoes any earlier quarantine before goals are added, so a mob that rejoins
                    // a team gets its behavior back.
                    com.example.teammanagement.team.DeserterQuarantine.restore(mob);
                    // When m_21525_ reports true, the mob is left after the restore with no goals
                    // added.
                    if (mob.m_21525_()) return;
                    // Priority 0 is shared by several goals; GoalSelector resolves conflicts among
                    // same-priority goals through their control flags.
                    boolean hasLookAttacker = tm_hasGoal(mob.f_21345_, com.example.teammanagement.ai.LookAtLastAttackerGoal.class);
                    if (!hasLookAttacker) mob.f_21345_.m_25352_(0, new com.example.teammanagement.ai.LookAtLastAttackerGoal(mob));
                    // Inject DownedCrawlToCover and DownedReviveAlly like the main path
                    boolean hasDownedCrawl = tm_hasGoal(mob.f_21345_, com.example.teammanagement.ai.DownedCrawlToCoverGoal.class);
                    if (!hasDownedCrawl) mob.f_21345_.m_25352_(0, new com.example.teammanagement.ai.DownedCrawlToCoverGoal(mob));
                    // Ensure DownedReviveAllyGoal is at priority -1 (highest) similar to main path
                    boolean hasRevive = tm_hasGoal(mob.f_21345_, com.example.teammanagement.ai.DownedReviveAllyGoal.class);
                    // An existing revive goal at any priority other than -1 is replaced by a new
                    // instance at -1; one already at -1 is left as is. For example, a goal found
                    // at 0 is removed and re-added at -1.
                    if (hasRevive) {
                        // Remove and re-add at -1 to normalize priority
                        try {
                            Goal rem = null; int prio = Integer.MAX_VALUE;
                            // Only the first revive goal found is handled; its wrapper supplies
                            // the priority compared below.
                            for (WrappedGoal w : mob.f_21345_.m_148105_()) { Goal g = w.m_26015_(); if (g instanceof com.example.teammanagement.ai.DownedReviveAllyGoal) { rem = g; prio = w.m_26012_(); break; } }
                            if (rem != null && prio != -1) { mob.f_21345_.m_25363_(rem); mob.f_21345_.m_25352_(-1, new com.example.teammanagement.ai.DownedReviveAllyGoal(mob)); }
                        } catch (Throwable ignored) {}
                    } else {
                        mob.f_21345_.m_25352_(-1, new com.example.teammanagement.ai.DownedReviveAllyGoal(mob));
                    }
                } catch (Throwable ignored) {}
            }
            // The fallback path ends here, so none of the Sound Attract goals below are tried
            // without Sound Attract.
            return;
        }
        if (entity instanceof Mob mob) {
            // Deserters take the same quarantine-and-return route here, before any goal work.
            if (role == TeamRole.DESERTER) { com.example.teammanagement.team.DeserterQuarantine.apply(mob); return; }
            int teamId = TeamManager.getTeamId(mob.m_20148_()); if (teamId <= 0) return; // only injecting team behaviors
            if (!TeamParticipationPolicy.canUseTeamSystems(role, TeamManager.isDumbTeam(teamId))) {
                com.example.teammanagement.team.DeserterQuarantine.apply(mob);
                return;
            }
            // Same restore-then-check order as the fallback path, so a quarantined mob is restored
            // even when m_21525_ then stops goal injection.
            com.example.teammanagement.team.DeserterQuarantine.restore(mob);
            if (mob.m_21525_()) return;
            try { if (com.example.teammanagement.config.TeamConfig.COMMON.debug.get()) { TeamManagementMod.LOGGER.info("[TeamManagement] Adding goals for {} (role: {})", entity.m_7755_().getString(), role); } } catch (Throwable ignored) { }
            try {
                // Read from Sound Attract's config through reflection on each call, falling back
                // to 1.15; the value is passed to every goal built by addGoal.
                double speed = getSaMobMoveSpeed();
                // When Sound Attract's edge-smart flag is on, regular members lose the Sound
                // Attract AttractionGoal instead of gaining it.
                boolean smartEdge = isSaEdgeSmart();
                // Ensure our last-attacker look and downed-crawl are present for all team members
                boolean hasLookAttacker = tm_hasGoal(mob.f_21345_, com.example.teammanagement.ai.LookAtLastAttackerGoal.class);
                if (!hasLookAttacker) mob.f_21345_.m_25352_(0, new com.example.teammanagement.ai.LookAtLastAttackerGoal(mob));
                boolean hasDownedCrawl = tm_hasGoal(mob.f_21345_, com.example.teammanagement.ai.DownedCrawlToCoverGoal.class);
                if (!hasDownedCrawl) mob.f_21345_.m_25352_(0, new com.example.teammanagement.ai.DownedCrawlToCoverGoal(mob));
                // Ensure DownedReviveAllyGoal exists and is at priority -1
                boolean hasRevive = tm_hasGoal(mob.f_21345_, com.example.teammanagement.ai.DownedReviveAllyGoal.class);
                if (hasRevive) {
                    try {
                        Goal rem = null; int prio = Integer.MAX_VALUE;
                        for (WrappedGoal w : mob.f_21345_.m_148105_()) { Goal g = w.m_26015_(); if (g instanceof com.example.teammanagement.ai.DownedReviveAllyGoal) { rem = g; prio = w.m_26012_(); break; } }
                        if (rem != null && prio != -1) { mob.f_21345_.m_25363_(rem); mob.f_21345_.m_25352_(-1, new com.example.teammanagement.ai.DownedReviveAllyGoal(mob)); }
                    } catch (Throwable ignored) {}
                } else {
                    mob.f_21345_.m_25352_(-1, new com.example.teammanagement.ai.DownedReviveAllyGoal(mob));
                }
                // World-border safety nudge at priority 1
                {
                    boolean hasBorderNudge = tm_hasGoal(mob.f_21345_, com.example.teammanagement.ai.WorldBorderNudgeGoal.class);
                    if (!hasBorderNudge) {
                        // The border nudge uses a fixed base speed of 1.0 rather than the Sound
                        // Attract speed.
                        double borderBaseSpeed = 1.0;
                        mob.f_21345_.m_25352_(1, new com.example.teammanagement.ai.WorldBorderNudgeGoal(mob, borderBaseSpeed));
                    }
                    if (!tm_hasGoal(mob.f_21345_, com.example.teammanagement.ai.MovementAbilityGoal.class)) mob.f_21345_.m_25352_(1, new com.example.teammanagement.ai.MovementAbilityGoal(mob));
                }
                // Adds an SA goal by class name through its (Mob, double) constructor, if not yet present
                java.util.function.BiConsumer<String, Integer> addGoal = (className, priority) -> {
                    try {
                        Optional<Class<?>> oc = tm_resolveGoalClass(className);
                        if (oc.isEmpty()) return;
                        Class<?> clazz = oc.get();
                        boolean exists = tm_hasGoal(mob.f_21345_, clazz);
                        if (exists) return;
                        Optional<Constructor<?>> ctorOpt = tm_resolveMobSpeedCtor(clazz);
                        if (ctorOpt.isEmpty()) return;
                        Object goal = ctorOpt.get().newInstance(mob, speed);
                        // Guards against a constructor whose result is not a Goal, which is
                        // dropped instead of registered.
                        if (goal instanceof Goal g) mob.f_21345_.m_25352_(priority, g);
                    } catch (Throwable ignored) {}
                };

                if (role != null && role == TeamRole.DESERTER) {
                    // Remove team goals
                    try {
                        java.util.List<Goal> toRemove = new java.util.ArrayList<>();
                        for (WrappedGoal w : mob.f_21345_.m_148105_()) {
                            Goal g = w.m_26015_();
                            // Remove all team-specific goals
                            if (g instanceof com.example.teammanagement.ai.TeamSuppressionGoal ||
                                g instanceof com.example.teammanagement.ai.TeamRetreatGoal ||
                                g instanceof com.example.teammanagement.ai.TeamOnslaughtGoal ||
                                g instanceof com.example.teammanagement.ai.TeamAmbushGoal ||
                                g instanceof com.example.teammanagement.ai.TeamPincerGoal ||
                                g instanceof com.example.teammanagement.ai.TeamMarchGoal ||
                                g instanceof com.example.teammanagement.ai.TeamLookoutGoal ||
                                g instanceof com.example.teammanagement.ai.TeamRegroupGoal ||
                                g instanceof com.example.teammanagement.ai.TeamFearSuppressionGoal ||
                                g instanceof com.example.teammanagement.ai.MobLeaderDirectiveGoal ||
                                g instanceof com.example.teammanagement.ai.EdgeReportThreatGoal ||
                                g instanceof com.example.teammanagement.ai.EdgeClearReportGoal ||
                                g instanceof com.example.teammanagement.ai.FallbackFleeUnseenAttackerGoal) {
                                toRemove.add(g);
                            }
                        }
                        for (Goal g : toRemove) mob.f_21345_.m_25363_(g);
                    } catch (Throwable ignored) {}
                    
                    // Also remove target selector goals
                    try {
                        java.util.List<Goal> toRemoveT = new java.util.ArrayList<>();
                        for (WrappedGoal w : mob.f_21346_.m_148105_()) { Goal g = w.m_26015_(); if (g instanceof com.example.teammanagement.ai.TeamEnemyTargetGoal) toRemoveT.add(g); }
                        for (Goal g : toRemoveT) mob.f_21346_.m_25363_(g);
                    } catch (Throwable ignored) {}
                    boolean disable = false;
                    try { disable = com.example.teammanagement.config.TeamConfig.COMMON.deserterDisableTeamGoals.get(); } catch (Throwable ignored) {}
                    if (disable) return;
                    // Deserters still get the SA flee goal and our fallback flee goal
                    try {
                        String cn = "com.example.soundattract.ai.FleeFromUnseenAttackerGoal";
                        Optional<Class<?>> oc = tm_resolveGoalClass(cn);
                        if (oc.isPresent()) {
                            Class<?> clazz = oc.get();
                            boolean exists = tm_hasGoal(mob.f_21345_, clazz);
                            if (!exists) {
                                double fleeSpeed = com.example.teammanagement.config.TeamConfig.COMMON.saFleeFromUnseenSpeed.get();
                                Optional<Constructor<?>> ctorOpt = tm_resolveMobSpeedCtor(clazz);
                                if (ctorOpt.isPresent()) {
                                    Object goal = ctorOpt.get().newInstance(mob, fleeSpeed);
                                    if (goal instanceof Goal g) mob.f_21345_.m_25352_(2, g);
                                }
                            }
                        }
                    } catch (Throwable ignored) {}
                    // Add fallback flee goal for deserters
                    boolean hasFallbackFlee = tm_hasGoal(mob.f_21345_, com.example.teammanagement.ai.FallbackFleeUnseenAttackerGoal.class);
                    if (!hasFallbackFlee) {
                        double fbSpeed = com.example.teammanagement.config.TeamConfig.COMMON.fallbackFleeSpeed.get();
                        mob.f_21345_.m_25352_(2, new com.example.teammanagement.ai.FallbackFleeUnseenAttackerGoal(mob, fbSpeed));
                    }
                    return;
                }

                if (role == TeamRole.LEADER) {
                    // Leaders: SA leader attraction goal
                    addGoal.accept("com.example.soundattract.ai.LeaderAttractionGoal", 6);
                    // With orders off, leaders get only the attraction goal from this branch, plus
                    // the shared goals added after the role branches.
                    if (com.example.teammanagement.config.TeamConfig.COMMON.ordersEnabled.get()) {
                        // Leaders: suppression very high, directive high, triangulation mid
                        boolean hasSuppressionLeader = tm_hasGoal(mob.f_21345_, com.example.teammanagement.ai.TeamSuppressionGoal.class);
                        if (!hasSuppressionLeader) { 
                            // Priority 0 puts suppression among the leader's highest-priority
                            // goals; a debug log records each addition.
                            mob.f_21345_.m_25352_(0, new com.example.teammanagement.ai.TeamSuppressionGoal(mob));
                            if (com.example.teammanagement.config.TeamConfig.COMMON.debug.get()) {
                                TeamManagementMod.LOGGER.info("[TeamManagement] Added Suppression goal to LEADER {} (priority 0)", entity.m_7755_().getString());
                            }
                        }
                        boolean hasMobLeaderDirective = tm_hasGoal(mob.f_21345_, com.example.teammanagement.ai.MobLeaderDirectiveGoal.class);
                        if (!hasMobLeaderDirective) mob.f_21345_.m_25352_(3, new com.example.teammanagement.ai.MobLeaderDirectiveGoal(mob));
                        boolean hasTriang = tm_hasGoal(mob.f_21345_, com.example.teammanagement.ai.TeamTriangulationGoal.class);
                        // Triangulation goes only to leaders, at mid priority 6.
                        if (!hasTriang) mob.f_21345_.m_25352_(6, new com.example.teammanagement.ai.TeamTriangulationGoal(mob));
                    }
                } else if (role == TeamRole.EDGE) {
                    // Edge behavior: realLeaderMode -> full edge goal set; otherwise follow leader + edge relay
                    if (com.example.teammanagement.config.TeamConfig.COMMON.realLeaderMode.get()) {
                        // Follow-leader is added in real-leader mode for both player-led and
                        // mob-led edges.
                        addGoal.accept("com.example.soundattract.ai.FollowLeaderGoal", 5);
                        
                        // The leader is looked up by team id, so whether the team counts as
                        // player-led is decided again on each call.
                        LivingEntity leaderEnt = TeamManager.getLeaderEntity(teamId);
                        boolean leaderIsPlayer = (leaderEnt instanceof Player);

                        // A player cannot run the relay goal's leader side, so a player-led edge
                        // has any existing FollowerEdgeRelayGoal removed, and its own report goals
                        // are added instead.
                        if (leaderIsPlayer) {
                            // Player-led team: remove FollowerEdgeRelayGoal
                            try {
                                // Only the first matching relay goal is removed; a class that
                                // cannot be resolved skips the removal.
                                java.util.Optional<Class<?>> oc = tm_resolveGoalClass("com.example.soundattract.ai.FollowerEdgeRelayGoal");
                                if (oc.isPresent()) {
                                    Class<?> clazz = oc.get();
                                    Goal rem = null;
                                    for (WrappedGoal w : mob.f_21345_.m_148105_()) {
                                        Goal g = w.m_26015_();
                                        if (clazz.isInstance(g)) { rem = g; break; }
                                    }
                                    if (rem != null) {
                                        mob.f_21345_.m_25363_(rem);
                                    }
                                }
                            } catch (Throwable ignored) {}
                            
                            // Add TM's own reporting/scouting goals
                            if (com.example.teammanagement.config.TeamConfig.COMMON.edgeReportEnabled.get()) {
                                // Threat reporting runs at priority 0, so an edge can report while
                                // doing other things when flags allow.
                                boolean existsER = tm_hasGoal(mob.f_21345_, com.example.teammanagement.ai.EdgeReportThreatGoal.class);
                                if (!existsER) mob.f_21345_.m_25352_(0, new com.example.teammanagement.ai.EdgeReportThreatGoal(mob));
                            }
                            // Scouting toward sound pairs Sound Attract attraction at 4 with a
                            // clear-report goal at 5, so the edge can say when an area is empty.
                            if (com.example.teammanagement.config.TeamConfig.COMMON.edgeScoutToSound.get()) {
                                addGoal.accept("com.example.soundattract.ai.AttractionGoal", 4);
                                boolean existsClear = tm_hasGoal(mob.f_21345_, com.example.teammanagement.ai.EdgeClearReportGoal.class);
                                if (!existsClear) mob.f_21345_.m_25352_(5, new com.example.teammanagement.ai.EdgeClearReportGoal(mob));
                            }
                        } else {
                            // Mob-led team: keep SA's FollowerEdgeRelayGoal
                            addGoal.accept("com.example.soundattract.ai.FollowerEdgeRelayGoal", 1);
                            // Mob-led edges keep the relay at priority 1 and get attraction only
                            // when scouting is enabled, without the clear-report goal.
                            if (com.example.teammanagement.config.TeamConfig.COMMON.edgeScoutToSound.get()) {
                                addGoal.accept("com.example.soundattract.ai.AttractionGoal", 4);
                            }
                        }
                        // Fear suppression is added for real-leader edges whatever the orders
                        // setting.
                        boolean hasFearSuppressEdge = tm_hasGoal(mob.f_21345_, com.example.teammanagement.ai.TeamFearSuppressionGoal.class);
                        if (!hasFearSuppressEdge) mob.f_21345_.m_25352_(0, new com.example.teammanagement.ai.TeamFearSuppressionGoal(mob));
                        // Order goals for edges use the same priorities as for regular members:
                        // retreat, lookout and suppression at 0, onslaught and melee finish at 2,
                        // ambush, pincer and march at 3.
                        if (com.example.teammanagement.config.TeamConfig.COMMON.ordersEnabled.get()) {
                            boolean hasRetreat = tm_hasGoal(mob.f_21345_, com.example.teammanagement.ai.TeamRetreatGoal.class);
                            if (!hasRetreat) mob.f_21345_.m_25352_(0, new com.example.teammanagement.ai.TeamRetreatGoal(mob));
                            boolean hasLookout = tm_hasGoal(mob.f_21345_, com.example.teammanagement.ai.TeamLookoutGoal.class);
                            if (!hasLookout) mob.f_21345_.m_25352_(0, new com.example.teammanagement.ai.TeamLookoutGoal(mob));
                            boolean hasOnslaught = tm_hasGoal(mob.f_21345_, com.example.teammanagement.ai.TeamOnslaughtGoal.class);
                            if (!hasOnslaught) mob.f_21345_.m_25352_(2, new com.example.teammanagement.ai.TeamOnslaughtGoal(mob));
                            boolean hasAmbush = tm_hasGoal(mob.f_21345_, com.example.teammanagement.ai.TeamAmbushGoal.class);
                            if (!hasAmbush) mob.f_21345_.m_25352_(3, new com.example.teammanagement.ai.TeamAmbushGoal(mob));
                            boolean hasPincer = tm_hasGoal(mob.f_21345_, com.example.teammanagement.ai.TeamPincerGoal.class);
                            if (!hasPincer) mob.f_21345_.m_25352_(3, new com.example.teammanagement.ai.TeamPincerGoal(mob));
                            boolean hasMeleeFinish = tm_hasGoal(mob.f_21345_, com.example.teammanagement.ai.TeamMeleeFinishGoal.class);
                            if (!hasMeleeFinish) mob.f_21345_.m_25352_(2, new com.example.teammanagement.ai.TeamMeleeFinishGoal(mob));
                            boolean hasMarch = tm_hasGoal(mob.f_21345_, com.example.teammanagement.ai.TeamMarchGoal.class);
                            if (!hasMarch) mob.f_21345_.m_25352_(3, new com.example.teammanagement.ai.TeamMarchGoal(mob));
                            boolean hasSuppression = tm_hasGoal(mob.f_21345_, com.example.teammanagement.ai.TeamSuppressionGoal.class);
                            if (!hasSuppression) { 
                                mob.f_21345_.m_25352_(0, new com.example.teammanagement.ai.TeamSuppressionGoal(mob));
                                if (com.example.teammanagement.config.TeamConfig.COMMON.debug.get()) {
                                    TeamManagementMod.LOGGER.info("[TeamManagement] Added Suppression goal to {} (priority 0)", entity.m_7755_().getString());
                                }
                                // Debug only: dumps every goal and its priority right after
                                // suppression is added, to check the ordering on a live mob.
                                if (com.example.teammanagement.config.TeamConfig.COMMON.debug.get()) {
                                    Set<WrappedGoal> goals = mob.f_21345_.m_148105_();
                                    TeamManagementMod.LOGGER.info("[TeamManagement] {} goal priorities:", entity.m_7755_().getString());
                                    for (WrappedGoal wg : goals) {
                                        TeamManagementMod.LOGGER.info("[TeamManagement]   Priority {}: {}", wg.m_26012_(), wg.m_26015_().getClass().getSimpleName());
                                    }
                                }
                            }
                        }
                        // Edge: regroup support
                        if (com.example.teammanagement.config.TeamConfig.COMMON.regroupEnabled.get()) {
                            // Edges get regroup here at priority 5, which is why the shared
                            // regroup block below skips them.
                            boolean hasRegroup = tm_hasGoal(mob.f_21345_, com.example.teammanagement.ai.TeamRegroupGoal.class);
                            if (!hasRegroup) {
                                double speedCov = com.example.teammanagement.config.TeamConfig.COMMON.coverageSupportSpeed.get();
                                mob.f_21345_.m_25352_(5, new com.example.teammanagement.ai.TeamRegroupGoal(mob, speedCov));
                            }
                        }
                    } else {
                        // Without real-leader mode, edges get only follow-leader and the relay
                        // goal from this branch.
                        addGoal.accept("com.example.soundattract.ai.FollowLeaderGoal", 5);
                        addGoal.accept("com.example.soundattract.ai.FollowerEdgeRelayGoal", 1);
                    }
                } else {
                    // Regular members: follow leader + keep normal SA attraction unless edge smart behavior is enabled
                    addGoal.accept("com.example.soundattract.ai.FollowLeaderGoal", 5);
                    // Members gain attraction only when the edge-smart flag is off.
                    if (!smartEdge) {
                        addGoal.accept("com.example.soundattract.ai.AttractionGoal", 4);
                    } else {
                        // Smart edge: remove SA AttractionGoal if it was previously added
                        try {
                            // With the flag on, an attraction goal added on an earlier call, when
                            // the flag was off, is taken off, so changing the flag takes effect on
                            // the next call.
                            java.util.Optional<Class<?>> oc = tm_resolveGoalClass("com.example.soundattract.ai.AttractionGoal");
                            if (oc.isPresent()) {
                                Class<?> clazz = oc.get();
                                Goal rem = null;
                                for (WrappedGoal w : mob.f_21345_.m_148105_()) { Goal g = w.m_26015_(); if (clazz.isInstance(g)) { rem = g; break; } }
                                if (rem != null) mob.f_21345_.m_25363_(rem);
                            }
                        } catch (Throwable ignored) {}
                    }
                    // Added for members whatever the orders setting; the shared block after the
                    // role branches adds it for leaders.
                    boolean hasFearSuppressMember = tm_hasGoal(mob.f_21345_, com.example.teammanagement.ai.TeamFearSuppressionGoal.class);
                    if (!hasFearSuppressMember) mob.f_21345_.m_25352_(0, new com.example.teammanagement.ai.TeamFearSuppressionGoal(mob));
                    // Members get the order goals here at 0, 2 and 3, so the later non-edge block
                    // finds them present and leaves them at these priorities.
                    if (com.example.teammanagement.config.TeamConfig.COMMON.ordersEnabled.get()) {
                        boolean hasRetreat = tm_hasGoal(mob.f_21345_, com.example.teammanagement.ai.TeamRetreatGoal.class);
                        if (!hasRetreat) mob.f_21345_.m_25352_(0, new com.example.teammanagement.ai.TeamRetreatGoal(mob));
                        boolean hasOnslaught = tm_hasGoal(mob.f_21345_, com.example.teammanagement.ai.TeamOnslaughtGoal.class);
                        if (!hasOnslaught) mob.f_21345_.m_25352_(2, new com.example.teammanagement.ai.TeamOnslaughtGoal(mob));
                        boolean hasAmbush = tm_hasGoal(mob.f_21345_, com.example.teammanagement.ai.TeamAmbushGoal.class);
                        if (!hasAmbush) mob.f_21345_.m_25352_(3, new com.example.teammanagement.ai.TeamAmbushGoal(mob));
                        boolean hasPincer = tm_hasGoal(mob.f_21345_, com.example.teammanagement.ai.TeamPincerGoal.class);
                        if (!hasPincer) mob.f_21345_.m_25352_(3, new com.example.teammanagement.ai.TeamPincerGoal(mob));
                        boolean hasMeleeFinish = tm_hasGoal(mob.f_21345_, com.example.teammanagement.ai.TeamMeleeFinishGoal.class);
                        if (!hasMeleeFinish) mob.f_21345_.m_25352_(2, new com.example.teammanagement.ai.TeamMeleeFinishGoal(mob));
                        boolean hasMarch = tm_hasGoal(mob.f_21345_, com.example.teammanagement.ai.TeamMarchGoal.class);
                        if (!hasMarch) mob.f_21345_.m_25352_(3, new com.example.teammanagement.ai.TeamMarchGoal(mob));
                        boolean hasSuppression = tm_hasGoal(mob.f_21345_, com.example.teammanagement.ai.TeamSuppressionGoal.class);
                        if (!hasSuppression) { 
                            mob.f_21345_.m_25352_(0, new com.example.teammanagement.ai.TeamSuppressionGoal(mob));
                            if (com.example.teammanagement.config.TeamConfig.COMMON.debug.get()) {
                                TeamManagementMod.LOGGER.info("[TeamManagement] Added Suppression goal to {} (priority 0)", entity.m_7755_().getString());
                            }
                        }
                        // Tactical analysis at low priority
                        boolean hasAnalysis = tm_hasGoal(mob.f_21345_, com.example.teammanagement.ai.TeamTacticalAnalysisGoal.class);
                        // Tactical analysis is limited to regular members and sits at priority 7,
                        // below the combat goals.
                        if (!hasAnalysis) mob.f_21345_.m_25352_(7, new com.example.teammanagement.ai.TeamTacticalAnalysisGoal(mob));
                    }
                }

                // Add SA's unseen-attacker flee goal if SA provides it
                try {
                    // Every role that reaches this point gets Sound Attract's unseen-attacker flee
                    // goal at priority 2 when the class and a matching constructor exist.
                    String cn = "com.example.soundattract.ai.FleeFromUnseenAttackerGoal";
                    Optional<Class<?>> oc = tm_resolveGoalClass(cn);
                    if (oc.isPresent()) {
                        Class<?> clazz = oc.get();
                        boolean exists = tm_hasGoal(mob.f_21345_, clazz);
                        if (!exists) {
                            // Uses its own configured flee speed, not the Sound Attract move speed
                            // that addGoal passes.
                            double fleeSpeed = com.example.teammanagement.config.TeamConfig.COMMON.saFleeFromUnseenSpeed.get();
                            Optional<Constructor<?>> ctorOpt = tm_resolveMobSpeedCtor(clazz);
                            if (ctorOpt.isPresent()) {
                                Object goal = ctorOpt.get().newInstance(mob, fleeSpeed);
                                if (goal instanceof Goal g) mob.f_21345_.m_25352_(2, g);
                            }
                        }
                    }
                } catch (Throwable ignored) {}
                // Add our fallback flee
                boolean hasFallbackFlee = tm_hasGoal(mob.f_21345_, com.example.teammanagement.ai.FallbackFleeUnseenAttackerGoal.class);
                // The fallback flee is added alongside the Sound Attract one, not only when that
                // one is missing.
                if (!hasFallbackFlee) {
                    double fbSpeed = com.example.teammanagement.config.TeamConfig.COMMON.fallbackFleeSpeed.get();
                    mob.f_21345_.m_25352_(2, new com.example.teammanagement.ai.FallbackFleeUnseenAttackerGoal(mob, fbSpeed));
                }
                
                // Ensure enemy targeting goal exists
                boolean hasEnemyTargetGoal = tm_hasGoal(mob.f_21346_, com.example.teammanagement.ai.TeamEnemyTargetGoal.class);
                // Enemy targeting goes into the target selector f_21346_, not the goal selector,
                // at priority 2.
                if (!hasEnemyTargetGoal) { mob.f_21346_.m_25352_(2, new com.example.teammanagement.ai.TeamEnemyTargetGoal(mob)); }
                // Add focus-target goal when the ping system is enabled
                try {
                    // Focus-target sits at priority 1 in the target selector, ahead of general
                    // enemy targeting, and is only added while the ping system is enabled.
                    boolean hasFocus = tm_hasGoal(mob.f_21346_, com.example.teammanagement.ai.TeamFocusTargetGoal.class);
                    if (!hasFocus && com.example.teammanagement.config.TeamConfig.COMMON.enableTeamPingSystem.get()) {
                        mob.f_21346_.m_25352_(1, new com.example.teammanagement.ai.TeamFocusTargetGoal(mob));
                    }
                } catch (Throwable ignored) {}

                // For members and real-leader edges this was already added above, so in practice
                // this reaches leaders and edges outside real-leader mode.
                boolean hasFearSuppress = tm_hasGoal(mob.f_21345_, com.example.teammanagement.ai.TeamFearSuppressionGoal.class);
                if (!hasFearSuppress) mob.f_21345_.m_25352_(0, new com.example.teammanagement.ai.TeamFearSuppressionGoal(mob));
                // Regroup and order goals for non-edge roles (edges got theirs above)
                if (role != TeamRole.EDGE) {
                    // Leaders and members get regroup here at priority 5.
                    if (com.example.teammanagement.config.TeamConfig.COMMON.regroupEnabled.get()) {
                        boolean hasRegroup = tm_hasGoal(mob.f_21345_, com.example.teammanagement.ai.TeamRegroupGoal.class);
                        if (!hasRegroup) { double covSpeed = com.example.teammanagement.config.TeamConfig.COMMON.coverageSupportSpeed.get(); mob.f_21345_.m_25352_(5, new com.example.teammanagement.ai.TeamRegroupGoal(mob, covSpeed)); }
                    }
                    // Only leaders reach this block without the order goals already present, so
                    // the priorities here (onslaught and melee finish 3, ambush and pincer 4,
                    // march 6) apply in practice only to leaders.
                    if (com.example.teammanagement.config.TeamConfig.COMMON.ordersEnabled.get()) {
                        boolean hasRetreat = tm_hasGoal(mob.f_21345_, com.example.teammanagement.ai.TeamRetreatGoal.class);
                        if (!hasRetreat) mob.f_21345_.m_25352_(0, new com.example.teammanagement.ai.TeamRetreatGoal(mob));
                        boolean hasOnslaught = tm_hasGoal(mob.f_21345_, com.example.teammanagement.ai.TeamOnslaughtGoal.class);
                        if (!hasOnslaught) mob.f_21345_.m_25352_(3, new com.example.teammanagement.ai.TeamOnslaughtGoal(mob));
                        boolean hasAmbush = tm_hasGoal(mob.f_21345_, com.example.teammanagement.ai.TeamAmbushGoal.class);
                        if (!hasAmbush) mob.f_21345_.m_25352_(4, new com.example.teammanagement.ai.TeamAmbushGoal(mob));
                        boolean hasPincer = tm_hasGoal(mob.f_21345_, com.example.teammanagement.ai.TeamPincerGoal.class);
                        if (!hasPincer) mob.f_21345_.m_25352_(4, new com.example.teammanagement.ai.TeamPincerGoal(mob));
                        boolean hasMeleeFinish = tm_hasGoal(mob.f_21345_, com.example.teammanagement.ai.TeamMeleeFinishGoal.class);
                        if (!hasMeleeFinish) mob.f_21345_.m_25352_(3, new com.example.teammanagement.ai.TeamMeleeFinishGoal(mob));
                        boolean hasMarch = tm_hasGoal(mob.f_21345_, com.example.teammanagement.ai.TeamMarchGoal.class);
                        if (!hasMarch) mob.f_21345_.m_25352_(6, new com.example.teammanagement.ai.TeamMarchGoal(mob));
                        boolean hasSuppression = tm_hasGoal(mob.f_21345_, com.example.teammanagement.ai.TeamSuppressionGoal.class);
                        if (!hasSuppression) { 
                            mob.f_21345_.m_25352_(0, new com.example.teammanagement.ai.TeamSuppressionGoal(mob));
                            if (com.example.teammanagement.config.TeamConfig.COMMON.debug.get()) {
                                TeamManagementMod.LOGGER.info("[TeamManagement] Added Suppression goal to {} (priority 0)", entity.m_7755_().getString());
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                // Log all errors; the mob keeps running without team behavior
                TeamManagementMod.LOGGER.error("[TeamManagement] CRITICAL: Failed to add goals for {} (role: {}). Mob will be unresponsive! Error: {}",
                    entity.m_7755_().getString(), role, t.toString());
                // The error line is always logged; the full stack trace is printed only in debug
                // mode.
                if (com.example.teammanagement.config.TeamConfig.COMMON.debug.get()) {
                    t.printStackTrace();
                }
            }
        }
    }

    /**
     * Uses isInstance, so a subclass of the requested goal counts as present; a null selector or
     * class, or an exception while iterating, returns false.
     */
    private static boolean tm_hasGoal(GoalSelector selector, Class<?> clazz) {
        if (selector == null || clazz == null) return false;
        try { for (WrappedGoal w : selector.m_148105_()) { Goal g = w.m_26015_(); if (clazz.isInstance(g)) return true; } } catch (Throwable ignored) {}
        return false;
    }

    /**
     * A class missing at first lookup is cached as empty, so goals of that class are not added
     * later in the same process.
     */
    private static Optional<Class<?>> tm_resolveGoalClass(String className) {
        try {
            return tm_goalClassCache.computeIfAbsent(className, cn -> {
                try { return Optional.of(Class.forName(cn)); } catch (Throwable t) { return Optional.empty(); }
            });
        } catch (Throwable t) { return Optional.empty(); }
    }

    /**
     * getConstructor finds only a public constructor with exactly (Mob, double), the primitive
     * double, so a goal declared with other parameter types resolves to empty.
     */
    private static Optional<Constructor<?>> tm_resolveMobSpeedCtor(Class<?> clazz) {
        try {
            return tm_mobSpeedCtorCache.computeIfAbsent(clazz, c -> {
                try {
                    Constructor<?> ctor = c.getConstructor(Mob.class, double.class);
                    try { ctor.setAccessible(true); } catch (Throwable ignored) {}
                    return Optional.of(ctor);
                } catch (Throwable t) { return Optional.empty(); }
            });
        } catch (Throwable t) { return Optional.empty(); }
    }

    /**
     * Reads SoundAttractConfig.COMMON.mobMoveSpeed and calls get() on its value; a missing class
     * or field, a failed call, or a non-Number result all give 1.15.
     */
    private static double getSaMobMoveSpeed() {
        try {
            Class<?> cfg = Class.forName("com.example.soundattract.config.SoundAttractConfig");
            Field fCommon = cfg.getDeclaredField("COMMON");
            Object common = fCommon.get(null);
            Field fSpeed = common.getClass().getDeclaredField("mobMoveSpeed");
            Object dv = fSpeed.get(common);
            java.lang.reflect.Method mGet = dv.getClass().getMethod("get");
            Object res = mGet.invoke(dv);
            if (!(res instanceof Number)) return 1.15; return ((Number) res).doubleValue();
        } catch (Throwable ignored) { return 1.15; }
    }

    /**
     * Same reflective chain for edgeMobSmartBehavior; any failure or a non-Boolean result gives
     * false, which keeps the plain attraction behavior for members.
     */
    private static boolean isSaEdgeSmart() {
        try {
            Class<?> cfg = Class.forName("com.example.soundattract.config.SoundAttractConfig");
            Field fCommon = cfg.getDeclaredField("COMMON");
            Object common = fCommon.get(null);
            Field fFlag = common.getClass().getDeclaredField("edgeMobSmartBehavior");
            Object dv = fFlag.get(common);
            java.lang.reflect.Method mGet = dv.getClass().getMethod("get");
            Object res = mGet.invoke(dv);
            if (!(res instanceof Boolean)) return false; return (Boolean) res;
        } catch (Throwable ignored) { return false; }
    }

    // Mirrors the role tag and adds LookAtSoundGoal to team mobs joining a server level
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) { if (!present) return; if (event.getLevel().m_5776_()) return; if (!(event.getEntity() instanceof Mob mob)) return; if (mob.m_21525_()) return;
        // Only apply to team mobs (team id tag present or registered in a team)
        boolean isTeamMob = false;
        // A mob counts as a team mob if it carries a tm_team_id tag or TeamManager returns a
        // positive id for it; an exception during the test leaves it treated as not a team mob.
        try {
            CompoundTag t = mob.getPersistentData();
            isTeamMob = t.m_128441_("tm_team_id") || (TeamManager.getTeamId(mob.m_20148_()) > 0);
        } catch (Throwable ignored) {}
        // Non-team mobs joining the level are left untouched.
        if (!isTeamMob) return;
        // Mirror TM role tag into SA's expected key for compatibility
        CompoundTag tag = mob.getPersistentData(); if (tag.m_128441_("tm_role")) { tag.m_128359_("sat:role", tag.m_128461_("tm_role")); }
        // The look-at-sound goal is added at priority 8, the lowest used in this class, so it only
        // runs when nothing more urgent is active.
        try {
            if (com.example.teammanagement.config.TeamConfig.COMMON.lookAtSoundEnabled.get()) {
                boolean exists = tm_hasGoal(mob.f_21345_, com.example.teammanagement.ai.LookAtSoundGoal.class);
                if (!exists) mob.f_21345_.m_25352_(8, new com.example.teammanagement.ai.LookAtSoundGoal(mob));
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Returns a predicted position of enemyTarget from scent nodes in one chunk, or null when
     * Sound Attract is absent, nothing qualifies, the trail is stale, or anything throws.
     */
    public static net.minecraft.world.phys.Vec3 getDynamicScentAnchor(ServerLevel sl, LivingEntity enemyTarget, ChunkPos pos, double minStrength, int staleTicks, double lookaheadSecs) {
        if (!present) return null; try { return _getDynamicScentAnchor(sl, enemyTarget, pos, minStrength, staleTicks, lookaheadSecs); } catch (Throwable t) { return null; }
    }
    private static net.minecraft.world.phys.Vec3 _getDynamicScentAnchor(ServerLevel sl, LivingEntity enemyTarget, ChunkPos pos, double minStrength, int staleTicks, double lookaheadSecs) {
        // Without the scent manager class, instance or area lookup there is nothing to query, so
        // null is returned.
        if (saScentManagerClass == null || fScentManagerInstance == null || mGetNodesInArea == null) return null;
        try {
            // INSTANCE holds a Forge Capability, which the level is asked for; if the level lacks
            // it, ifPresent skips the lambda and the result is null.
            net.minecraftforge.common.capabilities.Capability<?> cap = (net.minecraftforge.common.capabilities.Capability<?>) fScentManagerInstance.get(null);
            java.util.List<Object> rawNodes = new java.util.ArrayList<>();
            // In modern Forge, getCapability returns LazyOptional. Use ifPresent to access value.
            sl.getCapability(cap).ifPresent(manager -> {
                try {
                    // Nodes come from a single chunk only; a trail that has moved into a
                    // neighbouring chunk is not seen by this call.
                    java.util.List<?> areaNodes = (java.util.List<?>) mGetNodesInArea.invoke(manager, pos);
                    if (areaNodes != null) {
                        for (Object node : areaNodes) {
                            if (node == null) continue;
                            java.util.UUID entId = (UUID) mNodeGetEntityId.invoke(node);
                            double str = ((Number) mNodeGetStrength.invoke(node)).doubleValue();
                            // A node is kept only if it belongs to the target and its strength is
                            // at least minStrength; for example, with minStrength 0.5 a node of
                            // 0.4 is dropped and one of 0.5 is kept.
                            if (enemyTarget.m_20148_().equals(entId) && str >= minStrength) {
                                rawNodes.add(node);
                            }
                        }
                    }
                } catch (Throwable ignored) { }
            });
            // No qualifying node, including when the lambda threw part way through, gives null.
            if (rawNodes.isEmpty()) return null;
            // Sorts oldest first, so the newest node is last; a comparator that throws reports the
            // pair as equal rather than aborting the sort.
            rawNodes.sort((a, b) -> {
                try {
                    long ta = (long) mNodeGetTimestamp.invoke(a); long tb = (long) mNodeGetTimestamp.invoke(b); return Long.compare(ta, tb);
                } catch (Throwable t) { return 0; }
            });
            Object newest = rawNodes.get(rawNodes.size() - 1);
            long newestTime = (long) mNodeGetTimestamp.invoke(newest);
            // Rejects a trail whose newest node is older than staleTicks against m_46467_; for
            // example, a value of 1100, a newest timestamp of 1000 and staleTicks 60 give 100 >
            // 60, so the result is null.
            if (sl.m_46467_() - newestTime > staleTicks) return null;
            // Two or more nodes allow a velocity estimate; with one node the newest position is
            // returned as is.
            if (rawNodes.size() >= 2) {
                // Extrapolate along the velocity between the two newest nodes
                Object previous = rawNodes.get(rawNodes.size() - 2);
                long dtTicks = newestTime - (long) mNodeGetTimestamp.invoke(previous);
                // Equal timestamps would divide by zero below, so a zero or negative gap falls
                // through to the plain newest position.
                if (dtTicks > 0) {
                    net.minecraft.core.BlockPos nPos = (BlockPos) mNodeGetBlockPos.invoke(newest);
                    net.minecraft.core.BlockPos pPos = (BlockPos) mNodeGetBlockPos.invoke(previous);
                    // Ticks are turned into seconds at 20 per second, so velocity comes out in
                    // blocks per second, the unit lookaheadSecs expects.
                    double dtSeconds = dtTicks / 20.0;
                    double vx = (nPos.m_123341_() - pPos.m_123341_()) / dtSeconds; double vy = (nPos.m_123342_() - pPos.m_123342_()) / dtSeconds; double vz = (nPos.m_123343_() - pPos.m_123343_()) / dtSeconds;
                    // Linear extrapolation: newest x 10 at time 1000 and previous x 6 at time 980
                    // give 20 ticks, 1.0 s and vx 4; with lookaheadSecs 1.5 the anchor x is 10 + 4
                    // × 1.5 = 16.
                    return new net.minecraft.world.phys.Vec3(nPos.m_123341_() + vx * lookaheadSecs, nPos.m_123342_() + vy * lookaheadSecs, nPos.m_123343_() + vz * lookaheadSecs);
                }
            }
            // Fallback anchor at the newest node's block coordinates, taken as whole numbers
            // without centring in the block.
            net.minecraft.core.BlockPos bp = (BlockPos) mNodeGetBlockPos.invoke(newest);
            return new net.minecraft.world.phys.Vec3(bp.m_123341_(), bp.m_123342_(), bp.m_123343_());
        } catch (Throwable t) { return null; }
    }
}
