package com.example.teammanagement.compat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.teammanagement.Game;
import com.example.teammanagement.ai.Entities;
import org.junit.jupiter.api.Test;

/** With off-screen optimisation, a Curtain fake player by a far team does not keep its leader's directive goal
 *  running; the real player does. */
class CurtainCompatTest {
    @Test
    void onlyARealPlayerKeepsAFarTeamsLeaderDirecting() {
        Game game = Game.start("curtain_world");
        // This config setting is shared across games, so the finally block sets it back to false.
        Game.config("offscreenOptimizationEnabled", true);
        try {
            // Both pillagers join team 70, so one leads it, and the Bot fake player spawns among
            // them.
            game.run("summon minecraft:pillager 300.5 64 0.5", "summon minecraft:pillager 302.5 64 0.5",
                    "tmteam setmob @e[type=minecraft:pillager] 70 Tango", "/player Bot spawn at 301.5 64 3.5", "tick 40");
            // Seen as the last tick left them: the player arrives only now
            Entities byBot = Entities.of(game.run("tp Dev 301.5 64 -8", "entities"));
            // The next 40 ticks run with the real player close by, and the leader's goal must come
            // back.
            Entities byDev = Entities.of(game.run("tick 40", "entities"));
            // This checks that the fake player exists; without it the next assertion would pass
            // for the wrong reason.
            assertTrue(byBot.lines().stream().anyMatch(l -> l.type().equals("minecraft:player")), byBot.toString());
            assertFalse(byBot.role(70, "leader").get(0).goals().contains("MobLeaderDirectiveGoal"), byBot.toString());
            assertTrue(byDev.role(70, "leader").get(0).goals().contains("MobLeaderDirectiveGoal"), byDev.toString());
        } finally {
            game.stop();
            Game.config("offscreenOptimizationEnabled", false);
        }
    }
}
