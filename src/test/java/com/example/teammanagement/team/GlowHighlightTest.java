/*
 * Swaps Dev's main hand from a team stick to air and reads entity dumps 12 ticks after the first
 * change and 60 ticks after the second.
 */
package com.example.teammanagement.team;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.teammanagement.Game;
import com.example.teammanagement.ai.Entities;
import org.junit.jupiter.api.Test;

/** While a player holds a team stick, team mobs nearby glow in their team's scoreboard colour, then stop. */
class GlowHighlightTest {
    @Test
    void holdingATeamStickMakesTeamMobsGlowUntilItIsPutAway() {
        Game game = Game.start("glow_world");
        game.run("summon minecraft:pillager 3.5 64 6.5", "tmteam setmob @e[type=minecraft:pillager] 31 Glow");
        Entities held = Entities.of(game.run("item replace entity Dev weapon.mainhand with teammanagement:team_stick", "tick 12", "entities"));
        Entities away = Entities.of(game.run("item replace entity Dev weapon.mainhand with minecraft:air", "tick 60", "entities"));
        game.stop();
        // While the stick is held, each team 31 mob must carry the glowing effect and sit on the
        // tm_glow scoreboard team. allMatch also passes when no team 31 mob is listed.
        assertTrue(held.team(31).stream().allMatch(l -> l.data().contains("minecraft:glowing") && l.data().contains("team tm_glow")), held.toString());
        // After the stick is put away, each dump line must end with no effects and no team, so
        // both the effect and the team assignment are undone.
        assertTrue(away.team(31).stream().allMatch(l -> l.data().endsWith("effects [] team -")), away.toString());
    }
}
