package com.example.teammanagement.cortex.terrain;

/**
 * 战略位置分类器。
 *
 * 基于体积采样获取的地形数据，
 * 将 NPC 周围环境分类为 6 种战略位置类型。
 *
 * 分类优先级：
 * 1. SNIPER_NEST — 高处 + 背后掩体 + 前方开阔 → 狙击位
 * 2. TUNNEL — 多方向封闭 + 顶部遮蔽 → 隧道
 * 3. CORRIDOR — 两个方向封闭 + 顶部遮蔽 → 走廊
 * 4. PILLAR_COVER — 多方向有掩体、顶部开阔 → 柱子掩护
 * 5. ELEVATED — 高处但无掩体 → 高地
 * 6. OPEN_FIELD — 默认开阔地
 */
public class StrategicClassifier {

    /** 狙击位高度阈值（高度差需大于此值） */
    private static final double SNIPER_ELEVATION_THRESHOLD = 2.0;

    /** 背后掩体最小方块数（背后方向被阻挡的采样点数） */
    private static final int SNIPER_BACK_COVER_MIN = 2;

    /** 判定为隧道所需的最少封闭方向数 */
    private static final int TUNNEL_ENCLOSURE_MIN = 5;

    /** 走廊判定的封闭方向数 */
    private static final int CORRIDOR_ENCLOSURE = 2;

    /** 高地判定的最小高度差 */
    private static final double ELEVATED_THRESHOLD = 1.5;

    /**
     * 根据体积数据分类战略位置类型。
     *
     * @param data 体积空间数据（可为 null，null 时返回 OPEN_FIELD）
     * @return 战略位置类型
     */
    public static StrategicPositionType classify(VolumetricData data) {
        // Checks run in priority order and the first match wins. Data meeting several rules gets
        // the earlier type, so reordering changes results.
        if (data == null) return StrategicPositionType.OPEN_FIELD;

        // 按优先级依次检查
        if (isSniperNest(data)) return StrategicPositionType.SNIPER_NEST;
        if (isTunnel(data)) return StrategicPositionType.TUNNEL;
        if (isCorridor(data)) return StrategicPositionType.CORRIDOR;
        if (isPillarCover(data)) return StrategicPositionType.PILLAR_COVER;
        if (isElevated(data)) return StrategicPositionType.ELEVATED;

        return StrategicPositionType.OPEN_FIELD;
    }

    /**
     * 判定是否为狙击位：
     * - 高处（高度差 > 2）
     * - 有背后掩体
     * - 前方开阔
     * - 至少 2 个掩体方向
     */
    private static boolean isSniperNest(VolumetricData data) {
        // Elevation must strictly exceed 2.0; exactly 2.0 fails.
        return data.elevationDelta > SNIPER_ELEVATION_THRESHOLD
                && data.hasBackCover()
                && data.forwardClear()
                && data.coverDirections >= 2;
    }

    /**
     * 判定是否为隧道：
     * - 至少 5 个方向封闭
     * - 顶部有遮蔽
     * - 至少 3 个掩体方向
     */
    private static boolean isTunnel(VolumetricData data) {
        return data.enclosedSides >= TUNNEL_ENCLOSURE_MIN
                && data.hasCeiling
                && data.coverDirections >= 3;
    }

    /**
     * 判定是否为走廊：
     * - 恰好两个方向封闭
     * - 恰好两个掩体方向
     * - 顶部有遮蔽
     */
    private static boolean isCorridor(VolumetricData data) {
        // Counts must match exactly. For example, 3 or 4 enclosed sides under a ceiling is neither
        // tunnel nor corridor and can only end as ELEVATED or OPEN_FIELD.
        return data.enclosedSides == CORRIDOR_ENCLOSURE
                && data.coverDirections == 2
                && data.hasCeiling;
    }

    /**
     * 判定是否为柱子掩护：
     * - 多方向有掩体（2-4 个方向）
     * - 但不是完全封闭
     * - 顶部开阔
     */
    private static boolean isPillarCover(VolumetricData data) {
        // Any ceiling rules out pillar cover and sends the data on to the later checks.
        return data.coverDirections >= 2
                && data.coverDirections <= 4
                && data.enclosedSides < TUNNEL_ENCLOSURE_MIN
                && !data.hasCeiling;
    }

    /**
     * 判定是否为高地：
     * - 高处
     * - 但无背后掩体
     * - 无或少量方向掩体
     */
    private static boolean isElevated(VolumetricData data) {
        // Uses the lower 1.5 threshold, so a height in (1.5, 2.0] can be ELEVATED but never
        // SNIPER_NEST.
        return data.elevationDelta > ELEVATED_THRESHOLD
                && !data.hasBackCover()
                && data.coverDirections < 2;
    }

    /**
     * 获取分类原因的描述（用于调试）。
     */
    public static String explainClassification(VolumetricData data) {
        // Unlike classify, this needs non-null data.
        return String.format(
                "elevation=%.1f, enclosed=%d, coverDirs=%d, hasCeiling=%s, backCover=%s",
                data.elevationDelta, data.enclosedSides, data.coverDirections,
                data.hasCeiling, data.hasBackCover());
    }
}
