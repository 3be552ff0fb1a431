/*
 * Runs one timed movement ability at a time for a single mob, chosen from the current tactical
 * cortex decision. The start check maps that decision to an ability and gates it with a per-entity
 * cooldown kept in a static map that every instance shares. It also fixes a direction or a goal
 * position. The per-tick method then calls the matching execute method, counts ticks and clears
 * all ability state once the configured or fixed duration is reached. The continuation check drops
 * the ability when combat movement is disallowed, the mob is downed or tagged tm_reviving_lock, or
 * m_5448_ returns null.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.cortex.TacticalCortex;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.team.TeamParticipationPolicy;

import java.util.EnumSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * 执行战术皮层选择的移动能力。
 * 冷却时间由配置中的参数控制。
 */
public class MovementAbilityGoal extends Goal {
    private final Mob mob;
    /**
     * Null means idle; any non-null value makes the start check succeed at once and is what the
     * continuation check reports.
     */
    private AbilityType currentAbility = null;
    /**
     * Execute methods see 0 on their first tick because the increment follows the dispatch.
     */
    private int abilityTicks = 0;

    // 根据实体ID跟踪冷却 - 首次访问时创建 - 不限制大小
    private static final Map<UUID, CooldownState> COOLDOWNS = new ConcurrentHashMap<>();

    /**
     * Game-time stamps of each ability's last activation; all start at 0, so a first use passes
     * once world time reaches the cooldown.
     */
    private static class CooldownState {
        long lastSlideTime = 0;
        long lastBhopTime = 0;
        long lastClimbTime = 0;
        long lastVaultTime = 0;
    }

    public enum AbilityType {
        SLIDE, BHOP, CLIMB, VAULT
    }

    // Bhop状态
    private Vec3 bhopDirection = null;
    /**
     * Bhop re-picks its sideways direction on ticks 0, 8, 16 and so on.
     */
    private final int bhopChangeInterval = 8; // 每8刻改变方向

    // 滑铲状态
    private Vec3 slideDirection = null;

    // 翻越状态
    private Vec3 vaultDirection = null;

    // 攀爬状态
    private BlockPos targetHighGround = null;

    public MovementAbilityGoal(Mob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.JUMP));
    }

    @Override
    public boolean m_8036_() {
        if (!TeamParticipationPolicy.canUseCombatMovement(mob)) {
            currentAbility = null;
            return false;
        }
        // A running ability keeps the goal active without consulting the cortex or cooldowns
        // again.
        if (currentAbility != null) return true;

        TacticalCortex.CortexAction decision = TacticalCortex.getCurrentDecision(mob);
        if (decision == null) return false;

        long now = mob.m_9236_().m_46467_();
        // Keyed by m_20148_, so the stamps outlive this goal instance until clearCooldowns removes
        // the entry.
        CooldownState cooldowns = COOLDOWNS.computeIfAbsent(mob.m_20148_(), k -> new CooldownState());

        switch (decision) {
            case SLIDE -> {
                int interval = TeamConfig.COMMON.gunTacticalSlideInterval.get();
                // Example: interval 40, last slide at 100, now 139 gives 39 < 40 and fails; at 140
                // it passes.
                if (canActivate(now, cooldowns.lastSlideTime, interval)) {
                    currentAbility = AbilityType.SLIDE;
                    abilityTicks = 0;
                    // The stamp is taken at activation, so the cooldown counts from the start of
                    // the ability, not its end.
                    cooldowns.lastSlideTime = now;
                    // 确定滑铲方向
                    if (mob.m_5448_() != null) {
                        // Unit vector from the mob toward the m_5448_ entity, or m_20154_ when
                        // there is none; its y part is later discarded by the (x, 0, z) scaling.
                        slideDirection = mob.m_5448_().m_20182_().m_82546_(mob.m_20182_()).m_82541_();
                    } else {
                        slideDirection = mob.m_20154_();
                    }
                    return true;
                }
            }
            case BHOP -> {
                int cooldown = TeamConfig.COMMON.gunBhopCooldownTicks.get();
                if (canActivate(now, cooldowns.lastBhopTime, cooldown)) {
                    currentAbility = AbilityType.BHOP;
                    abilityTicks = 0;
                    cooldowns.lastBhopTime = now;
                    return true;
                }
            }
            case CLIMB_HIGH -> {
                // A cooldown of 0 means a climb can start on any check where no other ability is
                // running.
                if (canActivate(now, cooldowns.lastClimbTime, 0)) {
                    currentAbility = AbilityType.CLIMB;
                    abilityTicks = 0;
                    cooldowns.lastClimbTime = now;
                    return true;
                }
            }
            case VAULT -> {
                int cooldown = TeamConfig.COMMON.vaultCooldownTicks.get();
                // The cooldown and stamp are only consumed once an obstacle or stuck state is
                // confirmed, so a VAULT decision with neither is retried on the next check.
                if (canActivate(now, cooldowns.lastVaultTime, cooldown)) {
                    // 仅当确实被卡住或有障碍物时才翻越
                    if (ObstacleDetector.checkAhead(mob) != ObstacleDetector.ObstacleType.NONE || StuckDetector.isStuck(mob)) {
                        currentAbility = AbilityType.VAULT;
                        abilityTicks = 0;
                        cooldowns.lastVaultTime = now;
                        // 确定翻越方向
                        if (mob.m_5448_() != null) {
                            vaultDirection = mob.m_5448_().m_20182_().m_82546_(mob.m_20182_()).m_82541_();
                        } else {
                            vaultDirection = mob.m_20154_();
                        }
                        
                        // The cortex is told about a vault only when one actually starts.
                        com.example.teammanagement.cortex.TacticalCortex.recordVault(mob);
                        return true;
                    }
                }
            }
        }
        // Reached when the decision matches no case, the cooldown has not elapsed, or a vault
        // finds nothing to clear.
        return false;
    }

    @Override
    public boolean m_8045_() {
        if (!TeamParticipationPolicy.canUseCombatMovement(mob)) {
            currentAbility = null;
            return false;
        }
        try {
            // Any throwable from the downed check is swallowed so the remaining checks still run.
            if (DownedManager.isEnabled() && DownedManager.isDowned(mob)) {
                currentAbility = null;
                return false;
            }
        } catch (Throwable ignored) {}
        try {
            if (mob.m_19880_().contains("tm_reviving_lock")) {
                currentAbility = null;
                return false;
            }
        } catch (Throwable ignored) {}
        if (mob.m_5448_() == null) {
            currentAbility = null;
            return false;
        }
        return currentAbility != null;
    }

    @Override
    public void m_8041_() {
        // 结束时恢复站立姿态
        try {
            // Undoes the SWIMMING pose executeSlide sets each tick; any other pose is left alone.
            if (mob.m_20089_() == Pose.SWIMMING) {
                mob.m_20124_(Pose.STANDING);
            }
        } catch (Throwable ignored) {}
    }

    @Override
    public void m_8037_() {
        if (currentAbility == null) return;
        if (!TeamParticipationPolicy.canUseCombatMovement(mob)) {
            currentAbility = null;
            return;
        }
        switch (currentAbility) {
            case SLIDE -> executeSlide();
            case BHOP -> executeBhop();
            case CLIMB -> executeClimb();
            case VAULT -> executeVault();
        }
        abilityTicks++;
        if (currentAbility == null) return; // the ability ended itself this tick

        int maxDuration = switch (currentAbility) {
            case SLIDE -> TeamConfig.COMMON.gunTacticalSlideDuration.get();
            case BHOP -> TeamConfig.COMMON.gunBhopWindowTicks.get();
            case CLIMB -> 60;
            case VAULT -> 4;
        };

        // With a slide duration of 10, execute runs on ticks 0 to 9 and this reset fires right
        // after the tenth increment; a vault likewise runs ticks 0 to 3.
        if (abilityTicks >= maxDuration) {
            currentAbility = null;
            abilityTicks = 0;
            bhopDirection = null;
            slideDirection = null;
            vaultDirection = null;
            targetHighGround = null;
        }
    }

    private void executeSlide() {
        if (slideDirection == null) return;

        // 用高速向前推力模拟滑铲（无原版滑铲能力）
        Vec3 velocity = slideDirection.m_82542_(0.8, 0, 0.8);
        // The push is added to current velocity every tick rather than replacing it, so speed
        // builds over the slide.
        mob.m_20256_(mob.m_20184_().m_82549_(velocity));

        // 低姿态视觉效果
        try {
            mob.m_20124_(Pose.SWIMMING);
        } catch (Throwable ignored) {}
        // f_19789_ is zeroed on every slide tick.
        mob.f_19789_ = 0.0F;
    }

    private void executeBhop() {
        if (abilityTicks % bhopChangeInterval == 0) {
            if (mob.m_5448_() != null) {
                Vec3 toTarget = mob.m_5448_().m_20182_().m_82546_(mob.m_20182_()).m_82541_();
                // 侧移
                Vec3 perpendicular = new Vec3(-toTarget.f_82481_, 0, toTarget.f_82479_);
                // (x, z) becomes (-z, x), a sideways vector, and a random boolean may flip it:
                // toward (1, 0, 0) yields (0, 0, 1) or (0, 0, -1). With no m_5448_ entity the
                // previous direction is kept.
                if (mob.m_217043_().m_188499_()) perpendicular = perpendicular.m_82548_();
                bhopDirection = perpendicular;
            }
        }

        if (bhopDirection != null) {
            // 侧向推动
            Vec3 velocity = bhopDirection.m_82542_(0.3, 0, 0.3);
            mob.m_20256_(mob.m_20184_().m_82549_(velocity));

            // 在地面时每10刻跳跃
            if (abilityTicks % 10 == 0 && mob.m_20096_()) {
                // Only on ticks 0, 10, 20 and so on, and only while m_20096_ is true, is 0.3 added
                // upward.
                mob.m_20256_(mob.m_20184_().m_82520_(0, 0.3, 0));
            }
        }
    }

    private void executeClimb() {
        if (abilityTicks == 0) {
            // The search runs once per climb, on its first tick; a null result makes the climb
            // idle until its 60-tick limit.
            targetHighGround = findNearbyHighGround();
        }
        if (targetHighGround != null) {
            // Navigation toward the block centre at speed 1.2 is re-issued every tick of the
            // climb.
            mob.m_21573_().m_26519_(targetHighGround.m_123341_() + 0.5, targetHighGround.m_123342_(),
                                    targetHighGround.m_123343_() + 0.5, 1.2);
        }
    }

    private void executeVault() {
        if (vaultDirection == null) return;
        
        double speed = TeamConfig.COMMON.vaultForwardSpeed.get();

        // 翻越：跳高 + 向前推动
        switch (abilityTicks) {
            case 0 -> {
                // 开始跳跃
                mob.m_21569_().m_24901_();
                // 在跳跃时施加向前速度
                Vec3 velocity = vaultDirection.m_82542_(speed, 0, speed);
                // Tick 0 adds 0.42 upward plus the full configured forward speed on x and z.
                mob.m_20256_(mob.m_20184_().m_82520_(velocity.f_82479_, 0.42, velocity.f_82481_));
            }
            case 1, 2 -> {
                // 跳跃轨道中向前持续推动
                Vec3 airVelocity = vaultDirection.m_82542_(speed * 0.8, 0, speed * 0.8);
                // Ticks 1 and 2 keep pushing forward at 80% of that speed, with no extra lift.
                mob.m_20256_(mob.m_20184_().m_82520_(airVelocity.f_82479_, 0, airVelocity.f_82481_));
            }
            default -> {
                // 之后不再推动
            }
        }

        // 跳起后仍撞到墙
        if (abilityTicks >= 2 && mob.f_19862_) {
            // 结束能力
            currentAbility = null;
            // The per-tick method sees the null ability and returns before its duration check; its
            // increment leaves abilityTicks at 1 until the next activation resets it.
            abilityTicks = 0;
            vaultDirection = null;
        }

        // Aborts once m_20186_ is more than 3.0 below f_19791_.
        if (mob.m_20186_() < (mob.f_19791_ - 3.0)) {
            // 一刻内下落过多时中止
             currentAbility = null;
             abilityTicks = 0;
             vaultDirection = null;
        }
    }

    private BlockPos findNearbyHighGround() {
        BlockPos current = mob.m_20183_();
        BlockPos best = null;
        int bestHeight = current.m_123342_();

        // 在周围网格中搜索最高的可站立位置
        for (int dx = -16; dx <= 16; dx += 2) {
            for (int dz = -16; dz <= 16; dz += 2) {
                for (int dy = 1; dy <= 8; dy++) {
                    BlockPos pos = current.m_7918_(dx, dy, dz);
                    // Check if solid ground and air above
                    BlockState below = mob.m_9236_().m_8055_(pos.m_7495_());
                    // A candidate needs a block below that passes m_60804_ and a block at its own
                    // position that passes m_60795_.
                    if (!below.m_60804_(mob.m_9236_(), pos.m_7495_())) continue;
                    if (!mob.m_9236_().m_8055_(pos).m_60795_()) continue;

                    // 如果有目标，检查直线视线
                    if (mob.m_5448_() != null) {
                        // Sight is checked from one block above the candidate's centre to the
                        // m_146892_ point of the m_5448_ entity, ignoring fluids.
                        Vec3 from = new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5);
                        Vec3 to = mob.m_5448_().m_146892_();
                        try {
                            net.minecraft.world.phys.HitResult hit = mob.m_9236_().m_45547_(
                                new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, mob));
                            if (hit.m_6662_() == net.minecraft.world.phys.HitResult.Type.BLOCK) continue;
                        } catch (Throwable ignored) {
                            // A failed ray cast rejects the candidate rather than accepting it.
                            continue;
                        }
                    }

                    // Only strictly higher positions replace the best, so ties keep the first one
                    // found and null is returned when nothing is above the mob's current Y.
                    if (pos.m_123342_() > bestHeight) {
                        bestHeight = pos.m_123342_();
                        best = pos;
                    }
                }
            }
        }
        return best;
    }

    private boolean canActivate(long now, long lastTime, int cooldown) {
        // Example: now 500, lastTime 480, cooldown 20 gives 20 >= 20, so activation is allowed.
        return (now - lastTime) >= cooldown;
    }

    /**
     * 清除指定实体的冷却记录。
     */
    public static void clearCooldowns(UUID mobId) {
        // A null id is ignored; an unknown id is a no-op.
        if (mobId != null) {
            COOLDOWNS.remove(mobId);
        }
    }
}
