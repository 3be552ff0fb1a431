package com.example.teammanagement.compat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.teammanagement.Game;
import org.junit.jupiter.api.Test;

/** With Quantified and the perf settings that use it, Perf caches through it, a nav region's graph is built
 *  on its workers, and perfstats says so. */
class QuantifiedCompatTest {
    private static final String[] SETTINGS = {"perfUseQuantifiedProvider", "perfAsyncExecutionEnabled",
            "perfAsyncUseQuantifiedExecutor", "perfAsyncNavGraphBuildEnabled"};

    @Test
    void aNavRegionsGraphIsBuiltOnQuantifiedsWorkers() {
        Game game = Game.start("quantified_world");
        // These are set before the restart because Perf reads them when it starts.
        for (String setting : SETTINGS) Game.config(setting, true);
        try {
            // A restart starts Perf again with these settings; the region's 25 chunks are built asynchronously
            game.stop();
            game = Game.restart("quantified_world");
            // The typed bounds, -2 to 2 each way, give the 25 chunks, and the last click starts
            // the build.
            String out = game.run("teammanagement navmap", "click 206 404", "type -2", "click 262 404", "type -2",
                    "click 328 404", "type 2", "click 384 404", "type 2", "click 45 430", "tick 60", "teammanagement perfstats");
            // One task submitted and completed: the whole region is built as a single job.
            assertTrue(out.contains("cache provider=quantified") && out.contains("PerfExecutor: type=quantified submitted=1 completed=1"), out);
        } finally {
            game.stop();
            // These are reset after the stop so later games start with the settings off.
            for (String setting : SETTINGS) Game.config(setting, false);
        }
    }
}
