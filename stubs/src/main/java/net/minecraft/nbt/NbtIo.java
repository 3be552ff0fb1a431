// Stand-in for Minecraft's NbtIo: reads and writes Minecraft's binary NBT files (gzipped where compressed).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {
    }

    public static CompoundTag m_128939_(InputStream in) throws IOException {
        return m_128928_(new DataInputStream(new BufferedInputStream(new GZIPInputStream(in))));
    }

    public static CompoundTag m_128937_(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return m_128939_(in);
        }
    }

    public static void m_128947_(CompoundTag tag, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        m_128941_(tag, data);
        data.close();
    }

    public static void m_128944_(CompoundTag tag, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            m_128947_(tag, out);
        }
    }

    public static CompoundTag m_128928_(DataInput in) throws IOException {
        byte type = in.readByte();
        // A lone end byte gives an empty compound here; Minecraft reads it as an end tag and
        // throws the root-tag IOException.
        if (type == Tag.TAG_END) return new CompoundTag();
        in.readUTF();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        return CompoundTag.read(in);
    }

    public static void m_128941_(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }
}
