// Stand-in for Minecraft's Button: a clickable widget built with a builder.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    private final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Builder m_253074_(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public void m_5691_() {
        onPress.onPress(this);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A left click inside the bounds presses the button directly. Minecraft also checks that
        // the widget is active and visible, and plays the click sound first.
        if (button != 0 || !isMouseOver(mouseX, mouseY)) return false;
        m_5691_();
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics gg, int mouseX, int mouseY, float partialTicks) {
        gg.m_280056_(new net.minecraft.client.gui.Font(), "[" + message.getString() + "]", x, y, 0xFFFFFFFF, false);
    }

    public interface OnPress {
        void onPress(Button button);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder m_252987_(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Button m_253136_() {
            return new Button(x, y, width, height, message, onPress);
        }
    }
}
