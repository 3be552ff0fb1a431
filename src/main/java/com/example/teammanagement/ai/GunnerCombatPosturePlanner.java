/*
 * Maps a snapshot of a gunner's combat state to one posture Decision. Checks run in a fixed
 * first-match priority.
 */
package com.example.teammanagement.ai;

/**
 * Pure planner for GUNNER combat posture. It uses no Minecraft objects.
 */
public final class GunnerCombatPosturePlanner {
    private GunnerCombatPosturePlanner() {
    }

    public enum Decision {
        DIRECTIVE_CONTROLLED,
        HIDE_BEHIND_COVER,
        PEEK_FROM_COVER,
        MOVE_TO_COVER,
        EVADE_NO_COVER,
        NORMAL
    }

    public record Input(
            boolean directiveControlled,
            boolean ambushHold,
            boolean hasTarget,
            boolean combatTacticsAllowed,
            boolean hasCoverAnchor,
            boolean peekWindowActive,
            boolean threatened,
            boolean coverAvailable,
            long nowTick,
            long hideUntilTick,
            long peekUntilTick) {
    }

    public static Decision decide(Input input) {
        // A null input, a directive, an ambush hold, no target or disallowed tactics all give
        // DIRECTIVE_CONTROLLED, never NORMAL.
        if (input == null
                || input.directiveControlled()
                || input.ambushHold()
                || !input.hasTarget()
                || !input.combatTacticsAllowed()) {
            return Decision.DIRECTIVE_CONTROLLED;
        }
        // The hide deadline is inclusive. With hideUntil=101 and peekUntil=121, tick 101 still
        // hides and tick 105 peeks.
        if (input.hasCoverAnchor() && input.nowTick() <= input.hideUntilTick()) {
            return Decision.HIDE_BEHIND_COVER;
        }
        // An active peek window keeps peeking even after peekUntilTick, but only while a cover
        // anchor exists.
        if (input.hasCoverAnchor()
                && (input.peekWindowActive() || input.nowTick() <= input.peekUntilTick())) {
            return Decision.PEEK_FROM_COVER;
        }
        // Without an anchor, a threatened gunner moves to cover if cover is available, and evades
        // otherwise.
        if (input.threatened() && input.coverAvailable()) {
            return Decision.MOVE_TO_COVER;
        }
        if (input.threatened()) {
            return Decision.EVADE_NO_COVER;
        }
        return Decision.NORMAL;
    }
}
