// Stand-in for Minecraft's Level: a dimension with its entities (joining and leaving post Forge's events), a block
// map over flat stone ground (top face at y = 64), water where placed, game time, a world border, a scoreboard,
// game rules, a random source and ray casts over the blocks.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld"));
    public static final int GROUND_Y = 64;
    public final boolean f_46443_;
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    private final ResourceKey<Level> dimension;
    protected final List<Entity> entities = new CopyOnWriteArrayList<>();
    protected final Map<BlockPos, BlockState> blocks = new ConcurrentHashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final GameRules gameRules = new GameRules();
    private final Map<Capability<?>, Object> capabilities = new ConcurrentHashMap<>();
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    public <T> void attachCapability(Capability<T> capability, T value) {
        capabilities.put(capability, value);
    }

    @SuppressWarnings("unchecked")
    public <T> LazyOptional<T> getCapability(Capability<T> capability) {
        Object value = capabilities.get(capability);
        return value == null ? LazyOptional.empty() : LazyOptional.of(() -> (T) value);
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public ResourceKey<Level> dimension() {
        return m_46472_();
    }

    public boolean m_5776_() {
        return f_46443_;
    }

    public long m_46467_() {
        return gameTime;
    }

    public long getGameTime() {
        return m_46467_();
    }

    public void setGameTime(long time) {
        gameTime = time;
    }

    public MinecraftServer m_7654_() {
        return null;
    }

    public MinecraftServer getServer() {
        return m_7654_();
    }

    public abstract ChunkSource m_7726_();

    public boolean m_7232_(int chunkX, int chunkZ) {
        return m_7726_().m_5563_(chunkX, chunkZ);
    }

    public abstract Scoreboard m_6188_();

    public WorldBorder m_6857_() {
        return worldBorder;
    }

    public GameRules m_46469_() {
        return gameRules;
    }

    public RandomSource m_213780_() {
        return f_46441_;
    }

    /**
     * Fixed at every position; Minecraft derives it from difficulty, day time, moon phase and time
     * spent in the chunk.
     */
    public DifficultyInstance m_6436_(BlockPos pos) {
        return new DifficultyInstance(2.0F);
    }

    /**
     * Fixed for every dimension; Minecraft takes the height bounds from the dimension type.
     */
    public int m_141937_() {
        return -64;
    }

    public int m_151558_() {
        return 320;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos.m_7949_());
        if (state != null) return state;
        return pos.m_123342_() < GROUND_Y && pos.m_123342_() >= m_141937_() ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_();
    }

    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    /** setBlock. */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        // Stores the state only: flags are ignored, and no neighbour updates, light changes or
        // block entities follow, unlike Minecraft.
        if (pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_()) return false;
        blocks.put(pos.m_7949_(), state);
        return true;
    }

    public Map<BlockPos, BlockState> placedBlocks() {
        return blocks;
    }

    public boolean placedBlockIn(ChunkPos chunk) {
        for (BlockPos pos : blocks.keySet()) {
            if (pos.m_123341_() >> 4 == chunk.f_45578_ && pos.m_123343_() >> 4 == chunk.f_45579_) return true;
        }
        return false;
    }

    public boolean m_46859_(BlockPos pos) {
        return m_8055_(pos).m_60795_();
    }

    /** getHeight: the y above the highest block that is not air in the column. */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored; Minecraft's types differ in which blocks count, such as
        // leaves or fluids.
        int top = m_151558_() - 1;
        for (BlockPos pos : blocks.keySet()) {
            if (pos.m_123341_() == x && pos.m_123343_() == z) top = Math.max(top, pos.m_123342_());
        }
        for (int y = top; y >= m_141937_(); y--) {
            if (!m_8055_(new BlockPos(x, y, z)).m_60795_()) return y + 1;
        }
        return m_141937_();
    }

    /** Adds an entity without the join event (the host's own spawns of players). */
    public void addEntity(Entity entity) {
        if (!entities.contains(entity)) {
            entities.add(entity);
            entity.onAddedToWorld();
        }
    }

    /** addFreshEntity: posts EntityJoinLevelEvent; a canceled join keeps the entity out. */
    public boolean m_7967_(Entity entity) {
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        addEntity(entity);
        return true;
    }

    public boolean addFreshEntity(Entity entity) {
        return m_7967_(entity);
    }

    /** Removes an entity, posting EntityLeaveLevelEvent. */
    public void removeEntity(Entity entity) {
        if (entities.remove(entity)) {
            entity.onRemovedFromWorld();
            MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        }
    }

    public List<Entity> allEntities() {
        return entities;
    }

    public List<? extends Player> m_6907_() {
        List<Player> players = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p) players.add(p);
        return players;
    }

    public Player m_46003_(UUID id) {
        for (Player p : m_6907_()) if (p.m_20148_().equals(id)) return p;
        return null;
    }

    public Entity m_6815_(int id) {
        for (Entity e : entities) if (e.m_19879_() == id) return e;
        return null;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) {
            if (type.isInstance(e) && !e.m_213877_() && e.m_20191_().m_82381_(box)) {
                T t = type.cast(e);
                if (filter == null || filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        return m_6443_(type, box, filter);
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        // Drops entities that are not alive, where Minecraft's version drops spectators instead.
        return m_6443_(type, box, e -> e.m_6084_());
    }

    public <T extends Entity> List<T> m_142425_(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        return m_6443_(test.m_142225_(), box, filter);
    }

    /** clip: walks the blocks along the ray and stops at the first one it may hit. */
    public BlockHitResult m_45547_(ClipContext ctx) {
        Vec3 from = ctx.m_45702_();
        Vec3 to = ctx.m_45693_();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : Math.abs(1.0D / dx);
        double tdy = sy == 0 ? Double.MAX_VALUE : Math.abs(1.0D / dy);
        double tdz = sz == 0 ? Double.MAX_VALUE : Math.abs(1.0D / dz);
        double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? Math.floor(from.x) + 1 - from.x : from.x - Math.floor(from.x));
        double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? Math.floor(from.y) + 1 - from.y : from.y - Math.floor(from.y));
        double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? Math.floor(from.z) + 1 - from.z : from.z - Math.floor(from.z));
        double t = 0.0D;
        Direction face = Direction.UP;
        for (int steps = 0; steps < 4096 && t <= 1.0D; steps++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = m_8055_(pos);
            // Any fluid stops the ray unless the mode is NONE, where Minecraft's SOURCE_ONLY and
            // WATER modes accept only source blocks or water.
            boolean fluidHit = ctx.fluid() != ClipContext.Fluid.NONE && !state.m_60819_().m_76178_();
            // Uses the collision shape whatever the context's block mode and hits on entering the
            // cell; Minecraft clips against the chosen shape itself, so a ray can pass through the
            // empty part of a partial block.
            if (!state.m_60812_(this, pos).m_83281_() || fluidHit) {
                return new BlockHitResult(from.m_82520_(dx * t, dy * t, dz * t), face, pos, false);
            }
            if (tx <= ty && tx <= tz) {
                t = tx;
                tx += tdx;
                x += sx;
                face = sx > 0 ? Direction.WEST : Direction.EAST;
            } else if (ty <= tz) {
                t = ty;
                ty += tdy;
                y += sy;
                face = sy > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = tz;
                tz += tdz;
                z += sz;
                face = sz > 0 ? Direction.NORTH : Direction.SOUTH;
            }
        }
        return BlockHitResult.m_82426_(to, face, BlockPos.m_274446_(to));
    }

    public BlockHitResult clip(ClipContext ctx) {
        return m_45547_(ctx);
    }
}
