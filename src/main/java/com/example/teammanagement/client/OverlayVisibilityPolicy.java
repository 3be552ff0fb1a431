/*
 * Hides an overlay only when hiding is enabled and either the invisibility effect or the invisible
 * flag is set.
 */
package com.example.teammanagement.client;

public final class OverlayVisibilityPolicy {
    private OverlayVisibilityPolicy() {
    }

    public static boolean shouldHideForInvisibility(boolean hideWhenInvisible, boolean hasInvisibilityEffect, boolean invisibleFlag) {
        return hideWhenInvisible && (hasInvisibilityEffect || invisibleFlag);
    }
}
