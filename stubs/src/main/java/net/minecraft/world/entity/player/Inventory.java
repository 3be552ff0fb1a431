// Stand-in for Minecraft's player Inventory: 36 slots and the selected hotbar slot.
package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    private final ItemStack[] items = new ItemStack[36];
    public int f_35977_;

    public Inventory() {
        m_6211_();
    }

    public int m_6643_() {
        return items.length;
    }

    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < items.length ? items[slot] : ItemStack.f_41583_;
    }

    public void m_6836_(int slot, ItemStack stack) {
        if (slot >= 0 && slot < items.length) items[slot] = stack;
    }

    /** getSelected. */
    public ItemStack m_36056_() {
        return m_8020_(f_35977_);
    }

    /** add: into the first empty slot. */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        // Minecraft first merges into matching stacks; this stub puts the whole stack into the
        // first empty slot.
        for (int i = 0; i < items.length; i++) {
            if (items[i].m_41619_()) {
                items[i] = stack.m_41777_();
                stack.m_41764_(0);
                return true;
            }
        }
        return false;
    }

    public void m_6211_() {
        java.util.Arrays.fill(items, ItemStack.f_41583_);
    }
}
