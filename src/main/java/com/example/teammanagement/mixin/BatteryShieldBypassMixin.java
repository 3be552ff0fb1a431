/*
 * Decides on the server, just before hurt calls actuallyHurt, whether a DamageSource is
 * world-border damage. If it is, it clears the source's Battery Shield flag and sets its shield
 * damage to zero, working through an optional Battery Shield interface found by reflection. A
 * source counts as border damage if its message id is exactly "outOfBorder". Otherwise it counts
 * if the entity is outside the border and the damage bypasses armor with neither a direct nor an
 * indirect attacker. The reflection handles are looked up once and cached in static fields. If the
 * interface or its methods are not found, the handles stay null and the mixin changes nothing.
 */
package com.example.teammanagement.mixin;

import com.example.teammanagement.ai.WorldBorderHelper;

import java.lang.reflect.Method;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.border.WorldBorder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Battery Shield互換Mixin - outOfBorderダメージは特例で盾を無視
 * 
 * 世界境界からのダメージがBattery Shieldの盾で無効化されないように、
 * DamageSourceのBattery Shieldフラグをクリアする。
 */
@Mixin(value = LivingEntity.class, priority = 900)
public class BatteryShieldBypassMixin {
    
    // リフレクションキャッシュ
    private static boolean reflectionLoaded = false;
    /**
     * Each handle stays null when its class or method is absent, and each invoke below checks its
     * own handle separately.
     */
    private static Method mSetByBatteryShield;
    private static Method mSetShieldDamage;
    private static Class<?> damageSourceInterface;
    
    /**
     * hurt内のactuallyHurt呼び出し直前に、境界ダメージであればBattery Shieldフラグをクリアする
     */
    @Inject(method = "hurt", at = @At(value = "INVOKE", 
        target = "Lnet/minecraft/world/entity/LivingEntity;actuallyHurt(Lnet/minecraft/world/damagesource/DamageSource;F)V"))
    private void onHurt(DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        if (source == null) return;
        
        LivingEntity self = (LivingEntity)(Object)this;
        if (self.m_9236_().m_5776_()) return;
        
        // outOfBorderダメージの判定
        boolean isTrulyBorderDamage = false;
        
        // 1. msgIdが正確に "outOfBorder" ならtrue
        if (source.m_19385_().equals("outOfBorder")) {
            isTrulyBorderDamage = true;
        }
        // 2. 境界外にいて、攻撃者なし・防具貫通のダメージの場合
        else if (self.m_9236_() instanceof ServerLevel level) {
            WorldBorder border = level.m_6857_();
            
            // This fallback catches border damage reported under another id, for example an entity
            // standing outside the border hit by a source whose type carries the armor-bypass tag
            // and that has no causing or direct entity.
            if (border != null && WorldBorderHelper.isOutside(border, self.m_20185_(), self.m_20189_())) {
                boolean hasAttacker = source.m_7639_() != null || source.m_7640_() != null;
                boolean bypassesArmor = source.m_269533_(DamageTypeTags.f_268490_);
                
                if (!hasAttacker && bypassesArmor) {
                    isTrulyBorderDamage = true;
                }
            }
        }
        
        if (isTrulyBorderDamage) {
            forceDisableShieldForDamage(source);
        }
    }
    
    /**
     * DamageSourceのByBatteryShieldフラグを強制的にfalseにし、
     * ShieldDamageを0にする。
     */
    private void forceDisableShieldForDamage(DamageSource source) {
        try {
            ensureReflection();

            // Sources that do not implement the interface are left untouched, so ordinary damage
            // is never modified.
            if (damageSourceInterface != null && damageSourceInterface.isInstance(source)) {
                // フラグを False に
                if (mSetByBatteryShield != null) {
                    mSetByBatteryShield.invoke(source, false);
                }

                // ダメージを 0 に
                if (mSetShieldDamage != null) {
                    mSetShieldDamage.invoke(source, 0.0f);
                }
            }
        } catch (Throwable ignored) {
            // Battery Shieldがなくてもエラーにならない
        }
    }
    
    private static void ensureReflection() {
        if (reflectionLoaded) return;
        // The flag is set before the lookup, so a failed lookup is never retried and later calls
        // reuse whatever handles were found, possibly none.
        reflectionLoaded = true;
        
        try {
            damageSourceInterface = Class.forName("cc.xypp.battery_shield.api.IDamageSourceA");
            mSetByBatteryShield = damageSourceInterface.getDeclaredMethod("battery_shield$setByBatteryShield", boolean.class);
            mSetShieldDamage = damageSourceInterface.getDeclaredMethod("battery_shield$setShieldDamage", float.class);
        } catch (Throwable e) {
            // Battery Shieldなし
        }
    }
}
