// Stand-in for TACZ's AmmoItemBuilder: a stack of the ammo item (`tacz:ammo`) for the ammo id given (its `AmmoId` tag).
package com.tacz.guns.api.item.builder;

import com.tacz.guns.GunMod;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class AmmoItemBuilder {
    private ResourceLocation id;
    private int count = 1;

    private AmmoItemBuilder() {
    }

    public static AmmoItemBuilder create() {
        return new AmmoItemBuilder();
    }

    public AmmoItemBuilder setId(ResourceLocation id) {
        this.id = id;
        return this;
    }

    public AmmoItemBuilder setCount(int count) {
        this.count = count;
        return this;
    }

    public ItemStack build() {
        ItemStack stack = new ItemStack(GunMod.AMMO, count);
        stack.m_41784_().m_128359_("AmmoId", id.toString());
        return stack;
    }
}
