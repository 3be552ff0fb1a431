// Stand-in for Minecraft's IntTag.
package net.minecraft.nbt;

public class IntTag extends NumericTag {
    private IntTag(int v) {
        super(TAG_INT, v);
    }

    /**
     * Always a new tag here, while Minecraft reuses cached small values.
     */
    public static IntTag m_128679_(int v) {
        return new IntTag(v);
    }
}
