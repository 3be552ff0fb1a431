/*
 * Reads the mob's current Path, or the blocks ahead of the mob, to decide on climbing or gap
 * jumping, and keeps no state of its own. getUpcomingClimbTarget looks a few nodes ahead for an
 * upward step, and isAtClimbEdge narrows that to a step within 1.5 blocks.
 * scanForCombatClimbTarget probes blocks along the facing direction for a ledge 1 to 2 blocks
 * higher. checkAndTriggerGapJump passes a gap found by GapDetector to GapJumpManager. Each public
 * method catches any Throwable and returns null or false.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.ai.gap.GapJumpContext;
import com.example.teammanagement.ai.gap.GapJumpManager;
import com.example.teammanagement.ai.intent.GapDetector;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * 意图路径跟随器 - 判断AI是否在跟随特定意图路径
 * 用于检测AI是否到达攀爬边缘，以及扫描前方墙壁
 */
public final class IntentPathFollower {

    private IntentPathFollower() {}

    /**
     * 在当前导航路径中查找前方向上的攀爬节点
     */
    @Nullable
    public static Vec3 getUpcomingClimbTarget(Mob mob, double lookAheadDistance) {
        try {
            Path path = mob.m_21573_().m_26570_();
            // No path, or a current index at or past the second-to-last node, means nothing lies
            // ahead.
            if (path == null || path.m_77392_()) return null;

            int currentNode = path.m_77399_();
            if (currentNode >= path.m_77398_() - 1) return null;

            Vec3 mobPos = mob.m_20182_();

            // 检查接下来最多3个路径点，并且必须明确是向上的（Y差 > 0.5 且 <= 2.0）
            int maxLookAhead = Math.min(currentNode + 3, path.m_77398_());
            // Checks the current node and the next two, and skips node 0 because it has no
            // predecessor. A node qualifies when it is more than 0.5 and at most 2.0 above the
            // previous node and within lookAheadDistance of the mob. The first match in path order
            // wins. Example: a previous node at 64 and a node at 65 give yDiff 1 and qualify if
            // close enough.
            for (int i = currentNode; i < maxLookAhead; i++) {
                Node node = path.m_77375_(i);
                Vec3 nodePos = new Vec3(node.f_77271_, node.f_77272_, node.f_77273_);

                if (i > 0) {
                    Node prevNode = path.m_77375_(i - 1);
                    double yDiff = node.f_77272_ - prevNode.f_77272_;

                    // 明确的向上移动（Y差 > 0.5 且 <= 2.0）
                    if (yDiff > 0.5 && yDiff <= 2.0) {
                        double distSqr = mobPos.m_82557_(nodePos);
                        if (distSqr <= lookAheadDistance * lookAheadDistance) {
                            return nodePos;
                        }
                    }
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * 检查AI是否在前方攀爬节点范围内
     */
    public static boolean isAtClimbEdge(Mob mob) {
        try {
            // The lookahead is 2 blocks but the edge radius is 1.5, so a step between 1.5 and 2
            // blocks away gives false.
            Vec3 climbTarget = getUpcomingClimbTarget(mob, 2.0);
            if (climbTarget == null) return false;

            Vec3 mobPos = mob.m_20182_();
            double distSqr = mobPos.m_82557_(climbTarget);
            return distSqr <= 1.5 * 1.5;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * 主动扫描水平方向最近的墙攀爬目标
     * @param mob AI
     * @param lookAheadDistance 扫描距离（格）
     * @return 攀爬目标位置，如果无需要攀爬的墙返回 null
     */
    @Nullable
    public static Vec3 scanForCombatClimbTarget(Mob mob, double lookAheadDistance) {
        if (mob == null || mob.m_9236_() == null) return null;

        try {
            Vec3 mobPos = mob.m_20182_();
            Vec3 lookDir = mob.m_20154_();
            // Only the horizontal part of the look vector is used and is scaled to length 1. When
            // that part is nearly zero, the direction is rebuilt from the f_20883_ angle instead.
            double lookLen = Math.hypot(lookDir.f_82479_, lookDir.f_82481_);
            if (lookLen < 0.001) {
                float yaw = mob.f_20883_;
                lookDir = new Vec3(-Math.sin(Math.toRadians(yaw)), 0, Math.cos(Math.toRadians(yaw)));
            } else {
                lookDir = new Vec3(lookDir.f_82479_ / lookLen, 0, lookDir.f_82481_ / lookLen);
            }

            BlockPos mobBlockPos = mob.m_20183_();
            double mobEyeY = mobPos.f_82480_ + mob.m_20192_();

            // 从近到远扫描，找到最近的墙壁
            double[] distances = {1.0, 1.5, 2.0, 2.5, 3.0};

            // Probes from 1.0 to 3.0 blocks in half-block steps, nearest first, so the closest
            // qualifying ledge is returned. Distances beyond lookAheadDistance are not probed.
            for (double dist : distances) {
                if (dist > lookAheadDistance) break;

                Vec3 checkPos = mobPos.m_82520_(lookDir.f_82479_ * dist, 0, lookDir.f_82481_ * dist);
                BlockPos checkBlock = BlockPos.m_274446_(checkPos);

                // 找到墙壁底部（向下扫描）
                BlockPos groundPos = findGroundBelow(mob, checkBlock.m_6630_(2));
                // The ground search starts two blocks above the probed block so a ledge up to two
                // higher can be found. A probe with no ground found is skipped.
                if (groundPos == null) continue;
                double groundY = groundPos.m_123342_();
                double mobGroundY = mobBlockPos.m_123342_();

                // 计算到地面的高度差
                double yDiff = groundY - mobGroundY;

                // 跳过太矮或太高的目标
                if (yDiff <= 0.5 || yDiff > 2.0) continue;

                // 验证有实心墙壁支撑
                BlockPos wallPos = groundPos.m_7495_();
                if (mob.m_9236_().m_8055_(wallPos).m_60795_()) continue;

                // 验证攀爬目标位置是空气
                BlockPos aboveTarget = groundPos.m_7494_();
                if (!mob.m_9236_().m_8055_(aboveTarget).m_60795_()) continue;

                // 返回攀爬目标位置
                return new Vec3(groundPos.m_123341_() + 0.5, groundY + 1.0, groundPos.m_123343_() + 0.5);
            }

            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * 从起点向下扫描找到地面位置
     */
    private static BlockPos findGroundBelow(Mob mob, BlockPos start) {
        try {
            Level lvl = mob.m_9236_();
            BlockPos pos = start;
            // Checks at most 16 positions from start downward and returns the first that fails the
            // m_60795_ test. It returns null after 16 positions or before going below the level's
            // m_141937_ value.
            for (int i = 0; i < 16; i++) {
                BlockPos below = pos.m_7495_();
                if (!lvl.m_8055_(pos).m_60795_()) {
                    return pos;
                }
                if (below.m_123342_() < lvl.m_141937_()) return null;
                pos = below;
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * 扫描空中断崖并请求跳跃
     */
    public static boolean checkAndTriggerGapJump(Mob mob) {
        if (!GapJumpManager.isGapCapableTeamMob(mob)) return false;
        try {
            Path path = mob.m_21573_().m_26570_();
            if (path == null || path.m_77392_()) return false;

            int currentNode = path.m_77399_();
            // A path on its last node, or a finished one, gives no node to aim at, so no jump is
            // considered.
            if (currentNode >= path.m_77398_() - 1) return false;

            Node nextNode = path.m_77375_(currentNode);
            Vec3 nodePos = new Vec3(nextNode.f_77271_, nextNode.f_77272_, nextNode.f_77273_);
            Vec3 mobPos = mob.m_20182_();

            // Only a node within 4 blocks (16 squared) triggers a scan. The direction toward it
            // and a range of 5 go to GapDetector.
            if (mobPos.m_82557_(nodePos) > 16.0) return false;

            Vec3 moveDir = nodePos.m_82546_(mobPos).m_82541_();
            GapJumpContext context =
                GapDetector.scanForComplexGap(mob, mob.m_20183_(), moveDir, 5);

            if (context == null) return false;

            // True means only that a jump was requested, not that it happened.
            GapJumpManager.requestGapJump(mob, context);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
