// Stand-in for TACZ's TimelessAPI: the guns there are, by gun id. The stand-in has those the team mod's config
// names: `tacz:ak47` (an automatic rifle, 600 rounds a minute, 30 rounds), `tacz:m870` (a shotgun worked by hand
// after each shot, which TACZ counts as bolting, 5 rounds), `tacz:m4a1`, `tacz:hk_mp5a5` and `tacz:glock_17`.
package com.tacz.guns.api;

import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.data.gun.BulletData;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import com.tacz.guns.api.item.gun.FireMode;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public final class TimelessAPI {
    private static final List<FireMode> AUTO_SEMI = List.of(FireMode.AUTO, FireMode.SEMI);
    private static final Map<ResourceLocation, CommonGunIndex> GUNS = Map.of(
            new ResourceLocation("tacz", "ak47"), new CommonGunIndex("rifle", new GunData(600, 30, 0.5F, 0.2F, 2.0F, 0.0F, 0.0F,
                    new BulletData(160.0F, 6.0F), new ResourceLocation("tacz", "762x39"), AUTO_SEMI)),
            new ResourceLocation("tacz", "m870"), new CommonGunIndex("shotgun", new GunData(60, 5, 0.6F, 0.3F, 3.0F, 0.6F, 0.3F,
                    new BulletData(100.0F, 12.0F), new ResourceLocation("tacz", "12g"), List.of(FireMode.SEMI))),
            new ResourceLocation("tacz", "m4a1"), new CommonGunIndex("rifle", new GunData(750, 30, 0.5F, 0.2F, 2.2F, 0.0F, 0.0F,
                    new BulletData(180.0F, 5.5F), new ResourceLocation("tacz", "556x45"), AUTO_SEMI)),
            new ResourceLocation("tacz", "hk_mp5a5"), new CommonGunIndex("smg", new GunData(800, 30, 0.4F, 0.15F, 2.0F, 0.0F, 0.0F,
                    new BulletData(120.0F, 4.0F), new ResourceLocation("tacz", "9mm"), AUTO_SEMI)),
            new ResourceLocation("tacz", "glock_17"), new CommonGunIndex("pistol", new GunData(400, 17, 0.3F, 0.1F, 1.5F, 0.0F, 0.0F,
                    new BulletData(110.0F, 4.5F), new ResourceLocation("tacz", "9mm"), List.of(FireMode.SEMI))));

    private TimelessAPI() {
    }

    public static Optional<CommonGunIndex> getCommonGunIndex(ResourceLocation gunId) {
        return Optional.ofNullable(GUNS.get(gunId));
    }

    public static Set<Map.Entry<ResourceLocation, CommonGunIndex>> getAllCommonGunIndex() {
        return GUNS.entrySet();
    }
}
