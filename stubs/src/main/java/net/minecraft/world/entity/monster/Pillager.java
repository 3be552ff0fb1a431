// Stand-in for Minecraft's Pillager: a crossbow-wielding monster; its ranged attack hurts the target at once
// (no projectile flight in the stand-in host).
package net.minecraft.world.entity.monster;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.RangedAttackGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Pillager extends Monster implements RangedAttackMob {
    public Pillager(EntityType<? extends Pillager> type, Level level) {
        super(type, level);
        m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42717_));
    }

    @Override
    protected void m_8099_() {
        // Minecraft's pillager uses a goal that loads its crossbow before each shot; this plain
        // goal fires every 20 ticks.
        f_21345_.m_25352_(3, new RangedAttackGoal(this, 1.0D, 20, 8.0F));
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false, null));
    }

    @Override
    public void m_6504_(LivingEntity target, float power) {
        target.m_6469_(DamageSource.mobAttack(this), 4.0F);
    }
}
