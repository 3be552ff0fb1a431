// Stand-in for Minecraft's LivingEntity: health with damage and death (posting Forge's LivingHurtEvent and
// LivingDeathEvent), world border damage to players, attributes, effects, held and worn items, item use, body and
// head rotation, the last attacker, a random source and line of sight over the level's blocks.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes = new AttributeMap();
    private final Map<MobEffect, MobEffectInstance> effects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final RandomSource random = RandomSource.m_216327_();
    private float health;
    public float f_20883_;
    public float f_20885_;
    public int f_20916_;
    public int f_20919_;
    protected boolean jumping;
    private float speed;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private DamageSource lastDamageSource;
    private ItemStack useItem = ItemStack.f_41583_;
    private boolean dead;
    private boolean damaged;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        health = m_21233_();
    }

    @Override
    protected void m_7380_(net.minecraft.nbt.CompoundTag tag) {
        // Only Health is written; vanilla also saves effects, attributes, absorption and more.
        tag.m_128350_("Health", health);
    }

    @Override
    protected void m_7378_(net.minecraft.nbt.CompoundTag tag) {
        if (tag.m_128441_("Health")) health = tag.m_128457_("Health");
    }

    public AttributeMap m_21204_() {
        return attributes;
    }

    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.m_22146_(attribute);
    }

    public float m_21223_() {
        return health;
    }

    public float getHealth() {
        return m_21223_();
    }

    public float m_21233_() {
        return (float) attributes.m_22146_(Attributes.f_22276_).m_22135_();
    }

    public float getMaxHealth() {
        return m_21233_();
    }

    public void m_21153_(float value) {
        health = Math.max(0.0F, Math.min(value, m_21233_()));
    }

    public void setHealth(float value) {
        m_21153_(value);
    }

    /** heal. */
    public void m_5634_(float amount) {
        // No LivingHealEvent is posted first, as Forge does before healing.
        if (health > 0.0F) m_21153_(health + amount);
    }

    public int m_21230_() {
        return (int) Math.floor(attributes.m_22146_(Attributes.f_22284_).m_22135_());
    }

    @Override
    public boolean m_6084_() {
        return !m_213877_() && health > 0.0F;
    }

    public boolean m_21224_() {
        return health <= 0.0F;
    }

    /** hurt: the damage is applied by actuallyHurt; true when it was. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // There is no invulnerability cooldown, so every hit lands; vanilla ignores a hit during
        // the cooldown unless it exceeds the last one.
        if (level.m_5776_() || m_21224_() || m_20147_() && !source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_)) return false;
        damaged = false;
        m_6475_(source, amount);
        return damaged;
    }

    /** actuallyHurt: posts LivingHurtEvent, applies the damage, remembers the attacker and dies at zero health. */
    protected void m_6475_(DamageSource source, float amount) {
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt) || hurt.getAmount() <= 0.0F) return;
        if (source.m_7639_() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
            lastHurtByMobTimestamp = f_19797_;
        }
        lastDamageSource = source;
        damaged = true;
        f_20916_ = 10;
        // The full amount is taken from health: vanilla first reduces it by armor, resistance and
        // absorption, and Forge posts LivingDamageEvent.
        m_21153_(health - hurt.getAmount());
        if (m_21224_()) m_6667_(source);
    }

    /** die: posts LivingDeathEvent; a canceled death leaves the entity as it is. */
    public void m_6667_(DamageSource source) {
        if (dead) return;
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        // Only a flag is set; vanilla die also drops loot and credits the killer.
        dead = true;
    }

    public LivingEntity m_21188_() {
        return lastHurtByMob;
    }

    public LivingEntity getLastHurtByMob() {
        return m_21188_();
    }

    public void m_6703_(LivingEntity attacker) {
        lastHurtByMob = attacker;
        lastHurtByMobTimestamp = f_19797_;
    }

    public void setLastHurtByMob(LivingEntity attacker) {
        m_6703_(attacker);
    }

    public int m_21213_() {
        return lastHurtByMobTimestamp;
    }

    public DamageSource m_21225_() {
        return lastDamageSource;
    }

    /**
     * Always true and replaces any current effect; vanilla checks whether the effect applies,
     * merges with a current instance and posts Forge events.
     */
    public boolean m_7292_(MobEffectInstance effect) {
        effects.put(effect.m_19544_(), effect);
        return true;
    }

    public java.util.Collection<MobEffectInstance> m_21220_() {
        return effects.values();
    }

    public boolean m_21023_(MobEffect effect) {
        return effects.containsKey(effect);
    }

    public MobEffectInstance m_21124_(MobEffect effect) {
        return effects.get(effect);
    }

    public ItemStack m_6844_(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.f_41583_);
    }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    public ItemStack getMainHandItem() {
        return m_21205_();
    }

    public ItemStack m_21206_() {
        return m_6844_(EquipmentSlot.OFFHAND);
    }

    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? m_21205_() : m_21206_();
    }

    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public boolean m_6117_() {
        return !useItem.m_41619_();
    }

    public void m_6672_(InteractionHand hand) {
        useItem = m_21120_(hand);
    }

    /** stopUsingItem. */
    public void m_5810_() {
        useItem = ItemStack.f_41583_;
    }

    public RandomSource m_217043_() {
        return random;
    }

    public void m_5616_(float rot) {
        f_20885_ = rot;
    }

    public void setYHeadRot(float rot) {
        m_5616_(rot);
    }

    public float m_6080_() {
        return f_20885_;
    }

    public void m_5618_(float rot) {
        f_20883_ = rot;
    }

    public void setYBodyRot(float rot) {
        m_5618_(rot);
    }

    public void m_6862_(boolean value) {
        jumping = value;
    }

    public float m_6113_() {
        return speed;
    }

    public void m_7910_(float value) {
        speed = value;
    }

    /** hasLineOfSight: nothing solid between the two eyes. */
    public boolean m_142582_(Entity other) {
        if (other.m_9236_() != level) return false;
        Vec3 from = m_146892_();
        Vec3 to = other.m_146892_();
        if (to.m_82554_(from) > 128.0D) return false;
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS;
    }

    /** defineSynchedData. */
    @Override
    protected void m_8097_() {
        super.m_8097_();
    }

    /** onSyncedDataUpdated. */
    @Override
    public void m_7350_(net.minecraft.network.syncher.EntityDataAccessor<?> key) {
        super.m_7350_(key);
    }

    /** getDimensions: the size of its type. */
    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return super.m_6972_(pose);
    }

    /** travel: moves by the current motion (steering is done by the controls). */
    public void m_7023_(Vec3 input) {
        // The input is ignored and no gravity or friction applies, unlike vanilla travel.
        super.m_8119_();
    }

    /** aiStep: living updates between ticks; mobs run their AI here. */
    public void m_8107_() {
        if (jumping && onGround) {
            m_20334_(m_20184_().x, 0.42D, m_20184_().z);
            jumping = false;
        }
        m_7023_(Vec3.ZERO);
    }

    @Override
    public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        if (this instanceof net.minecraft.world.entity.player.Player && !level.m_5776_() && m_6084_()) {
            // baseTick: a player more than 5 blocks outside the world border takes 0.2 damage per block beyond that
            net.minecraft.world.level.border.WorldBorder b = level.m_6857_();
            double inside = Math.min(Math.min(m_20185_() - b.m_61955_(), b.m_61957_() - m_20185_()), Math.min(m_20189_() - b.m_61956_(), b.m_61958_() - m_20189_()));
            // The 5-block safe zone and 0.2 damage per block are fixed here; vanilla reads both
            // from the border settings.
            if (inside + 5.0D < 0.0D) m_6469_(m_269291_().m_269515_(), (float) Math.max(1, Math.floor(-(inside + 5.0D) * 0.2D)));
        }
        if (f_20916_ > 0) f_20916_--;
        effects.values().removeIf(e -> !e.tickDown());
        if (m_21224_() && ++f_20919_ >= 20) m_146870_();
        m_8107_();
    }
}
