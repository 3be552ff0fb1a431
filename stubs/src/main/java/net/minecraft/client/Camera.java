// Stand-in for Minecraft's Camera: at the local player's eyes.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    public Vec3 m_90583_() {
        Minecraft mc = Minecraft.m_91087_();
        return mc == null || mc.f_91074_ == null ? Vec3.ZERO : mc.f_91074_.m_146892_();
    }
}
