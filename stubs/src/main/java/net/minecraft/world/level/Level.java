// Stand-in for Minecraft's Level: a dimension with its entities, a block map over flat stone ground (top face
// at y = 64), game time and ray casts over the blocks.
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld"));
    public static final int GROUND_Y = 64;
    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    protected final List<Entity> entities = new CopyOnWriteArrayList<>();
    protected final Map<BlockPos, BlockState> blocks = new ConcurrentHashMap<>();
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public ResourceKey<Level> dimension() {
        return m_46472_();
    }

    public boolean m_5776_() {
        return clientSide;
    }

    public long m_46467_() {
        return gameTime;
    }

    public long getGameTime() {
        return m_46467_();
    }

    public MinecraftServer m_7654_() {
        return null;
    }

    public MinecraftServer getServer() {
        return m_7654_();
    }

    public abstract ChunkSource m_7726_();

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

    /** setBlock. */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_()) return false;
        blocks.put(pos.m_7949_(), state);
        return true;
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
            boolean fluidHit = ctx.fluid() != ClipContext.Fluid.NONE && !state.m_60819_().m_76178_();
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
