// Stand-in for Minecraft's KeyMapping: a named key that is down or not, with its click count.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    private final String name;
    private final String category;
    private final int key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int key, String category) {
        this.name = name;
        this.key = key;
        this.category = category;
    }

    public KeyMapping(String name, InputConstants.Type type, int key, String category) {
        this(name, key, category);
    }

    public String m_90860_() {
        return name;
    }

    public boolean m_90857_() {
        return down;
    }

    /** consumeClick. */
    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** setDown: pressing a key also counts a click. */
    public void m_7249_(boolean value) {
        if (value && !down) clickCount++;
        down = value;
    }
}
