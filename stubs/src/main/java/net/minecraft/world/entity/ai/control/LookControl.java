// Stand-in for Minecraft's LookControl: turns the mob's head (and pitch) toward where it was told to look.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class LookControl {
    protected final Mob f_24937_;
    protected double f_24941_;
    protected double f_24942_;
    protected double f_24943_;
    protected boolean lookAtCooldown;

    public LookControl(Mob mob) {
        this.f_24937_ = mob;
    }

    public void m_24964_(Vec3 pos) {
        m_24946_(pos.x, pos.y, pos.z);
    }

    public void m_148051_(Entity entity) {
        m_24946_(entity.m_20185_(), entity.m_20188_(), entity.m_20189_());
    }

    /**
     * yMax and xMax are ignored; Minecraft caps each tick's head turn with them.
     */
    public void m_24960_(Entity entity, float yMax, float xMax) {
        m_148051_(entity);
    }

    public void m_24946_(double x, double y, double z) {
        m_24950_(x, y, z, 10.0F, 40.0F);
    }

    public void m_24950_(double x, double y, double z, float yMax, float xMax) {
        f_24941_ = x;
        f_24942_ = y;
        f_24943_ = z;
        lookAtCooldown = true;
    }

    public void setLookAt(double x, double y, double z, float yMax, float xMax) {
        m_24950_(x, y, z, yMax, xMax);
    }

    public double m_24969_() {
        return f_24941_;
    }

    public double m_24970_() {
        return f_24942_;
    }

    public double m_24971_() {
        return f_24943_;
    }

    /** tick. */
    public void m_8128_() {
        // Turns fully in one tick, where Minecraft turns gradually within those caps.
        if (!lookAtCooldown) return;
        lookAtCooldown = false;
        double dx = f_24941_ - f_24937_.m_20185_();
        double dy = f_24942_ - f_24937_.m_20188_();
        double dz = f_24943_ - f_24937_.m_20189_();
        f_24937_.m_5616_((float) (Math.atan2(dz, dx) * 180.0D / Math.PI) - 90.0F);
        f_24937_.m_146926_((float) -(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * 180.0D / Math.PI));
    }
}
