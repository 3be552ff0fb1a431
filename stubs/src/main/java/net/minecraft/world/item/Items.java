// Stand-in for Minecraft's Items: the items the mod names.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    public static final Item f_42411_ = register("bow", new BowItem(new Item.Properties()));
    /**
     * Minecraft's arrow is an ArrowItem; this stub's is a plain Item.
     */
    public static final Item f_42412_ = register("arrow", new Item(new Item.Properties()));
    public static final Item f_42717_ = register("crossbow", new CrossbowItem(new Item.Properties()));
    /**
     * Minecraft's is an ArmorItem; this stub's is a plain Item with no armor.
     */
    public static final Item f_42481_ = register("netherite_chestplate", new Item(new Item.Properties()));

    private Items() {
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.f_257033_, new ResourceLocation("minecraft", name), item);
    }
}
