// Stand-in for TACZ's IGun: an item that is a gun; which gun a stack is comes from its `GunId` tag.
package com.tacz.guns.api.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface IGun {
    ResourceLocation getGunId(ItemStack stack);

    void setGunId(ItemStack stack, ResourceLocation gunId);
}
