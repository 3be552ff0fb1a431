// Stand-in for Battery Shield's mixin into DamageSource: each damage carries whether it goes to the shield and how
// much.
package cc.xypp.battery_shield.mixin;

import cc.xypp.battery_shield.api.IDamageSourceA;
import net.minecraft.world.damagesource.DamageSource;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = DamageSource.class, remap = false)
public abstract class DamageSourceMixin implements IDamageSourceA {
    @Unique
    private boolean battery_shield$byBatteryShield;
    @Unique
    private float battery_shield$shieldDamage;

    @Override
    public boolean battery_shield$isByBatteryShield() {
        return battery_shield$byBatteryShield;
    }

    @Override
    public void battery_shield$setByBatteryShield(boolean byBatteryShield) {
        battery_shield$byBatteryShield = byBatteryShield;
    }

    @Override
    public float battery_shield$getShieldDamage() {
        return battery_shield$shieldDamage;
    }

    @Override
    public void battery_shield$setShieldDamage(float shieldDamage) {
        battery_shield$shieldDamage = shieldDamage;
    }
}
