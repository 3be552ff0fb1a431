// Stand-in for Minecraft's FriendlyByteBuf: Minecraft's packet encoding (var-ints, UTF strings, ...) over a netty
// ByteBuf. (Minecraft's class is itself a ByteBuf; here it wraps one and offers the members the mod calls.)
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;

public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public ByteBuf unwrap() {
        return source;
    }

    public FriendlyByteBuf m_130130_(int value) {
        while ((value & -128) != 0) {
            source.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int m_130242_() {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = source.readByte();
            value |= (b & 127) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((b & 128) != 0);
        return value;
    }

    public FriendlyByteBuf m_130103_(long value) {
        while ((value & -128L) != 0L) {
            source.writeByte((int) (value & 127L) | 128);
            value >>>= 7;
        }
        source.writeByte((int) value);
        return this;
    }

    public long m_130258_() {
        long value = 0L;
        int shift = 0;
        byte b;
        do {
            b = source.readByte();
            value |= (long) (b & 127) << shift;
            shift += 7;
            if (shift > 70) throw new RuntimeException("VarLong too big");
        } while ((b & 128) != 0);
        return value;
    }

    public FriendlyByteBuf m_130072_(String s, int maxLength) {
        if (s.length() > maxLength) {
            // Minecraft throws netty's EncoderException here, and also throws when the UTF-8 bytes
            // exceed three times maxLength; here only the character count is checked, with
            // IllegalArgumentException.
            throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public FriendlyByteBuf m_130070_(String s) {
        return m_130072_(s, 32767);
    }

    public String m_130136_(int maxLength) {
        int len = m_130242_();
        // Minecraft throws netty's DecoderException for a length that is too large, negative, or
        // over the character limit; IllegalArgumentException is thrown here instead.
        if (len > maxLength * 3 || len < 0) throw new IllegalArgumentException("The received encoded string buffer length is out of range: " + len);
        byte[] bytes = new byte[len];
        source.readBytes(bytes);
        String s = new String(bytes, StandardCharsets.UTF_8);
        if (s.length() > maxLength) throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }

    public String m_130277_() {
        return m_130136_(32767);
    }

    public FriendlyByteBuf m_130077_(java.util.UUID id) {
        source.writeLong(id.getMostSignificantBits());
        source.writeLong(id.getLeastSignificantBits());
        return this;
    }

    public java.util.UUID m_130259_() {
        return new java.util.UUID(source.readLong(), source.readLong());
    }

    public FriendlyByteBuf writeBoolean(boolean v) {
        source.writeBoolean(v);
        return this;
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public FriendlyByteBuf writeInt(int v) {
        source.writeInt(v);
        return this;
    }

    public int readInt() {
        return source.readInt();
    }

    public FriendlyByteBuf writeLong(long v) {
        source.writeLong(v);
        return this;
    }

    public long readLong() {
        return source.readLong();
    }

    public FriendlyByteBuf writeFloat(float v) {
        source.writeFloat(v);
        return this;
    }

    public float readFloat() {
        return source.readFloat();
    }

    public FriendlyByteBuf writeDouble(double v) {
        source.writeDouble(v);
        return this;
    }

    public double readDouble() {
        return source.readDouble();
    }

    public int readableBytes() {
        return source.readableBytes();
    }
}
