// Stand-in for Minecraft's AbstractWidget: a GUI element with a position, size and message.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements GuiEventListener {
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    protected Component message;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int m_252754_() {
        return x;
    }

    public int m_252907_() {
        return y;
    }

    public Component m_6035_() {
        return message;
    }

    public boolean m_93696_() {
        return focused;
    }

    public void m_93692_(boolean value) {
        focused = value;
    }

    public boolean isMouseOver(double mx, double my) {
        // Only the bounds are tested. Minecraft's isMouseOver also requires the widget to be
        // active and visible.
        return mx >= x && my >= y && mx < x + width && my < y + height;
    }

    /** render. */
    public void m_88315_(GuiGraphics gg, int mouseX, int mouseY, float partialTicks) {
    }
}
