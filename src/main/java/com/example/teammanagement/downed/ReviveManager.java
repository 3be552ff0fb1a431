package com.example.teammanagement.downed;

import com.example.teammanagement.ai.DetectionUtil;
import com.example.teammanagement.compat.PlayerReviveCompat;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.network.NetworkHandler;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamParticipationPolicy;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Tracks revives per target UUID: ACTIVE holds one reviver's progress and CLAIMS holds which
 * reviver owns the target. Progress counts as live for 6 ticks after its last refresh and claims
 * for 20. tick() deletes progress after 12 ticks and claims after 20.
 */
public final class ReviveManager {
    private ReviveManager() {}

    /**
     * Belongs to exactly one reviver. A different reviver, or a gap over 6 ticks, replaces it with
     * a fresh zero count.
     */
    private static final class Progress {
        private final java.util.UUID reviver;
        private long lastTick;
        private int progress;
        private Progress(java.util.UUID reviver, long lastTick) {
            this.reviver = reviver;
            this.lastTick = lastTick;
            this.progress = 0;
        }
    }

    private static final class Claim {
        private java.util.UUID reviver;
        private long lastTick;
    }

    private static final java.util.Map<java.util.UUID, Progress> ACTIVE = new java.util.concurrent.ConcurrentHashMap<>();
    // Claims: target o‘yinchi uchun biror-bir reviver klient xizmatini band qilgan bo‘lishi kerak
    private static final java.util.Map<java.util.UUID, Claim> CLAIMS = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Empties both maps but does not remove the tm_reviving tag from any player.
     */
    public static void clear() { ACTIVE.clear(); CLAIMS.clear(); }

    /**
     * Reviver uchun targetga reanimatsiya claimini olish (ixtiyoriy, server tomonidan majburlanadi).
     * now <= lastTick + 20 o'yinchi taymauti.
     */
    public static boolean tryClaim(java.util.UUID reviver, java.util.UUID target, long now) {
        if (reviver == null || target == null) return false;
        // The first reviver to claim wins. The same reviver refreshes its claim. Another reviver
        // can take over only after more than 20 ticks without a refresh: a claim refreshed at 100
        // is taken at 121 but not at 120.
        Claim c = CLAIMS.get(target);
        if (c == null) { c = new Claim(); c.reviver = reviver; c.lastTick = now; CLAIMS.put(target, c); return true; }
        if (c.reviver != null && c.reviver.equals(reviver)) { c.lastTick = now; return true; }
        // boshqa reviver: taymerni kuzatamiz, agar 20 gt ichida yangilanmasa, ikkinchisi uni egallab olsin
        if (now - c.lastTick > 20L) { c.reviver = reviver; c.lastTick = now; return true; }
        return false;
    }

    /** Reviverdan claimni qo'lda olib tashlash. */
    public static void releaseClaim(java.util.UUID reviver, java.util.UUID target) {
        if (reviver == null || target == null) return;
        Claim c = CLAIMS.get(target);
        if (c == null) return;
        // Only the owning reviver can release. A release from anyone else is ignored.
        if (c.reviver != null && c.reviver.equals(reviver)) CLAIMS.remove(target);
    }

    /** Ushbu reviverning barcha reanimatsiya jarayonlarini bekor qilish (claim + progress). */
    public static void cancelRevivesByReviver(java.util.UUID reviver) {
        if (reviver == null) return;
        ACTIVE.entrySet().removeIf(e -> {
            Progress p = e.getValue();
            return p != null && reviver.equals(p.reviver);
        });
        CLAIMS.entrySet().removeIf(e -> {
            Claim c = e.getValue();
            return c != null && reviver.equals(c.reviver);
        });
    }

    /** Cancel every revive (claim + progress) where this entity is the target or the reviver. */
    public static void cancelRevivesInvolving(java.util.UUID entityId) {
        if (entityId == null) return;
        ACTIVE.entrySet().removeIf(e -> {
            Progress p = e.getValue();
            return entityId.equals(e.getKey()) || (p != null && entityId.equals(p.reviver));
        });
        CLAIMS.entrySet().removeIf(e -> {
            Claim c = e.getValue();
            return entityId.equals(e.getKey()) || (c != null && entityId.equals(c.reviver));
        });
    }

    /**
     * Handle one tick of the client-driven progress for a single target.
     */
    public static void handleReviveTick(ServerPlayer reviver, int targetEntityId) {
        // Runs only on the server side. A client-side level returns before the tag is touched.
        if (reviver == null || reviver.m_9236_().m_5776_()) return;
        // Clear the reviving tag; it is set again below if the revive goes ahead
        try { reviver.m_20137_("tm_reviving"); } catch (Throwable ignored2) {}
        if (!DownedManager.isEnabled()) return;
        // A reviver who is downed drops every revive it holds, so it cannot keep servicing someone
        // while down.
        if (DownedManager.isEligible(reviver) && DownedManager.isDowned(reviver)) {
            cancelRevivesByReviver(reviver.m_20148_());
            return;
        }
        // If the reviver is bleeding out (PlayerRevive), they cannot revive - block action
        try {
            if (PlayerReviveCompat.isPlayerBleeding(reviver)) {
                cancelRevivesByReviver(reviver.m_20148_());
                try { reviver.m_20137_("tm_reviving"); } catch (Throwable ignored) {}
                return;
            }
        } catch (Throwable ignored) {}

        ServerLevel level = reviver.m_284548_();
        Entity ent = level.m_6815_(targetEntityId);
        if (!(ent instanceof LivingEntity target)) return;
        if (!DownedManager.isEligible(target) || !DownedManager.isDowned(target)) return;

        // Team policy
        int reviverTeam = TeamManager.getTeamId(reviver.m_20148_());
        int targetTeam = TeamManager.getTeamId(target.m_20148_());
        // Team ids of 0 or below count as no team, so both sides must have the same positive id.
        if (reviverTeam <= 0 || targetTeam <= 0 || reviverTeam != targetTeam) return;
        if (!TeamParticipationPolicy.canRevive(reviver)) return;
        if (!TeamParticipationPolicy.canBeRevived(target)) return;

        // Falls back to 3.5 blocks if the config value cannot be read.
        double maxDist;
        try { maxDist = TeamConfig.COMMON.downedReviveRange.get(); }
        catch (Throwable t) { maxDist = 3.5D; }
        // The distance value is compared against the squared range, so 3.5 gives a limit of 12.25.
        if (reviver.m_20280_(target) > (maxDist*maxDist)) return; // clamp to configured range

        // If the time cannot be read, now stays 0, which makes every later staleness check use 0.
        long now = 0L; try { now = level.m_46467_(); } catch (Throwable ignored) {}
        try {
            // A failed line-of-sight check counts as no sight. Without sight, the revive only
            // proceeds within 2 blocks (squared limit 4.0).
            boolean hasLos = false;
            try { hasLos = DetectionUtil.hasSmartLineOfSight(reviver, target); } catch (Throwable ignored2) { hasLos = false; }
            if (!hasLos) {
                double d2 = Double.MAX_VALUE;
                try { d2 = reviver.m_20280_(target); } catch (Throwable ignored2) { d2 = Double.MAX_VALUE; }
                if (d2 > 4.0D) return;
            }
        } catch (Throwable ignored) {}
        // Claim the revive to avoid multiple simultaneous reviving services towards the same target
        if (!tryClaim(reviver.m_20148_(), target.m_20148_(), now)) {
            // The claim is refreshed on every accepted tick. A second reviver is refused until the
            // owner has gone more than 20 ticks without a refresh.
            return;
        }
        // Mark the reviver as reviving
        try { reviver.m_20049_("tm_reviving"); } catch (Throwable ignored) {}

        // Ensure the target is fully immobilized when someone is servicing them
        try {
            if (target instanceof Mob mob) {
                mob.m_21573_().m_26573_();
                try { mob.m_21566_().m_24988_(0F, 0F); } catch (Throwable ignored) {}
                // Zero the movement speed
                try { mob.m_7910_(0f); } catch (Throwable ignored) {}
                try {
                    Vec3 v = mob.m_20184_();
                    if (v != null) mob.m_20334_(0.0, v.f_82480_, 0.0); else mob.m_20334_(0.0, 0.0, 0.0);
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}

        Progress p = ACTIVE.get(target.m_20148_());
        // Progress restarts when the reviver changes or more than 6 ticks have passed. For
        // example, last 100 and now 107 resets to 0, and the next line raises it to 1.
        if (p == null || p.reviver == null || !p.reviver.equals(reviver.m_20148_()) || now - p.lastTick > 6L) {
            p = new Progress(reviver.m_20148_(), now);
            ACTIVE.put(target.m_20148_(), p);
        }
        p.lastTick = now;
        p.progress = Math.min(p.progress + 1, Integer.MAX_VALUE);

        int required;
        // Defaults to 40 ticks if the config value cannot be read.
        try { required = TeamConfig.COMMON.downedReviveTicks.get(); }
        catch (Throwable t) { required = 40; }
        // Broadcast progress
        try {
            // Clients never see more than required, and the cap is at least 1. With required at 1
            // or less, the first accepted tick finishes the revive.
            int clamped = Math.min(p.progress, Math.max(1, required));
            com.example.teammanagement.network.msg.S2CReviveProgress msg =
                    new com.example.teammanagement.network.msg.S2CReviveProgress(targetEntityId, clamped, required);
            // Send to reviver and target first
            NetworkHandler.sendTo(reviver, msg);
            // The reviver and target are sent the message here. The loop below skips both so
            // nobody receives it twice.
            if (target instanceof ServerPlayer tp && !tp.m_20148_().equals(reviver.m_20148_())) {
                NetworkHandler.sendTo(tp, msg);
            }
            for (var sp : level.m_6907_()) {
                if (sp == null || !sp.m_6084_()) continue;
                if (sp.m_20148_().equals(reviver.m_20148_())) continue;
                if (target instanceof ServerPlayer tp && sp.m_20148_().equals(tp.m_20148_())) continue;
                // If the distance check throws, the message is still sent.
                try {
                    // Keep within 64 blocks
                    if (sp.m_20280_(target) > 64.0 * 64.0) continue;
                } catch (Throwable ignored) {}
                NetworkHandler.sendTo(sp, msg);
            }
        } catch (Throwable ignored) {}

        // Both entries are removed after finish, so a later revive of the same target starts from
        // zero with no owner.
        if (p.progress >= required) {
            finish(reviver, target);
            // Ensure the reviving tag is cleared immediately on success
            try { reviver.m_20137_("tm_reviving"); } catch (Throwable ignored) {}
            // Once revived, clear progress and claim
            ACTIVE.remove(target.m_20148_());
            CLAIMS.remove(target.m_20148_());
        }
    }

    /** Server-side marking of ongoing revive progress. */
    public static void noteActive(java.util.UUID reviver, java.util.UUID target, long now, int progress) {
        if (reviver == null || target == null) return;
        Progress p = ACTIVE.get(target);
        if (p == null || p.reviver == null || !p.reviver.equals(reviver) || now - p.lastTick > 6L) {
            p = new Progress(reviver, now);
            ACTIVE.put(target, p);
        }
        p.lastTick = now;
        p.progress = Math.max(0, progress);
    }

    /** Qaytadi: target hozirda 6 gt ichida faol reanimatsiya jarayonida bormi. */
    public static boolean isReviveActive(java.util.UUID target, long now) {
        if (target == null) return false;
        Progress p = ACTIVE.get(target);
        if (p == null) return false;
        // Inclusive: exactly 6 ticks since the last refresh still counts as active.
        return now - p.lastTick <= 6L;
    }

    /** True if any player has an active claim on this target. */
    public static boolean isClaimActive(java.util.UUID target, long now) {
        if (target == null) return false;
        Claim c = CLAIMS.get(target);
        if (c == null) return false;
        return now - c.lastTick <= 20L; // consider stale after ~1s without refresh
    }

    /** Qaytadi: targetni servis qilishda claim yoki progress faol bo'lsa true bo'ladi (progress 6gt, claim 20gt). */
    public static boolean isBeingRevived(java.util.UUID target, long now) {
        return isReviveActive(target, now) || isClaimActive(target, now);
    }

    /** Alias for isReviveActive. */
    public static boolean isPlayerReviveActive(java.util.UUID target, long now) {
        return isReviveActive(target, now);
    }

    /** Server tick: expire stale revive sessions and clear reviver overlay flag. */
    public static void tick(net.minecraft.server.MinecraftServer server) {
        if (server == null) return;
        if (ACTIVE.isEmpty() && CLAIMS.isEmpty()) return;
        long now = server.m_129783_().m_46467_();

        // 1) Suppress victim while active progress is fresh: prevent self-cancel via actions
        if (!ACTIVE.isEmpty()) {
            // Removing entries from ConcurrentHashMap key views during iteration is allowed. These
            // loops see a weakly consistent view.
            for (var e : ACTIVE.keySet()) {
                UUID targetId = e;
                Progress prog = ACTIVE.get(targetId);
                if (prog == null) continue;
                if (now - prog.lastTick > 6L) continue;
                ServerPlayer v = null;
                try { v = server.m_6846_().m_11259_(targetId); } catch (Throwable ignored) { v = null; }
                if (v == null || !v.m_6084_()) continue;
                // Only targets that are players and currently bleeding are suppressed. A failed
                // bleeding check skips the target.
                try { if (!PlayerReviveCompat.isPlayerBleeding(v)) continue; } catch (Throwable ignored) { continue; }
                // Prevent self-cancel while being revived: slow the victim and stop horizontal motion
                try { v.m_7292_(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.f_19597_, 20, 255, true, false, false)); } catch (Throwable ignored2) {}
                try { Vec3 mv = v.m_20184_(); if (mv != null) v.m_20334_(0.0, mv.f_82480_, 0.0); else v.m_20334_(0.0,0.0,0.0); } catch (Throwable ignored2) {}
            }
        }

        // 2) Expire stale PROGRESS
        for (UUID targetId : ACTIVE.keySet()) {
            Progress p = ACTIVE.get(targetId);
            if (p == null) { ACTIVE.remove(targetId); continue; }
            if (now - p.lastTick > 12L) {
                try {
                    if (p.reviver != null) {
                        ServerPlayer r = null;
                        try { r = server.m_6846_().m_11259_(p.reviver); } catch (Throwable ignored) { r = null; }
                        if (r != null) { try { r.m_20137_("tm_reviving"); } catch (Throwable ignored) {} }
                    }
                } catch (Throwable ignored) {}
                ACTIVE.remove(targetId);
            }
        }
        for (UUID targetId : CLAIMS.keySet()) {
            Claim c = CLAIMS.get(targetId);
            if (c == null) { CLAIMS.remove(targetId); continue; }
            if (now - c.lastTick > 20L) {
                // Also clear the reviving tag if the claim expired
                try {
                    if (c.reviver != null) {
                        ServerPlayer r = null;
                        try { r = server.m_6846_().m_11259_(c.reviver); } catch (Throwable ignored) { r = null; }
                        if (r != null) { try { r.m_20137_("tm_reviving"); } catch (Throwable ignored) {} }
                    }
                } catch (Throwable ignored) {}
                CLAIMS.remove(targetId);
            }
        }
    }

    /**
     * Heals to half of max, at least 1: for example, 20 gives 10 and 1.5 gives 1. If that throws,
     * health is set to 1.
     */
    private static void finish(ServerPlayer reviver, LivingEntity target) {
        // Clear downed state and restore some health
        if (reviver == null || target == null) return;
        DownedManager.clearDowned(target);
        try {
            float max = target.m_21233_();
            float heal = Math.max(1.0f, max * 0.5f);
            target.m_21153_(heal);
        } catch (Throwable ignored) {
            try { target.m_21153_(1.0f); } catch (Throwable ignored2) {}
        }
        // Resync team data for the revived entity
        try {
            int tid = 0;
            try { tid = com.example.teammanagement.team.TeamManager.getTeamId(target.m_20148_()); } catch (Throwable ignored) { tid = 0; }
            // With a positive team id only that team is resynced. Otherwise a full broadcast is
            // sent.
            if (tid > 0) TeamManager.requestDeltaSyncForTeam(tid); else TeamManager.broadcastSync();
        } catch (Throwable ignored) {}
    }
}
