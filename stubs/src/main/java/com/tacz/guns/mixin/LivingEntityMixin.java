// Stand-in for TACZ's mixin into LivingEntity: every living entity is an IGunOperator with its ShooterDataHolder.
package com.tacz.guns.mixin;

import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.entity.shooter.ShooterDataHolder;
import net.minecraft.world.entity.LivingEntity;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = LivingEntity.class, remap = false)
public abstract class LivingEntityMixin implements IGunOperator {
    @Unique
    private final ShooterDataHolder tacz$dataHolder = new ShooterDataHolder();

    @Override
    public ShooterDataHolder getDataHolder() {
        return tacz$dataHolder;
    }
}
