/*
 * Forge event handlers apply the combat rules for teams: a lethal hit on an eligible entity
 * becomes a downed state with its own HP pool, same-team and allied fire are filtered, attacks on
 * an assigned lookout raise an emergency, and enemy hits are announced to the attacking team and
 * its allies. Both onLivingHurt and onLivingDeathDowned can enter the downed state, and they share
 * flags in the entity's persistent data and DownedManager's session data. The HIGHEST-priority
 * death handler runs before onLivingDeath, which skips canceled events, so a death turned into
 * downed never reaches the team cleanup. While a downed Pillager-Gunner is being revived, the tick
 * handler holds it in place.
 */
package com.example.teammanagement.team;

import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.cortex.TacticalCortex;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.downed.ReviveManager;
import com.example.teammanagement.network.NetworkHandler;
import com.example.teammanagement.network.msg.S2CEnemyDamaged;
import com.example.teammanagement.training.TrainingIsolation;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Combat event handlers for team management.
 * Handles the downed state, friendly fire, alliance betrayal and edge emergencies.
 */
public final class TeamCombatEvents {
    private static final Logger LOGGER = LogManager.getLogger("TrainingArena");

    private TeamCombatEvents() {}

    /**
     * Runs at LOWEST priority on every living tick and acts only on a downed entity with the
     * Pillager-Gunner tag that ReviveManager reports as being revived at now. Each step that stops
     * a Mob sits in its own try, so one failing call does not skip the rest; non-Mob entities pass
     * the checks but are left untouched.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingTickDownedFreeze(net.minecraftforge.event.entity.living.LivingEvent.LivingTickEvent event) {
        LivingEntity e = event.getEntity();
        if (e == null) return;
        if (e.m_9236_().m_5776_()) return;
        if (!DownedManager.isEnabled()) return;

        // Only Pillager-Gunners support this revive mechanic.
        if (!e.m_6095_().m_204039_(DownedManager.PILLAGER_GUNNER_TAG)) return;
        if (!DownedManager.isDowned(e)) return;

        // If reading the level's tick throws, now stays 0 and that value is what isBeingRevived
        // receives.
        long now = 0L;
        try {
            now = e.m_9236_().m_46467_();
        } catch (Throwable ignored) {}

        if (!ReviveManager.isBeingRevived(e.m_20148_(), now)) return;

        // While being revived: prevent downed AI/movement.
        if (e instanceof Mob m) {
            try {
                DownedManager.applyReviveFreezeSpeed(m, true);
            } catch (Throwable ignored) {}
            try {
                m.m_21573_().m_26573_();
            } catch (Throwable ignored) {}
            try {
                m.m_21566_().m_24988_(0, 0);
            } catch (Throwable ignored) {}
            try {
                m.m_7910_(0.0f);
            } catch (Throwable ignored) {}
            try {
                // Zeroes the first and third components of the motion vector and keeps the middle
                // one as it was; a null vector is replaced by all zeros.
                net.minecraft.world.phys.Vec3 v = m.m_20184_();
                if (v != null) m.m_20334_(0.0, v.f_82480_, 0.0);
                else m.m_20334_(0.0, 0.0, 0.0);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Second route into the downed state, at HIGHEST priority so the death is canceled before
     * onLivingDeath (default priority) runs; events already canceled are ignored. Every early
     * return below lets the death go ahead.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDeathDowned(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim == null) return;
        if (victim.m_9236_().m_5776_()) return;
        if (event.isCanceled()) return;
        if (!DownedManager.isEnabled()) return;
        if (!DownedManager.isEligible(victim)) return;

        // Optional knob: deserters and dumb teams skip downed and die immediately.
        try {
            // The whole knob sits in a try, so a config or lookup failure falls through to the
            // downed checks instead of killing; a team id of 0 or below, or a failed lookup, never
            // counts as a dumb team.
            if (TeamConfig.COMMON.downedDesertersDieInsteadOfDowned.get()) {
                if (TeamManager.getRole(victim.m_20148_()) == TeamRole.DESERTER) {
                    return; // die instantly
                }
                int tid = 0;
                try {
                    tid = TeamManager.getTeamId(victim.m_20148_());
                } catch (Throwable ignored) {
                    tid = 0;
                }
                if (tid > 0 && TeamManager.isDumbTeam(tid)) {
                    return; // die instantly
                }
            }
        } catch (Throwable ignored) {}

        // Enforce "no downed revival" after terminal lethal hits.
        CompoundTag tag = victim.getPersistentData();
        // The flag that onLivingHurt sets when a downed pool runs out is consumed here once, which
        // lets this death through and keeps the flag from affecting a later one.
        if (tag.m_128471_("tm_downed_force_death")) {
            tag.m_128473_("tm_downed_force_death");
            return;
        }
        if (DownedManager.isIllegalRecovery(victim)) {
            return;
        }

        // If a downed session ended (e.g., stand-up revive) but we have leftover session data,
        // treat the next lethal hit as "illegal recovery" -> permanent death.
        if (!DownedManager.isDowned(victim) && DownedManager.hasDownedSessionData(victim)) {
            DownedManager.markIllegalRecovery(victim);
            return;
        }

        if (DownedManager.isDowned(victim)) {
            // Already downed: do not enter again
            return;
        }

        long now = 0L;
        try {
            now = victim.m_9236_().m_46467_();
        } catch (Throwable ignored) {}

        int downHp = DownedManager.getConfiguredDownedHp();
        int bleed = DownedManager.getConfiguredBleedOutTicks();
        // Bleed-out lasts at least one tick: with now 1000 and bleed 600, until is 1600; with
        // bleed 0 or negative, until is 1001.
        long until = now + Math.max(1, bleed);
        DownedManager.setDowned(victim, downHp, now, until);

        // Prevent actual death (keep entity alive for the downed duration)
        try {
            float max = victim.m_21233_();
            float v = Math.max(1, downHp);
            // The value passed to m_21153_ is clamped to between 1 and m_21233_(): downHp 0 gives
            // 1, and downHp 30 against 20 gives 20, so even odd configs leave a non-zero value.
            victim.m_21153_(Math.max(1.0f, Math.min(max, v)));
        } catch (Throwable ignored) {}

        // Canceling the death keeps the entity in the world for the bleed-out window.
        event.setCanceled(true);
    }

    /**
     * Runs at LOWEST priority, after other hurt handlers have set the amount. Damage accumulation
     * and the lookout emergency come before the friendly-fire guard, so they also see hits that
     * end up canceled. A canceled team or ally hit returns before any downed logic.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().m_5776_()) return;

        // Clear Tracking Scent if hit
        if (victim.getPersistentData().m_128471_("tm_tracking_scent")) {
            // The scent flag is reset on any hurt, including hits with no attacker or hits
            // canceled further down.
            victim.getPersistentData().m_128379_("tm_tracking_scent", false);
        }

        DamageSource src = event.getSource();
        // Takes the first source entity and falls back to the second accessor; a projectile is
        // then replaced by its owner when it has one, so shots count for whoever fired them.
        Entity attacker = src.m_7639_();
        if (attacker == null) attacker = src.m_7640_();
        if (attacker instanceof Projectile proj) {
            Entity owner = proj.m_19749_();
            if (owner != null) attacker = owner;
        }
        LivingEntity attackerLiving = (attacker instanceof LivingEntity le) ? le : null;

        // === Tactical Cortex: damage-dealt accumulation (training mode only) ====================
        // When a training participant hurts someone, accumulate the damage they dealt.
        if (attackerLiving instanceof Mob attackerMob
                && TrainingIsolation.isTrainingParticipant(attackerMob)
                && com.example.teammanagement.team.TeamParticipationPolicy.canLearn(attackerMob)) {
            com.example.teammanagement.cortex.TacticalCortex.accumulateDamageDealt(attackerMob.m_20148_(), event.getAmount());
        }
        // ========================================================================================

        // === Edge Emergency hook ===
        // If an ASSIGNED lookout (edge) is attacked by a non-allied, mark emergency + set anchor.
        if (attackerLiving != null) {
            // Team id 0 means no team; both ids are looked up once here and reused by the
            // emergency check, the guard and the broadcast.
            int vt = TeamManager.getTeamId(victim.m_20148_());
            int attTeam = TeamManager.getTeamId(attackerLiving.m_20148_());
            if (vt > 0 && TeamManager.getRole(victim.m_20148_()) == TeamRole.EDGE) {
                com.example.teammanagement.orders.LookoutManager.LookoutOrder lo = com.example.teammanagement.orders.LookoutManager.get(vt);
                if (lo != null && victim.m_20148_().equals(lo.assigned)) {
                    // The attacker counts as a friendly ally only if both have teams, are allied
                    // and the pair is not secretly hostile. A secretly hostile ally or a teamless
                    // attacker still triggers the emergency; a same-team attacker never does.
                    boolean alliedNonHostile = (vt != 0 && attTeam != 0)
                            && com.example.teammanagement.alliance.AllianceManager.isAllied(vt, attTeam)
                            && !com.example.teammanagement.alliance.AllianceManager.isSecretHostile(vt, attTeam);
                    if (attTeam != vt && !alliedNonHostile) {
                        // Set anchor to attacker position
                        CompoundTag tag = victim.getPersistentData();
                        // The three values are stored as the emergency anchor first; the name
                        // write and markEmergency are each guarded, so a failure in either keeps
                        // the anchor already written.
                        tag.m_128347_("tm_edge_emergency_x", attackerLiving.m_20185_());
                        tag.m_128347_("tm_edge_emergency_y", attackerLiving.m_20186_());
                        tag.m_128347_("tm_edge_emergency_z", attackerLiving.m_20189_());
                        try {
                            tag.m_128359_("tm_edge_emergency_name", attackerLiving.m_5446_().getString());
                        } catch (Throwable ignored) {}
                        try {
                            com.example.teammanagement.util.EdgeEmergencyUtil.markEmergency(victim);
                        } catch (Throwable ignored) {}
                    }
                }
            }

            // Self-IFF + friendly-fire guard.
            if (vt != 0 && attTeam != 0) {
                if (vt == attTeam) {
                    if (!TeamConfig.COMMON.allowFriendlyFire.get()) {
                        // Cancel same-team damage.
                        event.setCanceled(true);
                        return;
                    }
                } else if (com.example.teammanagement.alliance.AllianceManager.isAllied(attTeam, vt)) {
                    boolean secretHostile = com.example.teammanagement.alliance.AllianceManager.isSecretHostile(attTeam, vt);
                    if (secretHostile) {
                        // Trigger auto-betray and allow damage
                        com.example.teammanagement.alliance.AllianceManager.autoBetrayDetected(vt, attTeam);
                    } else if (!TeamConfig.COMMON.allianceFriendlyFire.get()) {
                        // Regular ally FF block
                        event.setCanceled(true);
                        return;
                    }
                }
            }

            // Notify the attacking team and its allies that an enemy was damaged.
            if (attTeam > 0 && (vt <= 0 || (vt != attTeam && !com.example.teammanagement.alliance.AllianceManager.isAllied(attTeam, vt)))) {
                long now = 0L;
                try { now = victim.m_9236_().m_46467_(); } catch (Throwable ignored) {}
                if (now > 0) broadcastEnemyDamaged(victim, attTeam, now);
            }
        }

        // The downed handling below runs for every hit that was not canceled above, including hits
        // with no attacker.
        if (!DownedManager.isEnabled()) return;
        if (!DownedManager.isEligible(victim)) return;

        // If this victim was "illegally recovered", keep re-asserting death-only semantics.
        CompoundTag tag = victim.getPersistentData();
        // As in the death handler, a pending force-death flag is consumed once and this hit goes
        // through unchanged.
        if (tag.m_128471_("tm_downed_force_death")) {
            tag.m_128473_("tm_downed_force_death");
            return;
        }
        if (DownedManager.isIllegalRecovery(victim)) {
            return; // victim is permanently terminal; allow normal death handling
        }

        // Optional knob: deserters and "dumb teams" ignore downed and die instantly.
        // This runs even when the victim is already downed so overkill ends them.
        try {
            if (TeamConfig.COMMON.downedDesertersDieInsteadOfDowned.get()) {
                if (TeamManager.getRole(victim.m_20148_()) == TeamRole.DESERTER) {
                    return; // allow normal death
                }
                int tid = 0;
                try {
                    tid = TeamManager.getTeamId(victim.m_20148_());
                } catch (Throwable ignored) {
                    tid = 0;
                }
                if (tid > 0 && TeamManager.isDumbTeam(tid)) {
                    return;
                }
            }
        } catch (Throwable ignored) {}

        // If already downed: apply "pool damage" until bleedout expires.
        if (DownedManager.isDowned(victim)) {
            // Downed damage is rounded up to whole points: with 10 pool HP, a hit of 3.2 costs 4
            // and leaves 6; a hit of 0 or less is just canceled.
            int curHp = DownedManager.getDownedHp(victim);
            int dmg = 0;
            try {
                float amt = event.getAmount();
                if (amt > 0.0f) dmg = (int) Math.ceil(amt);
            } catch (Throwable ignored) {}

            if (dmg <= 0) {
                event.setCanceled(true);
                return;
            }

            int nextHp = curHp - dmg;
            if (nextHp > 0) {
                // Start and end ticks are carried over, so taking damage never extends the
                // bleed-out.
                DownedManager.setDowned(victim, nextHp, DownedManager.getDownedStartTick(victim), DownedManager.getDownedUntilTick(victim));
                // Keep entity alive
                try {
                    float max = victim.m_21233_();
                    float v = Math.max(1, nextHp);
                    victim.m_21153_(Math.max(1.0f, Math.min(max, v)));
                } catch (Throwable ignored) {}
                event.setCanceled(true);
                return;
            }

            // Pool exploded: terminal death + blacklist revival permanently.
            tag.m_128379_("tm_downed_force_death", true);
            DownedManager.setIllegalRecovery(victim, true);
            // Clear any downed state so vanilla death proceeds.
            DownedManager.clearDowned(victim);
            // Force lethal damage.
            try {
                // The amount is raised so that it exceeds the current value of m_21223_() by at
                // least 9999.
                event.setAmount(Math.max(event.getAmount(), 9999.0f + victim.m_21223_()));
            } catch (Throwable ignored) {}
            return;
        }

        // If this lethal hit would kill the victim and they are eligible, cancel death and enter downed state
        try {
            // A hit counts as lethal when its amount reaches or exceeds the current value: 4 with
            // a hit of 5 or 4 enters downed, 4 with 3.9 does not. Entry uses the same bleed-out
            // and clamp rules as onLivingDeathDowned. Any exception in this block leaves the event
            // uncanceled, so the hit applies normally.
            float hp = victim.m_21223_();
            float amt = event.getAmount();
            if (amt > 0.0f && (hp - amt) <= 0.0f) {
                // Leftover session data without a downed state means an illegal recovery.
                if (!DownedManager.isDowned(victim) && DownedManager.hasDownedSessionData(victim)) {
                    // Marks the entity terminal and lets this hit through uncanceled.
                    DownedManager.markIllegalRecovery(victim);
                    return;
                }
                if (DownedManager.isIllegalRecovery(victim)) {
                    return;
                }
                long now = 0L;
                try {
                    now = victim.m_9236_().m_46467_();
                } catch (Throwable ignored) {}
                int downHp = DownedManager.getConfiguredDownedHp();
                int bleed = DownedManager.getConfiguredBleedOutTicks();
                long until = now + Math.max(1, bleed);
                DownedManager.setDowned(victim, downHp, now, until);
                try {
                    float max = victim.m_21233_();
                    float v = Math.max(1, downHp);
                    victim.m_21153_(Math.max(1.0f, Math.min(max, v)));
                } catch (Throwable ignored) {}
                event.setCanceled(true);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Default priority, so it runs after onLivingDeathDowned and sees only deaths that were not
     * turned into downed. An entity with team id 0 returns at once and skips every step below,
     * including TeamManager.handleEntityDeath.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead.m_9236_().m_5776_()) return;

        if (event.isCanceled()) return;

        int teamId = TeamManager.getTeamId(dead.m_20148_());
        if (teamId == 0) return;

        // Ensure downed state doesn't leak past a real death and clear reliably on teammates.
        try {
            // Clears the downed state and sends teammates in the same level a cover-position
            // message for this entity's id with the flag false and zero coordinates; any failure
            // here is swallowed and the rest of the death handling still runs.
            if (DownedManager.isEnabled() && DownedManager.isEligible(dead)) {
                // If we actually get here, death is real (we canceled the pre-death in downed mode).
                if (DownedManager.isDowned(dead)) {
                    DownedManager.clearDowned(dead);
                    // Clear any cover markers for teammates in the same level.
                    try {
                        net.minecraft.server.MinecraftServer server = dead.m_9236_().m_7654_();
                        if (server != null) {
                            for (net.minecraft.server.level.ServerPlayer sp : server.m_6846_().m_11314_()) {
                                if (sp == null) continue;
                                if (TeamManager.getTeamId(sp.m_20148_()) != teamId) continue;
                                if (sp.m_9236_() != dead.m_9236_()) continue;
                                com.example.teammanagement.network.NetworkHandler.sendTo(
                                        sp,
                                        new com.example.teammanagement.network.msg.S2CDownedCoverPos(
                                                dead.m_19879_(),
                                                false,
                                                0,
                                                0,
                                                0
                                        )
                                );
                            }
                        }
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}

        // Check if dead member was EDGE or Lookout assignee
        com.example.teammanagement.team.TeamRole deadRole = TeamManager.getRole(dead.m_20148_());
        boolean wasEdge = deadRole == com.example.teammanagement.team.TeamRole.EDGE;
        // Edge slots are repaired only when automatic leader and edge assignment is enabled.
        if (wasEdge && TeamConfig.COMMON.autoAssignLeaderAndEdge.get()) {
            TeamManager.repairEdges(teamId);
        }

        // Lookout death handling
        var lo = com.example.teammanagement.orders.LookoutManager.get(teamId);
        // The lookout order is cleared and the loss is shown to every online team member, whatever
        // level they are in.
        if (lo != null && dead.m_20148_().equals(lo.assigned)) {
            com.example.teammanagement.orders.LookoutManager.clear(teamId);
            if (dead.m_9236_() instanceof ServerLevel sl) {
                MinecraftServer server = sl.m_7654_();
                for (ServerPlayer sp : server.m_6846_().m_11314_()) {
                    if (TeamManager.getTeamId(sp.m_20148_()) == teamId) {
                        NetworkHandler.sendTo(sp, new com.example.teammanagement.network.msg.S2CShowOrderHud("Lookout lost"));
                    }
                }
            }
        }

        // === Tactical Cortex: Reinforcement-learning loss/kill feedback (training mode only) ===
        if (dead instanceof Mob deadMob && TrainingIsolation.isTrainingParticipant(deadMob)) {
            DamageSource source = event.getSource();
            // A null source logs "unknown" and leaves both attackers null, so no kill reward is
            // given.
            String damageType = source != null ? source.m_19385_() : "unknown";
            Entity attacker = source != null ? source.m_7639_() : null;
            Entity directAttacker = source != null ? source.m_7640_() : null;
            LOGGER.warn("[TrainingArena] Participant DIED: {} at {} (gameTime={}) - DamageSource: {}, attacker: {}, direct: {}",
                dead.m_6095_().m_20675_(), dead.m_20183_(), dead.m_9236_().m_46467_(),
                damageType,
                attacker != null ? attacker.m_6095_().m_20675_() : "null",
                directAttacker != null ? directAttacker.m_6095_().m_20675_() : "null");
            
            // Penalty for the dead unit
            double deathPenalty = TeamConfig.COMMON.trainingTerminalDeathPenalty.get();
            TacticalCortex.applyTerminalReward(deadMob, deathPenalty, false);

            // Reward for the killer if they are also a participant
            if (attacker instanceof Mob killer && TrainingIsolation.isTrainingParticipant(killer)) {
                double killReward = TeamConfig.COMMON.trainingTerminalKillReward.get();
                TacticalCortex.applyTerminalReward(killer, killReward, true);
            }
        }
        TeamManager.handleEntityDeath(dead);
    }

    /**
     * Builds the set of the attacking team plus its alliance members, then sends one shared packet
     * to every online player whose team id is in that set. Team ids are kept in a set, so
     * overlapping alliance entries are counted once; a missing server or player list sends
     * nothing.
     */
    private static void broadcastEnemyDamaged(LivingEntity victim, int attackerTeamId, long gameTime) {
        MinecraftServer server = victim.m_9236_().m_7654_();
        if (server == null) return;
        PlayerList playerList = server.m_6846_();
        if (playerList == null) return;

        java.util.Set<Integer> targetTeams = new java.util.HashSet<>();
        targetTeams.add(attackerTeamId);
        java.util.Set<Integer> allies = AllianceManager.getAllianceMembers(attackerTeamId);
        targetTeams.addAll(allies);

        S2CEnemyDamaged packet = new S2CEnemyDamaged(victim.m_20148_(), gameTime);
        for (ServerPlayer player : playerList.m_11314_()) {
            if (player == null) continue;
            if (!targetTeams.contains(TeamManager.getTeamId(player.m_20148_()))) continue;
            NetworkHandler.sendTo(player, packet);
        }
    }

    /**
     * Only ServerPlayer respawns are passed on to TeamManager; other Player types are ignored.
     */
    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        Player player = event.getEntity();
        if (player.m_9236_().m_5776_()) return;
        if (player instanceof ServerPlayer sp) {
            TeamManager.onPlayerRespawn(sp);
        }
    }
}
