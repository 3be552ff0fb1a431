// Stand-in for TACZ's GunData: how a gun works. Times are in seconds; a bolt-action gun bolts after each shot.
package com.tacz.guns.resource.pojo.data.gun;

public class GunData {
    private final int roundsPerMinute;
    private final int ammoAmount;
    private final float drawTime;
    private final float sprintTime;
    private final float reloadTime;
    private final float boltActionTime;
    private final float boltFeedTime;
    private final BulletData bulletData;

    public GunData(int roundsPerMinute, int ammoAmount, float drawTime, float sprintTime, float reloadTime,
            float boltActionTime, float boltFeedTime, BulletData bulletData) {
        this.roundsPerMinute = roundsPerMinute;
        this.ammoAmount = ammoAmount;
        this.drawTime = drawTime;
        this.sprintTime = sprintTime;
        this.reloadTime = reloadTime;
        this.boltActionTime = boltActionTime;
        this.boltFeedTime = boltFeedTime;
        this.bulletData = bulletData;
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
}
