// Stand-in for Minecraft's CompoundTag: named tags in insertion order, with the typed getters and setters the
// mod calls. Getters of an absent or mistyped key return 0, "", false or an empty tag, as Minecraft's do.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    /**
     * Iteration, writing and toString follow insertion order here; Minecraft's CompoundTag keeps
     * its tags in a HashMap, so its order is the hash order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    /**
     * Reads with no depth or byte limit; Minecraft's reader counts bytes and nesting and throws
     * once nesting goes past 512.
     */
    static CompoundTag read(DataInput in) throws IOException {
        CompoundTag tag = new CompoundTag();
        byte type;
        while ((type = in.readByte()) != TAG_END) {
            String name = in.readUTF();
            tag.tags.put(name, Tag.read(type, in));
        }
        return tag;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().m_7060_());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    @Override
    public byte m_7060_() {
        return TAG_COMPOUND;
    }

    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.m_6426_()));
        return copy;
    }

    public Set<String> m_128431_() {
        return tags.keySet();
    }

    public int m_128440_() {
        return tags.size();
    }

    public boolean m_128456_() {
        return tags.isEmpty();
    }

    public Tag m_128365_(String key, Tag value) {
        return tags.put(key, value);
    }

    public Tag m_128423_(String key) {
        return tags.get(key);
    }

    public void m_128344_(String key, byte v) {
        tags.put(key, ByteTag.m_128266_(v));
    }

    public void m_128405_(String key, int v) {
        tags.put(key, IntTag.m_128679_(v));
    }

    public void putInt(String key, int v) {
        m_128405_(key, v);
    }

    public void m_128356_(String key, long v) {
        tags.put(key, LongTag.m_128882_(v));
    }

    public void putLong(String key, long v) {
        m_128356_(key, v);
    }

    public void m_128350_(String key, float v) {
        tags.put(key, FloatTag.m_128566_(v));
    }

    public void m_128347_(String key, double v) {
        tags.put(key, DoubleTag.m_128500_(v));
    }

    public void m_128359_(String key, String v) {
        tags.put(key, StringTag.m_129297_(v));
    }

    public void putString(String key, String v) {
        m_128359_(key, v);
    }

    public void m_128379_(String key, boolean v) {
        m_128344_(key, (byte) (v ? 1 : 0));
    }

    public void putBoolean(String key, boolean v) {
        m_128379_(key, v);
    }

    public void m_128385_(String key, int[] v) {
        tags.put(key, new ArrayTag(v));
    }

    public void m_128388_(String key, long[] v) {
        tags.put(key, new ArrayTag(v));
    }

    public void m_128362_(String key, UUID id) {
        m_128385_(key, new int[] {(int) (id.getMostSignificantBits() >> 32), (int) id.getMostSignificantBits(),
                (int) (id.getLeastSignificantBits() >> 32), (int) id.getLeastSignificantBits()});
    }

    public boolean m_128403_(String key) {
        return tags.get(key) instanceof ArrayTag a && a.array() instanceof int[] i && i.length == 4;
    }

    public UUID m_128342_(String key) {
        int[] i = m_128465_(key);
        if (i.length != 4) throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + i.length);
        return new UUID((long) i[0] << 32 | i[1] & 0xFFFFFFFFL, (long) i[2] << 32 | i[3] & 0xFFFFFFFFL);
    }

    public byte m_128435_(String key) {
        Tag t = tags.get(key);
        return t == null ? TAG_END : t.m_7060_();
    }

    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    public boolean contains(String key) {
        return m_128441_(key);
    }

    /** contains(key, type); type 99 means any number. */
    public boolean m_128425_(String key, int type) {
        byte id = m_128435_(key);
        return id == type || type == 99 && id >= TAG_BYTE && id <= TAG_DOUBLE;
    }

    private NumericTag number(String key) {
        return tags.get(key) instanceof NumericTag n ? n : null;
    }

    public byte m_128445_(String key) {
        NumericTag n = number(key);
        return n == null ? 0 : n.m_7063_();
    }

    public int m_128451_(String key) {
        NumericTag n = number(key);
        return n == null ? 0 : n.m_7047_();
    }

    public int getInt(String key) {
        return m_128451_(key);
    }

    public long m_128454_(String key) {
        NumericTag n = number(key);
        return n == null ? 0L : n.m_7046_();
    }

    public float m_128457_(String key) {
        NumericTag n = number(key);
        return n == null ? 0.0F : n.m_7057_();
    }

    public double m_128459_(String key) {
        NumericTag n = number(key);
        return n == null ? 0.0D : n.m_7061_();
    }

    public boolean m_128471_(String key) {
        return m_128445_(key) != 0;
    }

    public String m_128461_(String key) {
        return tags.get(key) instanceof StringTag s ? s.m_7916_() : "";
    }

    public String getString(String key) {
        return m_128461_(key);
    }

    public int[] m_128465_(String key) {
        return tags.get(key) instanceof ArrayTag a && a.array() instanceof int[] i ? i : new int[0];
    }

    public long[] m_128467_(String key) {
        return tags.get(key) instanceof ArrayTag a && a.array() instanceof long[] l ? l : new long[0];
    }

    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag m_128437_(String key, int type) {
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.get(0).m_7060_() == type)) {
            return l;
        }
        return new ListTag();
    }

    public void m_128473_(String key) {
        tags.remove(key);
    }

    public CompoundTag m_128391_(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            if (e.getValue() instanceof CompoundTag c && tags.get(e.getKey()) instanceof CompoundTag mine) {
                mine.m_128391_(c);
            } else {
                tags.put(e.getKey(), e.getValue().m_6426_());
            }
        }
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag c && c.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            // Keys are written bare, as given; Minecraft's text form quotes and escapes a key that
            // holds characters outside its plain-key set.
            sb.append(e.getKey()).append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }
}
