// Stand-in for Minecraft's MutableComponent: text with appended siblings; styles are accepted and ignored.
package net.minecraft.network.chat;

public class MutableComponent implements Component {
    private final StringBuilder text;

    public MutableComponent(String text) {
        this.text = new StringBuilder(text);
    }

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

    @Override
    public String getString() {
        return text.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
