// Stand-in for Minecraft's ListTag: a list of tags of one type.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type;

    static ListTag read(DataInput in) throws IOException {
        ListTag tag = new ListTag();
        byte type = in.readByte();
        int n = in.readInt();
        for (int i = 0; i < n; i++) tag.add(Tag.read(type, in));
        tag.type = type;
        return tag;
    }

    @Override
    public byte m_7060_() {
        return TAG_LIST;
    }

    @Override
    public Tag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag t : list) copy.add(t.m_6426_());
        return copy;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? TAG_END : type);
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    public CompoundTag m_128728_(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    @Override
    public Tag get(int i) {
        return list.get(i);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Tag set(int i, Tag t) {
        // Replaces without checking the tag's type, so a mixed list can result; Minecraft's set
        // throws UnsupportedOperationException on a type that doesn't match the list.
        return list.set(i, t);
    }

    @Override
    public void add(int i, Tag t) {
        if (list.isEmpty()) type = t.m_7060_();
        else if (t.m_7060_() != type) throw new UnsupportedOperationException("Trying to add tag of type " + t.m_7060_() + " to list of " + type);
        list.add(i, t);
    }

    @Override
    public Tag remove(int i) {
        return list.remove(i);
    }
}
