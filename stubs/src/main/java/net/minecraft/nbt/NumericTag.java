// Stand-in for Minecraft's numeric NBT tags (byte, short, int, long, float, double): one class holding the number.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class NumericTag implements Tag {
    private final byte id;
    private final Number value;

    NumericTag(byte id, Number value) {
        this.id = id;
        this.value = value;
    }

    @Override
    public byte m_7060_() {
        return id;
    }

    @Override
    public Tag m_6426_() {
        return this;
    }

    public int m_7047_() {
        return value.intValue();
    }

    public long m_7046_() {
        return value.longValue();
    }

    public float m_7057_() {
        return value.floatValue();
    }

    public double m_7061_() {
        return value.doubleValue();
    }

    public byte m_7063_() {
        return value.byteValue();
    }

    public short m_7053_() {
        return value.shortValue();
    }

    @Override
    public void write(DataOutput out) throws IOException {
        switch (id) {
            case TAG_BYTE -> out.writeByte(value.byteValue());
            case TAG_SHORT -> out.writeShort(value.shortValue());
            case TAG_INT -> out.writeInt(value.intValue());
            case TAG_LONG -> out.writeLong(value.longValue());
            case TAG_FLOAT -> out.writeFloat(value.floatValue());
            default -> out.writeDouble(value.doubleValue());
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NumericTag n && n.id == id && n.value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        // Prints the bare number, e.g. 5 for a byte, where Minecraft adds the SNBT suffix and
        // gives 5b (likewise s, L, f and d; ints take none).
        return String.valueOf(value);
    }
}
