/*
 * Records where squad members recently transmitted (directives or voice chat) and turns one
 * foreign signal into a destination for a team's leader. record keeps only the latest signal per
 * source UUID in a shared concurrent map, rate-limited per type. findTriangulationTarget gathers
 * the team's tagged EDGE members as listening posts, keeps unexpired signals in the same dimension
 * from other teams that are not plain allies and that some edge is within range of, and picks the
 * one closest to the leader. The result is a random point on a horizontal ring around that signal.
 * tickCleanup drops expired signals and wipes all of them while the feature is disabled.
 */
package com.example.teammanagement.orders;

import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamParticipationPolicy;
import com.example.teammanagement.team.TeamRole;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Triangulation helper: uses recent communication signals (directives or voice chat)
 * heard by eligible edge transmitters to find a point of interest near a foreign signal.
 */
public final class TeamTriangulationManager {
    private TeamTriangulationManager() {}

    private enum SignalType { DIRECTIVE, VOICE_CHAT }

    private static final class Signal {
        private UUID sourceUuid;
        private int sourceTeamId;
        private ResourceKey<Level> dimension;
        private Vec3 pos;
        private long tick;
        private SignalType type;
    }

    /**
     * Keyed by source UUID, so a new signal from a source replaces its previous one whatever its
     * type.
     */
    private static final Map<UUID, Signal> SIGNALS = new ConcurrentHashMap<>();

    /**
     * Raw config string and the tag set parsed from it; getTeamTags reparses only when the raw
     * string differs from the cached one.
     */
    private static volatile String cachedTagListRaw = null;
    private static volatile Set<String> cachedTagList = Set.of();

    /**
     * Each config reader falls back to a fixed value if the config cannot be read: feature off,
     * directive detection on, voice chat detection off.
     */
    private static boolean enabled() {
        try {
            return TeamConfig.COMMON.triangulationEnabled.get();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean detectDirectiveEnabled() {
        try {
            return TeamConfig.COMMON.triangulationDetectDirective.get();
        } catch (Throwable ignored) {
            return true;
        }
    }

    private static boolean detectVoiceChatEnabled() {
        try {
            return TeamConfig.COMMON.triangulationDetectVoiceChat.get();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A mob qualifies only if it is a squad participant on a team with id above 0, carries the
     * grant tag, and carries at least one configured team tag. A blank or unreadable grant tag, or
     * an empty team-tag list, means no mob qualifies.
     */
    public static boolean hasTriangulationAbility(Mob mob) {
        if (!enabled()) return false;
        if (mob == null) return false;
        if (!TeamParticipationPolicy.isSquadParticipant(mob)) return false;

        UUID id = mob.m_20148_();
        int teamId = TeamManager.getTeamId(id);
        if (teamId <= 0) return false;

        String grantTag = null;
        try {
            grantTag = TeamConfig.COMMON.triangulationGrantTag.get();
        } catch (Throwable ignored) {
            grantTag = null;
        }
        boolean hasGrant = false;
        if (grantTag != null && !grantTag.isBlank()) {
            try {
                hasGrant = mob.m_19880_().contains(grantTag);
            } catch (Throwable ignored) {
                hasGrant = false;
            }
        }
        if (!hasGrant) return false;

        boolean hasTeamTag = false;
        for (String t : getTeamTags()) {
            try {
                if (mob.m_19880_().contains(t)) {
                    hasTeamTag = true;
                    break;
                }
            } catch (Throwable ignored) {}
        }
        return hasTeamTag;
    }

    /**
     * Same checks as hasTriangulationTags for any living entity; it returns on the first matching
     * team tag.
     */
    private static boolean hasTriangulationTags(LivingEntity entity) {
        if (!enabled()) return false;
        if (entity == null) return false;
        if (!TeamParticipationPolicy.isSquadParticipant(entity)) return false;

        int teamId = TeamManager.getTeamId(entity.m_20148_());
        if (teamId <= 0) return false;

        String grantTag = null;
        try {
            grantTag = TeamConfig.COMMON.triangulationGrantTag.get();
        } catch (Throwable ignored) {
            grantTag = null;
        }
        boolean hasGrant = false;
        if (grantTag != null && !grantTag.isBlank()) {
            try {
                hasGrant = entity.m_19880_().contains(grantTag);
            } catch (Throwable ignored) {
                hasGrant = false;
            }
        }
        if (!hasGrant) return false;

        for (String t : getTeamTags()) {
            try {
                if (entity.m_19880_().contains(t)) return true;
            } catch (Throwable ignored) {}
        }
        return false;
    }

    /**
     * Returns positions of team members that pass m_6084_, are squad participants with the EDGE
     * role, are in the same dimension as level, and carry the triangulation tags. A member whose
     * check throws is skipped rather than aborting the scan.
     */
    private static List<Vec3> collectEligibleTransmitters(ServerLevel level, int teamId) {
        if (level == null) return List.of();
        if (teamId <= 0) return List.of();

        List<Vec3> out = new ArrayList<>();
        TeamManager.forEachMemberEntity(teamId, e -> {
            if (e == null) return;
            try {
                if (!e.m_6084_()) return;
            } catch (Throwable ignored) {
                return;
            }
            if (!TeamParticipationPolicy.isSquadParticipant(e)) return;
            try {
                if (TeamManager.getRole(e.m_20148_()) != TeamRole.EDGE) return;
            } catch (Throwable ignored) {
                return;
            }
            try {
                if (!(e.m_9236_() instanceof ServerLevel)) return;
                if (e.m_9236_().m_46472_() != level.m_46472_()) return;
            } catch (Throwable ignored) {
                return;
            }
            if (!hasTriangulationTags(e)) return;
            try {
                out.add(e.m_20182_());
            } catch (Throwable ignored) {}
        });
        return out;
    }

    public static void recordDirectiveSignal(LivingEntity source) {
        if (!enabled()) return;
        if (!detectDirectiveEnabled()) return;
        record(source, SignalType.DIRECTIVE);
    }

    public static void recordVoiceChatSignal(LivingEntity source) {
        if (!enabled()) return;
        if (!detectVoiceChatEnabled()) return;
        record(source, SignalType.VOICE_CHAT);
    }

    private static void record(LivingEntity source, SignalType type) {
        if (source == null) return;
        if (!TeamParticipationPolicy.isSquadParticipant(source)) return;
        // Only sources in a ServerLevel and on a team (id above 0) are recorded.
        if (!(source.m_9236_() instanceof ServerLevel)) return;

        int teamId = TeamManager.getTeamId(source.m_20148_());
        if (teamId <= 0) return;

        // If reading the time fails, now stays 0; since the rate limit and TTL checks require tick
        // above 0, such a signal is never rate-limited or expired by age.
        long now = 0;
        try { now = source.m_9236_().m_46467_(); } catch (Throwable ignored) {}

        int minInterval = 40;
        try { minInterval = Math.max(1, TeamConfig.COMMON.triangulationScanIntervalTicks.get()); } catch (Throwable ignored) {}

        Signal existing = SIGNALS.get(source.m_20148_());
        if (existing != null) {
            try {
                // The rate limit applies only to repeats of the same type. With minInterval 40, a
                // directive at tick 1000 followed by one at 1030 is dropped (30 < 40) and one at
                // 1040 is stored; a voice signal at 1030 is stored and replaces the directive.
                if (existing.type == type) {
                    if (now > 0 && existing.tick > 0 && (now - existing.tick) < minInterval) return;
                }
            } catch (Throwable ignored) {}
        }

        // A new Signal is built and put rather than editing the stored one in place, so readers
        // iterating the map get a fully filled entry.
        Signal s = new Signal();
        s.sourceUuid = source.m_20148_();
        s.sourceTeamId = teamId;
        s.dimension = source.m_9236_().m_46472_();
        s.pos = source.m_20182_();
        s.tick = now;
        s.type = type;
        SIGNALS.put(source.m_20148_(), s);
    }

    /**
     * Prefer the signal closest to the leader (within configured max ranges of eligible transmitters).
     */
    @Nullable
    public static Vec3 findTriangulationTarget(ServerLevel level, Mob leaderMob, int teamId, long now, RandomSource rng) {
        if (!enabled()) return null;
        if (level == null || leaderMob == null) return null;
        if (teamId <= 0) return null;

        // With no eligible edge nothing can hear a signal, so there is no target.
        List<Vec3> transmitters = collectEligibleTransmitters(level, teamId);
        if (transmitters.isEmpty()) return null;

        // The 96 and 64 block fallbacks are used only when the config read throws.
        double maxRange = 0;
        try { maxRange = TeamConfig.COMMON.triangulationDirectiveRange.get(); } catch (Throwable ignored) { maxRange = 96.0; }
        double maxRangeVoice = 0;
        try { maxRangeVoice = TeamConfig.COMMON.triangulationVoiceChatRange.get(); } catch (Throwable ignored) { maxRangeVoice = 64.0; }

        long ttl = 400;
        try { ttl = Math.max(1, TeamConfig.COMMON.triangulationSignalTtlTicks.get()); } catch (Throwable ignored) {}

        Signal best = null;
        double bestD2 = Double.POSITIVE_INFINITY;

        for (Signal s : SIGNALS.values()) {
            if (s == null) continue;
            if (s.dimension != level.m_46472_()) continue;
            if (s.sourceTeamId <= 0) continue;
            if (s.sourceTeamId == teamId) continue;
            // Allied teams are skipped unless they are also marked secretly hostile.
            if (AllianceManager.isAllied(teamId, s.sourceTeamId) && !AllianceManager.isSecretHostile(teamId, s.sourceTeamId)) continue;
            // With ttl 400, a signal from tick 1000 is still usable at 1400 and skipped from 1401
            // on.
            if (now > 0 && s.tick > 0 && ttl > 0 && (now - s.tick) > ttl) continue;

            double limit = (s.type == SignalType.VOICE_CHAT) ? maxRangeVoice : maxRange;
            // Written as !(limit > 0.0) so a zero, negative or NaN range skips the signal.
            if (!(limit > 0.0)) continue;

            boolean heard = false;
            // Squared distances avoid square roots: a range of 64 gives 4096, so a transmitter 60
            // blocks away (3600) hears the signal.
            double limit2 = limit * limit;
            for (Vec3 tp : transmitters) {
                if (tp == null) continue;
                double tdx = s.pos.f_82479_ - tp.f_82479_;
                double tdy = s.pos.f_82480_ - tp.f_82480_;
                double tdz = s.pos.f_82481_ - tp.f_82481_;
                double td2 = tdx * tdx + tdy * tdy + tdz * tdz;
                if (td2 <= limit2) { heard = true; break; }
            }
            if (!heard) continue;

            // Among heard signals the one with the smallest squared distance to the leader wins;
            // on a tie the first one met in map iteration stays.
            double dx = s.pos.f_82479_ - leaderMob.m_20185_();
            double dy = s.pos.f_82480_ - leaderMob.m_20186_();
            double dz = s.pos.f_82481_ - leaderMob.m_20189_();
            double d2 = dx * dx + dy * dy + dz * dz;
            if (d2 < bestD2) {
                bestD2 = d2;
                best = s;
            }
        }

        if (best == null) return null;

        // Ring bounds are clamped to non-negative and swapped if reversed, so min 48 and max 24
        // become 24 to 48.
        double rMin = 24.0, rMax = 48.0;
        try {
            rMin = Math.max(0.0, TeamConfig.COMMON.triangulationRingMinBlocks.get());
            rMax = Math.max(0.0, TeamConfig.COMMON.triangulationRingMaxBlocks.get());
        } catch (Throwable ignored) {}
        if (rMax < rMin) {
            double tmp = rMin;
            rMin = rMax;
            rMax = tmp;
        }

        double rv = 0.0;
        try { rv = rng == null ? 0.0 : rng.m_188500_(); } catch (Throwable ignored) { rv = 0.0; }
        double av = 0.0;
        try { av = rng == null ? 0.0 : rng.m_188500_(); } catch (Throwable ignored) { av = 0.0; }
        // With bounds 24 to 48 and rv 0.5, r is 36; av 0.25 gives an angle of π/2 and an offset of
        // about (0, 0, 36). Without rng both draws are 0, so the point lies rMin blocks along +x
        // from the signal.
        double r = rMax <= rMin ? rMin : (rMin + rv * (rMax - rMin));
        double ang = av * (Math.PI * 2.0);
        // The y offset is zero, so the destination keeps the signal's height.
        Vec3 offset = new Vec3(Math.cos(ang) * r, 0.0, Math.sin(ang) * r);
        Vec3 dest = best.pos.m_82549_(offset);
        return dest;
    }

    public static void tickCleanup(MinecraftServer server) {
        if (server == null) return;
        if (!enabled()) {
            SIGNALS.clear();
            return;
        }
        if (SIGNALS.isEmpty()) return;

        long now = 0;
        // The time of the single level returned by m_129783_ is used to age every signal, whatever
        // its dimension.
        try { now = server.m_129783_().m_46467_(); } catch (Throwable ignored) {}
        long ttl = 400;
        try { ttl = Math.max(1, TeamConfig.COMMON.triangulationSignalTtlTicks.get()); } catch (Throwable ignored) {}

        Iterator<Map.Entry<UUID, Signal>> it = SIGNALS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Signal> e = it.next();
            Signal s = e.getValue();
            if (s == null) { it.remove(); continue; }
            if (now > 0 && s.tick > 0 && ttl > 0 && (now - s.tick) > ttl) {
                it.remove();
            }
        }
    }

    public static void clear() {
        SIGNALS.clear();
    }

    /**
     * Splits the config on commas, trims each part and drops empty ones; duplicates collapse, so "
     * a, b,,a " gives {a, b}. An empty or unreadable config yields an empty set, which no entity
     * can match. The recheck under the class lock lets only one thread parse a new raw string
     * while others reuse its result.
     */
    private static Set<String> getTeamTags() {
        String raw = "";
        try {
            raw = TeamConfig.COMMON.triangulationTeamTags.get();
        } catch (Throwable ignored) {
            raw = "";
        }
        if (raw == null) raw = "";

        String prev = cachedTagListRaw;
        if (prev != null && prev.equals(raw)) return cachedTagList;

        synchronized (TeamTriangulationManager.class) {
            prev = cachedTagListRaw;
            if (prev != null && prev.equals(raw)) return cachedTagList;

            Set<String> out = new HashSet<>();
            String[] parts = raw.split(",");
            for (String p : parts) {
                if (p == null) continue;
                String t = p.trim();
                if (t.isEmpty()) continue;
                out.add(t);
            }

            cachedTagListRaw = raw;
            cachedTagList = Collections.unmodifiableSet(out);
            return cachedTagList;
        }
    }
}
