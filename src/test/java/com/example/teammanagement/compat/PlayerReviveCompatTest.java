package com.example.teammanagement.compat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.teammanagement.Game;
import com.example.teammanagement.ai.Entities;
import org.junit.jupiter.api.Test;

/** With PlayerRevive, a bleeding player of a team gets a cover marker and an AI ally revives it. */
class PlayerReviveCompatTest {
    @Test
    void aBleedingPlayerIsMarkedRevivedByAnAllyAndDrawsAtOnce() {
        Game game = Game.start("player_revive_world");
        game.run("tmteam set Dev 7 Alpha", "summon minecraft:pillager 4.5 64 4.5", "tmteam setmob @e[type=minecraft:pillager] 7 Alpha", "tick 25");
        // 30 damage is more than full health. With PlayerRevive the player goes down bleeding
        // instead of dying.
        String bleeding = game.run("damage Dev 30", "tick 5", "player");
        String reviving = game.run("tick 30", "entities");
        String revived = "";
        // This polls up to 40 times, 200 ticks in all; if bleeding never reads 0, the assert below
        // fails.
        for (int i = 0; i < 40 && !revived.contains("playerrevive:bleeding:0"); i++) revived = game.run("tick 5", "player");
        // A gun drawn within 20 ticks of the revive: the post-revive unlock ends the draw (10 ticks) at once
        String shot = game.run(TaczCompatTest.GUN, "tick 2", "key key.attack", "player");
        game.stop();

        assertTrue(bleeding.contains("pose SWIMMING") && bleeding.contains("playerrevive:bleeding:1")
                && bleeding.contains("tm_bleed_cover_has:1"), bleeding);
        assertTrue(Entities.of(reviving).team(7).get(0).goals().contains("DownedReviveAllyGoal"), reviving);
        assertTrue(revived.contains("playerrevive:bleeding:0") && revived.contains("pose STANDING"), revived);
        // An ammo count of 29 means the shot left despite the draw.
        assertTrue(shot.contains("GunCurrentAmmoCount:29"), shot);
    }
}
