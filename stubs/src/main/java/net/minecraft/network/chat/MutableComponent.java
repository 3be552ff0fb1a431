// Stand-in for Minecraft's MutableComponent: text with appended siblings and a style.
package net.minecraft.network.chat;

import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final StringBuilder text;
    private Style style = Style.f_131099_;

    public MutableComponent(String text) {
        this.text = new StringBuilder(text);
    }

    /**
     * Only the other component's text is appended, so its style is lost; Minecraft's append adds
     * it as a sibling that keeps its own style.
     */
    public MutableComponent m_7220_(Component other) {
        text.append(other.getString());
        return this;
    }

    public MutableComponent append(Component other) {
        return m_7220_(other);
    }

    public MutableComponent m_130946_(String other) {
        text.append(other);
        return this;
    }

    public MutableComponent m_130940_(ChatFormatting format) {
        style = style.m_131140_(format);
        return this;
    }

    public MutableComponent m_130938_(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    @Override
    public Style m_7383_() {
        return style;
    }

    @Override
    public String getString() {
        return text.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
