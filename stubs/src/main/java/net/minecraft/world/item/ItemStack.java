// Stand-in for Minecraft's ItemStack: an item, a count and an optional tag.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((Item) null, 0);
    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public ItemStack(Item item) {
        this(item, 1);
    }

    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    public Item getItem() {
        return m_41720_();
    }

    public boolean m_41619_() {
        return item == null || item == Items.f_41852_ || count <= 0;
    }

    public int m_41613_() {
        return count;
    }

    public void m_41764_(int value) {
        if (this != f_41583_) count = value;
    }

    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.m_6426_();
        return copy;
    }

    public CompoundTag m_41783_() {
        return tag;
    }

    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public UseAnim m_41780_() {
        return m_41720_().m_6164_(this);
    }

    public Component m_41786_() {
        // Ignores a custom display name in the tag, which Minecraft's hover name returns first.
        return m_41720_().m_7626_(this);
    }

    @Override
    public String toString() {
        return count + " " + m_41720_();
    }
}
