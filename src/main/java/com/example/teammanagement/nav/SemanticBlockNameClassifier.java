/*
 * Classifies a block from its registry-style name with exact names and suffixes, lowercased with
 * Locale.ROOT. Air and hazards are checked before shapes, then stairs, doors, glass, climbables
 * and partial blocks; any other name in the minecraft namespace is SOLID and anything else
 * UNKNOWN.
 */
package com.example.teammanagement.nav;

import java.util.Locale;

public final class SemanticBlockNameClassifier {
    private SemanticBlockNameClassifier() {
    }

    public static SemanticNavCell classify(String blockName) {
        if (blockName == null || blockName.isBlank()) {
            return SemanticNavCell.UNKNOWN;
        }
        String name = blockName.toLowerCase(Locale.ROOT);
        if (name.equals("minecraft:air") || name.equals("minecraft:cave_air") || name.equals("minecraft:void_air")) {
            return SemanticNavCell.AIR;
        }
        if (name.equals("minecraft:lava") || name.equals("minecraft:fire") || name.equals("minecraft:soul_fire")
                || name.equals("minecraft:cactus") || name.equals("minecraft:magma_block")) {
            return SemanticNavCell.HAZARD;
        }
        if (name.endsWith("_stairs")) {
            return SemanticNavCell.STAIR_OR_SLOPE;
        }
        if (name.endsWith("_door") || name.endsWith("_fence_gate")) {
            return SemanticNavCell.DOOR_OR_GATE;
        }
        // Suffix checks need an underscore before the word, so a name whose word follows the colon
        // directly, such as minecraft:glass, needs an exact check.
        if (name.endsWith("_glass") || name.endsWith("_glass_pane") || name.equals("minecraft:glass") || name.equals("minecraft:iron_bars")) {
            return SemanticNavCell.WINDOW_OR_GLASS;
        }
        if (name.equals("minecraft:ladder") || name.endsWith("_vine") || name.equals("minecraft:vine")) {
            return SemanticNavCell.CLIMB_SURFACE;
        }
        if (name.endsWith("_fence") || name.endsWith("_wall") || name.endsWith("_trapdoor") || name.endsWith("_slab")) {
            return SemanticNavCell.PARTIAL;
        }
        // Unmatched names outside this namespace give UNKNOWN rather than a guess.
        if (name.startsWith("minecraft:")) {
            return SemanticNavCell.SOLID;
        }
        return SemanticNavCell.UNKNOWN;
    }
}
