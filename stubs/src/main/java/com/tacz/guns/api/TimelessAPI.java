// Stand-in for TACZ's TimelessAPI: the guns there are, by gun id. The stand-in has two of those the team mod's
// config names: `tacz:ak47` (an automatic rifle, 600 rounds a minute, 30 rounds) and `tacz:m870` (a shotgun worked
// by hand after each shot, which TACZ counts as bolting, 5 rounds).
package com.tacz.guns.api;

import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.data.gun.BulletData;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public final class TimelessAPI {
    private static final Map<ResourceLocation, CommonGunIndex> GUNS = Map.of(
            new ResourceLocation("tacz", "ak47"),
            new CommonGunIndex("rifle", new GunData(600, 30, 0.5F, 0.2F, 2.0F, 0.0F, 0.0F, new BulletData(160.0F, 6.0F))),
            new ResourceLocation("tacz", "m870"),
            new CommonGunIndex("shotgun", new GunData(60, 5, 0.6F, 0.3F, 3.0F, 0.6F, 0.3F, new BulletData(100.0F, 12.0F))));

    private TimelessAPI() {
    }

    public static Optional<CommonGunIndex> getCommonGunIndex(ResourceLocation gunId) {
        return Optional.ofNullable(GUNS.get(gunId));
    }
}
