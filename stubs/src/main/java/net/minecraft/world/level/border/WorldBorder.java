// Stand-in for Minecraft's WorldBorder: a square centred on a point; its size may move toward a target size
// over a number of ticks (advanced by the level's tick).
package net.minecraft.world.level.border;

public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7D;
    private double lerpFrom = size;
    private double lerpTarget = size;
    private long lerpTicks;
    private long lerpDone;

    public double m_6347_() {
        return centerX;
    }

    public double m_6345_() {
        return centerZ;
    }

    public void m_61949_(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    public double m_61959_() {
        return size;
    }

    public void m_61917_(double newSize) {
        size = lerpFrom = lerpTarget = newSize;
        lerpTicks = lerpDone = 0;
    }

    /** lerpSizeBetween, in ticks. */
    public void lerpSizeBetween(double from, double to, long ticks) {
        // The size steps linearly once per tick here, unlike Minecraft, which takes the duration
        // in milliseconds and follows the clock.
        size = lerpFrom = from;
        lerpTarget = to;
        lerpTicks = Math.max(1, ticks);
        lerpDone = 0;
    }

    public double m_61961_() {
        return lerpTarget;
    }

    public BorderStatus m_61954_() {
        return lerpTarget < size ? BorderStatus.SHRINKING : lerpTarget > size ? BorderStatus.GROWING : BorderStatus.STATIONARY;
    }

    public double m_61955_() {
        return Math.max(centerX - size / 2.0D, -2.9999984E7D);
    }

    public double m_61956_() {
        return Math.max(centerZ - size / 2.0D, -2.9999984E7D);
    }

    public double m_61957_() {
        return Math.min(centerX + size / 2.0D, 2.9999984E7D);
    }

    public double m_61958_() {
        return Math.min(centerZ + size / 2.0D, 2.9999984E7D);
    }

    public boolean m_61937_(net.minecraft.core.BlockPos pos) {
        return pos.m_123341_() + 1 > m_61955_() && pos.m_123341_() < m_61957_() && pos.m_123343_() + 1 > m_61956_() && pos.m_123343_() < m_61958_();
    }

    public void tick() {
        if (lerpTicks > 0 && lerpDone < lerpTicks) {
            lerpDone++;
            size = lerpFrom + (lerpTarget - lerpFrom) * lerpDone / lerpTicks;
        }
    }
}
