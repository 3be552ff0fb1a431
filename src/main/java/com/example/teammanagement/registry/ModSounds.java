/*
 * Holds a deferred sound-event register for the "teammanagement" namespace and one entry, whose
 * sound event is built from a resource location with that same namespace and the path
 * "player_recovery".
 */
package com.example.teammanagement.registry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModSounds {
    public static final DeferredRegister<SoundEvent> REGISTER =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "teammanagement");

    /**
     * The supplier passed to register runs only when the deferred register fires, so no sound
     * event is created while this class loads.
     */
    public static final RegistryObject<SoundEvent> PLAYER_RECOVERY =
            REGISTER.register("player_recovery", () ->
                    SoundEvent.m_262824_(ResourceLocation.fromNamespaceAndPath(
                            "teammanagement",
                            "player_recovery"
                    )));

    private ModSounds() {
    }
}
