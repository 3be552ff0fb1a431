/*
 * Keeps team alliances, pending invites and one-way secret hostility in static concurrent maps,
 * and stores them as saved data on the overworld under "tm_alliances". Every public entry point
 * calls ensureLoaded first, which refills the maps from that saved data once per server instance,
 * and each change calls markDirty so the data is written on the next save. joinSameAlliance and
 * leaveAllianceInternal keep the team-to-alliance index and each alliance's member set in step,
 * dropping alliances that become empty. Player prestige lives in each player's persistent data and
 * gates accepting, auto-accepted invites and betrayal accusations.
 */
package com.example.teammanagement.alliance;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.team.TeamManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Alliances between teams.
 * Semantics:
 * - Only leaders can invite/accept/leave.
 * - Secret hostilities can be set for betrayal; detection via prestige check here.
 */
public final class AllianceManager {

    private AllianceManager() {}

    /**
     * An alliance's id never changes, but its members set is a plain HashSet edited in place by
     * joins, merges and leaves, unlike the concurrent maps that hold it.
     */
    public static final class Alliance {
        public final UUID id;
        public final Set<Integer> members = new HashSet<>();
        public Alliance(UUID id) { this.id = id; }
    }

    /**
     * ALLIANCES is keyed by alliance id and TEAM_TO_ALLIANCE is its reverse index; a team is
     * counted as allied only through the index, so both must agree with each members set.
     */
    private static final Map<UUID, Alliance> ALLIANCES = new ConcurrentHashMap<>();
    private static final Map<Integer, UUID> TEAM_TO_ALLIANCE = new ConcurrentHashMap<>();
    /**
     * One pending invite per target team: a newer invite to the same team replaces the older
     * inviter.
     */
    private static final Map<Integer, Integer> INVITES = new ConcurrentHashMap<>(); // targetTeam -> inviterTeam
    /**
     * Directional: an attacker team maps to the set of victim teams it marked through betray.
     */
    private static final Map<Integer, Set<Integer>> SECRET_HOSTILITY = new ConcurrentHashMap<>();

    // Persistence
    private static volatile MinecraftServer LOADED_SERVER = null;
    /**
     * Holds no fields of its own; loading and saving read and write the static maps directly, so
     * only one copy of the data exists.
     */
    public static class AllianceSaved extends SavedData {
        public static AllianceSaved load(CompoundTag tag) {
            AllianceSaved d = new AllianceSaved();
            // All four maps are emptied before reading so entries from an earlier world cannot mix
            // with the stored ones.
            ALLIANCES.clear();
            TEAM_TO_ALLIANCE.clear();
            INVITES.clear();
            SECRET_HOSTILITY.clear();
            ListTag alliances = tag.m_128437_("alliances", 10);
            for (int i=0;i<alliances.size();i++) {
                CompoundTag t = alliances.m_128728_(i);
                UUID id = t.m_128342_("id");
                Alliance a = new Alliance(id);
                for (int m : t.m_128465_("members")) a.members.add(m);
                ALLIANCES.put(id, a);
            }
            ListTag index = tag.m_128437_("team_index", 10);
            for (int i=0;i<index.size();i++) {
                CompoundTag e = index.m_128728_(i);
                int team = e.m_128451_("team");
                UUID id = e.m_128342_("id");
                TEAM_TO_ALLIANCE.put(team, id);
            }
            ListTag invites = tag.m_128437_("invites", 10);
            for (int i=0;i<invites.size();i++) {
                CompoundTag e = invites.m_128728_(i);
                INVITES.put(e.m_128451_("target"), e.m_128451_("inviter"));
            }
            ListTag secrets = tag.m_128437_("secret", 10);
            for (int i=0;i<secrets.size();i++) {
                CompoundTag e = secrets.m_128728_(i);
                int atk = e.m_128451_("attacker");
                Set<Integer> set = new HashSet<>();
                for (int v : e.m_128465_("targets")) set.add(v);
                // If two entries name the same attacker, the later one replaces the earlier target
                // set.
                SECRET_HOSTILITY.put(atk, set);
            }
            return d;
        }
        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag alliances = new ListTag();
            for (var e : ALLIANCES.entrySet()) {
                CompoundTag t = new CompoundTag();
                t.m_128362_("id", e.getKey());
                int[] members = e.getValue().members.stream().mapToInt(Integer::intValue).toArray();
                t.m_128385_("members", members);
                alliances.add(t);
            }
            tag.m_128365_("alliances", alliances);

            ListTag index = new ListTag();
            for (var e : TEAM_TO_ALLIANCE.entrySet()) {
                CompoundTag c = new CompoundTag();
                c.m_128405_("team", e.getKey());
                c.m_128362_("id", e.getValue());
                index.add(c);
            }
            tag.m_128365_("team_index", index);

            ListTag invites = new ListTag();
            for (var e : INVITES.entrySet()) {
                CompoundTag c = new CompoundTag();
                c.m_128405_("target", e.getKey());
                c.m_128405_("inviter", e.getValue());
                invites.add(c);
            }
            tag.m_128365_("invites", invites);

            ListTag secrets = new ListTag();
            for (var e : SECRET_HOSTILITY.entrySet()) {
                CompoundTag c = new CompoundTag();
                c.m_128405_("attacker", e.getKey());
                int[] arr = e.getValue().stream().mapToInt(Integer::intValue).toArray();
                c.m_128385_("targets", arr);
                secrets.add(c);
            }
            tag.m_128365_("secret", secrets);

            return tag;
        }
    }

    // Prestige helpers
    public static final String NBT_PRESTIGE = "tm_prestige";

    /**
     * Returns 100 for a player with nothing stored, otherwise the stored value floored at 0; a
     * stored -5 reads as 0.
     */
    public static int getPrestige(ServerPlayer p) {
        ensureLoaded();
        CompoundTag tag = p.getPersistentData();
        if (!tag.m_128441_(NBT_PRESTIGE)) {
            return 100; // default prestige when none is stored
        }
        return Math.max(0, tag.m_128451_(NBT_PRESTIGE));
    }

    /**
     * Reads through getPrestige, so a player with nothing stored starts from 100: delta +5 stores
     * 105, and a player at 15 with delta -20 stores max(0, -5) = 0.
     */
    public static void addPrestige(ServerPlayer p, int delta) {
        ensureLoaded();
        int now = getPrestige(p);
        int next = Math.max(0, now + delta);
        p.getPersistentData().m_128405_(NBT_PRESTIGE, next);
    }

    // Query
    public static boolean isAllied(int teamA, int teamB) {
        ensureLoaded();
        // Ids of 0 or below mean no team, and a team is never reported as allied with itself.
        if (teamA <= 0 || teamB <= 0 || teamA == teamB) return false;
        UUID a = TEAM_TO_ALLIANCE.get(teamA);
        UUID b = TEAM_TO_ALLIANCE.get(teamB);
        return a != null && a.equals(b);
    }

    public static boolean isSecretHostile(int attackerTeam, int victimTeam) {
        ensureLoaded();
        // Only the attacker-to-victim direction is checked; a betrayal by team 2 against team 1
        // does not make team 1 hostile to team 2.
        Set<Integer> set = SECRET_HOSTILITY.get(attackerTeam);
        return set != null && set.contains(victimTeam);
    }

    // Mutations
    public static void ensureAlliedTeams(int teamA, int teamB) {
        ensureLoaded();
        // Uses the same guard as isAllied, then may create, extend or merge alliances via
        // joinSameAlliance.
        if (teamA <= 0 || teamB <= 0 || teamA == teamB) return;
        joinSameAlliance(teamA, teamB);
    }

    /**
     * Removes the team both as an attacker and as a target in every other attacker's set.
     */
    public static void clearSecretHostilityFor(int teamId) {
        ensureLoaded();
        SECRET_HOSTILITY.remove(teamId);
        for (Set<Integer> s : SECRET_HOSTILITY.values()) {
            s.remove(teamId);
        }
        markDirty();
    }

    /**
     * Only requires both players to lead their own teams; it does not reject the same team or an
     * existing alliance, and it overwrites any invite the target already had.
     */
    public static boolean invite(ServerPlayer inviterLeader, ServerPlayer targetLeader) {
        ensureLoaded();
        int inviterTeam = TeamManager.getTeamId(inviterLeader.m_20148_());
        int targetTeam = TeamManager.getTeamId(targetLeader.m_20148_());
        if (inviterTeam <= 0 || targetTeam <= 0) return false;
        if (!isLeader(inviterLeader, inviterTeam)) return false;
        if (!isLeader(targetLeader, targetTeam)) return false;
        INVITES.put(targetTeam, inviterTeam);
        markDirty();
        return true;
    }

    /**
     * A player leader gets a stored invite and a message; any other leader entity makes the invite
     * accepted at once if the inviter's prestige reaches alliancePrestigeToJoin. With a threshold
     * of 50, an inviter with nothing stored (100) forms the alliance immediately.
     */
    public static boolean inviteTeamId(ServerPlayer inviterLeader, int targetTeam) {
        ensureLoaded();
        int inviterTeam = TeamManager.getTeamId(inviterLeader.m_20148_());
        if (inviterTeam <= 0 || targetTeam <= 0) return false;
        if (inviterTeam == targetTeam) return false;
        if (!isLeader(inviterLeader, inviterTeam)) return false;
        if (isAllied(inviterTeam, targetTeam)) return false;

        LivingEntity targetLeaderEnt = TeamManager.getLeaderEntity(targetTeam);
        // Fails when the target team has no leader entity available.
        if (targetLeaderEnt == null) return false;
        if (targetLeaderEnt instanceof ServerPlayer targetPlayer) {
            INVITES.put(targetTeam, inviterTeam);
            notifyLeader(targetTeam, "Alliance invite from: " + inviterLeader.m_36316_().getName());
            markDirty();
            return true;
        }

        // Target leader is not a player: auto-accept if inviter prestige is >= threshold.
        int inviterPrestige = getPrestige(inviterLeader);
        if (inviterPrestige < TeamConfig.COMMON.alliancePrestigeToJoin.get()) return false;
        joinSameAlliance(inviterTeam, targetTeam);
        notifyLeader(inviterTeam, "Alliance formed with Team " + targetTeam + " (auto-accepted)");
        notifyLeader(targetTeam, "Alliance formed with: " + inviterLeader.m_36316_().getName());
        markDirty();
        return true;
    }

    /**
     * The stored invite must name exactly the inviter's team, and both leaders must reach
     * alliancePrestigeToJoin; the invite is removed only after every check passes, so a failed
     * accept leaves it pending.
     */
    public static boolean accept(ServerPlayer acceptLeader, ServerPlayer inviterLeader) {
        ensureLoaded();
        int acceptTeam = TeamManager.getTeamId(acceptLeader.m_20148_());
        int inviterTeam = TeamManager.getTeamId(inviterLeader.m_20148_());
        if (acceptTeam <= 0 || inviterTeam <= 0) return false;
        if (!isLeader(acceptLeader, acceptTeam)) return false;
        if (!isLeader(inviterLeader, inviterTeam)) return false;
        Integer expectedInviter = INVITES.get(acceptTeam);
        // The Integer is unboxed for the comparison, so team ids are compared by value.
        if (expectedInviter == null || expectedInviter != inviterTeam) return false;
        // Prestige threshold to join
        int p1 = getPrestige(acceptLeader);
        int p2 = getPrestige(inviterLeader);
        if (p1 < TeamConfig.COMMON.alliancePrestigeToJoin.get()) return false;
        if (p2 < TeamConfig.COMMON.alliancePrestigeToJoin.get()) return false;

        INVITES.remove(acceptTeam);
        joinSameAlliance(inviterTeam, acceptTeam);
        notifyLeader(inviterTeam, "Alliance joined: " + acceptLeader.m_36316_().getName());
        notifyLeader(acceptTeam, "Alliance joined with: " + inviterLeader.m_36316_().getName());
        markDirty();
        return true;
    }

    /**
     * Removes the team from its alliance, clears its hostility in both directions and notifies the
     * remaining members; the alliance record is deleted only when no members remain, so a two-team
     * alliance leaves one team in an alliance of its own.
     */
    public static boolean leave(ServerPlayer leader) {
        ensureLoaded();
        int team = TeamManager.getTeamId(leader.m_20148_());
        if (team <= 0 || !isLeader(leader, team)) return false;
        UUID aId = TEAM_TO_ALLIANCE.get(team);
        if (aId == null) return false;
        Alliance a = ALLIANCES.get(aId);
        if (a == null) return false;
        a.members.remove(team);
        TEAM_TO_ALLIANCE.remove(team);
        clearSecretHostilityFor(team);
        
        // Notify other members
        for (Integer other : new HashSet<>(a.members)) {
            if (other == team) continue;
            notifyLeader(other, "Alliance member left: " + leader.m_36316_().getName());
        }
        if (a.members.isEmpty()) {
            ALLIANCES.remove(aId);
        }
        markDirty();
        return true;
    }

    /**
     * Marks every current ally as a secret target, adding to any earlier targets; membership is
     * unchanged, so isAllied still returns true, and teams joining later are not included.
     */
    public static boolean betray(ServerPlayer leader) {
        ensureLoaded();
        int team = TeamManager.getTeamId(leader.m_20148_());
        if (team <= 0 || !isLeader(leader, team)) return false;
        UUID aId = TEAM_TO_ALLIANCE.get(team);
        if (aId == null) return false;
        Alliance a = ALLIANCES.get(aId);
        if (a == null) return false;
        Set<Integer> set = SECRET_HOSTILITY.computeIfAbsent(team, k -> new HashSet<>());
        for (Integer other : a.members) {
            if (other == team) continue;
            set.add(other);
        }
        markDirty();
        return true;
    }

    /**
     * Betrayal detection if suspectedLeader actually had secret hostility toward the accuser's team.
     * If true:
     *  - Suspect loses 20 prestige AND is force-left from alliance
     *  - Secret hostility entry is cleared after resolution
     * If false:
     *  - Accuser loses 10 prestige (false accusation)
     *  - No alliance changes
     */
    public static boolean betrayDetected(ServerPlayer accuserLeader, ServerPlayer suspectedLeader) {
        // A true result means the accusation was settled, not that the suspect was guilty; the
        // accuser must first reach alliancePrestigeToDetect. A suspect at 100 found guilty drops
        // to 80 and is removed from the alliance; a wrong accuser at 100 drops to 90.
        ensureLoaded();
        int accuserTeam = TeamManager.getTeamId(accuserLeader.m_20148_());
        int suspectTeam = TeamManager.getTeamId(suspectedLeader.m_20148_());
        if (accuserTeam <= 0 || suspectTeam <= 0) return false;
        if (!isLeader(accuserLeader, accuserTeam) || !isLeader(suspectedLeader, suspectTeam)) return false;
        int threshold = TeamConfig.COMMON.alliancePrestigeToDetect.get();
        if (getPrestige(accuserLeader) < threshold) return false;
        boolean guilty = isSecretHostile(suspectTeam, accuserTeam);
        if (guilty) {
            addPrestige(suspectedLeader, -20);
            leaveAllianceInternal(suspectTeam);
            clearSecretHostilityFor(suspectTeam);
            markDirty();
        } else {
            addPrestige(accuserLeader, -10);
        }
        return true;
    }

    /**
     * Auto-detection (no command): if an allied team attacks the victim's team,
     * the attacker is forced out of its alliance and its secret hostility is cleared.
     */
    public static void autoBetrayDetected(int victimTeam, int attackerTeam) {
        // Any attack between allied teams forces the attacker out, whether or not it had called
        // betray, and changes no prestige.
        ensureLoaded();
        if (victimTeam <= 0 || attackerTeam <= 0) return;
        if (!isAllied(victimTeam, attackerTeam)) return;
        leaveAllianceInternal(attackerTeam);
        clearSecretHostilityFor(attackerTeam);
        markDirty();
    }

    /**
     * Compares the player's UUID with the team's recorded leader, failing when the team has no
     * leader.
     */
    private static boolean isLeader(ServerPlayer player, int teamId) {
        UUID leader = TeamManager.getLeaderUUID(teamId);
        return leader != null && leader.equals(player.m_20148_());
    }

    /**
     * No alliance on either side creates one with a random id; one side in an alliance adds the
     * other; two different alliances merge b into a and delete b's record; the same alliance
     * changes nothing but still marks dirty. With teams 1 and 2 in A and team 3 in B, joining 2
     * with 3 moves 3 into A and removes B.
     */
    private static void joinSameAlliance(int teamA, int teamB) {
        ensureLoaded();
        UUID a = TEAM_TO_ALLIANCE.get(teamA);
        UUID b = TEAM_TO_ALLIANCE.get(teamB);

        if (a == null && b == null) {
            UUID id = UUID.randomUUID();
            Alliance al = new Alliance(id);
            al.members.add(teamA);
            al.members.add(teamB);
            ALLIANCES.put(id, al);
            TEAM_TO_ALLIANCE.put(teamA, id);
            TEAM_TO_ALLIANCE.put(teamB, id);
        } else if (a != null && b == null) {
            ALLIANCES.get(a).members.add(teamB);
            TEAM_TO_ALLIANCE.put(teamB, a);
        } else if (a == null) {
            ALLIANCES.get(b).members.add(teamA);
            TEAM_TO_ALLIANCE.put(teamA, b);
        } else if (!a.equals(b)) {
            // merge b into a
            Alliance alA = ALLIANCES.get(a);
            Alliance alB = ALLIANCES.remove(b);
            if (alA != null && alB != null) {
                alA.members.addAll(alB.members);
                for (Integer t : alB.members) TEAM_TO_ALLIANCE.put(t, a);
            }
        }
        markDirty();
    }

    private static void leaveAllianceInternal(int team) {
        ensureLoaded();
        // Removing the index entry first decides the outcome: a team with no alliance returns here
        // without clearing hostility or marking dirty, and no members are notified on any path.
        UUID id = TEAM_TO_ALLIANCE.remove(team);
        if (id == null) return;
        Alliance a = ALLIANCES.get(id);
        if (a != null) {
            a.members.remove(team);
            if (a.members.isEmpty()) ALLIANCES.remove(id);
        }
        clearSecretHostilityFor(team);
        markDirty();
    }

    /**
     * Only leaders that are server players get the message; other leader entities get nothing.
     */
    private static void notifyLeader(int teamId, String msg) {
        LivingEntity leaderEnt = TeamManager.getLeaderEntity(teamId);
        if (leaderEnt instanceof ServerPlayer sp) {
            sp.m_5661_(Component.m_237113_(msg), true);
        }
    }

    // Copy of the member team ids of the team's alliance.
    public static Set<Integer> getAllianceMembers(int teamId) {
        ensureLoaded();
        UUID id = TEAM_TO_ALLIANCE.get(teamId);
        if (id == null) return Collections.emptySet();
        Alliance a = ALLIANCES.get(id);
        if (a == null) return Collections.emptySet();
        return new HashSet<>(a.members);
    }

    // Persistence helpers
    private static void ensureLoaded() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || server == LOADED_SERVER) return;
        ServerLevel overworld = server.m_129880_(Level.f_46428_);
        if (overworld == null) return;
        // The maps are cleared here as well because the load factory runs only when the data is
        // read from storage; when no data exists the factory creates an empty holder and the maps
        // stay empty.
        ALLIANCES.clear();
        TEAM_TO_ALLIANCE.clear();
        INVITES.clear();
        SECRET_HOSTILITY.clear();
        overworld.m_8895_().m_164861_(AllianceSaved::load, AllianceSaved::new, "tm_alliances");
        LOADED_SERVER = server;
    }

    /**
     * Fetches the same saved-data object and flags it for writing on the next save; without a
     * server or overworld the change stays in memory only.
     */
    private static void markDirty() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        ServerLevel overworld = server.m_129880_(Level.f_46428_);
        if (overworld == null) return;
        AllianceSaved data = overworld.m_8895_().m_164861_(AllianceSaved::load, AllianceSaved::new, "tm_alliances");
        if (data != null) data.m_77762_();
    }
}
