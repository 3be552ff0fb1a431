// Stand-in for TACZ's GunItemManager: the gun item of each item type (the stand-in has one, "modern_kinetic").
package com.tacz.guns.api.item.gun;

import com.tacz.guns.GunMod;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.RegistryObject;

public final class GunItemManager {
    private static final RegistryObject<AbstractGunItem> MODERN_KINETIC =
            RegistryObject.of(new ResourceLocation("tacz", "modern_kinetic_gun"), GunMod.GUN);

    private GunItemManager() {
    }

    public static RegistryObject<? extends AbstractGunItem> getGunItemRegistryObject(String itemType) {
        return "modern_kinetic".equals(itemType) ? MODERN_KINETIC : null;
    }
}
