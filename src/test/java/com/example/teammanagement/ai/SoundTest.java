package com.example.teammanagement.ai;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.teammanagement.Game;
import org.junit.jupiter.api.Test;

/** J47 and Sound Attract's leader attraction: a team leader looks at a cry it hears and, after a raid's preparation, goes there. */
class SoundTest {
    @Test
    void aTeamLeaderLooksAtACryAndGoesThere() {
        Game game = Game.start("sound_world");
        game.run("summon minecraft:pillager 20.5 64 0.5", "summon minecraft:pillager 22.5 64 0.5", "summon minecraft:pillager 24.5 64 0.5",
                "tmteam setmob @e[type=minecraft:pillager] 51 Echo");
        game.stop();
        // Joining the level as team members (from their saved ForgeData), they get LookAtSoundGoal
        game = Game.restart("sound_world");
        game.run("summon minecraft:armor_stand 10.5 64 10.5", "tick 30");
        String heard = game.run("damage @e[type=minecraft:armor_stand] 2", "tick 6", "entities");
        Entities later = Entities.of(game.run("tick 100", "entities"));
        game.stop();

        assertTrue(Entities.of(heard).role(51, "leader").get(0).goals().contains("LookAtSoundGoal"), heard);
        // The leader, with a group, prepares a raid on the cry (60 ticks), then goes there from 14 blocks away
        assertTrue(later.role(51, "leader").get(0).distanceTo(10.5, 10.5) < 6, later.toString());
    }
}
