/*
 * Immutable value key that pairs a scenario id with a state hash, so one map can hold separate
 * entries per scenario. A null scenario is stored as an empty string, so null and "" produce equal
 * keys with the same hash.
 */
package com.example.teammanagement.cortex.player;

import java.util.Objects;

/**
 * Q-Table 的作用范围键。
 *
 * 说明：
 * - 由场景标识 scenarioId 与状态编码 hash stateHash 组成；
 * - scenarioId 为 null 时按空字符串处理。
 */
public final class ScopedKey {

    private final String scenarioId;
    private final int stateHash;

    public ScopedKey(String scenarioId, int stateHash) {
        // Normalising null here is what lets equals call scenarioId.equals without a null check.
        this.scenarioId = scenarioId == null ? "" : scenarioId;
        this.stateHash = stateHash;
    }

    public String scenarioId() {
        return scenarioId;
    }

    public int stateHash() {
        return stateHash;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ScopedKey other)) return false;
        return this.stateHash == other.stateHash && this.scenarioId.equals(other.scenarioId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(scenarioId, stateHash);
    }

    @Override
    public String toString() {
        return scenarioId + ":" + stateHash;
    }
}
