// Stand-in for Minecraft's EditBox: a text field that takes typed characters when focused.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void m_94144_(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    public String m_94155_() {
        return value;
    }

    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) value = value.substring(0, length);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        m_93692_(isMouseOver(mouseX, mouseY));
        return m_93696_();
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        // Characters are appended at the end with no filtering. Minecraft inserts at the cursor
        // and drops characters that are not allowed in chat.
        if (!m_93696_() || value.length() >= maxLength) return false;
        value += c;
        return true;
    }

    /** keyPressed: backspace (259) deletes the last character. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!m_93696_() || keyCode != 259 || value.isEmpty()) return false;
        value = value.substring(0, value.length() - 1);
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics gg, int mouseX, int mouseY, float partialTicks) {
        gg.m_280056_(font, message.getString() + ": " + value + (m_93696_() ? "_" : ""), x, y, 0xFFFFFFFF, false);
    }
}
