// Stand-in for Minecraft's chat Component: text the game shows or sends; getString gives its plain text.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent literal(String text) {
        return m_237113_(text);
    }

    static MutableComponent m_237115_(String key) {
        return new MutableComponent(key);
    }

    static MutableComponent m_237110_(String key, Object... args) {
        StringBuilder sb = new StringBuilder(key);
        for (Object a : args) sb.append(' ').append(a instanceof Component c ? c.getString() : String.valueOf(a));
        return new MutableComponent(sb.toString());
    }

    static MutableComponent m_237119_() {
        return new MutableComponent("");
    }
}
