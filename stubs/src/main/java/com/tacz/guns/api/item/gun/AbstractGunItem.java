// Stand-in for TACZ's AbstractGunItem: the gun items' base; a stack's gun id, fire mode and dummy ammo are in its tag.
package com.tacz.guns.api.item.gun;

import com.tacz.guns.api.item.IGun;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractGunItem extends Item implements IGun {
    protected AbstractGunItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public ResourceLocation getGunId(ItemStack stack) {
        String id = stack.m_41783_() == null ? "" : stack.m_41783_().m_128461_("GunId");
        // A tag that is not a valid id throws here, unlike TACZ, which gives tacz:empty for it.
        return id.isEmpty() ? new ResourceLocation("tacz", "empty") : new ResourceLocation(id);
    }

    @Override
    public void setGunId(ItemStack stack, ResourceLocation gunId) {
        stack.m_41784_().m_128359_("GunId", gunId.toString());
    }

    public void setFireMode(ItemStack stack, FireMode fireMode) {
        stack.m_41784_().m_128359_("GunFireMode", fireMode.name());
    }

    public void setDummyAmmoAmount(ItemStack stack, int amount) {
        stack.m_41784_().m_128405_("DummyAmmo", amount);
    }
}
