// Stand-in for Battery Shield's mixin into LivingEntity: the shield lives in the entity's persistent data
// (`battery_shield:value`, `battery_shield:max`). When the entity is hurt, the damage is marked for the shield (up
// to the shield's value); what is still marked when the damage is applied is taken by the shield (BatteryShield).
package cc.xypp.battery_shield.mixin;

import cc.xypp.battery_shield.api.IDamageSourceA;
import cc.xypp.battery_shield.api.ILivingEntityA;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = LivingEntity.class, remap = false)
public abstract class LivingEntityMixin implements ILivingEntityA {
    @Override
    public float battery_shield$getShield() {
        return ((Entity) (Object) this).getPersistentData().m_128457_("battery_shield:value");
    }

    @Override
    public float battery_shield$getMaxShield() {
        return ((Entity) (Object) this).getPersistentData().m_128457_("battery_shield:max");
    }

    @Override
    public void battery_shield$setShield(float shield) {
        CompoundTag data = ((Entity) (Object) this).getPersistentData();
        data.m_128350_("battery_shield:value", Math.max(0.0F, Math.min(shield, battery_shield$getMaxShield())));
    }

    @Override
    public void battery_shield$setMaxShield(float maxShield) {
        CompoundTag data = ((Entity) (Object) this).getPersistentData();
        data.m_128350_("battery_shield:max", Math.max(0.0F, maxShield));
        data.m_128350_("battery_shield:value", Math.min(battery_shield$getShield(), Math.max(0.0F, maxShield)));
    }

    @Inject(method = "m_6469_", at = @At("HEAD"))
    private void battery_shield$markShieldDamage(DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        float shield = battery_shield$getShield();
        ((IDamageSourceA) source).battery_shield$setByBatteryShield(shield > 0.0F);
        ((IDamageSourceA) source).battery_shield$setShieldDamage(Math.min(shield, amount));
    }
}
