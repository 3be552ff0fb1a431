// Stand-in for Minecraft's ByteTag (also booleans).
package net.minecraft.nbt;

public class ByteTag extends NumericTag {
    private ByteTag(byte v) {
        super(TAG_BYTE, v);
    }

    public static ByteTag m_128266_(byte v) {
        return new ByteTag(v);
    }
}
