/*
 * At the end of each server-side projectile tick, finds training-participant mobs that the
 * projectile's next-tick path passes close to without touching, and credits them an evasion reward
 * in TacticalCortex. The path is approximated by the segment from the current position to position
 * plus velocity. Mobs are searched in that segment's box widened by 2 blocks, and any mob within
 * 1.5 blocks of the segment earns a reward. The reward grows as the gap shrinks, is paid only if
 * the mob is moving, and gets a bonus when the mob moves against the projectile. Projectiles
 * without an owner are skipped.
 */
package com.example.teammanagement.mixin;

import com.example.teammanagement.cortex.TacticalCortex;
import com.example.teammanagement.training.TrainingIsolation;

import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 弾丸回避報酬検出Mixin
 * 
 * 弾丸の軌道からMobへの距離を毎tick計測し、
 * 回避成功（近距離通過）を検出してTacticalCortexに報酬を付与する。
 */
@Mixin(Projectile.class)
public abstract class ProjectileEvasionMixin {
    
    // 回避判定の近接閾値（この距離内を通過した場合に回避報酬）
    private static final double NEAR_MISS_THRESHOLD = 1.5;
    
    // 基本報酬量（近接度に比例）
    private static final double NEAR_MISS_REWARD_BASE = 0.5;
    
    // Mobの移動量（二乗）がこれ未満なら静止とみなす
    private static final double MIN_MOVEMENT_THRESHOLD = 0.01;
    
    // 1回あたりの最大報酬上限
    private static final double MAX_EVASION_REWARD_PER_TICK = 2.0;
    
    @Inject(method = "tick", at = @At("TAIL"))
    private void tm_detectNearMiss(CallbackInfo ci) {
        Projectile projectile = (Projectile) (Object) this;
        Level level = projectile.m_9236_();
        
        // クライアントでは処理しない
        if (level.m_5776_()) return;
        
        // 発射者がいない弾丸はスキップ
        if (projectile.m_19749_() == null) {
            return;
        }
        
        Vec3 projPos = projectile.m_20182_();
        Vec3 projVel = projectile.m_20184_();
        
        // 弾丸の次tick位置を予測（線分計算用）
        Vec3 projNextPos = projPos.m_82549_(projVel);
        
        // 弾丸の移動範囲 + マージンでMobを検索
        AABB searchBox = new AABB(projPos, projNextPos).m_82400_(2.0);
        
        // Widening by 2.0 exceeds the 1.5 threshold, so any mob whose position lies within the
        // threshold of the segment also lies inside this box and is returned.
        List<Mob> nearby = level.m_45976_(Mob.class, searchBox);
        
        for (Mob mob : nearby) {
            // 発射者自身は除外
            if (mob == projectile.m_19749_()) continue;
            // すでに死んでいるMobは報酬対象外
            if (mob.m_21224_()) continue;
            // 訓練参加者のみ報酬対象
            if (!TrainingIsolation.isTrainingParticipant(mob)) continue;
            // 弾丸の軌道がMobの当たり判定に入る場合は命中であり回避ではない
            AABB mobBox = mob.m_20191_();
            // A mob whose box contains the start point, or is crossed by the segment, is treated
            // as hit rather than evaded and earns nothing.
            if (mobBox.m_82390_(projPos) || mobBox.m_82371_(projPos, projNextPos).isPresent()) continue;
            
            // 弾丸の線分からMobまでの最短距離を計算
            double distance = distanceToSegment(
                mob.m_20182_(), projPos, projNextPos);
            
            if (distance < NEAR_MISS_THRESHOLD) {
                // 報酬計算
                double reward = calculateEvasionReward(projectile, mob, distance);
                
                if (reward > 0) {
                    // Rewards are keyed by mob UUID and added on every tick the projectile passes
                    // close, so one projectile can credit the same mob on several consecutive
                    // ticks.
                    TacticalCortex.accumulateEvasionReward(mob.m_20148_(), reward);
                }
            }
        }
    }
    
    /**
     * 線分(a-b)から点pまでの最短距離
     */
    private static double distanceToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.m_82546_(a);
        Vec3 ap = p.m_82546_(a);
        // The value t is p's projection onto ab as a fraction of the segment's length, and
        // clamping it to [0,1] picks the nearest point on the segment. For example, a=(0,0,0),
        // b=(2,0,0) and p=(3,1,0) give t=1.5, which clamps to 1, so the closest point is (2,0,0)
        // and the distance is about 1.414.
        double t = ap.m_82526_(ab) / ab.m_82526_(ab);
        t = Mth.m_14008_(t, 0.0, 1.0);
        Vec3 closest = a.m_82549_(ab.m_82490_(t));
        return p.m_82554_(closest);
    }
    
    /**
     * 回避報酬の計算
     * 
     * 報酬 = (近接閾値 - 距離) * 基本量、弾丸の進行方向と逆向きに動いている場合は1.5倍
     * 
     * @param projectile 弾丸
     * @param mob 回避したMob
     * @param distance 弾丸の軌道からの距離
     * @return 回避報酬
     */
    private static double calculateEvasionReward(Projectile projectile, Mob mob, double distance) {
        Vec3 mobVel = mob.m_20184_();
        // A squared speed below 0.01, meaning a speed below 0.1 blocks per tick, counts as
        // standing still.
        if (mobVel.m_82556_() < MIN_MOVEMENT_THRESHOLD) {
            return 0.0; // ほぼ静止 → 回避行動ではない
        }
        
        Vec3 bulletDir = projectile.m_20184_().m_82541_();
        double dot = mobVel.m_82526_(bulletDir);
        // 近接度ベースの報酬（近いほど大きい）
        double reward = (NEAR_MISS_THRESHOLD - distance) * NEAR_MISS_REWARD_BASE;
        // A negative dot product means the mob's velocity points against the projectile's flight
        // direction. For example, a distance of 0.5 gives (1.5 - 0.5) * 0.5 = 0.5, which this
        // multiplier raises to 0.75.
        if (dot < 0.0) {
            reward *= 1.5;
        }
        
        // 上限クリップ
        return Math.min(reward, MAX_EVASION_REWARD_PER_TICK);
    }
}
