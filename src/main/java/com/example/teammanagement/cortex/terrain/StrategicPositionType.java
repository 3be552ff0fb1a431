package com.example.teammanagement.cortex.terrain;

/**
 * 战略位置类型枚举。
 *
 * 基于 NPC 周围环境的方块采样分析，判定战略性地形类型。
 */
public enum StrategicPositionType {

    /** 狙击位：高处 + 背后掩体 + 前方可视 */
    SNIPER_NEST,

    /** 隧道：多方向封闭 + 顶部遮蔽 */
    TUNNEL,

    /** 走廊：两个方向封闭 + 顶部遮蔽 */
    CORRIDOR,

    /** 柱子掩护：多方向有掩体但无法完全封闭 */
    PILLAR_COVER,

    /** 高地：高处但无背后掩体 */
    ELEVATED,

    /** 开阔地：默认类型 */
    OPEN_FIELD;

    /**
     * 判断此位置类型是否适合撤退。
     *
     * @return true 如果此类型适合撤退到安全位置
     */
    public boolean isGoodForRetreat() {
        // Every defensive type is also good for retreat; PILLAR_COVER is the only retreat type
        // that is not defensive.
        return this == SNIPER_NEST || this == TUNNEL || this == PILLAR_COVER;
    }

    /**
     * 判断此位置类型是否适合防御。
     *
     * @return true 如果此类型提供良好的防御优势
     */
    public boolean isDefensive() {
        return this == SNIPER_NEST || this == TUNNEL;
    }
}
