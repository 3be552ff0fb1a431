// Stand-in for Minecraft's SectionPos: 16-block section coordinates.
package net.minecraft.core;

/**
 * Same section math as Minecraft: a right shift by four, and 22, 20 and 22 bits when packed.
 */
public final class SectionPos {
    private SectionPos() {
    }

    public static int m_123171_(int blockCoord) {
        return blockCoord >> 4;
    }

    public static int m_235865_(double coord) {
        return (int) Math.floor(coord) >> 4;
    }

    public static long m_123209_(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | (long) y & 0xFFFFFL | ((long) z & 0x3FFFFFL) << 20;
    }
}
