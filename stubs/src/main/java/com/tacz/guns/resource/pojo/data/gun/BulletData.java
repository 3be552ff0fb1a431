// Stand-in for TACZ's BulletData: the bullet a gun fires, its speed (blocks per second) and damage.
package com.tacz.guns.resource.pojo.data.gun;

public class BulletData {
    private final float speed;
    private final float damage;

    public BulletData(float speed, float damage) {
        this.speed = speed;
        this.damage = damage;
    }

    public float getSpeed() {
        return speed;
    }

    public float getDamage() {
        return damage;
    }
}
