// Stand-in for Battery Shield's IDamageSourceA: whether a damage goes to the victim's shield, and how much of it
// (mixed into DamageSource).
package cc.xypp.battery_shield.api;

public interface IDamageSourceA {
    boolean battery_shield$isByBatteryShield();

    void battery_shield$setByBatteryShield(boolean byBatteryShield);

    float battery_shield$getShieldDamage();

    void battery_shield$setShieldDamage(float shieldDamage);
}
