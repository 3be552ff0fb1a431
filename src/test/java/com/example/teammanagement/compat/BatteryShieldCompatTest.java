package com.example.teammanagement.compat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import com.example.teammanagement.Game;
import org.junit.jupiter.api.Test;

/** With Battery Shield, training bots get shields, shields are read for the HUD and the cortex, and
 *  border damage goes past them. */
class BatteryShieldCompatTest {
    /**
     * The leading space lets this follow the entity selector straight in an item replace command.
     * Max and value are both 20, so the shield starts full.
     */
    static final String SHIELD = " armor.chest with minecraft:netherite_chestplate{shield_max:20.0f,shield_value:20.0f}";

    @Test
    void theHudAndTheCortexReadShieldsAndBorderDamageGoesPastThem() {
        Game game = Game.start("battery_shield_world");
        String hud = game.run("tmteam set Dev 7 Alpha", "summon minecraft:pillager 4.5 64 4.5", "tmteam setmob @e[type=minecraft:pillager] 7 Alpha",
                "item replace entity @e[type=minecraft:pillager]" + SHIELD, "item replace entity Dev" + SHIELD, "tick 45", "hud");
        // The pillager's UUID is cut from its summon feedback, and the cortex value is read for
        // that one mob.
        Object sensedShield = Game.sensed(UUID.fromString(hud.replaceAll("(?s).*Summoned new minecraft:pillager (\\S+).*", "$1")), "shieldPercent");
        String hit = game.run("damage Dev 3", "player");
        String border = game.run("worldborder set 10", "tp Dev 12.5 64 0.5", "tick 5", "player");
        game.stop();

        // BatteryShieldCompat reads the shields: a bar in the colour of the shield's tier
        assertTrue(hud.contains("#ffcfd8dc"), hud);
        // A full shield, 20 of 20, is sensed as 1.0.
        assertTrue(sensedShield.equals(1.0), String.valueOf(sensedShield));
        // The shield takes all 3 damage, so 20 less 3 leaves 17 and health stays at 20.
        assertTrue(hit.contains("hp 20.0") && hit.contains("battery_shield:value:17.0"), hit);
        // 7 blocks out, 2 past the safe zone: 1 damage a tick, past the shield (BatteryShieldBypassMixin)
        assertTrue(border.contains("hp 15.0") && border.contains("battery_shield:value:17.0"), border);
    }

    @Test
    void trainingBotsGetTheConfiguredShield() {
        Game game = Game.start("battery_shield_training_world");
        String out = game.run("tmtrain build", "tmtrain start", "tick 100", "entities", "tmtrain stop");
        game.stop();

        // mob_arena_shield_amount = 20 (Game's config): BatteryShieldIntegration.applyShield on each bot
        assertTrue(out.contains("tm_training_participant:1") && out.contains("battery_shield:max:20.0"), out);
    }
}
