// Stand-in for Minecraft's BuiltInRegistries: the game's registries of entity types, blocks, items and sounds.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    public static final Registry<EntityType<?>> f_256780_ = new Registry<>();
    public static final Registry<Block> f_256975_ = new Registry<>();
    public static final Registry<Item> f_257033_ = new Registry<>();
    public static final Registry<SoundEvent> f_256894_ = new Registry<>();

    private BuiltInRegistries() {
    }
}
