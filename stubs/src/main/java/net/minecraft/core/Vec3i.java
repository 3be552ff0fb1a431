// Stand-in for Minecraft's Vec3i: an immutable integer position with real math.
package net.minecraft.core;

/**
 * Ordering compares y, then z, then x, and hashing mixes y, z and x, both as in Minecraft; getX,
 * getY and getZ only repeat the SRG getters.
 */
public class Vec3i implements Comparable<Vec3i> {
    protected int x;
    protected int y;
    protected int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int m_123341_() {
        return x;
    }

    public int m_123342_() {
        return y;
    }

    public int m_123343_() {
        return z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public double m_123331_(Vec3i o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** distToCenterSqr. */
    public double m_203198_(double px, double py, double pz) {
        double dx = x + 0.5D - px, dy = y + 0.5D - py, dz = z + 0.5D - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_203193_(net.minecraft.world.phys.Vec3 p) {
        return m_203198_(p.x, p.y, p.z);
    }

    public int m_123333_(Vec3i o) {
        return Math.abs(x - o.x) + Math.abs(y - o.y) + Math.abs(z - o.z);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec3i v && v.x == x && v.y == y && v.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public int compareTo(Vec3i o) {
        return y != o.y ? Integer.compare(y, o.y) : z != o.z ? Integer.compare(z, o.z) : Integer.compare(x, o.x);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
