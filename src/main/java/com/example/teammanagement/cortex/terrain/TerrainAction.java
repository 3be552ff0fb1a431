package com.example.teammanagement.cortex.terrain;

import com.example.teammanagement.cortex.TacticalCortex;

/**
 * 地形动作枚举。
 *
 * 定义 TerrainQTable 可选择的 6 种移动动作。
 * 每种动作映射到 TacticalCortex 的行为偏好。
 */
public enum TerrainAction {

    /** 原地不动 */
    STAY,

    /** 向敌方前进 */
    ADVANCE,

    /** 撤退到最近掩体 */
    RETREAT_TO_COVER,

    /** 绕左侧侧翼 */
    FLANK_LEFT,

    /** 绕右侧侧翼 */
    FLANK_RIGHT,

    /** 占领高地 */
    CLAIM_HIGH_GROUND;

    /**
     * 判断此动作是否为移动动作（非 STAY）。
     */
    public boolean isMovement() {
        // Every action except STAY counts as movement, RETREAT_TO_COVER included.
        return this != STAY;
    }

    /**
     * 将此动作映射到 TacticalCortex 的行为偏好。
     *
     * @return 对应的 CortexAction
     */
    public TacticalCortex.CortexAction toCortexAction() {
        // Many-to-one: ADVANCE and CLAIM_HIGH_GROUND both give AGGRESSIVE and both flanks give
        // FLANK, so the action cannot be recovered from the result. With no default branch, each
        // new constant needs a case here.
        return switch (this) {
            case STAY -> TacticalCortex.CortexAction.HOLD_POSITION;
            case ADVANCE -> TacticalCortex.CortexAction.AGGRESSIVE;
            case RETREAT_TO_COVER -> TacticalCortex.CortexAction.RETREAT_TO_SAFETY;
            case FLANK_LEFT, FLANK_RIGHT -> TacticalCortex.CortexAction.FLANK;
            case CLAIM_HIGH_GROUND -> TacticalCortex.CortexAction.AGGRESSIVE; // 高地也偏攻击
        };
    }
}
