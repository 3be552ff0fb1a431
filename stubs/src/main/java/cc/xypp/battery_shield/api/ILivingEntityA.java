// Stand-in for Battery Shield's ILivingEntityA: the shield of a living entity (mixed into LivingEntity).
package cc.xypp.battery_shield.api;

public interface ILivingEntityA {
    float battery_shield$getShield();

    float battery_shield$getMaxShield();

    void battery_shield$setShield(float shield);

    void battery_shield$setMaxShield(float maxShield);
}
