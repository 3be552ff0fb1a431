// Stand-in for Minecraft's GameRenderer: the shaders the mod selects (none exist in the stand-in host).
package net.minecraft.client.renderer;

public class GameRenderer {
    /** getPositionColorShader. */
    public static ShaderInstance m_172811_() {
        return null;
    }
}
