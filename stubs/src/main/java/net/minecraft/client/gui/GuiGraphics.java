// Stand-in for Minecraft's GuiGraphics: records the boxes and text drawn so the host can print a frame.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final List<String> drawn = new ArrayList<>();

    public PoseStack m_280168_() {
        return pose;
    }

    /** fill. */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        drawn.add(String.format("box %d,%d-%d,%d #%08x", x1, y1, x2, y2, color));
    }

    public List<String> drawn() {
        return drawn;
    }
}
