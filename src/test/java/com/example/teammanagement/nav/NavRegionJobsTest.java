/*
 * Creates nav regions through the nav map screen by replaying clicks and typed coordinates. It
 * then reads teammanagement navregions to see how each region was handled. A small region is built
 * at once and kept over a restart, a 25-chunk region is queued and built over ticks, and a huge
 * selection is refused.
 */
package com.example.teammanagement.nav;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.teammanagement.Game;
import org.junit.jupiter.api.Test;

/** Nav regions made from the nav map screen: C2SCreateNavRegion's handler, the build scheduler, the lifecycle. */
class NavRegionJobsTest {
    /**
     * Each "type %d" entry is a template that follows a click on an input field.
     */
    private static final String[] OPEN_AND_SELECT_P1_P2 = {"teammanagement navmap",
            "click 206 404", "type %d", "click 262 404", "type %d", "click 328 404", "type %d", "click 384 404", "type %d"};

    /**
     * Fills the templates at indexes 2, 4, 6 and 8 with x1, z1, x2 and z2. Cloning keeps the
     * shared array unchanged for the other tests.
     */
    private static String[] select(int x1, int z1, int x2, int z2) {
        int[] v = {x1, z1, x2, z2};
        String[] lines = OPEN_AND_SELECT_P1_P2.clone();
        for (int i = 0; i < 4; i++) lines[2 + 2 * i] = String.format(lines[2 + 2 * i], v[i]);
        return lines;
    }

    @Test
    void smallRegionIsBuiltAtOnceAndRestoredAfterARestart() {
        Game game = Game.start("nav_world");
        game.run(select(0, 0, 1, 1));
        // The click at 45 430 submits the selection.
        String created = game.run("click 45 430");
        game.stop();
        game = Game.restart("nav_world");
        String restored = game.run("teammanagement navregions");
        game.stop();
        assertTrue(created.contains("with 4 chunk(s)"), created);
        // The selection 0..1 by 0..1 covers 4 chunks, and 1024 nodes is 4 × 256.
        assertTrue(restored.contains("regions=1") && restored.contains("graph=registered nodes=1024"), restored);
    }

    @Test
    void largeRegionIsQueuedAndBuiltOverTicks() {
        Game game = Game.start("nav_queue_world");
        game.run(select(-2, -2, 2, 2));
        String created = game.run("click 45 430", "teammanagement navregions");
        String built = game.run("tick 60", "teammanagement navregions");
        game.stop();
        assertTrue(created.contains("async graph generation queued") && created.contains("graph=missing"), created);
        // The selection -2..2 each way covers 5 × 5 = 25 chunks, and 6400 nodes is 25 × 256.
        assertTrue(built.contains("state=COMPLETE") && built.contains("graph=registered nodes=6400"), built);
    }

    @Test
    void tooLargeASelectionIsRefused() {
        Game game = Game.start("nav_refused_world");
        game.run(select(-300, -300, 300, 300));
        String out = game.run("click 45 430", "teammanagement navregions");
        game.stop();
        // The selection -300..300 spans 601 chunks each way, and 601² = 361201.
        assertTrue(out.contains("Selection is too large: 361201 chunks") && out.contains("regions=0"), out);
    }
}
