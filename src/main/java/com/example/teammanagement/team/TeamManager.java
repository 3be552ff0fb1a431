/*
 * Keeps the server-side team registry (team id to TeamInfo, plus UUID-to-team and UUID-to-role
 * maps) and drives team upkeep from onServerTick. Entities join through assignToTeam, through
 * onEntityJoin, which rebuilds membership from persistent NBT, or through auto-assignment, which
 * maps entity types to faction id ranges and queues non-players for a budgeted drain. Roles are
 * applied through setRoleInternal, and sanitizeLeaderRoles, ensureInitialLeaderAndEdge and
 * repairEdges re-derive a single leader and an edge after changes. Changes are recorded with
 * markTeamDirty/markTeamRemoved and sent at most once per tick by flushDeltaSyncIfNeeded, while
 * broadcastSync sends the full state. Goal refresh, border tags and commander orders are spread
 * over fixed intervals by refilling a queue and draining a per-tick budget, and clearStaticState
 * resets the mutable static state on server start and stop.
 */
package com.example.teammanagement.team;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.compat.PlayerReviveCompat;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.downed.ReviveManager;
import com.example.teammanagement.integration.SoundAttractIntegrator;
import com.example.teammanagement.network.NetworkHandler;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.orders.TeamPingManager;
import com.example.teammanagement.perf.TickEntityQueryCache;
import com.example.teammanagement.training.TrainingArenaManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.BorderStatus;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "teammanagement")
public final class TeamManager {
    private TeamManager() {}
    /**
     * Outcome of assignToTeam: OK for a first join or a call for the entity's current team,
     * MOVED_TEAM when the entity left another team to join this one, TEAM_FULL when the size cap
     * blocked a new member, INVALID for a team id of zero or below. autoAssignFactionTeam retries
     * with another team only on TEAM_FULL.
     */
    public enum AssignResult {
        OK,
        MOVED_TEAM,
        TEAM_FULL,
        INVALID
    }

        /**
         * Immutable per-member view that is sent to clients inside a TeamSnapshot. Every field is
         * read from the entity when the object is built, so a MemberInfo shows the moment the
         * snapshot was taken and its final fields are never updated.
         */
        public static final class MemberInfo {
        public final UUID uuid;
        public final String name;
        public final int nameColor;
        public final double hp;
        public final double maxHp;
        public final boolean downed;
        public final int downedHp;
        public final int downedMaxHp;
        public final double speed;
        public final int armor;
        public final String heldItem;
        public final TeamRole role;
        public final double x, y, z;
        public final String dimensionId;

        /**
         * Copies health, downed state, speed, armor, held item, position and dimension from the
         * entity; the role is passed in because it is kept in MEMBER_ROLE and not read from the
         * entity here.
         */
        public MemberInfo(LivingEntity e, TeamRole role) {
            this.uuid = e.m_20148_();
            this.name = e.m_7755_().getString();
            this.nameColor = getNameColorFor(e);
            this.hp = e.m_21223_();
            this.maxHp = e.m_21233_();
            boolean d = false;
            int dhp = 0;
            int dmax = 0;
            // DownedManager is asked first; if it throws, the entity is reported as not downed
            // instead of failing the whole snapshot.
            try {
                if (DownedManager.isDowned(e)) {
                    d = true;
                    dhp = DownedManager.getDownedHp(e);
                    dmax = DownedManager.getDefaultDownedHp();
                }
            } catch (Throwable ignored) {
                d = false;
            }
            // A player that DownedManager does not report as downed can still show as downed when
            // PlayerReviveCompat reports it bleeding; its current health, rounded up, is used as
            // downed HP (3.2 becomes 4) against the default downed maximum.
            try {
                if (!d && e instanceof Player pl && PlayerReviveCompat.isPlayerBleeding(pl)) {
                    d = true;
                    dhp = (int) Math.ceil(pl.m_21223_());
                    dmax = DownedManager.getDefaultDownedHp();
                }
            } catch (Throwable ignored) {
            }
            this.downed = d;
            // Both downed values are clamped to zero or more, so a member that is not downed
            // reports 0 out of 0.
            this.downedHp = Math.max(0, dhp);
            this.downedMaxHp = Math.max(0, dmax);
            // Speed falls back to 0.0 when m_21204_ is null or its m_22171_ check for
            // Attributes.f_22279_ fails, so m_21051_ is only called when that check passes.
            this.speed = e.m_21204_() != null && e.m_21204_().m_22171_(Attributes.f_22279_) ? e.m_21051_(Attributes.f_22279_).m_22135_() : 0.0;
            this.armor = e.m_21230_();
            ItemStack main = e.m_21205_();
            // An empty main-hand stack gives an empty string instead of a display name, so the
            // client can test for emptiness without a null check.
            this.heldItem = main.m_41619_() ? "" : main.m_41786_().getString();
            this.role = role;
            this.x = e.m_20185_();
            this.y = e.m_20186_();
            this.z = e.m_20189_();
            // The dimension id is the string form of the level key's location, or an empty string
            // when the entity has no level.
            this.dimensionId = (e.m_9236_() != null) ? e.m_9236_().m_46472_().m_135782_().toString() : "";
        }
    }

    /**
     * Team ids changed since the last delta flush. The synchronized wrapper serializes adds from
     * any thread, and flushDeltaSyncIfNeeded drains it while holding the set's own monitor.
     */
    private static final java.util.Set<Integer> DIRTY_TEAM_IDS = java.util.Collections.synchronizedSet(new java.util.HashSet<>());
    /**
     * Team ids deleted since the last flush. markTeamRemoved moves an id here from DIRTY_TEAM_IDS
     * so the flush reports it as removed instead of trying to snapshot it.
     */
    private static final java.util.Set<Integer> REMOVED_TEAM_IDS = java.util.Collections.synchronizedSet(new java.util.HashSet<>());
    /**
     * Raised whenever either id set gains an entry, or by requestDeltaSync; flushDeltaSyncIfNeeded
     * returns at once while it is false.
     */
    private static volatile boolean deltaSyncPending = false;
    /**
     * Server tick of the last delta flush, compared against the current tick so at most one delta
     * packet goes out per tick; -1 means no flush yet.
     */
    private static volatile long lastDeltaSyncTick = -1L;

    /**
     * Minimal delta-sync API:
     * - When a team changes, call markTeamDirty(teamId) (or requestDeltaSyncForTeam).
     * - Then ensure TeamManager.onServerTick runs (это и так часть мода), чтобы уйти пакетом S2CTeamDeltaState.
     */
    public static void requestDeltaSyncForTeam(int teamId) {
        // Public alias for markTeamDirty, so ids of zero or below are ignored here too.
        markTeamDirty(teamId);
    }

    /**
     * Raises the pending flag without naming a team. The next flush then sends a packet only if
     * some team is dirty or removed, because an empty delta is dropped.
     */
    private static void requestDeltaSync() {
        deltaSyncPending = true;
    }

    /**
     * Ids of zero or below are ignored, so unassigned or sentinel ids never reach the client
     * delta. Marking an id that is already present changes nothing because the set removes
     * duplicates.
     */
    private static void markTeamDirty(int teamId) {
        if (teamId <= 0) return;
        DIRTY_TEAM_IDS.add(teamId);
        deltaSyncPending = true;
    }

    /**
     * Removal wins over a pending upsert for the same id: dropping it from DIRTY_TEAM_IDS means
     * the flush never tries to snapshot a team that TEAMS no longer holds. A later markTeamDirty
     * for the same id before the flush puts it back into the dirty set and leaves it in the
     * removed set as well.
     */
    private static void markTeamRemoved(int teamId) {
        if (teamId <= 0) return;
        REMOVED_TEAM_IDS.add(teamId);
        DIRTY_TEAM_IDS.remove(teamId);
        deltaSyncPending = true;
    }

    /**
     * Builds the upsert entry for one team from live data and returns null when the id is no
     * longer in TEAMS. Members that findLivingByUUID cannot find are left out of the list but stay
     * in the team, so a snapshot can list fewer members than TeamInfo.size().
     */
    private static TeamSnapshot buildTeamSnapshot(int teamId) {
        TeamInfo t = TEAMS.get(teamId);
        if (t == null) return null;
        java.util.List<MemberInfo> members = new java.util.ArrayList<>();
        for (java.util.UUID id : t.members) {
            LivingEntity e = findLivingByUUID(id);
            TeamRole role = MEMBER_ROLE.getOrDefault(id, TeamRole.MEMBER);
            if (e != null) members.add(new MemberInfo(e, role));
        }
        return new TeamSnapshot(t.id, t.name, members);
    }

    /**
     * Runs once per server tick from onServerTick after the other team systems, so changes made
     * earlier in the same tick are included. Both id sets are drained, each dirty id becomes a
     * snapshot, and one S2CTeamDeltaState carrying the upserts and removed ids is broadcast to all
     * players.
     */
    private static void flushDeltaSyncIfNeeded(MinecraftServer server) {
        if (server == null) return;
        // The tick guard is tested only after the pending flag, so a call with nothing pending
        // does not use up this tick's slot.
        long nowTick = server.m_129921_();
        if (!deltaSyncPending) return;
        if (nowTick == lastDeltaSyncTick) return; // уже отправили в этот тик
        lastDeltaSyncTick = nowTick;

        java.util.List<Integer> dirty;
        // Copy and clear happen under the monitor that synchronizedSet itself locks on, so an id
        // added concurrently lands either in this copy or in the set for the next flush and is not
        // lost between the two steps.
        synchronized (DIRTY_TEAM_IDS) {
            dirty = new java.util.ArrayList<>(DIRTY_TEAM_IDS);
            DIRTY_TEAM_IDS.clear();
        }

        java.util.List<Integer> removed;
        synchronized (REMOVED_TEAM_IDS) {
            removed = new java.util.ArrayList<>(REMOVED_TEAM_IDS);
            REMOVED_TEAM_IDS.clear();
        }

        java.util.List<TeamSnapshot> upserts = new java.util.ArrayList<>();
        // A dirty id whose team was deleted without markTeamRemoved yields no snapshot and is
        // dropped here without any removal notice.
        for (Integer id : dirty) {
            if (id == null || id <= 0) continue;
            TeamSnapshot snap = buildTeamSnapshot(id);
            if (snap != null) upserts.add(snap);
        }

        deltaSyncPending = false;
        // Nothing is sent when no dirty id produced a snapshot and no team was removed, for
        // example after requestDeltaSync alone.
        if (upserts.isEmpty() && removed.isEmpty()) return;

        com.example.teammanagement.network.NetworkHandler.broadcastToAll(
                new com.example.teammanagement.network.msg.S2CTeamDeltaState(upserts, removed, true)
        );
    }
    /**
     * Used by promoteLeaderIfPossible. Members are tried before edges, skipping deserters and
     * anything not found or failing m_6084_. Iteration runs over HashSet copies, so when several
     * members qualify the pick follows hash order, not join order.
     */
    private static UUID findLeaderCandidate(TeamInfo team) {
        if (team == null) return null;
        // Prefer living, non-deserter members.
        for (UUID id : new java.util.HashSet<>(team.members)) {
            LivingEntity e = findLivingByUUID(id);
            if (isDeserter(id, e)) continue;
            if (e != null && e.m_6084_()) return id;
        }
        // Fallback: a living, non-deserter edge.
        for (UUID id : new java.util.HashSet<>(team.edges)) {
            LivingEntity e = findLivingByUUID(id);
            if (isDeserter(id, e)) continue;
            if (e != null && e.m_6084_()) return id;
        }
        return null;
    }

    /**
     * Resolves the colour shown for a member's name: the scoreboard team's ChatFormatting colour
     * first, then the colour on the style of the m_7770_ component, then on the style of the
     * m_5446_ component. It returns 0 when none applies or any call throws, so a snapshot never
     * fails on a colour lookup.
     */
    private static int getNameColorFor(LivingEntity entity) {
        try {
            if (entity == null) return 0;
            Team team = entity.m_5647_();
            if (team != null) {
                ChatFormatting fmt = team.m_7414_();
                // A ChatFormatting whose m_126665_ value is null falls through to the name-based
                // lookups.
                if (fmt != null && fmt.m_126665_() != null) return fmt.m_126665_();
            }
            Component custom = entity.m_7770_();
            if (custom != null && custom.m_7383_() != null && custom.m_7383_().m_131135_() != null) {
                return custom.m_7383_().m_131135_().m_131265_();
            }
            Component name = entity.m_5446_();
            if (name != null && name.m_7383_() != null && name.m_7383_().m_131135_() != null) {
                return name.m_7383_().m_131135_().m_131265_();
            }
            return 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Fills a missing leader and, when the team has no edges, adds one edge, preferring Mobs and
     * the entity just assigned. Called from assignToTeam and onEntityJoin when
     * autoAssignLeaderAndEdge is on; dumb teams are returned from at once and get neither role.
     */
    private static void ensureInitialLeaderAndEdge(TeamInfo team, LivingEntity justAssigned) {
        if (team == null) return;
        if (team.isDumbTeam) return; // Dumb teams don't need leaders/edges

        // Leader
        if (team.leader == null) {
            // The first choice is pickCandidate with Mob preference and no exclusion, which can
            // return the just-assigned entity, any found non-deserter Mob member, or any found
            // non-deserter member.
            LivingEntity leaderEnt = pickCandidate(team, justAssigned, null, /*preferMob*/ true);
            if (leaderEnt == null) {
                // fallback: justAssigned if it's not deserter
                if (justAssigned != null && justAssigned.m_6084_() && !isDeserter(justAssigned.m_20148_(), justAssigned)) {
                    leaderEnt = justAssigned;
                }
            // This last-resort scan sits inside the first null check, so it runs only when both
            // pickCandidate and the just-assigned fallback gave nothing; unlike pickCandidate it
            // also requires m_6084_.
            if (leaderEnt == null) {
                // last resort: any member (but not deserters)
                for (UUID id : team.members) {
                    LivingEntity e = findLivingByUUID(id);
                    if (isDeserter(id, e)) continue;
                    if (e != null && e.m_6084_()) { leaderEnt = e; break; }
                }
            }
            }
            // The new leader is removed from edges so one UUID never holds both roles, and
            // setRoleInternal writes LEADER into MEMBER_ROLE and, when configured, into NBT.
            if (leaderEnt != null) {
                UUID id = leaderEnt.m_20148_();
                team.leader = id;
                team.edges.remove(id);
                setRoleInternal(leaderEnt, TeamRole.LEADER);
                SoundAttractIntegrator.ensureGoalsFor(leaderEnt, TeamRole.LEADER);
                if (TeamConfig.COMMON.debug.get()) {
                    TeamManagementMod.LOGGER.info("[AutoAssign] {} is now LEADER of team {}.", leaderEnt.m_7755_().getString(), team.id);
                }
            }
        }

        // Edge
        if (team.leader == null) return;
        // An edge is added only when the team has none, so this call creates at most one edge.
        // Passing team.leader as the exclusion keeps pickCandidate from returning the leader.
        if (team.edges.isEmpty()) {
            int cap = TeamConfig.COMMON.edgeCapPerTeam.get();
            // A cap of 0 means no limit. Since edges is empty here, any positive cap also passes,
            // and only a negative configured cap blocks the edge.
            if (cap == 0 || team.edges.size() < cap) {
                LivingEntity edgeEnt = pickCandidate(team, justAssigned, team.leader, /*preferMob*/ true);
                if (edgeEnt != null) {
                    UUID id = edgeEnt.m_20148_();
                    if (!id.equals(team.leader)) {
                        team.edges.add(id);
                        setRoleInternal(edgeEnt, TeamRole.EDGE);
                        SoundAttractIntegrator.ensureGoalsFor(edgeEnt, TeamRole.EDGE);
                        if (TeamConfig.COMMON.debug.get()) {
                            TeamManagementMod.LOGGER.info("[AutoAssign] {} is now EDGE of team {}.", edgeEnt.m_7755_().getString(), team.id);
                        }
                    }
                }
            }
        }
    }

    /**
     * Chooses a role candidate in three passes: the preferred entity, then any found non-deserter
     * Mob member, then any found non-deserter member, skipping the excluded UUID in every pass. It
     * does not test m_6084_, and the preferred entity is not checked against team.members.
     */
    private static LivingEntity pickCandidate(TeamInfo team, LivingEntity prefer, UUID exclude, boolean preferMob) {
        // 1) prefer the just assigned entity if possible and not deserter
        if (prefer != null && (exclude == null || !prefer.m_20148_().equals(exclude))) {
            // With preferMob true, a non-Mob preferred entity such as a joining player is passed
            // over here, though the third pass can still return it because it is in members.
            if (!isDeserter(prefer.m_20148_(), prefer) && (!preferMob || prefer instanceof Mob)) {
                return prefer;
            }
        }
        // 2) prefer any loaded Mob member (non-deserter)
        if (preferMob) {
            for (UUID id : team.members) {
                if (exclude != null && id.equals(exclude)) continue;
                LivingEntity e = findLivingByUUID(id);
                if (isDeserter(id, e)) continue;
                // An entity that cannot be found gives null, which fails instanceof, so this pass
                // only returns Mobs that were found.
                if (e instanceof Mob) return e;
            }
        }
        // 3) fallback any loaded member (non-deserter)
        for (UUID id : team.members) {
            if (exclude != null && id.equals(exclude)) continue;
            LivingEntity e = findLivingByUUID(id);
            if (isDeserter(id, e)) continue;
            if (e != null) return e;
        }
        return null;
    }

    /**
     * A UUID counts as a deserter if MEMBER_ROLE says so, or if the entity's persistent data holds
     * DESERTER under tm_role or sat:role. With a null entity only the map is consulted, and any
     * exception reads as not a deserter.
     */
    private static boolean isDeserter(UUID id, LivingEntity entity) {
        if (id == null) return false;
        try {
            TeamRole role = MEMBER_ROLE.getOrDefault(id, TeamRole.MEMBER);
            if (role == TeamRole.DESERTER) return true;
        } catch (Throwable ignored) {}
        if (entity == null) return false;
        try {
            net.minecraft.nbt.CompoundTag tag = entity.getPersistentData();
            if (tag == null) return false;
            com.example.teammanagement.team.TeamRole tmRole = com.example.teammanagement.team.TeamRole.fromString(tag.m_128461_("tm_role"));
            if (tmRole == com.example.teammanagement.team.TeamRole.DESERTER) return true;
            com.example.teammanagement.team.TeamRole satRole = com.example.teammanagement.team.TeamRole.fromString(tag.m_128461_("sat:role"));
            return satRole == com.example.teammanagement.team.TeamRole.DESERTER;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Mutable record for one team held in TEAMS; its fields and HashSets are changed directly by
     * the static methods of this class. Edges and the leader are normally also in members, and
     * changeRole relies on that by refusing UUIDs outside members.
     */
    public static final class TeamInfo {
        public final int id;
        public String name;
        public UUID leader;
        public final Set<UUID> edges = new HashSet<>();
        public final Set<UUID> members = new HashSet<>();
        public boolean isDumbTeam = false;

        public TeamInfo(int id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Counts members only, so the leader and edges are not counted twice; this is the value
         * compared against maxTeamSize.
         */
        public int size() {
            return members.size();
        }
    }

    /**
     * Full sync payload holding one TeamSnapshot per team, in ascending id order when built by
     * buildTeamState.
     */
    public static final class TeamState {
        public final List<TeamSnapshot> teams;
        public TeamState(List<TeamSnapshot> teams) {
            this.teams = teams;
        }
    }

    /**
     * Client-facing view of one team: id, name and the MemberInfo of each member that could be
     * found at build time.
     */
    public static final class TeamSnapshot {
        public final int id;
        public final String name;
        public final List<MemberInfo> members;
        public TeamSnapshot(int id, String name, List<MemberInfo> members) {
            this.id = id;
            this.name = name;
            this.members = members;
        }
    }

    /**
     * Team id to team, the main registry. ConcurrentHashMap lets the loops over values() keep
     * running while other code adds or removes teams.
     */
    private static final Map<Integer, TeamInfo> TEAMS = new ConcurrentHashMap<>();

    /**
     * Reverse index from entity UUID to team id; a missing key means unassigned, which getTeamId
     * reports as 0.
     */
    private static final Map<UUID, Integer> MEMBER_TO_TEAM = new ConcurrentHashMap<>();

    /**
     * Role per UUID. A UUID without an entry reads as MEMBER throughout, and
     * refreshGoalsForAllTeamMembers walks this key set.
     */
    private static final Map<UUID, TeamRole> MEMBER_ROLE = new ConcurrentHashMap<>();

    /**
     * Team a dead player belonged to, filled by handleEntityDeath and taken out by onPlayerRespawn
     * to put the player back.
     */
    private static final Map<UUID, Integer> PENDING_REJOIN_TEAM = new ConcurrentHashMap<>();

    /**
     * Players who were leader when they died; onPlayerRespawn removes the entry and restores
     * LEADER through changeRole.
     */
    private static final Set<UUID> PENDING_REJOIN_LEADER = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private static final Set<ResourceLocation> LEVEL_REBUILT = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Each faction owns a block of AUTO_TEAM_RANGE ids starting at its base, e.g. undead 100000 to
     * 104999 and pillager 110000 to 114999. The bases are 10000 apart, so the blocks do not
     * overlap and a team's faction can be read from its id.
     */
    private static final int AUTO_TEAM_UNDEAD_BASE = 100_000;
    private static final int AUTO_TEAM_PILLAGER_BASE = 110_000;
    private static final int AUTO_TEAM_VILLAGER_BASE = 120_000;
    private static final int AUTO_TEAM_NETHER_BASE = 130_000;
    private static final int AUTO_TEAM_PLAYER_BASE = 140_000;
    private static final int AUTO_TEAM_RANGE = 5_000;

    

    /**
     * Entity tag that keeps a non-player out of automatic assignment; requestAutoAssign and
     * autoAssignFactionTeam both check it.
     */
    private static final String AUTO_ASSIGN_EXEMPT_TAG = "tm_no_auto_assign";

    // Non-player auto-assignment is queued and processed with a small budget per tick,
    // plus a periodic sweep around players.
    private static final int AUTO_ASSIGN_QUEUE_BUDGET_PER_TICK = 64;
    /**
     * autoAssignNearbySweep runs at most once per this many ticks.
     */
    private static final int AUTO_ASSIGN_NEARBY_SCAN_INTERVAL_TICKS = 40;
    /**
     * Radius in blocks around each player for the sweep's entity query.
     */
    private static final double AUTO_ASSIGN_NEARBY_SCAN_RADIUS = 64.0;
    /**
     * At most this many entities per player are passed to requestAutoAssign in one sweep, which
     * bounds queue growth in crowded areas.
     */
    private static final int AUTO_ASSIGN_NEARBY_ENQUEUE_BUDGET_PER_PLAYER = 32;

    /**
     * Faction buckets for auto-assignment; each maps to an id base in autoTeamBase and a name
     * prefix in autoTeamName.
     */
    private enum AutoFaction {
        UNDEAD,
        PILLAGER,
        VILLAGER,
        NETHER,
        PLAYER
    }

    /**
     * FIFO of non-player UUIDs waiting for auto-assignment, drained by processAutoAssignQueue at
     * most AUTO_ASSIGN_QUEUE_BUDGET_PER_TICK entries per tick.
     */
    private static final ArrayDeque<UUID> autoAssignQueue = new ArrayDeque<>();
    /**
     * Mirror of the queue contents used to reject duplicates; an id is removed here when it is
     * polled, so the same entity can be queued again later.
     */
    private static final Set<UUID> autoAssignQueued = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Level key where a queued entity was seen, so tm_findLivingByUUIDWithHint can look in one
     * level before scanning all of them.
     */
    private static final Map<UUID, ResourceKey<Level>> autoAssignDimensionHint = new ConcurrentHashMap<>();
    /**
     * Tick of the last nearby sweep; -1 lets the first eligible tick sweep.
     */
    private static long lastAutoAssignNearbyScanTick = -1L;

    /**
     * Entry point for auto-assignment. It ignores entities whose level reports m_5776_, disabled
     * config, entities already in a team and FakePlayers, assigns ServerPlayers at once and queues
     * everything else. A config read that throws is ignored and the request goes on.
     */
    public static void requestAutoAssign(LivingEntity entity) {
        if (entity == null) return;
        if (entity.m_9236_() == null || entity.m_9236_().m_5776_()) return;
        try {
            if (!TeamConfig.COMMON.automaticTeamAssignment.get()) return;
        } catch (Throwable ignored) {}
        if (MEMBER_TO_TEAM.containsKey(entity.m_20148_())) return;
        if (entity instanceof FakePlayer) return;

        // Players are assigned immediately; other entities are queued.
        if (entity instanceof ServerPlayer) {
            try {
                autoAssignFactionTeam(entity);
            } catch (Throwable ignored) {}
            return;
        }

        // Tag exemption (non-players only).
        try {
            if (entity.m_19880_().contains(AUTO_ASSIGN_EXEMPT_TAG)) return;
        } catch (Throwable ignored) {}

        UUID id = entity.m_20148_();
        // add returns false when the UUID is already queued, so repeated requests before
        // processing cost nothing.
        if (!autoAssignQueued.add(id)) return;
        try {
            // Remember dimension for fast lookup on server tick.
            if (entity.m_9236_() != null) {
                autoAssignDimensionHint.put(id, entity.m_9236_().m_46472_());
            }
        } catch (Throwable ignored) {}
        autoAssignQueue.addLast(id);
    }

    /**
     * Resolves the entity's faction, picks or creates an auto-team in that faction's id range and
     * joins it through assignToTeam with a null actor. A team that reports TEAM_FULL is excluded
     * and another is tried.
     */
    private static void autoAssignFactionTeam(LivingEntity entity) {
        if (entity == null) return;
        if (entity.m_9236_() == null || entity.m_9236_().m_5776_()) return;
        if (MEMBER_TO_TEAM.containsKey(entity.m_20148_())) return;
        if (entity instanceof FakePlayer) return;

        // Tag exemption still applies (mostly relevant for mobs).
        try {
            if (entity.m_19880_().contains(AUTO_ASSIGN_EXEMPT_TAG)) return;
        } catch (Throwable ignored) {}

        AutoFaction faction = resolveAutoFaction(entity);
        if (faction == null) return;

        // Each player gets a team of their own.
        boolean perPlayerTeam = faction == AutoFaction.PLAYER && (entity instanceof ServerPlayer);
        Set<Integer> tried = new HashSet<>();

        // Up to 8 attempts; each adds its id to tried so the next lookup skips it. Example: undead
        // teams 100000 and 100001 both at the cap give bestUnder 0, so the first attempt gets
        // bestAny; tried is then non-empty, so the second attempt creates 100002.
        for (int attempt = 0; attempt < 8; attempt++) {
            int teamId = findOrCreateAutoTeamId(faction, perPlayerTeam, tried);
            if (teamId <= 0) return;
            tried.add(teamId);

            // Read before assignToTeam because assignToTeam creates the team through
            // computeIfAbsent; the flag tells whether this team is new and needs its alliance set
            // up.
            boolean existed = TEAMS.containsKey(teamId);
            String teamName = autoTeamName(faction, teamId, entity);
            AssignResult res = assignToTeam(null, entity, teamId, teamName);
            // Any result other than TEAM_FULL ends the loop, INVALID included.
            if (res != AssignResult.TEAM_FULL) {
                if (!existed) {
                    ensureFactionAlliances(faction, teamId);
                }
                com.example.teammanagement.downed.DownedManager.onEntityJoin(entity);
                return;
            }
        }
    }

    /**
     * Players qualify only through playerFaction. Non-players are checked against undead,
     * pillager, villager and nether in that order, so a type listed in two lists gets the earlier
     * faction.
     */
    private static AutoFaction resolveAutoFaction(LivingEntity entity) {
        if (entity == null) return null;
        if (entity instanceof Player) {
            // Players are only eligible for auto-assignment if explicitly listed in playerFaction.
            if (matchesFactionList(entity, TeamConfig.COMMON.playerFaction.get())) return AutoFaction.PLAYER;
            return null;
        }
        // Mobs: fixed faction precedence.
        if (matchesFactionList(entity, TeamConfig.COMMON.undeadFaction.get())) return AutoFaction.UNDEAD;
        if (matchesFactionList(entity, TeamConfig.COMMON.pillagerFaction.get())) return AutoFaction.PILLAGER;
        if (matchesFactionList(entity, TeamConfig.COMMON.villagerFaction.get())) return AutoFaction.VILLAGER;
        if (matchesFactionList(entity, TeamConfig.COMMON.netherFaction.get())) return AutoFaction.NETHER;
        return null;
    }

    /**
     * Config lists are comma-separated; each entry is minecraft:player (matched with instanceof
     * Player), #namespace:path for an entity-type tag, or a plain registry id compared with the
     * type's key. Example: "minecraft:zombie, #minecraft:raiders" matches a zombie by id and any
     * type in that tag; blank entries are skipped.
     */
    private static boolean matchesFactionList(LivingEntity entity, String list) {
        if (entity == null || list == null) return false;
        String s = list.trim();
        if (s.isEmpty()) return false;

        EntityType<?> type;
        try {
            type = entity.m_6095_();
        } catch (Throwable t) {
            return false;
        }
        ResourceLocation key;
        try {
            key = BuiltInRegistries.f_256780_.m_7981_(type);
        } catch (Throwable t) {
            // If the registry lookup fails, plain ids cannot match, but tag entries are still
            // tested.
            key = null;
        }

        String[] parts = s.split(",");
        for (String raw : parts) {
            if (raw == null) continue;
            String p = raw.trim();
            if (p.isEmpty()) continue;
            if ("minecraft:player".equals(p)) {
                if (entity instanceof Player) return true;
                continue;
            }
            if (p.startsWith("#")) {
                String id = p.substring(1).trim();
                if (id.isEmpty()) continue;
                ResourceLocation rl;
                // An id that ResourceLocation cannot parse is skipped instead of failing the whole
                // list.
                try { rl = ResourceLocation.m_135820_(id); } catch (Throwable ignored) { continue; }
                TagKey<EntityType<?>> tag = TagKey.m_203882_(net.minecraft.core.registries.Registries.f_256939_, rl);
                try {
                    if (type.m_204039_(tag)) return true;
                } catch (Throwable ignored) {}
                continue;
            }
            if (key != null && p.equals(key.toString())) return true;
        }
        return false;
    }

    /**
     * Returns a team id in the faction's range: an existing team with room, else the smallest
     * existing team on the first attempt, else the lowest unused id. Returns 0 if the faction is
     * null or every id in the range is taken or excluded. With alwaysNew only the last step runs.
     */
    private static int findOrCreateAutoTeamId(AutoFaction faction, boolean alwaysNew, Set<Integer> exclude) {
        int base = autoTeamBase(faction);
        if (base <= 0) return 0;
        int cap = 0;
        try { cap = TeamConfig.COMMON.maxTeamSize.get(); } catch (Throwable ignored) {}
        // A maxTeamSize of 0 or less means no cap, so every existing team counts as having room.
        if (cap <= 0) cap = Integer.MAX_VALUE;

        if (!alwaysNew) {
            // Prefer teams that still have space; if all full, fall back to smallest existing.
            int bestUnder = 0;
            int bestUnderSize = Integer.MAX_VALUE;
            int bestAny = 0;
            int bestAnySize = Integer.MAX_VALUE;
            for (TeamInfo t : TEAMS.values()) {
                if (t == null) continue;
                int id = t.id;
                if (id < base || id >= base + AUTO_TEAM_RANGE) continue;
                if (exclude != null && exclude.contains(id)) continue;
                int size = t.size();
                if (size < bestAnySize) {
                    bestAnySize = size;
                    bestAny = id;
                }
                // Example with cap 4: sizes 4, 2 and 3 make the size-2 team bestUnder; if all were
                // 4, bestUnder stays 0 and bestAny is the first size-4 team met.
                if (size < cap && size < bestUnderSize) {
                    bestUnderSize = size;
                    bestUnder = id;
                }
            }
            if (bestUnder > 0) return bestUnder;
            // The full-team fallback is used only when nothing is excluded, i.e. on the first
            // attempt; later attempts go on to create a new team instead of trying full ones
            // again.
            if (bestAny > 0 && (exclude == null || exclude.isEmpty())) return bestAny;
        }

        // Create a new auto-team ID in the faction range (for overflow or player "1 player = 1 team" or first use).
        for (int i = 0; i < AUTO_TEAM_RANGE; i++) {
            // The lowest id not in TEAMS and not excluded wins, so freed ids are reused: with
            // 120000 and 120002 present, the next villager team is 120001.
            int id = base + i;
            if (exclude != null && exclude.contains(id)) continue;
            if (!TEAMS.containsKey(id)) return id;
        }
        // Range exhausted.
        return 0;
    }

    /**
     * Exhaustive switch over AutoFaction; a null faction maps to 0, which findOrCreateAutoTeamId
     * reads as no range.
     */
    private static int autoTeamBase(AutoFaction faction) {
        if (faction == null) return 0;
        return switch (faction) {
            case UNDEAD -> AUTO_TEAM_UNDEAD_BASE;
            case PILLAGER -> AUTO_TEAM_PILLAGER_BASE;
            case VILLAGER -> AUTO_TEAM_VILLAGER_BASE;
            case NETHER -> AUTO_TEAM_NETHER_BASE;
            case PLAYER -> AUTO_TEAM_PLAYER_BASE;
        };
    }

    /**
     * Players get "Player " plus the name from m_36316_().getName(), or "Player Player" when that
     * is missing or empty. Other factions get the prefix and a 1-based index within the range,
     * e.g. pillager team 110004 becomes "Pillager 5".
     */
    private static String autoTeamName(AutoFaction faction, int teamId, LivingEntity entity) {
        if (faction == null) return "Team " + teamId;
        if (faction == AutoFaction.PLAYER && entity instanceof ServerPlayer sp) {
            String n;
            try {
                n = sp.m_36316_().getName();
            } catch (Throwable t) {
                n = null;
            }
            if (n == null || n.isEmpty()) n = "Player";
            return "Player " + n;
        }
        int base = autoTeamBase(faction);
        int idx = (base > 0) ? (teamId - base + 1) : teamId;
        String prefix = switch (faction) {
            case UNDEAD -> "Undead";
            case PILLAGER -> "Pillager";
            case VILLAGER -> "Villager";
            case NETHER -> "Nether";
            case PLAYER -> "Player";
        };
        return prefix + " " + idx;
    }

    /**
     * Places new auto-teams into two alliance groups, undead with pillager and player with
     * villager, by allying each new team with the group's anchor team. Nether teams get no
     * alliance here. Only called when autoAssignFactionTeam has just created the team.
     */
    private static void ensureFactionAlliances(AutoFaction faction, int teamId) {
        if (faction == null || teamId <= 0) return;

        // Alliance 1: Undead <-> Pillager
        if (faction == AutoFaction.UNDEAD || faction == AutoFaction.PILLAGER) {
            int anchor = AUTO_ALLIANCE_ANCHOR_UNDEAD_PILLAGER;
            // The cached anchor is re-resolved when unset or when its team is gone. The new team
            // is already in TEAMS, so the lowest id in either range is found; with no older undead
            // or pillager team, a new 110000 becomes its own anchor and is allied with nothing
            // yet.
            if (anchor <= 0 || !TEAMS.containsKey(anchor)) {
                anchor = findExistingAutoTeamInRanges(AUTO_TEAM_UNDEAD_BASE, AUTO_TEAM_PILLAGER_BASE);
                if (anchor <= 0) {
                    // Nothing existing yet; use first created as the anchor.
                    AUTO_ALLIANCE_ANCHOR_UNDEAD_PILLAGER = teamId;
                    anchor = teamId;
                } else {
                    AUTO_ALLIANCE_ANCHOR_UNDEAD_PILLAGER = anchor;
                }
            }
            // A team is never allied with itself, and each later team in the group is paired with
            // the anchor only, not with every other member team of the group.
            if (anchor > 0 && anchor != teamId) {
                AllianceManager.ensureAlliedTeams(anchor, teamId);
            }
        }

        // Alliance 2: Player <-> Villager
        if (faction == AutoFaction.PLAYER || faction == AutoFaction.VILLAGER) {
            int anchor = AUTO_ALLIANCE_ANCHOR_PLAYER_VILLAGER;
            if (anchor <= 0 || !TEAMS.containsKey(anchor)) {
                anchor = findExistingAutoTeamInRanges(AUTO_TEAM_PLAYER_BASE, AUTO_TEAM_VILLAGER_BASE);
                if (anchor <= 0) {
                    AUTO_ALLIANCE_ANCHOR_PLAYER_VILLAGER = teamId;
                    anchor = teamId;
                } else {
                    AUTO_ALLIANCE_ANCHOR_PLAYER_VILLAGER = anchor;
                }
            }
            if (anchor > 0 && anchor != teamId) {
                AllianceManager.ensureAlliedTeams(anchor, teamId);
            }
        }
    }

    /**
     * Lowest team id that lies in any of the given ranges, or 0 when there is none; the inner
     * break stops after the first range a team matches.
     */
    private static int findExistingAutoTeamInRanges(int... bases) {
        if (bases == null || bases.length == 0) return 0;
        int best = 0;
        for (TeamInfo t : TEAMS.values()) {
            if (t == null) continue;
            int id = t.id;
            for (int base : bases) {
                if (base <= 0) continue;
                if (id < base || id >= base + AUTO_TEAM_RANGE) continue;
                if (best <= 0 || id < best) best = id;
                break;
            }
        }
        return best;
    }

    /**
     * Cached anchor team per alliance group; 0 means unset. Reset by clearStaticState and
     * re-derived in ensureFactionAlliances when the anchor team no longer exists.
     */
    private static volatile int AUTO_ALLIANCE_ANCHOR_UNDEAD_PILLAGER = 0;
    private static volatile int AUTO_ALLIANCE_ANCHOR_PLAYER_VILLAGER = 0;

/**
 * Enforces a single LEADER per team in MEMBER_ROLE. In a dumb team the recorded leader keeps
 * LEADER and any other LEADER becomes MEMBER and leaves edges. In a smart team a deserter or
 * non-member leader is replaced, first by a member already holding LEADER, then by any
 * non-deserter member, and every other LEADER is demoted and taken out of edges.
 */
private static void sanitizeLeaderRoles(TeamInfo team) {
        if (team == null) return;
        // Dumb teams: keep the recorded leader, demote any other leaders
        if (team.isDumbTeam) {
            UUID leaderId = team.leader;
            // With a null leader every LEADER entry in a dumb team is demoted.
            for (UUID id : new java.util.HashSet<>(team.members)) {
                if (leaderId != null && id.equals(leaderId)) {
                    MEMBER_ROLE.put(id, TeamRole.LEADER);
                    LivingEntity le = findLivingByUUID(id);
                    if (le != null) setRoleInternal(le, TeamRole.LEADER);
                    continue;
                }
                if (MEMBER_ROLE.getOrDefault(id, TeamRole.MEMBER) == TeamRole.LEADER) {
                    // Other leaders become regular members
                    MEMBER_ROLE.put(id, TeamRole.MEMBER);
                    LivingEntity le = findLivingByUUID(id);
                    if (le != null) setRoleInternal(le, TeamRole.MEMBER);
                    team.edges.remove(id);
                }
            }
        return;
        }
        // Smart team logic
        UUID leaderId = team.leader;
        UUID firstLeader = leaderId;
        if (firstLeader != null) {
            LivingEntity le = findLivingByUUID(firstLeader);
            if (isDeserter(firstLeader, le)) firstLeader = null;
        }
        if (firstLeader == null || !team.members.contains(firstLeader)) {
            for (UUID id : team.members) {
                if (MEMBER_ROLE.getOrDefault(id, TeamRole.MEMBER) != TeamRole.LEADER) continue;
                LivingEntity le = findLivingByUUID(id);
                if (isDeserter(id, le)) continue;
                firstLeader = id;
                break;
            }
            // This fallback also accepts members that cannot be found, since isDeserter with a
            // null entity only checks MEMBER_ROLE; the pick follows HashSet order.
            if (firstLeader == null) {
                for (UUID id : team.members) {
                    LivingEntity le = findLivingByUUID(id);
                    if (isDeserter(id, le)) continue;
                    firstLeader = id;
                    break;
                }
            }
            // team.leader is written only when re-selection ran; it becomes null when every member
            // is a deserter, and the method then returns before any demotion.
            team.leader = firstLeader;
        }
        if (firstLeader == null) return;
        for (UUID id : new java.util.HashSet<>(team.members)) {
            if (id.equals(firstLeader)) {
                MEMBER_ROLE.put(id, TeamRole.LEADER);
                LivingEntity le = findLivingByUUID(id);
                if (le != null) setRoleInternal(le, TeamRole.LEADER);
                team.edges.remove(id);
            } else if (MEMBER_ROLE.getOrDefault(id, TeamRole.MEMBER) == TeamRole.LEADER) {
                MEMBER_ROLE.put(id, TeamRole.MEMBER);
                LivingEntity le = findLivingByUUID(id);
                if (le != null) setRoleInternal(le, TeamRole.MEMBER);
                team.edges.remove(id);
            }
        }
    }

    /**
     * Full snapshot of all teams, sorted by id through a TreeMap copy so clients get a stable
     * order; members that cannot be found are left out, as in buildTeamSnapshot.
     */
    public static TeamState buildTeamState() {
        ServerLifecycleHooks.getCurrentServer();
        List<TeamSnapshot> snapshots = new ArrayList<>();
        for (TeamInfo t : new java.util.TreeMap<>(TEAMS).values()) {
            List<MemberInfo> members = new ArrayList<>();
            for (UUID id : t.members) {
                LivingEntity e = findLivingByUUID(id);
                TeamRole role = MEMBER_ROLE.getOrDefault(id, TeamRole.MEMBER);
                if (e != null) {
                    members.add(new MemberInfo(e, role));
                }
            }
            snapshots.add(new TeamSnapshot(t.id, t.name, members));
        }
        return new TeamState(snapshots);
    }

    /**
     * Same shape as buildTeamState but for one id; an unknown id gives a state with an empty team
     * list, not null.
     */
    public static TeamState buildTeamStateForTeam(int teamId) {
        TeamInfo t = TEAMS.get(teamId);
        List<TeamSnapshot> snapshots = new ArrayList<>();
        if (t != null) {
            List<MemberInfo> members = new ArrayList<>();
            for (UUID id : t.members) {
                LivingEntity e = findLivingByUUID(id);
                TeamRole role = MEMBER_ROLE.getOrDefault(id, TeamRole.MEMBER);
                if (e != null) {
                    members.add(new MemberInfo(e, role));
                }
            }
            snapshots.add(new TeamSnapshot(t.id, t.name, members));
        }
        return new TeamState(snapshots);
    }

	    /**
	     * Iterate over the currently loaded team entities (leader, members and edges) in this team.
	     * Entities may be passed more than once if they appear in several of these sets.
	     */
	    public static void forEachMemberEntity(int teamId, Consumer<LivingEntity> consumer) {
	        TeamInfo t = TEAMS.get(teamId);
	        if (t == null || consumer == null) return;

	        if (t.leader != null) {
	            LivingEntity e = findLivingByUUID(t.leader);
	            if (e != null) consumer.accept(e);
	        }
	        // Iterating copies of members and edges lets the consumer change roles or membership
	        // without a ConcurrentModificationException on these sets.
	        for (UUID id : new HashSet<>(t.members)) {
	            LivingEntity e = findLivingByUUID(id);
	            if (e != null) consumer.accept(e);
	        }
	        for (UUID id : new HashSet<>(t.edges)) {
	            LivingEntity e = findLivingByUUID(id);
	            if (e != null) consumer.accept(e);
	        }
	    }

    /**
     * 0 means the UUID is in no team; setTeamId can store other values, including negative ones
     * that tm_isValidEnemy compares against.
     */
    public static int getTeamId(UUID uuid) {
        return MEMBER_TO_TEAM.getOrDefault(uuid, 0);
    }

    /**
     * Unassigned UUIDs also read as MEMBER here, so membership itself is told by getTeamId, not by
     * this method.
     */
    public static TeamRole getRole(UUID uuid) {
        return MEMBER_ROLE.getOrDefault(uuid, TeamRole.MEMBER);
    }

    public static UUID getLeaderUUID(int teamId) {
        TeamInfo t = TEAMS.get(teamId);
        return t == null ? null : t.leader;
    }

    /**
     * Null when the team has no leader or the leader entity cannot be found in any level.
     */
    public static LivingEntity getLeaderEntity(int teamId) {
        UUID id = getLeaderUUID(teamId);
        return id == null ? null : findLivingByUUID(id);
    }

    public static int getTeamSize(int teamId) {
        TeamInfo t = TEAMS.get(teamId);
        return t == null ? 0 : t.size();
    }

    /**
     * Every UUID lookup in this class goes through the dimension-hint search; with no running
     * server each lookup yields null, which purge logic treats as a missing member.
     */
    private static LivingEntity findLivingByUUID(UUID id) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return null;
        return tm_findLivingByUUIDWithHint(server, id);
    }

    /**
     * Border tagging is spread over BORDER_TAG_REFRESH_INTERVAL ticks: each round refills the
     * queue with every team UUID and derives a per-tick budget from its size.
     */
    private static long lastBorderTagRefreshTick = -1;
    private static final int BORDER_TAG_REFRESH_INTERVAL = 40; // ~2 seconds
    private static final String BORDER_OUTSIDE_TAG = "tm_outside_world_border";
    private static int borderTagBudgetPerTick = 0;
    /**
     * Pending UUIDs for the current border-tag round, polled from the front.
     */
    private static final ArrayDeque<UUID> borderTagQueue = new ArrayDeque<>();

/**
 * Keeps the tm_outside_world_border tag in step with each team entity's position relative to its
 * own level's world border.
 */
private static void updateBorderTagsForTeams() {
    MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
    if (server == null) return;
    if (TEAMS.isEmpty()) return;

    long nowTick = server.m_129921_();
    // The queue refills on the first run, once the interval has passed, or as soon as it is empty,
    // so with few entities a new round can start before the interval ends.
    if (lastBorderTagRefreshTick < 0 || (nowTick - lastBorderTagRefreshTick >= BORDER_TAG_REFRESH_INTERVAL) || borderTagQueue.isEmpty()) {
        lastBorderTagRefreshTick = nowTick;
        borderTagQueue.clear();
        java.util.Set<java.util.UUID> all = new java.util.HashSet<>();
        for (TeamInfo team : TEAMS.values()) {
            if (team == null) continue;
            all.addAll(team.members);
            all.addAll(team.edges);
            if (team.leader != null) all.add(team.leader);
        }
        borderTagQueue.addAll(all);
        int sz = borderTagQueue.size();
        // Ceiling division spreads a round over the interval: 85 UUIDs give (85 + 39) / 40 = 3 per
        // tick, and anything up to 40 gives 1.
        borderTagBudgetPerTick = Math.max(1, (sz + BORDER_TAG_REFRESH_INTERVAL - 1) / BORDER_TAG_REFRESH_INTERVAL);
    }

    if (borderTagQueue.isEmpty()) return;

    int budget = borderTagBudgetPerTick;
    for (int i = 0; i < budget && !borderTagQueue.isEmpty(); i++) {
        java.util.UUID id = borderTagQueue.pollFirst();
        if (id == null) continue;
        // A UUID that cannot be found still uses a budget slot; updateBorderTagForEntity returns
        // on null.
        LivingEntity entity = findLivingByUUID(id);
        updateBorderTagForEntity(entity);
    }
}
    /**
     * Adds the tag when WorldBorderHelper reports the X/Z position outside and removes it
     * otherwise; an entity whose level is not a ServerLevel counts as inside and loses the tag.
     */
    private static void updateBorderTagForEntity(LivingEntity entity) {
        if (entity == null) return;
        boolean outside = false;
        if (entity.m_9236_() instanceof ServerLevel sl) {
            WorldBorder border = sl.m_6857_();
            outside = com.example.teammanagement.ai.WorldBorderHelper.isOutside(border, entity.m_20185_(), entity.m_20189_());
        }
        if (outside) {
            entity.m_20049_(BORDER_OUTSIDE_TAG);
        } else {
            clearBorderTag(entity);
        }
    }

    private static void clearBorderTag(LivingEntity entity) {
        if (entity == null) return;
        entity.m_20137_(BORDER_OUTSIDE_TAG);
    }

    /**
     * A null actor counts as permitted, which lets internal calls such as onPlayerRespawn's
     * changeRole(null, ...) through; a player needs a server and a passing m_11303_ check on its
     * m_36316_ value.
     */
    private static boolean hasOpPermission(ServerPlayer player) {
        if (player == null) return true;
        return player.m_20194_() != null && player.m_20194_().m_6846_().m_11303_(player.m_36316_());
    }

    /**
     * Tick of the last full broadcast, for the once-per-tick guard in broadcastSync.
     */
    private static volatile long lastBroadcastSyncTick = -1L;

    
    /**
     * Sends the complete TeamState to every client at most once per server tick; later calls in
     * the same tick are dropped, not deferred. With no server running it sends without the guard.
     */
    public static void broadcastSync() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            // Fallback: нет сервера — отправляем как есть
            NetworkHandler.broadcastSync(buildTeamState());
            return;
        }
        long nowTick = server.m_129921_();
        if (nowTick == lastBroadcastSyncTick) return; // уже отправили в этот тик
        lastBroadcastSyncTick = nowTick;
        NetworkHandler.broadcastSync(buildTeamState());
    }

    /**
     * Only server levels are pushed, and SoundAttractIntegrator receives the live TEAMS and
     * MEMBER_ROLE maps themselves.
     */
    private static void pushToSoundAttract(Level level) {
        if (level instanceof ServerLevel sl) {
            SoundAttractIntegrator.pushOurMappingIntoSA(sl, TEAMS, MEMBER_ROLE);
        }
    }

    /**
     * Removes dead or unfound leader, members and edges from one team and returns how many
     * references were dropped. The team stays even if it ends up empty, and nothing is marked
     * dirty here.
     */
    public static int purgeTeam(int teamId) {
        TeamInfo t = TEAMS.get(teamId);
        if (t == null) return 0;
        int removed = purgeTeamInternal(t);
        return removed;
    }

    /**
     * Removes a team if it is already empty (no leader, no members, no edges) and returns true if removed.
     */
    public static boolean removeEmptyTeam(int teamId) {
        // Purges first so a team holding only stale references counts as empty, then deletes it,
        // queues the removal for the next delta and clears its directive diagnostics.
        TeamInfo team = TEAMS.get(teamId);
        if (team == null) return false;
        // purge to get rid of any dead references before checking
        purgeTeamInternal(team);
        if (team.leader == null && team.members.isEmpty() && team.edges.isEmpty()) {
            TEAMS.remove(teamId);
            markTeamRemoved(teamId);
            TeamDirectiveDiagnostics.clear(teamId);
            return true;
        }
        return false;
    }

    /**
     * Sums the references purged across all teams; if any were dropped, every team is marked
     * dirty, not only the changed ones.
     */
    public static int purgeAllTeams() {
        int removed = 0;
        for (TeamInfo t : TEAMS.values()) {
            removed += purgeTeamInternal(t);
        }
        if (removed > 0) {
            for (TeamInfo t : TEAMS.values()) {
                if (t != null) markTeamDirty(t.id);
            }
        }
        return removed;
    }

    /**
     * Entities that cannot be found are treated like dead ones. Example: a leader who is also a
     * member and cannot be found adds 2 to the count, once for the leader field and once for the
     * member entry. Dropped members also lose their MEMBER_TO_TEAM and MEMBER_ROLE entries;
     * dropped edges only leave the edge set.
     */
    private static int purgeTeamInternal(TeamInfo t) {
        int removed = 0;
        // Leader
        if (t.leader != null) {
            LivingEntity leader = findLivingByUUID(t.leader);
            if (leader == null || !leader.m_6084_()) {
                t.leader = null;
                removed++;
            }
        }
        // Members set: remove dead/missing
        Iterator<UUID> it = t.members.iterator();
        while (it.hasNext()) {
            UUID id = it.next();
            LivingEntity e = findLivingByUUID(id);
            if (e == null || !e.m_6084_()) {
                it.remove();
                MEMBER_TO_TEAM.remove(id);
                MEMBER_ROLE.remove(id);
                removed++;
            }
        }
        // Edges set
        Iterator<UUID> itE = t.edges.iterator();
        while (itE.hasNext()) {
            UUID id = itE.next();
            LivingEntity e = findLivingByUUID(id);
            if (e == null || !e.m_6084_()) {
                itE.remove();
                removed++;
            }
        }
        return removed;
    }


    /**
     * Deletes every team. With wipeNbt, team and role keys are removed from the persistent data of
     * every member, edge and leader that can be found, and the number of those entities is
     * returned; otherwise 0 is returned and entity NBT is kept, so onEntityJoin can rebuild those
     * teams when the entities join again.
     */
    public static int clearAllTeams(boolean wipeNbt) {
        int affected = 0;
        if (wipeNbt) {
            Set<UUID> all = new HashSet<>();
            for (TeamInfo t : TEAMS.values()) {
                all.addAll(t.members);
                all.addAll(t.edges);
                if (t.leader != null) all.add(t.leader);
            }
            for (UUID id : all) {
                LivingEntity e = findLivingByUUID(id);
                if (e != null) {
                    net.minecraft.nbt.CompoundTag tag = e.getPersistentData();
                    tag.m_128473_("tm_team_id");
                    tag.m_128473_("tm_team_name");
                    tag.m_128473_("tm_role");
                    tag.m_128473_("sat:role");
                    affected++;
                }
            }
        }
        // Ids are copied before TEAMS.clear() so each removal can still be reported in the next
        // delta.
        java.util.Set<Integer> removedTeamIds = new java.util.HashSet<>(TEAMS.keySet());
        TEAMS.clear();
        MEMBER_TO_TEAM.clear();
        MEMBER_ROLE.clear();

        for (Integer id : removedTeamIds) {
            if (id != null && id > 0) markTeamRemoved(id);
        }

        // Pushes the now empty maps to every server level so SoundAttract drops its copy of the
        // old teams.
        MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
        if (srv != null) {
            // push clear to SoundAttract (empty teams)
            for (ServerLevel sl : srv.m_129785_()) {
                SoundAttractIntegrator.pushOurMappingIntoSA(sl, TEAMS, MEMBER_ROLE);
            }
        }
        // Both a delta and an immediate full broadcast go out; the full sync replaces the whole
        // client state at once.
        requestDeltaSync();
        broadcastSync();
        return affected;
    }

    /**
     * Clears anything left by an earlier server run in the same process before the new server
     * starts.
     */
    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent evt) {
        clearStaticState();
        TrainingArenaManager.clearRuntimeState();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent evt) {
        // Stops the dashboard server first, then drops runtime state so nothing keeps references
        // into the stopped world.
        com.example.teammanagement.cortex.CortexDashboardServer.stop();
        TrainingArenaManager.clearRuntimeState();
        clearStaticState();
    }

    /**
     * Resets the collections, counters and cursors of this class and asks the other managers to
     * clear theirs. Each external clear sits in its own try, so one failing manager does not stop
     * the rest.
     */
    private static void clearStaticState() {
        TEAMS.clear();
        MEMBER_TO_TEAM.clear();
        MEMBER_ROLE.clear();
        PENDING_REJOIN_TEAM.clear();
        PENDING_REJOIN_LEADER.clear();
        LEVEL_REBUILT.clear();

        AUTO_ALLIANCE_ANCHOR_UNDEAD_PILLAGER = 0;
        AUTO_ALLIANCE_ANCHOR_PLAYER_VILLAGER = 0;

        DIRTY_TEAM_IDS.clear();
        REMOVED_TEAM_IDS.clear();
        deltaSyncPending = false;
        lastDeltaSyncTick = -1L;
        lastBroadcastSyncTick = -1L;

        lastBorderTagRefreshTick = -1L;
        borderTagQueue.clear();
        borderTagBudgetPerTick = 0;

        try { com.example.teammanagement.downed.DownedManager.clear(); } catch (Throwable ignored) {}
        try { com.example.teammanagement.downed.ReviveManager.clear(); } catch (Throwable ignored) {}
        try { com.example.teammanagement.compat.BleedingCoverManager.clear(); } catch (Throwable ignored) {}
        try { com.example.teammanagement.events.TaczShotEventHandler.cleanup(); } catch (Throwable ignored) {}
        try { com.example.teammanagement.cortex.sensors.EnemyWeaponObserver.clearCache(); } catch (Throwable ignored) {}
        try { com.example.teammanagement.orders.TeamOrders.clearAll(); } catch (Throwable ignored) {}
        try { TeamDirectiveDiagnostics.clear(); } catch (Throwable ignored) {}
        try { com.example.teammanagement.orders.TeamPingManager.clear(); } catch (Throwable ignored) {}
        try { com.example.teammanagement.orders.TeamTriangulationManager.clear(); } catch (Throwable ignored) {}
        try { com.example.teammanagement.ai.OffscreenAiUtil.clear(); } catch (Throwable ignored) {}
        try { com.example.teammanagement.ai.DetectionUtil.clear(); } catch (Throwable ignored) {}
        try { com.example.teammanagement.ai.SuppressionPeekCache.clear(); } catch (Throwable ignored) {}
        try { TeamGlowHighlighter.clear(); } catch (Throwable ignored) {}
        try { com.example.teammanagement.perf.TickEntityQueryCache.clear(); } catch (Throwable ignored) {}
        try { com.example.teammanagement.perf.TeamEnemyQueryCache.clear(); } catch (Throwable ignored) {}
        try { com.example.teammanagement.perf.Perf.clear(); } catch (Throwable ignored) {}
        try { goalRefreshQueue.clear(); } catch (Throwable ignored) {}
        try { goalRefreshDimensionHint.clear(); } catch (Throwable ignored) {}

        try { autoAssignQueue.clear(); } catch (Throwable ignored) {}
        try { autoAssignQueued.clear(); } catch (Throwable ignored) {}
        try { autoAssignDimensionHint.clear(); } catch (Throwable ignored) {}
        lastAutoAssignNearbyScanTick = -1L;

        // Commander and goal-refresh cursors go back to 0 and their queues are emptied, so both
        // begin fresh rounds on the following ticks.
        lastCommanderRefreshTick = 0L;
        commanderBudgetPerTick = 0;
        commanderQueue.clear();
        commanderCooldownUntil.clear();
        lastBorderRelocationRefreshTick = -1L;

        goalRefreshBudgetPerTick = 0;
        lastGoalRefreshTick = 0L;
        lastOverlaySyncTick = 0L;
    }

    /**
     * Applies a role to a live entity: updates MEMBER_ROLE, mirrors the role into NBT under both
     * tm_role and sat:role when persistViaNbt is on, and resets per-mob reaction and offscreen AI
     * state. It does not touch team.leader or team.edges; callers keep those in step.
     */
    private static void setRoleInternal(LivingEntity e, TeamRole r) {
        MEMBER_ROLE.put(e.m_20148_(), r);
        if (TeamConfig.COMMON.persistViaNbt.get()) {
            CompoundTag tag = e.getPersistentData();
            tag.m_128359_("tm_role", r.tag);
            // Also store in SA's key for compatibility
            tag.m_128359_("sat:role", r.tag);
        }
        // Reset reaction controller mode when role changes
        if (e instanceof Mob mob) {
            com.example.teammanagement.ai.ReactionController.resetEnemy(mob);
        }
        // Invalidate offscreen AI cache for role change visibility.
        try {
            com.example.teammanagement.ai.OffscreenAiUtil.invalidate(e instanceof Mob m ? m : null);
        } catch (Throwable ignored) {}
    }

    /**
     * Restores an entity whose persistent data carries tm_team_id into that team with its saved
     * name and role; an entity without it is handed to auto-assignment when that is enabled.
     * Level-side checks via m_5776_ keep this to the server.
     */
    public static void onEntityJoin(LivingEntity entity) {
        if (entity.m_9236_().m_5776_()) return;
        CompoundTag tag = entity.getPersistentData();
        if (tag.m_128441_("tm_team_id")) {
            int id = tag.m_128451_("tm_team_id");
            String name = tag.m_128441_("tm_team_name") ? tag.m_128461_("tm_team_name") : ("Team " + id);
            // A missing team is recreated from the NBT id and name, and an existing team takes the
            // name this entity carries, so the last entity to join decides the team name.
            TeamInfo team = TEAMS.computeIfAbsent(id, k -> new TeamInfo(k, name));
            team.name = name;
            team.members.add(entity.m_20148_());
            MEMBER_TO_TEAM.put(entity.m_20148_(), id);
            TeamRole role = TeamRole.fromString(tag.m_128461_("tm_role"));
            // An entity that the team already records as leader keeps LEADER even when its NBT
            // role says otherwise.
            if (team.leader != null && team.leader.equals(entity.m_20148_())) {
                role = TeamRole.LEADER;
            }
            setRoleInternal(entity, role);
            if (entity instanceof Mob m) {
                m.m_21530_();
            }
            // A restored LEADER overwrites team.leader without demoting the previous one;
            // sanitizeLeaderRoles further down keeps this entity as leader and demotes any other
            // LEADER entry.
            if (role == TeamRole.LEADER) team.leader = entity.m_20148_();
            else if (role == TeamRole.EDGE) team.edges.add(entity.m_20148_());
            // Ensure SoundAttract sees the role via its own NBT key as well (for older integrations)
            tag.m_128359_("sat:role", role.tag);
            SoundAttractIntegrator.ensureGoalsFor(entity, role);
            // Move leader from existing player to returning player immediately (no respawn required)
            if (TeamConfig.COMMON.realLeaderMode.get() && entity instanceof ServerPlayer) {
                // In realLeaderMode a joining ServerPlayer always takes leadership; the previous
                // leader is set to MEMBER and dropped from edges.
                UUID prevLeader = team.leader;
                UUID newLeader = entity.m_20148_();
                if (!newLeader.equals(prevLeader)) {
                    if (prevLeader != null) {
                        MEMBER_ROLE.put(prevLeader, TeamRole.MEMBER);
                        LivingEntity prev = findLivingByUUID(prevLeader);
                        if (prev != null) setRoleInternal(prev, TeamRole.MEMBER);
                        team.edges.remove(prevLeader);
                    }
                    team.leader = newLeader;
                    team.edges.remove(newLeader);
                    setRoleInternal(entity, TeamRole.LEADER);
                    SoundAttractIntegrator.ensureGoalsFor(entity, TeamRole.LEADER);
                }
            }
            // Auto-assign leader & edge if missing / dead / despawned.
            if (TeamConfig.COMMON.autoAssignLeaderAndEdge.get()) {
                ensureInitialLeaderAndEdge(team, entity);
            }
            // Runs after all of the above, so MEMBER_ROLE ends with one LEADER whatever the NBT
            // said.
            sanitizeLeaderRoles(team);
            pushToSoundAttract(entity.m_9236_());
            // The team is marked dirty so clients see the returning member in the next delta.
            markTeamDirty(id);
            com.example.teammanagement.downed.DownedManager.onEntityJoin(entity);
            return;
        }

        // Auto-assign: players are assigned right away, other entities are queued
        // and processed with a small budget per tick.
        try {
            // Players go straight to autoAssignFactionTeam; non-players go through
            // requestAutoAssign, which applies its own checks and queues them.
            if (TeamConfig.COMMON.automaticTeamAssignment.get()) {
                if (entity instanceof ServerPlayer) {
                    autoAssignFactionTeam(entity);
                } else {
                    requestAutoAssign(entity);
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Явная установка принадлежности существа к команде (используется на сервере).
     * Сохраняет имя/роль в persistent data и рассылает обновление.
     */
    public static AssignResult assignToTeam(ServerPlayer actor, LivingEntity entity, int teamId, String teamName) {
        // Core assignment, used here by auto-assignment and onPlayerRespawn; the actor parameter
        // is not read. It leaves the previous team, enforces maxTeamSize, starts the entity as
        // MEMBER, lets leader and edge rules re-derive roles, pushes to SoundAttract and marks
        // both teams dirty.
        if (teamId <= 0) return AssignResult.INVALID;
        // The team is created on demand, named teamName or "Team <id>" when teamName is null.
        TeamInfo team = TEAMS.computeIfAbsent(teamId, id -> new TeamInfo(id, teamName == null ? ("Team " + id) : teamName));
        UUID entityId = entity.m_20148_();
        Integer prevTeamId = MEMBER_TO_TEAM.get(entityId);
        // Assigning an entity to its current team changes at most the name and returns OK without
        // running the role logic again.
        if (prevTeamId != null && prevTeamId == teamId && team.members.contains(entityId)) {
            // уже в этой команде — просто обновим имя при изменении
            boolean renamed = teamName != null && !teamName.equals(team.name);
            if (renamed) {
                team.name = teamName;
                if (TeamConfig.COMMON.persistViaNbt.get()) {
                    CompoundTag tag = entity.getPersistentData();
                    tag.m_128405_("tm_team_id", teamId);
                    tag.m_128359_("tm_team_name", team.name);
                }
                markTeamDirty(teamId);
            }
            return AssignResult.OK;
        }
        if (teamName != null) team.name = teamName;
        // Purging first frees slots held by dead or unfound members, so they do not count against
        // the cap.
        purgeTeam(teamId);
        int cap = TeamConfig.COMMON.maxTeamSize.get();
        // Example with cap 5 and five live members: a sixth entity gets TEAM_FULL, and the team
        // keeps any name change made just above.
        if (cap > 0 && team.members.size() >= cap && !team.members.contains(entityId)) {
            return AssignResult.TEAM_FULL;
        }
        AssignResult res = (prevTeamId != null && prevTeamId != teamId) ? AssignResult.MOVED_TEAM : AssignResult.OK;
        // The entity leaves its old team before joining; if it led that team, a successor is
        // promoted there.
        if (prevTeamId != null) {
            TeamInfo prev = TEAMS.get(prevTeamId);
            if (prev != null) {
                prev.members.remove(entityId);
                prev.edges.remove(entityId);
                boolean removedLeader = entityId.equals(prev.leader);
                if (removedLeader) prev.leader = null;
                sanitizeLeaderRoles(prev);
                // If leader moved out of the team, auto-promote a new leader.
                if (removedLeader) { promoteLeaderIfPossible(prevTeamId); }
            }
        }
        team.members.add(entityId);
        MEMBER_TO_TEAM.put(entityId, teamId);
        // Every join starts as MEMBER, even for an entity that led another team; higher roles come
        // only from the steps below.
        setRoleInternal(entity, TeamRole.MEMBER);
		        // Assigned mobs are kept from despawning
		        if (entity instanceof Mob m) {
		                m.m_21530_();
		            
		        }
        if (TeamConfig.COMMON.persistViaNbt.get()) {
            CompoundTag tag = entity.getPersistentData();
            tag.m_128405_("tm_team_id", teamId);
            tag.m_128359_("tm_team_name", team.name);
            tag.m_128359_("tm_role", TeamRole.MEMBER.tag);
            tag.m_128359_("sat:role", TeamRole.MEMBER.tag);
        }
        // Move leader from existing player to joining player immediately
        if (TeamConfig.COMMON.realLeaderMode.get() && entity instanceof ServerPlayer) {
            UUID prevLeader = team.leader;
            UUID newLeader = entity.m_20148_();
            if (!newLeader.equals(prevLeader)) {
                if (prevLeader != null) {
                    MEMBER_ROLE.put(prevLeader, TeamRole.MEMBER);
                    LivingEntity prev = findLivingByUUID(prevLeader);
                    if (prev != null) setRoleInternal(prev, TeamRole.MEMBER);
                    team.edges.remove(prevLeader);
                }
                team.leader = newLeader;
                team.edges.remove(newLeader);
                setRoleInternal(entity, TeamRole.LEADER);
                SoundAttractIntegrator.ensureGoalsFor(entity, TeamRole.LEADER);
            }
            // This extra sanitize runs only for realLeaderMode players; the unconditional one
            // below follows the automatic leader and edge step.
            sanitizeLeaderRoles(team);
        }
        // Auto-assign leader & edge if missing / dead / despawned.
        if (TeamConfig.COMMON.autoAssignLeaderAndEdge.get()) {
            ensureInitialLeaderAndEdge(team, entity);
        }
        sanitizeLeaderRoles(team);
        // Once roles settle, repairEdges adds an edge if the team has a leader but no edges; it
        // purges the team again as well.
        if (TeamConfig.COMMON.autoAssignLeaderAndEdge.get()) {
            repairEdges(team.id);
        }
        if (TeamConfig.COMMON.debug.get()) {
            TeamManagementMod.LOGGER.info("Assigned {} to team {} ({}).", entity.m_7755_().getString(), teamId, team.name);
        }
        // Goals are refreshed with the final role, which can now be LEADER or EDGE instead of
        // MEMBER.
        SoundAttractIntegrator.ensureGoalsFor(entity, getRole(entity.m_20148_()));
        pushToSoundAttract(entity.m_9236_());
        markTeamDirty(teamId);
        // The old team is marked too so clients see the departure.
        if (prevTeamId != null) {
            markTeamDirty(prevTeamId);
        }
        return res;
    }

    /**
     * Removes the entity from its team's sets, both maps, its NBT keys and the border tag, and
     * returns false if it had no team (its role entry is still removed). It does not promote a new
     * leader; leaveTeam and handleEntityDeath do that afterwards.
     */
    public static boolean unassign(LivingEntity entity) {
        Integer tId = MEMBER_TO_TEAM.remove(entity.m_20148_());
        TeamRole removed = MEMBER_ROLE.remove(entity.m_20148_());
        if (tId == null) return false;
        TeamInfo t = TEAMS.get(tId);
        if (t != null) {
            t.members.remove(entity.m_20148_());
            t.edges.remove(entity.m_20148_());
            if (entity.m_20148_().equals(t.leader)) t.leader = null;
        }
        if (TeamConfig.COMMON.persistViaNbt.get()) {
            CompoundTag tag = entity.getPersistentData();
            tag.m_128473_("tm_team_id");
            tag.m_128473_("tm_team_name");
            tag.m_128473_("tm_role");
            tag.m_128473_("sat:role");
        }
        clearBorderTag(entity);
        if (TeamConfig.COMMON.debug.get()) {
            TeamManagementMod.LOGGER.info("Unassigned {} from team.", entity.m_7755_().getString());
        }
        pushToSoundAttract(entity.m_9236_());
        // If the team is already missing from TEAMS its id is reported as removed, otherwise as
        // dirty.
        if (tId != null) {
            if (t == null) {
                markTeamRemoved(tId);
            } else {
                markTeamDirty(tId);
            }
        }
        // Clean up reaction controller for unassigned entity
        com.example.teammanagement.ai.ReactionController.clear(entity);
        return true;
    }

    /**
     * Voluntary leave: returns false on client-side levels or for an entity in no team, and
     * promotes a successor when the leaving entity led the team.
     */
    public static boolean leaveTeam(LivingEntity entity) {
        if (entity == null || entity.m_9236_().m_5776_()) return false;
        Integer tId = MEMBER_TO_TEAM.get(entity.m_20148_());
        if (tId == null) return false;
        TeamInfo t = TEAMS.get(tId);
        // Leadership is read before unassign, which clears team.leader.
        boolean wasLeader = (t != null && entity.m_20148_().equals(t.leader));
        boolean ok = unassign(entity);
        if (ok && wasLeader) {
            // Promote a new leader if the leader left.
            promoteLeaderIfPossible(tId);
        }
        return ok;
    }

    /**
     * On death the entity is unassigned; ServerPlayers are remembered with their team, plus a
     * leader flag, so onPlayerRespawn can restore them. A successor is promoted at once, and a
     * returning leader takes the role back through changeRole.
     */
    public static void handleEntityDeath(LivingEntity entity) {
        if (entity == null || entity.m_9236_().m_5776_()) return;
        Integer tId = MEMBER_TO_TEAM.get(entity.m_20148_());
        if (tId == null) return;
        TeamInfo t = TEAMS.get(tId);
        boolean wasLeader = (t != null && entity.m_20148_().equals(t.leader));
        if (entity instanceof ServerPlayer) {
            PENDING_REJOIN_TEAM.put(entity.m_20148_(), tId);
            if (wasLeader) {
                // Если это была лидерская команда — попробуем вернуть себе лидерство при респавне
                PENDING_REJOIN_LEADER.add(entity.m_20148_());
            }
        }
        unassign(entity);
        if (wasLeader) promoteLeaderIfPossible(tId);
    }

    /**
     * Puts a respawned player back into the team stored at death. If that team was deleted
     * meanwhile, assignToTeam recreates it under the name "Team <id>".
     */
    public static void onPlayerRespawn(ServerPlayer player) {
        if (player == null || player.m_9236_().m_5776_()) return;
        Integer tId = PENDING_REJOIN_TEAM.remove(player.m_20148_());
        if (tId != null && tId > 0) {
            TeamInfo t = TEAMS.get(tId);
            String name = t == null ? ("Team " + tId) : t.name;
            assignToTeam(player, player, tId, name);
            // Сохраняем за игроком права лидера команды, если до смерти был лидером
            boolean wasLeader = PENDING_REJOIN_LEADER.remove(player.m_20148_());
            // changeRole with a null actor passes the permission check and makes the player
            // LEADER, demoting whoever was promoted after the death. If the rejoin did not make
            // the player a member, for example on TEAM_FULL, changeRole returns false and nothing
            // changes.
            if (wasLeader) {
                changeRole(null, player.m_20148_(), tId, TeamRole.LEADER);
            }
        }
    }

    /**
     * Fills an empty leader slot in a smart team with findLeaderCandidate's pick after checking it
     * again. Does nothing if a leader exists or no candidate qualifies.
     */
    private static void promoteLeaderIfPossible(int teamId) {
        TeamInfo t = TEAMS.get(teamId);
        if (t == null) return;
        if (t.leader != null) return;
        if (t.isDumbTeam) return;
        UUID candidate = findLeaderCandidate(t);
        if (candidate == null) return;
        LivingEntity candidateEntity = findLivingByUUID(candidate);
        if (isDeserter(candidate, candidateEntity)) return;
        if (candidateEntity != null && candidateEntity.m_6084_()) {
            t.leader = candidate;
            t.edges.remove(candidate);
            MEMBER_ROLE.put(candidate, TeamRole.LEADER);
            if (candidateEntity != null) {
                setRoleInternal(candidateEntity, TeamRole.LEADER);
                SoundAttractIntegrator.ensureGoalsFor(candidateEntity, TeamRole.LEADER);
                pushToSoundAttract(candidateEntity.m_9236_());
            }
            // After leader promotion, ensure an edge exists if possible.
            if (TeamConfig.COMMON.autoAssignLeaderAndEdge.get()) {
                // Promotion can take the only edge away, since findLeaderCandidate also looks at
                // edges, so an edge is re-derived when automatic assignment is on.
                repairEdges(teamId);
            }
            markTeamDirty(teamId);
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.info("Promoted {} to leader of team {} (auto after leader death).", candidate, teamId);
            }
        }
    }

    /**
     * Needs a non-null actor with op permission; the name is trimmed and a blank one is refused.
     * Only members that can be found get tm_team_name rewritten in NBT; the others keep the old
     * name and bring it back through onEntityJoin when they rejoin.
     */
    public static boolean renameTeam(ServerPlayer actor, int teamId, String newName) {
        if (actor == null || newName == null) return false;
        if (!hasOpPermission(actor)) return false;
        TeamInfo t = TEAMS.get(teamId);
        if (t == null) return false;
        String trimmed = newName.trim();
        if (trimmed.isEmpty()) return false;
        t.name = trimmed;
        // Обновим тег у всех участников (если живы)
        if (TeamConfig.COMMON.persistViaNbt.get()) {
            for (UUID id : t.members) {
                LivingEntity e = findLivingByUUID(id);
                if (e != null) {
                    CompoundTag tag = e.getPersistentData();
                    tag.m_128359_("tm_team_name", trimmed);
                }
            }
        }
        markTeamDirty(teamId);
        return true;
    }

    /**
     * Назначить роль участнику. Деактивация старого лидера/ребра и активация нового.
     */
    public static boolean changeRole(ServerPlayer actor, UUID uuid, int teamId, TeamRole newRole) {
        // A null role means MEMBER. The actor must pass hasOpPermission (null does) or be the
        // current leader, and the target must already be in members.
        if (newRole == null) newRole = TeamRole.MEMBER;
        TeamInfo t = TEAMS.get(teamId);
        if (t == null) return false;

        boolean isAdmin = hasOpPermission(actor);
        boolean isTeamLeader = actor != null && t.leader != null && t.leader.equals(actor.m_20148_());
        if (!isAdmin && !isTeamLeader) return false;

        if (!t.members.contains(uuid)) return false;

        // Dumb teams and deserters cannot take Leader/Edge roles
        if (newRole == TeamRole.LEADER || newRole == TeamRole.EDGE) {
            // LEADER and EDGE are refused on dumb teams and for deserters; other roles skip these
            // checks.
            if (t.isDumbTeam) return false;
            LivingEntity cur = findLivingByUUID(uuid);
            if (isDeserter(uuid, cur)) return false;
        }

        int cap = TeamConfig.COMMON.edgeCapPerTeam.get();
        // Edge cap: with cap 2 and two edges, a third is refused while re-setting an existing edge
        // passes; a cap of 0 disables the limit.
        if (newRole == TeamRole.EDGE && !t.edges.contains(uuid) && cap > 0 && t.edges.size() >= cap) return false;

        // Ensure only one leader exists in the team. If we are assigning a new LEADER,
        // swap the previous leader back to MEMBER (and keep EDGE count rules consistent).
        if (newRole == TeamRole.LEADER) {
            // Only one leader: the old one becomes MEMBER and leaves edges, and the new one leaves
            // edges because a UUID holds one role.
            if (t.leader != null && !t.leader.equals(uuid)) {
                UUID prevLeader = t.leader;
                t.leader = uuid;
                // Demote previous leader so there is only ONE leader.
                // (Do NOT promote any random edge/member here.)
                MEMBER_ROLE.put(prevLeader, TeamRole.MEMBER);
                LivingEntity prev = findLivingByUUID(prevLeader);
                if (prev != null) setRoleInternal(prev, TeamRole.MEMBER);
                t.edges.remove(prevLeader);
            } else {
                t.leader = uuid;
            }
            t.edges.remove(uuid);
        } else if (t.leader != null && t.leader.equals(uuid) && newRole != TeamRole.LEADER) {
            // In a smart team the cleared slot is refilled further down by sanitizeLeaderRoles,
            // which picks the first non-deserter member in hash order; a dumb team stays without a
            // leader.
            t.leader = null;
        }

        // Edge membership follows the new role exactly.
        if (newRole == TeamRole.EDGE) {
            t.edges.add(uuid);
        } else {
            t.edges.remove(uuid);
        }

        MEMBER_ROLE.put(uuid, newRole);
        LivingEntity e = findLivingByUUID(uuid);
        if (e != null) {
            setRoleInternal(e, newRole);
            SoundAttractIntegrator.ensureGoalsFor(e, newRole);
        }
        // Normalises any stray LEADER entries left after the change and fills the leader slot of a
        // smart team left without one.
        sanitizeLeaderRoles(t);
        markTeamDirty(teamId);
        if (e != null) pushToSoundAttract(e.m_9236_());
        // If leader or edge count changed, repair missing edge.
        if (TeamConfig.COMMON.autoAssignLeaderAndEdge.get()) {
            repairEdges(teamId);
        }

        return true;
    }

    /**
     * Picks a leader only for a smart team that has none: a non-deserter Mob member passing
     * m_6084_ first, then any non-deserter member passing it. Returns true only when it set one.
     */
    private static boolean ensureLeader(TeamInfo t) {
        if (t == null) return false;
        if (t.isDumbTeam) return false;
        if (t.leader != null) return false;
        LivingEntity leaderEnt = null;
        // Prefer a living Mob member (non-deserter)
        for (UUID id : t.members) {
            LivingEntity e = findLivingByUUID(id);
            if (!isDeserter(id, e) && (e instanceof Mob && e.m_6084_())) {
                leaderEnt = e;
                break;
            }
        }
        if (leaderEnt == null) {
            for (UUID id : t.members) {
                LivingEntity e = findLivingByUUID(id);
                if (isDeserter(id, e)) continue;
                if (e != null && e.m_6084_()) { leaderEnt = e; break; }
            }
        }
        if (leaderEnt == null) return false;
        UUID id = leaderEnt.m_20148_();
        t.leader = id;
        t.edges.remove(id);
        setRoleInternal(leaderEnt, TeamRole.LEADER);
        SoundAttractIntegrator.ensureGoalsFor(leaderEnt, TeamRole.LEADER);
        return true;
    }

    /**
     * Purges and then ensures a leader for one team or for every team; returns how many teams got
     * a new leader and marks the affected team, or all teams, dirty when any did.
     */
    public static int repairLeaders(Integer onlyTeamId) {
        int repaired = 0;
        if (onlyTeamId != null) {
            TeamInfo t = TEAMS.get(onlyTeamId);
            if (t != null) {
                purgeTeam(t.id);
                if (ensureLeader(t)) repaired++;
            }
        } else {
            for (TeamInfo t : TEAMS.values()) {
                purgeTeam(t.id);
                if (ensureLeader(t)) repaired++;
            }
        }
        if (repaired > 0) {
            if (onlyTeamId != null) {
                markTeamDirty(onlyTeamId);
            } else {
                for (TeamInfo t : TEAMS.values()) {
                    if (t != null) markTeamDirty(t.id);
                }
            }
        }
        return repaired;
    }

    /**
     * Adds one edge to a smart team that has a leader but no edges, using pickCandidate with Mob
     * preference and the leader excluded, and returns how many edges were added. Each team handled
     * is purged first, which can itself drop members.
     */
    public static int repairEdges(Integer onlyTeamId) {
        int repaired = 0;
        if (onlyTeamId != null) {
            TeamInfo t = TEAMS.get(onlyTeamId);
            if (t != null) {
                purgeTeam(t.id);
                if (t.isDumbTeam) return 0;
                if (t.edges.isEmpty() && t.leader != null) {
                    LivingEntity cand = pickCandidate(t, null, t.leader, true);
                    if (cand != null && !isDeserter(cand.m_20148_(), cand)) {
                        UUID id = cand.m_20148_();
                        if (!id.equals(t.leader)) {
                            t.edges.add(id);
                            MEMBER_ROLE.put(id, TeamRole.EDGE);
                            setRoleInternal(cand, TeamRole.EDGE);
                            SoundAttractIntegrator.ensureGoalsFor(cand, TeamRole.EDGE);
                            pushToSoundAttract(cand.m_9236_());
                            repaired++;
                        }
                    }
                }
            }
        } else {
            for (TeamInfo t : TEAMS.values()) {
                purgeTeam(t.id);
                if (t.isDumbTeam) continue;
                if (!t.edges.isEmpty() || t.leader == null) continue;
                LivingEntity cand = pickCandidate(t, null, t.leader, true);
                if (cand != null && !isDeserter(cand.m_20148_(), cand)) {
                    UUID id = cand.m_20148_();
                    if (!id.equals(t.leader)) {
                        t.edges.add(id);
                        MEMBER_ROLE.put(id, TeamRole.EDGE);
                        setRoleInternal(cand, TeamRole.EDGE);
                        SoundAttractIntegrator.ensureGoalsFor(cand, TeamRole.EDGE);
                        pushToSoundAttract(cand.m_9236_());
                        repaired++;
                    }
                }
            }
        }
        if (repaired > 0) {
            if (onlyTeamId != null) {
                markTeamDirty(onlyTeamId);
            } else {
                for (TeamInfo t : TEAMS.values()) {
                    if (t != null) markTeamDirty(t.id);
                }
            }
        }
        return repaired;
    }

    @SubscribeEvent
    public static void onServerTick(net.minecraftforge.event.TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so this work runs once per tick after the server's own
        // tick work.
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        long currentTick = server.m_129921_();

        // Start the per-tick entity cache (only if enabled in config)
        try {
            // TickEntityQueryCache is started before any system below queries entities this tick.
            if (TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfTickEntityCacheEnabled.get()) {
                com.example.teammanagement.perf.TickEntityQueryCache.beginTick(currentTick);
            }
        } catch (Throwable ignored) {}

        // 0) Team systems
        try {
            // Auto-assignment runs first so members added this tick are seen by the later systems
            // and go out in this tick's delta.
            processAutoAssignQueue(server);
            autoAssignNearbySweep(server, currentTick);
        } catch (Throwable ignored) {}
        refreshGoalsForAllTeamMembers(server);
        DownedManager.tick(server);
        ReviveManager.tick(server);
        try {
            com.example.teammanagement.compat.BleedingCoverManager.tick(server);
        } catch (Throwable ignored) {}
        com.example.teammanagement.orders.TeamPingManager.tickCleanup(server);
        try {
            com.example.teammanagement.orders.TeamTriangulationManager.tickCleanup(server);
        } catch (Throwable ignored) {}
        try {
            com.example.teammanagement.ai.OffscreenAiUtil.tickCleanup(server);
        } catch (Throwable ignored) {}
        try {
            com.example.teammanagement.ai.DetectionUtil.tickCleanup(server);
        } catch (Throwable ignored) {}
        // Commander and border relocation decide orders, border tags follow, and the delta flush
        // then sends every change made above.
        updateTeamCommander(server);
        updateStrategicBorderRelocation(server, currentTick);
        updateBorderTagsForTeams();
        flushDeltaSyncIfNeeded(server);
        try {
            TrainingArenaManager.tick(server);
        } catch (Throwable ignored) {}
        // Long-distance markers rely on periodic full syncs; an interval of 0 or less turns them
        // off.
        if (TeamConfig.COMMON.longDistanceMarkersEnabled.get()) {
            int interval = TeamConfig.COMMON.longDistanceSyncIntervalTicks.get();
            if (interval > 0) {
                if (currentTick - lastOverlaySyncTick >= interval) {
                    lastOverlaySyncTick = currentTick;
                    broadcastSync();
                }
            }
        }

    }

    /**
     * Handles up to 64 queued UUIDs per tick. Entities that cannot be found or fail m_6084_ are
     * dropped without re-queuing, and those already in a team are skipped.
     */
    private static void processAutoAssignQueue(MinecraftServer server) {
        if (server == null) return;
        if (autoAssignQueue.isEmpty()) return;

        int budget = AUTO_ASSIGN_QUEUE_BUDGET_PER_TICK;
        for (int i = 0; i < budget && !autoAssignQueue.isEmpty(); i++) {
            UUID id = autoAssignQueue.pollFirst();
            if (id == null) continue;
            // Removing the id from the dedupe set when it is polled lets a later request queue the
            // same entity again.
            autoAssignQueued.remove(id);

            LivingEntity e;
            try {
                e = tm_findLivingByUUIDWithHint(server, id);
            } catch (Throwable t) {
                e = null;
            }
            if (e == null || !e.m_6084_()) continue;

            // Already assigned? skip
            if (MEMBER_TO_TEAM.containsKey(id)) continue;

            try { autoAssignFactionTeam(e); } catch (Throwable ignored) {}

            // Clear dimension hint after processing (optional cleanup).
            try { autoAssignDimensionHint.remove(id); } catch (Throwable ignored) {}
        }
    }

    /**
     * Every 40 ticks, looks around each player in a ServerLevel for living entities in no team and
     * requests auto-assignment for up to 32 of them, then for the player itself.
     */
    private static void autoAssignNearbySweep(MinecraftServer server, long currentTick) {
        if (server == null) return;
        try {
            if (!TeamConfig.COMMON.automaticTeamAssignment.get()) return;
        } catch (Throwable ignored) {
            return;
        }
        // Tick 0 and negative ticks never sweep.
        if (currentTick <= 0) return;
        // -1 means never run; otherwise the sweep waits 40 ticks between runs, so a sweep at tick
        // 200 allows the next at 240 or later.
        if (lastAutoAssignNearbyScanTick >= 0 && (currentTick - lastAutoAssignNearbyScanTick) < AUTO_ASSIGN_NEARBY_SCAN_INTERVAL_TICKS) return;
        lastAutoAssignNearbyScanTick = currentTick;

        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            if (sp == null || !sp.m_6084_()) continue;
            if (!(sp.m_9236_() instanceof ServerLevel sl)) continue;

            // Query only nearby living entities.
            List<LivingEntity> living;
            boolean useTickCache = false;
            try {
                useTickCache = TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfTickEntityCacheEnabled.get();
            } catch (Throwable ignored) { useTickCache = false; }

            double r = AUTO_ASSIGN_NEARBY_SCAN_RADIUS;
            if (useTickCache) {
                living = TickEntityQueryCache.getLiving(sl, sp.m_20182_(), r, 16, 512);
            } else {
                AABB box = sp.m_20191_().m_82400_(r);
                living = sl.m_6443_(LivingEntity.class, box, e -> e != null && e.m_6084_());
            }

            // The per-player count includes entities that requestAutoAssign turns away, such as
            // those with the exempt tag or already queued, so they still use budget.
            int enq = 0;
            for (LivingEntity e : living) {
                if (enq >= AUTO_ASSIGN_NEARBY_ENQUEUE_BUDGET_PER_PLAYER) break;
                if (e == null || !e.m_6084_()) continue;
                if (e instanceof ArmorStand) continue;
                if (e instanceof FakePlayer) continue;
                if (MEMBER_TO_TEAM.containsKey(e.m_20148_())) continue;

                // Players are assigned immediately. Mobs are queued.
                requestAutoAssign(e);
                enq++;
            }
            // Players: ensure assigned even if far from other content.
            requestAutoAssign(sp);
        }
    }

    // --- Auto-command support (watchdog) ---
    private static long lastCommanderRefreshTick = 0L;
    /**
     * The commander queue is refilled with all team ids once per this many ticks.
     */
    private static final int COMMANDER_REFRESH_INTERVAL = 10;
    private static int commanderBudgetPerTick = 0;
    private static final ArrayDeque<Integer> commanderQueue = new ArrayDeque<>();
    /**
     * Team id to the world time before which the commander issues no new order; set 20 ticks ahead
     * after an accepted order.
     */
    private static final Map<Integer, Long> commanderCooldownUntil = new ConcurrentHashMap<>();
    /**
     * Tick of the last border relocation pass; -1 lets the first tick run a pass.
     */
    private static long lastBorderRelocationRefreshTick = -1L;

    /**
     * Border relocation covers all smart teams in one pass every 40 ticks, not spread by a budget.
     */
    private static final int BORDER_RELOCATION_REFRESH_INTERVAL = 40;
    /**
     * These two margins and the TTL are handed to BorderRelocationPlanner.plan unchanged.
     */
    private static final double BORDER_RELOCATION_DESIRED_MARGIN = 8.0D;
    private static final double BORDER_RELOCATION_TRIGGER_MARGIN = 12.0D;
    private static final int BORDER_RELOCATION_TTL_TICKS = 100;


/**
 * Runs pincer upkeep and then the commander for a share of teams each tick. Every
 * COMMANDER_REFRESH_INTERVAL ticks the queue is refilled with all team ids and the per-tick budget
 * set by ceiling division: 25 teams give (25 + 9) / 10 = 3 per tick.
 */
private static void updateTeamCommander(net.minecraft.server.MinecraftServer server) {
    if (server == null) return;
    try {
        if (!TeamConfig.COMMON.ordersEnabled.get()) return;
    } catch (Throwable ignored) {
        return;
    }
    if (TEAMS.isEmpty()) return;

    // now comes from the overworld's m_46467_, or stays 0 if that is unavailable, and feeds
    // cooldowns and directives; scheduling uses the server's m_129921_ instead.
    long now = 0L;
    try {
        ServerLevel ow = server.m_129783_();
        if (ow != null) now = ow.m_46467_();
    } catch (Throwable ignored) {}

    // Commander updates can be relatively expensive (mob scans + order writes),
    // so the teams are spread over COMMANDER_REFRESH_INTERVAL ticks.
    long currentTick = server.m_129921_();

    if (lastCommanderRefreshTick < 0 || (currentTick - lastCommanderRefreshTick >= COMMANDER_REFRESH_INTERVAL)) {
        lastCommanderRefreshTick = currentTick;
        commanderQueue.clear();
        try {
            commanderQueue.addAll(TEAMS.keySet());
        } catch (Throwable ignored) {}

        int sz = commanderQueue.size();
        commanderBudgetPerTick = Math.max(1, (sz + COMMANDER_REFRESH_INTERVAL - 1) / COMMANDER_REFRESH_INTERVAL);
    }

    if (commanderQueue.isEmpty()) return;

    int budget = commanderBudgetPerTick;
    for (int i = 0; i < budget && !commanderQueue.isEmpty(); i++) {
        Integer teamId = commanderQueue.pollFirst();
        if (teamId == null || teamId <= 0) continue;
        try {
            // Pincer upkeep runs before the commander so an ended pincer has already been replaced
            // by a MARCH request when the commander reads the order; a throw in either is
            // swallowed for that team only.
            tm_tickPincerForTeam(server, teamId, now);
            updateCommanderForTeam(server, teamId, now);
        } catch (Throwable ignored) {}
    }
}

    /**
     * For each smart team whose leader passes m_6084_, is not a deserter and stands in a
     * ServerLevel whose border is below a fixed size, asks BorderRelocationPlanner for a plan and
     * submits RETREAT or MARCH as a SAFETY directive; in every other case the team's noted
     * relocation is cleared.
     */
    private static void updateStrategicBorderRelocation(MinecraftServer server, long currentTick) {
        if (server == null || TEAMS.isEmpty()) return;
        try {
            if (!TeamConfig.COMMON.ordersEnabled.get()) return;
        } catch (Throwable ignored) {
            return;
        }
        if (lastBorderRelocationRefreshTick >= 0
                && currentTick - lastBorderRelocationRefreshTick < BORDER_RELOCATION_REFRESH_INTERVAL) {
            return;
        }
        lastBorderRelocationRefreshTick = currentTick;

        long now = 0L;
        try {
            ServerLevel overworld = server.m_129783_();
            if (overworld != null) now = overworld.m_46467_();
        } catch (Throwable ignored) {}

        for (TeamInfo team : TEAMS.values()) {
            if (team == null || team.id <= 0 || team.isDumbTeam) continue;
            LivingEntity leader = getLeaderEntity(team.id);
            if (leader == null || !leader.m_6084_() || isDeserter(leader.m_20148_(), leader)) {
                SquadCoordinator.clearBorderRelocation(team.id);
                continue;
            }
            if (!(leader.m_9236_() instanceof ServerLevel level)) {
                SquadCoordinator.clearBorderRelocation(team.id);
                continue;
            }
            WorldBorder border = level.m_6857_();
            // A missing border, or one at or above this size, clears the team's relocation.
            if (border == null || border.m_61959_() >= 5.9999967E7D) {
                SquadCoordinator.clearBorderRelocation(team.id);
                continue;
            }
            // Snapshot values taken from m_6347_, m_6345_ and m_61959_, the projected size from
            // futureBorderSize, and whether the border status is SHRINKING.
            BorderRelocationPlanner.BorderSnapshot snapshot = new BorderRelocationPlanner.BorderSnapshot(
                    border.m_6347_(),
                    border.m_6345_(),
                    border.m_61959_(),
                    futureBorderSize(border),
                    border.m_61954_() == BorderStatus.SHRINKING);
            Optional<BorderRelocationPlanner.Plan> planned = BorderRelocationPlanner.plan(
                    leader.m_20182_(),
                    snapshot,
                    BORDER_RELOCATION_DESIRED_MARGIN,
                    BORDER_RELOCATION_TRIGGER_MARGIN,
                    now,
                    BORDER_RELOCATION_TTL_TICKS);
            if (planned.isEmpty()) {
                SquadCoordinator.clearBorderRelocation(team.id);
                continue;
            }
            BorderRelocationPlanner.Plan plan = planned.get();
            SquadCoordinator.noteBorderRelocation(team.id, plan);
            TeamOrders.Order currentOrder = TeamOrders.getOrder(team.id);
            // RETREAT urgency always submits RETREAT. Otherwise MARCH is submitted only when the
            // team has no order, and any existing order is left alone.
            TeamOrders.Order desired = plan.urgency() == BorderRelocationPlanner.Urgency.RETREAT
                    ? TeamOrders.Order.RETREAT
                    : currentOrder == TeamOrders.Order.NONE ? TeamOrders.Order.MARCH : TeamOrders.Order.NONE;
            if (desired != TeamOrders.Order.NONE) {
                TeamDirectiveCoordinator.submit(TeamDirectiveRequest.builder(
                                TeamDirectiveRequest.Source.SAFETY, team.id, desired)
                        .actor(leader)
                        .now(now)
                        .build());
            }
        }
    }

    /**
     * Projected size from m_61961_, falling back to the current size if that call throws.
     */
    private static double futureBorderSize(WorldBorder border) {
        if (border == null) return 0.0D;
        try {
            return border.m_61961_();
        } catch (Throwable ignored) {
            return border.m_61959_();
        }
    }

/**
 * Upkeep for an active PINCER order: tm_endPincer is called when pincers are disabled, the state
 * is missing, the TTL has run out, the ping system is off, or the ping target is gone, has changed
 * or has drifted too far from its anchor.
 */
private static void tm_tickPincerForTeam(net.minecraft.server.MinecraftServer server, int teamId, long now) {
    if (server == null) return;
    if (teamId <= 0) return;

    com.example.teammanagement.orders.TeamOrders.Order order;
    try { order = com.example.teammanagement.orders.TeamOrders.getOrder(teamId); } catch (Throwable ignored) { return; }
    if (order != TeamOrders.Order.PINCER) return;

    boolean enabled = true;
    try { enabled = TeamConfig.COMMON.pincerEnabled.get(); } catch (Throwable ignored) { enabled = true; }
    if (!enabled) {
        tm_endPincer(teamId, now);
        return;
    }

    TeamOrders.PincerState ps = TeamOrders.getPincerState(teamId);
    if (ps == null) {
        tm_endPincer(teamId, now);
        return;
    }

    long issued = ps.pincerIssuedTick;
    // The first pass stamps the issue time when the order arrived without one, so the TTL counts
    // from here.
    if (issued <= 0L && now > 0L) {
        ps.pincerIssuedTick = now;
        issued = now;
    }

    int ttl = 600;
    try { ttl = Math.max(1, TeamConfig.COMMON.pincerTtlTicks.get()); } catch (Throwable ignored) {}
    // Example with ttl 600: issued at 1000, the pincer ends on the first pass with now of 1600 or
    // more. Math.max keeps ttl at 1 or more.
    if (now > 0L && issued > 0L && ttl > 0 && now - issued >= ttl) {
        tm_endPincer(teamId, now);
        return;
    }

    // The pincer follows the team's active ping target.
    LivingEntity focus = null;
    try {
        if (!TeamConfig.COMMON.enableTeamPingSystem.get()) {
            tm_endPincer(teamId, now);
            return;
        }
        focus = TeamPingManager.getActiveTargetEntity(teamId);
    } catch (Throwable ignored) { focus = null; }

    if (focus == null || !focus.m_6084_()) {
        tm_endPincer(teamId, now);
        return;
    }
    if (ps.pincerTargetUuid != null && !ps.pincerTargetUuid.equals(focus.m_20148_())) {
        tm_endPincer(teamId, now);
        return;
    }
    // The anchor is the target's position on the first pass, and drift is measured from it.
    if (ps.pincerAnchorPos == null) ps.pincerAnchorPos = focus.m_20182_();

    double abort = 28.0;
    try { abort = Math.max(0.0, TeamConfig.COMMON.pincerAbortDriftRadiusBlocks.get()); } catch (Throwable ignored) {}
    // An abort radius of 0 disables the drift check, and negative config values are clamped to 0.
    try {
        // End the pincer once the target drifts too far from its anchor.
        if (abort > 0.0 && focus.m_20182_().m_82554_(ps.pincerAnchorPos) > abort) {
            tm_endPincer(teamId, now);
        }
    } catch (Throwable ignored) {}
}

    /**
     * Ends a pincer by requesting MARCH under the current leader as a SAFETY directive, then
     * blocks new pincers until now + pincerCooldownTicks when both values are positive.
     */
    private static void tm_endPincer(int teamId, long now) {
        if (teamId <= 0) return;
        UUID leader = null;
        try { leader = getLeaderUUID(teamId); } catch (Throwable ignored) { leader = null; }
        TeamDirectiveCoordinator.ensureMarch(teamId, leader, now, TeamDirectiveRequest.Source.SAFETY);
        int cd = 0;
        try { cd = Math.max(0, com.example.teammanagement.config.TeamConfig.COMMON.pincerCooldownTicks.get()); }
        catch (Throwable ignored) { cd = 0; }
        if (now > 0 && cd > 0) {
            com.example.teammanagement.orders.TeamOrders.setPincerCooldownUntilTick(teamId, now + cd);
        }
    }

    /**
     * Per-team commander. Mob leaders only ever get MARCH submitted; player leaders get orders
     * chosen from the last threat unless a player order or a pincer is in force, with a 20-tick
     * cooldown after each accepted order.
     */
    private static void updateCommanderForTeam(MinecraftServer server, int teamId, long now) {
        TeamInfo t = TEAMS.get(teamId);
        if (t == null) return;
        // Dumb teams don't need AI commanders - they're "off-duty"
        if (t.isDumbTeam) return;
        LivingEntity leader = getLeaderEntity(teamId);
        if (leader == null || !leader.m_6084_()) return;

        if (!(leader.m_9236_() instanceof ServerLevel sl)) return;

        // Do NOT override orders while the leader is downed.
        try {
            // Only Mob leaders are checked for the downed state; a downed player leader still gets
            // commander orders.
            if (leader instanceof Mob mobLeader && DownedManager.isDowned(mobLeader)) return;
        } catch (Throwable ignored) {}

        // Non-player leaders: only keep a MARCH order under this leader in place.
        if (!(leader instanceof ServerPlayer)) {
            if (leader instanceof Mob mobLeader) {
                TeamOrders.Order current = TeamOrders.getOrder(teamId);
                UUID marchCommander = com.example.teammanagement.orders.TeamOrders.getMarchCommander(teamId);
                boolean missingOrder = current == TeamOrders.Order.NONE;
                boolean wrongMarchCommander = current == TeamOrders.Order.MARCH
                        && !leader.m_20148_().equals(marchCommander);
                // When OffscreenAiUtil disables directive goals for the leader, any order other
                // than MARCH or RETREAT is replaced by a MARCH flagged lowTpsMarchOnly.
                boolean loadFallback = com.example.teammanagement.ai.OffscreenAiUtil.shouldDisableDirectiveGoals(mobLeader)
                        && current != TeamOrders.Order.MARCH
                        && current != TeamOrders.Order.RETREAT;
                if (missingOrder || wrongMarchCommander || loadFallback) {
                    TeamDirectiveCoordinator.submit(TeamDirectiveRequest.builder(
                                    TeamDirectiveRequest.Source.WATCHDOG, teamId, TeamOrders.Order.MARCH)
                            .actor(leader)
                            .threat(TeamOrders.getLastThreat(teamId))
                            .now(now)
                            .lowTpsMarchOnly(loadFallback)
                            .build());
                }
            }
            return;
        }

        TeamOrders.Order order = TeamOrders.getOrder(teamId);
        TeamOrders.OrderSource src = TeamOrders.getLastOrderSource(teamId);
        TeamOrders.ThreatInfo threat = TeamOrders.getLastThreat(teamId);

        // While pincer is active, don't fight the commander with other autonomous decisions.
        if (order == TeamOrders.Order.PINCER) {
            return;
        }

        // If player just gave an order, don't override it immediately.
        // A player-set contact order is only kept while there is an active threat.
        if (src == TeamOrders.OrderSource.PLAYER) {
            // A player's NONE, MARCH or RETREAT is never overridden; a player's contact order
            // holds while a threat exists and may be replaced once it is gone.
            if (order == TeamOrders.Order.NONE) return;
            if (order == TeamOrders.Order.MARCH || order == TeamOrders.Order.RETREAT) return;
            boolean contactOrder = order == TeamOrders.Order.ONSLAUGHT
                    || order == TeamOrders.Order.AMBUSH
                    || order == TeamOrders.Order.SUPPRESSION;
            if (contactOrder && threat != null) return;
        }

        // respect cooldown
        Long cd = commanderCooldownUntil.get(teamId);
        // The cooldown is ignored while now is 0, i.e. when no overworld time could be read.
        if (cd != null && cd > 0 && now > 0 && now < cd) return;

        // Without a threat the team is sent back to MARCH unless it is already marching.
        if (threat == null) {
            if (order != TeamOrders.Order.MARCH) {
                TeamDirectiveOutcome outcome = TeamDirectiveCoordinator.ensureMarch(
                        teamId, leader.m_20148_(), now, TeamDirectiveRequest.Source.WATCHDOG);
                if (outcome == TeamDirectiveOutcome.ACCEPTED && now > 0) {
                    commanderCooldownUntil.put(teamId, now + 20L);
                }
            }
            return;
        }

        // Threat present -> choose a simple commander behavior
        double dist = 0.0;
        try { dist = leader.m_20182_().m_82554_(threat.pos); } catch (Throwable ignored) { dist = 0.0; }

        int allies = tm_countAllies(sl, teamId, leader.m_20182_(), 16.0);
        int enemies = tm_countEnemies(sl, teamId, threat.pos, 16.0);
        // At least one enemy is assumed at the threat position, so a lone leader (1 ally) can
        // still choose ONSLAUGHT against an empty spot.
        if (enemies < 1) enemies = 1;

        double engageDist = 12.0;
        try { engageDist = Math.max(0.0, TeamConfig.COMMON.onslaughtEngageDistance.get()); } catch (Throwable ignored) { engageDist = 12.0; }

        TeamOrders.Order desired;
        // Example with engageDist 12: a threat 10 blocks away with 3 allies against 2 enemies
        // gives ONSLAUGHT; 10 blocks while outnumbered gives SUPPRESSION; 30 blocks gives AMBUSH.
        if (dist <= engageDist && allies >= enemies) {
            desired = TeamOrders.Order.ONSLAUGHT;
        } else if (dist >= 24.0) {
            desired = TeamOrders.Order.AMBUSH;
        } else {
            desired = TeamOrders.Order.SUPPRESSION;
        }

        // If SUPPRESSION is chosen, position near a stable fire-zone (avoid underground targets).
        if (desired == TeamOrders.Order.SUPPRESSION) {
            Vec3 zone = tm_sanitizeSuppressionZone(sl, leader, threat.pos);
            Vec3 existing = com.example.teammanagement.ai.TeamSuppressionGoal.getFireZoneForTeam(teamId);
            // SUPPRESSION is sent again while already active only if no fire zone is stored or the
            // new zone lies more than 5 blocks from it, which keeps the zone following a moving
            // threat without resending every pass.
            boolean zoneChanged = (existing == null) || (zone != null && existing.m_82554_(zone) > 5.0);
            if (order != TeamOrders.Order.SUPPRESSION || zoneChanged) {
                TeamDirectiveOutcome outcome = TeamDirectiveCoordinator.submit(TeamDirectiveRequest.builder(
                                TeamDirectiveRequest.Source.WATCHDOG, teamId, TeamOrders.Order.SUPPRESSION)
                        .actor(leader)
                        .threat(threat)
                        .threatPos(zone)
                        .now(now)
                        .build());
                if (outcome == TeamDirectiveOutcome.ACCEPTED && now > 0) {
                    commanderCooldownUntil.put(teamId, now + 20L);
                }
            }
            return;
        }

        // Avoid spamming repeated orders
        if (order == desired) return;

        TeamDirectiveOutcome outcome = TeamDirectiveCoordinator.submit(TeamDirectiveRequest.builder(
                        TeamDirectiveRequest.Source.WATCHDOG, teamId, desired)
                .actor(leader)
                .threat(threat)
                .threatPos(threat.pos)
                .now(now)
                .build());
        if (outcome == TeamDirectiveOutcome.ACCEPTED && now > 0) {
            commanderCooldownUntil.put(teamId, now + 20L);
        }
    }

    /**
     * Counts non-downed entities of teamId within a sphere of radius r (at least 1) around center;
     * the box or cache result is narrowed by squared distance.
     */
    private static int tm_countAllies(ServerLevel level, int teamId, net.minecraft.world.phys.Vec3 center, double radius) {
        if (level == null || center == null || teamId <= 0) return 0;
        double r = Math.max(1.0, radius);
        double r2 = r * r;

        int count = 0;
        java.util.List<LivingEntity> list = null;
        boolean useTickCache = false;
        try {
            useTickCache = TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfTickEntityCacheEnabled.get();
        } catch (Throwable ignored) {
            useTickCache = false;
        }
        if (useTickCache) {
            list = com.example.teammanagement.perf.TickEntityQueryCache.getLiving(level, center, r, 16, 512);
        } else {
            net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
                    center.f_82479_ - r, center.f_82480_ - r, center.f_82481_ - r,
                    center.f_82479_ + r, center.f_82480_ + r, center.f_82481_ + r
            );
            list = level.m_6443_(LivingEntity.class, box, ent -> ent != null && ent.m_6084_());
        }
        for (LivingEntity ent : list) {
            if (ent == null || !ent.m_6084_()) continue;
            if (getTeamId(ent.m_20148_()) != teamId) continue;
            // Downed allies shouldn't count
            try {
                if (DownedManager.isDowned(ent)) continue;
            } catch (Throwable ignored) {}
            double dx = ent.m_20185_() - center.f_82479_;
            double dy = ent.m_20186_() - center.f_82480_;
            double dz = ent.m_20189_() - center.f_82481_;
            if (dx * dx + dy * dy + dz * dz <= r2) count++;
        }
        return count;
    }

    /**
     * Counts entities within the radius of center that tm_isValidEnemy accepts, ignoring
     * suppression dummies.
     */
    private static int tm_countEnemies(ServerLevel level, int teamId, net.minecraft.world.phys.Vec3 center, double radius) {
        if (level == null || center == null || teamId <= 0) return 0;
        double r = Math.max(1.0, radius);
        double r2 = r * r;

        int count = 0;
        java.util.List<LivingEntity> list = null;
        boolean useTickCache = false;
        try {
            useTickCache = TeamConfig.COMMON.perfEnabled.get() && TeamConfig.COMMON.perfTickEntityCacheEnabled.get();
        } catch (Throwable ignored) {
            useTickCache = false;
        }
        if (useTickCache) {
            list = com.example.teammanagement.perf.TickEntityQueryCache.getLiving(level, center, r, 16, 512);
        } else {
            net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
                    center.f_82479_ - r, center.f_82480_ - r, center.f_82481_ - r,
                    center.f_82479_ + r, center.f_82480_ + r, center.f_82481_ + r
            );
            list = level.m_6443_(LivingEntity.class, box, ent -> ent != null && ent.m_6084_());
        }
        for (LivingEntity ent : list) {
            if (ent == null || !ent.m_6084_()) continue;
            // Skip suppression dummies - they are not real enemies
            if (com.example.teammanagement.util.SuppressionDummyUtil.isSuppressionDummy(ent)) continue;
            if (!tm_isValidEnemy(teamId, ent)) continue;
            double dx = ent.m_20185_() - center.f_82479_;
            double dy = ent.m_20186_() - center.f_82480_;
            double dz = ent.m_20189_() - center.f_82481_;
            if (dx * dx + dy * dy + dz * dz <= r2) count++;
        }
        return count;
    }

    /**
     * Decides whether an entity counts as an enemy of teamId. Players in the m_5833_ or m_7500_
     * state, or flagged by PlayerReviveCompat, are excluded, as are same-team entities, allies
     * that are not secret-hostile, and entities in no team when preventPassiveTargeting is on.
     */
    private static boolean tm_isValidEnemy(int teamId, LivingEntity entity) {
        if (entity == null || !entity.m_6084_()) return false;
        if (entity instanceof Player pl) {
            if (pl.m_5833_() || pl.m_7500_()) return false;
            // Bleeding compat - ignore bleeding players as mob targets
            try {
                if (com.example.teammanagement.compat.PlayerReviveCompat.shouldIgnoreBleedingPlayerAsMobTarget(pl)) return false;
            } catch (Throwable ignored) {}
        }
        int targetTeam = getTeamId(entity.m_20148_());
        // A stored team id of -(teamId + 1) is treated like the team itself: for team 5, an entity
        // mapped to -6 is not an enemy.
        if (teamId > 0 && targetTeam == -(teamId + 1)) return false;
        if (targetTeam == teamId) return false;
        // Do not target allies. Secret-enemy teams still count as enemies.
        if (targetTeam != 0 && AllianceManager.isAllied(teamId, targetTeam) && !AllianceManager.isSecretHostile(teamId, targetTeam)) return false;
        if (TeamConfig.COMMON.preventPassiveTargeting.get() && targetTeam == 0) return false;
        return true;
    }

    

    /**
     * Keep a suppression zone near the commander's level when it is more than 12 blocks above or below.
     * Casts a ray downward from the target XZ and falls back to the commander's Y.
     */
    private static net.minecraft.world.phys.Vec3 tm_sanitizeSuppressionZone(ServerLevel sl, LivingEntity commander, net.minecraft.world.phys.Vec3 raw) {
        if (sl == null || commander == null || raw == null) return raw;
        double dy = raw.f_82480_ - commander.m_20186_();
        // Example: commander at y 64 and target at y 20 (dy -44) cast a ray from y 21 down to
        // max(minY, -76), and the first hit's height is used; a target at y 70 (dy 6) is returned
        // as given.
        if (Math.abs(dy) <= 12.0) return raw;
        try {
            net.minecraft.world.phys.Vec3 start = new net.minecraft.world.phys.Vec3(raw.f_82479_, raw.f_82480_ + 1.0, raw.f_82481_);
            double minY = sl.m_141937_() + 1.0;
            net.minecraft.world.phys.Vec3 end = new net.minecraft.world.phys.Vec3(raw.f_82479_, Math.max(minY, raw.f_82480_ - 96.0), raw.f_82481_);
            net.minecraft.world.phys.BlockHitResult hit = sl.m_45547_(new net.minecraft.world.level.ClipContext(
                    start, end,
                    net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE,
                    commander
            ));
            if (hit != null && hit.m_6662_() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
                net.minecraft.world.phys.Vec3 loc = hit.m_82450_();
                double clampedY = net.minecraft.util.Mth.m_14008_(loc.f_82480_, minY, sl.m_151558_() - 1.0);
                return new net.minecraft.world.phys.Vec3(raw.f_82479_, clampedY, raw.f_82481_);
            }
        } catch (Throwable ignored) {}
        // If the ray hits nothing or throws, the commander's own y is used with the target's x and
        // z.
        return new net.minecraft.world.phys.Vec3(raw.f_82479_, commander.m_20186_(), raw.f_82481_);
    }

// --- Member AI Goal Caching / Refresh ---
    private static long lastGoalRefreshTick = 0L;
    /**
     * Tick of the last long-distance full sync sent from onServerTick.
     */
    private static long lastOverlaySyncTick = 0L;
    private static final int GOAL_REFRESH_INTERVAL = 200; // 10 сек
    /**
     * Per-tick share of goalRefreshQueue, recomputed at each refill.
     */
    private static int goalRefreshBudgetPerTick = 0;
    private static final ArrayDeque<UUID> goalRefreshQueue = new ArrayDeque<>();

    /**
     * Level where a team member was last found; tm_findLivingByUUIDWithHint reads it first and
     * writes it on each hit of its full scan.
     */
    private static final Map<UUID, ResourceKey<Level>> goalRefreshDimensionHint = new ConcurrentHashMap<>();

    // Re-applies role goals to every team member, spread over GOAL_REFRESH_INTERVAL ticks.
    private static void refreshGoalsForAllTeamMembers(net.minecraft.server.MinecraftServer server) {
        if (server == null) return;
        long currentTick = server.m_129921_();
        // Refills every 200 ticks or whenever the queue runs dry, so each MEMBER_ROLE entry is
        // visited about once per round: 450 entries give (450 + 199) / 200 = 3 per tick.
        if (lastGoalRefreshTick < 0 || (currentTick - lastGoalRefreshTick >= GOAL_REFRESH_INTERVAL) || goalRefreshQueue.isEmpty()) {
            lastGoalRefreshTick = currentTick;
            goalRefreshQueue.clear();
            try {
                goalRefreshQueue.addAll(MEMBER_ROLE.keySet());
            } catch (Throwable ignored) {}
            int sz = goalRefreshQueue.size();
            goalRefreshBudgetPerTick = Math.max(1, (sz + GOAL_REFRESH_INTERVAL - 1) / GOAL_REFRESH_INTERVAL);
        }
        if (goalRefreshQueue.isEmpty()) return;

        int budget = goalRefreshBudgetPerTick;
        for (int i = 0; i < budget && !goalRefreshQueue.isEmpty(); i++) {
            UUID id = goalRefreshQueue.pollFirst();
            if (id == null) continue;
            LivingEntity entity = tm_findLivingByUUIDWithHint(server, id);
            if (entity == null || !entity.m_6084_()) continue;
            TeamRole role = MEMBER_ROLE.getOrDefault(id, TeamRole.MEMBER);
            SoundAttractIntegrator.ensureGoalsFor(entity, role);
        }
    }


/**
 * Looks in the level named by a stored hint first, then scans every level and records where the
 * entity was found in both hint maps. A stale hint only costs one extra lookup before the scan,
 * and any exception gives null.
 */
private static LivingEntity tm_findLivingByUUIDWithHint(net.minecraft.server.MinecraftServer server, UUID id) {
    try {
        if (server == null || id == null) return null;
        ResourceKey<Level> hint = goalRefreshDimensionHint.get(id);
        if (hint == null) hint = autoAssignDimensionHint.get(id);
        if (hint != null) {
            try {
                ServerLevel level = server.m_129880_(hint);
                if (level != null) {
                    Entity e = level.m_8791_(id);
                    if (e instanceof LivingEntity le) return le;
                }
            } catch (Throwable ignored) {}
        }
        // fallback scan + update hint
        for (ServerLevel level : server.m_129785_()) {
            Entity e = level.m_8791_(id);
            if (e instanceof LivingEntity le) {
                try { goalRefreshDimensionHint.put(id, level.m_46472_()); } catch (Throwable ignored) {}
                try { autoAssignDimensionHint.put(id, level.m_46472_()); } catch (Throwable ignored) {}
                return le;
            }
        }
        return null;
    } catch (Throwable t) {
        return null;
    }
}

    /**
     * Switches a team between dumb and smart. Turning dumb makes each plain MEMBER that can be
     * found a DESERTER; turning smart makes DESERTERs MEMBER again and clears the deserter flag on
     * every found Mob member. Leader and edges keep their roles either way.
     */
    public static boolean setDumbTeam(int teamId, boolean isDumb) {
        TeamInfo t = TEAMS.get(teamId);
        if (t == null) return false;
        t.isDumbTeam = isDumb;
        if (isDumb) {
            // Plain members become deserters; leader and edges keep their roles.
            for (UUID memberId : new HashSet<>(t.members)) {
                TeamRole role = MEMBER_ROLE.getOrDefault(memberId, TeamRole.MEMBER);
                if (role != TeamRole.MEMBER) continue;
                LivingEntity entity = findLivingByUUID(memberId);
                // Members that cannot be found keep their role, so they are converted only when
                // the team is toggled again while they can be found.
                if (entity == null) continue;
                ServerLevel level = entity.m_9236_() instanceof ServerLevel sl ? sl : null;
                Mob mob = entity instanceof Mob m ? m : null;
                if (level != null && mob != null) {
                    SoundAttractIntegrator.setDeserter(level, mob, true);
                    SoundAttractIntegrator.ensureGoalsFor(entity, TeamRole.DESERTER);
                }
                MEMBER_ROLE.put(memberId, TeamRole.DESERTER);
                setRoleInternal(entity, TeamRole.DESERTER);
                if (TeamConfig.COMMON.debug.get()) {
                    TeamManagementMod.LOGGER.info("[DumbTeam] {} in team {} converted to deserter", entity.m_7755_().getString(), teamId);
                }
            }
        } else {
            // Deserters go back to plain members.
            for (UUID memberId : new HashSet<>(t.members)) {
                TeamRole role = MEMBER_ROLE.getOrDefault(memberId, TeamRole.MEMBER);
                LivingEntity entity = findLivingByUUID(memberId);
                if (entity == null) continue;
                ServerLevel level = entity.m_9236_() instanceof ServerLevel sl ? sl : null;
                Mob mob = entity instanceof Mob m ? m : null;
                if (level != null && mob != null) {
                    SoundAttractIntegrator.setDeserter(level, mob, false);
                }
                if (role == TeamRole.DESERTER) {
                    MEMBER_ROLE.put(memberId, TeamRole.MEMBER);
                    setRoleInternal(entity, TeamRole.MEMBER);
                    if (mob != null) SoundAttractIntegrator.ensureGoalsFor(entity, TeamRole.MEMBER);
                } else if (role == TeamRole.MEMBER && mob != null) {
                    SoundAttractIntegrator.ensureGoalsFor(entity, role);
                }
            }
        }
        markTeamDirty(teamId);
        if (TeamConfig.COMMON.debug.get()) {
            TeamManagementMod.LOGGER.info("Team {} set as {} team", teamId, isDumb ? "dumb" : "smart");
        }
        return true;
    }

    /**
     * Makes a single MEMBER a DESERTER or the reverse; leaders and edges are refused, as is any
     * UUID whose entity cannot be found. Unlike setDumbTeam, the team's isDumbTeam flag is left
     * unchanged.
     */
    public static boolean setDumbMember(UUID uuid, boolean isDumb) {
        Integer teamId = MEMBER_TO_TEAM.get(uuid);
        if (teamId == null) return false;
        TeamInfo t = TEAMS.get(teamId);
        if (t == null) return false;
        TeamRole role = MEMBER_ROLE.getOrDefault(uuid, TeamRole.MEMBER);
        // Leaders and edges cannot be made dumb.
        if (role == TeamRole.LEADER || role == TeamRole.EDGE) return false;
        LivingEntity entity = findLivingByUUID(uuid);
        if (entity == null) return false;
        ServerLevel level = entity.m_9236_() instanceof ServerLevel sl ? sl : null;
        Mob mob = entity instanceof Mob m ? m : null;
        if (level != null && mob != null) {
            SoundAttractIntegrator.setDeserter(level, mob, isDumb);
        }
        if (isDumb) {
            MEMBER_ROLE.put(uuid, TeamRole.DESERTER);
            setRoleInternal(entity, TeamRole.DESERTER);
            if (mob != null) SoundAttractIntegrator.ensureGoalsFor(entity, TeamRole.DESERTER);
        } else {
            MEMBER_ROLE.put(uuid, TeamRole.MEMBER);
            setRoleInternal(entity, TeamRole.MEMBER);
            if (mob != null) SoundAttractIntegrator.ensureGoalsFor(entity, TeamRole.MEMBER);
        }
        if (TeamConfig.COMMON.debug.get()) {
            TeamManagementMod.LOGGER.info("{} in team {} set as {} member", entity.m_7755_().getString(), teamId, isDumb ? "dumb" : "smart");
        }
        markTeamDirty(teamId);
        return true;
    }

    public static boolean teamExists(int teamId) {
        return TEAMS.containsKey(teamId);
    }

    public static boolean isDumbTeam(int teamId) {
        TeamInfo t = TEAMS.get(teamId);
        return t != null && t.isDumbTeam;
    }

    /**
     * Only Integer.MIN_VALUE is hidden; every other id, 0 and negative ids included, is shown.
     */
    public static boolean shouldHideTeamFromUI(int teamId) {
        return teamId == Integer.MIN_VALUE;
    }

    /**
     * Writes only the reverse index: the team's members, roles, NBT and clients are not updated,
     * and no team has to exist for the id.
     */
    public static void setTeamId(UUID entityUuid, int teamId) {
        MEMBER_TO_TEAM.put(entityUuid, teamId);
    }
}
