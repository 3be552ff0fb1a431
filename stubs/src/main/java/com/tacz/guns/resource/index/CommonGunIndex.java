// Stand-in for TACZ's CommonGunIndex: a gun's type (rifle, sniper, ...), data and index entry.
package com.tacz.guns.resource.index;

import com.tacz.guns.resource.pojo.GunIndexPOJO;
import com.tacz.guns.resource.pojo.data.gun.GunData;

public class CommonGunIndex {
    private final String type;
    private final GunData gunData;
    private final GunIndexPOJO pojo = new GunIndexPOJO("modern_kinetic");

    public CommonGunIndex(String type, GunData gunData) {
        this.type = type;
        this.gunData = gunData;
    }

    public String getType() {
        return type;
    }

    public GunData getGunData() {
        return gunData;
    }

    public GunIndexPOJO getPojo() {
        return pojo;
    }
}
