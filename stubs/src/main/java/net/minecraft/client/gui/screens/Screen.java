// Stand-in for Minecraft's Screen: a GUI screen with widgets; clicks, keys and characters go to its widgets.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class Screen implements GuiEventListener {
    protected final Component f_96539_;
    protected Minecraft f_96541_;
    protected Font f_96547_;
    public int f_96543_;
    public int f_96544_;
    private final List<AbstractWidget> widgets = new ArrayList<>();

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    public Component m_96636_() {
        return f_96539_;
    }

    /** init(minecraft, width, height). */
    public void m_6575_(Minecraft minecraft, int width, int height) {
        f_96541_ = minecraft;
        f_96547_ = minecraft.f_91062_;
        f_96543_ = width;
        f_96544_ = height;
        widgets.clear();
        m_7856_();
    }

    protected void m_7856_() {
    }

    protected <T extends AbstractWidget> T m_142416_(T widget) {
        widgets.add(widget);
        return widget;
    }

    public List<AbstractWidget> widgets() {
        return widgets;
    }

    public void m_88315_(GuiGraphics gg, int mouseX, int mouseY, float partialTicks) {
        for (AbstractWidget w : widgets) w.m_88315_(gg, mouseX, mouseY, partialTicks);
    }

    public void m_280273_(GuiGraphics gg) {
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        boolean handled = false;
        // Every widget gets the click and the results are OR-ed. Minecraft stops at the first
        // child that handles it, then focuses that child.
        for (AbstractWidget w : new ArrayList<>(widgets)) handled |= w.m_6375_(mouseX, mouseY, button);
        return handled;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape always closes the screen. Minecraft closes it only when shouldCloseOnEsc returns
        // true.
        if (keyCode == 256) {
            m_7379_();
            return true;
        }
        for (AbstractWidget w : widgets) if (w.m_7933_(keyCode, scanCode, modifiers)) return true;
        return false;
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        for (AbstractWidget w : widgets) if (w.m_5534_(c, modifiers)) return true;
        return false;
    }

    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return false;
    }

    public boolean m_7043_() {
        return true;
    }

    /** onClose: back to the game. */
    public void m_7379_() {
        if (f_96541_ != null) f_96541_.m_91152_(null);
    }

    /** removed. */
    public void m_7861_() {
    }
}
