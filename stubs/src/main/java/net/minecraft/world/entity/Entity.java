// Stand-in for Minecraft's Entity: identity, type, level, position, rotation, motion, pose, tags, persistent
// data and capabilities, with SRG-named members and the Mojang names some of the mod's files call.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private final int id = ENTITY_COUNTER.incrementAndGet();
    private final EntityType<?> type;
    protected UUID uuid = UUID.randomUUID();
    protected Level level;
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    protected boolean onGround;
    public boolean f_19862_;
    private Pose pose = Pose.STANDING;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private final Map<Capability<?>, Object> capabilities = new HashMap<>();
    private Component customName;
    private boolean sprinting;
    private boolean swimming;
    protected boolean wasTouchingWater;
    private boolean removed;
    public int f_19797_;
    public int tickCount;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public int m_19879_() {
        return id;
    }

    public int getId() {
        return m_19879_();
    }

    public EntityType<?> m_6095_() {
        return type;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public UUID getUUID() {
        return m_20148_();
    }

    public Level m_9236_() {
        return level;
    }

    public Level level() {
        return m_9236_();
    }

    public Vec3 m_20182_() {
        return position;
    }

    public Vec3 position() {
        return m_20182_();
    }

    public BlockPos m_20183_() {
        return BlockPos.m_274446_(position);
    }

    public double m_20185_() {
        return position.x;
    }

    public double m_20186_() {
        return position.y;
    }

    public double m_20189_() {
        return position.z;
    }

    public double getX() {
        return m_20185_();
    }

    public double getY() {
        return m_20186_();
    }

    public double getZ() {
        return m_20189_();
    }

    /** setPos. */
    public void m_6034_(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        m_6034_(x, y, z);
    }

    public float m_146908_() {
        return yRot;
    }

    public float getYRot() {
        return m_146908_();
    }

    public void m_146922_(float rot) {
        yRot = rot;
    }

    public void setYRot(float rot) {
        m_146922_(rot);
    }

    public float m_146909_() {
        return xRot;
    }

    public float getXRot() {
        return m_146909_();
    }

    public void m_146926_(float rot) {
        xRot = rot;
    }

    public void setXRot(float rot) {
        m_146926_(rot);
    }

    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public Vec3 getDeltaMovement() {
        return m_20184_();
    }

    public void m_20256_(Vec3 motion) {
        deltaMovement = motion;
    }

    public void m_20334_(double x, double y, double z) {
        m_20256_(new Vec3(x, y, z));
    }

    public void setDeltaMovement(double x, double y, double z) {
        m_20334_(x, y, z);
    }

    public boolean m_20096_() {
        return onGround;
    }

    public float m_20205_() {
        return type.m_20678_();
    }

    public float m_20206_() {
        return type.m_20679_();
    }

    public float getBbHeight() {
        return m_20206_();
    }

    public AABB m_20191_() {
        double w = m_20205_() / 2.0D;
        return new AABB(position.x - w, position.y, position.z - w, position.x + w, position.y + m_20206_(), position.z + w);
    }

    public AABB getBoundingBox() {
        return m_20191_();
    }

    public float m_20270_(Entity other) {
        return (float) Math.sqrt(m_20280_(other));
    }

    public float distanceTo(Entity other) {
        return m_20270_(other);
    }

    public double m_20280_(Entity other) {
        return position.m_82557_(other.position);
    }

    public double distanceToSqr(Entity other) {
        return m_20280_(other);
    }

    public Pose m_20089_() {
        return pose;
    }

    public void m_20124_(Pose pose) {
        this.pose = pose;
    }

    /** refreshDimensions: the stand-in's sizes come from the type, so nothing changes. */
    public void m_6210_() {
    }

    public boolean m_20142_() {
        return sprinting;
    }

    public void m_6858_(boolean value) {
        sprinting = value;
    }

    public boolean m_6069_() {
        return swimming;
    }

    public void m_20282_(boolean value) {
        swimming = value;
    }

    /** isInWater. */
    public boolean m_20072_() {
        return wasTouchingWater;
    }

    public Set<String> m_19880_() {
        return tags;
    }

    public Set<String> getTags() {
        return m_19880_();
    }

    public boolean m_20049_(String tag) {
        return tags.add(tag);
    }

    public boolean m_20137_(String tag) {
        return tags.remove(tag);
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public <T> void attachCapability(Capability<T> capability, T value) {
        capabilities.put(capability, value);
    }

    @SuppressWarnings("unchecked")
    public <T> LazyOptional<T> getCapability(Capability<T> capability) {
        Object value = capabilities.get(capability);
        return value == null ? LazyOptional.empty() : LazyOptional.of(() -> (T) value);
    }

    public <T> LazyOptional<T> getCapability(Capability<T> capability, Object side) {
        return getCapability(capability);
    }

    public Component m_7755_() {
        return customName != null ? customName : type.m_20676_();
    }

    public Component getName() {
        return m_7755_();
    }

    public boolean m_8077_() {
        return customName != null;
    }

    public void m_6593_(Component name) {
        customName = name;
    }

    public boolean m_6084_() {
        return !removed;
    }

    public boolean isAlive() {
        return m_6084_();
    }

    public boolean m_213877_() {
        return removed;
    }

    /** discard. */
    public void m_146870_() {
        removed = true;
    }

    /** getScoreboardName: the name teams hold for this entity. */
    public String m_6302_() {
        return uuid.toString();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + m_7755_().getString() + "'/" + id + ", x=" + position.x + ", y=" + position.y + ", z=" + position.z + "]";
    }
}
