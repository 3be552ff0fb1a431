/*
 * Registers the mod's key bindings on the client only, by passing Forge's key-mapping registration
 * event to Keybinds.
 */
package com.example.teammanagement.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client setup on the mod bus: registers the key binds. */
@Mod.EventBusSubscriber(modid = "teammanagement", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ClientSetup {
    private ClientSetup() {
    }

    /**
     * RegisterKeyMappingsEvent is posted on the mod event bus, so this handler fires only because
     * the class annotation selects Bus.MOD.
     */
    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        Keybinds.register(event);
    }
}
