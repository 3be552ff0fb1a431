// Stand-in for Forge's ForgeRegistries: the Forge views of the game registries.
package net.minecraftforge.registries;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class ForgeRegistries {
    /**
     * Unlike Forge, these are fields of BuiltInRegistries, not separate Forge registry objects.
     */
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = BuiltInRegistries.f_256780_;
    public static final IForgeRegistry<Block> BLOCKS = BuiltInRegistries.f_256975_;
    public static final IForgeRegistry<Item> ITEMS = BuiltInRegistries.f_257033_;
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = BuiltInRegistries.f_256894_;

    private ForgeRegistries() {
    }
}
