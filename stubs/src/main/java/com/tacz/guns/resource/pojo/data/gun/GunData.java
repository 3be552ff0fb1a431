// Stand-in for TACZ's GunData: how a gun works. Times are in seconds; a bolt-action gun bolts after each shot.
package com.tacz.guns.resource.pojo.data.gun;

import com.tacz.guns.api.item.gun.FireMode;
import java.util.List;
import net.minecraft.resources.ResourceLocation;

public class GunData {
    private final int roundsPerMinute;
    private final int ammoAmount;
    private final float drawTime;
    private final float sprintTime;
    private final float reloadTime;
    private final float boltActionTime;
    private final float boltFeedTime;
    private final BulletData bulletData;
    private final ResourceLocation ammoId;
    private final List<FireMode> fireModeSet;

    public GunData(int roundsPerMinute, int ammoAmount, float drawTime, float sprintTime, float reloadTime,
            float boltActionTime, float boltFeedTime, BulletData bulletData, ResourceLocation ammoId, List<FireMode> fireModeSet) {
        this.roundsPerMinute = roundsPerMinute;
        this.ammoAmount = ammoAmount;
        this.drawTime = drawTime;
        this.sprintTime = sprintTime;
        this.reloadTime = reloadTime;
        this.boltActionTime = boltActionTime;
        this.boltFeedTime = boltFeedTime;
        this.bulletData = bulletData;
        this.ammoId = ammoId;
        this.fireModeSet = fireModeSet;
    }

    public int getRoundsPerMinute() {
        return roundsPerMinute;
    }

    /** Rounds in a full magazine. */
    public int getAmmoAmount() {
        return ammoAmount;
    }

    public float getDrawTime() {
        return drawTime;
    }

    /** Seconds from sprinting to ready to fire. */
    public float getSprintTime() {
        return sprintTime;
    }

    public float getReloadTime() {
        return reloadTime;
    }

    /** 0 for a gun that is not bolt-action. */
    public float getBoltActionTime() {
        return boltActionTime;
    }

    public float getBoltFeedTime() {
        return boltFeedTime;
    }

    public BulletData getBulletData() {
        return bulletData;
    }

    /** The ammo the gun loads. */
    public ResourceLocation getAmmoId() {
        return ammoId;
    }

    /** The fire modes the gun has, the first its default. */
    public List<FireMode> getFireModeSet() {
        return fireModeSet;
    }
}
