// Stand-in for Minecraft's chat Component: text with a style; getString gives the plain text.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    Style m_7383_();

    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent literal(String text) {
        return m_237113_(text);
    }

    static MutableComponent m_237119_() {
        return new MutableComponent("");
    }
}
