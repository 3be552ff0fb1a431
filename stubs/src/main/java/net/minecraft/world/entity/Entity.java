// Stand-in for Minecraft's Entity: identity, type, level, position (with the previous tick's), rotation, motion,
// pose, flags, tags, persistent data, synched data and capabilities, and a plain tick that applies motion with
// gravity over the level's blocks. SRG-named members, plus the Mojang names some of the mod's files call.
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
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private final int id = ENTITY_COUNTER.incrementAndGet();
    private final EntityType<?> type;
    protected UUID uuid = UUID.randomUUID();
    protected Level level;
    private Vec3 position = Vec3.ZERO;
    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    public double f_19790_;
    public double f_19791_;
    public double f_19792_;
    private float yRot;
    private float xRot;
    public float f_19859_;
    private Vec3 deltaMovement = Vec3.ZERO;
    protected boolean onGround;
    public boolean f_19862_;
    public boolean f_19812_;
    public float f_19789_;
    private Pose pose = Pose.STANDING;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private final Map<Capability<?>, Object> capabilities = new HashMap<>();
    protected final SynchedEntityData f_19804_;
    private Component customName;
    private boolean sprinting;
    private boolean swimming;
    private boolean invisible;
    private boolean noGravity;
    private boolean silent;
    private boolean invulnerable;
    private boolean removed;
    private boolean addedToWorld;
    public int f_19797_;
    public int tickCount;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.f_19804_ = new SynchedEntityData(this);
        m_8097_();
    }

    /** defineSynchedData. */
    protected void m_8097_() {
    }

    /** onSyncedDataUpdated. */
    public void m_7350_(EntityDataAccessor<?> key) {
    }

    public SynchedEntityData m_20088_() {
        return f_19804_;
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

    public String m_20149_() {
        return uuid.toString();
    }

    public void m_20084_(UUID id) {
        uuid = id;
    }

    public Level m_9236_() {
        return level;
    }

    public Level level() {
        return m_9236_();
    }

    public MinecraftServer m_20194_() {
        return level == null ? null : level.m_7654_();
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

    public ChunkPos m_146902_() {
        return new ChunkPos(m_20183_());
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

    public void m_6034_(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        m_6034_(x, y, z);
    }

    /** moveTo: position and rotation, resetting the previous position. */
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        f_19854_ = f_19790_ = x;
        f_19855_ = f_19791_ = y;
        f_19856_ = f_19792_ = z;
        m_146922_(yRot);
        m_146926_(xRot);
    }

    /** teleportTo. */
    public void m_6021_(double x, double y, double z) {
        m_7678_(x, y, z, yRot, xRot);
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

    /** getViewVector. */
    public Vec3 m_20252_(float partialTick) {
        // partialTick is ignored and the current angles are used; vanilla blends them with the
        // previous tick's rotation.
        float pitch = m_146909_() * ((float) Math.PI / 180F);
        float yaw = -m_146908_() * ((float) Math.PI / 180F);
        double cosPitch = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cosPitch, -Math.sin(pitch), Math.cos(yaw) * cosPitch);
    }

    /** getLookAngle. */
    public Vec3 m_20154_() {
        return m_20252_(1.0F);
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

    public void m_6853_(boolean value) {
        onGround = value;
    }

    public EntityDimensions m_6972_(Pose pose) {
        return EntityDimensions.m_20398_(type.m_20678_(), type.m_20679_());
    }

    public float m_20205_() {
        return m_6972_(pose).f_20377_;
    }

    public float m_20206_() {
        return m_6972_(pose).f_20378_;
    }

    public float getBbHeight() {
        return m_20206_();
    }

    public float m_20192_() {
        return m_20206_() * 0.85F;
    }

    public float getEyeHeight() {
        return m_20192_();
    }

    public double m_20188_() {
        return position.y + m_20192_();
    }

    public double getEyeY() {
        return m_20188_();
    }

    /** getEyePosition. */
    public Vec3 m_146892_() {
        return new Vec3(position.x, m_20188_(), position.z);
    }

    /**
     * partialTick is ignored here, while vanilla interpolates between the previous and the current
     * position.
     */
    public Vec3 m_20299_(float partialTick) {
        return m_146892_();
    }

    public Vec3 getEyePosition(float partialTick) {
        return m_20299_(partialTick);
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

    public double m_20238_(Vec3 pos) {
        return position.m_82557_(pos);
    }

    public Pose m_20089_() {
        return pose;
    }

    public void m_20124_(Pose pose) {
        this.pose = pose;
    }

    /** refreshDimensions: sizes are computed on demand, so nothing is cached. */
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

    /** isVisuallySwimming. */
    public boolean m_6067_() {
        return pose == Pose.SWIMMING;
    }

    public boolean m_6047_() {
        return pose == Pose.CROUCHING;
    }

    /** isInWater. */
    public boolean m_20069_() {
        // Only the fluid at the feet block is checked, on each call; vanilla returns a flag
        // updated during the tick from the fluid touching the bounding box.
        return level != null && level.m_6425_(m_20183_()).m_205070_(FluidTags.f_13131_);
    }

    /** isInWaterOrBubble. */
    public boolean m_20072_() {
        // Bubble columns are not counted here, unlike vanilla.
        return m_20069_();
    }

    public boolean m_20145_() {
        return invisible;
    }

    public void m_6842_(boolean value) {
        invisible = value;
    }

    public void setInvisible(boolean value) {
        m_6842_(value);
    }

    public boolean m_20068_() {
        return noGravity;
    }

    public void m_20242_(boolean value) {
        noGravity = value;
    }

    public void setNoGravity(boolean value) {
        m_20242_(value);
    }

    public void m_20225_(boolean value) {
        silent = value;
    }

    public void setSilent(boolean value) {
        m_20225_(value);
    }

    public boolean m_20147_() {
        return invulnerable;
    }

    public void m_20331_(boolean value) {
        invulnerable = value;
    }

    public void setInvulnerable(boolean value) {
        m_20331_(value);
    }

    /**
     * No vehicle is tracked, so this is always false, where vanilla reports true while the entity
     * rides another.
     */
    public boolean m_20159_() {
        return false;
    }

    /** canChangeDimensions. */
    public boolean m_6072_() {
        return true;
    }

    public Set<String> m_19880_() {
        return tags;
    }

    public Set<String> getTags() {
        return m_19880_();
    }

    /**
     * There is no cap on the count: vanilla's addTag returns false once an entity already holds
     * 1024 tags.
     */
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

    /**
     * Forge has no such method and attaches capabilities through an event; here one value is
     * stored per capability, replacing an earlier one.
     */
    public <T> void attachCapability(Capability<T> capability, T value) {
        capabilities.put(capability, value);
    }

    @SuppressWarnings("unchecked")
    public <T> LazyOptional<T> getCapability(Capability<T> capability) {
        Object value = capabilities.get(capability);
        return value == null ? LazyOptional.empty() : LazyOptional.of(() -> (T) value);
    }

    public <T> LazyOptional<T> getCapability(Capability<T> capability, Object side) {
        // The side is ignored.
        return getCapability(capability);
    }

    public Component m_7755_() {
        return customName != null ? customName : type.m_20676_();
    }

    public Component getName() {
        return m_7755_();
    }

    /**
     * Returns the plain name; vanilla's display name also applies team formatting and a hover
     * event.
     */
    public Component m_5446_() {
        return m_7755_();
    }

    public Component getDisplayName() {
        return m_5446_();
    }

    public Component m_7770_() {
        return customName;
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

    public void remove(RemovalReason reason) {
        // The reason is not kept; vanilla records it as the removal reason.
        m_146870_();
    }

    /** Forge: whether the entity is in its level's entity list. */
    public boolean isAddedToWorld() {
        return addedToWorld;
    }

    public void onAddedToWorld() {
        addedToWorld = true;
    }

    public void onRemovedFromWorld() {
        addedToWorld = false;
    }

    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION
    }

    /** kill. */
    public void m_6074_() {
        m_146870_();
    }

    /** hurt: plain entities take no damage. */
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    public DamageSources m_269291_() {
        return new DamageSources();
    }

    /** getScoreboardName: the name the scoreboard holds for this entity. */
    public String m_6302_() {
        return uuid.toString();
    }

    /** getTeam: the scoreboard team of this entity. */
    public Team m_5647_() {
        return level == null ? null : level.m_6188_().m_83500_(m_6302_());
    }

    /** saveWithoutId: position, rotation, motion, id, flags, tags, custom name and Forge's persistent data. */
    public CompoundTag m_20240_(CompoundTag tag) {
        // Motion, fall distance, fire and air are not saved, unlike vanilla.
        net.minecraft.nbt.ListTag pos = new net.minecraft.nbt.ListTag();
        pos.add(net.minecraft.nbt.DoubleTag.m_128500_(position.x));
        pos.add(net.minecraft.nbt.DoubleTag.m_128500_(position.y));
        pos.add(net.minecraft.nbt.DoubleTag.m_128500_(position.z));
        tag.m_128365_("Pos", pos);
        net.minecraft.nbt.ListTag rot = new net.minecraft.nbt.ListTag();
        rot.add(net.minecraft.nbt.FloatTag.m_128566_(yRot));
        rot.add(net.minecraft.nbt.FloatTag.m_128566_(xRot));
        tag.m_128365_("Rotation", rot);
        tag.m_128362_("UUID", uuid);
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("NoGravity", noGravity);
        tag.m_128379_("Invulnerable", invulnerable);
        tag.m_128379_("Silent", silent);
        // Written as plain text, where vanilla stores the custom name as JSON.
        if (customName != null) tag.m_128359_("CustomName", customName.getString());
        if (!tags.isEmpty()) {
            net.minecraft.nbt.ListTag tagList = new net.minecraft.nbt.ListTag();
            for (String t : tags) tagList.add(net.minecraft.nbt.StringTag.m_129297_(t));
            tag.m_128365_("Tags", tagList);
        }
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        m_7380_(tag);
        return tag;
    }

    /** load: the inverse of saveWithoutId. */
    public void m_20258_(CompoundTag tag) {
        net.minecraft.nbt.ListTag pos = tag.m_128437_("Pos", net.minecraft.nbt.Tag.TAG_DOUBLE);
        net.minecraft.nbt.ListTag rot = tag.m_128437_("Rotation", net.minecraft.nbt.Tag.TAG_FLOAT);
        m_7678_(num(pos, 0), num(pos, 1), num(pos, 2), (float) num(rot, 0), (float) num(rot, 1));
        if (tag.m_128403_("UUID")) uuid = tag.m_128342_("UUID");
        onGround = tag.m_128471_("OnGround");
        noGravity = tag.m_128471_("NoGravity");
        invulnerable = tag.m_128471_("Invulnerable");
        silent = tag.m_128471_("Silent");
        if (tag.m_128441_("CustomName")) customName = Component.m_237113_(tag.m_128461_("CustomName"));
        tags.clear();
        for (net.minecraft.nbt.Tag t : tag.m_128437_("Tags", net.minecraft.nbt.Tag.TAG_STRING)) tags.add(t.m_7916_());
        if (tag.m_128441_("ForgeData")) persistentData = tag.m_128469_("ForgeData").m_6426_();
        m_7378_(tag);
    }

    private static double num(net.minecraft.nbt.ListTag list, int i) {
        return i < list.size() && list.get(i) instanceof net.minecraft.nbt.NumericTag n ? n.m_7061_() : 0.0D;
    }

    /** addAdditionalSaveData. */
    protected void m_7380_(CompoundTag tag) {
    }

    /** readAdditionalSaveData. */
    protected void m_7378_(CompoundTag tag) {
    }

    /** move: applies a motion, stopping at blocks that collide (axis by axis, whole blocks). */
    public void m_6478_(MoverType type, Vec3 motion) {
        double nx = position.x + motion.x, ny = position.y + motion.y, nz = position.z + motion.z;
        f_19862_ = false;
        if (level != null) {
            if (blocked(nx, position.y, position.z)) {
                nx = position.x;
                f_19862_ = true;
            }
            if (blocked(nx, position.y, nz)) {
                nz = position.z;
                f_19862_ = true;
            }
            if (motion.y <= 0 && blocked(nx, ny, nz)) {
                // Any non-empty collision shape counts as a full block, so a falling entity lands
                // on the cell's top: y 64.3 into a slab at 64 ends at 65.0, where vanilla collides
                // with the shape and rests at 64.5.
                ny = Math.floor(ny) + 1.0D;
                onGround = true;
            } else {
                onGround = motion.y <= 0 && blocked(nx, ny - 1.0E-3D, nz);
            }
        }
        position = new Vec3(nx, ny, nz);
    }

    private boolean blocked(double x, double y, double z) {
        BlockPos pos = BlockPos.m_274561_(x, y, z);
        return !level.m_8055_(pos).m_60812_(level, pos).m_83281_();
    }

    /** tick: remembers the previous position and applies motion with gravity and drag. */
    public void m_8119_() {
        // Vanilla's base Entity tick does not move the entity; here each tick applies gravity of
        // 0.08 unless noGravity is set, then keeps 0.6 of horizontal motion and 0.98 of vertical,
        // or zero on ground.
        f_19854_ = f_19790_ = position.x;
        f_19855_ = f_19791_ = position.y;
        f_19856_ = f_19792_ = position.z;
        f_19859_ = yRot;
        tickCount = ++f_19797_;
        Vec3 v = deltaMovement;
        if (!noGravity) v = v.m_82520_(0.0D, -0.08D, 0.0D);
        m_6478_(MoverType.SELF, v);
        // For example, motion (1, 0, 0) in the air becomes (0.6, -0.0784, 0) after one tick.
        deltaMovement = new Vec3(v.x * 0.6D, onGround ? 0.0D : v.y * 0.98D, v.z * 0.6D);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + m_7755_().getString() + "'/" + id + ", x=" + position.x + ", y=" + position.y + ", z=" + position.z + "]";
    }
}
