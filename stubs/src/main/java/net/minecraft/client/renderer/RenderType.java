// Stand-in for Minecraft's RenderType: the render types the mod asks for.
package net.minecraft.client.renderer;

public class RenderType {
    private static final RenderType GUI = new RenderType();
    private static final RenderType GUI_OVERLAY = new RenderType();

    public static RenderType m_269508_() {
        return GUI;
    }

    public static RenderType m_285907_() {
        return GUI_OVERLAY;
    }
}
