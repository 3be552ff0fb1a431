/*
 * Declares the mod's key mappings and registers them during the key mapping registration event.
 * Every field stays null until register runs, so reading one earlier gives null.
 */
package com.example.teammanagement.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;

public final class Keybinds {
    /**
     * Each field is assigned only in register, and a second call would replace the previous
     * KeyMapping instance.
     */
    public static KeyMapping ONSLAUGHT;
    public static KeyMapping RETREAT;
    public static KeyMapping AMBUSH;
    public static KeyMapping PINCER;
    public static KeyMapping LOOKOUT;
    public static KeyMapping MARCH;
    public static KeyMapping SUPPRESSION;
    public static KeyMapping CYCLE_TEAM;
    public static KeyMapping TOGGLE_OVERHEAD_INFO;
    public static KeyMapping TOGGLE_TEAM_HUD;
    public static KeyMapping HYPERSLIDE_CRAWL;

    private Keybinds() {
    }

    /**
     * All mappings share the key.categories.teammanagement category and use translation keys of
     * the form key.teammanagement.<action>; the integer argument is the default key code handed to
     * KeyMapping.
     */
    public static void register(RegisterKeyMappingsEvent event) {
        ONSLAUGHT = new KeyMapping("key.teammanagement.onslaught", 66, "key.categories.teammanagement");
        RETREAT = new KeyMapping("key.teammanagement.retreat", 82, "key.categories.teammanagement");
        AMBUSH = new KeyMapping("key.teammanagement.ambush", 74, "key.categories.teammanagement");
        PINCER = new KeyMapping("key.teammanagement.pincer", 80, "key.categories.teammanagement");
        LOOKOUT = new KeyMapping("key.teammanagement.lookout", 76, "key.categories.teammanagement");
        MARCH = new KeyMapping("key.teammanagement.march", 77, "key.categories.teammanagement");
        SUPPRESSION = new KeyMapping("key.teammanagement.suppression", 71, "key.categories.teammanagement");
        CYCLE_TEAM = new KeyMapping("key.teammanagement.cycle_team", 258, "key.categories.teammanagement");
        TOGGLE_OVERHEAD_INFO = new KeyMapping("key.teammanagement.toggle_overhead_info", 79, "key.categories.teammanagement");
        TOGGLE_TEAM_HUD = new KeyMapping("key.teammanagement.toggle_team_hud", 72, "key.categories.teammanagement");
        // Unbound by default
        HYPERSLIDE_CRAWL = new KeyMapping(
                "key.teammanagement.hyperslide_crawl",
                InputConstants.f_84822_.m_84873_(),
                "key.categories.teammanagement"
        );
        // A mapping created above but not passed to event.register would exist only as a field;
        // each of the eleven mappings is registered exactly once.
        event.register(ONSLAUGHT);
        event.register(RETREAT);
        event.register(AMBUSH);
        event.register(PINCER);
        event.register(LOOKOUT);
        event.register(MARCH);
        event.register(SUPPRESSION);
        event.register(CYCLE_TEAM);
        event.register(TOGGLE_OVERHEAD_INFO);
        event.register(TOGGLE_TEAM_HUD);
        event.register(HYPERSLIDE_CRAWL);
    }
}
