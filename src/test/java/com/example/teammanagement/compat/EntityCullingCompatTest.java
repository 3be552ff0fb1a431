/*
 * Forces the team overlay on and builds a stone wall at z 5 between Dev and a teammate pillager
 * and an enemy zombie beyond it. It then asks Game whether the client culled each mob, with UUIDs
 * taken from the summon messages. The wall is removed afterwards to show the enemy was culled only
 * because of it, and the overlay mode is restored in finally.
 */
package com.example.teammanagement.compat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import com.example.teammanagement.Game;
import org.junit.jupiter.api.Test;

/** With EntityCulling, the client does not draw what no line of sight reaches; while the overlay shows a teammate
 *  behind a wall its whitelist keeps it drawn, an enemy there is culled. */
class EntityCullingCompatTest {
    private static UUID summoned(String out, String type) {
        // The greedy (?s).* keeps the last Summoned message for that type. If none matches, the
        // whole text is left unchanged and UUID.fromString throws.
        return UUID.fromString(out.replaceAll("(?s).*Summoned new minecraft:" + type + " (\\S+).*", "$1"));
    }

    @Test
    void aTeammateBehindAWallKeepsItsOverlayAndAnEnemyThereIsCulled() {
        Game game = Game.start("culling_world");
        Game.config("teamInfoOverlayMode", "ALWAYS_ON");
        try {
            String out = game.run("tmteam set Dev 75 Uniform", "fill -6 64 5 8 67 5 minecraft:stone",
                    "summon minecraft:pillager 2.5 64 9.5", "tmteam setmob @e[type=minecraft:pillager] 75 Uniform",
                    "summon minecraft:zombie 1.5 64 9.5", "tmteam setmob @e[type=minecraft:zombie] 76 Victor", "tick 20");
            UUID teammate = summoned(out, "pillager");
            UUID enemy = summoned(out, "zombie");
            String walled = game.run("hud");
            // Read while the wall still stands, before the view is opened up.
            boolean enemyCulledBehindTheWall = Game.culled(enemy);
            // Clearing the wall and drawing a frame lets the client recompute visibility before
            // the final check.
            game.run("fill -6 64 5 8 67 5 minecraft:air", "hud");
            assertTrue(walled.contains("[world] Pillager") && !Game.culled(teammate), walled);
            assertTrue(enemyCulledBehindTheWall);
            assertFalse(Game.culled(enemy));
        } finally {
            game.stop();
            Game.config("teamInfoOverlayMode", "TOGGLE");
        }
    }
}
