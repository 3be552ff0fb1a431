// Stand-in for TACZ's GunItemBuilder: a gun stack with the gun id, rounds in the magazine and fire mode given.
package com.tacz.guns.api.item.builder;

import com.tacz.guns.GunMod;
import com.tacz.guns.api.item.gun.FireMode;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class GunItemBuilder {
    private ResourceLocation gunId;
    private int ammoCount;
    private FireMode fireMode = FireMode.UNKNOWN;

    private GunItemBuilder() {
    }

    public static GunItemBuilder create() {
        return new GunItemBuilder();
    }

    public GunItemBuilder setId(ResourceLocation gunId) {
        this.gunId = gunId;
        return this;
    }

    public GunItemBuilder setAmmoCount(int ammoCount) {
        this.ammoCount = ammoCount;
        return this;
    }

    public GunItemBuilder setFireMode(FireMode fireMode) {
        this.fireMode = fireMode;
        return this;
    }

    /**
     * This stub always builds a stack of GunMod.GUN, whatever item type the gun's index names;
     * TACZ picks the gun item by that type.
     */
    public ItemStack build() {
        ItemStack stack = new ItemStack(GunMod.GUN);
        GunMod.GUN.setGunId(stack, gunId);
        GunMod.GUN.setFireMode(stack, fireMode);
        stack.m_41784_().m_128405_(GunMod.AMMO_TAG, ammoCount);
        return stack;
    }
}
