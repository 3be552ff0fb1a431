// Stand-in for Mojang's InputConstants: key input types.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        /** getOrCreate. */
        public Key m_84895_(int value) {
            // This stub builds a new Key on every call; Mojang's getOrCreate returns one cached
            // Key per value.
            return new Key(this, value);
        }
    }

    public record Key(Type type, int value) {
        public int m_84873_() {
            return value;
        }
    }

    public static final Key f_84822_ = new Key(Type.KEYSYM, -1);
}
