// Stand-in for Minecraft's MoveControl: walks the mob toward a wanted position, or strafes, at its speed.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl {
    protected final Mob f_24974_;
    protected double f_24975_;
    protected double f_24976_;
    protected double f_24977_;
    protected double f_24978_;
    private float strafeForwards;
    private float strafeRight;
    private int operation;

    public MoveControl(Mob mob) {
        this.f_24974_ = mob;
    }

    public void m_6849_(double x, double y, double z, double speed) {
        f_24975_ = x;
        f_24976_ = y;
        f_24977_ = z;
        f_24978_ = speed;
        operation = 1;
    }

    public void m_24988_(float forwards, float right) {
        strafeForwards = forwards;
        strafeRight = right;
        f_24978_ = 0.25D;
        operation = 2;
    }

    public boolean m_24995_() {
        return operation == 1;
    }

    /** tick: sets the mob's horizontal motion for this tick and turns it toward where it goes. */
    public void m_8126_() {
        double speed = f_24978_ * f_24974_.m_21051_(Attributes.f_22279_).m_22135_();
        double dx, dz;
        if (operation == 1) {
            dx = f_24975_ - f_24974_.m_20185_();
            dz = f_24977_ - f_24974_.m_20189_();
            double len = Math.sqrt(dx * dx + dz * dz);
            if (len < 1.0E-3D) {
                operation = 0;
                return;
            }
            double step = Math.min(speed, len);
            dx = dx / len * step;
            dz = dz / len * step;
            // Faces the target at once, where Minecraft turns the body at most 90 degrees per
            // tick.
            f_24974_.m_146922_((float) (Math.atan2(dz, dx) * 180.0D / Math.PI) - 90.0F);
            if (f_24976_ > f_24974_.m_20186_() + 0.5D && f_24974_.m_20096_()) f_24974_.m_21569_().m_24901_();
        } else if (operation == 2) {
            double yaw = Math.toRadians(f_24974_.m_146908_());
            dx = (-Math.sin(yaw) * strafeForwards + Math.cos(yaw) * strafeRight) * speed;
            dz = (Math.cos(yaw) * strafeForwards + Math.sin(yaw) * strafeRight) * speed;
        } else {
            return;
        }
        operation = 0;
        // Sets the velocity directly; Minecraft instead sets the mob's forward input and lets its
        // travel code move it.
        f_24974_.m_20334_(dx, f_24974_.m_20184_().y, dz);
    }
}
