// Stand-in for Minecraft's ItemStack: an item and a count.
package net.minecraft.world.item;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((Item) null, 0);
    private final Item item;
    private int count;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public ItemStack(Item item) {
        this(item, 1);
    }

    public Item m_41720_() {
        return item;
    }

    public Item getItem() {
        return m_41720_();
    }

    public boolean m_41619_() {
        return item == null || count <= 0;
    }

    public int m_41613_() {
        return count;
    }

    @Override
    public String toString() {
        return count + " " + item;
    }
}
