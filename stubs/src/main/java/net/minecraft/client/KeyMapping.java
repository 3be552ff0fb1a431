// Stand-in for Minecraft's KeyMapping: a named key that is down or not, with its click count.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    private final String name;
    private final String category;
    private final InputConstants.Type type;
    private final int key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int key, String category) {
        this(name, InputConstants.Type.KEYSYM, key, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int key, String category) {
        this.name = name;
        this.type = type;
        this.key = key;
        this.category = category;
    }

    /** same: bound to the same key or button (pressing it sets both). */
    public boolean same(KeyMapping other) {
        return type == other.type && key == other.key;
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
