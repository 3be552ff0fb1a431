// Stand-in for Minecraft's GuiGraphics: records the text, boxes, images and items drawn so the host can print a
// frame.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();
    private final List<String> drawn = new ArrayList<>();

    public PoseStack m_280168_() {
        return pose;
    }

    public MultiBufferSource.BufferSource m_280091_() {
        return bufferSource;
    }

    /** fill. */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        drawn.add(String.format("box %d,%d-%d,%d #%08x", x1, y1, x2, y2, color));
    }

    /** fillGradient. */
    public void m_280024_(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        // Only the start colour is recorded. Minecraft fills the box with a vertical gradient from
        // colorFrom to colorTo.
        drawn.add(String.format("box %d,%d-%d,%d #%08x", x1, y1, x2, y2, colorFrom));
    }

    /** drawString. */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        drawn.add("text " + x + "," + y + " " + text);
        return x + font.m_92895_(text);
    }

    /** blit of a texture region. */
    public void m_280411_(ResourceLocation texture, int x, int y, int w, int h, float u, float v, int uw, int vh, int tw, int th) {
        drawn.add("image " + x + "," + y + " " + texture);
    }

    /** renderItem. */
    public void m_280480_(ItemStack stack, int x, int y) {
        drawn.add("item " + x + "," + y + " " + stack);
    }

    public List<String> drawn() {
        return drawn;
    }
}
