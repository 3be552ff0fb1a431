// Stand-in for Minecraft's LivingEntity: health, held items, item use.
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private float health;
    private float maxHealth = 20.0F;
    private ItemStack mainHand = ItemStack.f_41583_;
    private ItemStack offHand = ItemStack.f_41583_;
    protected boolean usingItem;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        health = maxHealth;
    }

    public float m_21223_() {
        return health;
    }

    public float getHealth() {
        return m_21223_();
    }

    public float m_21233_() {
        return maxHealth;
    }

    public float getMaxHealth() {
        return m_21233_();
    }

    public void m_21153_(float value) {
        health = Math.max(0.0F, Math.min(value, maxHealth));
    }

    public void setHealth(float value) {
        m_21153_(value);
    }

    @Override
    public boolean m_6084_() {
        return super.m_6084_() && health > 0.0F;
    }

    public ItemStack m_21205_() {
        return mainHand;
    }

    public ItemStack getMainHandItem() {
        return m_21205_();
    }

    public ItemStack m_21206_() {
        return offHand;
    }

    public void setItemInHand(boolean main, ItemStack stack) {
        if (main) mainHand = stack;
        else offHand = stack;
    }

    public boolean m_6117_() {
        return usingItem;
    }
}
