/*
 * Immutable snapshot of one terrain scan: blocked sample distances per direction plus summary
 * counts and flags. Fields are public and final, and the direction map is stored as passed in. The
 * two helpers derive back cover and forward openness from the NORTH and SOUTH lists only; a
 * missing direction counts as an empty list.
 */
package com.example.teammanagement.cortex.terrain;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;

/**
 * 体积空间采样数据。
 *
 * 由体积采样扫描器返回的 NPC 周围地形原始数据。
 * 包含各方向的阻挡检测、高度差、掩体数量等。
 */
public class VolumetricData {

    /** 各方向被阻挡的采样点距离 */
    public final Map<Direction, List<Integer>> blockedDirections;

    /** 高度差（格数）。>0=高处，<0=低处。 */
    public final double elevationDelta;

    /** 被方块封闭的方向数量 */
    public final int enclosedSides;

    /** 有掩体的方向数量（方向上有方块阻挡的数量） */
    public final int coverDirections;

    /** 头顶是否有方块（遮蔽） */
    public final boolean hasCeiling;

    /** 任意阻挡方块的最近距离 */
    public final double nearestCoverDistance;

    /** 数据扫描时的游戏 tick */
    public final long scanTick;

    public VolumetricData(
            Map<Direction, List<Integer>> blockedDirections,
            double elevationDelta,
            int enclosedSides,
            int coverDirections,
            boolean hasCeiling,
            double nearestCoverDistance,
            long scanTick) {
        this.blockedDirections = blockedDirections;
        this.elevationDelta = elevationDelta;
        this.enclosedSides = enclosedSides;
        this.coverDirections = coverDirections;
        this.hasCeiling = hasCeiling;
        this.nearestCoverDistance = nearestCoverDistance;
        this.scanTick = scanTick;
    }

    /**
     * 判断是否有背后掩体（南或北方向至少 2 个被阻挡的采样点）。
     */
    public boolean hasBackCover() {
        // True if either list has at least two entries. Example: NORTH [1,3] with no SOUTH entry
        // returns true.
        return blockedDirections.getOrDefault(Direction.SOUTH, List.of()).size() >= 2
            || blockedDirections.getOrDefault(Direction.NORTH, List.of()).size() >= 2;
    }

    /**
     * 判断前方是否开阔（南北方向均无阻挡）。
     */
    public boolean forwardClear() {
        // Needs both lists empty, so it can never be true together with hasBackCover. A single
        // blocked sample makes both helpers false.
        return blockedDirections.getOrDefault(Direction.NORTH, List.of()).isEmpty()
            && blockedDirections.getOrDefault(Direction.SOUTH, List.of()).isEmpty();
    }
}
