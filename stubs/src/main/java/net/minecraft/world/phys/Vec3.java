// Stand-in for Minecraft's Vec3: an immutable 3D vector with real math. Fields and methods are offered under
// their SRG names (f_82479_, m_82520_, ...) and, where the mod calls them so, under Mojang's (x, add, ...).
package net.minecraft.world.phys;

import net.minecraft.core.Vec3i;

public class Vec3 {
    public static final Vec3 f_82478_ = new Vec3(0.0D, 0.0D, 0.0D);
    public static final Vec3 ZERO = f_82478_;
    public final double f_82479_;
    public final double f_82480_;
    public final double f_82481_;
    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.f_82479_ = this.x = x;
        this.f_82480_ = this.y = y;
        this.f_82481_ = this.z = z;
    }

    public static Vec3 m_82512_(Vec3i pos) {
        return new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D);
    }

    public static Vec3 m_82539_(Vec3i pos) {
        return new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
    }

    public static Vec3 m_82528_(Vec3i pos) {
        return new Vec3(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    public Vec3 m_82520_(double dx, double dy, double dz) {
        return new Vec3(x + dx, y + dy, z + dz);
    }

    public Vec3 add(double dx, double dy, double dz) {
        return m_82520_(dx, dy, dz);
    }

    public Vec3 m_82549_(Vec3 o) {
        return m_82520_(o.x, o.y, o.z);
    }

    public Vec3 m_82492_(double dx, double dy, double dz) {
        return m_82520_(-dx, -dy, -dz);
    }

    public Vec3 m_82546_(Vec3 o) {
        return m_82492_(o.x, o.y, o.z);
    }

    public Vec3 m_82505_(Vec3 o) {
        return o.m_82546_(this);
    }

    public Vec3 m_82490_(double f) {
        return new Vec3(x * f, y * f, z * f);
    }

    public Vec3 m_82542_(double fx, double fy, double fz) {
        return new Vec3(x * fx, y * fy, z * fz);
    }

    public Vec3 m_82548_() {
        return m_82490_(-1.0D);
    }

    public double m_82526_(Vec3 o) {
        return x * o.x + y * o.y + z * o.z;
    }

    public Vec3 m_82537_(Vec3 o) {
        return new Vec3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x);
    }

    public double m_82556_() {
        return x * x + y * y + z * z;
    }

    public double m_82553_() {
        return Math.sqrt(m_82556_());
    }

    public double m_165925_() {
        return x * x + z * z;
    }

    public double m_165924_() {
        return Math.sqrt(m_165925_());
    }

    public Vec3 m_82541_() {
        double len = m_82553_();
        return len < 1.0E-4D ? f_82478_ : new Vec3(x / len, y / len, z / len);
    }

    public double m_82531_(double ox, double oy, double oz) {
        double dx = ox - x, dy = oy - y, dz = oz - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_82557_(Vec3 o) {
        return m_82531_(o.x, o.y, o.z);
    }

    public double m_82554_(Vec3 o) {
        return Math.sqrt(m_82557_(o));
    }

    public double distanceTo(Vec3 o) {
        return m_82554_(o);
    }

    public boolean m_82509_(Vec3 o, double dist) {
        return m_82557_(o) < dist * dist;
    }

    public Vec3 m_165921_(Vec3 to, double t) {
        return new Vec3(x + (to.x - x) * t, y + (to.y - y) * t, z + (to.z - z) * t);
    }

    public Vec3 m_82524_(float angle) {
        // This uses exact Math cos and sin, while Minecraft uses its float lookup-table functions,
        // so results can differ slightly.
        double c = Math.cos(angle), s = Math.sin(angle);
        return new Vec3(x * c + z * s, y, z * c - x * s);
    }

    public double m_7096_() {
        return x;
    }

    public double m_7098_() {
        return y;
    }

    public double m_7094_() {
        return z;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec3 v && Double.compare(v.x, x) == 0 && Double.compare(v.y, y) == 0 && Double.compare(v.z, z) == 0;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(x, y, z);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
