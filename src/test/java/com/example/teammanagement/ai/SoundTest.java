package com.example.teammanagement.ai;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.teammanagement.Game;
import org.junit.jupiter.api.Test;

/** Sound Attract's leader attraction: a team leader looks at a cry it hears and, after a raid's preparation, goes there;
 *  an edge of a player's team scouts a cry and reports back. */
class SoundTest {
    @Test
    void aTeamLeaderLooksAtACryAndGoesThere() {
        Game game = Game.start("sound_world");
        game.run("summon minecraft:pillager 20.5 64 0.5", "summon minecraft:pillager 22.5 64 0.5", "summon minecraft:pillager 24.5 64 0.5",
                "tmteam setmob @e[type=minecraft:pillager] 51 Echo");
        // The stop saves the world, and restart reuses it without deleting it.
        game.stop();
        // Joining the level as team members (from their saved ForgeData), they get LookAtSoundGoal
        game = Game.restart("sound_world");
        game.run("summon minecraft:armor_stand 10.5 64 10.5", "tick 30");
        // Damaging the armor stand makes the cry; 6 ticks later the leader must already hold
        // LookAtSoundGoal.
        String heard = game.run("damage @e[type=minecraft:armor_stand] 2", "tick 6", "entities");
        // 100 ticks cover the 60-tick raid preparation and the walk to the cry.
        Entities later = Entities.of(game.run("tick 100", "entities"));
        game.stop();

        assertTrue(Entities.of(heard).role(51, "leader").get(0).goals().contains("LookAtSoundGoal"), heard);
        // The leader, with a group, prepares a raid on the cry (60 ticks), then goes there from 14 blocks away
        assertTrue(later.role(51, "leader").get(0).distanceTo(10.5, 10.5) < 6, later.toString());
    }

    @Test
    void anEdgeThatScoutsACryReportsClearToItsPlayerLeader() {
        Game game = Game.start("clear_world");
        // Without the cortex: moves it learned in earlier tests (a slide, a hop) would take over the edge's legs
        Game.config("enableTacticalCortex", false);
        try {
            // The player's three mobs, one of them its edge. An edge reports at most every 100 ticks; the leader's
            // onslaught without a target makes the team hold
            game.run("tmteam set Dev 52 Foxtrot", "summon minecraft:pillager 0.5 64 -3", "summon minecraft:pillager 2 64 -3",
                    "summon minecraft:pillager 3.5 64 -3", "tmteam setmob @e[type=minecraft:pillager] 52 Foxtrot", "tick 110",
                    "key key.teammanagement.onslaught", "tp Dev 0.5 64 -10", "tick 20");
            // The stand is 11 blocks past the team; 60 ticks let the edge scout the cry and report
            // to Dev.
            String out = game.run("summon minecraft:armor_stand 2 64 8", "damage @e[type=minecraft:armor_stand] 1", "tick 60");
            assertTrue(out.contains("[action bar] Clear."), out);
        } finally {
            game.stop();
            // Set back after the stop, because the setting outlives this game for the tests that
            // follow.
            Game.config("enableTacticalCortex", true);
        }
    }
}
