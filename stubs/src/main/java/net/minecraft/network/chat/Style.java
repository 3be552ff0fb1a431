// Stand-in for Minecraft's chat Style: colour, underline, click and hover events.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(TextColor color, Boolean underlined, ClickEvent clickEvent, HoverEvent hoverEvent) {
    public static final Style f_131099_ = new Style(null, null, null, null);

    public TextColor m_131135_() {
        return color;
    }

    /**
     * Only formats that carry a colour change the style; Minecraft also applies bold, underline
     * and the like, and resets on RESET.
     */
    public Style m_131140_(ChatFormatting format) {
        return format.m_126665_() == null ? this : new Style(new TextColor(format.m_126665_()), underlined, clickEvent, hoverEvent);
    }

    public Style m_131162_(Boolean value) {
        return new Style(color, value, clickEvent, hoverEvent);
    }

    public Style m_131142_(ClickEvent event) {
        return new Style(color, underlined, event, hoverEvent);
    }

    public Style m_131144_(HoverEvent event) {
        return new Style(color, underlined, clickEvent, event);
    }
}
