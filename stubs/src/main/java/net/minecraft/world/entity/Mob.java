// Stand-in for Minecraft's Mob: an AI-driven living entity with goal and target selectors (public, as Forge's
// access transformer makes them), navigation, move/look/jump controls, sensing and a target. Its AI step runs
// in vanilla order: sensing, target goals, goals, navigation, move, look, jump.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

public abstract class Mob extends LivingEntity {
    public final GoalSelector f_21345_ = new GoalSelector();
    public final GoalSelector f_21346_ = new GoalSelector();
    protected PathNavigation f_21344_;
    protected MoveControl f_21342_;
    protected LookControl f_21365_;
    protected JumpControl f_21343_;
    private final Sensing sensing;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private LivingEntity target;
    private boolean aggressive;
    private boolean noAi;
    private boolean persistenceRequired;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        f_21344_ = new PathNavigation(this);
        f_21342_ = new MoveControl(this);
        f_21365_ = new LookControl(this);
        f_21343_ = new JumpControl(this);
        sensing = new Sensing(this);
        m_8099_();
    }

    /** registerGoals. */
    protected void m_8099_() {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Only NoAI and PersistenceRequired are saved, so drop chances from m_21409_ are lost;
        // vanilla also writes drop chances, loot and leash data.
        tag.m_128379_("NoAI", noAi);
        tag.m_128379_("PersistenceRequired", persistenceRequired);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        noAi = tag.m_128471_("NoAI");
        persistenceRequired = tag.m_128471_("PersistenceRequired");
    }

    public LivingEntity m_5448_() {
        return target;
    }

    public LivingEntity getTarget() {
        return m_5448_();
    }

    /** setTarget: posts LivingChangeTargetEvent; a canceled change keeps the old target. */
    public void m_6710_(LivingEntity newTarget) {
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(this, newTarget);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        target = event.getNewTarget();
    }

    public void setTarget(LivingEntity newTarget) {
        m_6710_(newTarget);
    }

    public boolean m_5912_() {
        return aggressive;
    }

    public void m_21561_(boolean value) {
        aggressive = value;
    }

    public void setAggressive(boolean value) {
        m_21561_(value);
    }

    public PathNavigation m_21573_() {
        return f_21344_;
    }

    public PathNavigation getNavigation() {
        return m_21573_();
    }

    public MoveControl m_21566_() {
        return f_21342_;
    }

    public LookControl m_21563_() {
        return f_21365_;
    }

    public LookControl getLookControl() {
        return m_21563_();
    }

    public JumpControl m_21569_() {
        return f_21343_;
    }

    public Sensing m_21574_() {
        return sensing;
    }

    public boolean m_21525_() {
        return noAi;
    }

    public void m_21557_(boolean value) {
        noAi = value;
    }

    public void m_21530_() {
        persistenceRequired = true;
    }

    public boolean m_21532_() {
        return persistenceRequired;
    }

    public void m_21409_(EquipmentSlot slot, float chance) {
        dropChances.put(slot, chance);
    }

    /** finalizeSpawn. */
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
            SpawnGroupData data, CompoundTag tag) {
        // Returns data untouched; vanilla also rolls the follow-range bonus and left-handedness.
        return data;
    }

    @Override
    public void m_8107_() {
        if (!noAi && !level.m_5776_() && !m_21224_()) {
            sensing.m_26789_();
            f_21346_.m_25373_();
            // Both selectors run m_25373_ every tick; vanilla does full goal selection only on
            // alternate ticks and otherwise just ticks running goals.
            f_21345_.m_25373_();
            f_21344_.m_7638_();
            f_21342_.m_8126_();
            f_21365_.m_8128_();
            f_21343_.m_8124_();
        }
        super.m_8107_();
    }
}
