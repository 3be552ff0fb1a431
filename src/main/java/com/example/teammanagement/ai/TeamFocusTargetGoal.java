/*
 * Keeps a team mob locked onto its team's active ping target, held by TeamPingManager. m_8036_ and
 * m_8045_ run the same chain of gates: offscreen mode, the reviving lock tag, squad participation,
 * retreat or ambush orders, target validity and, optionally, visibility. They then cache the
 * target, its UUID and whether a player set it. m_8056_ and m_8037_ push that cached entity
 * through m_6710_ and m_24960_. An entity the mob already holds is replaced only when smart
 * switching is on, the ping came from a player and a per-mob cooldown stamp in persistent NBT has
 * passed.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.compat.PlayerReviveCompat;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.orders.TeamPingManager;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamParticipationPolicy;
import com.example.teammanagement.training.TrainingIsolation;
import com.example.teammanagement.util.NbtKeys;
import com.example.teammanagement.util.SuppressionDummyUtil;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/**
 * 玩家标点/集火：强制集合发号施令中的集火目标。
 */
public class TeamFocusTargetGoal extends Goal {

    private final Mob mob;

    /**
     * Filled by both gate methods and cleared by m_8041_. While it is null, m_8056_ and m_8037_
     * return at once.
     */
    private LivingEntity focusTarget;

    /** 当前集火目标 UUID（用于在实体刷新/引用变化时保持一致）。 */
    private UUID focusUuid;

    /** 该实体所属队伍ID（大于 0 时有效）。 */
    private int teamId;

    /** 当前集火目标是否来自玩家标点。 */
    private boolean focusFromPlayer;

    /** 队伍改目标冷却冻结：下次允许“主动改目标”的 gameTick。 */
    private static final String TAG_FOCUS_SWITCH_UNTIL = "TM_FocusSwitchUntil";

    public TeamFocusTargetGoal(Mob mob) {
        this.mob = mob;
        // Only Flag.LOOK is passed, which matches the m_24960_ call made on each tick.
        this.m_7021_(EnumSet.of(Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // Every failed gate below returns false. Optional checks that throw are swallowed and
        // treated as passed.
        if (this.mob.m_9236_().m_5776_()) return false;

        // 离屏时交由原版选敌
        try { if (OffscreenAiUtil.shouldUseVanillaTargeting(this.mob)) return false; } catch (Throwable ignored) { }

        if (!TeamConfig.COMMON.enableTeamPingSystem.get()) return false;

        // 正在通用倒地复活强制锁定时，禁止执行“玩家标点/集火”修改 TargetSelector。
        try {
            if (this.mob.m_19880_().contains("tm_reviving_lock")) {
                return false;
            }
        } catch (Throwable ignored) {
            // ignore
        }

        // 不参与队伍系统的实体不接入玩家标点/集火
        if (!TeamParticipationPolicy.isSquadParticipant(this.mob)) {
            return false;
        }

        // Stored on the goal and reused by the other three methods. m_8045_ never re-reads it, so
        // a team change during a focus is seen only at the next entry check.
        this.teamId = TeamManager.getTeamId(this.mob.m_20148_());
        if (this.teamId <= 0) return false;

        // 队伍规模达到阈值后禁用标点系统
        try {
            int disableAt = TeamConfig.COMMON.pingDisableWhenTeamSizeAtLeast.get();
            // Example: with disableAt 6, a team of six or more members skips pings. A value of 0
            // or less turns this cap off.
            if (disableAt > 0 && TeamManager.getTeamSize(this.teamId) >= disableAt) {
                return false;
            }
        } catch (Throwable ignored) {
            // config not ready => ignore
        }

        // 撤退/伏击指令下不执行“玩家标点/集火”
        TeamOrders.Order o = TeamOrders.getOrder(this.teamId);
        if (o == TeamOrders.Order.RETREAT || o == TeamOrders.Order.AMBUSH) {
            return false;
        }

        boolean fromPlayer = false;
        LivingEntity active = TeamPingManager.getActiveTargetEntity(this.teamId);
        // If the source lookup throws, the ping counts as not from a player. That keeps passive
        // filtering on and blocks overriding.
        try { fromPlayer = TeamPingManager.isActiveTargetFromPlayer(this.teamId); } catch (Throwable ignored) { fromPlayer = false; }
        if (active == null || !isValidTarget(active, this.teamId, fromPlayer)) return false;

        // 可选：要求目标可见
        if (requiresVisibility()) {
            if (!DetectionUtil.isSeenBy(this.mob, active)) return false;

            // 记录“最后可见时间”
            try {
                long gt = this.mob.m_9236_().m_46467_();
                // Records the game time at which this mob saw the ping target, for
                // TeamPingManager's use.
                TeamPingManager.noteActiveTargetSeen(teamId, active, gt);
            } catch (Throwable ignored) {
                // ignore
            }
        }

        // 已有其他合法目标时，仅在允许切换时接管
        LivingEntity cur = this.mob.m_5448_();
        // The mob's existing entity blocks the takeover only when it is alive, differs from the
        // ping and is itself valid under passive filtering. A dead or invalid one is overwritten
        // freely.
        if (cur != null && cur.m_6084_() && cur != active && isValidTarget(cur, this.teamId, false)) {
            if (!canOverrideCurrentTarget(fromPlayer)) {
                return false;
            }
        }

        // The UUID is kept so m_8045_ can tell whether the team's ping still names the same
        // entity.
        this.focusTarget = active;
        this.focusUuid = active.m_20148_();
        this.focusFromPlayer = fromPlayer;
        return true;
    }

    @Override
    public void m_8056_() {
        if (this.focusTarget == null) return;
        LivingEntity cur = this.mob.m_5448_();
        // While override is denied, a valid entity the mob already holds is left in place for this
        // call.
        if (cur != null && cur.m_6084_() && cur != this.focusTarget && isValidTarget(cur, this.teamId, false)) {
            if (!canOverrideCurrentTarget(this.focusFromPlayer)) {
                return;
            }
        }
        // The write happens only when cur is not already a valid focus, so the cooldown stamp is
        // refreshed on real switches rather than on every call.
        if (cur == null || !cur.m_6084_() || cur != this.focusTarget || !isValidTarget(cur, this.teamId, false)) {
            this.mob.m_6710_(this.focusTarget);
            this.mob.m_21561_(true);
            noteSwitchCooldown();
        }
        // Any exception from the look call is dropped, so a failure there never aborts the goal.
        try { this.mob.m_21563_().m_24960_(this.focusTarget, 30.0f, 30.0f); } catch (Throwable ignored) {}
    }

    @Override
    public boolean m_8045_() {
        // Without a UUID cached by the entry check, the goal cannot continue.
        if (this.focusUuid == null) return false;

        try { if (OffscreenAiUtil.shouldUseVanillaTargeting(this.mob)) return false; } catch (Throwable ignored) { }

        // 倒地强制锁定期间，停止继续维持“集火目标”。
        try {
            if (this.mob.m_19880_().contains("tm_reviving_lock")) {
                return false;
            }
        } catch (Throwable ignored) {
            // ignore
        }

        if (!TeamParticipationPolicy.isSquadParticipant(this.mob)) {
            return false;
        }

        // 撤退/伏击指令下停止继续维持“集火目标”
        TeamOrders.Order order = TeamOrders.getOrder(this.teamId);
        if (order == TeamOrders.Order.RETREAT || order == TeamOrders.Order.AMBUSH) {
            return false;
        }

        boolean fromPlayer = false;
        LivingEntity current = TeamPingManager.getActiveTargetEntity(this.teamId);
        if (current == null || !current.m_6084_()) return false;
        // A new ping names a different UUID, which ends this run so the entry check can take the
        // new target.
        if (!this.focusUuid.equals(current.m_20148_())) return false;

        try { fromPlayer = TeamPingManager.isActiveTargetFromPlayer(this.teamId); } catch (Throwable ignored) { fromPlayer = false; }

        // The ping's source is re-read on each call, so passive filtering follows the current ping
        // rather than the cached one.
        if (!isValidTarget(current, this.teamId, fromPlayer)) return false;

        if (requiresVisibility()) {
            if (!DetectionUtil.isSeenBy(this.mob, current)) return false;

            // 记录“最后可见时间”
            try {
                long gt = this.mob.m_9236_().m_46467_();
                TeamPingManager.noteActiveTargetSeen(teamId, current, gt);
            } catch (Throwable ignored) {
                // ignore
            }
        }

        LivingEntity cur = this.mob.m_5448_();
        if (cur != null && cur.m_6084_() && cur != current && isValidTarget(cur, this.teamId, false)) {
            if (!canOverrideCurrentTarget(fromPlayer)) {
                return false;
            }
        }

        // The UUID stays the same but the reference is refreshed to the entity TeamPingManager
        // returns now.
        this.focusTarget = current;
        this.focusFromPlayer = fromPlayer;
        return true;
    }

    @Override
    public void m_8037_() {
        if (this.focusTarget == null) return;
        LivingEntity cur = this.mob.m_5448_();
        // Repeats the steps of m_8056_ on each call, so an entity swapped in by other code is
        // taken back once override is allowed.
        if (cur != null && cur.m_6084_() && cur != this.focusTarget && isValidTarget(cur, this.teamId, false)) {
            if (!canOverrideCurrentTarget(this.focusFromPlayer)) {
                return;
            }
        }
        if (cur == null || !cur.m_6084_() || cur != this.focusTarget || !isValidTarget(cur, this.teamId, false)) {
            this.mob.m_6710_(this.focusTarget);
            this.mob.m_21561_(true);
            noteSwitchCooldown();
        }
        try { this.mob.m_21563_().m_24960_(this.focusTarget, 30.0f, 30.0f); } catch (Throwable ignored) {}
    }

    @Override
    public void m_8041_() {
        // teamId is kept; the next entry check overwrites it.
        this.focusTarget = null;
        this.focusUuid = null;
        this.focusFromPlayer = false;
    }

    private boolean requiresVisibility() {
        try {
            // If the config read fails, visibility is required.
            return TeamConfig.COMMON.pingFocusRequiresVisibility.get();
        } catch (Throwable ignored) {
            // 配置不可用时默认要求可见
            return true;
        }
    }

    private boolean isValidTarget(LivingEntity target, int teamId, boolean allowPassiveTargeting) {
        // Pings naming dead or null entities are rejected here, before any team lookup.
        if (target == null || !target.m_6084_()) return false;

        // 训练场隔离：跨场地的单位不可互为目标。
        if (TrainingIsolation.shouldDenyCrossArenaInteraction(this.mob, target)) {
            return false;
        }

        if (target instanceof Player pl) {
            if (pl.m_5833_() || pl.m_7500_()) return false;

            if (PlayerReviveCompat.shouldIgnoreBleedingPlayerAsMobTarget(pl)) {
                return false;
            }
        }

        if (SuppressionDummyUtil.isSuppressionDummy(target)) {
            return false;
        }

        // Example: for teamId 3, a target with id -4 is skipped. Integer.MIN_VALUE is rejected
        // outright, and an equal id means a teammate.
        int tt = TeamManager.getTeamId(target.m_20148_());

        // 与本队对应的负编号（-(teamId + 1)）单位不互相攻击
        if (teamId > 0 && tt == -(teamId + 1)) {
            return false;
        }

        if (tt == Integer.MIN_VALUE) return false;
        if (tt == teamId) return false;

        // 同盟过滤：同盟友军默认不攻击；暗线敌对覆盖并允许攻击。
        if (tt != 0 && AllianceManager.isAllied(teamId, tt)) {
            if (!AllianceManager.isSecretHostile(teamId, tt)) {
                return false;
            }
        }

        // 未放开被动目标时，跳过无队伍的目标
        try {
            // An id of 0 means no team. Player pings pass allowPassiveTargeting as true and bypass
            // this check, so a player can focus unteamed mobs.
            if (!allowPassiveTargeting && TeamConfig.COMMON.preventPassiveTargeting.get() && tt == 0) {
                return false;
            }
        } catch (Throwable ignored) {
            // config not ready => ignore
        }

        return true;
    }

    private boolean canOverrideCurrentTarget(boolean fromPlayerFocus) {
        boolean enabled = false;
        int cooldownTicks = 0;
        try {
            enabled = TeamConfig.COMMON.pingSmartSwitchEnabled.get();
            cooldownTicks = TeamConfig.COMMON.pingSmartSwitchCooldownTicks.get();
        } catch (Throwable ignored) {
            enabled = false;
            cooldownTicks = 0;
        }
        // With smart switching off, or the config unreadable, a held valid entity is never
        // replaced.
        if (!enabled) return false;
        // 仅“玩家标点”的集火可切换当前目标
        if (!fromPlayerFocus) return false;

        long now = 0L;
        // If the time read fails, now is 0, which still passes a missing stamp.
        try { now = this.mob.m_9236_().m_46467_(); } catch (Throwable ignored) { now = 0L; }
        try {
            CompoundTag tag = NbtKeys.persistent(this.mob);
            long until = tag.m_128454_(TAG_FOCUS_SWITCH_UNTIL);
            // A stamp of 0 or less means no cooldown. Example: with a stamp of 1200, now 1150
            // denies and now 1200 allows. Any NBT failure allows the switch.
            return until <= 0L || now >= until;
        } catch (Throwable ignored) {
            return true;
        }
    }

    private void noteSwitchCooldown() {
        int cooldownTicks = 0;
        try {
            cooldownTicks = TeamConfig.COMMON.pingSmartSwitchCooldownTicks.get();
        } catch (Throwable ignored) {
            cooldownTicks = 0;
        }
        // A cooldown of 0 or less writes nothing, so an earlier stamp is left as it was.
        if (cooldownTicks <= 0) return;

        long now = 0L;
        try { now = this.mob.m_9236_().m_46467_(); } catch (Throwable ignored) { now = 0L; }
        try {
            CompoundTag tag = NbtKeys.persistent(this.mob);
            // Example: now 1000 with a cooldown of 40 stores 1040, so overrides resume from tick
            // 1040.
            tag.m_128356_(TAG_FOCUS_SWITCH_UNTIL, now + cooldownTicks);
        } catch (Throwable ignored) {
            // ignore
        }
    }
}
