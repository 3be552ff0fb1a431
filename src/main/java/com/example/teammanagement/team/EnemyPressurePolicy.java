/*
 * Suggests an onslaught when health is at or under 30% of max, when any shield is above zero, or
 * when health rose by more than 0.5 since a known earlier reading.
 */
package com.example.teammanagement.team;

public final class EnemyPressurePolicy {
    private static final float LOW_HEALTH_FRACTION = 0.30F;
    private static final float HEALING_DELTA = 0.50F;

    private EnemyPressurePolicy() {
    }

    public static boolean shouldSuggestOnslaught(float health,
                                                 float maxHealth,
                                                 float shield,
                                                 float previousHealth,
                                                 boolean previousKnown) {
        // A maxHealth of zero or less skips the ratio test, which avoids dividing by it.
        if (maxHealth > 0.0F && health / maxHealth <= LOW_HEALTH_FRACTION) {
            return true;
        }
        if (shield > 0.0F) {
            return true;
        }
        // With previous 10, a health of 10.4 gives false and 10.6 gives true; when previousKnown
        // is false, previousHealth is ignored.
        return previousKnown && health > previousHealth + HEALING_DELTA;
    }
}
