// Stand-in for Minecraft's EntityRenderDispatcher: the camera's orientation for billboards.
package net.minecraft.client.renderer.entity;

import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private final Quaternionf cameraOrientation = new Quaternionf();

    public Quaternionf m_253208_() {
        return cameraOrientation;
    }
}
