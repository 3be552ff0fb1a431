// Stand-in for Minecraft's FloatTag.
package net.minecraft.nbt;

public class FloatTag extends NumericTag {
    private FloatTag(float v) {
        super(TAG_FLOAT, v);
    }

    /**
     * Always a new tag here, while Minecraft reuses a shared zero tag.
     */
    public static FloatTag m_128566_(float v) {
        return new FloatTag(v);
    }
}
