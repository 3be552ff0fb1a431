// Stand-in for TACZ's ReloadState: whether a gun is being reloaded and the milliseconds left.
package com.tacz.guns.api.entity;

import java.util.Objects;

public class ReloadState {
    private final StateType stateType;
    private final long countDown;

    /** Not reloading. */
    public ReloadState() {
        this(StateType.NOT_RELOADING, -1L);
    }

    public ReloadState(StateType stateType, long countDown) {
        this.stateType = stateType;
        this.countDown = countDown;
    }

    public StateType getStateType() {
        return stateType;
    }

    public long getCountDown() {
        return countDown;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ReloadState r && r.stateType == stateType && r.countDown == countDown;
    }

    @Override
    public int hashCode() {
        return Objects.hash(stateType, countDown);
    }

    @Override
    public String toString() {
        return stateType + "(" + countDown + "ms)";
    }

    public enum StateType {
        NOT_RELOADING,
        /**
         * TACZ has separate feeding and finishing stages for empty and tactical reloads; this stub
         * has only one.
         */
        RELOADING;

        public boolean isReloading() {
            return this != NOT_RELOADING;
        }
    }
}
