// Stand-in for Minecraft's Item: a registered item with its use animation and name.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;

public class Item {
    public Item(Properties properties) {
    }

    /** getUseAnimation. */
    public UseAnim m_6164_(ItemStack stack) {
        // Always NONE here; Minecraft's Item gives EAT for edible items.
        return UseAnim.NONE;
    }

    public String m_5524_() {
        net.minecraft.resources.ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
        return id == null ? "item.unregistered" : "item." + id.m_135827_() + "." + id.m_135815_();
    }

    public Component m_7626_(ItemStack stack) {
        // Literal key text; Minecraft returns a translatable component.
        return Component.m_237113_(m_5524_());
    }

    /** builtInRegistryHolder. */
    public Holder.Reference<Item> m_204114_() {
        return new Holder.Reference<>(ResourceKey.m_135785_(Registries.f_256913_, BuiltInRegistries.f_257033_.m_7981_(this)), this);
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.f_257033_.m_7981_(this));
    }

    public static class Properties {
    }
}
