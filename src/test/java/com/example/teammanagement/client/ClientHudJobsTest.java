package com.example.teammanagement.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.example.teammanagement.Game;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The team HUD panel and the world overlays as one drawn frame prints them (the player looks south, +z). */
class ClientHudJobsTest {
    private Game game;

    @BeforeEach
    void start() {
        game = Game.start("client_hud_world");
        // One pillager 2 blocks south of the player, in view; with Dev, team 3 has two members.
        game.run("summon minecraft:pillager 0.5 64 2.5", "tmteam set Dev 3 Alpha",
                "tmteam setmob @e[type=minecraft:pillager] 3 Alpha", "tick 20");
    }

    @AfterEach
    void stop() {
        game.stop();
    }

    @Test
    void panelListsMembersWithHealthRolesAndTheOrder() {
        // 12 damage leaves the pillager hurt, so its bar must stop short of Dev's full bar, which
        // ends at x 116.
        String out = game.run("damage @e[type=minecraft:pillager] 12", "key key.teammanagement.retreat", "tick 2", "hud");
        // leader crown and Dev with a full green health bar; the pillager (EDGE eye) with a shorter yellow one
        assertTrue(out.contains("[hud] text 4,16 Team 3 [2/8]") && out.contains("text 24,48 ♛")
                && out.contains("text 36,41 Dev") && out.contains("quad 36,56-116,60 #ff00ff00")
                && out.contains("text 24,72 \ud80c\udc80") && out.contains("text 36,65 Pillager")
                && out.contains("text 120,78 Retreat"), out);
        // The pillager's yellow bar starts at x 36; its end must lie left of 116.
        Matcher fill = Pattern.compile("quad 36,80-(\\d+),84 #ffffff00").matcher(out);
        assertTrue(fill.find() && Integer.parseInt(fill.group(1)) < 116, out);
    }

    @Test
    void overlayShowsMarkersOrInfoOverTeamMobsInView() {
        // A second member at z -3.5, behind the player, so it is out of view and gets no overlays.
        game.run("summon minecraft:pillager 0.5 64 -3.5", "tmteam setmob @e[type=minecraft:pillager] 3 Alpha");
        String markers = game.run("key key.teammanagement.toggle_overhead_info", "hud");
        String off = game.run("key key.teammanagement.toggle_overhead_info", "hud");
        // The damage comes after the toggle, so the info view shows a name and a distance.
        String info = game.run("key key.teammanagement.toggle_overhead_info", "damage @e[type=minecraft:pillager] 2", "hud");
        // the O key cycles markers, off, info (name and distance after damage); only the pillager in view gets them
        assertTrue(markers.endsWith("[world] ▼\n[world] 2m\n[world] Pillager"), markers);
        assertFalse(off.contains("[world]"), off);
        assertTrue(info.endsWith("[world] Pillager\n[world] 2m"), info);
    }

    @Test
    void hudToggleKeyHidesAndShowsThePanel() {
        // The key flips the panel, so two presses bring it back.
        String hidden = game.run("key key.teammanagement.toggle_team_hud", "hud");
        String shown = game.run("key key.teammanagement.toggle_team_hud", "hud");
        assertFalse(hidden.contains("[hud]"), hidden);
        assertTrue(shown.contains("[hud] text 4,16 Team 3 [2/8]"), shown);
    }
}
