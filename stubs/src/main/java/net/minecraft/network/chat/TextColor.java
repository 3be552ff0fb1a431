// Stand-in for Minecraft's TextColor: an RGB colour.
package net.minecraft.network.chat;

public record TextColor(int value) {
    public int m_131265_() {
        return value;
    }
}
