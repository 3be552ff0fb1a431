// Stand-in for Minecraft's Font: fixed-width text metrics (6 px a character, 9 px a line); text drawn into the
// world is recorded for the host to print.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import org.joml.Matrix4f;

public class Font {
    public static final List<String> WORLD_TEXT = new ArrayList<>();
    public final int f_92710_ = 9;

    public int m_92895_(String text) {
        return text == null ? 0 : text.length() * 6;
    }

    /** drawInBatch. */
    public int m_271703_(String text, float x, float y, int color, boolean shadow, Matrix4f matrix, MultiBufferSource buffers,
            DisplayMode mode, int background, int light) {
        WORLD_TEXT.add(text);
        return (int) x + m_92895_(text);
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }
}
