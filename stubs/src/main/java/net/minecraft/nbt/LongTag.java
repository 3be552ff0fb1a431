// Stand-in for Minecraft's LongTag.
package net.minecraft.nbt;

public class LongTag extends NumericTag {
    private LongTag(long v) {
        super(TAG_LONG, v);
    }

    /**
     * Always a new tag here, while Minecraft reuses cached small values.
     */
    public static LongTag m_128882_(long v) {
        return new LongTag(v);
    }
}
