/*
 * Runs the same pillager-versus-zombie scene in two worlds, once with Dev on the pillagers' team
 * 60 and once with Dev on no team. It then compares the HUD output for a ping at the zombie's
 * position.
 */
package com.example.teammanagement.compat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.teammanagement.Game;
import org.junit.jupiter.api.Test;

/** With Ping Wheel, a team mob's ping of its target reaches the clients of its team's players only. */
class PingWheelCompatTest {
    /**
     * The before lines run first, so Dev's team is in place before the mobs are summoned.
     */
    private static String pingOfAPillagerTeam(String world, String... before) {
        Game game = Game.start(world);
        game.run(before);
        String out = game.run("summon minecraft:pillager 0.5 64 4", "tmteam setmob @e[type=minecraft:pillager] 60 Papa",
                "summon minecraft:zombie 0.5 64 14", "tmteam setmob @e[type=minecraft:zombie] 61 Quebec", "tick 20", "hud");
        game.stop();
        return out;
    }

    @Test
    void aTeamMobsPingShowsOnItsTeamPlayersClientOnly() {
        String member = pingOfAPillagerTeam("ping_world", "tmteam set Dev 60 Papa");
        String outsider = pingOfAPillagerTeam("ping_other_world");
        // The zombie stands at 0.5 64 14, so the team member's HUD must show that ping, while the
        // outsider's HUD shows no ping at all.
        assertTrue(member.contains("Ping 0.5 64.0 14.0"), member);
        assertFalse(outsider.contains("Ping "), outsider);
    }
}
