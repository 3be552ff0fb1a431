package com.example.teammanagement.nav;

import java.util.EnumMap;
import java.util.Map;

/**
 * Per-mob choice of the navigation layer for a move target.
 *
 * <p>Near targets are always planned on {@link NavResolutionPolicy.Layer#IMMEDIATE}. Far targets go to
 * {@link NavResolutionPolicy.Layer#REGIONAL}, unless that layer failed recently: each consecutive failure
 * doubles its cool-down (from {@link #BASE_COOLDOWN_TICKS} up to {@link #MAX_COOLDOWN_TICKS}); a success clears it.</p>
 */
public final class NavigationArbiter {
    static final long BASE_COOLDOWN_TICKS = 20L;
    static final long MAX_COOLDOWN_TICKS = 400L;
    private static final double MIN_THRESHOLD_BLOCKS = 1.0D;

    private final Map<NavResolutionPolicy.Layer, LayerState> states = new EnumMap<>(NavResolutionPolicy.Layer.class);

    public NavResolutionPolicy.Layer select(double horizontalDistanceSq, double verticalDeltaAbs,
            double regionalThresholdBlocks, long nowTick) {
        double threshold = Double.isFinite(regionalThresholdBlocks)
                ? Math.max(MIN_THRESHOLD_BLOCKS, regionalThresholdBlocks) : MIN_THRESHOLD_BLOCKS;
        double horizontal = Double.isFinite(horizontalDistanceSq) ? Math.max(0.0D, horizontalDistanceSq) : 0.0D;
        double vertical = Double.isFinite(verticalDeltaAbs) ? Math.abs(verticalDeltaAbs) : 0.0D;
        // Straight-line distance to the target against the (unsquared) threshold.
        if (horizontal + vertical * vertical <= threshold * threshold) {
            return NavResolutionPolicy.Layer.IMMEDIATE;
        }
        if (isCoolingDown(NavResolutionPolicy.Layer.REGIONAL, nowTick)) {
            return NavResolutionPolicy.Layer.IMMEDIATE;
        }
        return NavResolutionPolicy.Layer.REGIONAL;
    }

    public void recordSuccess(NavResolutionPolicy.Layer layer) {
        if (layer == null) return;
        states.remove(layer);
    }

    public void recordFailure(NavResolutionPolicy.Layer layer, long nowTick) {
        // IMMEDIATE is the fallback layer: it is never cooled down.
        if (layer == null || layer == NavResolutionPolicy.Layer.IMMEDIATE) return;
        LayerState state = states.computeIfAbsent(layer, ignored -> new LayerState());
        state.consecutiveFailures = Math.min(state.consecutiveFailures + 1, 30);
        long cooldown = Math.min(MAX_COOLDOWN_TICKS, BASE_COOLDOWN_TICKS << (state.consecutiveFailures - 1));
        state.coolDownUntilTick = nowTick + cooldown;
    }

    private boolean isCoolingDown(NavResolutionPolicy.Layer layer, long nowTick) {
        LayerState state = states.get(layer);
        if (state == null) return false;
        long remaining = state.coolDownUntilTick - nowTick;
        if (remaining > MAX_COOLDOWN_TICKS) {
            // Game time went backwards (time set, level change): drop the stale cool-down.
            state.coolDownUntilTick = nowTick;
            return false;
        }
        return remaining > 0;
    }

    private static final class LayerState {
        int consecutiveFailures;
        long coolDownUntilTick;
    }
}
