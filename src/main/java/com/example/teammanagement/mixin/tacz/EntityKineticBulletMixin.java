package com.example.teammanagement.mixin.tacz;

import com.example.teammanagement.cortex.TacticalCortex;
import com.example.teammanagement.training.TrainingIsolation;

import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * TACZ {@code EntityKineticBullet} 跨模组 Mixin.
 *
 * <p>检测运动中投射物对训练假人的近失靶（near-miss evasion），
 * 并为正在移动的训练假人累积闪避奖励。
 *
 * <p>目标方法: {@code com.tacz.guns.entity.EntityKineticBullet#onBulletTick()V}
 */
@Pseudo
@Mixin(targets = "com.tacz.guns.entity.EntityKineticBullet", remap = false)
public abstract class EntityKineticBulletMixin {

    /**
     * 近失靶检测距离（格）.
     *
     * <p>子弹路径在此距离内的训练假人被视为闪避目标。
     * 使用 1.5 格作为阈值代表"擦身而过但没有命中"（near-miss）。
     */
    private static final double NEAR_MISS_THRESHOLD = 1.5;

    /**
     * 闪避奖励基础值（每 tick），与距离阈值余量相乘.
     */
    private static final double NEAR_MISS_REWARD_BASE = 0.5;

    /**
     * 最小移动阈值 —— 单 tick 速度平方小于此视为静止假人.
     */
    private static final double MIN_MOVEMENT_THRESHOLD = 0.01;

    /**
     * 每 tick 近失奖励上限.
     */
    private static final double MAX_EVASION_REWARD_PER_TICK = 2.0;

    // ─────────────────────────────────────────────────────────────────────────
    // 核心注入点 —— 每 tick 检测近失靶
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * 每 tick 检测是否有训练假人在子弹移动路径上（或附近），
     * 若有则累积闪避奖励到 {@link TacticalCortex}.
     *
     * <p>检测逻辑: 在当前位置和下一 tick 预测位置之间构建碰撞箱并膨胀 2 格，
     * 查询其中的训练假人。
     *
     * <p>触发频率: 每个服务端子弹 tick。客户端侧直接跳过。
     *
     * @param ci CallbackInfo
     */
    @Inject(
            method = "onBulletTick",
            at = @At("HEAD"),
            remap = false
    )
    private void tm_detectNearMissTacz(CallbackInfo ci) {
        // The rest of this method only ever sees the bullet as a Projectile, so the mixin relies
        // on the target class being one.
        Projectile bullet = (Projectile) (Object) this;

        // 客户端不执行
        if (bullet.m_9236_().m_5776_()) {
            return;
        }

        // 没有 owner 的子弹跳过
        Entity owner = bullet.m_19749_();
        if (owner == null) {
            return;
        }

        // 计算子弹路径: 当前位置 → 下一 tick 预测位置
        Vec3 currentPos  = bullet.m_20182_();
        // This runs at the head of the tick method, so the segment is one tick of travel predicted
        // from the velocity held at that moment.
        Vec3 nextPos     = currentPos.m_82549_(bullet.m_20184_());

        // 构建路径碰撞盒 + 少量膨胀（捕捉"差一点"路径）
        AABB pathBox = new AABB(currentPos, nextPos).m_82400_(2.0);

        // The 2.0 inflation must stay at least NEAR_MISS_THRESHOLD. Any point within 1.5 of the
        // segment lies inside the segment's box grown by 1.5 on each axis, so a smaller inflation
        // would drop candidates before the distance test.
        List<Mob> nearbyMobs = bullet.m_9236_().m_45976_(
                Mob.class, pathBox);

        for (Mob mob : nearbyMobs) {
            // 跳过发射者本身
            if (mob == owner) continue;
            // 跳过已死亡实体
            if (mob.m_21224_()) continue;
            // 仅面向训练假人
            if (!TrainingIsolation.isTrainingParticipant(mob)) continue;

            // 计算假人到路径线段的最短距离
            double dist = distanceToSegment(mob.m_20182_(), currentPos, nextPos);

            // Distance is taken from the mob's position point, not its hitbox. A mob earns a
            // reward on every tick it stays near a path, and rewards from several bullets add up.
            if (dist < NEAR_MISS_THRESHOLD) {
                // 近失靶：假人在子弹附近但未被命中
                double reward = calculateEvasionReward(bullet, mob, dist);

                // Only positive rewards are passed on, and a mob below the movement threshold
                // yields 0.
                if (reward > 0) {
                    TacticalCortex.accumulateEvasionReward(mob.m_20148_(), reward);
                }
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // 辅助计算
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * 计算点到线段的最短欧氏距离.
     *
     * @param p 待测点
     * @param a 线段起点
     * @param b 线段终点
     */
    private static double distanceToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.m_82546_(a);
        Vec3 ap = p.m_82546_(a);
        // t is the projection of p onto the segment as a fraction of its length. Clamping to [0,
        // 1] keeps the nearest point between a and b, so a mob behind the start or past the end is
        // measured to that endpoint.
        double t = ap.m_82526_(ab) / ab.m_82526_(ab);
        t = Mth.m_14008_(t, 0.0, 1.0);
        Vec3 closest = a.m_82549_(ab.m_82490_(t));
        return p.m_82554_(closest);
    }

    /**
     * 计算近失闪避奖励.
     *
     * <p>奖励公式:
     * {@code reward = (NEAR_MISS_THRESHOLD - distance) × NEAR_MISS_REWARD_BASE}
     *
     * <p>示例:
     * <ul>
     *   <li>距离 1.2 格 → (1.5-1.2)×0.5 = 0.15</li>
     *   <li>距离 0.5 格 → (1.5-0.5)×0.5 = 0.50</li>
     *   <li>距离 0.1 格 → (1.5-0.1)×0.5 = 0.70</li>
     * </ul>
     *
     * <p>假人速度与子弹飞行方向点积为负时奖励 ×1.5，结果以
     * {@code MAX_EVASION_REWARD_PER_TICK} 封顶。
     */
    private static double calculateEvasionReward(Entity bullet, Mob mob, double distance) {
        // The threshold applies to squared speed, so 0.01 means the mob must move at least 0.1
        // blocks per tick.
        Vec3 mobVel = mob.m_20184_();

        // 静止假人不产生闪避奖励
        if (mobVel.m_82556_() < MIN_MOVEMENT_THRESHOLD) {
            return 0.0;
        }

        Vec3 bulletDir = bullet.m_20184_().m_82541_();

        // 点积 < 0 → 假人移动方向与子弹飞行方向相反
        double dot = mobVel.m_82526_(bulletDir);

        // 基础奖励
        double baseReward = (NEAR_MISS_THRESHOLD - distance) * NEAR_MISS_REWARD_BASE;

        // 反向奖励: 假人速度方向与子弹飞行方向夹角大于 90° 时加成
        if (dot < 0) {
            // Example: a mob at distance 0.5 moving against the bullet gets (1.5 - 0.5) × 0.5 ×
            // 1.5 = 0.75.
            baseReward *= 1.5;
        }

        // 封顶
        return Math.min(baseReward, MAX_EVASION_REWARD_PER_TICK);
    }
}
