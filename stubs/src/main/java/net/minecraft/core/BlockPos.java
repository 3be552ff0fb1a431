// Stand-in for Minecraft's BlockPos: an integer block position, with a mutable variant used as a walk cursor.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

/**
 * Positions pack into a long as in Minecraft: 26 bits of x, 26 of z and 12 of y.
 */
public class BlockPos extends Vec3i {
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public BlockPos(Vec3i v) {
        this(v.m_123341_(), v.m_123342_(), v.m_123343_());
    }

    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static BlockPos m_274446_(Vec3 v) {
        return m_274561_(v.x, v.y, v.z);
    }

    public BlockPos m_7918_(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(x + dx, y + dy, z + dz);
    }

    public BlockPos m_121945_(Direction d) {
        return m_7918_(d.m_122429_(), d.m_122430_(), d.m_122431_());
    }

    public BlockPos m_7494_() {
        return m_7918_(0, 1, 0);
    }

    public BlockPos m_6630_(int n) {
        return m_7918_(0, n, 0);
    }

    public BlockPos m_6625_(int n) {
        return m_7918_(0, -n, 0);
    }

    public BlockPos m_7495_() {
        return m_7918_(0, -1, 0);
    }

    public BlockPos m_7949_() {
        return this;
    }

    public long m_121878_() {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | ((long) y & 0xFFFL);
    }

    public static BlockPos m_122022_(long packed) {
        return new BlockPos((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            super(0, 0, 0);
        }

        public MutableBlockPos(int x, int y, int z) {
            super(x, y, z);
        }

        public MutableBlockPos m_142448_(int y) {
            this.y = y;
            return this;
        }

        public MutableBlockPos m_122178_(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        @Override
        public BlockPos m_7918_(int dx, int dy, int dz) {
            return new BlockPos(x + dx, y + dy, z + dz);
        }

        @Override
        public BlockPos m_7949_() {
            return new BlockPos(x, y, z);
        }
    }
}
