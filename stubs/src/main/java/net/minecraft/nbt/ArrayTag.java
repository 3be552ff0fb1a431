// Stand-in for Minecraft's byte, int and long array NBT tags: one class holding the array.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class ArrayTag implements Tag {
    private final Object array;

    ArrayTag(Object array) {
        this.array = array;
    }

    public Object array() {
        return array;
    }

    @Override
    public byte m_7060_() {
        return array instanceof byte[] ? TAG_BYTE_ARRAY : array instanceof int[] ? TAG_INT_ARRAY : TAG_LONG_ARRAY;
    }

    @Override
    public Tag m_6426_() {
        if (array instanceof byte[] b) return new ArrayTag(b.clone());
        if (array instanceof int[] a) return new ArrayTag(a.clone());
        return new ArrayTag(((long[]) array).clone());
    }

    @Override
    public void write(DataOutput out) throws IOException {
        if (array instanceof byte[] b) {
            out.writeInt(b.length);
            out.write(b);
        } else if (array instanceof int[] a) {
            out.writeInt(a.length);
            for (int v : a) out.writeInt(v);
        } else {
            long[] a = (long[]) array;
            out.writeInt(a.length);
            for (long v : a) out.writeLong(v);
        }
    }

    @Override
    public String toString() {
        // Prints the plain Arrays.toString form, e.g. [1, 2], where Minecraft writes the SNBT form
        // with a type prefix, e.g. [I;1,2].
        if (array instanceof byte[] b) return Arrays.toString(b);
        if (array instanceof int[] a) return Arrays.toString(a);
        return Arrays.toString((long[]) array);
    }
}
