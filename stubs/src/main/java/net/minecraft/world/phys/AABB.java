// Stand-in for Minecraft's AABB: an axis-aligned box with real math.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public class AABB {
    public final double f_82288_;
    public final double f_82289_;
    public final double f_82290_;
    public final double f_82291_;
    public final double f_82292_;
    public final double f_82293_;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.f_82288_ = Math.min(x1, x2);
        this.f_82289_ = Math.min(y1, y2);
        this.f_82290_ = Math.min(z1, z2);
        this.f_82291_ = Math.max(x1, x2);
        this.f_82292_ = Math.max(y1, y2);
        this.f_82293_ = Math.max(z1, z2);
    }

    public AABB(BlockPos pos) {
        this(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), pos.m_123341_() + 1, pos.m_123342_() + 1, pos.m_123343_() + 1);
    }

    public AABB(Vec3 a, Vec3 b) {
        this(a.x, a.y, a.z, b.x, b.y, b.z);
    }

    public AABB m_82377_(double dx, double dy, double dz) {
        return new AABB(f_82288_ - dx, f_82289_ - dy, f_82290_ - dz, f_82291_ + dx, f_82292_ + dy, f_82293_ + dz);
    }

    public AABB m_82400_(double d) {
        return m_82377_(d, d, d);
    }

    public AABB inflate(double d) {
        return m_82400_(d);
    }

    public AABB m_82386_(double dx, double dy, double dz) {
        return new AABB(f_82288_ + dx, f_82289_ + dy, f_82290_ + dz, f_82291_ + dx, f_82292_ + dy, f_82293_ + dz);
    }

    public boolean m_82314_(double x1, double y1, double z1, double x2, double y2, double z2) {
        return f_82288_ < x2 && f_82291_ > x1 && f_82289_ < y2 && f_82292_ > y1 && f_82290_ < z2 && f_82293_ > z1;
    }

    public boolean m_82381_(AABB o) {
        return m_82314_(o.f_82288_, o.f_82289_, o.f_82290_, o.f_82291_, o.f_82292_, o.f_82293_);
    }

    public boolean intersects(AABB o) {
        return m_82381_(o);
    }

    public boolean m_82393_(double x, double y, double z) {
        return x >= f_82288_ && x < f_82291_ && y >= f_82289_ && y < f_82292_ && z >= f_82290_ && z < f_82293_;
    }

    public boolean m_82390_(Vec3 v) {
        return m_82393_(v.x, v.y, v.z);
    }

    /** clip: where the segment from a to b enters the box, empty if it misses or starts inside. */
    public java.util.Optional<Vec3> m_82371_(Vec3 a, Vec3 b) {
        double[] from = {a.x, a.y, a.z};
        double[] d = {b.x - a.x, b.y - a.y, b.z - a.z};
        double[] min = {f_82288_, f_82289_, f_82290_};
        double[] max = {f_82291_, f_82292_, f_82293_};
        double enter = Double.NEGATIVE_INFINITY, leave = Double.POSITIVE_INFINITY;
        for (int i = 0; i < 3; i++) {
            if (d[i] == 0.0D) {
                if (from[i] < min[i] || from[i] > max[i]) return java.util.Optional.empty();
                continue;
            }
            double t1 = (min[i] - from[i]) / d[i], t2 = (max[i] - from[i]) / d[i];
            enter = Math.max(enter, Math.min(t1, t2));
            leave = Math.min(leave, Math.max(t1, t2));
        }
        if (enter < 0.0D || enter > 1.0D || enter > leave) return java.util.Optional.empty();
        return java.util.Optional.of(new Vec3(a.x + d[0] * enter, a.y + d[1] * enter, a.z + d[2] * enter));
    }

    public Vec3 m_82399_() {
        return new Vec3((f_82288_ + f_82291_) / 2.0D, (f_82289_ + f_82292_) / 2.0D, (f_82290_ + f_82293_) / 2.0D);
    }

    @Override
    public String toString() {
        return "AABB[" + f_82288_ + ", " + f_82289_ + ", " + f_82290_ + "] -> [" + f_82291_ + ", " + f_82292_ + ", " + f_82293_ + "]";
    }
}
