/*
 * Makes a mob find a downed or bleeding teammate, walk up to it and revive it after a configured
 * number of ticks. The start check picks a target through findTarget. findTarget scans same-team
 * mobs and players and accepts those resting near a recorded cover spot, or those this mob may
 * field-revive as the closest eligible reviver. The per-tick body then runs a two-phase state
 * machine. APPROACH steers toward an offset point until distance and sight allow reviving; REVIVE
 * holds a ReviveManager claim, counts progress and sends progress packets to nearby players. Stop,
 * abort and switchTarget each remove the reviving tag, release any held claim and reset progress
 * state.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.compat.PlayerReviveCompat;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.cortex.TacticalCortex;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.downed.ReviveApproachPolicy;
import com.example.teammanagement.downed.ReviveManager;
import com.example.teammanagement.downed.ReviveRescuePolicy;
import com.example.teammanagement.network.NetworkHandler;
import com.example.teammanagement.network.msg.S2CReviveProgress;
import com.example.teammanagement.perf.TickEntityQueryCache;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamParticipationPolicy;
import com.example.teammanagement.training.TrainingIsolation;
import com.example.teammanagement.util.NbtKeys;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DownedReviveAllyGoal extends Goal {
  /**
   * Written to by logReviveGate at warn level, and at most once per 20 ticks of game time per goal
   * instance.
   */
  private static final Logger REVIVE_DEBUG_LOGGER = LogManager.getLogger("TMPlayerReviveDebug");
  private static final int SCAN_COOLDOWN_TICKS = 10;
  /**
   * Used as the lower bound for findCooldown after the goal stops, so a stopped goal waits at
   * least 20 start checks before scanning again.
   */
  private static final int SWITCH_COOLDOWN_TICKS = 20;
  private static final int GIVE_UP_TICKS = 200;
  private static final double APPROACH_SPEED = 1.15;
  private static final int DEBUG_INTERVAL_TICKS = 20;

  private final Mob mob;
  /**
   * Counts down only during APPROACH in the tick. When it reaches zero, the tick searches for a
   * better target. It is zeroed on start, so the first tick already rescans, but the 20-tick
   * switch gate still blocks an immediate switch.
   */
  private int scanCooldown = 0;

  /**
   * Throttles scans in the normal start-check path. It is decremented only on calls that reach
   * that point, and set to at least SWITCH_COOLDOWN_TICKS by the stop method.
   */
  private int findCooldown = 0;

  /**
   * Current revive target; null means there is nothing to do, and the continue check then returns
   * false.
   */
  private LivingEntity target;
  /**
   * Counts REVIVE-phase ticks and is compared against getReviveTicks; it returns to 0 whenever the
   * mob leaves REVIVE or the goal resets.
   */
  private int progress = 0;
  /**
   * Last progress value sent to clients. -1 means nothing has been sent yet. resetProgress sends a
   * 0 whenever this is not already 0, while the stop method sends a 0 only if it is above 0.
   */
  private int lastSentProgress = -1;
  /**
   * UUID held through ReviveManager.tryClaim; non-null only between a successful claim and the
   * matching releaseClaim.
   */
  private java.util.UUID claimedTargetId = null;

  // 阶段：靠近 -> 救援；并加锁放卡死
  private enum Phase {
    APPROACH,
    REVIVE
  }

  /**
   * A mob starts in APPROACH and enters REVIVE only after ReviveApproachPolicy.canStartRevive
   * allows it.
   */
  private Phase phase = Phase.APPROACH;
  /**
   * Game time at which the current phase began. A value of 0 disables the 200-tick approach
   * timeout in both the continue check and the tick.
   */
  private long phaseStartTick = 0;
  /**
   * Starts far in the past so that the 20-tick switch gate does not block before the first real
   * assignment.
   */
  private long lastTargetSwitchTick = -9999;
  /**
   * Starts far in the past so the first logReviveGate call passes its 20-tick rate limit.
   */
  private long lastReviveDebugTick = -9999;

  /**
   * Declares MOVE, LOOK and JUMP as the controls this goal occupies while it runs.
   */
  public DownedReviveAllyGoal(Mob mob) {
    this.mob = mob;
    this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
  }

  @Override
  public boolean m_8036_() {
    if (this.mob.m_9236_().m_5776_()) return false;
    if (this.mob.m_9236_().m_5776_()) return false;
    if (!DownedManager.isEnabled()) return false;
    if (!this.mob.m_6084_()) return false;
    if (!TeamParticipationPolicy.canRevive(this.mob)) return false;
    if (DownedManager.isEligible(this.mob) && DownedManager.isDowned(this.mob)) return false;
    // 若 Tactical Cortex 明确决策为 REVIVE_ALLY，则跳过扫描冷却直接允许救援
    try {
      TacticalCortex.CortexAction decision = TacticalCortex.getCurrentDecision(this.mob);
      if (decision == TacticalCortex.CortexAction.REVIVE_ALLY) {
        // The cortex path still needs a positive team id and a target that passes
        // isValidReviveTarget. It then resets all per-target state exactly as the normal path
        // does.
        int tId = TeamManager.getTeamId(this.mob.m_20148_());
        if (tId > 0) {
          LivingEntity found = this.findTarget(tId);
          if (found != null && this.isValidReviveTarget(found, tId)) {
            this.target = found;
            this.progress = 0;
            this.lastSentProgress = -1;
            this.claimedTargetId = null;
            this.phase = Phase.APPROACH;
            long now = this.mob.m_9236_().m_46467_();
            this.phaseStartTick = now;
            this.lastTargetSwitchTick = now;
            return true;
          }
        }
      }
    } catch (Throwable ignored) {}

    // Normal path: a team id of 0 or below means no team, so there is no one to revive.
    int teamId = TeamManager.getTeamId(this.mob.m_20148_());
    if (teamId <= 0) return false;
    int hurtCooldown = getFieldReviveTargetHurtCooldownTicks();
    // A mob that was recently hit by a hostile or unknown attacker does not start reviving; allies
    // and teammates do not count, per wasRecentlyHurtByThreat.
    if (wasRecentlyHurtByThreat(this.mob, teamId, hurtCooldown)) return false;
    // Example: with a scan interval of 10, one scan runs and the next 10 calls reaching this point
    // return false while the counter drains.
    if (this.findCooldown > 0) {
      --this.findCooldown;
      return false;
    }
    // The cooldown is re-armed before scanning, so a scan that finds nothing still waits a full
    // interval.
    this.findCooldown = getScanIntervalTicks();
    LivingEntity found = this.findTarget(teamId);
    if (found == null) return false;
    if (!this.isValidReviveTarget(found, teamId)) return false;
    this.target = found;
    this.progress = 0;
    this.lastSentProgress = -1;
    this.claimedTargetId = null;
    this.phase = Phase.APPROACH;
    // If reading the game time throws, now stays 0. phaseStartTick is then 0 and the approach
    // timeout stays disabled.
    long now = 0L;
    try {
      now = this.mob.m_9236_().m_46467_();
    } catch (Throwable ignored) {}
    this.phaseStartTick = now;
    this.lastTargetSwitchTick = now;
    return true;
  }

  /**
   * Tells whether a downed target is still being pressed by an attacker; true means it must not be
   * chosen for field revive. A null target returns true, and a cooldown of 0 or less returns
   * false. The threat counts only if the attacker passes m_6084_ and either a Mob attacker has
   * smart sight of the target or the attacker is within 32 blocks. Example: cooldown 40, f_19797_
   * 500 and m_21213_ 470 give 30 ≤ 40, so the target counts as recently hurt.
   */
  private static boolean wasRecentlyHurtAsFieldTarget(LivingEntity t, int hurtCooldown) {
    if (t == null) return true;
    if (hurtCooldown <= 0) return false;
    boolean threatActive = false;
    try {
      LivingEntity attacker = t.m_21188_();
      threatActive = attacker != null && attacker.m_6084_();
      if (threatActive) {
        double ad2 = Double.MAX_VALUE;
        try {
          ad2 = attacker.m_20280_(t);
        } catch (Throwable ignored) {
          ad2 = Double.MAX_VALUE;
        }
        boolean los = false;
        try {
          if (attacker instanceof Mob am) los = DetectionUtil.hasSmartLineOfSight(am, t);
        } catch (Throwable ignored) {
          los = false;
        }
        // A non-Mob attacker gets no sight test here, so only its distance (squared distance ≤
        // 1024) keeps the threat active.
        threatActive = los || ad2 <= 32.0 * 32.0;
      }
    } catch (Throwable ignored) {
      threatActive = false;
    }
    if (!threatActive) return false;
    try {
      int last = t.m_21213_();
      return (t.f_19797_ - last) <= hurtCooldown;
    } catch (Throwable ignored) {
      return false;
    }
  }

  @Override
  public boolean m_8045_() {
    if (this.mob.m_9236_().m_5776_()) return false;
    if (!DownedManager.isEnabled()) return false;
    if (this.target != null && this.target.m_6084_()) {
      if (!TeamParticipationPolicy.canRevive(this.mob)) return false;
      if (DownedManager.isEligible(this.mob) && DownedManager.isDowned(this.mob)) return false;
      int teamId = TeamManager.getTeamId(this.mob.m_20148_());
      if (teamId <= 0) return false;
      int hurtCooldown = getFieldReviveTargetHurtCooldownTicks();
      if (wasRecentlyHurtByThreat(this.mob, teamId, hurtCooldown)) return false;
      if (!this.isValidReviveTarget(this.target, teamId)) return false;
      // 长距离不放弃：APPROACH 阶段允许 seekRange 内存在时轮询重规划；REVIVE 阶段丢蹲点很快。
      double d2 = this.mob.m_20280_(this.target);
      if (this.phase == Phase.APPROACH) {
        if (!ReviveRescuePolicy.canContinueApproach(d2, getSeekRange(), getReviveRange()))
          return false;
      } else {
        double maxDist = getReviveRange();
        if (d2 > maxDist * maxDist * 2.5) return false;
      }
      long now = 0L;
      try {
        now = this.mob.m_9236_().m_46467_();
      } catch (Throwable ignored) {}
      // An approach that lasts more than 200 ticks ends the goal; a REVIVE phase has no such limit
      // here.
      if (this.phase == Phase.APPROACH && this.phaseStartTick > 0L) {
        if (now - this.phaseStartTick > 200L) return false;
      }
      return true;
    }
    return false;
  }

  @Override
  public void m_8056_() {
    this.scanCooldown = 0;
    this.findCooldown = 0;
    this.progress = 0;
    this.lastSentProgress = -1;
    this.claimedTargetId = null;
    this.phase = Phase.APPROACH;
    long now = 0L;
    try {
      now = this.mob.m_9236_().m_46467_();
    } catch (Throwable ignored) {}
    this.phaseStartTick = now;
    this.lastTargetSwitchTick = now;
    this.lastReviveDebugTick = -9999L;
    try {
      this.mob.m_21573_().m_26573_();
    } catch (Throwable ignored) {}
    try {
      this.mob.m_20049_("tm_reviving_lock");
    } catch (Throwable ignored) {}
    try {
      this.mob.m_6710_(null);
      this.mob.m_21561_(false);
    } catch (Throwable ignored) {}
    try {
      if (this.mob.m_6117_()) this.mob.m_5810_();
    } catch (Throwable ignored) {}
  }

  @Override
  public void m_8041_() {
    int teamId = 0;
    try {
      teamId = TeamManager.getTeamId(this.mob.m_20148_());
    } catch (Throwable ignored) {
      teamId = 0;
    }
    try {
      this.mob.m_20137_("tm_reviving");
    } catch (Throwable ignored) {}

    try {
      this.mob.m_20137_("tm_reviving_lock");
    } catch (Throwable ignored) {}
    // 清理进度条（避免切换/打断时残留）
    if (teamId > 0 && this.target != null) {
      try {
        int required = getReviveTicks();
        if (this.lastSentProgress > 0) {
          this.lastSentProgress = 0;
          this.sendReviveProgress(teamId, 0, required);
        }
      } catch (Throwable ignored) {}
    }
    try {
      if (this.claimedTargetId != null)
        ReviveManager.releaseClaim(this.mob.m_20148_(), this.claimedTargetId);
    } catch (Throwable ignored) {}
    this.target = null;
    this.claimedTargetId = null;
    this.progress = 0;
    this.lastSentProgress = -1;
    this.phase = Phase.APPROACH;
    this.phaseStartTick = 0L;
    this.lastTargetSwitchTick = -9999L;
    this.lastReviveDebugTick = -9999L;
    // Example: a scan interval of 10 gives max(10, 20) = 20 start checks before the next normal
    // scan.
    this.findCooldown = Math.max(getScanIntervalTicks(), DownedReviveAllyGoal.SWITCH_COOLDOWN_TICKS);
    try {
      this.mob.m_21573_().m_26573_();
    } catch (Throwable ignored) {}
  }

  @Override
  public void m_8037_() {
    if (this.target == null) return;
    int teamId = TeamManager.getTeamId(this.mob.m_20148_());
    if (teamId <= 0) return;

    if (!TeamParticipationPolicy.canRevive(this.mob)) {
      this.abort(teamId);
      return;
    }

    if (DownedManager.isEligible(this.mob) && DownedManager.isDowned(this.mob)) {
      this.abort(teamId);
      return;
    }

    long now = 0L;
    try {
      now = this.mob.m_9236_().m_46467_();
    } catch (Throwable ignored) {}
    int hurtCooldown = getFieldReviveTargetHurtCooldownTicks();
    if (wasRecentlyHurtByThreat(this.mob, teamId, hurtCooldown)) {
      this.abort(teamId);
      return;
    }
    // Repeated every tick so these calls stay in effect while reviving.
    try {
      this.mob.m_6710_(null);
      this.mob.m_21561_(false);
    } catch (Throwable ignored) {}
    try {
      if (this.mob.m_6117_()) this.mob.m_5810_();
    } catch (Throwable ignored) {}

    if (!this.isValidReviveTarget(this.target, teamId)) {
      this.abort(teamId);
      return;
    }

    // 长距离不放弃：APPROACH 阶段超过 seekRange 先继续轮询/重规划，只有长时间卡死才 abort。
    if (this.phase == Phase.APPROACH && this.phaseStartTick > 0L) {
      if (now - this.phaseStartTick > 200L) {
        this.abort(teamId);
        return;
      }
    }

    // Retargeting happens only in APPROACH, at most once per scan interval, and not within 20
    // ticks of the last switch. Example: interval 10, switched at tick 100: the scans at 110 and
    // 120 may run, and only the one at 120 can switch.
    if (this.phase == Phase.APPROACH && --this.scanCooldown <= 0) {
      this.scanCooldown = getScanIntervalTicks();
      if (now - this.lastTargetSwitchTick >= 20L) {
        LivingEntity better = this.findTarget(teamId);
        if (better != null && better != this.target && this.isValidReviveTarget(better, teamId)) {
          this.switchTarget(teamId, better, now);
          return;
        }
      }
    }

    // distCheck passes when the squared 3D distance is within range². A downed target also passes
    // on horizontal distance within range plus a vertical gap up to range + 1.25. Example: range
    // 3.5, 3 blocks out and 2 blocks up gives 13 > 12.25 in 3D, but horizontal 9 ≤ 12.25 and 2 ≤
    // 4.75, so it passes.
    double maxDist = getReviveRange();
    double d2 = this.mob.m_20280_(this.target);
    double maxDist2 = maxDist * maxDist;
    boolean playerReviveTarget = this.isPlayerReviveTarget(this.target);
    boolean distCheck = d2 <= maxDist2;
    if (!distCheck && DownedManager.isDowned(this.target)) {
      double dx = this.mob.m_20185_() - this.target.m_20185_();
      double dz = this.mob.m_20189_() - this.target.m_20189_();
      double dy = this.mob.m_20186_() - this.target.m_20186_();
      double h2 = dx * dx + dz * dz;
      if (h2 <= maxDist2 && Math.abs(dy) <= maxDist + 1.25D) distCheck = true;
    }

    // Sight is recomputed only when f_19797_ is a multiple of 10 and is cached in the mob's
    // persistent data under tm_revive_los_cache. The other ticks reuse that stored value. Downed
    // or bleeding targets use the low ray test, others use the smart line of sight.
    boolean hasLos = true;
    if ((this.mob.f_19797_ % 10) == 0) {
      try {
        hasLos =
            (!DownedManager.isDowned(this.target) && !playerReviveTarget)
                ? DetectionUtil.hasSmartLineOfSight(this.mob, this.target)
                : this.hasReviveLineOfSight(this.target);
      } catch (Throwable ignored) {
        hasLos = false;
      }
      this.mob.getPersistentData().m_128379_("tm_revive_los_cache", hasLos);
    } else {
      hasLos = this.mob.getPersistentData().m_128471_("tm_revive_los_cache");
    }

    // 靠近与救援阶段（加锁放卡死）
    if (this.phase == Phase.APPROACH) {
      // Whether to enter REVIVE is decided by ReviveApproachPolicy from distCheck, sight, the
      // bleeding-player flag, the raw squared distance and a close-contact range of 0.75–1.5.
      boolean canStartRevive =
          ReviveApproachPolicy.canStartRevive(
              distCheck,
              hasLos,
              playerReviveTarget,
              d2,
              getCloseContactRange(maxDist));
      if (!canStartRevive) {
        try {
          // The mob is steered to an offset point near the target at the target's height, with the
          // offset clamped to 0.75–1.25 by getApproachOffset.
          ReviveApproachPolicy.ApproachPoint approach =
              ReviveApproachPolicy.approachPoint(
                  this.mob.m_20185_(),
                  this.mob.m_20189_(),
                  this.target.m_20185_(),
                  this.target.m_20189_(),
                  getApproachOffset(maxDist));
          NavLimiter.maybeMoveTo(
              this.mob, approach.x(), this.target.m_20186_(), approach.z(), 1.15D);
          logReviveGate(
              now,
              "approach",
              d2,
              distCheck,
              hasLos,
              playerReviveTarget,
              "dest="
                  + format2(approach.x())
                  + ","
                  + format2(this.target.m_20186_())
                  + ","
                  + format2(approach.z()));
        } catch (Throwable ignored) {}
        // Progress is cleared on every approach tick. After the first zero is sent,
        // lastSentProgress is 0, so no further packets follow.
        this.resetProgress(teamId);
        return;
      } else {
        // Movement is halted and REVIVE begins. phaseStartTick is reset so a later return to
        // APPROACH measures its timeout from here.
        try {
          this.mob.m_21573_().m_26573_();
        } catch (Throwable ignored) {}
        this.phase = Phase.REVIVE;
        this.phaseStartTick = now;
        logReviveGate(now, "start-revive", d2, distCheck, hasLos, playerReviveTarget, "phase=REVIVE");
      }
    }

    if (this.phase == Phase.REVIVE) {
      // Drifting out of distCheck while reviving drops the reviving tag and the claim and returns
      // to APPROACH without ending the goal. The continue check allows up to 2.5 × range² before
      // the goal itself ends.
      if (!distCheck) {
        try {
          this.mob.m_21573_().m_26573_();
        } catch (Throwable ignored) {}
        try {
          this.mob.m_20137_("tm_reviving");
        } catch (Throwable ignored) {}
        try {
          if (this.claimedTargetId != null)
            ReviveManager.releaseClaim(this.mob.m_20148_(), this.claimedTargetId);
        } catch (Throwable ignored) {}
        this.claimedTargetId = null;
        this.phase = Phase.APPROACH;
        this.phaseStartTick = now;
        this.resetProgress(teamId);
        return;
      }
      // Faces a point 0.25 above the target's position while reviving.
      try {
        this.mob
            .m_21563_()
            .m_24950_(this.target.m_20185_(), this.target.m_20186_() + 0.25D, this.target.m_20189_(), 30.0F, 90.0F);
      } catch (Throwable ignored) {}
      // A claim held for a different UUID is released first, so at most one claim is held. A new
      // claim is then taken, or the existing one refreshed with now; a denial from ReviveManager
      // aborts the goal.
      if (this.claimedTargetId != null && !this.claimedTargetId.equals(this.target.m_20148_())) {
        try {
          ReviveManager.releaseClaim(this.mob.m_20148_(), this.claimedTargetId);
        } catch (Throwable ignored) {}
        this.claimedTargetId = null;
      }
      if (this.claimedTargetId == null) {
        if (!ReviveManager.tryClaim(this.mob.m_20148_(), this.target.m_20148_(), now)) {
          logReviveGate(now, "claim-denied", d2, distCheck, hasLos, playerReviveTarget, "new-claim");
          this.abort(teamId);
          return;
        }
        this.claimedTargetId = this.target.m_20148_();
      } else if (!ReviveManager.tryClaim(this.mob.m_20148_(), this.claimedTargetId, now)) {
        logReviveGate(now, "claim-denied", d2, distCheck, hasLos, playerReviveTarget, "refresh-claim");
        this.abort(teamId);
        return;
      }
      try {
        this.mob.m_21573_().m_26573_();
      } catch (Throwable ignored) {}
      try {
        this.mob.m_20049_("tm_reviving");
      } catch (Throwable ignored) {}
      // Each REVIVE tick adds one to progress and reports it to ReviveManager.noteActive alongside
      // the claim.
      this.progress = Math.min(this.progress + 1, Integer.MAX_VALUE);
      try {
        ReviveManager.noteActive(
            this.mob.m_20148_(), this.target.m_20148_(), now, this.progress);
      } catch (Throwable ignored) {}
      // Packets are sent only when the clamped value changes and is 1 or a multiple of 4. Example:
      // required 40 sends 1, 4, 8, …, 40. The clamp uses at least 1 so a configured 0 still yields
      // a valid bar.
      int required = getReviveTicks();
      int clamped = Math.min(this.progress, Math.max(1, required));
      if (clamped != this.lastSentProgress && (clamped <= 1 || (clamped % 4) == 0)) {
        this.lastSentProgress = clamped;
        this.sendReviveProgress(teamId, clamped, required);
      }
      // On completion the target is revived, tags and claim are cleared and target becomes null,
      // so the next continue check returns false and the stop method runs.
      if (this.progress >= required) {
        this.doRevive();
        try {
          this.mob.m_20137_("tm_reviving");
        } catch (Throwable ignored) {}
        try {
          this.mob.m_20137_("tm_reviving_lock");
        } catch (Throwable ignored) {}
        try {
          ReviveManager.releaseClaim(this.mob.m_20148_(), this.target.m_20148_());
        } catch (Throwable ignored) {}
        this.claimedTargetId = null;
        this.resetProgress(teamId);
        this.target = null;
        this.phase = Phase.APPROACH;
        this.phaseStartTick = now;
      }
    }
  }

  /**
   * Sends a zero when the last sent value was anything but 0, including the initial -1. The packet
   * needs a target, so a null target only updates the field.
   */
  private void resetProgress(int teamId) {
    this.progress = 0;
    int required = getReviveTicks();
    if (this.lastSentProgress != 0) {
      this.lastSentProgress = 0;
      if (this.target != null) this.sendReviveProgress(teamId, 0, required);
    }
  }

  /**
   * Clears progress, both tags and the claim, and nulls the target so the continue check ends the
   * goal. Timers return to their idle values, which disables the approach timeout.
   */
  private void abort(int teamId) {
    this.resetProgress(teamId);
    try {
      this.mob.m_20137_("tm_reviving");
    } catch (Throwable ignored) {}

    try {
      this.mob.m_20137_("tm_reviving_lock");
    } catch (Throwable ignored) {}
    try {
      if (this.claimedTargetId != null)
        ReviveManager.releaseClaim(this.mob.m_20148_(), this.claimedTargetId);
    } catch (Throwable ignored) {}
    this.claimedTargetId = null;
    this.target = null;
    this.phase = Phase.APPROACH;
    this.phaseStartTick = 0L;
    this.lastTargetSwitchTick = -9999L;
    this.lastReviveDebugTick = -9999L;
    try {
      this.mob.m_21573_().m_26573_();
    } catch (Throwable ignored) {}
  }

  /**
   * Unlike abort, the goal keeps running on the new target. The lock tag is set rather than
   * removed, and both phase and switch times restart at now, so the 20-tick switch gate and the
   * 200-tick timeout count from this switch.
   */
  private void switchTarget(int teamId, LivingEntity newTarget, long now) {
    this.resetProgress(teamId);
    try {
      this.mob.m_20137_("tm_reviving");
    } catch (Throwable ignored) {}

    try {
      this.mob.m_20049_("tm_reviving_lock");
    } catch (Throwable ignored) {}
    try {
      if (this.claimedTargetId != null)
        ReviveManager.releaseClaim(this.mob.m_20148_(), this.claimedTargetId);
    } catch (Throwable ignored) {}
    this.claimedTargetId = null;
    this.target = newTarget;
    this.phase = Phase.APPROACH;
    this.phaseStartTick = now;
    this.lastTargetSwitchTick = now;
    this.lastReviveDebugTick = -9999L;
    try {
      this.mob.m_21573_().m_26573_();
    } catch (Throwable ignored) {}
  }

  /**
   * A player counts as a revive target only while PlayerReviveCompat reports them bleeding; any
   * exception there counts as not bleeding.
   */
  private boolean isPlayerReviveTarget(LivingEntity entity) {
    if (!(entity instanceof Player player)) {
      return false;
    }
    try {
      return PlayerReviveCompat.isPlayerBleeding(player);
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * Tries a ray from the mob's eye point to 0.25 above the target's feet first. It then tries
   * mid-height, at least 0.35 up. Example: a height of 1.8 gives a second point 0.9 up.
   */
  private boolean hasReviveLineOfSight(LivingEntity entity) {
    if (entity == null || this.mob.m_9236_() == null) {
      return false;
    }
    try {
      Vec3 eyePos = this.mob.m_146892_();
      if (this.hasRayToRevivePoint(eyePos, entity, entity.m_20186_() + 0.25D)) {
        return true;
      }
      return this.hasRayToRevivePoint(
          eyePos, entity, entity.m_20186_() + Math.max(0.35D, entity.m_20206_() * 0.5D));
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * Only block collision shapes stop the ray; fluids are ignored. A miss, or a hit on the target's
   * own block position, counts as clear sight.
   */
  private boolean hasRayToRevivePoint(Vec3 from, LivingEntity entity, double y) {
    Vec3 to = new Vec3(entity.m_20185_(), y, entity.m_20189_());
    ClipContext clipCtx = new ClipContext(
        from,
        to,
        ClipContext.Block.COLLIDER,
        ClipContext.Fluid.NONE,
        this.mob);
    BlockHitResult hitResult = this.mob.m_9236_().m_45547_(clipCtx);
    return hitResult.m_6662_() == HitResult.Type.MISS
        || hitResult.m_82425_().equals(entity.m_20183_());
  }

  /**
   * One 20-tick limit is shared by all reasons, so a claim-denied line can be dropped if an
   * approach line was just logged.
   */
  private void logReviveGate(
      long now,
      String reason,
      double distanceSqr,
      boolean distCheck,
      boolean hasLos,
      boolean playerReviveTarget,
      String detail) {
    if (now - this.lastReviveDebugTick < 20L) {
      return;
    }
    this.lastReviveDebugTick = now;
    REVIVE_DEBUG_LOGGER.warn(
        "[server] {} revive {} target={} phase={} d2={} dist={} los={} playerRevive={} {}",
        this.safeMobName(),
        reason,
        this.safeTargetName(),
        this.phase,
        format2(distanceSqr),
        distCheck,
        hasLos,
        playerReviveTarget,
        detail);
  }

  /**
   * Falls back to a fixed label if reading the name or UUID throws, so logging never fails.
   */
  private String safeMobName() {
    try {
      return this.mob.m_7755_().getString() + "/" + this.mob.m_20148_();
    } catch (Throwable ignored) {
      return "unknown-mob";
    }
  }

  private String safeTargetName() {
    try {
      return this.target == null
          ? "none"
          : this.target.m_7755_().getString() + "/" + this.target.m_20148_();
    } catch (Throwable ignored) {
      return "unknown-target";
    }
  }

  /**
   * Locale.ROOT keeps '.' as the decimal separator whatever the server locale.
   */
  private static String format2(double value) {
    try {
      return String.format(java.util.Locale.ROOT, "%.2f", value);
    } catch (Throwable ignored) {
      return "unknown";
    }
  }

  /**
   * Rejects a dead target, a cross-arena pair, another team, non-participants or a target still
   * under threat. Players must be bleeding, mobs eligible and downed. Either kind then qualifies
   * by resting near its cover spot or by passing the field-revive test.
   */
  private boolean isValidReviveTarget(LivingEntity t, int teamId) {
    if (t == null || !t.m_6084_()) return false;

    if (TrainingIsolation.shouldDenyCrossArenaInteraction(this.mob, t)) return false;
    try {
      if (TeamManager.getTeamId(t.m_20148_()) != teamId) return false;
    } catch (Throwable ignored) {
      return false;
    }

    // 统一参战定义。非参战实体在团队中“不存在”。
    if (!TeamParticipationPolicy.canBeRevived(t)) return false;

    // 近期受威胁伤害的“目标侧”不作为救援目标。
    int hurtCooldown = getFieldReviveTargetHurtCooldownTicks();
    if (wasRecentlyHurtAsFieldTarget(t, hurtCooldown)) return false;

    // 玩家：只允许给“流血中（可被救援）”的倒地玩家
    if (t instanceof Player p) {
      try {
        if (!PlayerReviveCompat.isPlayerBleeding(p)) return false;
      } catch (Throwable ignored) {
        return false;
      }
      return isTargetAtSafeSpot(p) || isFieldReviveTarget(p, teamId);
    }

    // 生物：必须是倒地且允许救援的单位
    try {
      if (!DownedManager.isEligible(t) || !DownedManager.isDowned(t)) return false;
    } catch (Throwable ignored) {
      return false;
    }

    boolean safe = isTargetAtSafeSpot(t);

    // 临战救援：目标在获取范围内且本单位是最近的救援者时，允许在原地救援（不强制寻找掩体）
    boolean field = isFieldReviveTarget(t, teamId);
    return safe || field;
  }

  /**
   * Players use the tm_bleed_cover_* keys and other entities the tm_downed_cover_* keys. The
   * target must be within 3 blocks of the stored point (squared distance ≤ 9). A missing flag
   * returns false.
   */
  private boolean isTargetAtSafeSpot(LivingEntity t) {
    if (t == null) return false;
    try {
      CompoundTag tag = NbtKeys.persistent(t);
      if (t instanceof Player) {
        if (!tag.m_128471_("tm_bleed_cover_has")) return false;
        double x = tag.m_128459_("tm_bleed_cover_x");
        double y = tag.m_128459_("tm_bleed_cover_y");
        double z = tag.m_128459_("tm_bleed_cover_z");
        Vec3 p = new Vec3(x, y, z);
        return t.m_20182_().m_82557_(p) <= 9.0D;
      } else {
        if (!tag.m_128471_("tm_downed_cover_has")) return false;
        double x = tag.m_128459_("tm_downed_cover_x");
        double y = tag.m_128459_("tm_downed_cover_y");
        double z = tag.m_128459_("tm_downed_cover_z");
        Vec3 p = new Vec3(x, y, z);
        return t.m_20182_().m_82557_(p) <= 9.0D;
      }
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * The packet identifies the target by its entity id and goes to each player in the level within
   * 64 blocks of the target. If the distance read throws, that player still receives the packet.
   */
  private void sendReviveProgress(int teamId, int progress, int required) {
    if (this.target == null) return;

    if (this.mob.m_9236_().m_5776_()) return;

    if (this.mob.m_9236_() instanceof ServerLevel level) {
      int targetId = this.target.m_19879_();
      S2CReviveProgress msg = new S2CReviveProgress(targetId, progress, required);
      for (ServerPlayer sp : level.m_6907_()) {
        if (sp == null || !sp.m_6084_()) continue;
        try {
          // Only players near the revive target receive the progress.
          if (sp.m_20280_(this.target) > 64.0 * 64.0) continue;
        } catch (Throwable ignored) {}
        NetworkHandler.sendTo(sp, msg);
      }
    }
  }

  /**
   * Players are handed to PlayerReviveCompat. Mobs have their downed state cleared and health set
   * to half their max, at least 1. Example: max 20 gives 10, max 1.5 gives 1. Either way a delta
   * sync goes to the revived entity's team, or a full broadcast if it has no team.
   */
  private void doRevive() {
    if (this.target == null) return;
    if (this.target instanceof Player p) {
      PlayerReviveCompat.tryRevivePlayer(p);
      int tid = 0;
      try {
        try {
          tid = TeamManager.getTeamId(p.m_20148_());
        } catch (Throwable ignored) {
          tid = 0;
        }
        if (tid > 0) TeamManager.requestDeltaSyncForTeam(tid);
        else TeamManager.broadcastSync();
      } catch (Throwable ignored) {}
    } else {
      LivingEntity le = this.target;
      DownedManager.clearDowned(le);
      try {
        float max = le.m_21233_();
        float heal = Math.max(1.0F, max * 0.5F);
        le.m_21153_(heal);
      } catch (Throwable ignored) {
        try {
          le.m_21153_(1.0F);
        } catch (Throwable ignoredx) {}
      }
      try {
        int tid = 0;
        try {
          tid = TeamManager.getTeamId(le.m_20148_());
        } catch (Throwable ignored) {
          tid = 0;
        }
        if (tid > 0) TeamManager.requestDeltaSyncForTeam(tid);
        else TeamManager.broadcastSync();
      } catch (Throwable ignored) {}
    }
  }

  /**
   * Reads seek range, acquire range and hurt cooldown with fallbacks of 64, 10 and 40. It then
   * checks same-team downed mobs and bleeding players and keeps the one with the smallest squared
   * distance. The tick cache and the direct Mob query are alternatives; with the cache on, mobIter
   * is empty. The player loop reads all players in the level without the scan box.
   */
  private LivingEntity findTarget(int teamId) {
    if (this.mob.m_9236_() instanceof ServerLevel level) {
      double scan = 64.0;
      try {
        scan = (Double) TeamConfig.COMMON.downedAllyReviveSeekRange.get();
      } catch (Throwable ignored) {}
      if (!(scan > 0.0) || Double.isNaN(scan) || Double.isInfinite(scan)) scan = 64.0;

      // 临战救援：限距（默认 10 格）内
      double acquire = 10.0;
      try {
        acquire = (Double) TeamConfig.COMMON.downedFieldReviveAcquireRange.get();
      } catch (Throwable ignored) {}
      if (!(acquire > 0.0) || Double.isNaN(acquire) || Double.isInfinite(acquire)) acquire = 10.0;

      int hurtCooldown = 40;
      try {
        hurtCooldown = (Integer) TeamConfig.COMMON.downedFieldReviveTargetHurtCooldownTicks.get();
      } catch (Throwable ignored) {}
      if (hurtCooldown < 0) hurtCooldown = 0;
      AABB box = this.mob.m_20191_().m_82400_(scan);
      LivingEntity best = null;
      double bestD2 = Double.MAX_VALUE;

      boolean useTickCache = false;
      try {
        useTickCache = (Boolean) TeamConfig.COMMON.perfEnabled.get()
            && (Boolean) TeamConfig.COMMON.perfTickEntityCacheEnabled.get();
      } catch (Throwable ignored) {
        useTickCache = false;
      }
      List<LivingEntity> cachedLiving = null;
      Iterable<Mob> mobIter;
      if (useTickCache) {
        cachedLiving = TickEntityQueryCache.getLiving(level, this.mob.m_20182_(), scan, 16, 512);
        mobIter = Collections.emptyList();
      } else {
        mobIter =
            level.m_6443_(
                Mob.class, box, (e) -> e != null && e.m_6084_() && e != this.mob);
      }
      if (useTickCache) {
        for (LivingEntity le : cachedLiving) {
          if (!(le instanceof Mob m)) continue;
          if (m == this.mob || !m.m_6084_()) continue;
          if (TrainingIsolation.shouldDenyCrossArenaInteraction(this.mob, m)) continue;
          // The cache returns entities by radius, so each one is re-tested against the scan box to
          // match the direct query.
          if (!m.m_20191_().m_82381_(box)) continue;
          if (TeamManager.getTeamId(m.m_20148_()) != teamId) continue;
          if (!TeamParticipationPolicy.canBeRevived(m)) continue;
          if (!DownedManager.isEligible(m) || !DownedManager.isDowned(m)) continue;

          double d2 = this.mob.m_20280_(m);
          boolean safe = this.isTargetAtSafeSpot(m);
          boolean field = false;
          // Field revive needs the mob within acquire range. Its attacker must be gone, out of
          // sight in both directions and beyond 32 blocks, or the hurt cooldown must have lapsed.
          // Example: cooldown 40, hurt 50 ticks ago gives 50 > 40, so it is allowed. Finally this
          // mob must be the closest eligible reviver.
          if (!safe && d2 <= acquire * acquire) {
            boolean threatActive = false;
            try {
              LivingEntity attacker = m.m_21188_();
              threatActive = attacker != null && attacker.m_6084_();
              if (threatActive) {
                double ad2 = Double.MAX_VALUE;
                try {
                  ad2 = attacker.m_20280_(m);
                } catch (Throwable ignored) {
                  ad2 = Double.MAX_VALUE;
                }
                boolean los = false;
                try {
                  if (attacker instanceof Mob am) {
                    los =
                        DetectionUtil.hasSmartLineOfSight(am, m)
                            || DetectionUtil.hasSmartLineOfSight(m, attacker);
                  } else {
                    los = DetectionUtil.hasSmartLineOfSight(m, attacker);
                  }
                } catch (Throwable ignored) {
                  los = false;
                }
                threatActive = los || ad2 <= 32.0 * 32.0;
              }
            } catch (Throwable ignored) {
              threatActive = false;
            }

            if (hurtCooldown > 0 && threatActive) {
              try {
                int last = m.m_21213_();
                field = (m.f_19797_ - last) > hurtCooldown;
              } catch (Throwable ignored) {
                // If the hurt timestamp cannot be read, the candidate is treated as not recently
                // hurt.
                field = true;
              }
            } else {
              field = true;
            }

            if (field) field = this.isClosestEligibleReviverFor(m, teamId, acquire);
          }
          if (!safe && !field) continue;
          if (d2 < bestD2) {
            bestD2 = d2;
            best = m;
          }
        }
      }
      // Same rules as the cache loop; the Mob query already filtered out this mob and entities
      // failing m_6084_.
      for (Mob m : mobIter) {
        if (TrainingIsolation.shouldDenyCrossArenaInteraction(this.mob, m)) continue;
        if (TeamManager.getTeamId(m.m_20148_()) != teamId) continue;
        if (!TeamParticipationPolicy.canBeRevived(m)) continue;
        if (!DownedManager.isEligible(m) || !DownedManager.isDowned(m)) continue;

        double d2 = this.mob.m_20280_(m);
        boolean safe = this.isTargetAtSafeSpot(m);
        boolean field = false;
        if (!safe && d2 <= acquire * acquire) {
          // 规则：倒地单位近期受到有效威胁伤害时不允许临战救援；
          // 只允许“最近”的单位执行临战救援，其余一律不救援。
          boolean threatActive = false;
          try {
            LivingEntity attacker = m.m_21188_();
            threatActive = attacker != null && attacker.m_6084_();
            if (threatActive) {
              double ad2 = Double.MAX_VALUE;
              try {
                ad2 = attacker.m_20280_(m);
              } catch (Throwable ignored) {
                ad2 = Double.MAX_VALUE;
              }
              boolean los = false;
              try {
                if (attacker instanceof Mob am) {
                  los =
                      DetectionUtil.hasSmartLineOfSight(am, m)
                          || DetectionUtil.hasSmartLineOfSight(m, attacker);
                } else {
                  los = DetectionUtil.hasSmartLineOfSight(m, attacker);
                }
              } catch (Throwable ignored) {
                los = false;
              }

              threatActive = los || ad2 <= 32.0 * 32.0;
            }
          } catch (Throwable ignored) {
            threatActive = false;
          }

          if (hurtCooldown > 0 && threatActive) {
            try {
              int last = m.m_21213_();
              field = (m.f_19797_ - last) > hurtCooldown;
            } catch (Throwable ignored) {
              field = true;
            }
          } else {
            field = true;
          }

          if (field) field = this.isClosestEligibleReviverFor(m, teamId, acquire);
        }
        if (!safe && !field) continue;
        if (d2 < bestD2) {
          bestD2 = d2;
          best = m;
        }
      }

      // Players use the stricter shared helper, whose sight test only checks from a Mob attacker
      // toward the player.
      for (Player p : level.m_6907_()) {
        if (p == null || !p.m_6084_()) continue;
        if (TrainingIsolation.shouldDenyCrossArenaInteraction(this.mob, p)) continue;
        if (TeamManager.getTeamId(p.m_20148_()) != teamId) continue;
        if (!TeamParticipationPolicy.canBeRevived(p)) continue;
        if (!PlayerReviveCompat.isPlayerBleeding(p)) continue;
        double d2 = this.mob.m_20280_(p);
        boolean safe = this.isTargetAtSafeSpot(p);
        boolean field = false;
        if (!safe && d2 <= acquire * acquire) {
          if (wasRecentlyHurtAsFieldTarget(p, hurtCooldown)) {
            field = false;
          } else {
            field = this.isClosestEligibleReviverFor(p, teamId, acquire);
          }
        }
        if (!safe && !field) continue;
        if (d2 < bestD2) {
          bestD2 = d2;
          best = p;
        }
      }
      return best;
    } else return null;
  }

  /**
   * 判断一个救援单位是否“近期受到威胁伤害”。
   *
   * <p>近期受伤且攻击者为敌对、未知队伍或暗中敌对的同盟时视为威胁；攻击者为同队或普通同盟时不算威胁；
   * 攻击者已不存在或已死亡时仍视为威胁。
   */
  private static boolean wasRecentlyHurtByThreat(Mob m, int teamId, int hurtCooldown) {
    // The time check uses f_19797_ minus m_21213_. Example: cooldown 40, value 30 counts as
    // recent. If the timestamp read throws, the result is false. Team 0 is never treated as
    // allied.
    if (m == null) return false;
    if (hurtCooldown <= 0) return false;
    int last = Integer.MIN_VALUE;
    try {
      last = m.m_21213_();
    } catch (Throwable ignored) {
      last = Integer.MIN_VALUE;
    }
    if (last == Integer.MIN_VALUE) return false;
    if ((m.f_19797_ - last) > hurtCooldown) return false;

    LivingEntity attacker = null;
    try {
      attacker = m.m_21188_();
    } catch (Throwable ignored) {
      attacker = null;
    }
    if (attacker == null || !attacker.m_6084_()) return true;

    try {
      int attackerTeam = TeamManager.getTeamId(attacker.m_20148_());
      if (attackerTeam == teamId) return false;
      if (teamId != 0
          && attackerTeam != 0
          && AllianceManager.isAllied(teamId, attackerTeam)
          && !AllianceManager.isSecretHostile(teamId, attackerTeam)) {
        return false;
      }
      return true;
    } catch (Throwable ignored) {
      return true;
    }
  }

  /**
   * Re-checks the field-revive conditions for a held or fast-path target: same team, downed or
   * bleeding, within acquire range, not under threat, and this mob closest. A distance read that
   * throws skips only the range test.
   */
  private boolean isFieldReviveTarget(LivingEntity t, int teamId) {
    if (t == null) return false;
    try {
      if (TeamManager.getTeamId(t.m_20148_()) != teamId) return false;
    } catch (Throwable ignored) {
      return false;
    }
    if (t instanceof Player p) {
      try {
        if (!PlayerReviveCompat.isPlayerBleeding(p)) return false;
      } catch (Throwable ignored) {
        return false;
      }
    } else {
      try {
        if (!DownedManager.isEligible(t) || !DownedManager.isDowned(t)) return false;
      } catch (Throwable ignored) {
        return false;
      }
    }

    double acquire = 10.0;
    try {
      acquire = (Double) TeamConfig.COMMON.downedFieldReviveAcquireRange.get();
    } catch (Throwable ignored) {}
    if (!(acquire > 0.0) || Double.isNaN(acquire) || Double.isInfinite(acquire)) acquire = 10.0;

    // 限距 acquire 格内
    try {
      if (this.mob.m_20280_(t) > acquire * acquire) return false;
    } catch (Throwable ignored) {}

    // 近期正被威胁打，则不允许临战抢救。
    int hurtCooldown = getFieldReviveTargetHurtCooldownTicks();
    if (wasRecentlyHurtAsFieldTarget(t, hurtCooldown)) return false;

    // 最近原则
    return this.isClosestEligibleReviverFor(t, teamId, acquire);
  }

  /**
   * Returns false if another same-team mob that can revive, is not downed and is not under threat
   * stands closer to the downed entity. The margin is 1e-4 in squared distance, so exact ties let
   * both mobs pass, and the ReviveManager claim then decides.
   */
  private boolean isClosestEligibleReviverFor(LivingEntity downed, int teamId, double acquireRange) {
    if (downed == null) return true;
    if (this.mob.m_9236_() instanceof ServerLevel level) {
      int hurtCooldown = getFieldReviveTargetHurtCooldownTicks();

      double myD2 = Double.MAX_VALUE;
      try {
        myD2 = this.mob.m_20280_(downed);
      } catch (Throwable ignored) {
        myD2 = Double.MAX_VALUE;
      }

      AABB box;
      try {
        // The search box is centred on the downed entity, since competitors are measured by their
        // distance to it rather than to this mob.
        box = downed.m_20191_().m_82400_(acquireRange);
      } catch (Throwable ignored) {
        box = this.mob.m_20191_().m_82400_(acquireRange);
      }
      boolean useTickCache = false;
      try {
        useTickCache = (Boolean) TeamConfig.COMMON.perfEnabled.get()
            && (Boolean) TeamConfig.COMMON.perfTickEntityCacheEnabled.get();
      } catch (Throwable ignored) {
        useTickCache = false;
      }
      java.util.List<? extends LivingEntity> living;
      if (useTickCache) {
        living = com.example.teammanagement.perf.TickEntityQueryCache.getLiving(level, downed.m_20182_(), acquireRange, 16, 512);
      } else {
        living =
            level.m_6443_(
                Mob.class, box, e -> e != null && e.m_6084_() && e != this.mob);
      }
      for (LivingEntity le : living) {
        if (!(le instanceof Mob other)) continue;
        if (other == this.mob || !other.m_6084_()) continue;
        // Cache results are by radius, so the box test is applied only on that path.
        if (useTickCache && !other.m_20191_().m_82381_(box)) continue;

        try {
          if (TeamManager.getTeamId(other.m_20148_()) != teamId) continue;
        } catch (Throwable ignored) {
          continue;
        }

        // 统一参战筛选：非参战不参与“最近救援单位”判定。
        if (!TeamParticipationPolicy.canRevive(other)) continue;

        // 参与救援的单位必须未倒地
        try {
          if (DownedManager.isEligible(other) && DownedManager.isDowned(other)) continue;
        } catch (Throwable ignored) {
          continue;
        }

        // 近期受到威胁攻击的单位不参与判定
        if (wasRecentlyHurtByThreat(other, teamId, hurtCooldown)) continue;

        double od2 = Double.MAX_VALUE;
        try {
          od2 = other.m_20280_(downed);
        } catch (Throwable ignored) {
          od2 = Double.MAX_VALUE;
        }

        // 若存在更近的救援单位，则本单位不允许为该倒地单位执行临战救援。
        if (od2 + 1e-4 < myD2) return false;
      }

      return true;
    }
    return true;
  }

  /**
   * Falls back to 40 ticks if the config read or cast fails; the value is not clamped here.
   */
  private static int getReviveTicks() {
    try {
      return (Integer) TeamConfig.COMMON.downedReviveTicks.get();
    } catch (Throwable ignored) {
      return 40;
    }
  }

  /**
   * Falls back to 3.5 blocks if the config read fails.
   */
  private static double getReviveRange() {
    try {
      return (Double) TeamConfig.COMMON.downedReviveRange.get();
    } catch (Throwable ignored) {
      return 3.5;
    }
  }

  /**
   * Clamps to 0.75–1.5. Example: range 3.5 gives 1.5, range 1.0 gives 1.0, an invalid range uses
   * 3.5 and so 1.5.
   */
  private static double getCloseContactRange(double reviveRange) {
    double range = reviveRange > 0.0 && !Double.isNaN(reviveRange) && !Double.isInfinite(reviveRange)
        ? reviveRange
        : 3.5;
    return Math.max(0.75, Math.min(1.5, range));
  }

  /**
   * Half the range clamped to 0.75–1.25. Example: 3.5 gives 1.75 and is capped at 1.25, 2.0 gives
   * 1.0.
   */
  private static double getApproachOffset(double reviveRange) {
    double range = reviveRange > 0.0 && !Double.isNaN(reviveRange) && !Double.isInfinite(reviveRange)
        ? reviveRange
        : 3.5;
    return Math.max(0.75, Math.min(1.25, range * 0.5));
  }

  /**
   * Non-positive, NaN or infinite configured values fall back to 64, matching findTarget.
   */
  private static double getSeekRange() {
    try {
      double scan = (Double) TeamConfig.COMMON.downedAllyReviveSeekRange.get();
      if (!(scan > 0.0) || Double.isNaN(scan) || Double.isInfinite(scan)) return 64.0;
      return scan;
    } catch (Throwable ignored) {
      return 64.0;
    }
  }

  /**
   * At least 1 tick, so the countdowns that re-arm from it stay positive.
   */
  private static int getScanIntervalTicks() {
    try {
      return Math.max(1, (Integer) TeamConfig.COMMON.downedAllyReviveScanIntervalTicks.get());
    } catch (Throwable ignored) {
      return Math.max(1, SCAN_COOLDOWN_TICKS);
    }
  }

  /**
   * Negative config values become 0, which disables every hurt-cooldown test that reads this.
   */
  private static int getFieldReviveTargetHurtCooldownTicks() {
    try {
      int v = (Integer) TeamConfig.COMMON.downedFieldReviveTargetHurtCooldownTicks.get();
      return Math.max(0, v);
    } catch (Throwable ignored) {
      return 40;
    }
  }
}
